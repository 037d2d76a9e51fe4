/*
 * Runs OFB for a 16-byte block cipher. Each call encrypts the inherited register in place and XORs
 * all 16 bytes of the result with the data, so the register is both the feedback value and the
 * keystream. Encryption and decryption are the same operation because the keystream never depends
 * on the data. Calls must be made in block order, since each one advances the register.
 */
package com.solrator.toolkit.security.crypto.cipher;

/**
 * OFB-128 implementation.
 *
 */
final class Ofb128Mechanism extends OfbBlockMechanism {

    /**
     * The cipher's block size must be 16 bytes, as both methods read register[0..15].
     */
    Ofb128Mechanism(AbstractModeCipher blockcipher) {
        super(blockcipher);
    }

    @Override
    void encryptBlock(byte[] in, int index, byte[] out, int outOffset) {
        cipher.encrypt(register, 0, register, 0);   //Updates the register in place

        // Each output byte depends only on the input byte at the same position, so in and out may
        // be the same array at the same offset.
        out[outOffset] = (byte) (in[index] ^ register[0]);
        out[outOffset + 1] = (byte) (in[index + 1] ^ register[1]);
        out[outOffset + 2] = (byte) (in[index + 2] ^ register[2]);
        out[outOffset + 3] = (byte) (in[index + 3] ^ register[3]);
        out[outOffset + 4] = (byte) (in[index + 4] ^ register[4]);
        out[outOffset + 5] = (byte) (in[index + 5] ^ register[5]);
        out[outOffset + 6] = (byte) (in[index + 6] ^ register[6]);
        out[outOffset + 7] = (byte) (in[index + 7] ^ register[7]);
        out[outOffset + 8] = (byte) (in[index + 8] ^ register[8]);
        out[outOffset + 9] = (byte) (in[index + 9] ^ register[9]);
        out[outOffset + 10] = (byte) (in[index + 10] ^ register[10]);
        out[outOffset + 11] = (byte) (in[index + 11] ^ register[11]);
        out[outOffset + 12] = (byte) (in[index + 12] ^ register[12]);
        out[outOffset + 13] = (byte) (in[index + 13] ^ register[13]);
        out[outOffset + 14] = (byte) (in[index + 14] ^ register[14]);
        out[outOffset + 15] = (byte) (in[index + 15] ^ register[15]);
    }

    @Override
    void decryptBlock(byte[] in, int index, byte[] out, int outOffset) {
        cipher.encrypt(register, 0, register, 0);   //Updates the register in place

        // Decryption XORs the same keystream as encryption, so a ciphertext block must be
        // decrypted after exactly as many earlier calls as were made to encrypt it.
        out[outOffset] = (byte) (in[index] ^ register[0]);
        out[outOffset + 1] = (byte) (in[index + 1] ^ register[1]);
        out[outOffset + 2] = (byte) (in[index + 2] ^ register[2]);
        out[outOffset + 3] = (byte) (in[index + 3] ^ register[3]);
        out[outOffset + 4] = (byte) (in[index + 4] ^ register[4]);
        out[outOffset + 5] = (byte) (in[index + 5] ^ register[5]);
        out[outOffset + 6] = (byte) (in[index + 6] ^ register[6]);
        out[outOffset + 7] = (byte) (in[index + 7] ^ register[7]);
        out[outOffset + 8] = (byte) (in[index + 8] ^ register[8]);
        out[outOffset + 9] = (byte) (in[index + 9] ^ register[9]);
        out[outOffset + 10] = (byte) (in[index + 10] ^ register[10]);
        out[outOffset + 11] = (byte) (in[index + 11] ^ register[11]);
        out[outOffset + 12] = (byte) (in[index + 12] ^ register[12]);
        out[outOffset + 13] = (byte) (in[index + 13] ^ register[13]);
        out[outOffset + 14] = (byte) (in[index + 14] ^ register[14]);
        out[outOffset + 15] = (byte) (in[index + 15] ^ register[15]);
    }

}
