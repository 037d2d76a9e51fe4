/*
 * Base for CBC mode. Its factory picks a subclass by block size, and each instance holds a
 * previous-block array, sized to the cipher's block, for chaining.
 */
package com.solrator.toolkit.security.crypto.cipher;

public abstract class CbcBlockMechanism extends ChainedBlockMechanism {

    /**
     * Block sizes 8 and 16 get dedicated classes, and any other size gets the generic one.
     */
    static CbcBlockMechanism create(AbstractBlockCipher cipher) {
        switch (cipher.getBlockSize()) {
        case 8:
            return new Cbc64BlockMechanism(cipher);
        case 16:
            return new Cbc128BlockMechanism(cipher);
        default:
            return new CbcGenericBlockMechanism(cipher);
        }
    }

    byte[] previousBlock;

    CbcBlockMechanism(AbstractBlockCipher cipher) {
        super(cipher);
        this.previousBlock = new byte[cipher.getBlockSize()];
    }

    @Override
    String getModeName() {
        return "CBC";
    }
}
