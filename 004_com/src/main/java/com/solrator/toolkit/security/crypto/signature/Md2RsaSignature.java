package com.solrator.toolkit.security.crypto.signature;

/**
 * <p>
 * Implementation of the MD2withRSA signature algorithm.
 * </p>
 * 
 * <p>
 * <b>Threads that share an instance of this class must ensure that
 * object access is properly synchronized.</b>
 * </p>
 * 
 * @see java.security.Signature
 * @see com.solrator.toolkit.security.crypto.signature.RsaPkcs1v1_5Signature
 * @see com.solrator.toolkit.security.crypto.signature.Md5RsaSignature
 * 
 *
 */
public final class Md2RsaSignature extends RsaPkcs1v1_5Signature
{
  /** Construct the named RSA-PKCS#1v1.5 signature implementation. **/
  public Md2RsaSignature()
  {
    // The second argument true makes the engine hash the incoming data before signing. The three
    // class names are passed to the base constructor as they stand, and the last is null.
    super(
      "MD2withRSA",
        true,
        "com.solrator.toolkit.security.crypto.rsa.jb",
        "com.solrator.toolkit.security.crypto.rsa.y",
        null);
  }
}
