package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * This is the internal representation of an EntrustProofOfRA ASN.1 data type<BR>
 * It's defined as follows:
 * <PRE>
 * EntrustProofOfRA ::= SEQUENCE {
 *     proofOfRAInfo EntrustProofOfRAInfo,
 *     algorithm     AlgorithmID,  --  of the RAs signing key
 *     signature     BIT STRING    --  of EntrustProofOfRAInfo structure
 *  }
 * </PRE>
 *
 * @see EntrustProofOfRAInfo
 */
public class EntrustProofOfRA implements iaik.asn1.ASN1Type {

  /**
   * The second argument is the name attached to this object identifier.
   */
  public final static ObjectID oid = new ObjectID
      ("2.16.840.1.114027.50.15", "entrustProofOfRA,");

  private EntrustProofOfRAInfo proofOfRAInfo;
  private AlgorithmID algorithm;
  private byte[] signature;

  /**
   * Constructor.
   * This constructor performs the signature of the EntrustProofOfRAInfo object instance automatically.
   *
   * @param proofOfRAInfo         The EntrustProofOfRAInfo object instance containing the data to be signed
   * @param signingKey            The RA signing key
   * @param algorithm             The algorithm for the signature
   * @exception SignatureException                if an problem occurs in creating the signature
   * @exception NoSuchAlgorithmException          if the requested signature algorithm is invalid
   * @exception InvalidKeyException if an problem occurs in initialization with the supplied key to create the signature
   */
  public EntrustProofOfRA(EntrustProofOfRAInfo  proofOfRAInfo,
                          java.security.PrivateKey signingKey,
                          AlgorithmID           algorithm)
    throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {

    // All arguments are checked before any field is set or any signing starts.
    if (proofOfRAInfo == null)
      throw new IllegalArgumentException
	  ("Proof of RA information is required (cannot be null)");

    if (signingKey == null)
      throw new IllegalArgumentException
	  ("The RA signing key is required (cannot be null)");

    if (algorithm == null)
      throw new IllegalArgumentException
	  ("The signature algorithm is required (cannot be null)");

    this.proofOfRAInfo = proofOfRAInfo;

    this.algorithm = algorithm;
    // The signature covers the DER encoding of proofOfRAInfo as it is now. verify re-encodes the
    // info, so any later change to its encoding makes verification fail.
    Signature sig = algorithm.getSignatureInstance();
    sig.initSign(signingKey);
    // DER gives a single byte encoding for a value, so signer and verifier hash the same bytes.
    sig.update(iaik.asn1.DerCoder.encode(proofOfRAInfo.toASN1Object()));
    this.signature = sig.sign();
  }

  /**
   * Constructor.
   *
   * @param obj                   The ASN1Object containing the ASN.1 structure to be represented
   * @exception CodingException   Thrown if the ASN.1 structure is invalid
   */
  public EntrustProofOfRA(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Get the EntrustProofOfRAInfo structure assocoiated with this object instance.
   *
   * @return             the EntrustProofOfRAInfo structure
   */
  public EntrustProofOfRAInfo getProofOfRAInfo() {
    return proofOfRAInfo;
  }

  /**
   * Get the AlgorithmID used to sign the EntrustProofOfRAInfo structure.
   *
   * @return             The AlgorithmID used to sign the EntrustProofOfRAInfo structure
   */
  public AlgorithmID getAlgorithm() {
    return algorithm;
  }

  /**
   * Get the signature of the EntrustProofOfRAInfo structure.
   *
   * @return             The signature of the EntrustProofOfRAInfo structure
   */
  public byte[] getSignature() {
    return signature;
  }

  /**
   * Verify the signature of the EntrustProofOfRAInfo structure.
   *
   * @return             True if the signature is good, false if it is not
   * @exception SignatureException                if an problem occurs in verifying the signature
   * @exception NoSuchAlgorithmException          if the requested signature algorithm is invalid
   * @exception InvalidKeyException if an problem occurs in initialization with the supplied key to verify the signature
   */
  public boolean verify(X509Certificate RACert)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    if (RACert == null)
      throw new IllegalArgumentException
	  ("The RA verification certificate is required (cannot be null)");

    // The algorithm comes from this structure and the key from the certificate passed in. A
    // mismatched signature returns false, while key or algorithm problems throw.
    Signature sig = algorithm.getSignatureInstance();
    sig.initVerify(RACert.getPublicKey());
    sig.update(iaik.asn1.DerCoder.encode(proofOfRAInfo.toASN1Object()));
    return sig.verify(signature);
  }

  /**
   * Decode the ASN.1 structure into this instance.
   *
   * @exception CodingException   If the input ASN.1 structure is invalid
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null)
      throw new IllegalArgumentException("'obj' cannot be null");

    try {
      SEQUENCE proofOfRASyntax;
      try {
        proofOfRASyntax = (SEQUENCE) obj;
      } catch (Exception e) {
        throw new CodingException ("EntrustProofOfRASyntax must be a SEQUENCE");
      }

      int index = 0;
      int numcomponents = proofOfRASyntax.countComponents();
      // There must be exactly three components, read in fixed order: info, algorithm, signature.
      if (numcomponents < 3)
        throw new CodingException ("not enough components");
      if (numcomponents > 3)
        throw new CodingException ("too many components");

      try {
        this.proofOfRAInfo = new EntrustProofOfRAInfo (proofOfRASyntax.getComponentAt(index++));
      } catch (Exception e) {
        throw new CodingException ("'proofOfRAInfo': " + e.getMessage());
      }

      try {
        this.algorithm = new AlgorithmID (proofOfRASyntax.getComponentAt(index++));
      } catch (Exception e) {
        throw new CodingException ("'algorithm': " + e.getMessage());
      }

      try {
        iaik.asn1.BIT_STRING bitstring = (iaik.asn1.BIT_STRING) proofOfRASyntax.getComponentAt(index++);
        // The signature is stored as the BIT STRING's byte value.
        this.signature = (byte[]) bitstring.getValue();
      } catch (Exception e) {
        throw new CodingException ("'signature' must be an BIT_STRING");
      }
    } catch (Exception e) {
      // Any failure, including nested decode errors, is rethrown with this prefix. Fields set
      // before the error keep their values.
      throw new CodingException ("EntrustProofOfRASyntax decode error - " + e.getMessage());
    }
  }

  /**
   * Encode the EntrustProofOfRA into an ASN.1 structure.
   *
   * @return                      the ASN.1 structure
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(this.proofOfRAInfo.toASN1Object());
    seq.addComponent(this.algorithm.toASN1Object());
    // The raw signature bytes are wrapped in a BIT STRING, which matches what decode reads back.
    seq.addComponent(new iaik.asn1.BIT_STRING (this.signature));
    return (seq);
  }

  /**
   * Convert the EntrustProofOfRA into a printable structure.
   *
   * @return                      the printable structure
   */
  public String toString() {
    return (iaik.asn1.ASN1.print(this.toASN1Object()));
  }

} // class EntrustProofOfRA
