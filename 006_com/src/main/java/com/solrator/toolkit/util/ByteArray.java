package com.solrator.toolkit.util;

import java.math.BigInteger;

/**
* Provides an easy-to-use byte array with an associated (mutable) length.
*
*
* @see      SecureUtils
*
*/
public class ByteArray {

   /**
   * The byte array.
   */
   byte bytes[];


   /**
   * Appends the 'src2' byte array to the 'src1' byte array and returns the result as
   * a new byte array.
   *
   * @param src1      first source array for the append operation
   * @param src2      second source array for the append operation
   *
   * @return The resultant byte array
   */
   public static byte[] append(byte[] src1, byte[] src2) {
      // A null 'src2' appends nothing, so the result is a copy of 'src1'.
      if (src2 == null) {
         return append(src1, null, 0, 0);
      }
      return append(src1, src2, 0, src2.length);
   }


   /**
   * Appends 'length' number of bytes of the 'src2' byte array starting at the
   * offset 'src2Offset' to the 'src1' byte array and returns the result as
   * a new byte array.
   *
   * @param src1         the first source byte array
   * @param src2         the second source byte array
   * @param src2Offset   the offset in the 'src2' array at which to start appending from
   * @param length       the number of bytes from 'src2' to append to 'src1'. If 'length' is zero
   *                     then no bytes are appended.
   *
   * @return The resultant byte array
   *
   * @exception ArrayIndexOutOfBoundsException if 'src2Offset' is negative or greater than the length
   *                                           of 'src2', 'length' is negative, or the range exceeds
   *                                           the length of 'src2'
   */
   public static byte[] append(byte[] src1, byte[] src2, int src2Offset, int length) {
      // Null is returned only when both sources are null; otherwise a new array is always built,
      // even if it is empty.
      if ((src1 == null) && (src2 == null)) {
         return null;
      }
      int src1Len, src2Len;
      src1Len = src2Len = 0;
      // The range is checked only when 'src2' is present. The test of the sum against zero catches
      // int overflow of 'src2Offset + length', which would otherwise pass the upper bound test.
      if (src2 != null && (src2Offset < 0 || src2Offset > src2.length || length < 0 || src2Offset + length < 0 || src2Offset + length > src2.length)) {
         throw new ArrayIndexOutOfBoundsException();
      }
      if (src1 != null) {
         src1Len = src1.length;
      }
      if (src2 != null) {
         src2Len = length;
      }
      byte[] resultantBytes = new byte[src1Len + src2Len];
      if (src1Len > 0) {
         System.arraycopy(src1, 0, resultantBytes, 0, src1Len);
      }
      if (src2Len > 0) {
         System.arraycopy(src2, src2Offset, resultantBytes, src1Len, src2Len);
      }

      src1 = src2 = null;                          // Clear local references
      src1Len = src2Len = 0;

      return resultantBytes;
   }


   /**
   * Creates a new empty ByteArray object.
   */
   public ByteArray() {
      return;
   }

   /**
   * Creates a new ByteArray object containing the byte array specified.
   *
   * @param bytes         the byte array used to create the new object.
   */
   public ByteArray(byte[] bytes) {
      setArray(bytes);
      return;
   }


   /**
   * Creates a new ByteArray object containing the byte array from the specified
   * object.
   *
   * @param byteArray         the ByteArray object used to create the new object.
   */
   public ByteArray(ByteArray byteArray) {
      // A null source leaves this object empty, with 'bytes' null.
      if (byteArray != null) {
         setArray(byteArray.getArray());
      }
      return;
   }


   /**
   * Creates a new ByteArray object containing the specified value.
   *
   * @param longValue         ByteArray is created from this long value
   */
   public ByteArray(long longValue) {
      bytes = new byte[8];
      for (int i = 7; i >= 0; i--) {
         bytes[i] = (byte)longValue;
         longValue = longValue >>> 8;
      }
      return;
   }


