/*
 * OpenPGP-style CFB for 8-byte blocks, with the per-byte loop unrolled. Each call encrypts the
 * feedback register iv in place, then XORs it with one 8-byte input block. Both directions use
 * only the cipher's encrypt operation, because CFB needs only the keystream.
 */
package com.solrator.toolkit.security.crypto.cipher;

/**
 * This class implements the 64-bits Cipher-FeedBack mode, per OpenPGP CFB
 * algorithm.
 * 
 */

final class OpenPgpCfb8BlockMechanism extends OpenPgpCfbBlockMechanism {

  OpenPgpCfb8BlockMechanism(SymmetricBlockCipher cipher) {
    super(cipher);
  }

  void encryptBlock(byte[] input, int srcOffset, byte[] output, int dstOffset) {
    // Each compound assignment below XORs the plaintext byte into the encrypted register. The
    // result is written out as ciphertext and also left in iv as the next register value.
    cipher.encrypt(iv, 0, iv, 0);
    // have full feedback
    output[dstOffset] = iv[0] ^= input[srcOffset];
    output[dstOffset + 1] = iv[1] ^= input[srcOffset + 1];
    output[dstOffset + 2] = iv[2] ^= input[srcOffset + 2];
    output[dstOffset + 3] = iv[3] ^= input[srcOffset + 3];
    output[dstOffset + 4] = iv[4] ^= input[srcOffset + 4];
    output[dstOffset + 5] = iv[5] ^= input[srcOffset + 5];
    output[dstOffset + 6] = iv[6] ^= input[srcOffset + 6];
    output[dstOffset + 7] = iv[7] ^= input[srcOffset + 7];
  }

  void decryptBlock(byte[] input, int srcOffset, byte[] output, int dstOffset) {
    cipher.encrypt(iv, 0, iv, 0);

    // have full feedback
    byte temp = input[srcOffset];
    // The ciphertext byte was saved in temp before output is written. If input and output are the
    // same array at the same offset, reading input afterwards would return plaintext, and the
    // register would go wrong.
    output[dstOffset] = (byte) (iv[0] ^ temp);
    iv[0] = temp;

    temp = input[srcOffset + 1];
    output[dstOffset + 1] = (byte) (iv[1] ^ temp);
    iv[1] = temp;

    temp = input[srcOffset + 2];
    output[dstOffset + 2] = (byte) (iv[2] ^ temp);
    iv[2] = temp;

    temp = input[srcOffset + 3];
    output[dstOffset + 3] = (byte) (iv[3] ^ temp);
    iv[3] = temp;

    temp = input[srcOffset + 4];
    output[dstOffset + 4] = (byte) (iv[4] ^ temp);
    iv[4] = temp;

    temp = input[srcOffset + 5];
    output[dstOffset + 5] = (byte) (iv[5] ^ temp);
    iv[5] = temp;

    temp = input[srcOffset + 6];
    output[dstOffset + 6] = (byte) (iv[6] ^ temp);
    iv[6] = temp;

    temp = input[srcOffset + 7];
    output[dstOffset + 7] = (byte) (iv[7] ^ temp);
    iv[7] = temp;
  }
}
