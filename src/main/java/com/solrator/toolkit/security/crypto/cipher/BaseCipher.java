/*
 * Shared engine for block ciphers: the init, update, doFinal, wrap and unwrap calls lead into a
 * few abstract hooks (the five-argument init, doUpdate, finishFinal and two size estimators) that
 * a subclass such as the token cipher fills in. Variants that return a new array size it with an
 * estimator, let the hook write into it, then trim and wipe it when fewer bytes come back.
 * Variants that take a caller's buffer check its space first and throw ShortBufferException. The
 * IV, direction flag, block size and random source are state that init sets and the hooks read,
 * and wrap and unwrap reuse doFinal, so the cipher must already be initialised in the matching
 * direction.
 */
package com.solrator.toolkit.security.crypto.cipher;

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
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base class for block cipher implementations. It implements the parts
 * that are common across the different cipher algorithms.
 */
abstract class BaseCipher {
    /**
     * Current IV, or null until applyIv or generateIv sets it; getIV and engineGetParameters read
     * it.
     */
    byte[] iv;
    /**
     * True for encryption or wrapping, false for decryption; the subclass init sets it and the
     * hooks use it to pick the direction of each call.
     */
    boolean encrypt;
    /**
     * Block length in bytes, fixed by the constructor, e.g. 16 for AES and 8 for DES3; IV length
     * checks and IV copies use it.
     */
    int blockSize;
    /**
     * Random source passed to init; it may be null, in which case getRandom falls back to a
     * default.
     */
    SecureRandom random;
    private SecureRandom defaultRandom; // Created lazily when no random was supplied

    BaseCipher(int blockSize) { this.blockSize = blockSize; }
    final int getBlockSize() { return blockSize; }
    abstract void setMode(String mode) throws NoSuchAlgorithmException;
    abstract void setPadding(String padding) throws NoSuchPaddingException;

    // --------------------------------
    // APIs related to block ciphers
    // --------------------------------

    int getFixedBlockSize() { return blockSize; }

    /**
     * Passing null input lets the subclass estimate from the length and the bytes it has buffered,
     * without touching data.
     */
    int getOutputSize(int inputLength) {
        if (inputLength < 0) {
            throw new IllegalArgumentException("'inputLen' cannot be a negative number");
        }

        // First try some specific length calculation that is most accurate
        try {
            // The final estimate comes first because it counts padding. With 16-byte blocks,
            // nothing buffered and 32 input bytes under padded encryption, the token cipher
            // estimates 32 plus one padding block, 48. Without padding and with a total that is
            // not a block multiple, it throws IllegalBlockSizeException, and the update estimate
            // below is returned instead.
            return getFinalOutputSize(
                null,
                0,
                inputLength);
        } catch (GeneralSecurityException gse) {
            // Ignore and try the more generic one
        }

        return getUpdateOutputSize(
            null,
            0,
            inputLength);
    }

    /**
     * @return Returns a copy of the current internal IV - and NULL if no IV array is present.
     */
    byte[] getIV() {
        if (iv == null) {
            return null;
        } else {
            // Copying exactly blockSize bytes matches the IV length, because applyIv rejects any
            // other length and generateIv allocates blockSize bytes.
            byte[] copy = new byte[blockSize];
            CryptoUtils.arraycopy(iv, 0, copy, 0, blockSize);
            return copy;
        }
    }

    // -------------------------------
    // APIs related to algorithm
    // -------------------------------

    abstract int getKeyLength2(Key key) throws InvalidKeyException;

    // ----------------------------
    // APIs related to init
    // ----------------------------

    final void init(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        try {
            // Both parameter forms are passed as null, so the subclass generates an IV or rejects
            // the call. This overload may only throw InvalidKeyException, so a parameter error is
            // rethrown as one. For example, a CBC decryption set up this way fails in the token
            // cipher and surfaces as InvalidKeyException.
            init(opmode, key, (AlgorithmParameterSpec) null, (AlgorithmParameters) null, random);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new InvalidKeyException("Invalid algorithm parameters", iape);
        }
    }

