package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * ASN.1 specification of SignerRecipientIdentifier:
 * <pre>
 * SignerRecipientIdentifier ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier [0] IMPLICIT SubjectKeyIdentifier
 * }
 * </pre>
 *
 */

public class SignerRecipientIdentifier implements CertificateIdentifier
{

  /**
   * The stored certificate identifier.
   */
  CertificateIdentifier identifier;

  /**
   * Creates a SignerRecipientIdentifier for the given IssuerAndSerialNumber or
   * SubjectKeyIdentifier.
   *
   * @param identifier The CertificateIdentifier to be wrapped into a
   * SignerRecipientIdentifier.
   */
  public SignerRecipientIdentifier (CertificateIdentifier identifier) {
    // Only type 0 (IssuerAndSerialNumber) and type 1 (SubjectKeyIdentifier) can be wrapped.
    if ((identifier.getKeyIdType() != 0) &&
        (identifier.getKeyIdType() != 1))
      throw new IllegalArgumentException ("Only IssuerAndSerialNumber or "+
                                          "SubjectKeyIdentifier are allowed!");

    this.identifier = identifier;
  }

  /**
   * Creates a SignerRecipientIdentifier from the given ASN.1 tree.
   *
   * @param asn1 The ASN1Object to parse the CertificateIdentifier from.
   */
  public SignerRecipientIdentifier (ASN1Object asn1) throws CodingException {
    decode (asn1);
  }

  /**
   * Get the CertificateIdentifier, I.e. an IssuerAndSerialNumber or a
   * SubjectKeyIdentifier.
   *
   * @return the CertificateIdentifier, I.e. an IssuerAndSerialNumber or a
   * SubjectKeyIdentifier.
   */
  public CertificateIdentifier getCertificateIdentifier() {
    return this.identifier;
  }

  /**
   * Checks if the given certificate is matched by the certificate referenced by
   * this SignerRecipientIdentifier.
   *
   * @param cert the certificate to be checked.
   * @return true if the given certificate matches the referenced.
   */
  public boolean identifiesCert (iaik.x509.X509Certificate cert) {
    return this.identifier.identifiesCert (cert);
  }

  /************* methods implementing the ASN1Type *************************/

  /**
   * Decodes a SignerRecipientIdentifier from an ASN.1 tree.
   *
   * @param asn1 The ASN1Object to be decoded.
   */
  public void decode (ASN1Object asn1) throws CodingException {
    // The CHOICE is resolved by tag. An untagged value is IssuerAndSerialNumber; any
    // context-specific value is taken as subjectKeyIdentifier without checking for tag number 0.
    if (! asn1.isA (ASN.CON_SPEC)) {
      this.identifier = new IssuerAndSerialNumber (asn1);
      if (this.identifier == null)
        throw new CodingException ("Missing IssuerAndSerialNumber!");
    } else {
      CON_SPEC cs = (CON_SPEC) asn1;
      //force the guarantee the value will be analyzed as implicit [0]
      cs.forceImplicitlyTagged (ASN.OCTET_STRING);
      this.identifier = new SubjectKeyID ((ASN1Object)cs.getValue ());

      if (this.identifier == null) {
        throw new CodingException ("Missing SubjectKeyIdentifier!");
      }
    }
  }

  /**
   * Returns an ASN.1 object representing this SignerRecipientIdentifier.
   *
   * @return The ASN.1 object representing this SignerRecipientIdenifier.
   */
  public ASN1Object toASN1Object() {
    ASN1Object asn1 = null;

    try {
      asn1 = identifier.toASN1Object();
    } catch (CodingException ex) {
      throw new InternalErrorException ("Error encoding certificate identifier: "+
                                        ex.getMessage(), ex);
    }

    // IssuerAndSerialNumber is written untagged. Every other type is wrapped as implicit [0],
    // mirroring decode.
    if (identifier.getKeyIdType() == 0) {
      return asn1;
    }

    return new CON_SPEC (0, asn1, true);
  }

  /**
   * Checks the given object for equality with the Object stored in this
   * SignerRecipientIdentifier.
   *
   * @param obj the Object to compare
   * @return if the given object is identical to the stored one.
   */
  public boolean equals (Object obj) {
    if (this == obj) {
      return true;
    }

    if (! (obj instanceof SignerRecipientIdentifier)) {
      return false;
    }

    SignerRecipientIdentifier otherSr = (SignerRecipientIdentifier) obj;
    // Differently typed identifiers never compare equal, even if the wrapped objects' equals would
    // accept each other.
    if (this.getKeyIdType() != otherSr.getKeyIdType())
      return false;

    return this.identifier.equals (otherSr.getCertificateIdentifier());
  }

  /**
   * Returns a hashcode for this SignerRecipientIdentifier.
   *
   * @return a hashcode value.
   */
  public int hashCode() {
    // Delegates like equals does, so equal wrappers hash alike whenever the wrapped identifiers
    // do.
    return this.identifier.hashCode();
  }

  /************************ interface CertificateIdentifier **********************/

  /**
   * Returns the type of certificate identifier used in this PKCS#7 SignerInfo.
   * Either 0 (IssuerAndSerialNumber) or 1 (SubjectKeyIdentifier).
   */
  public int getKeyIdType() {
    return this.identifier.getKeyIdType();
  }

  /**
   * Returns the type of certificate identifier used in this PKCS#7 SignerInfo as
   * readable String, I.e. either "SubjectKeyIdentifier" or "IssuerAndSerialNumber".
   */
  public String getKeyIdTypeName() {
    return this.identifier.getKeyIdTypeName();
  }

  /************************* end of interface CertificateIdentifier **************/

  /**
   * Returns a string representation of this SignerRecipientIdentifier.
   *
   * @return A string representation of this SignerRecipientIdentifier.
   */
  public String toString() {
    return this.getKeyIdTypeName() + ": " + identifier.toString();
  }
}
