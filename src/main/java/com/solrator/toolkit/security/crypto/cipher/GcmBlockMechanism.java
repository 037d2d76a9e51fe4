/*
 * Provides GCM authenticated encryption over a cipher with 16-byte blocks: a CtrModeEngine
 * produces the ciphertext and a Ghash instance authenticates the AAD and the ciphertext.
 * initParams derives the hash subkey and the pre-counter block from the IV, and resets the lengths
 * and the phase. Calls then go updateAad and finishAad, with finishAad required before
 * encryptBlock, then whole blocks, then one encryptFinal or decryptFinal. The final call hashes
 * the bit lengths, encrypts the GHASH result into the tag and moves to None, where every data call
 * throws until initParams runs again. Decryption needs the expected tag from setTag before
 * decryptFinal.
 */
package com.solrator.toolkit.security.crypto.cipher;

import iaik.utils.CryptoUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;

/**
 * This class provides Galois/Counter Mode (GCM) for a block cipher.
 **/
public final class GcmBlockMechanism extends BlockMechanism
{

    /**
     * A 16 byte block of 0's to encrypt for creating the GHASH key.
     **/
    private static final byte[] zeroBlock = new byte[16];

    /**
     * Used as the input for counter-mode and ghash encryption operations;
     * represents the 'counter'.
     **/
    private byte[] counter;

    /**
     * Holds the result of intermediate computations while running GHASH.
     **/
    private byte[] workBlock;

    /**
     * Implementation of CTR mode that is used by GCM. The initial counter value
     * that it is used with is derived from the IV.
     **/
    private CtrModeEngine ctrCipher;

    /**
     * GHASH state keyed in initParams; it is fed the AAD blocks, then the ciphertext blocks, then
     * the length block.
     */
    private Ghash ghash;

    /**
     * The initialization vector.
     **/
    private byte[] iv;

    /**
     * The number of bytes of Additional Authenticated Data (AAD) that were
     * added.
     **/
    private long aadLength;

    /**
     * The number of bytes of plaintext or ciphertext that have been
     * encrypted/decrypted.
     **/
    private long textLength;

    /**
     * The phase of processing that a GCM operation is in.
     **/
    private Phase phase;

    /**
     * After encryptFinal this holds the computed tag of tagLength bytes; before decryptFinal it
     * must hold the expected tag from setTag, and only tag.length bytes of it are compared.
     */
    private byte[] tag;
    /**
     * Tag length in bytes; decryption requires 12 to 16, while encryption takes whatever the spec
     * gives.
     */
    private int tagLength;

    /**
     * The 16-byte buffers and engines are allocated once; phase starts null, so initParams must
     * run before any data call.
     */
    GcmBlockMechanism(AbstractModeCipher cipher)
    {
        super(cipher);

        counter = new byte[16];
        ctrCipher = new CtrModeEngine();
        ghash = new Ghash();
        workBlock = new byte[16];
    }

