package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.credentials.TokenSymmetricKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.SymmetricKeyType;
import com.solrator.toolkit.util.SecureUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Block cipher run on a PKCS#11 token with a TokenSymmetricKey. The token operation is started
 * lazily on the first update or final, and the session is released after every final and on every
 * init.
 */
abstract class Pkcs11BlockCipher extends BaseCipher {
    private static final String ERR_DATA_INVALID = "CKR_DATA_INVALID";
    /**
     * Returns the text from the last "CKR_" to the end of the message, or "" if none is present.
     */
    private static String getErrorCode(UserFatalException ufe) {
        // Extracts the trailing "CKR_..." error code from the exception message
        String uferMessage = ufe.getMessage();
        int errorStart = uferMessage.lastIndexOf("CKR_");
        if (errorStart < 0) {
            return "";
        } else {
            return uferMessage.substring(errorStart);
        }
    }

    private SymmetricKeyType keyType;
    BlockMode mode = BlockMode.ECB; // Default mode
    PaddingMode padding = PaddingMode.None; // Default padding mode

    private TokenSymmetricKey key;
    private Long session;
    private JNIPKCS11 pkcs11;
    private TokenSymmetricKey sessionKey;
    private JNIPKCS11 sessionPkcs11;

    /**
     * Bytes fed in and bytes produced since the operation started; their difference is what the
     * token still holds buffered. Both are reset by releaseSession.
     */
    private long totalInput, totalOutput;

    Pkcs11BlockCipher(int blockSize, SymmetricKeyType keyType) {
        super(blockSize);
        this.keyType = keyType;
    }

    /**
     * Does nothing while pkcs11 is set. pkcs11 is assigned last, so a failed start leaves it null
     * and the next call tries again. An existing session is reused.
     */
    private void initOperation() {
        if (pkcs11 != null) { // Already initialized
            return;
        }

        try {
            // 1) Get the PKCS#11 interface
            JNIPKCS11 localPkcs11 = key.getPKCS11LibraryConnection().getJNIPKCS11();

            // 2) Get or create the session
            if (session == null) {
                session = new Long(localPkcs11.getTemporarySession(key.getSlotID()));
                sessionKey = key;
                sessionPkcs11 = localPkcs11;
            }

            // 3) Start the cipher operation on the token
            if (encrypt) { // If we are encryption, then we call encryptInit
                localPkcs11.encryptInit(
                    session.longValue(),
                    getMechanism(),
                    key.getObjectHandle(),
                    iv);
            } else { // we are decryption and call decryptInit
                localPkcs11.decryptInit(
                    session.longValue(),
                    getMechanism(),
                    key.getObjectHandle(),
                    iv);
            }

            // Only set once the operation has been started successfully
            pkcs11 = localPkcs11;
        } catch (UserFatalException ufe) {
            throw new RuntimeException("Internal error during crypto operation", ufe);
        }
    }
    /**
     * Returns the session to the slot it was obtained from. Clearing pkcs11 makes the next update or final start
     * a new token operation.
     */
    private void releaseSession() {
        if (session != null) {
            sessionPkcs11.releaseTemporarySession(sessionKey.getSlotID(), session);
        }
        session = null;
        sessionKey = null;
        sessionPkcs11 = null;
        pkcs11 = null;
        totalInput = totalOutput = 0;
    }

    protected void finalize() throws Throwable {
        releaseSession();
        super.finalize();
    }

    void setMode(String mode) throws NoSuchAlgorithmException {
        // Names are compared case-insensitively. ECB is accepted only while padding is None, and
        // PKCS5 padding only while the mode is not ECB, so ECB never pairs with padding.
        String modeName = mode.toUpperCase();// Move to uppercase
        if ("CBC".equalsIgnoreCase(modeName)) {
            this.mode = BlockMode.CBC;
        } else if ("ECB".equalsIgnoreCase(modeName)) {
            if (padding != PaddingMode.None) {
                throw new NoSuchAlgorithmException("The ECB block mode is only supported with the no padding padding type");
            }
            this.mode = BlockMode.ECB;
        } else {
            throw new NoSuchAlgorithmException("Unsupported mode of operation '" + modeName + "'; Supported modes of operation ['ECB', 'CBC']");
        }
    }
    void setPadding(String paddingMode) throws NoSuchPaddingException {
        String paddingModeName = paddingMode.toUpperCase();
        if ("NOPADDING".equalsIgnoreCase(paddingModeName)) {
            this.padding = PaddingMode.None;
        } else if ("PKCS5PADDING".equalsIgnoreCase(paddingModeName)) {
            if (this.mode != BlockMode.ECB) {
                this.padding = PaddingMode.PKCS5;
            } else {
                throw new NoSuchPaddingException("The PKCS5 padding type is not supported with the ECB block mode");
            }
        } else if ("ISO10126Padding".equalsIgnoreCase(paddingModeName)) { // ISO10126 padding is mapped to PKCS#5 padding
            if (this.mode != BlockMode.ECB) {
                this.padding = PaddingMode.PKCS5;
            } else {
                throw new NoSuchPaddingException("The PKCS5 padding type is not supported with the ECB block mode");
            }
        } else {
            throw new NoSuchPaddingException("Unsupported padding '" + paddingModeName + "'; Supported padding types ['NoPadding', 'PKCS5Padding']");
        }
    }

