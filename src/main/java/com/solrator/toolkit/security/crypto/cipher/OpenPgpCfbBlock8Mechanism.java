/*
 * Encrypts or decrypts one 8-byte block per call in OpenPGP CFB mode. Both methods run the
 * cipher's forward block function over the inherited register, then XOR it with the 8 input bytes.
 * Each call leaves the block's ciphertext in register, so calls must follow stream order.
 */
package com.solrator.toolkit.security.crypto.cipher;

/**
 * OpenPGP CFB unrolled for 8-byte blocks. The ciphertext of each call becomes the next register.
 */
final class OpenPgpCfbBlock8Mechanism extends OpenPgpCfbBlockMechanism {
    OpenPgpCfbBlock8Mechanism(AbstractModeCipher cipher) {
        super(cipher);
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // register is overwritten by its forward encryption, which gives this block's keystream
        // and consumes the previous ciphertext.
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        // Each ciphertext byte goes to both out and register. Both in and out need 8 bytes from
        // their offsets.
        out[outOff] = (this.register[0] = (byte)(this.register[0] ^ in[inOff]));
        out[(outOff + 1)] = (this.register[1] = (byte)(this.register[1] ^ in[(inOff + 1)]));
        out[(outOff + 2)] = (this.register[2] = (byte)(this.register[2] ^ in[(inOff + 2)]));
        out[(outOff + 3)] = (this.register[3] = (byte)(this.register[3] ^ in[(inOff + 3)]));
        out[(outOff + 4)] = (this.register[4] = (byte)(this.register[4] ^ in[(inOff + 4)]));
        out[(outOff + 5)] = (this.register[5] = (byte)(this.register[5] ^ in[(inOff + 5)]));
        out[(outOff + 6)] = (this.register[6] = (byte)(this.register[6] ^ in[(inOff + 6)]));
        out[(outOff + 7)] = (this.register[7] = (byte)(this.register[7] ^ in[(inOff + 7)]));
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Decryption also uses the forward function, because the CFB keystream comes from
        // encrypting register.
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        // Reading each input byte before writing out lets in and out share an array at the same
        // offset.
        byte cipherByte = in[inOff];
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
        // register now holds the ciphertext, the same state encryption would leave.
        this.register[7] = cipherByte;
    }
}