    /**
     * A spec that makes the GcmParameterSpec wrapper throw ClassCastException is reported as
     * InvalidAlgorithmParameterException in both directions.
     */
    @Override
    void initParams(AlgorithmParameterSpec parameters, boolean forEncryption)
            throws InvalidAlgorithmParameterException
    {
        if (forEncryption)
        {
            GcmParameterSpec gcmSpec;

            // No parameters falls back to a default GcmParameterSpec.
            if (parameters == null)
                gcmSpec = new GcmParameterSpec();
            else
            {
                try
                {
                    gcmSpec = new GcmParameterSpec(parameters, forEncryption);
                }
                catch (ClassCastException e)
                {
                    throw new InvalidAlgorithmParameterException(
                            "Unsupported algorithm parameters; "
                                    + "when operating " + "in the '"
                                    + getModeName() + "' block mode "
                                    + "and performing authenticated encryption"
                                    + ", only the following types of "
                                    + "algorithm parameters are allowed"
                                    + " in : ["
                                    + GcmParameterSpec.class.getName() + "]");
                }
            }

            this.iv = gcmSpec.getIv();
            if (iv == null)
            {
                if (gcmSpec.getIvLengthBytes() < 1)
                {
                    throw new InvalidAlgorithmParameterException(
                            "Unsupported algorithm parameters; "
                                    + "when operating "
                                    + "in the '"
                                    + getModeName()
                                    + "' block mode "
                                    + "and performing authenticated decryption"
                                    + ", the IV length must "
                                    + "be at least 1 byte"
                                    + GcmParameterSpec.class.getName() + "]");
                }

                // The generated IV is written back into the spec and kept in iv, so getIv and
                // getParameterSpec expose it for the decrypting side.
                this.iv = new byte[gcmSpec.getIvLengthBytes()];
                cipher.getRandom().nextBytes(iv);
                gcmSpec.setIv(iv);
            }

            this.tagLength = gcmSpec.getAtLengthBytes();
        }
        else
        {
            // The authentication tag length must be set to a valid value.
            GcmParameterSpec gcmSpec;

            try
            {
                gcmSpec = new GcmParameterSpec(parameters, forEncryption);
            }
            catch (ClassCastException e)
            {
                throw new java.security.InvalidAlgorithmParameterException(
                        "Unsupported algorithm parameters; "
                                + "when operating " + "in the '"
                                + getModeName() + "' block mode "
                                + "and performing authenticated decryption"
                                + ", only the following types of "
                                + "algorithm parameters are allowed"
                                + " in : ["
                                + GcmParameterSpec.class.getName() + "]");
            }

            // Valid decryption tag lengths run from 12 to 16 bytes; for example, 11 or 17 is
            // rejected.
            if (gcmSpec.getAtLengthBytes() < 12
                    || gcmSpec.getAtLengthBytes() > 16)
            {
                throw new java.security.InvalidAlgorithmParameterException(
                        "The 'authentication tag length' parameter "
                                + "must be set to a valid value "
                                + "when performing authenticated decryption");
            }

            this.iv = gcmSpec.getIv();
            this.tagLength = gcmSpec.getAtLengthBytes();
        }

        // Resetting the lengths and the phase here is what lets the mechanism be used again after
        // a final call has left it in None.
        aadLength = 0L;
        textLength = 0L;
        phase = Phase.AdditionalAuthenticatedData;

        // The hash subkey H is the encryption of the zero block.
        cipher.encryptBlock(zeroBlock, 0, workBlock, 0);
        // This must run before any ghash.update below, because the path for IVs that are not 12
        // bytes hashes with this key.
        ghash.init(workBlock);

        int offset;
        int ivLen = iv.length;
        // A 12-byte IV is used directly. Any other length goes through GHASH; for example, a
        // 20-byte IV hashes one full block, then one block holding the last 4 bytes plus 12 zero
        // bytes, then finishes with the length block into counter.
        if (ivLen == 12)
        {
            // If a bit string IV of length 96 is provided, a pre-counter
            // block is formed by appending the bit string 0^31 || 1, namely,
            // the integer with binary representation 0^31 || 1.
            System.arraycopy(iv, 0, counter, 0, 12);
            counter[12] = 0;
            counter[13] = 0;
            counter[14] = 0;
            counter[15] = 1;
        }
        else
        {
            // Right-pad zeros to fill the block.
            for (offset = 0; offset < ivLen - 16; offset += 16)
                ghash.update(iv, offset);

            // Takes the last IV bytes (1 to 16 for a non-empty IV); the fresh array supplies the
            // zero padding.
            byte[] block = new byte[16];
            System.arraycopy(iv, offset, block, 0, ivLen - offset);
            ghash.update(block, 0);

            // The bit length of the IV is appended to the block.
            block[0] = 0;
            block[1] = 0;
            block[2] = 0;
            block[3] = 0;
            block[4] = 0;
            block[5] = 0;
            block[6] = 0;
            block[7] = 0;
            block[8] = 0;
            block[9] = 0;
            block[10] = 0;
            // Bytes 11 to 15 hold ivLen * 8 big-endian, built from shifts of ivLen; for a 16-byte
            // IV only block[15] is non-zero, since 16 << 3 = 128 = 0x80.
            block[11] = (byte)(ivLen >>> 29);
            block[12] = (byte)((ivLen >>> 21) & 0xFF);
            block[13] = (byte)((ivLen >>> 13) & 0xFF);
            block[14] = (byte)((ivLen >>> 5) & 0xFF);
            block[15] = (byte)((ivLen << 3) & 0xFF);
            ghash.finish(block, 0, counter);
        }

        // The CTR engine starts from the pre-counter block now held in counter.
        ctrCipher.init(cipher, counter, true);
    }

    @Override
    boolean isStateful()
    {
        return true;
    }

    /**
     * Hashes exactly the 16-byte block at offset and adds a full 16 to aadLength; a trailing
     * partial block belongs in finishAad, which zero-pads it and counts only its real bytes.
     */
    void updateAad(byte[] b, int offset, int len)
    {
        if (phase.equals(Phase.PlaintextOrCipherText))
            throw new IllegalStateException(
                    "This method must be called before " + "encrypt or decrypt");

        ghash.update(b, offset);
        aadLength += 16L;
    }

