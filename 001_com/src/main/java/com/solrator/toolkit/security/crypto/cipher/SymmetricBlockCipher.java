/*
 * Java Cryptography Extension cipher service that records the requested mode and padding, then on
 * init builds a worker implementation chosen by key kind and forwards all data operations to it.
 * Keys in RAW format use rawImplName, and keys whose class is exactly TokenSymmetricKey use
 * tokenImplName. The class is loaded by name inside a privileged block and reused while the key
 * kind stays the same. Stored mode and padding are applied only when a new instance is built, so
 * they must be set before the init that creates it. Each engine method here first calls
 * SecurityEngine.assertCryptoOperationsAllowed().
 */
package com.solrator.toolkit.security.crypto.cipher;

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

    /**
     * Block size in bytes given by the subclass; it is reported before an implementation exists
     * and is the upper bound for CFB/OFB feedback sizes.
     */
    private int blockSize;
    /**
     * Worker chosen by prepareImpl; null until the first init or engineGetKeySize, so update,
     * doFinal, getOutputSize, wrap and unwrap need one of those first.
     */
    private BaseCipher impl;
    /**
     * Mode and padding exactly as the caller spelled them; null means none was requested, and
     * nothing is passed to the implementation.
     */
    private String mode;
    private String padding;
    /**
     * Fully qualified implementation class names for raw-format and token keys; null means that
     * key kind is unsupported, as the token name is for several subclasses.
     */
    private String rawImplName;
    private String tokenImplName;

    SymmetricBlockCipher(int blockSize, String rawImplName, String tokenImplName) {
        this.blockSize = blockSize;
        this.rawImplName = rawImplName;
        this.tokenImplName = tokenImplName;
    }

    /**
     * Accepts ECB, CBC and OpenPGPCFB, plus CFB or OFB optionally followed by a feedback size in
     * bits. It compares the default-locale upper-case form but stores the original string. For a
     * 16-byte block, 'cfb8' passes (1 byte), 'CFB12' fails (not a multiple of 8), 'OFB256' fails
     * (32 bytes exceeds 16), and 'CTR' fails as unknown.
     */
    @Override
    protected void engineSetMode(String modeIn) throws NoSuchAlgorithmException {
        SecurityEngine.assertCryptoOperationsAllowed();

        String mode = modeIn.toUpperCase();
        if (!"ECB".equals(mode) && !"CBC".equals(mode)
                && !"OPENPGPCFB".equals(mode)) {
            if (mode != null) {
                try {
                    // The parsed size is discarded; this call only validates the suffix against
                    // the block size.
                    if (mode.startsWith("CFB")) {
                        parseFeedbackSize(mode, "Cipher Feedback", this.blockSize);
                    } else if (mode.startsWith("OFB")) {
                        parseFeedbackSize(mode, "Output Feedback", this.blockSize);
                    } else { // unknown feedback mode
                        throw new NoSuchAlgorithmException("Supported modes of operation ['ECB', 'CBC', 'CFB', 'CFB<size>, 'OFB', 'OFB<size>', 'OpenPGPCFB']");
                    }
                } catch (NoSuchAlgorithmException ex) {
                    // Every failure, including the unknown-mode one, is rewrapped, so the message
                    // starts with the rejected name as given.
                    throw new NoSuchAlgorithmException(
                            "Unsupported mode of operation '" + modeIn
                                    + "'; " + ex.getMessage());
                }

                // The mode is only stored here; it is applied to the
                // implementation when that is created in prepareImpl.
                this.mode = modeIn;
            }
        } else {
            // Only stored; see comment above.
            this.mode = modeIn;
        }
    }

    /**
     * Parses the feedback size in bits that may follow a CFB or OFB mode name
     * and returns it in bytes; without a size the block size is returned.
     */
    static int parseFeedbackSize(String mode, String description, int blockSize)
            throws NoSuchAlgorithmException {
        int feedbackSize;
        String modeType = mode;
        String modeSize = null;
        // A string longer than two characters is split after its third character, for example
        // 'CFB64' into 'CFB' and '64'. Shorter or null input returns the full block size.
        if ((mode != null) && (mode.length() > 2)) {
            modeType = mode.substring(0, 3);
            modeSize = mode.substring(3);
        }
        if ((modeSize == null) || modeSize.length() == 0) {
            return blockSize;
        } else {
            String failure = null;
            feedbackSize = 0;
            try {
                // Overflowing values or non-digits end in the catch and report 'an integer'.
                feedbackSize = Integer.parseInt(modeSize);
            } catch (NumberFormatException nfe) {
                failure = "an integer";
            }
            if ((failure == null) && ((feedbackSize % 8) != 0)) {
                failure = "a multiple of 8 (minimum feedback unit is 8 bits)";
            }
            if (failure == null) {
                // Bits become bytes, which must lie in 1..blockSize inclusive. With blockSize 8,
                // 'CFB64' gives 8 and is accepted, while 'CFB0' gives 0 and 'CFB-8' gives -1, and
                // both are rejected.
                feedbackSize = (feedbackSize / 8);
                if ((feedbackSize <= 0) || (feedbackSize > blockSize)) {
                    failure = "greater than zero and less than the cipher block size ("
                            + blockSize + ")";
                }
            }
            if (failure != null) {
                throw new NoSuchAlgorithmException("For " + description
                        + " mode ('" + modeType + "<size>') the feedback size ('<size>') must be "
                        + failure);
            }
        }
        return feedbackSize;
    }

    /**
     * Matches the four padding names, ignoring case under Locale.ROOT, and keeps the caller's
     * spelling, so 'pkcs5padding' is stored as typed.
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // The padding is only stored here; it is applied in prepareImpl,
        // once a key is known.
        String currentPadding = padding.toUpperCase(Locale.ROOT);
        if (!"NOPADDING".equals(currentPadding)
                && !"PKCS5PADDING".equals(currentPadding)
                && !"ISO10126PADDING".equals(currentPadding)
                && !"SP80083APADDING".equals(currentPadding)) {
            throw new NoSuchPaddingException("Unsupported padding '"
                    + padding
                    + "'; Supported padding types ['ISO10126Padding', 'NoPadding', 'PKCS5Padding', 'Sp80083aPadding']");
        }
        this.padding = padding;
    }

    @Override
    protected final int engineGetBlockSize() {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Before an implementation exists this is the subclass value; afterwards the
        // implementation's own answer is used.
        return this.impl == null ? this.blockSize : this.impl.getBlockSize();
    }

    @Override
    protected final int engineGetOutputSize(int inputLen) {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Zero passes; only negative lengths are refused before delegating to the implementation,
        // which must already exist.
        if (inputLen < 0) {
            throw new IllegalArgumentException("'inputLen' cannot be a negative number");
        }
        return this.impl.getOutputSize(inputLen);
    }

    @Override
    protected final byte[] engineGetIV() {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Returns null rather than failing when no implementation has been built yet;
        // engineGetParameters behaves the same way.
        return this.impl == null ? null : this.impl.getIV();
    }

    @Override
    protected final int engineGetKeySize(Key key) throws InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Builds or replaces the implementation for this key as a side effect, as init would, but
        // does not call its init.
        prepareImpl(key);
        return this.impl.getKeySize(key);
    }

    @Override
    protected final AlgorithmParameters engineGetParameters() {
        SecurityEngine.assertCryptoOperationsAllowed();

        return this.impl == null ? null : this.impl.engineGetParameters();
    }

    @Override
    protected final void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // prepareImpl runs first so that init reaches an implementation matching the key kind,
        // with the stored mode and padding already applied.
        prepareImpl(key);
        this.impl.init(opmode, key, random);
    }

    @Override
    protected final void engineInit(int opmode, Key key,
            AlgorithmParameters parameters, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();

        prepareImpl(key);
        this.impl.init(opmode, key, parameters, random);
    }

    @Override
    protected final void engineInit(int opmode, Key key,
            AlgorithmParameterSpec parameters, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();

        prepareImpl(key);
        this.impl.init(opmode, key, parameters, random);
    }

    private void prepareImpl(Key key) throws InvalidKeyException {
        // A null key is reported as InvalidKeyException before key.getFormat() below would be
        // called on it.
        if (key == null) {
            throw new InvalidKeyException("The key cannot be null");
        }
        String implName;
        // Format is checked before class, so any key reporting RAW takes the software path. The
        // token path matches the exact class name, so a subclass of TokenSymmetricKey falls
        // through to the unsupported-key error.
        if ("RAW".equalsIgnoreCase(key.getFormat())) {
            if (this.rawImplName == null) {
                // A missing raw implementation is an unchecked internal error, whereas a missing
                // token implementation below is an InvalidKeyException the caller can handle.
                throw new RuntimeException(
                        "Internal error: no symmetric cipher implementation found for software-based keys");
            }
            implName = this.rawImplName;
        } else if ("com.solrator.toolkit.credentials.TokenSymmetricKey".equals(key
                .getClass().getName())) {
            if (this.tokenImplName == null) {
                throw new InvalidKeyException(
                        "Keys that are stored on a PKCS#11 device are not supported by this symmetric cipher algorithm");
            }
            implName = this.tokenImplName;
        } else {
            // The listed types follow what this instance supports: the token entry appears only
            // when tokenImplName is set.
            throw new InvalidKeyException(
                    "Unsupported key; only the following key types/formats are supported: [Software-based (keys with format 'RAW')"
                            + (this.tokenImplName == null ? "" : ", PKCS11-based (keys of type TokenSymmetricKey)")
                            + "]");
        }

        // A new instance is built only when none exists or the key kind changed. Otherwise the
        // existing one is reused with whatever mode and padding it already has.
        if (this.impl == null || !this.impl.getClass().getName().equals(implName)) {
            try {
                // CipherInstantiator runs inside AccessController.doPrivileged, and any failure
                // becomes an unchecked RuntimeException carrying the class name.
                this.impl = (BaseCipher) AccessController.doPrivileged(new CipherInstantiator(this, implName));
            } catch (Exception e) {
                throw new RuntimeException("Internal error: Unable to instantate an instance of the symmetric cipher algorithm implementation '"
                                + implName + "'", e);
            }

            // Mode is applied before padding. The implementation may still reject a mode that
            // engineSetMode accepted, and that rejection surfaces from init.
            if (this.mode != null) {
                try {
                    this.impl.setMode(this.mode);
                } catch (NoSuchAlgorithmException nsae) {
                    // We have to put it as InvalidKeyException, cos that's the
                    // only "safe" checked exception we can throw from init().
                    throw new InvalidKeyException(
                            "The given key cannot be used with cipher mode '"
                                    + this.mode + "'", nsae);
                }
            }
            if (this.padding != null) {
                try {
                    this.impl.setPadding(this.padding);
                } catch (NoSuchPaddingException nspe) {
                    // We have to put it as InvalidKeyException, cos that's the
                    // only "safe" checked exception we can throw from init().
                    if (this.mode == null) {
                        // Without a stored mode, the message leaves the mode out.
                        throw new InvalidKeyException(
                                "The given key cannot be used with padding type '"
                                        + this.padding + "'", nspe);
                    }
                    throw new InvalidKeyException(
                            "The given key cannot be used with padding type '"
                                    + this.padding + "' in mode '" + this.mode
                                    + "'", nspe);
                }
            }
        }
    }

    /**
     * Both update forms and both doFinal forms pass straight through and require a prior init,
     * since impl is otherwise null.
     */
    @Override
    protected final byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        SecurityEngine.assertCryptoOperationsAllowed();

        return this.impl.update(input, inputOffset, inputLen);
    }

    @Override
    protected final int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws ShortBufferException {
        SecurityEngine.assertCryptoOperationsAllowed();

        return this.impl.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected final byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        SecurityEngine.assertCryptoOperationsAllowed();

        return this.impl.doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected final int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        SecurityEngine.assertCryptoOperationsAllowed();

        return this.impl.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected final byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // A null key is refused with an unchecked IllegalArgumentException before reaching the
        // implementation.
        if (key == null) {
            throw new IllegalArgumentException("'key' cannot be null");
        }
        return this.impl.wrap(key);
    }

    @Override
    protected final Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Both the wrapped bytes and the algorithm name are checked for null, while wrappedKeyType
        // is passed on unchecked.
        if (wrappedKey == null) {
            throw new IllegalArgumentException("'wrappedKey' cannot be null");
        }
        if (wrappedKeyAlgorithm == null) {
            throw new IllegalArgumentException("'wrappedKeyAlgorithm' cannot be null");
        }
        return this.impl.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }
}
