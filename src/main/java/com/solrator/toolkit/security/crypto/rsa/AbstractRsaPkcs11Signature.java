/*
 * PKCS#1 v1.5 RSA signing in which the digest is computed in software and the private-key step
 * runs on a PKCS#11 device. Each subclass fixes a digest algorithm and the header bytes placed
 * before that digest. Init stores the token key in the shared signer, and every later sign call
 * reads that key, so init must come first. Signing joins header and digest and has the device pad
 * and sign them.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#1 signature whose private-key step runs on a PKCS#11 device through RsaPkcs11RawSigner.
 * Only signing works: public-key init throws unchecked, while the verify methods throw
 * SignatureException.
 */
abstract class AbstractRsaPkcs11Signature extends RsaSignatureImpl {

  /**
   * Owns the token key after init and makes every device call, so each init on this instance
   * replaces the key used for signing.
   */
  private final RsaPkcs11RawSigner signer = new RsaPkcs11RawSigner();

  /** The DigestInfo header that precedes the digest; the device adds the PKCS#1 padding. */
  private final byte[] prefix;

  AbstractRsaPkcs11Signature(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo, byte[] prefix) {
    super(digestAlgInfo);
    this.prefix = prefix;
  }

  protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec params) throws InvalidKeyException {
    // Stores the key in signer, or throws InvalidKeyException for any key that is not a
    // TokenRSAPrivateKey.
    signer.signingKeyLength(privateKey);
  }

  protected byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
    // signParts copies prefix, then digest, into one buffer and signs it with CKM_RSA_PKCS; an
    // n-byte prefix and a 32-byte digest reach the device as n+32 bytes.
    return signer.signParts(prefix, digest, getPrng());
  }

  protected int engineSignUsingDigest(byte[] digest, byte[] out, int offset, int length) throws SignatureException {
    byte[] signature = engineSignUsingDigest(digest);
    // Compared with the caller's length rather than out.length, so if offset plus the signature
    // length passes the end of out, arraycopy throws instead.
    if (length < signature.length) {
      throw new SignatureException("Output buffer too small for signature");
    }
    System.arraycopy(signature, 0, out, offset, signature.length);
    return signature.length;
  }

  final protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
      // Unchecked, unlike the two verify methods below, so callers catching InvalidKeyException
      // will not see it.
      throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported.");
  }

  final protected boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) throws SignatureException {
    throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
  }

  final protected boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int length) throws SignatureException {
    throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
  }

  /** The implementations the RSA signature classes name for token keys, one per digest. */
  static final class Md2 extends AbstractRsaPkcs11Signature {
    /**
     * Adding a digest needs both a DigestAlgorithmInfo and its header here, since the device pads
     * but never adds the header.
     */
    Md2() { super(DigitalSignatureImpl.DigestAlgorithmInfo.MD2, PssSignatureBase.MD2_PREFIX); }
  }

  static final class Md5 extends AbstractRsaPkcs11Signature {
    Md5() { super(DigitalSignatureImpl.DigestAlgorithmInfo.MD5, PssSignatureBase.MD5_PREFIX); }
  }

  static final class Sha1 extends AbstractRsaPkcs11Signature {
    Sha1() { super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1, PssSignatureBase.SHA1_PREFIX); }
  }

  static final class Sha224 extends AbstractRsaPkcs11Signature {
    Sha224() { super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA224, PssSignatureBase.SHA224_PREFIX); }
  }

  static final class Sha256 extends AbstractRsaPkcs11Signature {
    Sha256() { super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256, PssSignatureBase.SHA256_PREFIX); }
  }

  static final class Sha384 extends AbstractRsaPkcs11Signature {
    Sha384() { super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384, PssSignatureBase.SHA384_PREFIX); }
  }

  static final class Sha512 extends AbstractRsaPkcs11Signature {
    Sha512() { super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512, PssSignatureBase.SHA512_PREFIX); }
  }

  /** SSL/RSA: the MD5 and SHA-1 digests of SSL 3 signed with no DigestInfo header. */
  static final class Ssl3ShaMd5 extends AbstractRsaPkcs11Signature {
    Ssl3ShaMd5() { super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5, PssSignatureBase.SIGNATURE_SCHEME); }
  }

  /** NONEwithRSA: the data is signed as it is. */
  static final class Raw extends AbstractRsaPkcs11Signature {
    Raw() { super(null, PssSignatureBase.SIGNATURE_SCHEME); }
  }
}
