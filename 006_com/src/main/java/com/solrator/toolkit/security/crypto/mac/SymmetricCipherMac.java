/*
 * Computes a CBC-MAC. A subclass names a block cipher, the constructor obtains it in CBC mode
 * without padding, and engineInit keys it with an all-zero IV and sets the tag length. Updates
 * stream data through the cipher while counting bytes and keeping the latest ciphertext chunk.
 * engineDoFinal zero-pads any partial final block, takes the last cipher block, truncates it to
 * the MAC length and re-keys through engineReset so the instance can be reused. engineInit must
 * run before any update, final or reset call, since the key and IV are only set there.
 */
package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.spec.MacParameterSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public abstract class SymmetricCipherMac extends MacSpi {

    /**
     * Shared source of zero bytes for both the IV and the final padding, so it covers block sizes
     * of at most 31 bytes.
     */
    private static final byte[] zeros = new byte[31];
    private Cipher cipher;
    private int processedLength;
    private int blockSize;
    private int macLength;
    private Key key;
    private AlgorithmParameterSpec ivSpec;
    /**
     * Most recent output from an update; engineDoFinal falls back to it when doFinal itself
     * returns nothing.
     */
    private byte[] lastOutput;

    protected SymmetricCipherMac(String cipherAlgName) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // The first named provider is tried, then a second named provider, then whichever
        // installed provider offers the transformation; only the last lookup's failure reaches the
        // caller.
        String algName = cipherAlgName + "/CBC/NoPadding";
        try {
            cipher = Cipher.getInstance(algName, "Entrust");
        } catch (GeneralSecurityException e1) {
            try {
                cipher = Cipher.getInstance(algName, "IAIK");
            } catch (GeneralSecurityException e2) {
                cipher = Cipher.getInstance(algName);
            }
        }

        blockSize = cipher.getBlockSize();
        // Until a MacParameterSpec says otherwise, the tag is one full cipher block.
        macLength = blockSize;
    }

    protected final int engineGetMacLength() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return macLength;
    }

    protected final void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (key == null) {
            throw new IllegalArgumentException("'key' cannot be null");
        }

        // Clearing the counters here discards any half-finished MAC from an earlier key.
        processedLength = 0;
        lastOutput = null;

        this.key = key;
        // all-zero initialisation vector
        this.ivSpec = new IvParameterSpec(zeros, 0, blockSize);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

        // With no parameters the length goes back to a full block, so a truncated length from a
        // previous init does not carry over.
        if (params == null) {
            macLength = blockSize;
        } else {
            applyParameterSpec(params);
        }
    }

    protected final void engineUpdate(byte input) {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] data = new byte[1];
        data[0] = input;
        lastOutput = cipher.update(data);
        processedLength += 1;
    }

    protected final void engineUpdate(byte[] data, int offset, int len) {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] out = cipher.update(data, offset, len);
        // CBC without padding only emits whole blocks, so a call that leaves a partial block can
        // return null or an empty array; the earlier chunk is kept in that case.
        if (out != null && out.length > 0) {
            lastOutput = out;
        }
        processedLength += len;
    }

    protected final byte[] engineDoFinal() {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] output = null;
        try {
            // Example with a 16-byte block: after 20 bytes the remainder is 4 and 12 zero bytes
            // are appended; after 32 bytes nothing is appended; with no data at all one full block
            // of 16 zeros is encrypted.
            int lastBlockRemaining = processedLength % blockSize;
            if ((lastBlockRemaining != 0) || (processedLength == 0)) {
                // A partial block remains, or no data was processed at all:
                // pad with zero bytes up to the block size.
                // This also directs the underlying 'block chainer' to finish up
                output = cipher.doFinal(zeros, 0, blockSize - lastBlockRemaining);
            } else {
                // input ended on a block boundary, nothing to pad
                // This also directs the underlying 'block chainer' to finish up.
                output = cipher.doFinal();
            }
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException("Logic Error: internal padding routine must ensure a proper block size");
        } catch (BadPaddingException e) {
            throw new RuntimeException("Logic Error: padding error can only occur on decryption, MACing must only used encryption");
        }

        int outputLength = output.length;
        if (outputLength == 0) {
            // the final block was already produced by the last update
            output = lastOutput;
            outputLength = output.length;
        }

        // Resetting before truncation re-keys the cipher with the same key and IV; the result is
        // already held in output, so it is unaffected.
        engineReset();

        if (outputLength == macLength) {
            return output;
        } else {
            // The tag is the leading macLength bytes of the last block: with a 16-byte block, a
            // 32-byte output and an 8-byte tag, bytes 16 to 23 are copied.
            byte[] result = new byte[macLength];
            System.arraycopy(output, (outputLength - blockSize), result, 0, macLength);
            return result;
        }
    }

    /**
     * Re-initialising with the stored key and zero IV restarts the chain; init failures are
     * reported as runtime logic errors because the same values already went through engineInit.
     */
    protected final void engineReset() {
        SecurityEngine.assertCryptoOperationsAllowed();
        processedLength = 0;
        lastOutput = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Logic Error: key should have already been checked for validity in a previous initialize operation");
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Logic Error: algorithm parameters should have already been checked for validity in a previous initialize operation");
        }
    }

    /**
     * Any spec other than MacParameterSpec is rejected by catching the failed cast.
     */
    void applyParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        try {
            MacParameterSpec cipherParams = (MacParameterSpec) params;
            setMacLength(cipherParams.getLength());
        } catch (ClassCastException e) {
            throw new InvalidAlgorithmParameterException("Only MacParameterSpec is supported");
        }
    }

    /**
     * The length arrives in bits: 64 becomes 8 bytes; 12 is rejected as not whole bytes, 8 as
     * below 2 bytes, and 136 against a 16-byte block as larger than the block.
     */
    final void setMacLength(int newMacLength) throws InvalidAlgorithmParameterException {
        if ((newMacLength % 8) != 0) {
            throw new InvalidAlgorithmParameterException("MAC length must be a mutlitple of 8 bits (byte oriented)");
        }
        newMacLength = newMacLength / 8; // convert to byte based

        if (newMacLength < 2) {
            throw new InvalidAlgorithmParameterException("MAC length must be at least 16 bits");
        }
        if (newMacLength > blockSize) {
            throw new InvalidAlgorithmParameterException("MAC length cannot be larger than the underlying Symmetric Cipher block size, " + (blockSize << 3) + " bits");
        }

        macLength = newMacLength;
    }
}
