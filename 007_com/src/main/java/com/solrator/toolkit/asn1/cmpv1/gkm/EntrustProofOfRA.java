package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public class EntrustProofOfRA implements ASN1Type {

  /**
   * All three fields are required. toASN1Object and verify dereference them without checks.
   */
  private EntrustProofOfRAInfo proofOfRAInfo;
  private AlgorithmID algorithm;
  private byte[] signature;

  public static ObjectID oid = new ObjectID("2.16.840.1.114027.50.15", "entrustProofOfRA,");

  /**
   * Returns a string representation of the <code>EntrustProofOfRA</code>.
   *
   * @return The <code>EntrustProofOfRA</code> as a String
   */
  public String toString() {
    return iaik.asn1.ASN1.print(toASN1Object());
  }

  /**
   * Returns the DER-encoded form of the <code>EntrustProofOfRA</code>.
   *
   * @return the DER-encoded form as an ASN1Object
   */
  public ASN1Object toASN1Object() {
    SEQUENCE entrustProofOfRA = new SEQUENCE();
    // The order must be info, algorithm, signature, because decode reads the components by
    // position.
    entrustProofOfRA.addComponent(proofOfRAInfo.toASN1Object());
    entrustProofOfRA.addComponent(algorithm.toASN1Object());
    entrustProofOfRA.addComponent(new BIT_STRING(signature));
    return entrustProofOfRA;
  }

  /**
   * Decodes the EntrustProofOfRA syntax from an ASN1Object.
   *
   * @param obj
   *          the ASN.1 object representing the EntrustProofOfRA syntax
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
        throw new CodingException("EntrustProofOfRASyntax must be a SEQUENCE");
      }
      int componentCount = seq.countComponents();
      // Exactly three components are accepted.
      if (componentCount < 3) {
        throw new CodingException("not enough components");
      }
      if (componentCount > 3) {
        throw new CodingException("too many components");
      }
      int tag = 0;
      try {
        // Each field is parsed in its own try block so the error names the failing field. The
        // outer catch then adds the structure prefix.
        proofOfRAInfo = new EntrustProofOfRAInfo(seq.getComponentAt(tag++));
      } catch (Exception e) {
        throw new CodingException("'proofOfRAInfo': " + e.getMessage());
      }
      try {
        algorithm = new AlgorithmID(seq.getComponentAt(tag++));
      } catch (Exception e) {
        throw new CodingException("'algorithm': " + e.getMessage());
      }
      try {
        signature = (byte[]) ((BIT_STRING) seq.getComponentAt(tag++)).getValue();
      } catch (Exception e) {
        throw new CodingException("'signature' must be an BIT_STRING");
      }
    } catch (Exception e) {
      throw new CodingException("EntrustProofOfRASyntax decode error - " + e.getMessage());
    }
  }

  /**
   * Verifies the signature on the <code>EntrustProofOfRA</code>. Makes use of the <code>AlgorithmID</code> link to the
   * implemented factory methods.
   *
   * @param cert
   *          The certificate holding public key with which to verify
   * @return true if the signature is valid
   * @exception SignatureException
   *              if an error occured while verifying
   * @exception InvalidKeyException
   *              if an error occured while verifying
   * @exception NoSuchAlgorithmException
   *              if an error occured while verifying
   */
  public boolean verify(X509Certificate cert) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

    if (cert == null) {
      throw new IllegalArgumentException("The RA verification certificate is required (cannot be null)");
    }

    // The algorithm comes from this structure itself, and only the public key comes from the
    // certificate.
    Signature sig = algorithm.getSignatureInstance();
    PublicKey key = cert.getPublicKey();

    sig.initVerify(key);
    // The signed data is a fresh DER encoding of proofOfRAInfo, not the received bytes. The signer
    // and the verifier must produce the same encoding.
    sig.update(DerCoder.encode(proofOfRAInfo.toASN1Object()));

    // A mismatch returns false. Key and algorithm problems throw instead.
    return sig.verify(signature);
  }

  /**
   * Returns the signature.
   */
  public byte[] getSignature() {
    // The internal array is returned, so changing it alters what toASN1Object encodes.
    return signature;
  }

  /**
   * Returns the signature algorithm ID.
   */
  public AlgorithmID getAlgorithm() {
    return algorithm;
  }

  /**
   * Returns the Proof of RA information.
   */
  public EntrustProofOfRAInfo getProofOfRAInfo() {
    return proofOfRAInfo;
  }

  /**
   * Constructs the <code>EntrustProofOfRA</code> from an ASN.1 entrust proof of RA object.
   *
   * @param obj
   *          The entrust proof of ra object
   * @exception CodingException
   *              if an error occured while decoding
   */
  public EntrustProofOfRA(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Constructs the <code>EntrustProofOfRA</code>.
   *
   * @param proofOfRAInfo
   *          the Proof of RA info from which to construct this
   * @param raKey
   *          the RA's private key
   * @param signAlg
   *          the algorithm with which to sign the Proof of RA
   */
  public EntrustProofOfRA(EntrustProofOfRAInfo proofOfRAInfo, PrivateKey raKey, AlgorithmID signAlg)
                                                                                                    throws NoSuchAlgorithmException,
                                                                                                    SignatureException,
                                                                                                    InvalidKeyException {

    if (proofOfRAInfo == null)
      throw new IllegalArgumentException("Proof of RA information is required (cannot be null)");

    if (raKey == null)
      throw new IllegalArgumentException("The RA signing key is required (cannot be null)");

    if (signAlg == null)
      throw new IllegalArgumentException("The signature algorithm is required (cannot be null)");
    else {
      this.proofOfRAInfo = proofOfRAInfo;
      this.algorithm = signAlg;
    }

    Signature sig = signAlg.getSignatureInstance();

    sig.initSign(raKey);
    // This must encode exactly as verify does, or a valid signature will fail to verify.
    sig.update(DerCoder.encode(proofOfRAInfo.toASN1Object()));

    // The signature is computed once. There are no setters, so the signed content cannot drift
    // from it afterwards.
    this.signature = sig.sign();
  }

}
