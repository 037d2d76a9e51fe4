package com.solrator.toolkit.security.crypto.signature;

/**
 * <p>
 * The MD5/RSA signature algorithm implementation.
 * </p>
 * 
 * <p>
 * <b>Threads that share an instance of this class must ensure that
 * object access is properly synchronized.</b>
 * </p>
 * 
 * @see java.security.Signature
 * @see com.solrator.toolkit.security.crypto.signature.Md2RsaSignature
 * 
 *
 */
public final class Md5RsaSignature extends RsaPkcs1v1_5Signature
{
  /** Construct the named RSA-PKCS#1v1.5 signature implementation. **/
  public Md5RsaSignature()
  {
    // Unlike the MD2 variant, all three class names are given here. True tells the base class to
    // hash the incoming data.
    super(
        "MD5/RSA",
        true,
        "com.solrator.toolkit.security.crypto.rsa.lb",
        "com.solrator.toolkit.security.crypto.rsa.z",
        "com.solrator.toolkit.security.crypto.rsa.p");
  }
}
