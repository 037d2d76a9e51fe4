package com.solrator.toolkit.security.crypto.cipher;

/**
 * This is a common superclass for mechanisms implementing CFB with
 * optimization in certain special cases.
 */

public abstract class CfbBlockMechanism extends BlockMechanism {

  /**
   * Create a mechanism handle for a newly allocated block cipher.
   */
  static CfbBlockMechanism create(SymmetricBlockCipher cipher) {
    // The block-size-specialized classes handle only full-block feedback; partial feedback always
    // uses the generic mechanism.
    if (cipher.getBlockSize() != cipher.getFeedbackSize()) {
      return new CfbGenericBlockMechanism(cipher);
    }
    switch (cipher.getBlockSize()) {
      default:
        return new CfbGenericBlockMechanism(cipher);
      case 16:
        return new Cfb16BlockMechanism(cipher);
      case 8:
        return new Cfb8BlockMechanism(cipher);
    }
  }

  /**
   * Constructs a common CFB handle.
   */
  CfbBlockMechanism(SymmetricBlockCipher cipher) {
    super(cipher);
  }

  final String getModeName() {
    return "CFB";
  }

  final boolean usesFullFeedback() {
    return true;
  }

  boolean usesPartialFeedback() {
    return false;
  }

  final void encryptBlocks(byte[] input, int srcoffs, byte[] output, int dstoffs, int size) {
    // The iv is replaced in place by its forward encryption and used as the keystream. size must
    // not exceed the block length.
    cipher.encrypt(iv, 0, iv, 0);
    for (int i = 0; i < size; i++) {
      output[dstoffs + i] = (byte) (input[srcoffs + i] ^ iv[i]);
    }
  }

  final void decryptBlocks(byte[] input, int srcoffs, byte[] output, int dstoffs, int size) {
    // CFB decryption also runs the forward cipher, because only the keystream is needed.
    cipher.encrypt(iv, 0, iv, 0);
    for (int i = 0; i < size; i++) {
      output[dstoffs + i] = (byte) (input[srcoffs + i] ^ iv[i]);
    }
  }
}
