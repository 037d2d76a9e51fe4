package com.solrator.toolkit.security.crypto.cipher;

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
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * A base class for ciphers that perform asymmetric encryption and/or
 * decryption.
 */
public abstract class AsymmetricCipher extends CipherSpi {

  /**
   * A buffer used to accumulate the input data. Initialized to null.
   */
  private byte[] inputBuffer;

  /**
   * The number of currently buffered bytes.
   */
  private int bufferedLength;

  /**
   * The random number generator provided by <code>engineInit</code>. Initialized
   * to null.
   */
  private SecureRandom random;

  /**
   * The Entrust Provider's default (cryptographic strength) random number
   * generator.
   */
  private SecureRandom defaultRandom;

  // CipherSpi implementation:

  /**
   * Returns null.
   */
  protected final byte[] engineGetIV() {
    // Every engine entry point checks SecurityEngine before doing any work.
    SecurityEngine.assertCryptoOperationsAllowed();
    return null;
  }

  /**
   * Returns 0.
   */
  protected final int engineGetBlockSize() {
    SecurityEngine.assertCryptoOperationsAllowed();
    // A block size of 0 is the JCE convention for a cipher that is not a block cipher.
    return 0;
  }

  /**
   * Returns the size of the output buffer required by
   * <code>engineUpdate()</code> or <code>engineDoFinal()</code>
   * <i>based upon what data has
   * been buffered so far</i> plus the input length parameter.
   */
  protected final int engineGetOutputSize(int inputLen) {
    SecurityEngine.assertCryptoOperationsAllowed();

    // validate inputs:
    if (inputLen < 0) {
      // The required size counts the bytes already buffered plus inputLen, so a negative inputLen
      // is rejected.
      throw new IllegalArgumentException("'inputLen' cannot be a negative number");
    }

    // get the size including the buffered data:
    return implGetOutputSize(bufferedLength + inputLen);
  }

