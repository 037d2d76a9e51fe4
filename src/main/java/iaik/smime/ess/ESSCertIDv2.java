package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The ESSCertIDv2 structure is used in the SigningCertificateV2 attribute.
 * <p>
 * ASN.1 definition is as follows:
 *
 * <pre>
 * ESSCertIDv2 ::=  SEQUENCE {
 *     hashAlgorithm           AlgorithmIdentifier
 *             DEFAULT {algorithm id-sha256},
 *     certHash                 Hash,
 *     issuerSerial             IssuerSerial OPTIONAL
 * }
 * </pre>
 */
public class ESSCertIDv2 extends ESSCertID {

  /** The hash algorithm */
  private AlgorithmID hashAlgorithm = AlgorithmID.sha256;

  /**
   * Default constructor.
   */
  public ESSCertIDv2() {
    super();
  }

  /**
   * Creates an ESSCertID, uses SHA-256 for cert hash calculation.
   * 
   * @param cert the Certificate
   * @param includeIssuerSerial whether to include the issuerSerial
   * @exception NoSuchAlgorithmException if the SHA-256 algorithm is not supported by
   *            this environment
   * @exception CertificateException if cert hash calculation fails
   */
  public ESSCertIDv2(Certificate cert, boolean includeIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException {
    // SHA-256 is the algorithm named by the ASN.1 DEFAULT.
    this(AlgorithmID.sha256, cert, includeIssuerSerial);
  }

  /**
   * Creates an ESSCertID, uses the given hash algorithm for cert hash calculation.
   *
   * @param hashAlgorithm the hash algorithm to use
   * @param cert the Certificate
   * @param includeIssuerSerial whether to include the issuerSerial
   * @exception NoSuchAlgorithmException if the hash algorithm is not supported by
   *            this environment
   * @exception CertificateException if cert hash calculation fails
   */
  public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate cert, boolean includeIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException {
    try {

      // SHA-1 is refused for the reason in the message; ESSCertID produces SHA-1 references.
      if (hashAlgorithm.equals(AlgorithmID.sha1)) {
        String msg = "ESSCertIDv2 should only be used inside a SigningCertificateV2, and the " +
          "SigningCertificateV2 attribute SHOULD NOT be used for SHA-1";
        throw new IllegalArgumentException(msg);
      }

      // Must be assigned before calculateCertHash, which reads this field to pick the digest.
      this.hashAlgorithm = hashAlgorithm;
      calculateCertHash(cert.getEncoded());

      if (includeIssuerSerial) {
        issuerSerial_ = new ESSIssuerSerial(cert);
      }
    } finally {}
  }

  /**
   * Create an ESSCertID from its ASN.1 encoding.
   *
   * @param src the encoded ESSCertIDv2 to be parsed
   * @exception CodingException if parsing the input fails
   */
  public ESSCertIDv2(ASN1Object src) throws CodingException {
    // The field initializer has already set SHA-256, so decode keeps it when the encoding omits
    // the algorithm.
    decode(src);
  }

  /**
   * Sets the hash algorithm
   * 
   * @param hashAlgorithm the hash algorithm
   */
  public void setHashAlgorithm(AlgorithmID hashAlgorithm) {
    // Does not recompute certHash; a stored hash stays from the previous algorithm until
    // calculateCertHash is called again.
    this.hashAlgorithm = hashAlgorithm;
  }

  /**
   * Set the cert hash
   *  
   * @param certHash the cert hash
   */
  public void setCertHash(byte[] certHash) {
    try {
      if (certHash == null) {
        throw new IllegalArgumentException("Cert hash is not allowed to be null!");
      }
    } finally {}

    // No length check, unlike ESSCertID: the length follows the chosen algorithm, e.g. 32 bytes
    // for SHA-256 and 64 for SHA-512.
    this.certHash_ = certHash;
  }

  /**
   * Calculates the cert hash of the passed certificate using the hash algorithm of this
   * ESSCertIDv2.
   * 
   * @param encodedCert the encoded certificate
   * @throws NoSuchAlgorithmException if the hash algorithm is not supported by this runtime
   */
  public void calculateCertHash(byte[] encodedCert) throws NoSuchAlgorithmException {
    // The digest follows the current hashAlgorithm field, so the hash length varies with it.
    MessageDigest sha256 = SecurityProvider.getSecurityProvider().getMessageDigest(hashAlgorithm);
    sha256.update(encodedCert);
    certHash_ = sha256.digest();
  }

  /**
   * Returns true if this ESSCertIDv2 references the passed certificate, false otherwise.
   * If this ESSCertIDv2 does not have an issuerSerial, only (re)calculation of the certHash is
   * used to determine if this reference points to the passed certificate.
   * 
   * @param cert the certificate to check
   * @return true if this is referencing the passed certificate, false otherwise.
   * @throws NoSuchAlgorithmException if the cert hash could not be recalculated.
   */
  public boolean identifiesCert(Certificate cert) throws NoSuchAlgorithmException {
    try {
      // As in ESSCertID, the issuerSerial is included only when this reference has one; equals
      // also compares hashAlgorithm, so the algorithms must match too.
      ESSCertIDv2 essCertID = new ESSCertIDv2(hashAlgorithm, cert, issuerSerial_ != null);
      return this.equals(essCertID);

    } catch (CertificateException e) {
      return false;
    } catch (IllegalArgumentException e) {
      // a SHA-1 reference, which the constructor refuses, identifies no certificate
      return false;
    }
  }

  /**
   * Decodes an ESSCertIDv2 from the passed ASN.1 object.
   * 
   * @param src the ASN.1 object to parse
   * @exception CodingException if the input ASN.1 doesn't represent a correct
   *            ESSCertIDv2
   */
  public void decode(ASN1Object src) throws CodingException {
    // i is the index of the next component, which shifts by one depending on whether the optional
    // algorithm is present.
    int i = 0;

    try {
      // If the first component does not parse as an AlgorithmIdentifier, the encoding omitted it:
      // the SHA-256 default stays and the same component is read as the hash.
      hashAlgorithm = new AlgorithmID(src.getComponentAt(i));
      i++;
    } catch (CodingException ex) {
      // default algorithm
    }

    this.certHash_ = (byte[]) src.getComponentAt(i).getValue();
    i++;

    if (certHash_ == null) {
      throw new CodingException("Invalid ESSCertIDv2 encoding: Missing cert hash!");
    }

    // With algorithm, hash and serial there are 3 components and i is 2 here; without the
    // algorithm there are 2 and i is 1. Exactly one further component is taken as issuerSerial.
    if (src.countComponents() == i + 1) {
      issuerSerial_ = new ESSIssuerSerial(src.getComponentAt(i));
    }
  }

  /**
   * Returns an ASN.1 object representing this ESSCertIDv2.
   * 
   * @return the corresponding ASN.1 object to this ESSCertIDv2
   */
  public ASN1Object toASN1Object() {
    // hashAlgorithm can be null only after setHashAlgorithm(null).
    if (hashAlgorithm == null) {
      throw new RuntimeException("Cannot encode this ESSCertIDv2: Missing cert hashAlgorithm!");
    }
    if (certHash_ == null) {
      throw new RuntimeException("Cannot encode this ESSCertIDv2: Missing cert hash!");
    }

    SEQUENCE essCertID = new SEQUENCE();
    // The algorithm is always written, even for SHA-256; decode accepts both the present and the
    // omitted form.
    essCertID.addComponent(hashAlgorithm.toASN1Object());
    essCertID.addComponent(new OCTET_STRING(certHash_));

    if (issuerSerial_ != null) {
      essCertID.addComponent(issuerSerial_.toASN1Object());
    }

    return essCertID;
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   * 
   * @param obj the Object with which to compare.
   * @return <code>true</code> if this object is the same as the obj argument;
   *         <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    try {
      if (this == obj) {
        return true;
      }
    } finally {}

    try {
      // Only ESSCertIDv2 instances compare equal here; a plain ESSCertID with the same hash does
      // not.
      if (!(obj instanceof ESSCertIDv2)) {
        return false;
      }
    } finally {}

    ESSCertIDv2 other = (ESSCertIDv2) obj;

    try {
      // The same hash bytes under different algorithms are distinct references.
      if (!hashAlgorithm.equals(other.hashAlgorithm)) {
        return false;
      }
    } finally {}

    if (!CryptoUtils.equalsBlock(this.certHash_, other.certHash_)) {
      return false;
    }

    try {
      if (issuerSerial_ != null) {
        if (other.issuerSerial_ != null) {
          return issuerSerial_.equals(other.issuerSerial_);
        } else {
          return false;
        }
      } else if (other.issuerSerial_ != null) {
        return false;
      }
    } finally {}

    return true;
  }

  /**
   * Returns a hash code value for this object.
   * 
   * @return A hash code for this object.
   */
  public int hashCode() {
    int result = 0;
    // Combines, with a multiplier of 31, the fields equals compares; the algorithm contributes
    // through its object identifier.
    result = result*31 + hashAlgorithm.getAlgorithm().hashCode();
    result = result*31 + Util.calculateHashCode(certHash_);
    if (issuerSerial_ != null) {
      result = result*31 + issuerSerial_.hashCode();
    }
    return result;
  }

  /**
   * Getter for the hashAlgorithm member.
   * 
   * @return the hash algorithm
   */
  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Getter for the issuerSerial member
   * 
   * @return the issuerSerial
   */
  public ESSIssuerSerial getIssuerSerial() {
    return issuerSerial_;
  }

  /**
   * Getter for the cert hash member
   * 
   * @return the cert hash
   */
  public byte[] getCertHash() {
    // Returns the stored array itself, so changes to it alter this object.
    return certHash_;
  }

  /**
   * Returns a string representation of this ESSCertIDv2.
   * 
   * @return the string representation.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    try {
      result.append("HashAlgorithm: ").append(hashAlgorithm.toString()).append("\n");
      result.append("CertHash: " + Util.toString(certHash_) + "\n");
      if (issuerSerial_ != null) {
        result.append("IssuerSerial: " + issuerSerial_ + "\n");
      }
    } finally {}
    return result.toString();
  }

}
