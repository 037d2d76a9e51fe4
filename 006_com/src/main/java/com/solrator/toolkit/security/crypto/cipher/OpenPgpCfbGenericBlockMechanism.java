/*
 * Does the same OpenPGP-style CFB as the 8-byte variant, but loops over cipher.getBlockSize()
 * bytes, so it serves any block size.
 */
package com.solrator.toolkit.security.crypto.cipher;

/**
 * This class implements the generic Cipher-FeedBack mode.
 * 
 */

final class OpenPgpCfbGenericBlockMechanism extends OpenPgpCfbBlockMechanism {
  
  OpenPgpCfbGenericBlockMechanism(SymmetricBlockCipher cipher) {
    super(cipher);
  }

  void encryptBlock(byte[] input, int srcOffset, byte[] output, int dstOffset) {
    cipher.encrypt(iv, 0, iv, 0);
    int blockSize = cipher.getBlockSize();
    // have full feedback
    for (int i = 0; i < blockSize; i++) {
      // The ciphertext byte stays in iv as the next feedback value.
      output[dstOffset + i] = iv[i] ^= input[srcOffset + i];
    }
  }

  void decryptBlock(byte[] input, int srcOffset, byte[] output, int dstOffset) {
    cipher.encrypt(iv, 0, iv, 0);
    byte cipherblk; // saves the ciphertext byte
    int blockSize = cipher.getBlockSize();
    // have full feedback
    for (int i = 0; i < blockSize; i++) {
      // The byte is saved first, so that decryption in place still feeds ciphertext, not
      // plaintext, back into iv.
      cipherblk = input[srcOffset + i];
      output[dstOffset + i] = (byte) (iv[i] ^ cipherblk);
      iv[i] = cipherblk;
    }
  }
}