  /**
   * Initializes this cipher with a key and a source of randomness.
   *
   * @param opmode Specifies the operation mode of this cipher (ENCRYPT_MODE,
   *        DECRYPT_MODE, WRAP_MODE, or UNWRAP_MODE).
   *
   * @param key The key to initialize this cipher with; it must not be null.
   *
   * @param random If 'null' then our default PRNG will be used.
   */
  protected final void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      // Neither params nor a spec is given here. An InvalidAlgorithmParameterException is rethrown
      // as InvalidKeyException to match this method's throws clause.
      initCipher(opmode, key, random, null, null);
    } catch (InvalidAlgorithmParameterException e) {
      // translate the exception to match with this method's "throws"
      // declaration
      throw new InvalidKeyException(e.getMessage());
    }
  }

  /**
   * Initializes this cipher with a key, a set of algorithm parameters and a
   * source of randomness.
   *
   * @param opmode Specifies the operation mode of this cipher (ENCRYPT_MODE,
   *        DECRYPT_MODE, WRAP_MODE, or UNWRAP_MODE).
   *
   * @param key The key to initialize this cipher with; it must not be null.
   *
   * @param params The algorithm parameters, passed on to
   * <code>implInit()</code>; may be null.
   *
   * @param random If <code>null</code> is provided then our default PRNG will
   * be used.
   */
  protected final void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws
    InvalidKeyException, InvalidAlgorithmParameterException {
    initCipher(opmode, key, random, params, null);
  }

  /**
   * Initializes this cipher with a key, a set of algorithm parameters and a
   * source of randomness.
   *
   * @param opmode Specifies the operation mode of this cipher (ENCRYPT_MODE,
   *        DECRYPT_MODE, WRAP_MODE, or UNWRAP_MODE).
   *
   * @param key The key to initialize this cipher with; it must not be null.
   *
   * @param params The algorithm parameter specification, passed on to
   * <code>implInit()</code>; may be null.
   *
   * @param random If <code>null</code> is provided then our default PRNG will
   * be used.
   */
  protected final void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws
    InvalidKeyException, InvalidAlgorithmParameterException {
    initCipher(opmode, key, random, null, params);
  }

  /**
   * A common initialization method that is called from the multiple JCE
   * Init()'s to initialize the specific cipher implementation through
   * <code>implInit()</code>.
   */
  private void initCipher(int opmode, Key key, SecureRandom random, AlgorithmParameters params, AlgorithmParameterSpec
    paramSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Stored before the key check. A null random makes getPrng fall back to the default, even
    // after an earlier init that passed one.
    this.random = random;

    // initialize the cipher implementation:
    if (key == null) {
      throw new InvalidKeyException("The key cannot be null");
    }

    // call the cipher implementation specific impl:
    int size = implInit(opmode, key, params, paramSpec);

    // allocate the input buffer if missing or too small:
    if (inputBuffer == null || inputBuffer.length < size) {
      // The buffer only grows and is reused when large enough, e.g. an init needing 256 bytes
      // followed by one needing 128 keeps the 256-byte array.
      inputBuffer = new byte[size];
    }

    // buffer size initialized to 0
    bufferedLength = 0;
  }

  /**
   * Implementation of this method facilitates a push based processing of the
   * data.
   *
   * <p>Continues a multiple-part encryption or decryption
   * operation (depending on how this cipher was initialized); processes
   * another <code>input.length</code> bytes in the buffer starting at
   * <code>offset</code> inclusive.
   *
   * @return Always <code>null</code>; the input data is only buffered.
   */
  protected final byte[] engineUpdate(byte[] input, int offset, int length) {
    SecurityEngine.assertCryptoOperationsAllowed();
    bufferInput(input, offset, length);
    // Nothing is produced until doFinal, because asymmetric operations work on the whole input at
    // once.
    return null;
  }

  /**
   * Implementation of this method facilitates a push based processing of the
   * data.
   *
   * <p>Continues a multiple-part encryption or decryption
   * operation, as does <code>update(byte[], int, int)</code>. The input data
   * is only buffered; nothing is written to the output buffer.
   *
   * @return Always zero, since the input data was buffered only by the call.
   */
  protected final int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
    SecurityEngine.assertCryptoOperationsAllowed();
    bufferInput(input, inputOffset, inputLength);
    return 0;
  }

  /**
   * This buffers a copy of the input up to the size of what was allocated in
   * engineInit.
   */
  private void bufferInput(byte[] input, int inputOffset, int inputLength) {
    // only push the data to the buffer if it is of sufficient size:
    if (inputLength + bufferedLength <= inputBuffer.length) {
      // Input is copied only when it fits in the space sized by implInit. bufferedLength still
      // counts every byte passed in, so engineGetOutputSize reflects the full length.
      CryptoUtils.arraycopy(input, inputOffset, inputBuffer, bufferedLength, inputLength);
    }
    bufferedLength += inputLength;
  }

  /**
   * Processes any buffered input together with the given input in a final
   * operation.
   *
   * @return Returns a new buffer with the result of this operation.
   */
  protected final byte[] engineDoFinal(byte[] input, int offset, int length) throws BadPaddingException,
    IllegalBlockSizeException {
    SecurityEngine.assertCryptoOperationsAllowed();
    // Any data buffered by earlier update calls is processed together with this input.
    return processBufferedInput(input, offset, length);
  }

  /**
   * The semantics of this method are defined by the JCE for the class
   * <code>javax.crypto.CipherSpi</code>.
   */
  protected final int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
    SecurityEngine.assertCryptoOperationsAllowed();
    // keep the buffered data, so it can be restored if the output is too short:
    byte[] saved = (bufferedLength > 0) ? Arrays.copyOf(inputBuffer, bufferedLength) : null;
    byte[] finaloutput = processBufferedInput(input, inputOffset, inputLength);
    // A null result has nothing to copy, so 0 bytes are reported.
    if (finaloutput == null) {
      if (saved != null) {
        SecureUtils.wipe(saved);
      }
      return 0;
    }
    try {
      System.arraycopy(finaloutput, 0, output, outputOffset, finaloutput.length);
    } catch (IndexOutOfBoundsException e) {
      if (saved != null) {
        System.arraycopy(saved, 0, inputBuffer, 0, saved.length);
        bufferedLength = saved.length;
      }
      // A copy past the end of output shows up as IndexOutOfBoundsException and is reported as
      // ShortBufferException with the needed length.
      throw new ShortBufferException("Output buffer must be (at least) " + finaloutput.length + " bytes long");
    } finally {
      // The intermediate result is wiped whether or not the copy succeeded, so only the caller's
      // buffer keeps it.
      SecureUtils.wipe(finaloutput);
      if (saved != null) {
        SecureUtils.wipe(saved);
      }
    }
    return finaloutput.length;
  }

  /**
   * A method to submit any remaining buffered input and perform a final
   * processing operation.
   */
  private byte[] processBufferedInput(byte[] input, int inputOffset, final int inputLength) throws
    BadPaddingException, IllegalBlockSizeException {
    // The finally block wipes the buffer and resets the count even when processing throws, so the
    // next operation starts empty.
    try {
      // see if any data exists in the instance's buffer:
      if (bufferedLength == 0) {
        // process the data immediately (allowed because the buffer is empty):
        return implProcessData(input, inputOffset, inputLength);
      }
      if (bufferedLength + inputLength > inputBuffer.length) {
        throw new IllegalBlockSizeException("Input data exceeds " + inputBuffer.length + " bytes");
      }
      // append the buffered data to the new data
      CryptoUtils.arraycopy(input, inputOffset, inputBuffer, bufferedLength, inputLength);
      // The combined length is the buffered bytes plus the new ones, e.g. 10 buffered plus 6 new
      // gives 16.
      return implProcessData(inputBuffer, 0, bufferedLength + inputLength);
    } finally {
      // reset the buffer:
      SecureUtils.wipe(inputBuffer);
      bufferedLength = 0;
    }
  }

  /**
   * Wrap a <code>java.security.Key</code> so that it can be safely transported
   * to another party that is authorized to know such secrets.
   *
   * @param key The key to wrap; it must not be <code>null</code>.
   *
   * @return A new byte array that represents the wrapped key.
   */
  protected final byte[] engineWrap(Key key) throws InvalidKeyException {
    // validate inputs:
    if (key == null) {
      // A null key is an argument error, not an InvalidKeyException.
      throw new IllegalArgumentException("'key' cannot be null");
    }

    // get the encoded form of the key:
    byte[] encoded;
    try {
      encoded = key.getEncoded();
    } catch (Exception e) {
      // Any failure to get the encoded form is reported as InvalidKeyException.
      throw new InvalidKeyException("Unable to convert the key being wrapped to encoded representation: " + e
        .toString());
    }
    if (encoded == null) {
      throw new InvalidKeyException("Unable to convert the key being wrapped to encoded representation");
    }

    try {
      // Wrapping is a single doFinal over the encoded key. Anything left buffered by earlier
      // update calls is processed with it.
      return engineDoFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException e) {
      // Padding errors are not expected when wrapping, so one is raised as an unchecked exception.
      throw new RuntimeException("Logic Error: During key wrapping a padding problem occurred that should not have");
    } catch (IllegalBlockSizeException e) {
      // IllegalBlockSizeException here means the encoded key is larger than this cipher can
      // process in one operation.
      throw new InvalidKeyException(
        "The key being wrapped is too large; it cannot be wrapped using the key that the cipher was initialized " +
          "with, a larger (stronger) wrapping key is required");
    }
  }

  /**
   * Unwrap a previously wrapped key. The decrypted data is taken as the raw
   * secret key, a PKCS#8 encoded private key or an X.509 encoded public key,
   * depending on <code>wrappedKeyType</code>.
   */
  protected final Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws
    InvalidKeyException, NoSuchAlgorithmException {
    // validate inputs:
    if (wrappedKey == null) {
      throw new IllegalArgumentException("'wrappedKey' cannot be null");
    }
    if (wrappedKeyAlgorithm == null) {
      throw new IllegalArgumentException("'wrappedKeyAlgorithm' cannot be null");
    }

    // decrypt the data:
    byte[] data = null;
    try {
      // Any decryption failure, including bad padding, is reported as InvalidKeyException.
      data = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (GeneralSecurityException e) {
      throw new InvalidKeyException(
        "The wrapped key could not be unwrapped; it does not represent a valid wrapped key " + "(encrypted key): " +
          e.toString());
    }

    // a secret key does not come wrapped so just return it:
    if (wrappedKeyType == Cipher.SECRET_KEY) {
      // Secret keys carry no encoding, so the decrypted bytes are used directly as the key
      // material.
      return new SecretKeySpec(data, wrappedKeyAlgorithm);
    }
    // The KeyFactory is looked up only for the private and public key types.
    KeyFactory keyFactory = SecureUtils.getKeyFactory(wrappedKeyAlgorithm);
    try {
      if (wrappedKeyType == Cipher.PRIVATE_KEY) {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(data);
        return keyFactory.generatePrivate(keySpec);
      } else if (wrappedKeyType == Cipher.PUBLIC_KEY) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(data);
        return keyFactory.generatePublic(keySpec);
      } else {
        // Thrown inside the try so that unknown types are reported through the same
        // InvalidKeyException as bad encodings.
        throw new InvalidKeySpecException("Unknown encoded key format: " + wrappedKeyType);
      }
    } catch (InvalidKeySpecException e) {
      // The unwrapped key does not represent a known encoded key format:
      throw new InvalidKeyException("The unwrapped key does not represent a known encoded key format: " + e
        .toString());
    }
  }

  /**
   * Abstract method to be implemented by the subclass to initialize the
   * asymmetric cipher. It returns the size of the input buffer required. This
   * method is called by the private <code>initCipher()</code> method which is
   * invoked by <code>engineInit()</code>.
   */
  protected abstract int implInit(int mode, Key key, AlgorithmParameters params, AlgorithmParameterSpec paramSpec)
    throws InvalidKeyException, InvalidAlgorithmParameterException;

  /**
   * Abstract method to be implemented by the subclass to perform the actual
   * operation. This implementation can assume that the cipher has been
   * initialized through the appropriate engineInit() method on this class.
   */
  protected abstract byte[] implProcessData(byte[] input, int offset, int length) throws BadPaddingException,
    IllegalBlockSizeException;

  /**
   * Abstract method to be implemented by the subclass to size the output
   * buffer. The inputLen param passed in already includes any data buffered.
   */
  protected abstract int implGetOutputSize(int inputLen);

  // end of CipherSPI implementation

  /**
   * Get the random number generator for this cipher: the one supplied to
   * <code>engineInit()</code>, or else the Entrust Provider's default
   * (cryptographically strong) random number generator.
   *
   * @return The SecureRandom instance that will be used by this cipher for any
   * algorithm that requires random numbers generation.
   */
  protected final SecureRandom getPrng() {
    // check whether the user supplied his or her own source of randomness
    if (random != null) {
      // A generator supplied at init always takes precedence over the default.
      return random;
    }

    // get the default, internal source of randomness:
    if (defaultRandom == null) {
      // The default generator is fetched once, on first need, and kept for the life of this
      // cipher.
      defaultRandom = Entrust.getDefaultSecureRandomInstance();
    }
    return defaultRandom;
  }
}