    /**
     * Allowed only in the AAD phase, so it runs at most once per initParams. It must run before
     * encryptBlock, which accepts only PlaintextOrCipherText, even when there is no AAD (len 0).
     */
    void finishAad(byte[] b, int offset, int len)
    {
        if (!phase.equals(Phase.AdditionalAuthenticatedData))
            throw new IllegalStateException(
                    "This method must be called before " + "encrypt or decrypt");

        if (len > 0)
        {
            // Zero-pad the final partial block.
            workBlock[0] = 0;
            workBlock[1] = 0;
            workBlock[2] = 0;
            workBlock[3] = 0;
            workBlock[4] = 0;
            workBlock[5] = 0;
            workBlock[6] = 0;
            workBlock[7] = 0;
            workBlock[8] = 0;
            workBlock[9] = 0;
            workBlock[10] = 0;
            workBlock[11] = 0;
            workBlock[12] = 0;
            workBlock[13] = 0;
            workBlock[14] = 0;
            workBlock[15] = 0;
            // len must be at most 16, or the copy into the 16-byte workBlock throws.
            System.arraycopy(b, offset, workBlock, 0, len);
            ghash.update(workBlock, 0);

            // Counts real bytes, so 20 AAD bytes given as one updateAad and a 4-byte finishAad
            // give an aadLength of 20.
            aadLength += len;
        }

        phase = Phase.PlaintextOrCipherText;
    }

    @Override
    void encryptBlock(byte[] x, int xOff, byte[] y, int yOff)
    {
        switch (phase)
        {
        case PlaintextOrCipherText:
            ctrCipher.processBlock(x, xOff, y, yOff);

            // Counter mode is performed on the plaintext block or ciphertext
            // block first and GHASH mode following counter mode for
            // encryption.
            ghash.update(y, yOff);
            // Whole blocks add 16; the final partial block adds its real length in encryptFinal.
            textLength += 16L;
            break;

        default:
            throw new IllegalStateException(
                    "When using a symmetric cipher "
                            + "in the GCM block mode, only a single "
                            + "cryptographic operation can be performed "
                            + "with a given key and initializaiton vector; "
                            + "to perform another operation, please call "
                            + "Cipher.init() again with a different key and/or "
                            + "GCM initialization vector");
        }
    }

    @Override
    void decryptBlock(byte[] x, int xOff, byte[] y, int yOff)
    {
        switch (phase)
        {
        case PlaintextOrCipherText:
        // Unlike encryptBlock, this also runs in the AAD phase, so decryption with no AAD works
        // without calling finishAad.
        case AdditionalAuthenticatedData:
            // The ciphertext is hashed before processBlock, so an in-place call with y equal to x
            // still hashes the ciphertext and not the recovered plaintext.
            ghash.update(x, xOff);
            textLength += 16L;
            ctrCipher.processBlock(x, xOff, y, yOff);
            break;

        default:
            throw new IllegalStateException(
                    "When using a symmetric cipher "
                            + "in the GCM block mode, only a single "
                            + "cryptographic operation can be performed "
                            + "with a given key and initializaiton vector; "
                            + "to perform another operation, please call "
                            + "Cipher.init() again with a different key and/or "
                            + "GCM initialization vector");
        }
    }

