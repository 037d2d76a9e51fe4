package com.solrator.toolkit.util;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
* Provides an easy to use interface to the extended hashing algorithm. It generates keying data from a
* single input byte string by repeatedly hashing it together with an incrementing counter.
* <p>
*
* The hash function used by default is SHA-1. However, this can be changed by calling the appropriate constructor.
*/
public class ExtendedHasher {

   /**
   * The message digest.
   */
   private MessageDigest digest;

   /**
   * The input keying data to which the extended hashing algorithm is applied.
   */
   private ByteArray input;

   /**
   * The cumulative output data resulting from the extended hashing algorithm.
   */
   private ByteArray output;

   /**
   * Internal counter used by the extended hashing algorithm.
   */
   private int counter;


   /**
   * Constructs a new 'ExtendedHasher' object with SHA-1 being the default digest algorithm to use.
   *
   * @exception    SecurityException   if a "security" provider which supports the default digest algorithm is not available
   */
   public ExtendedHasher() {
      AlgorithmID algorithmID = null;
      try {
         // Assigned before the lookup so that the error message below can name the algorithm.
         algorithmID = AlgorithmID.MessageDigestAlgs.id_sha1;
         digest = algorithmID.getMessageDigestInstance();
      } catch (NoSuchAlgorithmException e) {
         throw new SecurityException("The Examplecorp extended hashing algorithm requires a JCA/JCE cryptographic " +
            "service provider (CSP) be installed that supports the '" + algorithmID.getJCAAlgName() +
            "' message digest algorithm: " + e.toString());
      }
   }

   /**
   * Constructs a new 'ExtendedHasher' object.
   *
   * @param algorithmName   the name of the digest algorithm to use
   *
   * @exception    NoSuchAlgorithmException   if a "security" provider which supports 'algorithmName' digest algorithm is not available
   */
   public ExtendedHasher(String algorithmName) throws NoSuchAlgorithmException {
      digest = SecureUtils.getMessageDigest(algorithmName);
   }

   /**
   * Constructs a new 'ExtendedHasher' object.
   *
   * @param messageDigest   the message digest to use
   *
   * @exception IllegalArgumentException    if 'messageDigest' is 'null'
   */
   public ExtendedHasher(MessageDigest messageDigest) throws IllegalArgumentException {
      if (messageDigest == null) {
         throw new IllegalArgumentException("'messageDigest' cannot be null");
      }
      digest = messageDigest;
      return;
   }


   /**
   * Initializes the extended hashing processing such that the specified keying data from
   * which output is to be generated becomes the input. The keying data is not altered.
   *
   * @param keyingData            the input keying data
   *
   * @exception IllegalArgumentException  if 'keyingData' is 'null'
   */
   public void setInput(byte[] keyingData) throws IllegalArgumentException {
      if (keyingData == null) {
         throw new IllegalArgumentException("'input' cannot be null");
      }
      // The keying data is copied, so later changes by the caller do not affect the output.
      // Resetting the counter and the output starts a new stream.
      input = new ByteArray(keyingData);
      output = new ByteArray();
      counter = 0;
      return;
   }


