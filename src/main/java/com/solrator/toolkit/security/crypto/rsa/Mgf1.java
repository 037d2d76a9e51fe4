package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.CryptoUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The implementation of a mask generation function based on the message digest instances, as defined in
 * PKCS#1 - id-mgf1.
 */
public final class Mgf1 extends MaskGenFunction
{
  /**
   * A 4-byte array containing zero values, appended to the seed value as a counter of zero.
   */
  private final static byte[] zeroBlock = new byte[4];

  /**
   * A 3-byte array containing zero values (bytes 1 to 3 of the block inserted between the seed value and
   * the count value) to avoid re-instantion on each use.
   */
  private final static byte[] zeroPrefix = new byte[3];

  /**
   * The digest instance which will be used for hashing.
   */
  private MessageDigest digest;

  /**
   * The length (bytes) of the digest to be generated.
   */
  private int hashLength;

  /**
   * The hash algorithm named in the parameters; read by a PKCS#11 device that runs MGF1 itself.
   */
  private AlgorithmID digestAlgorithm;

  /**
   * Constructs an implementation MGF1, as defined in PKCS#1, supporting the specified digest algorithms;
   * null parameter values are not supported.
   * @param params the encoded ALGORITHM-IDENTIFER that specifies the hash algorithm used in this mask generation function
   * @exception InvalidAlgorithmParameterException if the specified algorithm parameters are invalid or can not be processed
   */
  Mgf1( ASN1Object params ) throws InvalidAlgorithmParameterException {
    // RSA OAEP requires that the included MGF1 algorithm parameters exactly specify a hash algorithm
    // which is permitted for RSA usage in OAEP
    AlgorithmID algId = null;

    try {
      // A null parameter is rejected outright instead of falling back to any default hash.
      if( params == null ) {
        throw new InvalidAlgorithmParameterException( "Algorithm parameters cannot be null" );
      }
      else {
        try {
          algId = new AlgorithmID( params );
        }
        catch( CodingException cex ) {
          throw new InvalidAlgorithmParameterException(
              new StringBuffer("Algorithm parameters must be an ALGORITHM-IDENTIFIER: ").append(
                  cex.toString() ).toString() );
        }
      }

      try {
        // Only hashes accepted by this check may be used; its IllegalArgumentException is
        // re-reported as a parameter error.
        RsaOperations.checkOaepPssDigestAlgorithm( algId );
      }
      catch( IllegalArgumentException iaex ) {
        throw new InvalidAlgorithmParameterException(
            new StringBuffer("Algorithm parameters must be an ALGORITHM-IDENTIFIER in set OAEP-PSSDigestAlgorithms: ")
                .append(iaex.toString() ).toString() );
      }
    }
    catch( InvalidAlgorithmParameterException iapex ) {
      // Every parameter error from the block above is thrown again here with the 'id-mgf1' prefix,
      // so the inner message appears nested inside it.
      throw new InvalidAlgorithmParameterException(
          new StringBuffer("Mask generation function algorithm 'id-mgf1' parameters are invalid: ")
              .append(iapex.getMessage() ).toString() );
    }

    // Instantiate the underlying digest algorithm
    try {
      digest = algId.getMessageDigestInstance();
    }
    catch( NoSuchAlgorithmException nsaex ) {
      throw new InvalidAlgorithmParameterException(
          new StringBuffer("The mask generation function 'id-mgf1' algorithm parameters specify an unsupported hash algorithm '")
              .append(algId.getAlgorithm().getName()).append(
              "'; none of the JCE/JCA cryptographic service providers provide a MessageDigest implementation of this algorithm: ").append(
              nsaex.getMessage() ).toString() );
    }

    // hashLength sets every block size in computeMask; a mask of exactly this length takes the
    // single-digest path.
    this.hashLength = digest.getDigestLength();

    digestAlgorithm = algId;
    algId = null;
  }

  AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }
  
  /**
  * Computes a mask based on the specified parameters.
  * @param seed the seed from which the mask is generated
  * @param seedOffset the offset within the seed byte array of where the data is located
  * @param seedLength the length of the seed contained within the provided seed byte array; this
  *      identifies the data chunk which will be processed (from the offset) to generate the mask
  * @param mask the array into which the generated mask will be output (the number of bytes generated
  *      will be specified by the value of the parameter '<tt>maskLength</tt>')
  * @param maskOffset the offset within the output array where the beginning of the mask is to be placed
  * @param maskLength the number of mask bytes to be generated and stored within the array '<tt>mask</tt>',
  *      starting from the index specified by '<tt>maskOffset</tt>'
  */
  void computeMask( byte[] seed, int seedOffset, int seedLength, byte[] mask,
      int maskOffset, int maskLength )
  {
    // For counter from 0 to <integer of (maskLength / hLen)>, do the following:
    //     a) Convert counter to an octet string C of length 4.
    //     b) Concatenate the hash of the following seed:
    //        (mgfSeed || C)
    //        to the mask.

    if( maskLength == hashLength ) {
      // Optimization for a fixed one-shot hash action (the content can be hashed without multiple
      // approaches and the result is computed directly into the target result byte array
      this.digest.update(seed, seedOffset, seedLength);

      // The one-shot path is the counter-0 case: four zero bytes follow the seed, just as the loop
      // would produce for its first block.
      this.digest.update(Mgf1.zeroBlock);

      try {
        // digest(buf, off, len) finishes and resets the MessageDigest, so the instance is ready
        // for the next call.
        this.digest.digest(mask, maskOffset, hashLength);
      }
      catch( DigestException dex ) {
        throw new RuntimeException(
            new StringBuffer(
                "Logic Error: The digest algorithm '").append(
                this.digest.getAlgorithm()).append("' from the '").append(
                this.digest.getProvider().getName()).append(
                "' produced a larger digest than expected" ).toString() );
      }
    }
    else {
      // Example: hashLength 20 and maskLength 50 give two whole blocks (counters 0 and 1) and a
      // 10-byte remainder taken from the block with counter 2. A maskLength of 0 writes nothing.
      int wholeDigests = maskLength / hashLength;

      int partialDigestSize = maskLength % hashLength;

      int loop = 0;

      for( loop = 0 ; loop < wholeDigests ; loop++ ) {
        // Compute a digest directly onto the output buffer
        digest.update(seed, seedOffset, seedLength);

        // Be bit-shift efficient in specifying the counter
        if (loop < 0 || loop > 255) {
            // append counter W/ bit shifts
            digest.update((byte) (loop >>> 24));
            digest.update((byte) (loop >>> 16));
            digest.update((byte) (loop >>> 8));
            digest.update((byte) loop);
        } else {
            // append counter W/OUT bit shifts
            digest.update(zeroPrefix);
            // Three zero bytes plus one byte give the same big-endian 4-byte counter as the
            // shifted form: loop 7 gives 00 00 00 07, and loop 300 in the other branch gives 00 00
            // 01 2C.
            digest.update((byte) loop);
        }

        try {
          digest.digest(mask, maskOffset, hashLength);
        }
        catch( DigestException dex ) {
          throw new RuntimeException(
              new StringBuffer("Logic Error: The digest algorithm '")
              .append(digest.getAlgorithm()).append("' from the '")
              .append(digest.getProvider().getName()).append(
              "' produced a larger digest than expected")
              .toString());
        }

        // Each whole block moves the output position on by one digest length. After the loop, loop
        // equals wholeDigests, which is the counter for the partial block.
        maskOffset += hashLength;
      }

      if( partialDigestSize != 0 ) {
        // Get the hash and use a smaller portion by copying to output buffer
        byte[] tempDigest;
        digest.update(seed, seedOffset, seedLength);
        if (loop < 0 || loop > 255) {
            // append counter W/ bit shifts
            digest.update((byte) (loop >>> 24));
            digest.update((byte) (loop >>> 16));
            digest.update((byte) (loop >>> 8));
            digest.update((byte) loop);
        } else {
            // append counter W/OUT bit shifts
            digest.update(zeroPrefix);
            digest.update((byte) loop);
        }

        // The full digest is computed and only its first partialDigestSize bytes are copied;
        // digest() also resets the instance.
        tempDigest = digest.digest();

        CryptoUtils.arraycopy(tempDigest, 0, mask, maskOffset, partialDigestSize);
      }
    }
  }
}
