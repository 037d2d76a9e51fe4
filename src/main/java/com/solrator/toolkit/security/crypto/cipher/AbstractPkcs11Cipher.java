package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.credentials.TokenSymmetricKey;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.SymmetricKeyType;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base class for PKCS#11 symmetric cipher implementations.
 */
abstract class AbstractPkcs11Cipher extends CipherEngine {

    /**
     * Compared with the code taken from the end of a token error message. With padding in use, a
     * final decryption step failing with this code is reported as BadPaddingException.
     */
    private static final String INVALID_DATA_CODE = "CKR_DATA_INVALID";

/**
 * A symmetric block mode of operation.
 */
    BlockMode mode;

/**
 * A block padding mode.
 */
    PaddingMode padding;

    /**
     * Fixed at construction. init rejects any key whose type differs.
     */
    private SymmetricKeyType keyType;

// The initialization vector, if any, specified during engine initialization or automatically generated.
    byte[] iv;

// The PKCS#11 key that will be used during the current or next crypto operation (if any).
    private TokenSymmetricKey key;

// Handle to the temporary session of the crypto operation in progress. Set to null if a crypto operation is not in
// progress.
    private Long sessionHandle;
    private TokenSymmetricKey sessionKey;
    private JNIPKCS11 sessionPkcs11;

// If a update or doFinal method was called this field will have a non-null value that represents the PKCS#11 instance
// to call to complete the crypto operation. In any other case it is null. If this field is non-null then the field
// 'sessionHandle' must also be non-null.
    private JNIPKCS11 pkcs11;

// Total bytes of input and output during the current encrypt/decrypt operation.
    private long totalInput, totalOutput;


// Returns the error identifier inside an exception that was thrown because a PKCS#11 method was unsuccessful. E.g. if
// the exception message is "C_Encrypt is unsuccessful, CKR_DATA_INVALID" the error identifier is "CKR_DATA_INVALID".
    private static String extractErrorCode(UserFatalException e) {
        String msg = e.getMessage();
        // The code is taken from the last "CKR_" to the end of the message, so any text after it
        // makes the equality check in processFinal fail. A message without "CKR_" yields "".
        int index = msg.lastIndexOf("CKR_");

        return index < 0 ? "" : msg.substring(index);
    }

/**
 * Creates a new cipher of the given type.
 *
 * @param blockSize  This cipher's block size. Must be a positive value.
 *
 * @param keyType  The key type this cipher is for. This will effect the default algorithm name.
 */
    AbstractPkcs11Cipher(int blockSize, SymmetricKeyType keyType) {
        super(blockSize, keyType.getAlgorithm());

        mode = BlockMode.ECB;
        padding = PaddingMode.None;
        this.keyType = keyType;
    }


/**
 * If there is no PKCS#11 session allocated for this object (by a previous call to process(), update(), or doFinal())
 * then this method requests a temporary session from the key's PKCS#11 library connection, initializes the operation
 * on it and stores a reference to the PKCS11 object to use.
 */
    private void ensureSession() {
        // A non-null pkcs11 means encryptInit or decryptInit has already succeeded on the current
        // session.
        if (pkcs11 != null) {
            return;
        }
        try {
            JNIPKCS11 pkcs11 = key.getPKCS11LibraryConnection().getJNIPKCS11();

            // An existing handle is reused. Only the operation is initialized again.
            if (sessionHandle == null) {
                sessionHandle = new Long(pkcs11.getTemporarySession(key.getSlotID()));
                sessionKey = key;
                sessionPkcs11 = pkcs11;
            }
            if (encrypting) {
                pkcs11.encryptInit(sessionHandle.longValue(), getMechanism(), key.getObjectHandle(), iv);
            }
            else {
                pkcs11.decryptInit(sessionHandle.longValue(), getMechanism(), key.getObjectHandle(), iv);
            }
            // Set only after the init call succeeds, so a failed init is attempted again on the
            // next call.
            this.pkcs11 = pkcs11;
        }
        catch (UserFatalException e) {
            throw new RuntimeException("Internal error during crypto operation", e);
        }
    }

    private void releaseSession() {
        if (sessionHandle != null) {
            sessionPkcs11.releaseTemporarySession(sessionKey.getSlotID(), sessionHandle);
        }
        sessionHandle = null;
        sessionKey = null;
        sessionPkcs11 = null;
        pkcs11 = null;
        // The counters describe only the operation in progress, so they are reset with the
        // session.
        totalInput = totalOutput = 0;
    }


    @Override
    protected void finalize() throws Throwable {
        // Returns a token session still held by an operation that never reached processFinal.
        releaseSession();
        super.finalize();
    }

