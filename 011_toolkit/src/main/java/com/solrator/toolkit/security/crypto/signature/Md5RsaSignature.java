/*
 * Fixes the constructor arguments of the MD5/RSA PKCS #1 v1.5 signature.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Provides an implementation of MD5/RSA (RFC 1321 [4], PKCS #1 [6]).
 */
public final class Md5RsaSignature extends RsaPkcs1v1_5Signature {

  public Md5RsaSignature() {
    // The keychain implementation name is null; the other three are set.
    super("MD5/RSA",
          true,
          "com.solrator.toolkit.security.crypto.rsa.T",
          "com.solrator.toolkit.security.crypto.rsa.H",
          "com.solrator.toolkit.security.crypto.rsa.q",null);
  }

}