   /**
   * Generates a set of keying data by repeatedly applying the extended hashing algorithm to the input keying data.
   *
   * @param length            number of bytes of data to generate
   * @param numIterations     number of times to apply the hash function to the intermediate data (must be at
   *                          least one)
   *
   * @return the generated keying data
   *
   * @exception IllegalArgumentException  if 'length' is negative
   * @exception IllegalArgumentException  if 'numIterations' is less than one
   * @exception NullPointerException  if the input keying data has not been set
   */
   public byte[] getOutput(int length, int numIterations) throws IllegalArgumentException, NullPointerException {
      // Argument checks come before the input check, so bad arguments are reported even if
      // setInput was never called.
      SecurityEngine.assertCryptoOperationsAllowed();
      if (length < 0) {
         throw new IllegalArgumentException("'numBytes' cannot be less than zero");
      }
      if (numIterations < 1) {
         throw new IllegalArgumentException("'iterations' cannot less than one, at lease one iteration must be done");
      }
      if (input == null) {
         throw new NullPointerException("The input byte array must be set before this method can be called");
      }
      // A request for zero bytes neither advances the counter nor uses buffered output.
      if (length == 0) {
         return new byte[0];
      }

      byte[] octetString;
      ByteArray temp = new ByteArray();

      // Each block hashes the input followed by the counter, and leftover bytes from earlier calls
      // are used first. With a 20-byte digest and a fresh state, a request for 30 bytes builds two
      // blocks and keeps 10 bytes for the next call.
      while (output.getLength() < length) {
         temp.append(input);
         // The counter is appended least significant byte first, with no leading zero bytes: 0
         // adds nothing, 1 adds 0x01 and 256 adds 0x00 0x01. Its value carries over between calls
         // until setInput resets it.
         int counterClone = counter++;
         while (counterClone > 0) {
            temp.append((byte) counterClone);
            counterClone = counterClone >> 8;
         }
         // Each round hashes the previous round's digest, so a 'numIterations' of 2 gives
         // H(H(input || counter)).
         for (int i=0; i<numIterations; i++) {
            octetString = digest.digest(temp.getArray());
            temp.wipe();
            temp = new ByteArray(octetString);
            SecureUtils.wipe(octetString);
         }
         // append copies the block, so 'temp' can be wiped afterwards.
         output.append(temp);
         temp.wipe();
      }

      // Returns the requested number of bytes and keeps the remainder for later calls.

      temp = new ByteArray(output);
      // 'temp' holds a copy, so truncating it and tailing 'output' returns the first 'length'
      // bytes and leaves the rest buffered.
      temp.truncate(length);
      output.tail(length);

      return temp.getArray();
   }


   /**
   * Clears the counter and the input and output data such that they cannot be recovered.
   */
   public final void wipe() {
      // The digest is kept, but getOutput throws until setInput is called again.
      counter = 0;
      if (input != null) {
         input.wipe();
         input = null;
      }
      if (output != null) {
         output.wipe();
         output = null;
      }
      return;
   }


   /**
   * A helper method that concatenates two byte arrays and returns the result as a byte array.
   *
   * @param byteArray1    the first array
   * @param byteArray2    the second array
   *
   * @return  the concatenated array of bytes
   */
   public static final byte[] concatenate(byte[] byteArray1, byte[] byteArray2) {
      SecurityEngine.assertCryptoOperationsAllowed();
      // If both arrays are null the result is null; if only one is null the result is a copy of
      // the other, never the same array.
      if ((byteArray1 == null) && (byteArray2 == null)) {
         return null;
      }
      int array1Len,array2Len;
      array1Len = array2Len = 0;
      if (byteArray1 != null) {
         array1Len = byteArray1.length;
      }
      if (byteArray2 != null) {
         array2Len = byteArray2.length;
      }
      byte[] resultantBytes = new byte[array1Len + array2Len];
      if (array1Len > 0) {
         System.arraycopy(byteArray1, 0, resultantBytes, 0, array1Len);
      }
      if (array2Len > 0) {
         System.arraycopy(byteArray2, 0, resultantBytes, array1Len, array2Len);
      }
      return resultantBytes;
   }


   /**
   * A helper method that discards bytes from the end of the array. After calling this method, all but the first
   * length bytes of the array are discarded and the new byte array is returned.
   *
   * @param bytes        the byte array to the manipulated
   * @param length       the number of bytes to be kept counting from the first byte. All bytes after this are discarded.
   *
   * @return   the newly constructed array
   *
   * @exception IllegalArgumentException   if 'length' is negative or greater than the length of the array
   */
   public static final byte[] truncate(byte[] bytes, int length) throws IllegalArgumentException {
      SecurityEngine.assertCryptoOperationsAllowed();
      // A null array is passed through before 'length' is checked. The source is neither altered
      // nor wiped.
      if (bytes == null) {
         return null;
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
      return newBytes;
   }


   /**
   * A helper method that retains the bytes of the array that follow the byte specified by the offset parameter.
   *
   * @param bytes        the byte array to the manipulated
   * @param offset       the number of initial bytes to discard
   *
   * @return   the newly constructed array
   *
   * @exception IllegalArgumentException   if 'offset' is negative or greater than the length of the array
   */
   public static final byte[] tail(byte[] bytes, int offset) throws IllegalArgumentException {
      SecurityEngine.assertCryptoOperationsAllowed();
      // A null array is passed through before 'offset' is checked. The source is neither altered
      // nor wiped.
      if (bytes == null) {
         return null;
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
      return newBytes;
   }


}