    @Override
    void encryptFinal(byte[] b, int offset, byte[] c, int cOffset, int len)
    {
        switch (phase)
        {
        case PlaintextOrCipherText:
            if (len > 0)
            {
                // Only len ciphertext bytes are produced; the ciphertext just written to c, not
                // the plaintext, is what gets zero-padded and hashed.
                ctrCipher.processPartialBlock(b, offset, len, c, cOffset);

                // Zero-pad the final partial block.
                workBlock[0] = 0;
                workBlock[1] = 0;
                workBlock[2] = 0;
                workBlock[3] = 0;
                workBlock[4] = 0;
                workBlock[5] = 0;
                workBlock[6] = 0;
                workBlock[7] = 0;
                workBlock[8] = 0;
                workBlock[9] = 0;
                workBlock[10] = 0;
                workBlock[11] = 0;
                workBlock[12] = 0;
                workBlock[13] = 0;
                workBlock[14] = 0;
                workBlock[15] = 0;
                System.arraycopy(c, cOffset, workBlock, 0, len);
                ghash.update(workBlock, 0);

                textLength += len;
            }

            // None is set before the tag is computed, so any later data call throws until
            // initParams runs again.
            phase = Phase.None;

            if (phase == Phase.None)
            {
                // The final hash block is constructed from the bit length
                // of A (i.e., [len(A)]64) and bit length of C (i.e.,
                // [len(C)]64). These blocks are concatenated.
                workBlock[0] = (byte)(aadLength >>> 53);
                // Each half holds its length times 8 as a big-endian 64-bit value; for 20 AAD
                // bytes and 33 text bytes, workBlock[7] is 0xA0 (160 bits) and workBlock[14..15]
                // are 0x01 0x08 (264 bits).
                workBlock[1] = (byte)(aadLength >>> 45);
                workBlock[2] = (byte)(aadLength >>> 37);
                workBlock[3] = (byte)(aadLength >>> 29);
                workBlock[4] = (byte)((aadLength >>> 21) & 0xFF);
                workBlock[5] = (byte)((aadLength >>> 13) & 0xFF);
                workBlock[6] = (byte)((aadLength >>> 5) & 0xFF);
                workBlock[7] = (byte)((aadLength << 3) & 0xFF);

                workBlock[8] = (byte)(textLength >>> 53);
                workBlock[9] = (byte)(textLength >>> 45);
                workBlock[10] = (byte)(textLength >>> 37);
                workBlock[11] = (byte)(textLength >>> 29);
                workBlock[12] = (byte)((textLength >>> 21) & 0xFF);
                workBlock[13] = (byte)((textLength >>> 13) & 0xFF);
                workBlock[14] = (byte)((textLength >>> 5) & 0xFF);
                workBlock[15] = (byte)((textLength << 3) & 0xFF);

                // ghash.finish absorbs the length block and writes the GHASH result into
                // workBlock.
                ghash.finish(workBlock, 0, workBlock);

                // The CTR engine is re-initialised from counter with false and run over the
                // 16-byte GHASH result to give the full-length tag.
                ctrCipher.init(cipher, counter, false);
                ctrCipher.processPartialBlock(workBlock, 0, 16, workBlock, 0);

                // The tag array is reused when its length already matches, so an array obtained
                // from getTag can be overwritten by a later encryptFinal.
                if (tag == null || tag.length != this.tagLength)
                    tag = new byte[this.tagLength];
                System.arraycopy(workBlock, 0, tag, 0, tag.length);
            }
            break;

        default:
            throw new IllegalStateException(
                    "When using a symmetric cipher "
                            + "in the GCM block mode, only a single "
                            + "cryptographic operation can be performed "
                            + "with a given key and initializaiton vector; "
                            + "to perform another operation, please call "
                            + "Cipher.init() again with a different key and/or "
                            + "GCM initialization vector");
        }
    }

