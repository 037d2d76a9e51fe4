package com.solrator.toolkit.security.crypto.cipher;

/**
 * This is a common superclass for mechanisms implementing CBC, with optimized
 * versions for 16 and 8 bytes block ciphers.
 */

public abstract class CbcBlockMechanism extends BlockMechanism {

  /**
   * 16- and 8-byte block ciphers get unrolled mechanisms; every other size uses the generic one.
   */
  static CbcBlockMechanism create(SymmetricBlockCipher cipher) {
    switch (cipher.getBlockSize()) {
      default:
        return new CbcGenericBlockMechanism(cipher);
      case 16:
        return new Cbc16BlockMechanism(cipher);
      case 8:
        return new CbcBlock8Mechanism(cipher);
    }
  }

  /**
   * Working buffer offering access to feedback value in successive cipher
   * operations.
   */
  byte[] feedback;

  CbcBlockMechanism(SymmetricBlockCipher cipher) {
    super(cipher);
    // The feedback holds exactly one block.
    feedback = new byte[cipher.getBlockSize()];
  }

  String getModeName() {
    return "CBC";
  }
}
