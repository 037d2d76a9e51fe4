package com.solrator.toolkit.security.crypto.cipher;

/**
 * This class implements the Electronic CodeBook mode, using the common
 * SimpleBlockMechanism code.
 * 
 */

public final class EcbBlockMechanism extends SimpleBlockMechanism {

  EcbBlockMechanism(SymmetricBlockCipher cipher) {
    super(cipher);
  }

  String getModeName() {
    return "ECB";
  }

  /**
   * Each block is ciphered on its own; ECB keeps no state between blocks.
   */
  void encryptBlock(byte[] input, int srcOffset, byte[] output, int dstOffset) {
    cipher.encrypt(input, srcOffset, output, dstOffset);
  }

  void decryptBlock(byte[] input, int srcOffset, byte[] output, int dstOffset) {
    cipher.decrypt(input, srcOffset, output, dstOffset);
  }
}
