package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements the RSA-PKCS#1v1.5 signature scheme, described in PKCS#1v1.5 [6]. 
 * 
 */
public abstract class RsaPkcs1v1_5Signature 
extends RsaSignature {

  /**
   * Package-private, so only classes in this package can subclass it. Every argument goes
   * unchanged to RsaSignature; the PKCS #11, MS-CAPI and keychain implementation names may be null.
   */
  RsaPkcs1v1_5Signature(final String jcaAlgName,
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


}