    int getKeyLength2(Key key) throws InvalidKeyException{
        if (key instanceof TokenSymmetricKey) {
            return ((TokenSymmetricKey)key).getKeyLength();
        } else {
            throw new InvalidKeyException("Keys of type " + key.getClass().getName() + " are not supported with this cipher implementation");
        }
    }

    final void init(
        int opmode,
        Key key,
        AlgorithmParameterSpec algParams,
        AlgorithmParameters algParamsAlt,
        SecureRandom random)
        throws  InvalidKeyException,
                InvalidAlgorithmParameterException {
        // 1) Verify the key
        if (!(key instanceof TokenSymmetricKey)) {
            throw new InvalidKeyException("PKCS11 symmetric ciphers only work with keys of type TokenSymmetricKey; the type of the given key is " + key.getClass().getName());
        } else {
            this.key = (TokenSymmetricKey)key;
        }

        // 2) Determine the direction and the IV

        this.encrypt = ((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE));

        // Wrap mode encrypts; every other mode, including unwrap, decrypts.
        this.random = random; // Cache in case we need it later
        // Without parameters, CBC encryption generates a random IV and CBC decryption fails. ECB
        // uses no IV and rejects any parameters. AlgorithmParameters take precedence over the
        // spec.
        if (algParams == null && algParamsAlt == null) {
            // If no algorithm parameters are given and we are encrypting,
            // an IV is generated when using CBC mode
            if (this.encrypt) {
                generateIv(mode == BlockMode.CBC); // Will NOOP if in ECB mode
            } else {
            // If no algorithm parameters are given and we are decrypting,
            // the IV is required when using CBC mode
                if (mode == BlockMode.CBC) {
                    throw new InvalidAlgorithmParameterException("Algorithm parameters that specify the initialization vector are required during decryption: [IvParameterSpec]");
                }
            }
        } else {
            if (mode == BlockMode.ECB) {
                 throw new InvalidAlgorithmParameterException("Algorithm parameters are not used with this cipher in 'ECB' block mode");
            }
            if (algParamsAlt != null) {
                algParams = getParameterSpec(algParamsAlt);
            }
            applyIv(algParams, mode == BlockMode.CBC);
        }

        // 3) Verify the key type and mechanism
        if (keyType != this.key.getKeyType()) {
            throw new InvalidKeyException("The given key's type is " + this.key.getKeyType() + " which does not match the required key type " + keyType);
        }

        // The key's type must equal the type given by the subclass, and the token must support the
        // mechanism for the current mode and padding. Only after these checks are the earlier
        // session and totals dropped.
        this.key.assertMechanismSupported(getMechanism());

        // 4) The cipher operation is started lazily

        releaseSession(); // cleanup previous session, and totals
    }

    // ---------------------------------
    // APIs related to update method
    // ---------------------------------

    // ***************************************
    // *** MAIN ABSTRACT UPDATE METHODS ***
    // ***************************************
    final int doUpdate(byte[] input, int input_offset, int input_len, byte[] output, int output_offset) {
        // The operation is started even for empty input, but empty input returns 0 without calling
        // the token.
        this.initOperation(); // Lazily start the cipher
        if (input_len == 0) {
            return 0;
        }

        int result = 0;
        try {
            if (encrypt) {
                result = pkcs11.encryptUpdate(this.session.longValue(), input, input_offset, input_len, output, output_offset);
            } else { // decryption
                result = pkcs11.decryptUpdate(this.session.longValue(), input, input_offset, input_len, output, output_offset);
            }
        } catch (UserFatalException ufe){
            throw new RuntimeException("Internal error in PKCS#11 layer during crypto operation", ufe);
        }

        // Track totals so the buffered (unprocessed) byte count is known
        totalInput += input_len;
        // Kept so a size query without input can account for bytes the token has buffered.
        totalOutput += result;

        return result;
    }

    final int getUpdateOutputSize(byte[] input, int input_offset, int input_len) {
        // A null input is a size-only query: buffered plus new bytes, rounded up to a whole block.
        // Example: blockSize 16, 5 buffered and 20 new gives 25, rounded to 32.
        if (input == null) {
            // Estimate from the buffered bytes, rounded up to a whole block
            input_len = input_len + (int)(totalInput - totalOutput);
            int modLength = input_len % blockSize;
            return modLength == 0 ? input_len : input_len + blockSize - modLength;
        }

        int result = 0;
        // Otherwise the token is asked for the size, which may start the operation.
        this.initOperation(); // Possibly start the cipher lazily
        try {
            if (this.encrypt) {
                result = pkcs11.getEncryptUpdateLength(this.session, input, input_len);
            } else {
                result = pkcs11.getDecryptUpdateLength(this.session, input, input_len);
            }
        } catch (UserFatalException ufe){
            throw new RuntimeException("Internal error getting update output size", ufe);
        }

        return result;
    }

