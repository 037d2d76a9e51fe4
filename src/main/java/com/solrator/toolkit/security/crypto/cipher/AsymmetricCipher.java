package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is the implementation of the AsymmetricCipher class. Not meant to be
 * used directly but rather is subclassed by concrete 
 * implementations of <class>AsymmetricCipher</class>.
 * <p>
 * <code><pre>
 * public class MyCipher extends AsymmetricCipher {
 *     public MyCipher() {
 *     }
 *     
 *     protected int implInit(int opmode, Key key, AlgorithmParameters params,
 *                            AlgorithmParameterSpec paramSpec)
 *         throws InvalidKeyException, InvalidAlgorithmParameterException
 *     {
 *         ...
 *     }
 *     
 *     protected byte[] implProcessData(byte[] data, int inputOffset, int inputLength)
 *     {
 *         ...
 *     }
 * }
 * </pre></code>
 */
public abstract class AsymmetricCipher extends CipherSpi {

  /**
   * The default PRNG, used when no PRNG was given at initialization.
   */
  private SecureRandom defaultPrng;
  
  /**
   * The PRNG given at initialization.
   */
  private SecureRandom  random;       // the PRNG.
  
  /**
   * The input buffer
   */
  private byte[]        buffer;       // the input buffer
  /**
   * Bytes passed to update since the last init or final; both reset it to 0.
   */
  private int           bufferedLength; // the number of bytes in buffer
  
  /**
   * Simple, no arg constructor.
   */
  protected AsymmetricCipher() {
  }

    /**
     * Get the initialization vector IV.
     *
     * @return always null, the IV is not needed.
     */
    @Override
    protected final byte[] engineGetIV() {
    	// Asymmetric ciphers here take no IV.
    	SecurityEngine.assertCryptoOperationsAllowed();
        return null;
    }

    /**
     * Return the block size of this cipher.
     *
     * @return always 0
     */
    @Override
    protected final int engineGetBlockSize() {
        SecurityEngine.assertCryptoOperationsAllowed();
        // A block size of 0 tells JCE callers this is not a block cipher.
        return 0;
    }

    /**
     * Return the length in bytes that an output buffer would need to be in
     * order to hold the result of the next <code>update</code> or
     * <code>doFinal</code> operation, given the input length
     * <code>inputLen</code> (in bytes).
     * <p>
     *
     * @param inputLen - the input length, must be non negative
     * @return the computed length
     */
    @Override
    protected final int engineGetOutputSize(int inputLen) {
    	SecurityEngine.assertCryptoOperationsAllowed();
        // A negative value is rejected before it is added to the buffered count.
        if (inputLen < 0) {
            throw new IllegalArgumentException("'inputLen' cannot be a negative number");
        }
        // The size covers input already buffered by update calls, not just inputLen.
        return implGetOutputSize(bufferedLength + inputLen);
	}

    /**
     * Get the parameters.
     */
    @Override
    protected abstract AlgorithmParameters engineGetParameters();

    /**
     * Return the key size of the given key object, in bits.
     *
     * @param key the key object.
     * @return the key size of the given key object.
     * @exception InvalidKeyException if key is invalid.
     */
    @Override
    protected abstract int engineGetKeySize(Key key) throws InvalidKeyException;

    /**
     * Sets the mode of this cipher. This method is called by the
     * environment to set the desired block cipher mode.
     *
     * @param mode the block cipher mode.
     *
     * @throws NoSuchAlgorithmException if <code>mode</code> is invalid.
     */
    @Override
    protected abstract void engineSetMode(String mode)
        throws NoSuchAlgorithmException;

    /**
     * Sets the padding mechanism of this cipher. This method is called by
     * the environment to set the desired padding mechanism.
     *
     * @param padding the padding mechanism.
     * @throws NoSuchPaddingException if <code>padding</code> is invalid.
     */
    @Override
    protected abstract void engineSetPadding(String padding)
        throws NoSuchPaddingException;

  /**
   * Initializes this cipher with a key and a source of randomness.
   * @param opmode the operation mode of this cipher (this is one of the 
   *        following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
   * @param key the encryption key.
   * @param random the source of randomness.
   * @exception InvalidKeyException if the given key is inappropriate for
   *                                initializing this cipher.
   */
  @Override
  protected final void engineInit(int opmode, Key key, SecureRandom random)
      throws InvalidKeyException
  {
    // This signature cannot throw InvalidAlgorithmParameterException, so a parameter problem from
    // implInit surfaces as InvalidKeyException.
    try {
      initCipher(opmode, key, random, null, null);
    } catch(InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException("Invalid key", e);
    }
  }
  
