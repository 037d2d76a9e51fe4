/*
 * Implements a JCE CipherSpi that hands the cryptographic work to a CipherEngine chosen by the
 * kind of key supplied. RAW-format keys use the software engine class and TokenSymmetricKey
 * instances use the token engine class. Mode and padding are checked and stored first. checkKey
 * creates the engine during engineInit or engineGetKeySize and then passes the stored mode and
 * padding on to it. Block size, IV and parameters can be read without an engine, but output size,
 * update, doFinal, wrap and unwrap use the engine directly and so rely on an earlier init. Every
 * engine method apart from the mode and padding setters first calls
 * SecurityEngine.assertCryptoOperationsAllowed.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AccessController;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public abstract class SymmetricBlockCipher extends CipherSpi {

    // Returns the feedback size in bytes given by a mode such as "CFB64"; without a size suffix the block size is used.
    static int parseFeedbackSize(String mode, String name, int blockSize) throws NoSuchAlgorithmException {
        String modePrefix = mode;
        String sizeStr = null;
        // Only a mode longer than two characters is split, into a three-character prefix and the
        // remaining size text, so plain "CFB" gives empty size text and returns blockSize.
        if ((mode != null) && (mode.length() > 2)) {
            modePrefix = mode.substring(0, 3);
            sizeStr = mode.substring(3);
        }
        if ((sizeStr != null) && (sizeStr.length() != 0)) {
            int size = 0;
            String error = null;
            try {
                // Negative text parses, e.g. "-8" passes the multiple-of-8 test and becomes -1
                // bytes, which the range check below rejects.
                size = Integer.parseInt(sizeStr);
            } catch (NumberFormatException e) {
                error = "an integer";
            }
            if ((error == null) && (size % 8 != 0)) {
                error = "a multiple of 8 (minimum feedback unit is 8 bits)";
            }
            if (error == null) {
                // Bits become bytes: with an 8-byte block, "CFB64" gives 8 and is accepted,
                // "CFB72" gives 9 and "CFB0" gives 0, and both of those are rejected.
                size /= 8;
                if ((size <= 0) || (size > blockSize)) {
                    error = "greater than zero and less than the cipher block size (" + blockSize + ")";
                }
            }
            if (error != null) {
                throw new NoSuchAlgorithmException("For " + name + " mode ('" + modePrefix + "<size>') the feedback size ('<size>') must be " + error);
            }
            return size;
        }
        return blockSize;
    }

/**
 * Mode text exactly as the caller gave it, or null if none was set, and passed on to each newly
 * created engine.
 */
String mode;

/**
 * Padding text in the caller's spelling, or null if none was set, and passed on to each newly
 * created engine.
 */
String padding;

private String algorithmName;

/**
 * Null until checkKey first runs, and replaced whenever a key needs a different engine class.
 */
private CipherEngine engine;

/**
 * Class loaded for RAW-format keys; when null, such keys fail with EntrustLogicError.
 */
private String rawKeyEngineClass;

/**
 * When null, token keys are rejected and the error message leaves them out of the supported list.
 */
private String tokenEngineClass;

/**
 * Block size in bytes, used to bound feedback sizes and reported until an engine exists.
 */
private int blockSize;

SymmetricBlockCipher(int blockSize, String algorithmName, String rawKeyEngineClass, String tokenEngineClass) {
    this.blockSize = blockSize;
    this.algorithmName = algorithmName;
    this.rawKeyEngineClass = rawKeyEngineClass;
    this.tokenEngineClass = tokenEngineClass;
}

