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
 * Abstract base class for implementations of asymmetric ciphers.
 * <BR>
 * Input passed to the update methods is buffered; it is processed in a single step by the doFinal methods. Key
 * wrapping and unwrapping are implemented on top of doFinal.
 *
 * @see javax.crypto.Cipher
 */
public abstract class AsymmetricCipher extends CipherSpi {

   /**
    * The PRNG supplied when the cipher was initialized (may be null).
    */  
   private SecureRandom random;
   
   /**
    * Lazily initialized default PRNG, used when no PRNG was supplied.
    * */
   private SecureRandom defaultRandom;

   // Internal Buffering: holds the input passed to the update methods until doFinal is called; its size is
   // determined by implInit().
   private byte[] buffer;
   private int bufferedLength; // The number of input bytes passed since the last init/doFinal.

   /**
    * Asymmetric ciphers do not use an IV, so this always returns <I>null</I>.
    *
    * @return Always <I>null</I>.
    */
   @Override
   protected final byte[] engineGetIV() {
      // Checks the security engine state before answering, even though the answer is constant.
      SecurityEngine.assertCryptoOperationsAllowed();
      return null;
   }

   /**
    * Asymmetric ciphers have no block size, so this always returns zero.
    *
    * @return Always <I>0</I>.
    */
   @Override
   protected final int engineGetBlockSize() {
      SecurityEngine.assertCryptoOperationsAllowed();
      return 0;
   }

   /**
    * Returns the output length for the buffered input plus the given input length, as computed by
    * {@link #implGetOutputSize(int)}.
    *
    * @param inputLen
    *           The length of the input buffer (i.e. number of bytes to encrypt/decrypt).
    * @return The length required for an output array.
    */
   @Override
   protected final int engineGetOutputSize(int inputLen) {
      // Every engine entry point checks the security engine state first; engineInit relies on the
      // implementing subclass instead.
      SecurityEngine.assertCryptoOperationsAllowed();
      // A negative length would be added to the buffered count and give a wrong total.
      if (inputLen < 0) throw new IllegalArgumentException("'inputLen' cannot be a negative number");
      // Sizes for the whole operation, since update returns nothing and doFinal processes
      // everything at once. Example: 10 bytes buffered plus inputLen 5 asks the subclass about 15
      // bytes.
      return implGetOutputSize(bufferedLength + inputLen);
   }

