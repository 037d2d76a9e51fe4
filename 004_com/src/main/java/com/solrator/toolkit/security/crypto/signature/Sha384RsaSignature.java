package com.solrator.toolkit.security.crypto.signature;

/**
 * <p>
 * The SHA384withRSA signature algorithm implementation.
 * </p>
 * 
 * <p>
 * <b>Threads that share an instance of this class must ensure that
 * object access is properly synchronized.</b>
 * </p>
 * 
 * @see java.security.Signature
 * @see com.solrator.toolkit.security.crypto.signature.Sha256RsaSignature
 * @see com.solrator.toolkit.security.crypto.signature.Sha512RsaSignature
 * 
 *
 */
public final class Sha384RsaSignature extends RsaPkcs1v1_5Signature
{
  /** Construct the named RSA-PKCS#1v1.5 signature implementation. **/
  public Sha384RsaSignature()
  {
    // True means the input data is hashed with SHA-384 rather than signed directly. All three
    // class names are passed unchanged to the base constructor.
    super(
      "SHA384withRSA",
        true,
        "com.solrator.toolkit.security.crypto.rsa.ub",
        "com.solrator.toolkit.security.crypto.rsa.eb",
        "com.solrator.toolkit.security.crypto.rsa.t");
  }
}