    @Override
    void decryptFinal(byte[] c, int cOffset, byte[] p, int pOffset, int len)
            throws BadPaddingException
    {
        switch (phase)
        {
        case PlaintextOrCipherText:
            // The partial ciphertext is hashed before it is decrypted, for the same in-place
            // reason as in decryptBlock.
            if (len > 0)
            {
                // Zero-pad the final partial block.
                workBlock[0] = 0;
                workBlock[1] = 0;
                workBlock[2] = 0;
                workBlock[3] = 0;
                workBlock[4] = 0;
                workBlock[5] = 0;
                workBlock[6] = 0;
                workBlock[7] = 0;
                workBlock[8] = 0;
                workBlock[9] = 0;
                workBlock[10] = 0;
                workBlock[11] = 0;
                workBlock[12] = 0;
                workBlock[13] = 0;
                workBlock[14] = 0;
                workBlock[15] = 0;
                System.arraycopy(c, cOffset, workBlock, 0, len);
                ghash.update(workBlock, 0);

                textLength += len;

                ctrCipher.processPartialBlock(c, cOffset, len, p, pOffset);
            }

            phase = Phase.None;

            if (phase == Phase.None)
            {
                // The final hash block is constructed from the bit length
                // of A (i.e., [len(A)]64) and bit length of C (i.e.,
                // [len(C)]64). These blocks are concatenated.
                workBlock[0] = (byte)(aadLength >>> 53);
                workBlock[1] = (byte)(aadLength >>> 45);
                workBlock[2] = (byte)(aadLength >>> 37);
                workBlock[3] = (byte)(aadLength >>> 29);
                workBlock[4] = (byte)((aadLength >>> 21) & 0xFF);
                workBlock[5] = (byte)((aadLength >>> 13) & 0xFF);
                workBlock[6] = (byte)((aadLength >>> 5) & 0xFF);
                workBlock[7] = (byte)((aadLength << 3) & 0xFF);

                workBlock[8] = (byte)(textLength >>> 53);
                workBlock[9] = (byte)(textLength >>> 45);
                workBlock[10] = (byte)(textLength >>> 37);
                workBlock[11] = (byte)(textLength >>> 29);
                workBlock[12] = (byte)((textLength >>> 21) & 0xFF);
                workBlock[13] = (byte)((textLength >>> 13) & 0xFF);
                workBlock[14] = (byte)((textLength >>> 5) & 0xFF);
                workBlock[15] = (byte)((textLength << 3) & 0xFF);

                ghash.finish(workBlock, 0, workBlock);

                ctrCipher.init(cipher, counter, false);
                ctrCipher.processPartialBlock(workBlock, 0, 16, workBlock, 0);

                // Only tag.length bytes are compared, so the array given to setTag decides the
                // compared length. The plaintext has already been written to p by this point and
                // by earlier decryptBlock calls, so callers must discard it when this throws.
                if (!CryptoUtils.equalsBlock(workBlock, 0, tag, 0, tag.length))
                {
                    Constructor constructor;
                    try
                    {
                        // AEADBadTagException is loaded and built by reflection. If the class is
                        // missing or construction fails, a plain BadPaddingException with the same
                        // message is thrown, so callers catching BadPaddingException see both
                        // cases.
                        Class exceptionClass = Class
                                .forName("javax.crypto.AEADBadTagException");
                        constructor = exceptionClass.getConstructor(String.class);
                    }
                    catch (Exception e)
                    {
                        throw new BadPaddingException(
                                "AEADBadTagException: Authentication check FAILED");
                    }

                    try
                    {
                        throw (BadPaddingException)constructor
                                .newInstance("Authentication check FAILED");
                    }
                    catch (IllegalArgumentException e)
                    {
                        throw new BadPaddingException(
                                "AEADBadTagException: Authentication check FAILED");
                    }
                    catch (InstantiationException e)
                    {
                        throw new BadPaddingException(
                                "AEADBadTagException: Authentication check FAILED");
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new BadPaddingException(
                                "AEADBadTagException: Authentication check FAILED");
                    }
                    catch (InvocationTargetException e)
                    {
                        throw new BadPaddingException(
                                "AEADBadTagException: Authentication check FAILED");
                    }
                }
            }
            break;

        default:
            throw new IllegalStateException(
                    "When using a symmetric cipher "
                            + "in the GCM block mode, only a single "
                            + "cryptographic operation can be performed "
                            + "with a given key and initializaiton vector; "
                            + "to perform another operation, please call "
                            + "Cipher.init() again with a different key and/or "
                            + "GCM initialization vector");
        }
    }

    /**
     * GCM uses only the cipher's forward direction, both for CTR and for the hash subkey.
     */
    @Override
    boolean usesEncryptForDecrypt()
    {
        return true;
    }

    /**
     * CTR output has the same length as its input, so no padding is added.
     */
    @Override
    boolean needsPadding()
    {
        return false;
    }

    @Override
    String getModeName()
    {
        return "GCM";
    }

    @Override
    byte[] getIv()
    {
        return iv;
    }

    /**
     * Returns null until both an IV and a positive tag length are set, and also when building the
     * spec throws, since that exception is swallowed.
     */
    @Override
    AlgorithmParameterSpec getParameterSpec()
    {
        AlgorithmParameterSpec gcmSpec = null;

        if (iv != null && tagLength > 0)
            try
            {
                gcmSpec = new GcmParameterSpec(iv, tagLength)
                        .toGcmParameterSpec();
            }
            catch (Exception e)
            {
                // Ignore.
            }

        return gcmSpec;
    }

    byte[] getTag()
    {
        return tag;
    }

    int getTagLength()
    {
        return tagLength;
    }

    /**
     * Keeps the caller's array itself; decryptFinal compares against it, and encryptFinal
     * overwrites it when its length equals tagLength.
     */
    void setTag(byte[] tag)
    {
        this.tag = tag;
    }

    /**
     * Indicates whether the key stream mechanism is ready to process data.
     **/
    @Override
    boolean isKeyStreamReady()
    {
        // False before initParams, while phase is still null, and after a final call has set None.
        return phase == Phase.PlaintextOrCipherText
                || phase == Phase.AdditionalAuthenticatedData;
    }
}
