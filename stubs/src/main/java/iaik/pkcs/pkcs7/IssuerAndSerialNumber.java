// Stand-in for the third-party PKCS#7 library: IssuerAndSerialNumber ::= SEQUENCE { issuer Name,
// serialNumber INTEGER }.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class IssuerAndSerialNumber implements ASN1Type {
  private Name issuer;
  private BigInteger serialNumber;

  public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }

  public IssuerAndSerialNumber(X509Certificate cert) {
    this(issuerOf(cert), cert.getSerialNumber());
  }

  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  static Name issuerOf(X509Certificate cert) {
    try {
      return new Name(cert.getIssuerX500Principal().getEncoded());
    } catch (CodingException e) {
      throw new IllegalArgumentException("Bad issuer name: " + e.getMessage(), e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    issuer = new Name(obj.getComponentAt(0));
    serialNumber = (BigInteger) obj.getComponentAt(1).getValue();
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer.toASN1Object());
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  public Name getIssuer() {
    return issuer;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /** Whether this names the certificate (same issuer and serial number). */
  public boolean isIssuerOf(X509Certificate cert) {
    return serialNumber.equals(cert.getSerialNumber())
        && issuer.equals(issuerOf(cert));
  }

  public boolean equals(Object o) {
    return o instanceof IssuerAndSerialNumber && issuer.equals(((IssuerAndSerialNumber) o).issuer)
        && serialNumber.equals(((IssuerAndSerialNumber) o).serialNumber);
  }

  public int hashCode() {
    return serialNumber.hashCode();
  }

  public String toString() {
    return "Issuer: " + issuer + "\nSerialNumber: " + serialNumber;
  }
}
