package com.solrator.toolkit.security.crypto.signature;

/**
 * <p>
 * The SHA1withRSA signature algorithm implementation.
 * </p>
 * 
 * <p>
 * <b>Threads that share an instance of this class must ensure that
 * object access is properly synchronized.</b>
 * </p>
 * 
 * @see java.security.Signature
 * @see com.solrator.toolkit.security.crypto.signature.Md5RsaSignature
 * @see com.solrator.toolkit.security.crypto.signature.Md2RsaSignature
 * 
 *
 */
public final class Sha1RsaSignature extends RsaPkcs1v1_5Signature
{
  /** Construct the named RSA-PKCS#1v1.5 signature implementation. **/
  public Sha1RsaSignature()
  {
    // True makes the engine hash the incoming data with SHA-1 before signing. The three class
    // names are passed to the base constructor unchanged.
    super(
        "SHA1withRSA",
        true,
        "com.solrator.toolkit.security.crypto.rsa.ob",
        "com.solrator.toolkit.security.crypto.rsa.bb",
        "com.solrator.toolkit.security.crypto.rsa.r");
  }
}
