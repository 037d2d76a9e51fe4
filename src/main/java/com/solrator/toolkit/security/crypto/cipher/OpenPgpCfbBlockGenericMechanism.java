/*
 * Runs one full block of OpenPGP CFB through the underlying cipher. The register is encrypted in
 * place and XORed with the input, and the ciphertext, produced or received, becomes the next
 * register.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class OpenPgpCfbBlockGenericMechanism extends OpenPgpCfbBlockMechanism {
    OpenPgpCfbBlockGenericMechanism(AbstractModeCipher cipher) {
        super(cipher);
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        int blockLength = this.cipher.getBlockSize();
        for (int j = 0; j < blockLength; j++) {
            out[(outOff + j)] = (this.register[j] = (byte)(this.register[j] ^ in[(inOff + j)]));
        }
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        this.cipher.encryptBlock(this.register, 0, this.register, 0);
        int blockLength = this.cipher.getBlockSize();
        // Decryption stores each incoming ciphertext byte in the register after the old key stream
        // byte has been used.
        for (int j = 0; j < blockLength; j++) {
            byte cipherByte = in[(inOff + j)];
            out[(outOff + j)] = (byte)(this.register[j] ^ cipherByte);
            this.register[j] = cipherByte;
        }
    }
}
