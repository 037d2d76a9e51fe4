package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.BinaryStringFormatException;

/**
* Provides an easy to use representation of a binary string.
*/
public class BinaryString {

   /**
   * The internal string buffer used to hold the binary string.
   */
   private StringBuffer bitBuffer;

   /**
   * Constructs an empty binary string.
   *
   * @param initialCapacity    the capacity of the internal string buffer that is used to hold the binary string.
   *
   * @exception IllegalArgumentException   if 'initialCapacity' is a negative number
   */
   public BinaryString(int initialCapacity) throws IllegalArgumentException {
      // A capacity of zero is allowed; the buffer grows as bits are set.
      if (initialCapacity < 0) {
         throw new IllegalArgumentException("'initialCapacity' cannot be negative");
      }
      bitBuffer = new StringBuffer(initialCapacity);
      return;
   }

   /**
   * Constructs a new binary string from the 'String' argument. The first character of the 'binaryString' string
   * is stored at the first bit position of the resulting
   * <code>BinaryString</code> object (indexed at zero).
   *
   * @param binaryString      the string to use as the initial contents of the binary string.
   *
   * @exception IllegalArgumentException   if 'binaryString' is 'null'
   * @exception BinaryStringFormatException   if a character in 'binaryString' is neither a '0' or a '1'.
   */
   public BinaryString(String binaryString) throws IllegalArgumentException, BinaryStringFormatException {
      if (binaryString == null) {
         throw new IllegalArgumentException("'binaryString' cannot be null");
      }
      // Every character is checked before the buffer is built, so a bad string leaves no object
      // behind. An empty string is valid and gives an empty binary string.
      for (int index = 0, len = binaryString.length(); index < len; index ++) {
         char c = binaryString.charAt(index);
         if ((c != '0') && (c != '1')) {
            throw new BinaryStringFormatException(
               "Every character in a binary string must be either a '0' or '1'; found '" + binaryString + "'");
         }
      }
      bitBuffer = new StringBuffer(binaryString);
      return;
   }

   /**
   * Determines if the bit denoted by 'bitIndex' is set to one or not.
   *
   * @param bitIndex   the subscript of the bit to evaluate
   *
   * @return 'true' if the bit is a 1 and false if it is a 0
   */
   public boolean isBitSet(int bitIndex) {
      // Positions outside the string read as zero instead of throwing, which matches setBit
      // filling any gap with zeros.
      if ((bitIndex < 0) || (bitIndex >= bitBuffer.length())) {
         return false;
      }
      return (bitBuffer.charAt(bitIndex) == '1');
   }

   /**
   * Sets the bit denoted by 'bitIndex' to one. If the binary string is not long enough to contain the bit then
   * it is lengthened by whatever space is necessary and all intervening bits are set to zero.
   *
   * @param bitIndex   the subscript of the bit to set
   */
   public void setBit(int bitIndex) {
      if (bitIndex < 0) {
         throw new IllegalArgumentException("'bitIndex' cannot be negative");
      }
      int length = bitBuffer.length();
      if (bitIndex < length) {
         bitBuffer.setCharAt(bitIndex, '1');
         return;
      }
      // setLength pads with null characters, so the loop below must overwrite them with '0'. For
      // example, "1" after setBit(3) becomes "1001".
      bitBuffer.setLength(bitIndex + 1);
      for (int index = length; index < bitIndex; index ++) {
         bitBuffer.setCharAt(index, '0');
      }
      bitBuffer.setCharAt(bitIndex, '1');
      return;
   }


   /**
   * Returns a 'String' representation of the binary string.
   *
   * @return    A 'String' representation of the binary string
   */
   public String toString() {
      return bitBuffer.toString();
   }

}