    @Override
    void setMode(String mode) throws NoSuchAlgorithmException {
        // The upper-cased value is used only in the error message. The checks ignore case.
        mode = mode.toUpperCase();

        if ("CBC".equalsIgnoreCase(mode)) {
            this.mode = BlockMode.CBC;
        }
        else if ("ECB".equalsIgnoreCase(mode)) {
            // ECB cannot be combined with padding. Because the default mode is ECB, padding must
            // be set after the mode is changed to CBC.
            if (this.padding == PaddingMode.None) {
                this.mode = BlockMode.ECB;
            }
            else {
                throw new NoSuchAlgorithmException("The ECB block mode is only supported with the no padding padding type");
            }
        }
        else {
            throw new NoSuchAlgorithmException("Unsupported mode of operation '" + mode + "'; Supported modes of operation " +
                                               "['ECB', 'CBC']");
        }
    }

    @Override
    void setPadding(String padding) throws NoSuchPaddingException {
        padding = padding.toUpperCase();

        if ("NOPADDING".equalsIgnoreCase(padding)) {
            this.padding = PaddingMode.None;
        }
        else if ("PKCS5PADDING".equalsIgnoreCase(padding) || "ISO10126PADDING".equalsIgnoreCase(padding)) {
            if (this.mode == BlockMode.ECB) {
                throw new NoSuchPaddingException("The PKCS5 padding type is not supported with the ECB block mode");
            }
            else {
                this.padding = PaddingMode.PKCS5;
            }
        }
        else {
            throw new NoSuchPaddingException("Unsupported padding '" + padding + "'; Supported padding types " +
                                             "['NoPadding', 'PKCS5Padding']");
        }
    }

/**
 * {@inheritDoc}
 */
    @Override
    byte[] getIV2() {
        // A null IV means ECB, or CBC before any IV was set.
        if (this.iv == null) {
            return null;
        }
        // Returns a copy so callers cannot change the IV used by later operations. The stored IV
        // is always blockSize bytes long.
        byte[] iv = new byte[this.blockSize];

        CryptoUtils.arraycopy(this.iv, 0, iv, 0, iv.length);

        return iv;
    }

    @Override
    int getKeySize(Key key) throws InvalidKeyException {
        if (key instanceof TokenSymmetricKey) {
            return ((TokenSymmetricKey) key).getKeyLength();
        }
        throw new InvalidKeyException("Keys of type " + key.getClass().getName() +
                                      " are not supported with this cipher implementation");
    }

/**
 * {@inheritDoc}
 */
    @Override
    final void init(int opmode, Key key, AlgorithmParameterSpec paramSpec, AlgorithmParameters paramOpaque,
                    SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(key instanceof TokenSymmetricKey)) {
            throw new InvalidKeyException("PKCS11 symmetric ciphers only work with keys of type " +
                                          "TokenSymmetricKey; the type of the given key is " + key.getClass().getName());
        }

        this.key = (TokenSymmetricKey) key;
        // true for ENCRYPT_MODE and WRAP_MODE, false for every other mode. ensureSession and
        // processUpdate use it to choose between encrypt and decrypt calls.
        encrypting = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
        // Stored before an IV may be generated below.
        this.random = random;

// Determine whether an initialization vector was provided; generate one if there was none but one is required.
        if (paramSpec == null && paramOpaque == null) {
            if (this.encrypting) {
                // In ECB this does nothing, so any IV kept from an earlier init is left unchanged.
                generateIv(mode == BlockMode.CBC);
            }
            else if (mode == BlockMode.CBC) {
                throw new InvalidAlgorithmParameterException("Algorithm parameters that specify the initialization vector are " +
                                                             "required during decryption: [IvParameterSpec]");
            }
        }
        else if (mode == BlockMode.ECB) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters are not used with this cipher in 'ECB' block " +
                                                         "mode");
        }
        else {
            if (paramOpaque != null) {
                paramSpec = toParameterSpec(paramOpaque);
            }
            setIv(paramSpec, mode == BlockMode.CBC);
        }

        // Checked only after the IV handling, so a wrong key type can be reported after an IV was
        // generated.
        if (this.keyType != this.key.getKeyType()) {
            throw new InvalidKeyException("The given key's type is " + this.key.getKeyType() + " which does not match the " +
                                          "required key type " + this.keyType);
        }

        this.key.assertMechanismSupported(getMechanism());

        // Abandons any operation in progress. The next update or final call starts a new session
        // with the new key, mode and IV.
        releaseSession();
    }

    /**
 * {@inheritDoc}
 */
    @Override
    final int processUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        // Called before the empty-input check, so even a zero-length update opens and initializes
        // a session.
        ensureSession();

        if (inputLen == 0) {
            return 0;
        }
        int outputLength = 0;
        try {
            if (encrypting) {
                outputLength = pkcs11.encryptUpdate(sessionHandle.longValue(),
                                                    input, inputOffset, inputLen,
                                                    output, outputOffset);
            }
            else {
                outputLength = pkcs11.decryptUpdate(sessionHandle.longValue(),
                                                    input, inputOffset, inputLen,
                                                    output, outputOffset);
            }
        }
        catch (UserFatalException e) {
            throw new RuntimeException("Internal error in PKCS#11 layer during crypto operation", e);
        }
        // The difference between these totals is the data the token still buffers.
        // getUpdateOutputSize and getFinalOutputSize use them.
        totalInput += inputLen;
        totalOutput += outputLength;

        return outputLength;
    }


    @Override
    void processInPlaceCore(byte[] input, int inputOffset, int inputLength) {
        throw new IllegalStateException("GCM mode is not supported with PKCS11 devices");
    }

