package com.solrator.toolkit.security.crypto.cipher;

/**
 * This is the implementation of the Cast3Cipher class. 
 */
public final class Cast3Cipher extends SymmetricBlockCipher {

   /**
    * Creates a new instance of this class.
    */
   public Cast3Cipher() 
   {
      // 8-byte block size, with null in the last argument.
      super(8, "CAST3", "com.solrator.toolkit.security.crypto.cipher.eb", null);
   }

}
