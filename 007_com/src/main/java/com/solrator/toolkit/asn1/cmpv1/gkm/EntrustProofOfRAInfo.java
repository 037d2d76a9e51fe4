package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EntrustProofOfRAInfo implements ASN1Type {

  private GeneralName raName;
  private byte[] raKid;
  private AlgorithmID hashAlg;
  private byte[] headerHash;
  private byte[] bodyHash;

  /**
   * Returns a string representation of the <code>EntrustProofOfRAInfo</code>.
   *
   * @return The <code>EntrustProofOfRAInfo</code> as a String
   */
  public String toString() {
    return iaik.asn1.ASN1.print(toASN1Object());
  }

  /**
   * Returns the DER-encoded form of the <code>EntrustProofOfRAInfo</code>.
   *
   * @return the DER-encoded form as an ASN1Object
   */
  public ASN1Object toASN1Object() {
    // The order must be raName, raKid, hashAlg, headerHash, bodyHash, because decode reads the
    // components by position.
    SEQUENCE entrustProofOfRAInfo = new SEQUENCE();
    try {
      // raName was already re-encoded in decode or the constructor, so a failure here is reported
      // as an unchecked logic error.
      entrustProofOfRAInfo.addComponent(raName.toASN1Object());
    } catch (Exception e) {
      // Conversion errors already checked
      throw new RuntimeException("Logic Error: Invalid RA name");
    }
    entrustProofOfRAInfo.addComponent(new OCTET_STRING(raKid));
    entrustProofOfRAInfo.addComponent(hashAlg.toASN1Object());
    entrustProofOfRAInfo.addComponent(new OCTET_STRING(headerHash));
    entrustProofOfRAInfo.addComponent(new OCTET_STRING(bodyHash));
    return entrustProofOfRAInfo;
  }

  /**
   * Decodes the EntrustProofOfRAInfo syntax from an ASN1Object.
   *
   * @param obj
   *          the ASN.1 object representing the EntrustProofOfRAInfo syntax
   *
   * @exception CodingException
   *              if an error occured while parsing
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    try {
      SEQUENCE seq = null;
      try {
        seq = (SEQUENCE) obj;
      } catch (Exception e) {
        throw new CodingException("EntrustProofOfRAInfo must be a SEQUENCE");
      }
      int componentCount = seq.countComponents();
      // Exactly five components are accepted.
      if (componentCount < 5) {
        throw new CodingException("not enough components");
      }
      if (componentCount > 5) {
        throw new CodingException("too many components");
      }
      int tag = 0;
      try {
        raName = new GeneralName(seq.getComponentAt(tag++));
        // The name is re-encoded now so an invalid name fails at decode rather than later in
        // toASN1Object.
        raName.toASN1Object(); // Re-encode to check that the name is valid
      } catch (Exception e) {
        throw new CodingException("'raName': " + e.getMessage());
      }
      try {
        raKid = (byte[]) ((OCTET_STRING) seq.getComponentAt(tag++)).getValue();
      } catch (Exception e) {
        throw new CodingException("'raKID' must be an OCTET_STRING");
      }
      try {
        hashAlg = new AlgorithmID(seq.getComponentAt(tag++));
      } catch (Exception e) {
        throw new CodingException("'hashAlg': " + e.getMessage());
      }
      try {
        headerHash = (byte[]) ((OCTET_STRING) seq.getComponentAt(tag++)).getValue();
      } catch (Exception e) {
        throw new CodingException("'headerHash' must be an OCTET_STRING");
      }
      try {
        bodyHash = (byte[]) ((OCTET_STRING) seq.getComponentAt(tag++)).getValue();
      } catch (Exception e) {
        throw new CodingException("'bodyHash' must be an OCTET_STRING");
      }
    } catch (Exception e) {
      throw new CodingException("EntrustProofOfRAInfo decode error - " + e.getMessage());
    }
  }

  /**
   * Returns the bodyHash.
   */
  public byte[] getBodyHash() {
    return bodyHash;
  }

  /**
   * Returns the headerHash.
   */
  public byte[] getHeaderHash() {
    return headerHash;
  }

  /**
   * Returns the hash algorithm ID.
   */
  public AlgorithmID getHashAlg() {
    return hashAlg;
  }

  /**
   * Returns the RA Key Identifier.
   */
  public byte[] getRaKid() {
    return raKid;
  }

  /**
   * Returns the RA name.
   */
  public GeneralName getRaName() {
    return raName;
  }

  /**
   * Constructs the <code>EntrustProofOfRAInfo</code> from an ASN.1 entrust proof of RA Info object.
   *
   * @param obj
   *          The entrust proof of RA Info object
   * @exception CodingException
   *              if an error occured while decoding
   */
  public EntrustProofOfRAInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Constructs the <code>EntrustProofOfRAInfo</code> from the RA verification certificate, the specified hash algorithm
   * and the PKIHeader and PKIBody to be verified.
   *
   * @param raCertificate
   *          the RA verification certificate
   * @param hashAlgId
   *          the algorithm to be used for hashing the PKIHeader and PKIBody
   * @param pkiHeader
   *          the protected PKIHeader to be hashed
   * @param pkiBody
   *          the protected PKIBody to be hashed
   */
  public EntrustProofOfRAInfo(X509Certificate raCertificate, AlgorithmID hashAlgId, PKIHeader pkiHeader, PKIBody pkiBody)
                                                                                                                          throws NoSuchAlgorithmException {
    if (raCertificate == null) {
      throw new IllegalArgumentException("The RA verification certificate is required (cannot be null)");
    }
    if (hashAlgId == null) {
      throw new IllegalArgumentException("The hash algorithm is required (cannot be null)");
    }
    if (pkiHeader == null) {
      throw new IllegalArgumentException("The PKIHeader is required (cannot be null)");
    }
    if (pkiBody == null) {
      throw new IllegalArgumentException("The PKIBody is required (cannot be null)");
    }

    // raName is an X500Name
    raName = new GeneralName(GeneralName.directoryName, raCertificate.getSubjectDN());
    try {
      raName.toASN1Object(); // Conversion error where X500Name is invalid.
    } catch (Exception e) {
      throw new IllegalArgumentException("The RA name extracted from the RA verification certificate is not valid: "
                                         + e.getMessage());
    }

    // raKid is a SubjectKeyIdentifier extension
    SubjectKeyIdentifier skidExt;
    try {
      // A malformed extension can throw during parsing. That is reported as a bad argument.
      skidExt = (SubjectKeyIdentifier) raCertificate.getExtension(SubjectKeyIdentifier.oid);
    } catch (Exception e) {
      throw new IllegalArgumentException("The RA verification certificate must contain a properly formatted SubjectKeyIdentifier extension: "
                                         + e.toString());
    }
    if (skidExt != null) {
      raKid = skidExt.get();
    }
    // This rejects both a missing extension and one whose identifier is null.
    if (raKid == null) {
      throw new IllegalArgumentException("The RA verification certificate must contain a SubjectKeyIdentifier extension");
    }

    // Hash the PKIHeader and PKIBody
    MessageDigest digest = hashAlgId.getMessageDigestInstance();
    hashAlg = hashAlgId;
    // The hashes cover the DER encodings of the header and body, so a checker must hash the same
    // encodings to compare.
    headerHash = digest.digest(DerCoder.encode(pkiHeader.toASN1Object()));
    bodyHash = digest.digest(DerCoder.encode(pkiBody.toASN1Object()));
  }

}
