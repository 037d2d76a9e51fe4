package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * This class represents an CMS IssuerAndSerialNumber type.
 * An object of this type may be used as a <i>CertificateIdentifier</i>.
 */
public class IssuerAndSerialNumber implements CertificateIdentifier
{
  private Name issuer;

  private BigInteger serialNumber;

  public IssuerAndSerialNumber()
  {
  }

  /**
   * Creates a new instance of IssuerAndSerialNumber from the specified parameters.
   *
   * @param issuer the issuer name
   * @param serialNumber the serial number
   */
  public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber)
  {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }

  /**
   * Creates a new instance of IssuerAndSerialNumber from the specified X.509 certificate.
   *
   * @param x509Certificate the X509Certificate this object should be built from
   */
  public IssuerAndSerialNumber(X509Certificate x509Certificate)
  {
    setFromCertificate(x509Certificate);
  }

  /**
   * Create a new instance of IssuerAndSerialNumber from the specified ASN object.
   *
   * @param asnIssuerAndSerialNumber the ASN.1 representation of the IssuerAndSerialNumber
   * @exception CodingException if something is wrong with the contents of the input object
   */
  public IssuerAndSerialNumber(ASN1Object asnIssuerAndSerialNumber)
    throws CodingException
  {
    decode(asnIssuerAndSerialNumber);
  }

  /**
   * The cast holds only when the certificate returns its issuer as a Name; otherwise a
   * ClassCastException is thrown.
   */
  private void setFromCertificate(X509Certificate cert)
  {
    issuer = (Name) cert.getIssuerDN();
    serialNumber = cert.getSerialNumber();
  }

  /**
   * Reads the IssuerAndSerialNumber from an ASN.1 object.
   *
   * @param issuerAndSerialNumber The ASN.1 object.
   * @exception CodingException if the input could not be decoded
   */
  public void decode(ASN1Object issuerAndSerialNumber)
    throws CodingException
  {
    // Expects the issuer Name at index 0 and an INTEGER serial at index 1; any further components
    // are ignored.
    issuer = new Name(issuerAndSerialNumber.getComponentAt(0));

    serialNumber = (BigInteger) issuerAndSerialNumber.getComponentAt(1).getValue();
  }

  /**
   * Creates an ASN.1 object from this instance.
   *
   * @return The ASN.1 object of this instance.
   */
  public ASN1Object toASN1Object()
  {
    // Issuer comes first, then the serial, matching the order decode reads them.
    SEQUENCE issuerAndSerialNumber = new SEQUENCE();

    issuerAndSerialNumber.addComponent(issuer.toASN1Object());
    issuerAndSerialNumber.addComponent(new INTEGER(serialNumber));

    return issuerAndSerialNumber;
  }

  /**
   * Returns the key identifier type of IssuerAndSerialNumber.
   * @return 0
   */
  public int getKeyIdType()
  {
    // Type 0 identifies this class among key identifiers; KEKIdentifier returns 3.
    return 0;
  }

  /**
   * Returns the type name of this immutable identification of a key for the recipient.
   * @return <i>IssuerAndSerialNumber</i>
   */
  public String getKeyIdTypeName()
  {
    return "IssuerAndSerialNumber";
  }

  /**
   * Returns the issuer name.
   *
   * @return the issuer name
   */
  public Name getIssuer()
  {
    return issuer;
  }

  /**
   * Returns the serial number.
   *
   * @return the serial number
   */
  public BigInteger getSerialNumber()
  {
    return serialNumber;
  }

  /**
   * Compares this IssuerAndSerialNumber-object with the specified object. True will be returned if
   * the specified object has the same type, issuer and serial number.
   *
   * @param o the Object to be compared with this IssuerAndSerialNumber.
   * @return true if the specified Object is a IssuerAndSerialNumber with the same issuer and serial number,<br>
   *         false otherwise.
   */
  public boolean equals(Object o)
  {
    // Instances made with the no-argument constructor have null fields, so equals, hashCode and
    // identifiesCert throw NullPointerException until decode has run.
    if (!(o instanceof IssuerAndSerialNumber)) return false;

    IssuerAndSerialNumber issuerAndSerialNumber = (IssuerAndSerialNumber) o;
    if (issuer.equals(issuerAndSerialNumber.issuer)
        && (serialNumber.compareTo(issuerAndSerialNumber.serialNumber) ==  0)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Calculates the hash code of a IssuerAndSerialNumber
   * @return the sum of issuer.hashCode() and serialNumber.hashCode()
   */
  public int hashCode() {
    // Uses the same two fields as equals, so equal objects get equal hash codes.
    return issuer.hashCode()+serialNumber.hashCode();
  }

  /**
   * Checks whether this IssuerAndSerialNumber identifies the given certificate, i.e. whether
   * issuer and serial number match those of the certificate.<br>
   * This is equivalent to <i>identifiesCert(X509certificate)</i>.
   *
   * @param x509Certificate the X509Certificate
   * @return true if this instance matches the certificate
   */
  public boolean isIssuerOf(X509Certificate x509Certificate)
  {
    return identifiesCert(x509Certificate);
  }

  /**
   * Checks whether this IssuerAndSerialNumber identifies the given certificate, i.e. whether
   * issuer and serial number match those of the certificate.<br>
   * This is equivalent to <i>isIssuerOf(X509Certificate)</i>.
   *
   * @param x509Certificate the X509Certificate
   * @return true if this instance matches the certificate
   */
  public boolean identifiesCert(X509Certificate x509Certificate)
  {
    // Issuer equality is decided by Name.equals against whatever getIssuerDN returns; the serial
    // must be numerically equal.
    if (issuer.equals(x509Certificate.getIssuerDN())
            && (serialNumber.compareTo(x509Certificate.getSerialNumber()) == 0)) return true;
    return false;
  }

  /**
   * Returns the name of this object (IssuerAndSerialNumber) and all member values.
   * @return the name of this object (IssuerAndSerialNumber) and all member values
   */
  public String toString()
  {
    StringBuffer str = new StringBuffer();

    str.append("SerialNumber: " + serialNumber + "\n");
    str.append("Issuer: " + issuer);

    return str.toString();
  }


}
