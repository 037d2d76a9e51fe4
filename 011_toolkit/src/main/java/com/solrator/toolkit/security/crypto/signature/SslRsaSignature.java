/*
 * Fixes the constructor arguments of SSL/RSA signing, which extends RsaSignature directly rather
 * than the PKCS #1 v1.5 class.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements the SSL/RSA digital signature algorithm.
 */
public final class SslRsaSignature extends RsaSignature {

  public SslRsaSignature() {
    // hashOnSign is true here, unlike NONEwithRSA.
    super("SSL/RSA",
    	  true,
          "com.solrator.toolkit.security.crypto.rsa.P",
          "com.solrator.toolkit.security.crypto.rsa.F",
          "com.solrator.toolkit.security.crypto.rsa.p", 
          "com.solrator.toolkit.security.crypto.rsa.x");
  }


}
