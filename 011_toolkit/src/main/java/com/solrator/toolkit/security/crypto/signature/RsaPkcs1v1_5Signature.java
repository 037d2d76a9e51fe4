package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements the RSA-PKCS#1v1.5 signature scheme, described in PKCS#1v1.5 [6]. 
 * 
 */
public abstract class RsaPkcs1v1_5Signature 
extends RsaSignature {

  /**
   * Package-private, so only classes in this package can subclass it. Every argument goes
   * unchanged to RsaSignature, and either restartable delegate name may be null.
   */
  RsaPkcs1v1_5Signature(final String jcaAlgName,
                        final boolean certCompatible,
                        final String delegateName,
                        final String altDelegateForIsVulnCkName,
                        final String restartableVerifSigDelegateName,
                        final String restartableSignSigDelegateName) {
	  super(jcaAlgName,
	        certCompatible,
	        delegateName,
	        altDelegateForIsVulnCkName,
	        restartableVerifSigDelegateName,
	        restartableSignSigDelegateName);
  }


}
