package com.solrator.toolkit.security.crypto.cipher;

/**
 * OpenPGP CFB for any block size, looping over getBlockSize(). register must hold at least that
 * many bytes.
 */
final class OpenPgpCfbBlockGenericMechanism extends OpenPgpCfbBlockMechanism {
    OpenPgpCfbBlockGenericMechanism(AbstractModeCipher c) {
        super(c);
    }

    @Override
    void encryptBlock(byte[] i, int io, byte[] o, int oo) {
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        int blockLength = this.cipher.getBlockSize();
        for (int j = 0; j < blockLength; j++) {
            o[(oo + j)] = (this.register[j] = (byte)(this.register[j] ^ i[(io + j)]));
        }
    }

    @Override
    void decryptBlock(byte[] i, int io, byte[] o, int oo) {
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        int blockLength = this.cipher.getBlockSize();
        for (int j = 0; j < blockLength; j++) {
            // Reading the input byte before writing out allows in-place decryption, and register
            // keeps the ciphertext.
            byte cipherByte = i[(io + j)];
            o[(oo + j)] = (byte)(this.register[j] ^ cipherByte);
            this.register[j] = cipherByte;
        }
    }
}
