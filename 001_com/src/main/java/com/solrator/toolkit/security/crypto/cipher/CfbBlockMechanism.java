/*
 * Base for cipher feedback mode. A static factory picks a subclass from the block and feedback
 * sizes. The shared partial-block methods build keystream by encrypting the inherited register in
 * place and XORing its first len bytes with the data.
 */
package com.solrator.toolkit.security.crypto.cipher;

public abstract class CfbBlockMechanism extends ChainedBlockMechanism {
    /**
     * feedbackSize is compared directly with getBlockSize(), so it must be in bytes. For example,
     * a 16-byte cipher with feedbackSize 1 gets the sized class, and with 16 the 128-bit class.
     */
    static CfbBlockMechanism create(AbstractBlockCipher cipher, int feedbackSize) {
        if (cipher.getBlockSize() != feedbackSize) {
            return new CfbSizedBlockMechanism(cipher, feedbackSize);
        }
        switch (cipher.getBlockSize()) {
        case 8:
            return new Cfb64BlockMechanism(cipher);
        case 16:
            return new Cfb128BlockMechanism(cipher);
        default:
            return new CfbSizedBlockMechanism(cipher, feedbackSize);
        }
    }

    CfbBlockMechanism(AbstractBlockCipher cipher) {
        super(cipher);
    }

    @Override
    final String getModeName() {
        return "CFB";
    }

    @Override
    final boolean isFeedback() {
        return true;
    }

    @Override
    boolean isBlockAligned() {
        return false;
    }

    /**
     * Decryption below runs the same steps, because both directions XOR data with the encrypted
     * register; len must not exceed the register length.
     */
    @Override
    final void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset,
            int len) {
        cipher.encryptBlock(register, 0, register, 0);
        for (int i = 0; i < len; i++) {
            out[outOffset + i] = (byte) (in[inOffset + i] ^ register[i]);
         }
    }

    @Override
    final void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset,
            int len) {
        cipher.encryptBlock(register, 0, register, 0);
        for (int i = 0; i < len; i++) {
            out[outOffset + i] = (byte) (in[inOffset + i] ^ register[i]);
        }
    }
}
