package com.solrator.toolkit.security.crypto.cipher;

/**
 * OpenPGP CFB unrolled for 8-byte blocks. The ciphertext of each call becomes the next register.
 */
final class OpenPgpCfbBlock8Mechanism extends OpenPgpCfbBlockMechanism {
    OpenPgpCfbBlock8Mechanism(AbstractModeCipher c) {
        super(c);
    }

    @Override
    void encryptBlock(byte[] i, int io, byte[] o, int oo) {
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        o[oo] = (this.register[0] = (byte)(this.register[0] ^ i[io]));
        o[(oo + 1)] = (this.register[1] = (byte)(this.register[1] ^ i[(io + 1)]));
        o[(oo + 2)] = (this.register[2] = (byte)(this.register[2] ^ i[(io + 2)]));
        o[(oo + 3)] = (this.register[3] = (byte)(this.register[3] ^ i[(io + 3)]));
        o[(oo + 4)] = (this.register[4] = (byte)(this.register[4] ^ i[(io + 4)]));
        o[(oo + 5)] = (this.register[5] = (byte)(this.register[5] ^ i[(io + 5)]));
        o[(oo + 6)] = (this.register[6] = (byte)(this.register[6] ^ i[(io + 6)]));
        o[(oo + 7)] = (this.register[7] = (byte)(this.register[7] ^ i[(io + 7)]));
    }

    @Override
    void decryptBlock(byte[] i, int io, byte[] o, int oo) {
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        // Reading each input byte before writing out lets in and out share an array at the same
        // offset.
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
    }
}
