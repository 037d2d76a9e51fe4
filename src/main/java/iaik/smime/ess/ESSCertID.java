package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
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
 * The ESSCertID structure is used in the SigningCertificate attribute.
 * <p>
 * ASN.1 definition is as follows:
 *
 * <pre>
 * ESSCertID ::=  SEQUENCE {
 *      certHash                 Hash,
 *      issuerSerial             IssuerSerial OPTIONAL
 * }
 * </pre>
 */
public class ESSCertID implements ASN1Type {

  /** The cert hash */
  protected byte[] certHash_;

  /** The IssuerSerial */
  protected ESSIssuerSerial issuerSerial_;

  /**
   * Default constructor.
   */
  public ESSCertID() {
  }

  /**
   * Creates an ESSCertID, uses SHA-1 for cert hash calculation.
   * 
   * @param cert the Certificate
   * @param includeIssuerSerial whether to include the issuerSerial
   * @exception NoSuchAlgorithmException if the SHA-1 algorithm is not supported by
   *            this environment
   * @exception CertificateException if cert hash calculation fails
   */
  public ESSCertID(Certificate cert, boolean includeIssuerSerial)
    throws NoSuchAlgorithmException, CertificateException {
    // The hash covers the complete encoded certificate, so any change to its encoding gives a
    // different certHash.
    byte[] encodedCert = cert.getEncoded();
    calculateCertHash(encodedCert);

    // issuerSerial is optional in the ASN.1 structure; when false it stays null and toASN1Object
    // writes only the hash.
    if (includeIssuerSerial) {
      issuerSerial_ = new ESSIssuerSerial(cert);
    }
  }

  /**
   * Create an ESSCertID from its ASN.1 encoding.
   * 
   * @param src the encoded ESSCertID to be parsed
   * @exception CodingException if parsing the input fails
   */
  public ESSCertID(ASN1Object src) throws CodingException {
    decode(src);
  }

  /** Set the issuerSerial member */
  public void setIssuerSerial(ESSIssuerSerial issuerSerial) {
    this.issuerSerial_ = issuerSerial;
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

    try {
      // 20 bytes is the SHA-1 output length, the only digest this class computes; decode applies
      // the same check.
      if (certHash.length != 20) {
        throw new IllegalArgumentException("Cert hash has to be 20 bytes long!");
      }
    } finally {}
    // The caller's array is stored as is, not copied, so later changes to it alter this object.
    this.certHash_ = certHash;
  }

  /**
   * Calculates the cert hash by creating a SHA-1 hash of the passed certificate.
   * 
   * @param certificate the encoded certificate
   * @throws NoSuchAlgorithmException if SHA-1 is not supported by this runtime
   */
  public void calculateCertHash(byte[] certificate) throws NoSuchAlgorithmException {
    // Always SHA-1, whatever algorithm the certificate itself is signed with.
    MessageDigest sha = SecurityProvider.getSecurityProvider().getMessageDigest(AlgorithmID.sha1);
    sha.update(certificate);
    this.certHash_ = sha.digest();
  }

  /**
   * Returns true if this ESSCertID references the passed certificate, false otherwise. If
   * this ESSCertID does not have an issuerSerial, only (re)calculation of the certHash is
   * used to determine if this reference points to the passed certificate.
   * 
   * @param cert the certificate to check
   * @return true if this is referencing the passed certificate, false otherwise.
   * @throws NoSuchAlgorithmException if the cert hash could not be recalculated.
   */
  public boolean identifiesCert(Certificate cert) throws NoSuchAlgorithmException {
    try {
      // The fresh reference carries an issuerSerial only when this one does, so equals compares
      // the serial exactly when it was stored; without one the certificate is matched by its hash
      // alone.
      ESSCertID essCertID = new ESSCertID(cert, issuerSerial_ != null);
      return this.equals(essCertID);

    } catch (CertificateException e) {
      // A certificate that cannot be encoded is reported as not referenced instead of passing the
      // exception on.
      return false;
    }
  }

  /**
   * Decodes an ESSCertID from the passed ASN.1 object.
   * 
   * @param src the ASN.1 object to parse
   * @exception CodingException if the input ASN.1 doesn't represent a correct
   *            ESSCertID
   */
  public void decode(ASN1Object src) throws CodingException {
    // The first component must be the hash OCTET STRING; its value is taken as the raw hash bytes.
    this.certHash_ = (byte[]) src.getComponentAt(0).getValue();
    if (certHash_ == null) {
      throw new CodingException("Invalid ESSCertID encoding: Missing cert hash!");
    }
    if (certHash_.length != 20) {
      throw new CodingException("Invalid ESSCertID encoding: cert hash has to be 20 bytes long!");
    }

    // The issuerSerial is read only when exactly two components are present; otherwise the field
    // keeps its previous value, which is null for a new object.
    if (src.countComponents() == 2) {
      issuerSerial_ = new ESSIssuerSerial(src.getComponentAt(1));
    }
  }

  /**
   * Returns an ASN.1 object representing this ESSCertID.
   * 
   * @return the corresponding ASN.1 object to this ESSCertID
   */
  public ASN1Object toASN1Object() {
    // certHash is the only mandatory field, so encoding stops here without it.
    if (certHash_ == null) {
      throw new RuntimeException("Cannot encode this ESSCertID: Missing cert hash!");
    }

    SEQUENCE essCertID = new SEQUENCE();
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
      if (!(obj instanceof ESSCertID)) {
        return false;
      }
    } finally {}

    ESSCertID other = (ESSCertID) obj;

    if (!CryptoUtils.equalsBlock(this.certHash_, other.certHash_)) {
      return false;
    }

    try {
      // Two references match only if both lack an issuerSerial or both have equal ones; one with
      // and one without never match.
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
    // Built from the same fields equals compares, so equal references give equal codes.
    result += Util.calculateHashCode(certHash_);
    if (this.issuerSerial_ != null) {
      result += issuerSerial_.hashCode();
    }
    return result;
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
   * Returns a string representation of this ESSCertID.
   * 
   * @return the string representation.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    try {
      result.append("CertHash: " + Util.toString(certHash_) + "\n");
      if (issuerSerial_ != null) {
        result.append("IssuerSerial: " + issuerSerial_ + "\n");
      }
    } finally {}
    return result.toString();
  }

}