/**
 * {@inheritDoc}
 */
    @Override
    final int getUpdateOutputSize(byte[] input, int inputOffset, int inputLength) {
// Without input data, estimate from the bytes still buffered in the device, rounded up to a whole number of blocks.
        if (input == null) {
            // Example with blockSize 16: 5 bytes buffered plus inputLength 20 gives 25. The
            // remainder is 9, so 32 is returned.
            int total = inputLength + (int) (totalInput - totalOutput);

            int rem = total % blockSize;

            if (rem == 0) {
                return total;
            }

            return total + blockSize - rem;
        }

        // Asking the token for a size opens and initializes a session if none exists.
        ensureSession();

        try {
            if (encrypting) {
                return pkcs11.getEncryptUpdateLength(sessionHandle, input, inputLength);
            }
            else {
                return pkcs11.getDecryptUpdateLength(sessionHandle, input, inputLength);
            }
        }
        catch (UserFatalException e) {
            throw new RuntimeException("Internal error getting update output size", e);
        }
    }

/**
 * {@inheritDoc}
 */
    @Override
    final int processFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException {
        ensureSession();

        int outputLength = 0;
        byte[] buffer = null;
        try {
            if (encrypting) {
                if (inputLen > 0) {
                    outputLength = pkcs11.encryptUpdate(sessionHandle.longValue(),
                                                        input, inputOffset, inputLen,
                                                        output, outputOffset);
                    // Final output is written after the bytes produced by the update.
                    outputOffset += outputLength;
                }
                buffer = pkcs11.encryptFinal(sessionHandle);
            }
            else {
                if (inputLen > 0) {
                    outputLength = pkcs11.decryptUpdate(sessionHandle.longValue(),
                                                        input, inputOffset, inputLen,
                                                        output, outputOffset);
                    outputOffset += outputLength;
                }
                try {
                    buffer = pkcs11.decryptFinal(sessionHandle);
                }
                catch (UserFatalException e) {
                    String error = extractErrorCode(e);
// With padding in use, invalid data reported by the final decryption step is treated as a padding failure.
                    if (this.padding != PaddingMode.None && error.equals(INVALID_DATA_CODE)) {
                        throw new BadPaddingException("Invalid padding");
                    }
                    // Any other code is rethrown and wrapped by the outer catch as a
                    // RuntimeException.
                    throw e;
                }
            }
            if (buffer != null && buffer.length > 0) {
                System.arraycopy(buffer, 0, output, outputOffset, buffer.length);
                // The intermediate copy of the final block is cleared once copied out.
                SecureUtils.wipe(buffer);

                outputLength += buffer.length;
            }
            return outputLength;
        }
        catch (UserFatalException e) {
            throw new RuntimeException("Internal error in PKCS#11 layer during crypto operation", e);
        }
        finally {
            // The session is always released, on success or failure. The next operation starts
            // from a new init on the token with the same key and IV.
            releaseSession();
        }
    }

    @Override
    final int getFinalOutputSize(byte[] input, int inputOffset, int inputLength) throws IllegalBlockSizeException, BadPaddingException {
        // Done first, so a session may be opened even if the length check below throws.
        int finalOutputSize = getUpdateOutputSize(input, inputOffset, inputLength);

// When encrypting with padding, allow for one extra block of padding.
        if (this.encrypting && padding != PaddingMode.None && finalOutputSize <= inputLength + (int) (totalInput - totalOutput)) {
            finalOutputSize += blockSize;
        }
        else if (this.padding == PaddingMode.None) {
            // Without padding the whole operation must total a multiple of blockSize. The check
            // fails here, before the token is called.
            int remainder = (int) ((inputLength + totalInput) % blockSize);

            if (remainder != 0) {
                throw new IllegalBlockSizeException("The total length of the input data processed must be a multiple of the " +
                                                    "cipher mode block size (" + this.blockSize + " bytes); final input block " +
                                                    "was only a partial block containing " + remainder + " bytes");
            }
        }
        return finalOutputSize;
    }

    @Override
    byte[] wrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encoded = key.getEncoded();

        if (encoded == null) {
            throw new InvalidKeyException("Cannot wrap the given key because it does not support encoding");
        }

        byte[] buffer = encoded;

        // Example with blockSize 16: a 20-byte encoding becomes 32 bytes, with 12 trailing zeros
        // that the unwrapping side receives too.
        if (this.padding == PaddingMode.None && encoded.length % this.blockSize != 0) {
// Without padding the input must be a multiple of the block size, so zero-pad the encoded key up to it.
            buffer = new byte[encoded.length + this.blockSize - (encoded.length % this.blockSize)];
            System.arraycopy(encoded, 0, buffer, 0, encoded.length);
        }

        byte[] wrapped;
        try {
            wrapped = doFinal(buffer, 0, buffer.length);
        }
        catch (BadPaddingException e) {
            throw new EntrustLogicError("During key wrapping a padding problem occurred that should not have", e);
        }

        // Only the padded copy is wiped. The array from getEncoded is left unchanged.
        if (buffer != encoded) {
            SecureUtils.wipe(buffer);
        }

        return wrapped;
    }

    /**
 * Sets this cipher's internal initialization vector the given algorithm parameters.
 *
 * @param paramSpec  The set initialization vector.
 *
 * @param mustBePresent  Indicates whether or not an initialization vector of the length supported by this cipher is
 *                       required or not (because the block mode operation requires it).
 *
 * @throws InvalidAlgorithmParameterException  The given algorithm parameters are of the wrong type.
 *
 * @throws InvalidAlgorithmParameterException  The initialization vector is required but does not match the block size
 *                                             of this cipher.
 */
    void setIv(AlgorithmParameterSpec paramSpec, boolean mustBePresent) throws InvalidAlgorithmParameterException {
        IvParameterSpec ivSpec = null;
        try {
            ivSpec = (IvParameterSpec) paramSpec;
        }
        catch (ClassCastException e) {
            throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed: [" +
                                                         IvParameterSpec.class.getName() + "]");
        }
// If required, check that the initialization vector fits the cipher block size and use it.
        if (mustBePresent) {
            // Reached only for CBC. init rejects parameters in ECB.
            byte[] vector = ivSpec.getIV();

            if (vector.length != this.blockSize) {
                throw new InvalidAlgorithmParameterException("The size of the provided initialization vector must match the " +
                                                             "cipher block size; IV size = " + vector.length + ", cipher " +
                                                             "block size = " + this.blockSize);
            }
            this.iv = vector;
        }
    }

