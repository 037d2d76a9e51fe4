package com.solrator.toolkit.security.crypto.signature;

/**
 * <p>
 * The SHA512withRSA signature algorithm implementation.
 * </p>
 * 
 * <p>
 * <b>Threads that share an instance of this class must ensure that
 * object access is properly synchronized.</b>
 * </p>
 * 
 * @see java.security.Signature
 * @see com.solrator.toolkit.security.crypto.signature.Sha256RsaSignature
 * @see com.solrator.toolkit.security.crypto.signature.Sha384RsaSignature
 * 
 *
 */
public final class Sha512RsaSignature extends RsaPkcs1v1_5Signature
{
  /** Construct the named RSA-PKCS#1v1.5 signature implementation. **/
  public Sha512RsaSignature()
  {
    // True means the input data is hashed with SHA-512 rather than signed directly. All three
    // class names are passed unchanged to the base constructor.
    super(
        "SHA512withRSA",
        true,
        "com.solrator.toolkit.security.crypto.rsa.wb",
        "com.solrator.toolkit.security.crypto.rsa.fb",
        "com.solrator.toolkit.security.crypto.rsa.u");
  }
}
