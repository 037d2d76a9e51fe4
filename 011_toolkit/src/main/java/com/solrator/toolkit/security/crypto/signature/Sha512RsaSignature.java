/*
 * Fixes the constructor arguments of the SHA-512/RSA PKCS #1 v1.5 signature.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements the SHA-512/RSA digital signature algorithm using PKCS#1 [6].
 */
public final class Sha512RsaSignature extends RsaPkcs1v1_5Signature {

  public Sha512RsaSignature() {
    // Passes true for hashOnSign and a name for each of the four implementation slots.
    super("SHA512withRSA",
          true,
          "com.solrator.toolkit.security.crypto.rsa.ae",
          "com.solrator.toolkit.security.crypto.rsa.N",
          "com.solrator.toolkit.security.crypto.rsa.v",
          "com.solrator.toolkit.security.crypto.rsa.D");
  }

}
