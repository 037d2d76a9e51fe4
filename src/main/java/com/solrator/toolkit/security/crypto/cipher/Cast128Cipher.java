package com.solrator.toolkit.security.crypto.cipher;

/**
 * This is the implementation of the Cast128Cipher class. 
 */
public final class Cast128Cipher extends SymmetricBlockCipher {

   /**
    * Creates a new instance of this class.
    */
   public Cast128Cipher() 
   {
      // 8-byte block size, with null in the last argument.
      super(8, "CAST128", "com.solrator.toolkit.security.crypto.cipher.db", null);
   }
}
