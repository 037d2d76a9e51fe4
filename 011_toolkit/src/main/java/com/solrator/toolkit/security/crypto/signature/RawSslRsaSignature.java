/*
 * Fixes the constructor arguments of raw NONEwithRSA signing, built on RsaSignature directly.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements raw (NONEwithRSA) RSA digital signatures.
 */
public final class RawSslRsaSignature extends RsaSignature {

  public RawSslRsaSignature() {
    // Passes false as hashOnSign; the MD and SHA classes here pass true.
    super("NONEwithRSA",
          false,
          "com.solrator.toolkit.security.crypto.rsa.U",
          "com.solrator.toolkit.security.crypto.rsa.I",
          "com.solrator.toolkit.security.crypto.rsa.r",
          "com.solrator.toolkit.security.crypto.rsa.y");
  }

}
