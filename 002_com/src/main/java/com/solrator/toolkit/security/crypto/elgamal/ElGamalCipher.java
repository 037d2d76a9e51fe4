package com.solrator.toolkit.security.crypto.elgamal;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.math.BigInteger;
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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>This class implements <i>ElGamal</i> asymmetric encryption and decryption
 * where the plaintext is formatted with PKCS #1 block type 02 padding before
 * encryption and the padding is checked and removed after decryption.</p>
 *
 * <p>Only the mode "{@code None}" and the padding "{@code PKCS1Padding}" are
 * supported. Encryption and key wrapping require an ElGamal (Diffie-Hellman)
 * public key; decryption and unwrapping require the matching private key.</p>
 *
 * <p>The plaintext cannot be longer than k-11 bytes, where k is the length of
 * the prime modulus in bytes. The ciphertext is always 2k bytes long.</p>
 *
 * @see javax.crypto.Cipher
 */
public final class ElGamalCipher extends CipherSpi {

    private boolean encrypting;    // If 'true' then we are doing encryption, else decryption
    private byte[] buffer;         // Buffer for storing data before encrypting/decrypting
    private int bufferedCount;     // Number of buffered bytes
    private SecureRandom random;   // Secure random number generator (from init call)
    private SecureRandom defaultRandom;
    private BigInteger modulus;   // Prime modulus p
    private BigInteger generator;   // Base generator g
    private BigInteger privateValue;  // Private value x (decryption)
    private BigInteger publicValue; // Public value y = g^x mod p (encryption)

    private int modulusSize;     // ElGamal modulus size in bytes

    /**
     * Constructs the instance.
     */
    public ElGamalCipher() {
    }