    // ----------------------------------
    // APIs related to the doFinal
    // ----------------------------------
    final int finishFinal(byte[] input, int input_offset, int input_len, byte[] output_result, int output_offset)
            throws BadPaddingException {
        // Update and final output are written one after the other: the offset is advanced by the
        // update count, so the final bytes follow. Example: update writes 16 at offset 0, final
        // writes 16 at offset 16, total 32.
        byte[] finalOutput = null;
        int total = 0;
        this.initOperation(); // Lazily start the cipher
        try {
            // Update and final happen within a single call; the update only
            // occurs if there are actual bytes in the input
            if (encrypt) {
                if (input_len > 0) {
                    total = this.pkcs11.encryptUpdate(this.session.longValue(), input, input_offset, input_len, output_result, output_offset);
                    output_offset += total; // Current total becomes next offset
                }
                finalOutput = pkcs11.encryptFinal(this.session);
            } else {
                if (input_len > 0) {
                    total = this.pkcs11.decryptUpdate(this.session.longValue(), input, input_offset, input_len, output_result, output_offset);
                    output_offset += total; // Current total becomes next offset
                }
                try {
                    finalOutput = pkcs11.decryptFinal(this.session);
                } catch (UserFatalException ufe) {
                    String errorValue = getErrorCode(ufe);
                    // CKR_DATA_INVALID on the final decryption step with padding means bad
                    // padding. Any other error is rethrown and wrapped below.
                    if ((this.padding != PaddingMode.None) && errorValue.equals(ERR_DATA_INVALID)) {
                        throw new BadPaddingException("Invalid padding");
                    } else {
                        throw ufe; // throw original exception
                    }
                }

            }
            if ((finalOutput != null) && (finalOutput.length > 0)) {
                System.arraycopy(finalOutput, 0, output_result, output_offset, finalOutput.length); // Copy next bytes after total
                // The final bytes are wiped after they are copied out.
                SecureUtils.wipe(finalOutput);
                total += finalOutput.length; // Add the final blocks output size to the total
            }
        } catch (UserFatalException ufe) {
            throw new RuntimeException("Internal error in PKCS#11 layer during crypto operation", ufe);
        }
        finally { // Make *SURE* we close any session we opened.
            // Always released, so every final ends the token operation, even when it throws.
            this.releaseSession();
        }

        return total;
    }

    final int getFinalOutputSize(byte[] input, int input_offset, int input_len)
            throws IllegalBlockSizeException, BadPaddingException {
        int update_length = getUpdateOutputSize(
            input,
            input_offset,
            input_len);

        // When encrypting with padding and the estimate does not exceed the input length, room is
        // left for one extra block. Example: 16 bytes with nothing buffered gives an estimate of
        // 16, so 32 is returned.
        if (encrypt && this.padding != PaddingMode.None && update_length <= input_len + (int)(totalInput - totalOutput)) {
            // When encrypting with padding, an extra block may be needed for the padding
            return update_length + this.blockSize;
        } else {
            // Without padding, the total input must be an exact number of blocks

            if (this.padding == PaddingMode.None) {
                // Without padding, all input so far must be a multiple of blockSize. Example:
                // 8-byte blocks, 10 bytes fed plus 6 new gives 16, which is accepted.
                int partialBlock = (int)((input_len + totalInput) % blockSize);
                if (partialBlock != 0) {
                    throw new IllegalBlockSizeException("The total length of the input data processed must be a multiple of the cipher mode block size (" + blockSize + " bytes); final input block was only a partial block containing " + partialBlock + " bytes");
                }
            }

            return update_length;
        }
    }
    // ----------------------------------
    // APIs related to wrap and unwrap
    // ----------------------------------

    byte[] wrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encodedKey = key.getEncoded();
        if (encodedKey == null) {
            throw new InvalidKeyException("Cannot wrap the given key because it does not support encoding");
        }

        // Without padding, the key value is zero-padded to a whole number of blocks
        byte[] keyForEncryption = encodedKey;
        // Without padding, the encoded key is zero-filled to a whole number of blocks. Example: a
        // 20-byte key with 16-byte blocks becomes 32 bytes.
        if (this.padding == PaddingMode.None && encodedKey.length % this.blockSize != 0) {
            keyForEncryption = new byte[encodedKey.length + this.blockSize - (encodedKey.length % this.blockSize)];
            System.arraycopy(encodedKey, 0, keyForEncryption, 0, encodedKey.length);
        }

        byte[] resultKey = null;
        try {
            resultKey = doFinal(keyForEncryption, 0, keyForEncryption.length);
        } catch (BadPaddingException bpe) {
            throw new RuntimeException("Logic Error: During key wrapping a padding problem occurred that should not have");
        }
        // Only the locally made copy is wiped; the key's own encoding array is left as is.
        if (keyForEncryption != encodedKey) { // If we made our own copy, we wipe it here
            SecureUtils.wipe(keyForEncryption);
        }

        return resultKey;
    }

    /**
     * PKCS#11 mechanism for the current mode and padding; it is used to start the operation and is
     * checked against the key at init.
     */
    abstract long getMechanism();
}