@Override
protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    String upperMode = mode.toUpperCase();
    // Fixed modes are accepted as given; CFB and OFB variants are only checked for a valid
    // feedback size, and the parsed size is discarded.
    if ("ECB".equals(upperMode) || "CBC".equals(upperMode) || "OPENPGPCFB".equals(upperMode)) {
        this.mode = mode;
    } else if (upperMode != null) {
        try {
            if (upperMode.startsWith("CFB")) {
                parseFeedbackSize(upperMode, "Cipher Feedback", this.blockSize);
            } else if (upperMode.startsWith("OFB")) {
                parseFeedbackSize(upperMode, "Output Feedback", this.blockSize);
            } else {
                throw new NoSuchAlgorithmException("supported: ['ECB', 'CBC', 'CFB', 'CFB<size>', 'OFB', 'OFB<size>', 'OpenPGPCFB']");
            }
        } catch (NoSuchAlgorithmException e) {
            // Rewraps the error so that the message names the algorithm and the caller's own mode
            // text.
            throw new NoSuchAlgorithmException("Unsupported mode of operation for the '" + this.algorithmName + "' symmetric cipher; found: '" + mode + "'", e);
        }
        this.mode = mode;
    } else {
        this.mode = "ECB";
    }
}

@Override
protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    // The match ignores case under Locale.ROOT, but the caller's spelling is what gets stored and
    // forwarded.
    String upperPadding = padding.toUpperCase(Locale.ROOT);
    if ("NOPADDING".equals(upperPadding) || "PKCS5PADDING".equals(upperPadding) || "ISO10126PADDING".equals(upperPadding) || "SP80083APADDING".equals(upperPadding)) {
        this.padding = padding;
    } else {
        throw new NoSuchPaddingException("Unsupported padding type for the '" + this.algorithmName + "/" + this.mode + "' symmetric cipher; found: '" + padding + "'; supported: ['ISO10126Padding', 'NoPadding', 'PKCS5Padding', 'Sp80083aPadding']");
    }
}

@Override
protected final int engineGetBlockSize() {
    SecurityEngine.assertCryptoOperationsAllowed();
    // Once an engine exists, its answer replaces the constructor value.
    return this.engine == null ? this.blockSize : this.engine.getBlockSize();
}

@Override
protected final int engineGetOutputSize(int inputLen) {
    SecurityEngine.assertCryptoOperationsAllowed();
    if (inputLen < 0) throw new IllegalArgumentException("'inputLen' cannot be a negative number");
    return this.engine.getOutputSize(inputLen);
}

@Override
protected final byte[] engineGetIV() {
    SecurityEngine.assertCryptoOperationsAllowed();
    return this.engine == null ? null : this.engine.getIV2();
}

@Override
protected final int engineGetKeySize(Key key) throws InvalidKeyException {
    SecurityEngine.assertCryptoOperationsAllowed();
    // checkKey may create or swap the engine, so the size comes from the engine that matches this
    // key's kind.
    checkKey(key);
    return this.engine.getKeySize(key);
}

@Override
protected final AlgorithmParameters engineGetParameters() {
    SecurityEngine.assertCryptoOperationsAllowed();
    return this.engine == null ? null : this.engine.engineGetParameters();
}

@Override
protected final void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    SecurityEngine.assertCryptoOperationsAllowed();
    // A key of the other kind replaces the engine with a fresh instance, and the old engine's
    // state is lost.
    checkKey(key);
    this.engine.init(opmode, key, random);
}

@Override
protected final void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    SecurityEngine.assertCryptoOperationsAllowed();
    checkKey(key);
    this.engine.init(opmode, key, params, random);
}

