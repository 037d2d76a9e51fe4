/*
 * Base for the CFB modes, which need no padding and report themselves as stream modes. create uses
 * the 8- or 16-byte variant only when the feedback size equals the block size, and the generic one
 * otherwise.
 */
package com.solrator.toolkit.security.crypto.cipher;

public abstract class CfbBlockMechanism extends CipherModeBase {

   static CfbBlockMechanism create(SymmetricBlockCipher cipher) {
      if (cipher.getBlockSize() != cipher.getFeedbackSize()) return new CfbGenericBlockMechanism(cipher);

      switch (cipher.getBlockSize()) {
         case  8: return new Cfb8BlockMechanism (cipher);
         case 16: return new Cfb16BlockMechanism(cipher);
         default: return new CfbGenericBlockMechanism(cipher);
      }
   }

   CfbBlockMechanism(SymmetricBlockCipher cipher) {
      super(cipher);
   }

   @Override final String getModeName() {
      return "CFB";
   }

   @Override final boolean isStreamMode() {
      return true;
   }

   @Override
   boolean requiresPadding() {
      return false;
   }

   // Encrypts the IV in place and XORs it with the input; used for both directions
   @Override final void encryptBlocks(byte[] block, int offset, byte[] out, int outOffset, int blocks) {
      // Each call advances the iv array by one cipher encryption. 'blocks' counts the bytes XORed,
      // so it must not exceed the iv length; for example, blocks of 3 uses only the first 3
      // keystream bytes.
      cipher.encryptBlock(iv, 0, iv, 0);
      for (int i = 0; i < blocks; ++i) out[outOffset+i] = (byte) (block[offset+i] ^ iv[i]);
   }

   @Override final void decryptBlocks(byte[] block, int offset, byte[] out, int outOffset, int blocks) {
      // The CFB keystream comes from the forward cipher in both directions, so decryption never
      // calls decryptBlock.
      cipher.encryptBlock(iv, 0, iv, 0);
      for (int i = 0; i < blocks; ++i) out[outOffset+i] = (byte) (block[offset+i] ^ iv[i]);
   }
}
