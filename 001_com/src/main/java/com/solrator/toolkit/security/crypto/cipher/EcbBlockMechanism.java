/*
 * Electronic codebook mode: each block goes straight to the block cipher's encrypt or decrypt with
 * no chaining state, so identical input blocks give identical output blocks.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class EcbBlockMechanism extends PlainBlockMechanism {
    
    EcbBlockMechanism(AbstractBlockCipher cipher) {
        super(cipher);
    }

    @Override
    String getModeName() {
        return "ECB";
    }

    @Override
    void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        cipher.encryptBlock(in, inOffset, out, outOffset);
    }

    @Override
    void decryptBlock(byte[] in, int inOffset, byte[] contents, int contentsOffset) {
        cipher.decryptBlock(in, inOffset, contents, contentsOffset);
    }
}