@Override
protected final void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    SecurityEngine.assertCryptoOperationsAllowed();
    checkKey(key);
    this.engine.init(opmode, key, params, random);
}

 // Selects (and if needed creates) the engine implementation matching the key's storage type.
 private void checkKey(Key key) throws InvalidKeyException {
    if (key == null) throw new InvalidKeyException("The key cannot be null");
    String engineClass;
    // Format is tested first, so any key reporting RAW goes to the software engine, whatever its
    // class.
    if ("RAW".equalsIgnoreCase(key.getFormat())) {
        if (this.rawKeyEngineClass == null) {
            throw new EntrustLogicError("No symmetric cipher implementation found for software-based keys");
        }
        engineClass = this.rawKeyEngineClass;
    } else if ("com.solrator.toolkit.credentials.TokenSymmetricKey".equals(key.getClass().getName())) {
        if (this.tokenEngineClass == null) {
            throw new InvalidKeyException("Keys that are stored on a PKCS#11 device are not supported by this symmetric cipher algorithm");
        }
        engineClass = this.tokenEngineClass;
    } else {
        throw new InvalidKeyException("Unsupported key; only the following key types/formats are supported: [Software-based (keys with format 'RAW')" + (this.tokenEngineClass == null ? ("") : (", PKCS11-based (keys of type TokenSymmetricKey)")) + "]");
    }
    // Keeps the existing engine, and its state, when the key kind has not changed.
    if ((this.engine != null) && this.engine.getClass().getName().equals(engineClass)) {
        return;
    }
    try {
        // The loader runs under doPrivileged, and any failure becomes an unchecked
        // RuntimeException.
        this.engine = (CipherEngine)AccessController.doPrivileged(new CipherImplLoader(this, engineClass));
    } catch (Exception e) {
        throw new RuntimeException("Internal error: Unable to instantate an instance of the symmetric cipher algorithm implementation '" + engineClass + "'", e);
    }
    // A new engine starts without the stored mode, so it is replayed here; an engine that refuses
    // it for this key kind turns the refusal into InvalidKeyException.
    if (this.mode != null) {
        try {
            this.engine.setMode(this.mode);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException("The given key cannot be used with cipher mode '" + this.mode + "'", e);
        }
    }
    if (this.padding != null) {
        try {
            this.engine.setPadding(this.padding);
        } catch (NoSuchPaddingException e) {
           // The message names the mode only if one was stored.
           if (this.mode == null) {
                throw new InvalidKeyException("The given key cannot be used with padding type '" + this.padding + "'", e);
            } else {
                throw new InvalidKeyException("The given key cannot be used with padding type '" + this.padding + "' in mode '" + this.mode + "'", e);
            }
        }
    }
}

@Override
protected final byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    SecurityEngine.assertCryptoOperationsAllowed();
    return this.engine.update(input, inputOffset, inputLen);
}

@Override
protected final int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
    SecurityEngine.assertCryptoOperationsAllowed();
    return this.engine.update(input, inputOffset, inputLen, output, outputOffset);
}

@Override
protected final void engineUpdateAAD(byte[] input, int inputOffset, int inputLen) {
    SecurityEngine.assertCryptoOperationsAllowed();
    // AAD is forwarded only when the stored mode text is exactly "GCM", with case significant;
    // otherwise IllegalStateException is thrown.
    if ("GCM".equals(this.mode)) this.engine.processInPlace(input, inputOffset, inputLen);
    else throw new IllegalStateException("This method is only supported in GCM mode");
}

@Override
protected final byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
    SecurityEngine.assertCryptoOperationsAllowed();
    return this.engine.doFinal(input, inputOffset, inputLen);
}

@Override
protected final int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    SecurityEngine.assertCryptoOperationsAllowed();
    // The caller-supplied output array goes to the engine's doFinalInto.
    return this.engine.doFinalInto(input, inputOffset, inputLen, output, outputOffset);
}

@Override
protected final byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    SecurityEngine.assertCryptoOperationsAllowed();
    // Wrapping uses the engine chosen at init and does not run checkKey on the key being wrapped.
    if (key == null) throw new IllegalArgumentException("'key' cannot be null");
    return this.engine.wrap(key);
}

@Override
protected final Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    SecurityEngine.assertCryptoOperationsAllowed();
    // Null arguments are rejected before the engine is reached.
    if (wrappedKey == null) throw new IllegalArgumentException("'wrappedKey' cannot be null");
    if (wrappedKeyAlgorithm == null) throw new IllegalArgumentException("'wrappedKeyAlgorithm' cannot be null");
    return this.engine.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
}
}