   /**
   * Creates a new ByteArray object containing the specified value.
   *
   * @param bigInteger    ByteArray is created from this BigInteger value
   */
   public ByteArray(BigInteger bigInteger) {
      // toByteArray gives two's complement with a sign byte, so 128 becomes {0x00, 0x80}. Unlike
      // CryptoUtils.getMagnitude, the leading zero is kept.
      if (bigInteger != null) {
         bytes = bigInteger.toByteArray();
      }
      return;
   }



   /**
   * Returns the byte array.
   *
   * @return    the array of bytes (or 'null' if none have been set)
   */
   public byte[] getArray() {
      // The internal array itself is returned, so changes made by the caller change this object,
      // and a later wipe() affects what the caller holds.
      return bytes;
   }

   /**
   * Sets the byte array to a copy of 'bytesValue'.
   *
   * @param bytesValue       reference to the byte array
   */
   public void setArray(byte[] bytesValue) {
      // The wipe runs before the copy, so 'bytesValue' must not be this object's own array.
      wipe();                                    // Clear existing buffer in a secure manner
      if (bytesValue == null) {
         bytes = null;
      } else {
         int len;
         bytes = new byte[(len = bytesValue.length)];
         System.arraycopy(bytesValue, 0, bytes, 0, len);
      }
      return;
   }

   /**
   * Returns the length of the byte array.
   *
   * @return    the length
   */
   public int getLength() {
      if (bytes == null) {
         return 0;
      }
      return bytes.length;
   }


   /**
   * Determines if the content of this byte array is equal to the specified byte array.
   *
   * @param testValue  the byte array to test
   *
   * @return          'true' if the 'bytes' value of this object is the same as the specified
   *                   byte array and 'false' otherwise
   */
   public boolean isEqual(byte[] testValue) {
      // Two null arrays compare equal; a null array and an empty array do not.
      if ((bytes == null) && (testValue == null)) {
         return true;
      }
      if ((bytes == null) || (testValue == null)) {
         return false;
      }
      int len = testValue.length;
      if (bytes.length != len) {
         return false;
      }
      for (int i = 0; i< len; i++){
         if (bytes[i] != testValue[i]) {
            return false;
         }
      }
      return true;
   }


   /**
   * Determines if the content of this byte array is equal to the content of the specified byte array object.
   *
   * @param testValue  the byte array object to test
   *
   * @return          'true' if the 'bytes' value of this object is the same as the 'bytes' value of
   *                   the specified byte array object and 'false' otherwise
   */
   public boolean isEqual(ByteArray testValue) {
      return isEqual(testValue.getArray());
   }


   /**
   * Appends specified bytes to the end of the byte array.
   *
   * @param newBytes       byte array containing bytes
   *
   */
   public void append(byte[] newBytes) {
      // The combined array is always freshly allocated, so when one side is null the result is
      // still a copy and does not share 'newBytes'.
      if ((bytes == null) && (newBytes == null)) {
         return;
      }
      int lenExistingBytes;
      int lenNewBytes = 0;
      int newLen = (lenExistingBytes = ((bytes == null) ? 0 : bytes.length)) + ((newBytes == null) ? 0 : (lenNewBytes = newBytes.length));
      byte[] newBuf = new byte[newLen];
      if (lenExistingBytes > 0) {
         System.arraycopy(bytes, 0, newBuf, 0, lenExistingBytes);
      }
      if (lenNewBytes > 0) {
         System.arraycopy(newBytes, 0, newBuf, lenExistingBytes, lenNewBytes);
      }

      // The old array is copied into 'newBuf' before it is wiped; reversing these steps would lose
      // the existing bytes.
      wipe();                          // Clear the old array
      bytes = newBuf;
      return;
   }


