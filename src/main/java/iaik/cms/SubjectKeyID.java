package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * ASN.1 specification of SubjectKeyIDentifier:
 * <pre>
 * SubjectKeyIdentifier :: OCTET STRING
 * </pre>
 *
 */

public class SubjectKeyID implements CertificateIdentifier
{

  /**
   * Stores the entire raw content of the SubjectKeyIdentifier.
   */
  private byte[] keyIdentifier;

  // Creates an empty SubjectKeyID instance.
  public SubjectKeyID() {
  }

  /**
   * Creates a SubjectKeyID for the given keyIdentifier content.
   *
   * @param keyIdentifier the raw content of the SubjectKeyIdentifier.
   */
  public SubjectKeyID (byte[] keyIdentifier) {
    // The array is kept by reference; later changes to the caller's array change this identifier.
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Creates a SubjectKeyID extracted from the given certificate.
   *
   * @param cert The certificate to extract the certificate identifier.
   */
  public SubjectKeyID (X509Certificate cert) throws X509ExtensionException {
    // Throws X509ExtensionException if the certificate has no SubjectKeyIdentifier extension.
    loadFromCertificate (cert);
  }

  /**
   * Creates a SubjectKeyID from the given ASN.1 tree.
   *
   * @param asn1 The ASN.1 tree to be parsed.
   */
  public SubjectKeyID (ASN1Object asn1) throws CodingException {
    decode (asn1);
  }

  /**
   * Loads a iaik.x509.X509Certificate extracting the SubjectKeyIdentifier.
   * If the cert does not contain the SubjectKeyID extension an
   * X509ExtensionException is thrown.
   *
   * @param cert The certificate to extract the certificate identifier.
   */
  private void loadFromCertificate (X509Certificate cert)
    throws X509ExtensionException, IllegalArgumentException
  {
    this.keyIdentifier = extractKeyIdentifier (cert);
  }

  /**
   * Extracts the SubjectKeyIdentifier extension from the given certificate and returns
   * its value as byte array.
   *
   * @param cert The certificate from which to extract the SubjectKeyIdentifier value.
   *
   * @return The SubjectKeyIdentifier value.
   */
  private byte[] extractKeyIdentifier (X509Certificate cert)
    throws X509ExtensionException
  {
    // get the SubjectKeyIdentifier extension of the certificate
    SubjectKeyIdentifier skID =
          (SubjectKeyIdentifier) cert.getExtension (SubjectKeyIdentifier.oid);

    // is the extension present?
    if (skID == null) {
      throw new X509ExtensionException ("No SubjectKeyIdentifier extension included "+
                                        "in given cert!");
    }

    return skID.get();
  }

  /**
   * Returns the raw content of this SubjectKeyID.
   *
   * @return the key identifier bytes.
   */
  public byte[] getKeyIdentifier() {
    return this.keyIdentifier;
  }

  /************* methods implementing the ASN1Type *************************/

  /**
   * Decode the given ASN.1 tree into this SubjectKeyID object.
   *
   * @param asn1 The ASN.1 tree to parse.
   */
  public void decode (ASN1Object asn1) throws CodingException {
    // The value must be a byte[], as for an OCTET STRING; other types fail with a
    // ClassCastException.
    this.keyIdentifier = (byte[]) asn1.getValue();
  }

  /**
   * Creates an ASN.1 encoding of this SubjectKeyID.
   *
   * @return the ASN.1 encoding of this SubjectKeyID.
   */
  public ASN1Object toASN1Object() {
    ASN1Object asn1 = null;

    try {
      asn1 = ASN.create (ASN.OCTET_STRING, this.keyIdentifier);
    } catch (InstantiationException ex) {// cannot occur
    }

    return asn1;
  }

  /************************ interface CertificateIdentifier **********************/

  /**
   * Returns the type of certificate identifier encoded in this PKCS#7 SignerInfo,
   * i.e. 1 (SubjectKeyIdentifier).
   *
   * @return the type of certificate identifier used.
   */
  public int getKeyIdType() {
    return 1;
  }

  /**
   * Returns the type of certificate identifier used in this PKCS#7 SignerInfo as
   * readable String, i.e. "SubjectKeyIdentifier".
   */
  public String getKeyIdTypeName() {
    return "SubjectKeyIdentifier";
  }

  /**
   * Checks if this certificate identifier identifies the given certificate. This method
   * compares the keyIdentifier value with the subjectKeyIdentifier extension value
   * of the given certificate.
   *
   * @param cert the certificate to check against this SubjectKeyID.
   *
   * @return true, if this SubjectKeyID matches the given certificate; false,
   * otherwise.
   */
  public boolean identifiesCert (X509Certificate cert)
  {
    try {
      // A certificate without the extension makes this method return false rather than throw.
      byte[] certID = extractKeyIdentifier (cert);

      // A null identifier on either side never matches here, whereas equals treats two nulls as
      // equal.
      if ((this.keyIdentifier == null) || (certID == null)) {
        return false;
      }

      return CryptoUtils.equalsBlock (this.keyIdentifier, certID);
    } catch (X509ExtensionException ex) {
      return false;
    }
  }

  /************************* end of interface CertificateIdentifier **************/

  /**
   * Checks if the given Object is equal to this SubjectKeyID. That is it is a
   * SubjectKeyID holding the same raw byte content as the keyIdentifier stored in
   * this Object, or a SubjectKeyIdentifier extension holding the same content as this
   * SubjectKeyID.
   *
   * @param obj The Object to compare.
   *
   * @return true, if the given Object is equal to this SubjectKeyID; false otherwise.
   */
  public boolean equals (Object obj)
  {
    if (this == obj)
      return true;

    byte[] otherKeyID = null;

    if (obj instanceof SubjectKeyID) {
      otherKeyID = ((SubjectKeyID) obj).getKeyIdentifier();
    } else {
      // An extension object is compared by its raw value, the same bytes extractKeyIdentifier
      // reads from a certificate.
      if (obj instanceof SubjectKeyIdentifier) {
        otherKeyID = ((SubjectKeyIdentifier) obj).get();
      } else {
        return false;
      }
    }

    if ((this.keyIdentifier != null) && (otherKeyID != null)) {
      return CryptoUtils.equalsBlock (this.keyIdentifier, otherKeyID);
    }
    // Reached only when at least one side is null; equal only if both are null.
    return ((this.keyIdentifier == null) && (otherKeyID == null));
  }

  /**
   * Returns a hashcode for this SubjectKeyID.
   *
   * @return a hash value representing this object.
   */
  public int hashCode()
  {
    // Hashes the byte content, matching the content comparison in equals.
    return Util.calculateHashCode (this.keyIdentifier);
  }

  /**
   * Returns a string representation of this SubjectKeyID.
   *
   * @return a string representation of this SubjectKeyID.
   */
  public String toString()
  {
    return Util.toString (keyIdentifier);
  }
}
