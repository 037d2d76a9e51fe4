/*
 * Base for output feedback mode. A static factory picks a subclass from the block and feedback
 * sizes. The shared partial-block methods encrypt the inherited register in place and XOR its
 * first len bytes with the data, so the register itself carries the keystream forward.
 */
package com.solrator.toolkit.security.crypto.cipher;

public abstract class OfbBlockMechanism extends ChainedBlockMechanism {
    /**
     * feedbackSize is compared directly with getBlockSize(), so it must be in bytes. A size
     * differing from the block, or an unusual block size, gets the sized class.
     */
    static OfbBlockMechanism create(AbstractBlockCipher cipher, int feedbackSize) {
        if (cipher.getBlockSize() != feedbackSize) {
            return new OfbSizedBlockMechanism(cipher, feedbackSize);
        }
        switch (cipher.getBlockSize()) {
        case 8:
            return new Ofb64BlockMechanism(cipher);
        case 16:
            return new Ofb128BlockMechanism(cipher);
        default:
            return new OfbSizedBlockMechanism(cipher, feedbackSize);
        }
    }

    OfbBlockMechanism(AbstractBlockCipher cipher) {
        super(cipher);
    }

    @Override
    final String getModeName() {
        return "OFB";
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
     * Encryption and decryption run identical steps; len must not exceed the register length.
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
