package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.crypto.rsa.RsaSignatureImpl;

/**
 * Base class for RSA digital signatures; obtains the RSA signature implementation for a delegate name.
 */
public abstract class RsaSignature extends DigitalSignature {

  /**
   * Package-private. Arguments go unchanged to DigitalSignature, and either restartable delegate
   * name may be null.
   */
  RsaSignature(final String jcaAlgName,
               final boolean certCompatible,
               final String delegateName,
               final String altDelegateForIsVulnCkName,
               final String restartableVerifySigAlgDelegateName,
               final String restartableSignatureSigAlgDelegateName) {
    super(jcaAlgName,
          certCompatible,
          delegateName,
          altDelegateForIsVulnCkName,
          restartableVerifySigAlgDelegateName,
          restartableSignatureSigAlgDelegateName);
  }


  @Override
  protected final DigitalSignatureImpl getDigitalSignatureImpl(final String delegateName) throws RuntimeException {
    // Final, so every RSA subclass gets its implementation from RsaSignatureImpl.getInstance by
    // delegate name. Failures surface as RuntimeException.
    return RsaSignatureImpl.getInstance(delegateName);
  }

}
