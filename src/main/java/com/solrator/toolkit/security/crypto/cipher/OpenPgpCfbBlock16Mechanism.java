package com.solrator.toolkit.security.crypto.cipher;

/**
 * OpenPGP CFB unrolled for 16-byte blocks. Each call encrypts register in place, and the resulting
 * ciphertext bytes become the next register.
 */
final class OpenPgpCfbBlock16Mechanism extends OpenPgpCfbBlockMechanism {
    OpenPgpCfbBlock16Mechanism(AbstractModeCipher c) {
        super(c);
    }

    @Override
    void encryptBlock(byte[] i, int io, byte[] o, int oo) {
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        // Each ciphertext byte goes to both register and out, so it is the next feedback.
        o[oo] = (this.register[0] = (byte)(this.register[0] ^ i[io]));
        o[(oo + 1)] = (this.register[1] = (byte)(this.register[1] ^ i[(io + 1)]));
        o[(oo + 2)] = (this.register[2] = (byte)(this.register[2] ^ i[(io + 2)]));
        o[(oo + 3)] = (this.register[3] = (byte)(this.register[3] ^ i[(io + 3)]));
        o[(oo + 4)] = (this.register[4] = (byte)(this.register[4] ^ i[(io + 4)]));
        o[(oo + 5)] = (this.register[5] = (byte)(this.register[5] ^ i[(io + 5)]));
        o[(oo + 6)] = (this.register[6] = (byte)(this.register[6] ^ i[(io + 6)]));
        o[(oo + 7)] = (this.register[7] = (byte)(this.register[7] ^ i[(io + 7)]));
        o[(oo + 8)] = (this.register[8] = (byte)(this.register[8] ^ i[(io + 8)]));
        o[(oo + 9)] = (this.register[9] = (byte)(this.register[9] ^ i[(io + 9)]));
        o[(oo + 10)] = (this.register[10] = (byte)(this.register[10] ^ i[(io + 10)]));
        o[(oo + 11)] = (this.register[11] = (byte)(this.register[11] ^ i[(io + 11)]));
        o[(oo + 12)] = (this.register[12] = (byte)(this.register[12] ^ i[(io + 12)]));
        o[(oo + 13)] = (this.register[13] = (byte)(this.register[13] ^ i[(io + 13)]));
        o[(oo + 14)] = (this.register[14] = (byte)(this.register[14] ^ i[(io + 14)]));
        o[(oo + 15)] = (this.register[15] = (byte)(this.register[15] ^ i[(io + 15)]));
    }

    @Override
    void decryptBlock(byte[] i, int io, byte[] o, int oo) {
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        // Each ciphertext byte is read before out is written, so in and out may share an array at
        // the same offset. The ciphertext, not the plaintext, goes back into register.
        byte cipherByte = i[io];
        o[oo] = (byte)(this.register[0] ^ cipherByte);
        this.register[0] = cipherByte;
        cipherByte = i[(io + 1)];
        o[(oo + 1)] = (byte)(this.register[1] ^ cipherByte);
        this.register[1] = cipherByte;
        cipherByte = i[(io + 2)];
        o[(oo + 2)] = (byte)(this.register[2] ^ cipherByte);
        this.register[2] = cipherByte;
        cipherByte = i[(io + 3)];
        o[(oo + 3)] = (byte)(this.register[3] ^ cipherByte);
        this.register[3] = cipherByte;
        cipherByte = i[(io + 4)];
        o[(oo + 4)] = (byte)(this.register[4] ^ cipherByte);
        this.register[4] = cipherByte;
        cipherByte = i[(io + 5)];
        o[(oo + 5)] = (byte)(this.register[5] ^ cipherByte);
        this.register[5] = cipherByte;
        cipherByte = i[(io + 6)];
        o[(oo + 6)] = (byte)(this.register[6] ^ cipherByte);
        this.register[6] = cipherByte;
        cipherByte = i[(io + 7)];
        o[(oo + 7)] = (byte)(this.register[7] ^ cipherByte);
        this.register[7] = cipherByte;
        cipherByte = i[(io + 8)];
        o[(oo + 8)] = (byte)(this.register[8] ^ cipherByte);
        this.register[8] = cipherByte;
        cipherByte = i[(io + 9)];
        o[(oo + 9)] = (byte)(this.register[9] ^ cipherByte);
        this.register[9] = cipherByte;
        cipherByte = i[(io + 10)];
        o[(oo + 10)] = (byte)(this.register[10] ^ cipherByte);
        this.register[10] = cipherByte;
        cipherByte = i[(io + 11)];
        o[(oo + 11)] = (byte)(this.register[11] ^ cipherByte);
        this.register[11] = cipherByte;
        cipherByte = i[(io + 12)];
        o[(oo + 12)] = (byte)(this.register[12] ^ cipherByte);
        this.register[12] = cipherByte;
        cipherByte = i[(io + 13)];
        o[(oo + 13)] = (byte)(this.register[13] ^ cipherByte);
        this.register[13] = cipherByte;
        cipherByte = i[(io + 14)];
        o[(oo + 14)] = (byte)(this.register[14] ^ cipherByte);
        this.register[14] = cipherByte;
        cipherByte = i[(io + 15)];
        o[(oo + 15)] = (byte)(this.register[15] ^ cipherByte);
        this.register[15] = cipherByte;
    }
}
