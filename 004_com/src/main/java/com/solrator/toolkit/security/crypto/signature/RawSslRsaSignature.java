package com.solrator.toolkit.security.crypto.signature;

/**
 * <p>
 * The "NONEwithRSA" signature algorithm implementation to be used with the
 * SSL protocol's RSA signature mechanisms.
 * </p>
 * 
 * <p>
 * <b>Threads that share an instance of this class must ensure that
 * object access is properly synchronized.</b>
 * </p>
 * 
 * @see java.security.Signature
 * @see com.solrator.toolkit.security.crypto.signature.Md5RsaSignature
 * @see com.solrator.toolkit.security.crypto.signature.Sha1RsaSignature
 * @see com.solrator.toolkit.security.crypto.signature.Md2RsaSignature
 * 
 *
 */
public final class RawSslRsaSignature extends RsaSignature
{
  /** Construct the named RSA signature implementation. **/
  public RawSslRsaSignature()
  {
    // False makes the engine sign the input directly instead of hashing it first, so callers must
    // supply the exact value to be signed. This class extends RsaSignature directly.
    super(
        "NONEwithRSA",
        false,
        "com.solrator.toolkit.security.crypto.rsa.mb",
        "com.solrator.toolkit.security.crypto.rsa.ab",
        "com.solrator.toolkit.security.crypto.rsa.q");
  }
}
