package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * Public key for the ECDSA (Elliptic Curve Digital Signature Algorithm). The EC parameters are
 * carried as the parameters of the public key algorithm ID.
 */

public class ECDSAPublicKey extends PublicKeyInfo implements Serializable, KeySpec {

  /**
   * Only the point is stored as key material; the curve and the other domain values travel in the
   * algorithm ID parameters.
   */
  private ECPoint publicPoint; //the only real value other than the AlgoParams with this algorithm

  /** 1.2.840.10045.2.1 **/
  public static final ObjectID EC_PUBLIC_KEY = new ObjectID("1.2.840.10045.2.1");

  public ECDSAPublicKey(ECParameters params, ECPoint q) {
    // The algorithm ID has to be set before createPublicKeyInfo, because decode and
    // getECParameters read the curve back from it.
    public_key_algorithm = new AlgorithmID(EC_PUBLIC_KEY, params.toASN1Object());
    this.publicPoint = q;
    // Called last, after publicPoint is set, because it builds the encoding through encode(),
    // which reads that point.
    createPublicKeyInfo();
  }

  /**
   * Constructs a PublicKeyInfo object from its DER encoding.
   *
   * @param  publicKeyEncoded  the DER encoding of the public key info
   * @exception  InvalidKeyException  if the encoding does not contain a valid public key.
   */
  public ECDSAPublicKey(byte[] publicKeyEncoded) throws InvalidKeyException {
    super(publicKeyEncoded);
  }

  /**
   * Reads a PublicKeyInfo object from an input stream.
   *
   * @param  in  the input stream from which to read the public key info (DER encoded)
   * @exception  IOException  if the object cannot be read.
   * @exception  InvalidKeyException  if the encoding does not contain a valid public key.
   */
  public ECDSAPublicKey(InputStream in) throws InvalidKeyException, IOException {
    super(in);
  }


  /**
   * Constructs a PublicKeyInfo object from its ASN1 clothed version.
   *
   * @param  theKeyInfo  the ASN1 clothed version of the public key info
   * @exception  InvalidKeyException  if the object does not contain a valid public key.
   */
  public ECDSAPublicKey(ASN1Object theKeyInfo) throws InvalidKeyException {
    super(theKeyInfo);
  }


  /**
   * Decodes the public point, using the curve from the EC parameters of the algorithm ID.
   *
   * @param  encodedKey  the encoded public key
   * @exception  InvalidKeyException  if the key is invalid.
   */
  public void decode(byte[] encodedKey) throws InvalidKeyException {
    // The curve is read from the algorithm ID, so this depends on that ID having been parsed
    // first. A parameter parse failure comes out as InvalidKeyException with the same message.
    try { publicPoint = ECPointFactory.getInstance(new OCTET_STRING(encodedKey), getECParameters().getCurve()); }
    catch (CodingException e) { throw new InvalidKeyException(e.getMessage()); }
  }

  /**
   * Returns the encoded public point (the octet string value).
   *
   * @return the encoded key
   */
  public byte[] encode() {
    // Returns only the octet string contents, without tag or length; decode wraps such bytes back
    // in an OCTET_STRING.
    return (byte[]) ((OCTET_STRING) publicPoint.toASN1Object()).getValue(); 
  }

  public String getAlgorithm() { return "ECDSA"; }

  /**
   * Gets the related ECDSA parameter.
   * 
   * @return the according ECDSA parameters
   * @exception CodingException if the parameters cannot be parsed.
   */
  public ECParameters getECParameters() throws CodingException { 
    // Builds a fresh object on every call. A named curve OID is resolved again, and an explicit
    // SEQUENCE is checked again with isValid.
    return new ECParameters(public_key_algorithm.getParameter());
  }

  public ECPoint getECPublicPoint() { return publicPoint; }

}
