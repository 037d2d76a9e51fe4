/*
 * Runs OFB for an 8-byte block cipher. Each call encrypts the inherited register in place and XORs
 * its 8 bytes with the data, so encryptBlock and decryptBlock perform the same steps and each call
 * advances the register by one block.
 */
package com.solrator.toolkit.security.crypto.cipher;

/**
 * OFB-64 implementation.
 *
 */
final class Ofb64Mechanism extends OfbBlockMechanism {
    Ofb64Mechanism(AbstractModeCipher blockcipher) {
        super(blockcipher);
    }

    @Override
    void encryptBlock(byte[] in, int index, byte[] out, int outOffset) {
        cipher.encrypt(register, 0, register, 0);

        // Only 8 bytes are read, matching a 64-bit block. in and out may coincide at the same
        // offset, since each output byte uses only its own input byte.
        out[outOffset] = (byte) (in[index] ^ register[0]);
        out[outOffset + 1] = (byte) (in[index + 1] ^ register[1]);
        out[outOffset + 2] = (byte) (in[index + 2] ^ register[2]);
        out[outOffset + 3] = (byte) (in[index + 3] ^ register[3]);
        out[outOffset + 4] = (byte) (in[index + 4] ^ register[4]);
        out[outOffset + 5] = (byte) (in[index + 5] ^ register[5]);
        out[outOffset + 6] = (byte) (in[index + 6] ^ register[6]);
        out[outOffset + 7] = (byte) (in[index + 7] ^ register[7]);
    }

    @Override
    void decryptBlock(byte[] in, int index, byte[] out, int outOffset) {
        cipher.encrypt(register, 0, register, 0);

        out[outOffset] = (byte) (in[index] ^ register[0]);
        out[outOffset + 1] = (byte) (in[index + 1] ^ register[1]);
        out[outOffset + 2] = (byte) (in[index + 2] ^ register[2]);
        out[outOffset + 3] = (byte) (in[index + 3] ^ register[3]);
        out[outOffset + 4] = (byte) (in[index + 4] ^ register[4]);
        out[outOffset + 5] = (byte) (in[index + 5] ^ register[5]);
        out[outOffset + 6] = (byte) (in[index + 6] ^ register[6]);
        out[outOffset + 7] = (byte) (in[index + 7] ^ register[7]);
    }
}