   /**
   * Appends a single byte to the end of the byte array.
   *
   * @param newByte       the byte to append
   *
   */
   public void append(byte newByte) {
      // Routed through append(byte[]) so that growth and wiping of the old array happen in one
      // place.
      byte[] newBuf = { newByte };
      append(newBuf);
      SecureUtils.wipe(newBuf);
      newBuf = null;                           // Clear sensitive data
      return;
   }


   /**
   * Appends specified bytes to the end of the byte array.
   *
   * @param newBytes       the ByteArray object containing the bytes
   */
   public void append(ByteArray newBytes) {
      if (newBytes != null) {
         append(newBytes.getArray());
      }
      return;
   }


   /**
   * Retains the bytes of the array that follow the byte specified by the offset parameter.
   *
   * @param offset       the number of initial bytes to discard
   *
   * @exception IllegalArgumentException   if 'offset' is negative or greater than the length of the array
   */
   public void tail(int offset) throws IllegalArgumentException {
      // With no array set this is a no-op and 'offset' is not checked. An offset equal to the
      // length leaves an empty array, not null.
      if (bytes == null) {
        return;
      }
      int originalLength = bytes.length;
      if (offset < 0) {
         throw new IllegalArgumentException("'offset' cannot be less than zero");
      }
      if (offset > originalLength) {
         throw new IllegalArgumentException("'offset' cannot be after the end of the byte array");
      }
      byte[] newBytes = new byte[originalLength - offset];
      System.arraycopy(bytes, offset, newBytes, 0, originalLength - offset);
      wipe();                          // Clear the old array
      bytes = newBytes;
      return;
   }


   /**
   * Discards bytes from the end of the array. After calling this method, all but the first length bytes of the
   * array are discarded and the array will be 'length' bytes long.
   *
   * @param length       the number of bytes to be kept, counting from the first byte. All bytes after this
   *                     position are discarded.
   *
   * @exception IllegalArgumentException   if 'length' is negative or greater than the length of the array
   */
   public void truncate(int length) throws IllegalArgumentException {
      // With no array set this is a no-op and 'length' is not checked. A length of zero leaves an
      // empty array, not null.
      if (bytes == null) {
        return;
      }
      int originalLength = bytes.length;
      if (length < 0) {
         throw new IllegalArgumentException("'length' cannot be less than zero");
      }
      if (length > originalLength) {
         throw new IllegalArgumentException("'length' cannot be larger than the size of the byte array");
      }
      byte[] newBytes = new byte[length];
      System.arraycopy(bytes, 0, newBytes, 0, length);
      wipe();                          // Clear the old array
      bytes = newBytes;
      return;
   }


   /**
   * Removes any leading zeros in the byte array.
   */
   public void removeLeadingZeros() {
      int i = 0;
      while (bytes != null && i < bytes.length && bytes[i] == 0) {
         i ++;
      }
      tail(i);
      return;
   }


   /**
   * Clears the contents of the byte array such that it cannot be recovered. After calling this method,
   * the byte array is 'null'.
   */
   public void wipe() {
      if (bytes == null) {
         return;
      }
      SecureUtils.wipe(bytes);
      bytes = null;
      return;
   }


   /**
   * Returns a 'String' representation (using hexadecimal digits) of the byte array.
   *
   * @return    A 'String' representation of the byte array (or 'null' if the byte array is 'null')
   */
   public String toHexString() {
      // Each byte becomes two uppercase digits, high nibble first; for example {0x0A, 0xFF} gives
      // "0AFF".
      if (bytes == null) {
         return null;
      }
      int len = bytes.length;
      StringBuffer buffer = new StringBuffer(2 * len);
      for (int i=0; i<len; i++) {
         int hiByte = (bytes[i] & 0xf0) >> 4;
         int loByte = bytes[i] & 0x0f;
         buffer.append(new Character((char)(hiByte > 9 ? 'A' + hiByte - 10 : '0' + hiByte)));
         buffer.append(new Character((char)(loByte > 9 ? 'A' + loByte - 10 : '0' + loByte)));
      }
      return buffer.toString();
   }


