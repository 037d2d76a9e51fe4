package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements the SHA-224/RSA digital signature algorithm using PKCS#1 [6].
 */
public final class Sha224RsaSignature extends RsaPkcs1v1_5Signature {

  public Sha224RsaSignature() {
    // No restartable verify or sign delegates, unlike the SHA-1, SHA-256, SHA-384 and SHA-512
    // variants.
    super("SHA224withRSA",
          true,
          "com.solrator.toolkit.security.crypto.rsa.Y",
          "com.solrator.toolkit.security.crypto.rsa.K",
          null,
          null);
  }

}