    /**
     * <p>This implementation expects {@code mode} to be the string "{@code
     * None}" representing no mode of operation.</p>
     *
     * @param mode The mode of operation name, expected to be the string "{@code
     *             None}".
     * @exception NoSuchAlgorithmException If {@code mode} is not the string "{@code
     *                                     None}".
     */
    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
        String md = "None";
        // The mode name is compared case-insensitively, so "NONE" and "none" are both accepted.
        if (!md.equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException(
                    "Unsupported mode of operation '" + mode
                    + "'; Supported modes of operation ['" + md + "']");
        }
    }

    /**
     * <p>This implementation expects {@code padding} to be the string
     * "{@code PKCS1Padding}" representing the ElGamal compatible PKCS#1
     * padding.</p>
     *
     * @param padding The name of the padding type, expected to be the string "
     *                {@code PKCS1Padding}".
     * @exception NoSuchPaddingException If {@code padding} is not the string
     *                                   "{@code PKCS1Padding}".
     */
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        String paddingType = "PKCS1Padding";
        // Case-insensitive, like the mode check.
        if (!paddingType.equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException("Unsupported padding '" + padding
                    + "'; Supported padding types ['" + paddingType + "']");
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Since this asymmetric encryption and decryption algorithm conveys no
     * parameters this method returns a value of {@code null}.</p>
     */
    protected AlgorithmParameters engineGetParameters() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Since this asymmetric encryption and decryption algorithm is not
     * parameterized this method returns a value of {@code null}.</p>
     */
    protected byte[] engineGetIV() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Since this asymmetric encryption and decryption algorithm is not a
     * block cipher as such this method returns a value of {@code 0}.</p>
     */
    protected int engineGetBlockSize() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return 0;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The output size is independent of the contents of the input:
     * <pre>
     * for encryption: modulus size (in  bytes) * 2
     * for decryption: modulus size minus 11 (in bytes)
     * </pre>
     * If the buffered input plus {@code inputLen} is not acceptable for the
     * current operation then {@code 0} is returned.</p>
     *
     * @param inputLen The length of the input (in bytes), must be a non-negative
     *                 value.
     * @return The maximum bytelength of the output that would be generated if
     *         {@code inputLen} bytes of data are provided.
     */
    protected int engineGetOutputSize(int inputLen) {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (inputLen < 0) {
            throw new IllegalArgumentException(
                    "'inputLen' cannot be a negative number");
        }
        return computeOutputSize(inputLen);
    }

    /**
     * Size rule shared by both engineDoFinal forms; buffered bytes count toward the limit. It
     * returns 0 instead of throwing so the real size error comes later from processBlock. For k =
     * 128: encryption gives 256 while input plus buffered is at most 117, and decryption gives 117
     * only when the total is exactly 256.
     */
    private int computeOutputSize(int inputLen) {
        int requestLen = inputLen + bufferedCount;
        int outputLen;
        if (encrypting) {
            if (requestLen > modulusSize - 11) {
                return 0;
            }
            outputLen = modulusSize << 1; // == 2 * modulusSize
        } else {
            if (requestLen != (modulusSize << 1)) {
                return 0;
            }
            // This is an upper bound; the recovered message may be shorter, and engineDoFinal
            // trims to what was written.
            outputLen = modulusSize - 11;
        }
        return outputLen;
    }

    /**
     * Returns the key size of the given key object.
     *
     * @param key The validly formed ElGamal key (public or private) from which
     *            the key size may be queried.
     * @return the key size (in bits) of the input key object.
     * @exception InvalidKeyException if {@code key} is {@code null} or is not an
     *                                ElGamal (Diffie-Hellman) key.
     */
    protected int engineGetKeySize(Key key)
            throws InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (key == null) {
            throw new InvalidKeyException("The key cannot be null");
        }
        if (key instanceof DHKey) {
            // This is the bit length of p, while modulusSize holds the byte length.
            return ((DHKey) key).getParams().getP().
                    bitLength();
        }
        throw new InvalidKeyException ("The ElGamal asymmetric cipher only operates " +
                "with ElGamal (Diffie-Hellman) keys (Expected: instance of" +
                DHKey.class.getName() + ", Actual: " +
                key.getClass().getName() + ")");
    }

    /**
     * Initialises the instance to operate in either the encryption or the
     * decryption mode with a supplied explicit randomness source. The randomness
     * source is used when encrypting data for the padding bytes and the random
     * <code>r</code> parameter that is incorporated into the ciphertext.
     *
     * @param opmode A constant indicating the intended operation for this {@code
     *               Cipher}; {@code Cipher.ENCRYPT_MODE} and {@code
     *               Cipher.WRAP_MODE} use a public key, all other modes a
     *               private key.
     * @param key    The ElGamal key for encryption or decryption.
     * @param random The source of randomness used when encrypting. A value of
     *               {@code null} means a default source is used.
     * @exception InvalidKeyException Thrown if {@code key} is {@code null}, is
     *                                not the kind of ElGamal key required by {@code opmode}, or
     *                                has unacceptable parameters.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        initKey(opmode, key, random);
    }

    /**
     * Initialises the instance to operate in either the encryption or the
     * decryption mode with a supplied explicit randomness source.
     *
     * @param opmode   A constant indicating the intended operation for this
     *                 {@code Cipher}.
     * @param key      The ElGamal key for encryption or decryption.
     * @param def      If non-{@code null} then this parameter is not used for the
     *                 ElGamal algorithm and an exception is thrown.
     * @param random   The source of randomness used when encrypting. A value of
     *                 {@code null} means a default source is used.
     * @exception InvalidAlgorithmParameterException Thrown if {@code def} is
     *                                               non-{@code null}.
     */
    protected void engineInit(int opmode, Key key,
            AlgorithmParameters def,
            SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (def != null) {
            throw new InvalidAlgorithmParameterException(
                    "Algorithm parameters are not used with this cipher");
        }
        initKey(opmode, key, random);
    }

    /**
     * Initialises this instance while using an algorithm parameter instance.
     *
     * @param opmode A constant indicating the intended operation for this
     *               {@code Cipher}.
     * @param key    The ElGamal key for encryption or decryption.
     * @param spec   If non-{@code null} then this parameter is not used for the
     *               ElGamal algorithm and an exception is thrown.
     * @param random The source of randomness used when encrypting. A value of
     *               {@code null} means a default source is used.
     * @exception InvalidAlgorithmParameterException If {@code spec} is
     *                                               non-{@code null}.
     */
    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec spec,
            SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (spec != null) {
            throw new InvalidAlgorithmParameterException(
                    "Algorithm parameters are not used with this cipher");
        }
        initKey(opmode, key, random);
    }

    private void initKey(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // Check if key is null
        if (key == null) {
            throw new InvalidKeyException("The key cannot be null");
        }

        // Encryption and key wrapping use the public key, all other modes
        // use the private key
        int bufferSize = 0;
        // Every other opmode, including DECRYPT_MODE, UNWRAP_MODE and unrecognised values, takes
        // the private-key path.
        if (opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode
                == javax.crypto.Cipher.WRAP_MODE) {
            encrypting = true;

            DHPublicKey dhPublic;
            try {
                dhPublic = (DHPublicKey) key;
            } catch (ClassCastException e) {
                throw new InvalidKeyException("When initializing for " +
                        "encryption or key-wrapping an ElGamal " +
                        "(Diffie-Hellman) public key is required " +
                        "(Expected: instance of " +
                        DHPublicKey.class.getName() + ", Actual: " +
                        key.getClass().getName() + ")");
            }

            modulus = dhPublic.getParams().getP();
            // modulusSize is the byte length of p's magnitude, the k used by every size rule. The
            // minimum of 64 below is 512 bits.
            modulusSize = CryptoUtils.getMagnitudeSize(modulus);
            generator = dhPublic.getParams().getG();
            publicValue = dhPublic.getY();

            // Require a modulus of at least 512 bits
            if (modulusSize < 64) {
                throw new InvalidKeyException("The prime modulus must be " +
                        "at least 512-bits in length (1024-bits is " +
                        "recommended)");
            }

            // Reject generators that would make the encryption predictable
            if (generator.equals(BigInteger.ONE)) {
                throw new InvalidKeyException("The base generator cannot be " +
                        "equal to 1 (message would be encrypted with a " +
                        "predictable value and thus easy to decrypt)");
            }

            if (generator.equals(modulus.subtract(BigInteger.ONE))) {
                throw new InvalidKeyException("The base generator cannot be " +
                        "equal to p - 1 (message would be encrypted with a " +
                        "predictable value and thus easy to decrypt)");
            }

            if (generator.signum() == -1) {
                throw new InvalidKeyException("The public value "
                        + "must be a positive integer");
            }

            // k bytes is enough for the largest plaintext of k-11 bytes plus nothing more.
            bufferSize = modulusSize;
        } else {
            encrypting = false;

            DHPrivateKey dhPrivate;
            try {
                dhPrivate = (DHPrivateKey) key;
            } catch (ClassCastException e) {
                throw new InvalidKeyException("When initializing for " +
                        "encryption or key-wrapping an ElGamal " +
                        "(Diffie-Hellman) private key is required " +
                        "(Expected: instance of" +
                        DHPrivateKey.class.getName() + ", Actual: " +
                        key.getClass().getName() + ")");
            }

            modulus = dhPrivate.getParams().getP();
            modulusSize = CryptoUtils.getMagnitudeSize(modulus);
            generator = dhPrivate.getParams().getG();
            privateValue = dhPrivate.getX();

            if (generator.signum() == -1) {
                throw new InvalidKeyException("The private value "
                        + "must be a positive integer");
            }

            // Decryption buffers the whole ciphertext of two k-byte integers.
            bufferSize = modulusSize << 1; // == modulusSize * 2
        }

        if (modulus.signum() == -1) {
            throw new InvalidKeyException("The prime modulus "
                    + "must be a positive integer");
        }

        if (generator.signum() == -1) {
            throw new InvalidKeyException("The base generator "
                    + "must be a positive integer");
        }

        // Reuse the existing buffer when it is already large enough
        if (buffer == null || buffer.length < bufferSize) {
            // A buffer from an earlier, larger setup is kept, so buffer.length can exceed
            // bufferSize.
            buffer = new byte[bufferSize];
        }
        // Re-initialising discards any input buffered before. A null random is kept as is;
        // getRandom then supplies the default source.
        bufferedCount = 0;

        // Finally, remember the random object to use for the ongoing operation
        this.random = random;
    }

    /**
     * <p>ElGamal input must be processed by {@code engineDoFinal()} in its
     * entirety but this method allows a caller to provide partial input which
     * will be buffered awaiting completion.</p>
     *
     * @param input       The plaintext for encryption or ciphertext for
     *                    decryption, never {@code null}.
     * @param inputOffset The offset within the input bytes of where to start processing.
     * @param inputLen    The length (in bytes) of data to process within the given input
     *                    bytes.
     * @return Always a value of {@code null} since this method does not generate
     *         any output.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        SecurityEngine.assertCryptoOperationsAllowed();
        bufferInput(input, inputOffset, inputLen);
        return null;
    }

    /**
     * <p>This methods always returns the value {@code 0} since no output could
     * be generated.</p>
     *
     * @param input        The plaintext for encryption or ciphertext for
     *                     decryption, never {@code null}.
     * @param inputOffset  The offset within the input bytes of where to start processing.
     * @param inputLen     The length (in bytes) of data to process within the given input
     *                     bytes.
     * @param output       The output buffer (unused).
     * @param outputOffset The offset within the output bytes (unused).
     * @return Always a value of {@code 0}
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) {
        SecurityEngine.assertCryptoOperationsAllowed();
        bufferInput(input, inputOffset, inputLen);
        return 0;
    }

    /**
     * Locally buffers the input. Input that would make the buffered data longer
     * than the buffer is not copied, but it is still counted, so that the
     * subsequent processing fails.
     *
     * @param input       The input data to be incorporated into the local buffer.
     * @param inputOffset The location within the input to start buffering data.
     * @param inputLen    The number of bytes to read from the input.
     */
    private void bufferInput(byte[] input, int inputOffset, int inputLen) {
        // The test is against the actual buffer length, which may be larger than this mode needs.
        if (inputLen + bufferedCount <= buffer.length) {
            CryptoUtils.arraycopy(input, inputOffset, buffer, bufferedCount,
                    inputLen);
        }
        bufferedCount += inputLen;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws BadPaddingException, IllegalBlockSizeException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // For decryption the array is sized to the k-11 upper bound. For k = 128 a 16-byte message
        // fills 16 of 117 bytes, so a 16-byte copy is returned and the larger array is wiped. For
        // an unacceptable length the array is empty and processBlock throws.
        int outputSize = computeOutputSize(inputLen);
        byte[] output = new byte[outputSize];
        int written = processBlock(input, inputOffset, inputLen, output, 0);
        // Encryption always writes exactly 2k bytes, so its array is returned as is.
        if (outputSize == written) {
            return output;
        }

        // Return only the bytes actually written and wipe the larger array
        byte[] result = new byte[written];
        CryptoUtils.arraycopy(output, 0, result, 0, written);
        SecureUtils.wipe(output);
        return result;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset)
            throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        SecurityEngine.assertCryptoOperationsAllowed();
        int outputSize = computeOutputSize(inputLen);
        // When the computed size is 0 the length is already invalid, so the buffer check is
        // skipped and processBlock reports the size error.
        if (outputSize > 0 && (output == null || outputSize > output.length - outputOffset)) {
            throw new ShortBufferException("Output buffer must be (at least) "
                    + outputSize + " bytes long");
        }
        return processBlock(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Processes the buffered data together with the given input as one block.
     * Afterwards the buffer is wiped and emptied so that the instance can be
     * used to process another block immediately. <p> For encryption the data
     * is formatted into a single block with a byte which indicates what it is
     * for, then some random nonzero pad bytes, then a 0, then the data. This is
     * called block type 02 in PKCS #1. The encryption algorithm is: </p>
     * <pre>
     * C = g^r mod p
     * D = (y^r . m) mod p
     * </pre>
     * <p>Where <code>m</code> is the encoded plaintext, <code>C</code> and
     * <code>D</code> are the two integers in the encrypted ciphertext
     * representation, <code>g</code> and <code>p</code> are from the ElGamal
     * key, <code>r</code> is random, <code>x</code> is the private value, and
     * <code>y</code> is the public value. </p>
     * <pre>
     * The decryption algorithm is:
     * s = C^-x . mod p
     * m = (D . s) mod p
     * </pre>
     *
     * @param input       The input data to be processed.
     * @param inputOffset The location within the input to start reading data.
     * @param inputLen    The number of bytes to read from the input.
     * @param output      The output buffer for writing any resulting data.
     * @param outputOffset The location within the output buffer to start the
     *                    writing.
     * @return The number of bytes written.
     * @exception BadPaddingException    If there is an problem with the padding.
     * @exception IllegalBlockSizeException If the data is not exactly twice the
     *                                      modulus size for decryption or is more than the modulus
     *                                      size less 11 bytes for encryption.
     */
    private int processBlock(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset)
            throws BadPaddingException, IllegalBlockSizeException {
        // The finally block wipes the buffer and resets the count even when an exception is
        // thrown. The next call therefore starts a fresh block without re-initialising.
        try {
            if (bufferedCount + inputLen > buffer.length) {
                throw new IllegalBlockSizeException(
                        "Invalid input, the input is too large for the current operation");
            }
            if (encrypting) {
                // With nothing buffered, the caller's array is processed in place without a copy.
                if (bufferedCount == 0) {
                    // No buffered data
                    return encryptBlock(input, inputOffset, inputLen, output,
                            outputOffset);
                } else // Append new stuff to the buffer
                {
                    // The new input is appended after the buffered bytes so the whole block is
                    // processed as one contiguous range.
                    CryptoUtils.arraycopy(input, inputOffset, buffer,
                            bufferedCount, inputLen);
                    return encryptBlock(buffer, 0, bufferedCount + inputLen,
                            output, outputOffset);
                }
            } else {
                if (bufferedCount == 0) {
                    // No buffered data
                    return decryptBlock(input, inputOffset, inputLen, output,
                            outputOffset);
                } else // Append new stuff to the buffer
                {
                    CryptoUtils.arraycopy(input, inputOffset, buffer,
                            bufferedCount, inputLen);
                    return decryptBlock(buffer, 0, bufferedCount + inputLen,
                            output, outputOffset);
                }
            }
        } finally {
            // Wipe out the buffer
            SecureUtils.wipe(buffer);

            // Make us appear as if we had never been used
            bufferedCount = 0;
        }
    }

    /**
     * Encrypts the encoded form of the given key using the same encryption
     * operation as implemented by {@code engineDoFinal()}. The key can be
     * recovered with {@code engineUnwrap()} of an instance initialized with
     * the recipient's private key.
     *
     * @param key The key to be encoded then encrypted.
     * @return The encrypted data, twice the modulus size (in bytes) long.
     * @exception InvalidKeyException If the key cannot be encoded or is too
     *                                large to be wrapped with the key this cipher was initialized
     *                                with.
     * @exception IllegalArgumentException If {@code key} is {@code null}.
     */
    protected byte[] engineWrap(Key key)
            throws InvalidKeyException {
        if (key == null) {
            throw new IllegalArgumentException("'key' cannot be null");
        }

        // Convert the key to an array of bytes
        byte[] b;
        try {
            b = key.getEncoded();
        } catch (Exception e) {
            throw new InvalidKeyException("Unable to convert the key being " +
                    "wrapped to encoded representation: " + e.toString());
        }
        if (b == null) {
            throw new InvalidKeyException("Unable to convert the key being " +
                    "wrapped to encoded representation");
        }

        // Encrypt the byte payload
        try {
            // Wrapping goes through the encryption path, so it needs an instance set up for
            // ENCRYPT_MODE or WRAP_MODE. The encoded key is limited to k-11 bytes, for example 117
            // bytes for k = 128.
            return engineDoFinal(b, 0, b.length);
        } catch (BadPaddingException e) {
            // Encryption never checks padding, so this exception cannot come from the encrypt
            // path.
            throw new RuntimeException("Logic Error: During key wrapping a " +
                    "padding problem occurred that should not have");
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException("The key being wrapped is too large; " +
                    "it cannot be wrapped using the key that the cipher was initialized " +
                    "with, a larger (stronger) wrapping key is required");
        }
    }

    /**
     * Decrypts, then decodes, the given wrapped key and returns the unwrapped
     * key to the caller. Secret keys are returned as raw key bytes, private
     * keys are decoded from PKCS #8 and public keys from X.509 encoding.
     *
     * @param wrappedKey          The data to be unwrapped.
     * @param wrappedKeyAlgorithm The algorithm associated with the key
     *                            being unwrapped.
     * @param wrappedKeyType      One of {@code #SECRET_KEY}, {@code #PRIVATE_KEY} or
     *                            {@code #PUBLIC_KEY}.
     * @return The decoded key blob in its unwrapped form as a {@code Key} object.
     * @exception InvalidKeyException If {@code wrappedKey} cannot be decrypted
     *                                or the result does not represent a known encoded key format.
     * @exception IllegalArgumentException Thrown if {@code wrappedKey} is {@code
     *                                     null} or {@code wrappedKeyAlgorithm} is {@code null} .
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (wrappedKey == null) {
            throw new IllegalArgumentException(
                    "'wrappedKey' cannot be null");
        }
        if (wrappedKeyAlgorithm == null) {
            throw new IllegalArgumentException(
                    "'wrappedKeyAlgorithm' cannot be null");
        }

        // Decrypt the wrapped key, throw an InvalidKeyException if it does not
        // correspond to a valid encrypted block
        byte[] rawWrappedKey = null;
        try {
            // Any failure here, whether a wrong size or bad padding, is reported as an invalid
            // wrapped key.
            rawWrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("The wrapped key could not be " +
                    "unwrapped; it does not represent a valid wrapped key (encrypted key): " + e.toString());
        }

        // See if they want a secret key
        if (wrappedKeyType == javax.crypto.Cipher.SECRET_KEY) {
            // Secret keys are returned from the raw bytes without consulting a key factory.
            return new SecretKeySpec(rawWrappedKey, wrappedKeyAlgorithm);
        }

        // See about creating a public or private key
        KeyFactory keyFact;
        keyFact = SecureUtils.getKeyFactory(wrappedKeyAlgorithm);

        // Build up the key representation from incoming raw bytes
        try {
            if (wrappedKeyType == javax.crypto.Cipher.PRIVATE_KEY) {
                return keyFact.generatePrivate(
                        new PKCS8EncodedKeySpec(rawWrappedKey));
            } else if (wrappedKeyType == javax.crypto.Cipher.PUBLIC_KEY) {
                return keyFact.generatePublic(
                        new X509EncodedKeySpec(rawWrappedKey));
            } else {
                // Any type other than SECRET_KEY, PRIVATE_KEY or PUBLIC_KEY ends up as
                // InvalidKeyException through the catch below.
                throw new InvalidKeySpecException("Unknown encoded key " +
                        "format: " + wrappedKeyType);
            }
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException("The unwrapped key does not " +
                    "represent a known encoded key format: " + e.toString());
        }
    }

    private SecureRandom getRandom() {
        // An explicit source from init always wins. The default source is fetched only on first
        // need and then reused across later inits.
        if (random != null) {
            return random;
        }
        if (defaultRandom == null) {
            defaultRandom = Entrust.getDefaultSecureRandomInstance();
        }
        return defaultRandom;
    }

    /**
     * Pads the input as PKCS #1 block type 02 and encrypts it, writing C then D into 2k bytes from
     * outputOffset.
     */
    private int encryptBlock(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset)
            throws IllegalBlockSizeException {
        // The 11 bytes are the two header bytes, the zero separator and at least eight padding
        // bytes; k = 128 allows at most 117 plaintext bytes.
        if (inputLen > modulusSize - 11) {
            throw new IllegalBlockSizeException(
                    "Invalid plaintext, the plaintext is too large; for " +
                    "ElGamal encryption, the input cannot be consist of more " +
                    "than k-11 bytes (where k is the length of the prime modulus in bytes)");
        }
        BigInteger m = null;
        {
            // Block type 02 processing
            byte[] padded = new byte[modulusSize];
            // Layout of the k-byte block: 0x00, 0x02, random nonzero bytes at positions 2 to
            // paddingBytesLen-1, 0x00 at paddingBytesLen, then the message. For k = 64 and the
            // maximum 53-byte input, paddingBytesLen is 10, giving 8 pad bytes, the separator at
            // 10 and the message at 11..63. An empty input puts the separator at k-1.
            int paddingBytesLen = modulusSize - 1 - inputLen;
            byte[] randomByte = new byte[1];

            try {
                // The leading zero byte keeps m below 256^(k-1), and p is at least that large
                // because its magnitude is k bytes, so m is always less than p.
                padded[0] = 0;
                padded[1] = 2;

                // Fill the padding with nonzero random bytes
                SecureRandom sr = getRandom();
                int padPos = 2;

                // Draws one byte at a time and discards zeros, so the decrypt side can take the
                // first zero after the padding as the separator.
                while (padPos < paddingBytesLen) {
                    sr.nextBytes(randomByte);
                    if (randomByte[0] != 0) {
                        padded[padPos] = randomByte[0];
                        padPos++;
                    }
                }

                // Zero marker before the message
                padded[paddingBytesLen] = 0;

                // Copy the message across to the padded block
                CryptoUtils.arraycopy(input, inputOffset, padded,
                        paddingBytesLen + 1, inputLen);

                // Signum 1 reads the padded block as an unsigned big-endian integer.
                m = new BigInteger(1, padded);
            } finally {
                randomByte[0] = 0;

                // Ensure the padding blocks buffer is wiped
                SecureUtils.wipe(padded);
            }
        }

        BigInteger C;
        BigInteger D;
        {
            // r is drawn with the bit length of p and redrawn until it lies in 1..p-2.
            BigInteger pMinusOne = modulus.subtract(BigInteger.ONE);
            while (true) {
                BigInteger r = new BigInteger(modulus.bitLength(), getRandom());
                if (r.equals(BigInteger.ZERO) || r.compareTo(pMinusOne) >= 0) {
                    continue;
                }

                C = generator.modPow(r, modulus);
                // A value of 1 for C or for s would leave the message exposed (D = m when s is 1),
                // so a new r is drawn instead.
                if (C.equals(BigInteger.ONE)) {
                    continue;
                }

                BigInteger s = publicValue.modPow(r, modulus);
                if (s.equals(BigInteger.ONE)) {
                    continue;
                }

                D = s.multiply(m).mod(modulus);
                break;
            }
        }

        Arrays.fill(output, outputOffset, outputOffset + (modulusSize << 1), (byte) 0);
        int len = CryptoUtils.getMagnitudeSize(C);
        // toByteArray may add a leading sign byte; copying only the last len bytes skips it. The
        // value is right-aligned within the first k-byte half.
        byte[] magB = C.toByteArray();
        CryptoUtils.arraycopy(magB, magB.length - len, output, modulusSize - len
                + outputOffset, len);
        SecureUtils.wipe(magB);

        len = CryptoUtils.getMagnitudeSize(D);
        magB = D.toByteArray();
        // D is right-aligned in the same way within the second k-byte half, so C and D together
        // always take 2k bytes.
        CryptoUtils.arraycopy(magB, magB.length - len, output, (modulusSize
                + modulusSize - len) + outputOffset, len);
        SecureUtils.wipe(magB);

        // Return number of bytes written (i.e. two modulus size blocks)
        return modulusSize << 1;
    }

    /**
     * Splits the 2k-byte ciphertext into C and D, recovers m, checks the block type 02 padding and
     * copies out the message.
     */
    private int decryptBlock(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset)
            throws IllegalBlockSizeException, BadPaddingException {
        // The ciphertext holds two integers, each exactly modulusSize bytes long
        if (inputLen != (modulusSize << 1)) {
            throw new IllegalBlockSizeException(
                    "Invalid ciphertext, the ciphertext is not the correct size; for " +
                    "ElGamal decryption, the input must be exactly 2k bytes in length (where k is the length of the prime modulus in bytes)");
        }

        BigInteger C;
        BigInteger D;
        {
            // The temp array is reused: the first half of the ciphertext gives C and the second
            // half gives D, both as unsigned values.
            byte[] temp = new byte[modulusSize];
            CryptoUtils.arraycopy(input, inputOffset, temp, 0, modulusSize);
            C = new BigInteger(1, temp);

            CryptoUtils.arraycopy(input, inputOffset + modulusSize, temp, 0,
                    modulusSize);
            D = new BigInteger(1, temp);
        }

        // A negative exponent makes modPow use the modular inverse, so s = (g^r)^-x = (y^r)^-1 and
        // D * s gives back m.
        BigInteger s = C.modPow(privateValue.negate(), modulus);
        // When s equals 1 or p-1, the ciphertext is reported as a padding failure, the same error
        // as a malformed block.
        if (s.equals(BigInteger.ONE) || s.equals(modulus.subtract(BigInteger.ONE)))
        {
            throw new BadPaddingException("Invalid PKCS-1 block type 02 padding");
        }
        BigInteger m = D.multiply(s).mod(modulus);

        // The leading zero byte of a valid block is dropped from the magnitude, so a valid block
        // has length k-1 and starts with 0x02.
        byte[] magM = CryptoUtils.getMagnitude(m);

        // Strip padding
        int len = magM.length;
        try {
            int mStart = -1;
            {
                // A length of k means the top byte is nonzero, so the block cannot start with the
                // required zero byte.
                if (len == modulusSize) {
                    throw new BadPaddingException(
                            "Invalid PKCS-1 block type 02 padding");
                }
                if (len < modulusSize - 1) {
                    throw new BadPaddingException(
                            "Invalid PKCS-1 block type 02 padding");
                }
                if (magM[0] != 0x02) {
                    throw new BadPaddingException(
                            "Invalid PKCS-1 block type 02 padding");
                }

                // At least eight nonzero padding bytes
                int zPos;
                // Positions 1 to 8 must all be nonzero, which enforces the eight-byte padding
                // minimum. The length check above guarantees these indexes exist, because k-1 is
                // at least 63.
                for (zPos = 1; zPos < 9; zPos++) {
                    if (magM[zPos] == 0x00) {
                        throw new BadPaddingException(
                                "Invalid PKCS-1 block type 02 padding");
                    }
                }
                // The message starts after the zero separator
                while (zPos < len) {
                    // Padding bytes are never zero, so the first zero marks the separator; the
                    // message itself may contain zeros.
                    if (magM[zPos] == 0x00) {
                        mStart = zPos + 1;
                        break;
                    }
                    zPos++;
                }

                if (mStart == -1) {
                    throw new BadPaddingException(
                            "Invalid PKCS-1 block type 02 padding");
                }
            }

            // Copy the sliced msg into the caller's buffer and return size
            len -= mStart;
            // For k = 64 with a separator at index 20 in the 63-byte block, mStart is 21 and 42
            // message bytes are copied.
            CryptoUtils.arraycopy(magM, mStart, output, outputOffset, len);
        } finally {
            // The decrypted block holds the padding and message, so it is wiped whether or not the
            // padding checks pass.
            SecureUtils.wipe(magM);
        }

        // The result can be 0 when the separator is the last byte.
        return len;
    }
}
