/*
 * Exposes RFC 5649 key wrapping as a JCE cipher service by delegating to a BouncyCastle wrap
 * engine. engineInit asserts that the security engine allows crypto operations, checks the AES
 * key, fixes the direction and builds a fresh engine. Updates only collect bytes; engineDoFinal
 * adds the last input, empties the buffer and wraps or unwraps everything at once. engineWrap and
 * engineUnwrap both go through engineDoFinal, so an init must come first. Modes, paddings, IVs and
 * parameters are all refused or absent.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC5649WrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES key wrap with padding (RFC 5649), for key material of any length. The wrap itself is handed
 * on to a BouncyCastle engine; the whole input is wrapped or unwrapped at doFinal.
 */
public final class AesKeyWrapPad extends CipherSpi {

    /**
     * Set by each engineInit, so init must precede any doFinal, wrap or unwrap.
     */
    private Wrapper wrapper;

    /**
     * Direction fixed at init: true wraps, false unwraps.
     */
    private boolean wrapping;

    /**
     * Holds all input since the last init or doFinal; both clear it.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("A mode of operation is not applicable for a key wrap algorithm");
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("A padding mechanism is not applicable for a key wrap algorithm");
    }

    @Override
    protected int engineGetBlockSize() {
        // The 8-byte semiblock RFC 5649 works in, not the 16-byte AES block.
        return 8;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        int total = buffer.size() + inputLen;
        // Wrapping rounds the total up to a multiple of 8 and adds the 8-byte integrity block: 20
        // bytes gives 24 + 8 = 32. Unwrapping returns the total as an upper bound, since padding
        // and that block are removed.
        return wrapping ? ((total + 7) / 8) * 8 + 8 : total;
    }

    @Override
    protected byte[] engineGetIV() {
        // Null because this cipher takes no IV.
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Only a non-null key in RAW format yields bytes here; anything else leaves keyBytes null
        // and fails the check below.
        byte[] keyBytes = (key == null || !"RAW".equalsIgnoreCase(key.getFormat())) ? null : key.getEncoded();
        if (keyBytes == null || (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)) {
            throw new InvalidKeyException("An AES key of 16, 24 or 32 bytes in 'RAW' format is required");
        }
        // DECRYPT_MODE and UNWRAP_MODE both select unwrapping.
        wrapping = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
        // A new engine for each init, so nothing from an earlier key carries over.
        wrapper = new RFC5649WrapEngine(AESEngine.newInstance());
        wrapper.init(wrapping, new KeyParameter(keyBytes));
        // Drops input buffered before this init, so re-initializing starts a new message.
        buffer.reset();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A non-null spec is rejected before the key is even checked.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters are not used with this cipher");
        }
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Initializes first and only then rejects non-null parameters, so a rejected call still
        // leaves the cipher set up with the new key.
        engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters are not used with this cipher");
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Output is deferred; nothing is produced until doFinal.
        buffer.write(input, inputOffset, inputLen);
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        buffer.write(input, inputOffset, inputLen);
        // Returns 0 because nothing is written to output here.
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // Checked again here, so the permission applies to each operation, not only to init.
        SecurityEngine.assertCryptoOperationsAllowed();
        // Null input means finishing with what updates buffered.
        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }
        byte[] data = buffer.toByteArray();
        // Cleared before wrap or unwrap runs, so the buffer is empty even if they throw.
        buffer.reset();
        if (wrapping) {
            // An empty input is refused before reaching the engine.
            if (data.length == 0) {
                throw new IllegalBlockSizeException("There is no key material to wrap");
            }
            return wrapper.wrap(data, 0, data.length);
        }
        try {
            return wrapper.unwrap(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            // Integrity failures surface as the JCE BadPaddingException, keeping the engine's
            // message.
            throw new BadPaddingException("The wrapped key failed its integrity check: " + e.getMessage());
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // Saved first, because engineDoFinal empties the buffer.
        byte[] pending = buffer.toByteArray();
        byte[] result = engineDoFinal(input, inputOffset, inputLen);
        // The size is known only after the work, so on a null or short output the earlier buffered
        // input is restored; this call's input is not, so a retry must pass it again.
        if (output == null || output.length - outputOffset < result.length) {
            buffer.write(pending, 0, pending.length);
            throw new ShortBufferException("Output buffer must be (at least) " + result.length + " bytes long");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        // A null encoding means the key cannot be exported as bytes.
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("Cannot wrap the given key because it does not support encoding");
        }
        try {
            // Goes through engineDoFinal, so bytes buffered by earlier updates are wrapped
            // together with the key.
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            // If the cipher was initialized to unwrap, engineDoFinal unwraps instead, and an
            // integrity failure arrives here as InvalidKeyException.
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Private and public keys are refused; unwrapping yields only raw secret bytes.
        if (wrappedKeyType != Cipher.SECRET_KEY) {
            throw new InvalidKeyException("Only secret keys can be unwrapped with this cipher");
        }
        try {
            // For example, 32 unwrapped bytes with algorithm "AES" give an AES SecretKeySpec of
            // 256 bits; any failure is rethrown as InvalidKeyException with it as cause.
            return new SecretKeySpec(engineDoFinal(wrappedKey, 0, wrappedKey.length), wrappedKeyAlgorithm);
        } catch (Exception e) {
            throw new InvalidKeyException("The wrapped key could not be unwrapped", e);
        }
    }
}