    /**
     * Each of these overloads fills one parameter slot and leaves the other null; the abstract
     * init decides which to use.
     */
    final void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        init(opmode, key, (AlgorithmParameterSpec) null, params, random);
    }

    final void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        init(opmode, key, params, (AlgorithmParameters) null, random);
    }

    /**
     * Subclass hook that receives at most one non-null parameter form from the overloads; the
     * token subclass sets encrypt, random and the IV here.
     */
    abstract void init(
        int opmode,
        Key key,
        AlgorithmParameterSpec algParams,
        AlgorithmParameters algParamasAlt,
        SecureRandom random)
        throws  InvalidKeyException,
                InvalidAlgorithmParameterException;

    // ---------------------------------
    // APIs related to update method
    // ---------------------------------

    byte[] update(byte[] input, int input_offset, int input_len) {
        // The buffer is sized by the update estimator before any data is processed. If the hook
        // writes fewer bytes, say 16 of an estimated 32, the bytes are copied into a 16-byte array
        // and the 32-byte buffer is wiped so the leftover data is not kept.
        byte[] output = new byte[getUpdateOutputSize(input, input_offset, input_len)];

        int outputLength = doUpdate(
            input,
            input_offset,
            input_len,
            output,
            0);

        if (outputLength == output.length) {
            return output;
        }
        // Trimmed to the bytes written, and the oversized buffer wiped
        byte[] dataBlock = new byte[outputLength];
        CryptoUtils.arraycopy(output, 0, dataBlock, 0, outputLength);
        SecureUtils.wipe(output);
        return dataBlock;
    }

    int update(
        byte[] input,
        int input_offset,
        int input_len,
        byte[] output,
        int output_offset)
        throws ShortBufferException {
        // The space check runs before doUpdate, so no input is consumed when the buffer is too
        // small. For example, output length 20 at offset 8 leaves 12 bytes, and a 16-byte need
        // throws; a zero need accepts even a null output.
        int outputSpaceNeeded = getUpdateOutputSize(input, input_offset, input_len);
        if (outputSpaceNeeded > 0 && (output == null || outputSpaceNeeded > (output.length - output_offset))) {
            throw new ShortBufferException("Output buffer must be (at least) " + outputSpaceNeeded + " bytes long");
        }

        return doUpdate(input, input_offset, input_len, output, output_offset);
    }

    // ***************************************
    // *** MAIN ABSTRACT UPDATE METHODS ***
    // ***************************************
    abstract int doUpdate(
        byte[] input,
        int input_offset,
        int input_len,
        byte[] output,
        int output_offset);

    /**
     * Returns how many bytes the next doUpdate may write; a null input asks for an estimate from
     * the length alone, as getOutputSize does.
     */
    abstract int getUpdateOutputSize(byte[] input, int input_offset, int input_len);

    // --------------------------------------
    // APIs related to the doFinal method
    // --------------------------------------

    final byte[] doFinal(byte[] input, int input_offset, int input_len)
        throws IllegalBlockSizeException, BadPaddingException {
        // Follows the same size-then-trim pattern as update, but the estimate can exceed what is
        // written, for instance when decryption strips padding, so the shorter copy is returned
        // and the oversized buffer is wiped.
        int finalOutputLength = getFinalOutputSize(input, input_offset, input_len);

        byte[] outputBlock = new byte[finalOutputLength];

        int actualOutputLength = finishFinal(input, input_offset, input_len, outputBlock, 0);

        if (finalOutputLength == actualOutputLength) {
            return outputBlock;
        } else {
            // Copy out the actual output and wipe the oversized buffer
            byte[] dataBlock = new byte[actualOutputLength];
            CryptoUtils.arraycopy(outputBlock, 0, dataBlock, 0, actualOutputLength);
            SecureUtils.wipe(outputBlock);
            outputBlock = null;
            return dataBlock;
        }
    }

    final int doFinal(
        byte[] input,
        int input_offset,
        int input_len,
        byte[] output,
        int output_offset)
        throws  ShortBufferException,
                IllegalBlockSizeException,
                BadPaddingException {
        // Without padding, a total that is not a block multiple is rejected here by the estimator
        // before finishFinal touches any data.
        int requiredOuputLength = getFinalOutputSize(input, input_offset, input_len);
        if (requiredOuputLength > 0 && (output == null || requiredOuputLength > (output.length - output_offset))) {
            throw new ShortBufferException("Output buffer must be (at least) " + requiredOuputLength + " bytes long");
        }

        return finishFinal(input, input_offset, input_len, output, output_offset);
    }

    /**
     * Subclass hook that processes the remaining input and completes the operation; the token
     * version releases its session afterwards, so the next call starts a fresh operation.
     */
    abstract int finishFinal(
        byte[] input,
        int input_offset,
        int input_len,
        byte[] output,
        int output_offset)
        throws BadPaddingException ;

    /**
     * Estimates the full final output; it may throw IllegalBlockSizeException for an incomplete
     * unpadded block, which getOutputSize relies on to fall back.
     */
    abstract int getFinalOutputSize(byte[] input, int input_offset, int input_len)
        throws IllegalBlockSizeException, BadPaddingException;

    // ---------------------------------------------
    // APIs related to portable key wrap and unwrap
    // ---------------------------------------------

    byte[] wrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        // Wrapping encrypts the key's encoded form with doFinal; a key that has no encoding cannot
        // be wrapped.
        byte[] encodedKey = key.getEncoded();
        if (encodedKey == null) {
            throw new InvalidKeyException("Cannot wrap the given key because it does not support encoding");
        }
        byte[] resultKey = null;
        try {
            resultKey = doFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException bpe) {
            // BadPaddingException only comes from decryption, so during wrapping it is reported as
            // an unchecked internal error instead of being declared.
            throw new RuntimeException("Logic Error: During key wrapping a padding problem occurred that should not have");
        }

        return resultKey;
    }
    Key unwrap(byte[] wrappedKey, String algName, int encodedType)
           throws InvalidKeyException, NoSuchAlgorithmException {
        // 1) Decrypt the input wrapped key bytes
        byte[] decryptedValue = null;
        try {
            // Reporting a wrong block size or bad padding as InvalidKeyException keeps unwrap
            // within its declared exceptions.
            decryptedValue = doFinal(wrappedKey, 0, wrappedKey.length);
        } catch (GeneralSecurityException gse) {
            // Catches both IllegalBlockSizeException and BadPaddingException
            throw new InvalidKeyException("The wrapped key could not be unwrapped; it does not represent a valid wrapped key (encrypted key): " + gse.toString(), gse);
        }

        // 2) Construct a valid key and return it
        Key unwrappedKey = null;
        // Secret keys are rebuilt directly from the raw bytes. Private and public keys go through
        // a KeyFactory for algName, using PKCS#8 and X.509 encodings, and any other type code ends
        // as InvalidKeyException.
        if (encodedType == Cipher.SECRET_KEY) {
            unwrappedKey = new SecretKeySpec(decryptedValue, algName);
        } else {
            KeyFactory keyFactory = SecureUtils.getKeyFactory(algName);
            try {
                if (encodedType == Cipher.PRIVATE_KEY) {// If it is a private key
                    unwrappedKey = keyFactory.generatePrivate(
                            new PKCS8EncodedKeySpec(decryptedValue));
                } else if (encodedType == Cipher.PUBLIC_KEY) { // If it is a public key
                    unwrappedKey = keyFactory.generatePublic(
                            new X509EncodedKeySpec(decryptedValue));
                } else {
                    throw new InvalidKeySpecException("Unknown encoded key format: " + encodedType);
                }
            } catch (InvalidKeySpecException ikse) {
                throw new InvalidKeyException("The unwrapped key does not represent a known encoded key format: " + ikse.toString());
            }
        }

        return unwrappedKey;
    }

    // -------------------------------------------
    // APIs related to parameter generation
    // -------------------------------------------

    void applyIv(AlgorithmParameterSpec algParams, boolean isStrict)
            throws InvalidAlgorithmParameterException {

        IvParameterSpec ivSpec = null;
        try {
            // Only IvParameterSpec is accepted; any other spec type fails the cast and is reported
            // as InvalidAlgorithmParameterException.
            ivSpec = (IvParameterSpec)algParams;
        } catch (ClassCastException cce) {
            throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed: [" + IvParameterSpec.class.getName() + "]");
        }
        // With isStrict false, as in the token cipher's ECB mode, the IV is ignored and this.iv
        // keeps its earlier value. With it true the length must equal blockSize, so an 8-byte IV
        // for a 16-byte AES block is rejected.
        if (isStrict) {
            byte[] iv = ivSpec.getIV();
            if (iv.length != this.blockSize) {
                throw new InvalidAlgorithmParameterException("The size of the provided initialization vector must match the cipher block size; IV size = " + iv.length + ", cipher block size = " + this.blockSize);
            } else {
                this.iv = iv;
            }
        }
        // else we ignore the IV
    }

    void generateIv(boolean isStrict) {
        // Nothing is generated unless isStrict is true. Otherwise an existing blockSize array is
        // reused and filled with fresh random bytes, so each call yields a new IV.
        if (!isStrict) {
            return;
        } else {
            if (this.iv == null) {
                this.iv = new byte[this.blockSize];
            }
            getRandom().nextBytes(this.iv);
        }
    }

    AlgorithmParameterSpec getParameterSpec(AlgorithmParameters algParams)
            throws InvalidAlgorithmParameterException {
        AlgorithmParameterSpec paramSpec = null;
        // Converts opaque parameters into an IvParameterSpec; every failure, a null argument
        // included, becomes InvalidAlgorithmParameterException.
        try {
            paramSpec = algParams.getParameterSpec(IvParameterSpec.class);
        } catch (Exception e) {
            throw new InvalidAlgorithmParameterException("The algorithm parameters in opaque representation are not supported; only algorithm parameters that can be converted to the following transparent representations are allowed: [" + IvParameterSpec.class.getSimpleName() + "]");
        }

        return paramSpec;
    }

    /**
     * Exposes the current IV as AlgorithmParameters of type IV from the named provider, and
     * returns null while no IV has been set.
     */
    AlgorithmParameters engineGetParameters() {
        // No IV means no algorithm parameters
        if (this.iv == null) {
            return null;
        }

        AlgorithmParameters parameters = null;
        try {
            parameters = AlgorithmParameters.getInstance("IV", "Entrust");
        } catch (GeneralSecurityException gse) {
            // A missing provider or algorithm becomes an unchecked SecurityException.
            throw new SecurityException("The Entrust provider must be installed!");
        }

        try {
            parameters.init(new IvParameterSpec(this.iv));
        } catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException("Internal Logic Error - This should never happen: " + ipse.toString());
        }

        return parameters;
    }

    /**
     * The random passed to init wins; otherwise a default instance is created once and reused for
     * the life of this cipher.
     */
    final SecureRandom getRandom() {
        if (random != null) {
            return random;
        }

        if (defaultRandom == null) {
            defaultRandom = Entrust.getDefaultSecureRandomInstance();
        }
        return defaultRandom;
    }
}
