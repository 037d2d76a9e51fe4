/*
 * Fixes the constructor arguments of the SHA-256/RSA PKCS #1 v1.5 signature.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements the SHA-256/RSA digital signature algorithm using PKCS#1 [6].
 */
public final class Sha256RsaSignature extends RsaPkcs1v1_5Signature {

  public Sha256RsaSignature() {
    // Uses the JCA name SHA256withRSA and hashOnSign true, with every implementation name
    // non-null.
    super("SHA256withRSA",
          true,
          "com.solrator.toolkit.security.crypto.rsa.aa",
          "com.solrator.toolkit.security.crypto.rsa.L",
          "com.solrator.toolkit.security.crypto.rsa.t",
          "com.solrator.toolkit.security.crypto.rsa.B");
  }
}