  /**
   * Initializes this cipher with a key, a set of algorithm parameters, and a 
   * source of randomness.
   * @param opmode the operation mode of this cipher (this is one of the 
   *        following:
   *        ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
   * @param key the encryption key.
   * @param params the algorithm parameters.
   * @param random the source of randomness.
   * @exception: InvalidKeyException if the given key is inappropriate for
   *                                 initializing this cipher.
   * @exception: InvalidAlgorithmParameterException if the given algorithm 
   *                                                parameters are inappropriate
   *                                                for this cipher.
   */
  @Override
  protected final void engineInit(int opmode, Key key,
      AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    // At most one of params and paramSpec is non-null when implInit sees them.
    initCipher(opmode, key, random, params, null);
  }
  
  /**
   * Initializes this cipher with a key, a set of algorithm parameters, and a 
   * source of randomness.
   * @param opmode the operation mode of this cipher (this is one of the 
   *        following:
   *        ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
   * @param key the encryption key.
   * @param params the algorithm parameters.
   * @param random the source of randomness.
   * @exception InvalidKeyException if the given key is inappropriate for
   *                                initializing this cipher.
   * @exception InvalidAlgorithmParameterException if the given algorithm 
   *                                               parameters are inappropriate
   *                                               for this cipher.
   */
  @Override
  protected final void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
      SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
	SecurityEngine.assertCryptoOperationsAllowed();
    // Mirror of the overload above, with the spec passed and AlgorithmParameters left null.
    initCipher(opmode, key, random, null, params);
  }
  
  /**
   * Handles calling and setting up the buffer etc.
   * @exception InvalidKeyException if the given key is inappropriate for
   *                                initializing this cipher.
   */
  private void initCipher(int opmode, Key key, SecureRandom random,
      AlgorithmParameters params, AlgorithmParameterSpec paramSpec)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Stored even when null; getPrng then falls back to the default PRNG.
    this.random = random;

    // check input parameters.
    if (key == null) {
      throw new InvalidKeyException("The key cannot be null");
    }

    // implInit reports the buffer size it needs. An existing buffer is reused if large enough and
    // replaced if too small; it is never shrunk.
    int bufferLength = implInit(opmode, key, params, paramSpec);
    if ((buffer == null) || (buffer.length < bufferLength)) {
      buffer = new byte[bufferLength];
    }
    // Re-initialising discards any input pending from a previous operation.
    bufferedLength = 0;
  }
  
  /**
   * Update this cipher with the given input buffer.
   *
   * @param input the input buffer.
   * @param inputOffset index of the first input byte to be processed.
   * @param inputLength the number of bytes to be processed.
   *
   * @return null because we hold off on doing processing until later.
   */
  @Override
  protected final byte[] engineUpdate(byte[] input, int inputOffset,
      int inputLength)
  {
	SecurityEngine.assertCryptoOperationsAllowed();
    // Input is only buffered here; all output is produced at doFinal.
    appendInput(input, inputOffset, inputLength);
    // return output
    return null;
  }
  
  /**
   * Update this cipher with the given input buffer.
   *
   * @param input the input buffer.
   * @param inputOffset index of the first input byte to be processed.
   * @param inputLength the number of bytes to be processed.
   * @param output buffer for the output.
   * @param outputOffset index of the first byte that will be stored in the
   *                     output buffer.
   *
   * @return 0 as nothing is output until dofinal
   */
  @Override
  protected final int engineUpdate(byte[] input, int inputOffset,
      int inputLength, byte[] output, int outputOffset)
  {
	SecurityEngine.assertCryptoOperationsAllowed();
    // Always 0 bytes written, whatever the size of output.
    appendInput(input, inputOffset, inputLength);
    return 0;
  }

  /**
   * Helper function to append the input data to my buffer.
   */
  private void appendInput(byte[] input, int inputOffset, int inputLength)
  {
    // append the input to the buffer, if we have room.
    if (inputLength + bufferedLength <= buffer.length) {
      // Copies only when the whole input fits in the buffer.
      CryptoUtils.arraycopy(input, inputOffset, buffer, bufferedLength, inputLength);
    }

    // increment the number of bytes we have buffered.
    bufferedLength += inputLength;
  }
  
  /**
   * Finish this cipher's operation.
   * 
   * @param input the input buffer.
   * @param inputOffset index of the first input byte to be processed.
   * @param inputLength the number of bytes to be processed.
   * 
   * @return the result of this cipher.
   *
   * @exception IllegalBlockSizeException if the input length must be multiple
   *                                      of the block size and the input data
   *                                      is not.
   * @exception BadPaddingException if the cipher is decrypting with padding
   *                                and the input is not properly padded.
   */
  @Override
  protected final byte[] engineDoFinal(byte[] input, int inputOffset,
      int inputLength) throws BadPaddingException, IllegalBlockSizeException
  {
	SecurityEngine.assertCryptoOperationsAllowed();
    return processFinal(input, inputOffset, inputLength);
  }
  
  /**
   * Finish this cipher's operation.
   *
   * @param input the input buffer.
   * @param inputOffset index of the first input byte to be processed.
   * @param inputLength the number of bytes to be processed.
   * @param output buffer for the output.
   * @param outputOffset index of the first byte that will be stored in the
   *                     output buffer.
   * @return the result of this cipher.
   *
   * @exception IllegalBlockSizeException if the input length must be multiple
   *                                      of the block size and the input data
   *                                      is not.
   * @exception BadPaddingException if the cipher is decrypting with padding
   *                                and the input is not properly padded.
   * @exception ShortBufferException if the given output buffer is too small to
   *                                 hold the result.
   */
  @Override
  protected final int engineDoFinal(byte[] input, int inputOffset, int inputLength,
      byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException,
      ShortBufferException
  {
	  SecurityEngine.assertCryptoOperationsAllowed();
	  // Keep the buffered input so it can be restored if the output buffer is too short.
	  byte[] saved = (bufferedLength > 0) ? Arrays.copyOf(buffer, bufferedLength) : null;
	  // Do the final.
	  byte[] result = processFinal(input, inputOffset, inputLength);
	  
	  // Copy the array into the given output array.
	  if (result == null) {
	      // A null result from processFinal means 0 bytes were written.
	      if (saved != null) {
	        SecureUtils.wipe(saved);
	      }
	      return 0;
	  }
	  
	  try {
	    // An output too short for result causes IndexOutOfBoundsException, reported as
	    // ShortBufferException with the needed length.
	    System.arraycopy(result, 0, output, outputOffset, result.length);
	    return result.length;
	  } catch(IndexOutOfBoundsException e) {
	    if (saved != null) {
	      System.arraycopy(saved, 0, buffer, 0, saved.length);
	      bufferedLength = saved.length;
	    }
	    throw new ShortBufferException("Output buffer must be (at least) " 
	        + result.length + " bytes long");
	  } finally {
	    // result is wiped in every case, including after a successful copy into output.
	    SecureUtils.wipe(result);
	    if (saved != null) {
	      SecureUtils.wipe(saved);
	    }
	  }
  }

  private byte[] processFinal(byte[] input, int inputOffset, int inputLength)
      throws BadPaddingException, IllegalBlockSizeException	 
  {
    try {
      // We're done, so process the input.
      byte[] outputBuffer = null;
      // With nothing buffered, the caller's array is processed in place, with no copy.
      if (bufferedLength == 0) {
        // Here we dont copy into the buffer, just process direct
        outputBuffer = implProcessData(input, inputOffset, inputLength);
      } else {
        if (bufferedLength + inputLength > buffer.length) {
          throw new IllegalBlockSizeException("Input is too long for this cipher");
        }
    	// Throw all data into the buffer and process it
        CryptoUtils.arraycopy(input, inputOffset, buffer, bufferedLength, inputLength);
        // The earlier update input and the final input are processed as one contiguous run
        // starting at 0.
        outputBuffer = implProcessData(buffer, 0, (bufferedLength + inputLength));
      }
      return outputBuffer;
    } finally {
      // Wipe the buffer so as not to leave sensitive info hanging around.
      SecureUtils.wipe(buffer);
      // Runs whether processing succeeded or threw, so the next operation starts with an empty,
      // wiped buffer.
      bufferedLength = 0;

    }
  }

  /**
   * Wrap a key.
   * @param key the key to be wrapped.
   * @return the wrapped key.
   * @exception InvalidKeyException if the key cannot be encoded or is too large
   *                                to be wrapped with this cipher.
   */
  @Override
  protected final byte[] engineWrap(Key key) throws InvalidKeyException
  {
    SecurityEngine.assertCryptoOperationsAllowed();
    if (key == null) {
      throw new IllegalArgumentException("'key' cannot be null");
    }
    byte[] encoded;
    try {
      // Any failure of getEncoded is reported as InvalidKeyException.
      encoded = key.getEncoded();
    } catch(Exception e) {
      throw new InvalidKeyException("Unable to convert the key being wrapped to encoded representation", e);
    }
    if (encoded == null) {
      throw new InvalidKeyException("Unable to convert the key being wrapped to encoded representation");
    }
     
    try {
      // Wrapping is a single doFinal over the encoded key. A padding error is not expected here; a
      // block-size error means the key is too long for the wrapping key.
      return engineDoFinal(encoded, 0, encoded.length);
    } catch(BadPaddingException e) {
      throw new EntrustLogicError("During key wrapping a padding problem occurred that should not have", e);
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException("The key being wrapped is too large; it cannot be wrapped using the key that the cipher was initialized with, a larger (stronger) wrapping key is required", e);
    }
  }

  /**
   * Unwrap a key.
   * @param wrappedKey the encrypted key bytes to be decrypted.
   * @param wrappedKeyAlgorithm the algorithm with which the wrapped key is to be generated
   *                            (ie. the algorithm input to the newly created Key).
   * @param wrappedKeyType the type of the wrapped key: SECRET_KEY, PRIVATE_KEY or
   *                       PUBLIC_KEY.
   * @return the Key result of the unwrapping.
   * @exception InvalidKeyException if wrappedKey doesn't represent a WRAPPED key
   *                                or if the unwrapped key is not in a known encoded
   *                                key format.
   * @exception NoSuchAlgorithmException if the wrapped key algorithm is an unrecognized
   *                                     algorithm type.
   */
  @Override
  protected final Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    if (wrappedKey == null) {
      throw new IllegalArgumentException("'wrappedKey' cannot be null");
    }
    if (wrappedKeyAlgorithm == null) {
      throw new IllegalArgumentException("'wrappedKeyAlgorithm' cannot be null");
    }

    byte[] decryptValue = null;
    try {
      // Any decryption failure is reported as InvalidKeyException.
      decryptValue = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch(GeneralSecurityException e) {
      throw new InvalidKeyException("The wrapped key could not be unwrapped; it does not represent a valid wrapped key (encrypted key)", e);
    }

    // Secret keys are rebuilt from the raw bytes. Private keys are read as PKCS#8 and public keys
    // as X.509; any other type ends as InvalidKeyException.
    if (wrappedKeyType == Cipher.SECRET_KEY) {
      return new SecretKeySpec(decryptValue, wrappedKeyAlgorithm);
    } else {
      KeyFactory kf = SecureUtils.getKeyFactory(wrappedKeyAlgorithm);
      try {
        if (wrappedKeyType == Cipher.PRIVATE_KEY) {
          return kf.generatePrivate(new PKCS8EncodedKeySpec(decryptValue));
        } else if (wrappedKeyType == Cipher.PUBLIC_KEY) {
          return kf.generatePublic(new X509EncodedKeySpec(decryptValue));
        } else {
          throw new InvalidKeySpecException("Unknown encoded key format: " + wrappedKeyType);
        }
      } catch(InvalidKeySpecException e) {
        throw new InvalidKeyException("The unwrapped key does not represent a known encoded key format", e);
      }
    }
  }

  /**
   * Initializes this cipher with a key, an optional set of algorithm
   * parameters, and a source of randomness.
   *
   * @param opmode the operation mode of this cipher.
   * @param key the key to use to initialize this cipher.
   * @param params the algorithm parameters.
   * @param paramSpec the algorithm parameter specification.
   *
   * @return the length of buffer required for buffering input data.
   *
   * @exception InvalidKeyException if the given key is inappropriate for
   *                                initializing this cipher.
   * @exception InvalidAlgorithmParameterException if the given algorithm 
   *                                               parameters are inappropriate
   *                                               for this cipher.
   */
  protected abstract int implInit(int opmode, Key key, AlgorithmParameters params,
                                  AlgorithmParameterSpec paramSpec)
      throws InvalidKeyException, InvalidAlgorithmParameterException;
  
  /**
   * Abstract method that allows us to do any processing on the data being passed
   * along to us.
   *
   * @param data the data to process
   * @param inputOffset the offset of the data
   * @param inputLength the number of bytes to process
   * @return array of bytes.
   *
   * @exception BadPaddingException is throw in message recovery cases if
   *                                the padding doesnt match.
   * @exception IllegalBlockSizeException is throw in message recovery cases
   *                                      if the length of the data is wrong.
   */
  protected abstract byte[] implProcessData(byte[] data, int inputOffset, int inputLength)
      throws BadPaddingException, IllegalBlockSizeException;
  
  /**
   * Return the length in bytes that an output buffer would need to be in
   * order to hold the result of the next <code>update</code> or
   * <code>doFinal</code> operation, given the input length
   * <code>inputLen</code> (in bytes).
   *
   * @param inputLen - the input length, must be non negative
   * @return the computed length
   */
  protected abstract int implGetOutputSize(int inputLen);
  
  /**
   * Returns a SecureRandom
   * @return SecureRandom 
   */
  protected final SecureRandom getPrng()
  {
  	// The PRNG given at init wins. Otherwise a default is created on first use and reused after
  	// that.
  	if(random != null){
  		return random;
  	} else {
  		if(defaultPrng == null){
  			defaultPrng= Entrust.getDefaultSecureRandomInstance();
  		}
  		return defaultPrng;
  	}
  }
}
