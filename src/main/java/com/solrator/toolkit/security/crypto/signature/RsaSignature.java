package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.crypto.rsa.RsaSignatureImpl;

/**
 * Base class for RSA digital signatures; obtains the RSA signature implementation for a delegate name.
 */
public abstract class RsaSignature extends DigitalSignature {

  /**
   * Package-private. Arguments go unchanged to DigitalSignature; the PKCS #11, MS-CAPI and keychain
   * implementation names may be null.
   */
  RsaSignature(final String jcaAlgName,
               final boolean hashOnSign,
               final String defaultImplName,
               final String pkcs11ImplName,
               final String capiImplName,
               final String keychainImplName) {
    super(jcaAlgName,
          hashOnSign,
          defaultImplName,
          pkcs11ImplName,
          capiImplName,
          keychainImplName);
  }


  @Override
  protected final DigitalSignatureImpl getDigitalSignatureImpl(final String delegateName) throws RuntimeException {
    // Final, so every RSA subclass gets its implementation from RsaSignatureImpl.getInstance by
    // delegate name. Failures surface as RuntimeException.
    return RsaSignatureImpl.getInstance(delegateName);
  }

}