/**
 * Generates an internal initialization vector to use during crypto operations.
 *
 * @param required  Indicates whether or not an initialization vector of the length supported by this cipher is
 *                  required or not (because the block mode operation requires it).
 */
    void generateIv(boolean required) {
        if (!required) {
            return;
        }

        if (this.iv == null) {
            // An existing array is refilled in place. Copies already returned by getIV2 are not
            // affected.
            this.iv = new byte[this.blockSize];
        }

        getRandom().nextBytes(this.iv);
    }


    AlgorithmParameterSpec toParameterSpec(AlgorithmParameters opaque) throws InvalidAlgorithmParameterException {
        try {
// The only algorithm parameters supported are initialization vectors.
            return opaque.getParameterSpec(IvParameterSpec.class);
        }
        catch (Exception e) {
            // Any failure to convert, whatever its type, is reported as unsupported parameters.
            throw new InvalidAlgorithmParameterException("The algorithm parameters in opaque representation are not supported; " +
                                                         "only algorithm parameters that can be converted to the following " +
                                                         "transparent representations are allowed: [IvParameterSpec]", e);
        }
    }


    @Override
    AlgorithmParameters engineGetParameters() {
        if (this.iv == null) {
            return null;
        }
        AlgorithmParameters parameters = null;
        try {
            parameters = AlgorithmParameters.getInstance("IV", "Entrust");
        }
        catch (NoSuchAlgorithmException e) {
            // The Entrust provider is expected to supply "IV" parameters, so their absence is
            // reported as tampering.
            throw new EntrustProviderTamperedException("AlgorithmParameters", e);
        }
        catch (NoSuchProviderException e) {
            throw new EntrustProviderMissingException();
        }
        try {
            parameters.init(new IvParameterSpec(this.iv));
        }
        catch (InvalidParameterSpecException e) {
            throw new EntrustLogicError(e);
        }
        return parameters;
    }

    /**
     * The PKCS#11 mechanism for the current mode and padding, passed to the token at init and
     * session start.
     */
    abstract long getMechanism();
}
