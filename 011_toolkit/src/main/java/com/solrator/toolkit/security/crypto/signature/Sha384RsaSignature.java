/*
 * Fixes the constructor arguments of the SHA-384/RSA PKCS #1 v1.5 signature.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements the SHA-384/RSA digital signature algorithm using PKCS#1 [6].
 */
public final class Sha384RsaSignature extends RsaPkcs1v1_5Signature {

  public Sha384RsaSignature() {
    // Default, PKCS #11, MS-CAPI and keychain names are all given, in that order.
    super("SHA384withRSA",
          true,
          "com.solrator.toolkit.security.crypto.rsa.ac",
          "com.solrator.toolkit.security.crypto.rsa.M",
          "com.solrator.toolkit.security.crypto.rsa.u",
          "com.solrator.toolkit.security.crypto.rsa.C");
  }

}