   /**
   * Sets the byte array value from the given hexadecimal digit string.
   *
   * @param newValue        the value
   *
   * @exception  IllegalArgumentException  if 'newValue' length is not even
   * @exception  NumberFormatException  if any characters in 'newValue' are not valid hexadecimal ones
   */
   public void fromHexString(String newValue) throws IllegalArgumentException, NumberFormatException {
      if (newValue == null) {
         bytes = null;
         return;
      }
      // Each byte needs exactly two digits; for example "0aFF" yields {0x0A, 0xFF}. Hex letters
      // may be in either case.
      if (newValue.length() % 2 != 0) {
         throw new IllegalArgumentException("The length of 'hexString' must be an even number");
      }
      byte[] newValueBytes = new byte[newValue.length()/2];
      for (int i=0; i<newValueBytes.length; i++) {
         String byteDigit = newValue.substring(i*2, (i*2)+2);
         try {
            newValueBytes[i] = (byte) Integer.parseInt(byteDigit, 16);
         } catch (NumberFormatException nfe) {
            throw new NumberFormatException("'hexString' must contain only hexadecimal digits - [0..9],[a..f],[A..F]; found - '" + nfe.getMessage() + "'");
         }
      }
      // setArray copies the value, so the temporary array is wiped afterwards to leave only one
      // copy.
      setArray(newValueBytes);
      SecureUtils.wipe(newValueBytes);
      newValueBytes = null;         // Clear sensitive data
      return;
   }



   /**
   * Converts an integer in the range 0..255 to a byte. Values above 127 are mapped to the
   * corresponding negative byte value.
   *
   * @param    large     the integer to be converted
   *
   * @return   The byte
   */
   public static byte toByte(int large) {
      byte byteResult = 0;
      // For example, 200 maps to 200 - 256 = -56, which has the bit pattern 0xC8.
      if (large > 127) {
         byteResult = (byte)(large - 256);
      } else {
         byteResult = (byte)large;
      }
      return byteResult;
   }


   /**
   * Converts a single byte to an unsigned integer in the range 0..255. Unlike the Java language
   * byte to int conversion, the MSB of the byte is not treated as a sign bit.
   *
   * @param    singleByte     the byte to be converted
   *
   * @return   The int
   */
   public static int toInt(byte singleByte) {
      int intResult;
      // For example, the byte 0xC8 (-56) gives -56 + 256 = 200.
      if (singleByte < 0) {
         intResult = ((int)singleByte) + 256;
      } else {
         intResult = (int)singleByte;
      }
      return intResult;
   }


   /**
   * Calculates the length of the object started by the first byte in the byte array.
   *
   * @return representing the total number of bytes used by the object.
   */
   public int calculateASNLength() {

      // When the low five tag bits are all set, the tag is multi-byte and its number continues in
      // the following bytes.
      int offset = 0;               // Get past the tag bits
      if ((toInt(bytes[offset++]) & 0x1f) == 0x1f) {
         int tmp;
         do {
            tmp = toInt(bytes[offset++]);
         } while (tmp >= 128);
      }

      int octetCnt = 0;
      int length = toInt(bytes[offset++]);
      // Short form: a single length byte below 128 holds the content length. 'offset' adds the tag
      // bytes and the length byte itself, so 0x30 0x05 gives 7.
      if (length < 128) {
         octetCnt = length + offset;
      } else {
         // Long form: the low seven bits give the count of big-endian length bytes that follow.
         // For example, 0x30 0x82 0x01 0x00 gives 2 + 2 + 256 = 260.
         length = length - 128;
         octetCnt = length + offset;
         for (int i = length-1; i >= 0; i--) {
            int factor = 1;
            for (int j=0; j<i; j++) {
               factor = factor * 256;
            }
            octetCnt += toInt(bytes[offset++]) * factor;
         }
      }
      return octetCnt;
   }

}
