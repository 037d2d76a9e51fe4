package com.solrator.toolkit.security.crypto.signature;

/**
 * <p>
 * The SHA224withRSA signature algorithm implementation.
 * </p>
 * 
 * <p>
 * <b>Threads that share an instance of this class must ensure that
 * object access is properly synchronized.</b>
 * </p>
 * 
 * @see java.security.Signature
 * @see com.solrator.toolkit.security.crypto.signature.Sha1RsaSignature
 * @see com.solrator.toolkit.security.crypto.signature.Sha256RsaSignature
 * 
 *
 */
public final class Sha224RsaSignature extends RsaPkcs1v1_5Signature
{
  /** Construct the named RSA-PKCS#1v1.5 signature implementation. **/
  public Sha224RsaSignature()
  {
    // Only the first two class names are set. The third is null, as in the MD2 variant, while the
    // other SHA-2 variants pass one.
    super(
      "SHA224withRSA",
        true,
        "com.solrator.toolkit.security.crypto.rsa.qb",
        "com.solrator.toolkit.security.crypto.rsa.cb",
        null);
  }
}
