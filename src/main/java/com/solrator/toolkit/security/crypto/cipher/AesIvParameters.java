package com.solrator.toolkit.security.crypto.cipher;

/**
 * The implementation provides AES IV.
 */
public final class AesIvParameters extends BlockParameters {

  public AesIvParameters() {
    // IV length is 16 bytes, the AES block size.
    super(16, "AES-IV");
  }
}
