/*
 * Fixes the constructor arguments of the SHA-1/RSA PKCS #1 v1.5 signature.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements the SHA-1/RSA digital signature algorithm using PKCS#1 [6].
 */
public final class Sha1RsaSignature extends RsaPkcs1v1_5Signature {

  public Sha1RsaSignature() {
    // All four implementation names are set, so none of the optional ones is null.
    super("SHA1withRSA",
	      true,
	      "com.solrator.toolkit.security.crypto.rsa.W",
	      "com.solrator.toolkit.security.crypto.rsa.J",
          "com.solrator.toolkit.security.crypto.rsa.s",
          "com.solrator.toolkit.security.crypto.rsa.z");
  }

}
