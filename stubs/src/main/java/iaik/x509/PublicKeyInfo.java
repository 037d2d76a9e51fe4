// Stand-in for the third-party X.509 library: base of public keys held as an X.509
// SubjectPublicKeyInfo. A subclass decodes and encodes the key bits (decode(byte[])/encode());
// this class reads and writes the algorithm identifier around them. Own code from its callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public abstract class PublicKeyInfo implements PublicKey {

  private static final long serialVersionUID = 1L;

  /** The algorithm identifier of the key (with its parameters). */
  protected AlgorithmID public_key_algorithm;
  private byte[] encoded;

  protected PublicKeyInfo() { }

  public PublicKeyInfo(byte[] encoded) throws InvalidKeyException {
    try {
      decode(DerCoder.decode(encoded));
    } catch (CodingException e) {
      throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage());
    }
  }

  public PublicKeyInfo(InputStream in) throws IOException, InvalidKeyException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException e) {
      throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage());
    }
  }

  public PublicKeyInfo(ASN1Object keyInfo) throws InvalidKeyException {
    decode(keyInfo);
  }

  /** Decodes the key bits (the contents of subjectPublicKey); public_key_algorithm is set. */
  protected abstract void decode(byte[] keyBits) throws InvalidKeyException;

  /** The key bits (the contents of subjectPublicKey). */
  protected abstract byte[] encode();

  /** Reads a SubjectPublicKeyInfo. */
  public void decode(ASN1Object keyInfo) throws InvalidKeyException {
    try {
      public_key_algorithm = new AlgorithmID(keyInfo.getComponentAt(0));
      decode((byte[]) ((BIT_STRING) keyInfo.getComponentAt(1)).getValue());
    } catch (CodingException | ClassCastException e) {
      throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage());
    }
    encoded = DerCoder.encode(keyInfo);
  }

  /** Builds the SubjectPublicKeyInfo from public_key_algorithm and encode(). */
  protected void createPublicKeyInfo() {
    encoded = DerCoder.encode(buildASN1Object());
  }

  private ASN1Object buildASN1Object() {
    SEQUENCE spki = new SEQUENCE();
    spki.addComponent(public_key_algorithm.toASN1Object());
    spki.addComponent(new BIT_STRING(encode()));
    return spki;
  }

  public ASN1Object toASN1Object() {
    try {
      return encoded != null ? DerCoder.decode(encoded) : buildASN1Object();
    } catch (CodingException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public byte[] getEncoded() {
    if (encoded == null) {
      createPublicKeyInfo();
    }
    return encoded.clone();
  }

  public String getFormat() {
    return "X.509";
  }

  /**
   * The public key of a SubjectPublicKeyInfo, made by the key factory registered for its
   * algorithm identifier.
   */
  public static PublicKey getPublicKey(ASN1Object keyInfo) throws InvalidKeyException {
    byte[] der = DerCoder.encode(keyInfo);
    String oid;
    try {
      oid = new AlgorithmID(keyInfo.getComponentAt(0)).getAlgorithm().getID();
    } catch (CodingException e) {
      throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage());
    }
    try {
      return KeyFactory.getInstance(oid).generatePublic(new X509EncodedKeySpec(der));
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      try {
        return KeyFactory.getInstance(oid, new org.bouncycastle.jce.provider.BouncyCastleProvider())
            .generatePublic(new X509EncodedKeySpec(der));
      } catch (NoSuchAlgorithmException | InvalidKeySpecException e2) {
        throw new InvalidKeyException("No key factory for " + oid + ": " + e2.getMessage());
      }
    }
  }

  public boolean equals(Object other) {
    return other instanceof PublicKey && Arrays.equals(getEncoded(), ((PublicKey) other).getEncoded());
  }

  public int hashCode() {
    return Arrays.hashCode(getEncoded());
  }
}
