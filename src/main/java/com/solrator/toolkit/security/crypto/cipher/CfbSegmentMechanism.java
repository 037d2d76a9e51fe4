/*
 * Runs CFB over segments of segmentSize bytes. Each call encrypts the inherited register into
 * keystream and XORs segmentSize data bytes with its leading bytes. It then shifts the register
 * left one segment and appends that segment's ciphertext, so each keystream depends on earlier
 * ciphertext.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.CryptoUtils;

/**
 * CFB-S mode of encryption.
 * 
 */
final class CfbSegmentMechanism extends CfbBlockMechanism {

    private int segmentSize;
    private byte[] keystream;

    CfbSegmentMechanism(AbstractModeCipher cipher, int segmentSize) {
        super(cipher);
        this.segmentSize = segmentSize;
        this.keystream = new byte[cipher.getBlockSize()];
    }

    @Override
    void encryptBlock(byte[] in, int index, byte[] out, int outOffset) {
        cipher.encrypt(register, 0, keystream, 0);

        for (int i = 0; i < segmentSize; i++) {
            out[outOffset + i] = (byte) (in[index + i] ^ keystream[i]);
        }

        // With a 16-byte block and segmentSize 1, rest is 15: register bytes 1..15 move to 0..14
        // and the new ciphertext byte lands at 15.
        int rest = cipher.getBlockSize() - segmentSize;

        // shift the register left by one segment and append the ciphertext
        CryptoUtils.arraycopy(register, segmentSize, register, 0, rest);
        CryptoUtils.arraycopy(out, outOffset, register, rest, segmentSize);
    }

    @Override
    void decryptBlock(byte[] in, int index, byte[] out, int outOffset) {
        cipher.encrypt(register, 0, keystream, 0);

        int rest = cipher.getBlockSize() - segmentSize;
        // shift the register left by one segment and append the ciphertext
        CryptoUtils.arraycopy(register, segmentSize, register, 0, rest);
        // Decryption saves the incoming ciphertext into the register before writing any output, so
        // it is kept even if in and out overlap.
        CryptoUtils.arraycopy(in, index, register, rest, segmentSize);

        for (int i = 0; i < segmentSize; i++) {
            out[outOffset + i] = (byte) (in[index + i] ^ keystream[i]);
        }
    }

}
