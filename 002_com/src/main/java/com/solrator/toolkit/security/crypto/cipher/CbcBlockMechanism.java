/*
 * Base for the CBC modes. create picks the 8-byte, 16-byte or generic implementation from the
 * cipher's block size; for example, 16 gives Cbc16BlockMechanism. The constructor sizes chainBlock
 * to that block size.
 */
package com.solrator.toolkit.security.crypto.cipher;

public abstract class CbcBlockMechanism extends CipherModeBase {

   static CbcBlockMechanism create(SymmetricBlockCipher cipher) {
      // Pick the mechanism matching the block size
      switch (cipher.getBlockSize()) {
         case 8:  return new Cbc8BlockMechanism (cipher);
         case 16: return new Cbc16BlockMechanism(cipher);
         default: return new CbcGenericBlockMechanism(cipher);
      }
   }

   CbcBlockMechanism(SymmetricBlockCipher cipher) {
      super(cipher);
      this.chainBlock = new byte[cipher.getBlockSize()];
   }

   // Block-sized working buffer
   byte[] chainBlock;

   @Override
   String getModeName() {
      return "CBC";
   }
}
