/*
 * Encrypts or decrypts one 16-byte block per call in OpenPGP CFB mode, as called by
 * AbstractModeCipher once per full buffered block. Both methods first run the cipher's forward
 * block function over register, then XOR the result with the 16 input bytes. The methods share
 * register with the superclass and leave the block's ciphertext in it, so calls must follow stream
 * order. An encryption and a decryption of the same data end each call with equal registers.
 */
package com.solrator.toolkit.security.crypto.cipher;

/**
 * OpenPGP CFB unrolled for 16-byte blocks. Each call encrypts register in place, and the resulting
 * ciphertext bytes become the next register.
 */
final class OpenPgpCfbBlock16Mechanism extends OpenPgpCfbBlockMechanism {
    /**
     * Holds no state of its own: cipher and register are both inherited from the superclass.
     */
    OpenPgpCfbBlock16Mechanism(AbstractModeCipher cipher) {
        super(cipher);
    }

    /**
     * Needs 16 bytes from in[inOff], 16 writable bytes from out[outOff] and a register of at least
     * 16 bytes. A shorter array throws ArrayIndexOutOfBoundsException partway through, after
     * register has already changed.
     */
    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Replacing register with its own forward encryption consumes the previous ciphertext,
        // which becomes this block's keystream.
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        // Each ciphertext byte goes to both register and out, so it is the next feedback.
        out[outOff] = (this.register[0] = (byte)(this.register[0] ^ in[inOff]));
        // Each line reads in[k] before writing out[k], so encrypting in place at the same offset
        // also works. For example, keystream 0x3C and plaintext 0x5A give 0x66, which is stored in
        // both out and register.
        out[(outOff + 1)] = (this.register[1] = (byte)(this.register[1] ^ in[(inOff + 1)]));
        out[(outOff + 2)] = (this.register[2] = (byte)(this.register[2] ^ in[(inOff + 2)]));
        out[(outOff + 3)] = (this.register[3] = (byte)(this.register[3] ^ in[(inOff + 3)]));
        out[(outOff + 4)] = (this.register[4] = (byte)(this.register[4] ^ in[(inOff + 4)]));
        out[(outOff + 5)] = (this.register[5] = (byte)(this.register[5] ^ in[(inOff + 5)]));
        out[(outOff + 6)] = (this.register[6] = (byte)(this.register[6] ^ in[(inOff + 6)]));
        out[(outOff + 7)] = (this.register[7] = (byte)(this.register[7] ^ in[(inOff + 7)]));
        out[(outOff + 8)] = (this.register[8] = (byte)(this.register[8] ^ in[(inOff + 8)]));
        out[(outOff + 9)] = (this.register[9] = (byte)(this.register[9] ^ in[(inOff + 9)]));
        out[(outOff + 10)] = (this.register[10] = (byte)(this.register[10] ^ in[(inOff + 10)]));
        out[(outOff + 11)] = (this.register[11] = (byte)(this.register[11] ^ in[(inOff + 11)]));
        out[(outOff + 12)] = (this.register[12] = (byte)(this.register[12] ^ in[(inOff + 12)]));
        out[(outOff + 13)] = (this.register[13] = (byte)(this.register[13] ^ in[(inOff + 13)]));
        out[(outOff + 14)] = (this.register[14] = (byte)(this.register[14] ^ in[(inOff + 14)]));
        out[(outOff + 15)] = (this.register[15] = (byte)(this.register[15] ^ in[(inOff + 15)]));
    }

    /**
     * The same forward function produces the keystream here, so decryption never needs the inverse
     * block cipher.
     */
    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        // Each ciphertext byte is read before out is written, so in and out may share an array at
        // the same offset. The ciphertext, not the plaintext, goes back into register.
        byte cipherByte = in[inOff];
        // With keystream 0x3C and ciphertext 0x66 this gives plaintext 0x5A, and register then
        // keeps 0x66, the same byte encryption stored.
        out[outOff] = (byte)(this.register[0] ^ cipherByte);
        this.register[0] = cipherByte;
        cipherByte = in[(inOff + 1)];
        out[(outOff + 1)] = (byte)(this.register[1] ^ cipherByte);
        this.register[1] = cipherByte;
        cipherByte = in[(inOff + 2)];
        out[(outOff + 2)] = (byte)(this.register[2] ^ cipherByte);
        this.register[2] = cipherByte;
        cipherByte = in[(inOff + 3)];
        out[(outOff + 3)] = (byte)(this.register[3] ^ cipherByte);
        this.register[3] = cipherByte;
        cipherByte = in[(inOff + 4)];
        out[(outOff + 4)] = (byte)(this.register[4] ^ cipherByte);
        this.register[4] = cipherByte;
        cipherByte = in[(inOff + 5)];
        out[(outOff + 5)] = (byte)(this.register[5] ^ cipherByte);
        this.register[5] = cipherByte;
        cipherByte = in[(inOff + 6)];
        out[(outOff + 6)] = (byte)(this.register[6] ^ cipherByte);
        this.register[6] = cipherByte;
        cipherByte = in[(inOff + 7)];
        out[(outOff + 7)] = (byte)(this.register[7] ^ cipherByte);
        this.register[7] = cipherByte;
        cipherByte = in[(inOff + 8)];
        out[(outOff + 8)] = (byte)(this.register[8] ^ cipherByte);
        this.register[8] = cipherByte;
        cipherByte = in[(inOff + 9)];
        out[(outOff + 9)] = (byte)(this.register[9] ^ cipherByte);
        this.register[9] = cipherByte;
        cipherByte = in[(inOff + 10)];
        out[(outOff + 10)] = (byte)(this.register[10] ^ cipherByte);
        this.register[10] = cipherByte;
        cipherByte = in[(inOff + 11)];
        out[(outOff + 11)] = (byte)(this.register[11] ^ cipherByte);
        this.register[11] = cipherByte;
        cipherByte = in[(inOff + 12)];
        out[(outOff + 12)] = (byte)(this.register[12] ^ cipherByte);
        this.register[12] = cipherByte;
        cipherByte = in[(inOff + 13)];
        out[(outOff + 13)] = (byte)(this.register[13] ^ cipherByte);
        this.register[13] = cipherByte;
        cipherByte = in[(inOff + 14)];
        out[(outOff + 14)] = (byte)(this.register[14] ^ cipherByte);
        this.register[14] = cipherByte;
        cipherByte = in[(inOff + 15)];
        out[(outOff + 15)] = (byte)(this.register[15] ^ cipherByte);
        // register now holds all 16 ciphertext bytes, ready for the next call.
        this.register[15] = cipherByte;
    }
}