   /**
    * Initializes this CipherSpi with an operating mode, a key and a source of randomness. Any previously buffered
    * input is discarded.
    *
    * @param opmode
    *           One of the Cipher mode constants.
    * @param key
    *           The key to use to initialize the Cipher object.
    * @param random
    *           The source of randomness; if null, a default source is used when one is needed.
    * @exception InvalidKeyException
    *               If the key is inappropriate for initializing the cipher, or the cipher requires algorithm
    *               parameters.
    */
   @Override
   protected final void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      try {
         // This overload passes neither parameters nor a parameter spec, so the subclass must cope
         // with both being null.
         initCipher(opmode, key, random, null, null);
      } // end try
      catch (InvalidAlgorithmParameterException iape) {
         // This overload cannot declare InvalidAlgorithmParameterException, so a parameter
         // complaint is reported as a key problem; only the message is kept.
         throw new InvalidKeyException(iape.getMessage());
      } // end catch
   }

   /**
    * Initializes this CipherSpi with an operating mode, a key, algorithm parameters and a source of randomness. Any
    * previously buffered input is discarded.
    *
    * @param opmode
    *           One of the Cipher mode constants.
    * @param key
    *           The key to use to initialize the Cipher object.
    * @param parameters
    *           MAY BE NULL. The algorithm parameters, handed to the implementing subclass.
    * @param random
    *           The source of randomness; if null, a default source is used when one is needed.
    * @exception InvalidKeyException
    *               If the key is inappropriate for initializing the cipher.
    * @exception InvalidAlgorithmParameterException
    *               If the given algorithm parameters are inappropriate for this cipher.
    */
   @Override
   protected final void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random)
         throws InvalidKeyException, InvalidAlgorithmParameterException {
      // Parameters go in the AlgorithmParameters slot; the spec slot stays null, so the subclass
      // sees at most one of the two.
      initCipher(opmode, key, random, parameters, null);
   }

   /**
    * Initializes this CipherSpi with an operating mode, a key, an algorithm parameter spec and a source of
    * randomness. Any previously buffered input is discarded.
    *
    * @param opmode
    *           One of the Cipher mode constants.
    * @param key
    *           The key to use to initialize the Cipher object.
    * @param parameters
    *           <B>(Null Permitted)</B> The algorithm parameter spec, handed to the implementing subclass.
    * @param random
    *           The source of randomness; if null, a default source is used when one is needed.
    * @exception InvalidKeyException
    *               If the key is inappropriate for initializing the cipher.
    * @exception InvalidAlgorithmParameterException
    *               If the given algorithm parameters are inappropriate for this cipher.
    */
   @Override
   protected final void engineInit(int opmode, Key key, AlgorithmParameterSpec parameters, SecureRandom random)
         throws InvalidKeyException, InvalidAlgorithmParameterException {
      // The spec goes in the AlgorithmParameterSpec slot; the AlgorithmParameters slot stays null.
      initCipher(opmode, key, random, null, parameters);
   }

   /**
    * Common initialization for all engineInit methods.
    *
    * @param opmode
    *           One of the Cipher mode constants.
    * @param key
    *           The key; must not be null.
    * @param random
    *           <B>(Null Permitted)</B> The source of randomness supplied by the caller.
    * @param algorithmParams
    *           <B>(Null Permitted)</B> The algorithm parameters, if the cipher was initialized with them.
    * @param algorithmParamSpec
    *           <B>(Null Permitted)</B> The algorithm parameter spec, if the cipher was initialized with one.
    * @exception InvalidKeyException
    *               If the key is null or rejected by the implementing subclass.
    */
   private void initCipher(int opmode, Key key, SecureRandom random, AlgorithmParameters algorithmParams,
         AlgorithmParameterSpec algorithmParamSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
      // Remember the caller's randomness source (null means the default is used on demand).
      this.random = random;

      // Reject null keys.
      if (key == null) throw new InvalidKeyException("The key cannot be null");

      // Perform cipher-specific initialization work; the implementing subclass returns the buffer size it needs.
      int bufferSize = implInit(opmode, key, algorithmParams, algorithmParamSpec);

      // Grow the internal buffer if necessary and discard any buffered input.
      if (buffer == null || buffer.length < bufferSize) buffer = new byte[bufferSize];
      // Reset after a successful implInit, so input from an earlier operation is never mixed into
      // the new one. The buffer is reused and never shrinks.
      bufferedLength = 0;
   }

   /**
    * Buffers the given input; no output is produced until doFinal is called.
    *
    * @param input
    *           The input buffer.
    * @param inputOffset
    *           The offset in input where the input should start.
    * @param inputLen
    *           The input length.
    * @return Always <I>null</I>.
    */
   @Override
   protected final byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      // Update calls only accumulate input; the subclass sees nothing until doFinal.
      SecurityEngine.assertCryptoOperationsAllowed();
      bufferInput(input, inputOffset, inputLen);
      // Callers must not treat null as an error; it only means no output yet.
      return null; // no output until doFinal.
   }

   /**
    * Buffers the given input; no output is produced until doFinal is called.
    *
    * @param input
    *           The input buffer.
    * @param inputOffset
    *           The offset in input where the input should start.
    * @param inputLen
    *           The input length.
    * @param output
    *           The buffer for the result (not used).
    * @param outputOffset
    *           The offset in output where the result should be stored (not used).
    * @return <B>Always 0</B>.
    */
   @Override
   protected final int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
         {
      // Same buffering as the array-returning update; output and outputOffset are ignored.
      SecurityEngine.assertCryptoOperationsAllowed();
      bufferInput(input, inputOffset, inputLen);
      // Zero bytes written, because all processing is deferred to doFinal.
      return 0; // no output until doFinal.
   }

   // Method to simplify the engine updates (they do the same thing).
   private void bufferInput(byte[] input, int inputOffset, int inputLen) {
      // Add bytes to buffer (if there's room).
      if (inputLen + bufferedLength <= buffer.length) CryptoUtils.arraycopy(input, inputOffset, buffer,
            bufferedLength, inputLen);
      // Count the input even when it was not copied, so the total input length is known at doFinal time.
      bufferedLength += inputLen;
   }

   /**
    * Processes the buffered input together with the given input and resets the buffer.
    *
    * @param input
    *           The input buffer.
    * @param inputOffset
    *           The offset in input where the input should start.
    * @param inputLen
    *           The input length.
    * @exception IllegalBlockSizeException
    *               If the implementing subclass rejects the input length.
    * @exception BadPaddingException
    *               If the implementing subclass detects bad padding while decrypting.
    * @return The result of {@link #implProcessData(byte[], int, int)}.
    */
   @Override
   protected final byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException,
         BadPaddingException {
      SecurityEngine.assertCryptoOperationsAllowed();
      // The returned array belongs to the caller and is not wiped here, unlike the output-buffer
      // variant.
      byte[] finishedBytes = finishData(input, inputOffset, inputLen);

      return finishedBytes;
   }

   /**
    * Processes the buffered input together with the given input, stores the result in the output buffer and
    * resets the buffer. The temporary result is wiped afterwards.
    *
    * @param input
    *           The input buffer.
    * @param inputOffset
    *           The offset in input where the input should start.
    * @param inputLen
    *           The input length.
    * @param output
    *           The buffer for the result.
    * @param outputOffset
    *           The offset in output where the result should be stored.
    * @exception ShortBufferException
    *               If the given output buffer is too small to hold the result.
    * @exception IllegalBlockSizeException
    *               If the implementing subclass rejects the input length.
    * @exception BadPaddingException
    *               If the implementing subclass detects bad padding while decrypting.
    * @return The number of bytes stored in output (0 if there was no result).
    */
   @Override
   protected final int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
         throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
      SecurityEngine.assertCryptoOperationsAllowed();
      // The buffered input is kept, so it can be restored if the output is too short.
      byte[] saved = (bufferedLength > 0) ? Arrays.copyOf(buffer, bufferedLength) : null;
      byte[] finishedBytes = finishData(input, inputOffset, inputLen);
      // A null result from the subclass is reported as zero bytes written, and nothing is copied.
      if (finishedBytes == null) {
         if (saved != null) SecureUtils.wipe(saved);
         return 0;
      }
      try {
         System.arraycopy(finishedBytes, 0, output, outputOffset, finishedBytes.length);
         return finishedBytes.length;
      } // end try
      catch (IndexOutOfBoundsException e) {
         // The buffered input is restored, so the call can be repeated with a larger output.
         if (saved != null) {
            System.arraycopy(saved, 0, buffer, 0, saved.length);
            bufferedLength = saved.length;
         }
         // System.arraycopy signals a short output array with IndexOutOfBoundsException; it is
         // mapped to the exception the Cipher contract expects.
         throw new ShortBufferException("Output buffer must be (at least) " + finishedBytes.length + " bytes long");
      }
      finally {
         // Runs on both success and failure, so the temporary result never outlives this call.
         SecureUtils.wipe(finishedBytes);
         if (saved != null) SecureUtils.wipe(saved);
      }
   }

   // Processes the buffered input (if any) together with the given input, then wipes and resets the buffer.
   private byte[] finishData(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException,
         BadPaddingException {
      // Stays null if the subclass throws; the finally block still runs.
      byte[] encryptedData = null;
      try {
         // Without buffered input the given input is processed directly.
         if (bufferedLength == 0) encryptedData = implProcessData(input, inputOffset, inputLen);
         else {
            if (bufferedLength + inputLen > buffer.length)
               throw new IllegalBlockSizeException("Input is too long for this cipher");
            // Append the input bytes to the buffered input.
            CryptoUtils.arraycopy(input, inputOffset, buffer, bufferedLength, inputLen);
            // Process the buffer, which now holds the buffered input followed by the new input.
            encryptedData = implProcessData(buffer, 0, bufferedLength + inputLen);
         }
      } // end try
      finally {
         // Clear the buffer.
         SecureUtils.wipe(buffer);
         // Reset in finally, so a failed doFinal still leaves the cipher initialized with an empty
         // buffer, ready for a new operation.
         bufferedLength = 0;
      }
      // May be null if the subclass returns null; the output-buffer doFinal treats that as zero
      // bytes.
      return encryptedData;
   }

   /**
    * Wrap a key.
    *
    * @param key
    *           The key to be wrapped.
    * @return The wrapped key.
    * @exception InvalidKeyException
    *               If it is impossible or unsafe to wrap the key with the the cipher.
    */
   @Override
   protected final byte[] engineWrap(Key key) throws InvalidKeyException {
      // Reject null wrap key
      if (key == null) throw new IllegalArgumentException("'key' cannot be null");

      // Get the byte encoding for the key to wrap
      byte[] wrappedKeyBytes;
      try {
         // The key's own encoding is what gets encrypted, so unwrap must rebuild the key from the
         // same format.
         wrappedKeyBytes = key.getEncoded();
      } // end try
      catch (Exception e) {
         throw new InvalidKeyException("Unable to convert the key being wrapped to encoded representation: "
               + e.toString());
      } // end catch
      if (wrappedKeyBytes == null)
         throw new InvalidKeyException("Unable to convert the key being wrapped to encoded representation");

      // Wrap the key bytes
      try {
         // Uses the array-returning doFinal, so the wrapped bytes are not wiped here and go
         // straight to the caller.
         return engineDoFinal(wrappedKeyBytes, 0, wrappedKeyBytes.length);
      } // end try
      catch (BadPaddingException bpe) {
         // Padding errors come from decryption; wrapping encrypts, so this case is treated as
         // unexpected.
         throw new RuntimeException(
               "Logic Error: During key wrapping a padding problem occurred that should not have");
      } // end catch
      catch (IllegalBlockSizeException ibse) {
         // The key is too big to be wrapped by this wrapping key
         throw new InvalidKeyException(
               "The key being wrapped is too large; it cannot be wrapped "
                     + "using the key that the cipher was initialized with, a larger (stronger)"
                     + " wrapping key is required");
      } // end catch
   }

   /**
    * Unwrap a key.
    *
    * @param wrappedKey
    *           The wrapped key to unwrap.
    * @param wrappedKeyAlgorithm
    *           The wrapped key's algorithm.
    * @param wrappedKeyType
    *           Type of the wrapped key (one of: SECRET_KEY, PRIVATE_KEY, or PUBLIC_KEY).
    * @return The unwrapped cryptographic key
    * @exception InvalidKeyException
    *               If the wrapped key can not be unwrapped to a Key object (incorrectly formatted bytes)
    * @exception NoSuchAlgorithmException
    *               If no KeyFactory is available for the wrapped key's algorithm
    */
   @Override
   protected final Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
         throws InvalidKeyException, NoSuchAlgorithmException {

      // Reject null key or algorithm
      if (wrappedKey == null) throw new IllegalArgumentException("'wrappedKey' cannot be null");
      // Checked before any processing, so a null argument leaves any buffered input untouched.
      if (wrappedKeyAlgorithm == null)
         throw new IllegalArgumentException("'wrappedKeyAlgorithm' cannot be null");

      // Unwrap the key material
      byte[] unwrappedKeyMaterial = null;
      try {
         // Any failure here, including bad padding or an illegal length, is reported as an
         // InvalidKeyException.
         unwrappedKeyMaterial = engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } // end try
      catch (GeneralSecurityException gse) {
         // Assume this exception means that the wrapped key was a bad wrapped key.
         throw new InvalidKeyException("The wrapped key could not be unwrapped; it does not "
               + "represent a valid wrapped key (encrypted key): " + gse.toString());
      } // end catch

      // Create a Key (of the correct type/format) from the unwrapped key material
      // SECRET_KEY (no KeyFactory support here).
      if (wrappedKeyType == Cipher.SECRET_KEY) return new SecretKeySpec(unwrappedKeyMaterial, wrappedKeyAlgorithm);

      // Looked up before the type is examined, so an algorithm without a KeyFactory raises
      // NoSuchAlgorithmException even for an unknown key type.
      KeyFactory kf = SecureUtils.getKeyFactory(wrappedKeyAlgorithm);
      try {
         switch (wrappedKeyType) {
            // PRIVATE_KEY (KeyFactory support).
            case Cipher.PRIVATE_KEY: {
               // Private keys are expected in PKCS#8 encoding.
               PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(unwrappedKeyMaterial);
               return kf.generatePrivate(priKeySpec);
            }
            // PUBLIC_KEY (KeyFactory support).
            case Cipher.PUBLIC_KEY: {
               // Public keys are expected in X.509 SubjectPublicKeyInfo encoding.
               X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(unwrappedKeyMaterial);
               return kf.generatePublic(pubKeySpec);
            }
            // Non-standard wrapped key type
            default: {
               // Thrown as InvalidKeySpecException so the catch below turns it into
               // InvalidKeyException like other format errors.
               throw new InvalidKeySpecException("Unknown encoded key format: " + wrappedKeyType);
            }
         } // end switch
      } // end try
      catch (InvalidKeySpecException ikse) {
         // Only the message text of the cause is kept.
         throw new InvalidKeyException(
               "The unwrapped key does not represent a known encoded key format: " + ikse.toString());
      } // end catch
   }

   // ====================================================================================================
   // ====================================================================================================
   // Abstract Methods (must be implemented by subclasses)
   // ====================================================================================================
   // ====================================================================================================

   /**
    * Initializes the implementing subclass for a cipher operation and returns the size of the internal buffer it
    * needs for the input of one operation.
    *
    * @param opmode
    *           One of the Cipher mode constants.
    * @param key
    *           <B>(Non-Null)</B> The key to use to initialize the Cipher object.
    * @param algorithmParams
    *           <B>(Null Permitted)</B> The algorithm parameters, if the cipher was initialized with them.
    * @param algorithmParamSpec
    *           <B>(Null Permitted)</B> The algorithm parameter spec, if the cipher was initialized with one.
    * @exception InvalidKeyException If the key is inappropriate for initializing the cipher for operating mode.
    * @exception InvalidAlgorithmParameterException If the algorithm parameters are inappropriate for this cipher.
    * @return The number of bytes the internal input buffer must hold.
    */
   protected abstract int implInit(int opmode, Key key, AlgorithmParameters algorithmParams,
         AlgorithmParameterSpec algorithmParamSpec) throws InvalidKeyException, InvalidAlgorithmParameterException;

   /**
    * Processes the complete input of one cipher operation and returns the result.
    *
    * @param inputBuffer
    *           The input buffer.
    * @param offset
    *           The offset in the input array where the input starts.
    * @param inputLen
    *           The input length in bytes.
    * @exception IllegalBlockSizeException
    *               If the input length is not acceptable to the cipher.
    * @exception BadPaddingException
    *               If the cipher is decrypting and the padding is bad.
    * @return The processed data.
    */
   protected abstract byte[] implProcessData(byte[] inputBuffer, int offset, int inputLen)
         throws IllegalBlockSizeException, BadPaddingException;

   /**
    * Returns the output length for the given total input length.
    *
    * @param inputLen
    *           The total input length (non-negative).
    * @return The length for the output of the cipher operation.
    */
   protected abstract int implGetOutputSize(int inputLen);

   // ====================================================================================================
   // ====================================================================================================
   // Concrete Methods
   // ====================================================================================================
   // ====================================================================================================

   /**
    * Returns the PRNG supplied at initialization, or else a lazily created default PRNG.
    */
   protected final SecureRandom getPrng() {
      // A PRNG supplied at initialization always takes precedence. It is replaced on every init,
      // and a null init argument brings back the default.
      if (random != null) return random; // user supplied...

      // Created at most once per instance and then reused across operations.
      if (defaultRandom == null) defaultRandom = Entrust.getDefaultSecureRandomInstance();

      return defaultRandom;
   }
}
