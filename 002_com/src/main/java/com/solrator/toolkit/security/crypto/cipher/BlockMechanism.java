package com.solrator.toolkit.security.crypto.cipher;

/**
 * Base class for block cipher modes. Each mode delegates to a SymmetricBlockCipher and overrides
 * the defaults below as needed.
 */
public abstract class BlockMechanism {

   /**
    * The underlying cipher that performs single-block encryption and decryption for the mode.
    */
   SymmetricBlockCipher cipher;

   BlockMechanism(SymmetricBlockCipher cipher) {
      this.cipher = cipher;
   }

   /** Sets the IV used by this block mechanism. */
   abstract void setIv(byte[] iv);

   /** Encrypts one block from the input buffer into the output buffer using this block mechanism. */
   abstract void encryptBlock(byte[] block, int offset, byte[] output, int outputOffset);

   /** Decrypts one block from the input buffer into the output buffer using this block mechanism. */
   abstract void decryptBlock(byte[] block, int offset, byte[] output, int outputOffset);

   /** Encrypts data; by default a single block is encrypted and the length is ignored. */
   void encryptBlocks(byte[] block, int offset, byte[] output, int outputOffset, int blocks) {
      // The blocks argument is ignored here; modes that handle more than one block, or byte
      // counts, must override this.
      encryptBlock(block, offset, output, outputOffset);
   }

   /** Decrypts data; by default a single block is decrypted and the length is ignored. */
   void decryptBlocks(byte[] block, int offset, byte[] output, int outputOffset, int blocks) {
      // As with encryption, the blocks argument is ignored by default.
      decryptBlock(block, offset, output, outputOffset);
   }

   /** Number of IV bytes required by this block mechanism (none by default). */
   int getIvLength() {
      return 0;
   }

   /** Number of extra bytes needed by this block mechanism (none by default). */
   int getExtraLength() {
      return 0;
   }

   /** Return true if this mode may be used on partial blocks. */
   boolean supportsPartialBlock() {
      // Default: partial blocks allowed and padding required. Stream modes override
      // requiresPadding.
      return true;
   }

   /** Return true if padding must be applied to the data for this mode. */
   boolean requiresPadding() {
      return true;
   }

   /** Returns a length for the given data; 0 by default. */
   int processLength(byte[] block, int offset, int length) { return 0; }

   /** Hook on a block; does nothing by default. */
   void clearRange(byte block[], int length) {}

   /**
    * True if the mechanism is set up to encrypt, false if to decrypt.
    */
   abstract boolean isEncrypting();

   /** Return the human readable mode name of this mode (e.g. ECB). */
   abstract String getModeName();

   /** Return true if the mode is stream-based. */
   boolean isStreamMode() { return false; }

}
