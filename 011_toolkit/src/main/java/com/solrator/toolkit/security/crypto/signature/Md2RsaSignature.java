package com.solrator.toolkit.security.crypto.signature;

/**
 * Implements the MD2withRSA digital signature algorithm using RSA encryption.
 */
public final class Md2RsaSignature extends RsaPkcs1v1_5Signature {

  public Md2RsaSignature() {
    // The two trailing nulls mean no restartable verify or sign delegates.
    super("MD2withRSA",true,"com.solrator.toolkit.security.crypto.rsa.R","com.solrator.toolkit.security.crypto.rsa.G",null,null);
    
  }

}
