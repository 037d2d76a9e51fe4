package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.spec.AesKeyWrapParameterSpec;
import com.solrator.toolkit.util.SecureUtils;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of the AES Key Wrap algorithm.
 */
final class AesKeyWrapCipher
    extends CipherEngine
{

    /**
     * This is the initial value used when init gets no parameters. It seeds A when wrapping, and
     * the recovered A must equal it when unwrapping.
     */
    private static final byte[] DEFAULT_IV = {(byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,
        (byte) 0xA6, (byte) 0xA6, (byte) 0xA6};

    /**
     * The wrap works on 64-bit halves: A and one data block R[i] together form a single 16-byte
     * AES block in b.
     */
    private static final int BLOCK_SIZE = 8;

    private boolean wrapping;

    /**
     * iv may refer to the shared DEFAULT_IV array, so wrapBlocks and unwrapBlocks only ever read
     * it. Writing to it would change the default for every instance. It must hold at least 8
     * bytes, since bytes 0 to 7 are read.
     */
    private byte[] iv;

    /**
     * Set by init. When true, engineGetParameters returns null instead of encoding the default
     * value.
     */
    private boolean usingDefaultIv;

    /**
     * This cipher is only ever fed the 16 bytes of A | R[i] at a time. init sets it to encrypt
     * when wrapping and to decrypt when unwrapping.
     */
    private AesCipher aesCipher = new AesCipher();


    AesKeyWrapCipher()
    {
        super(BLOCK_SIZE, "AesKeyWrap");
        // usingDefaultIv stays false until init, so parameters requested before init carry
        // DEFAULT_IV.
        iv = DEFAULT_IV;
    }


    /**
     * Key wrap has no mode or padding, so any request for one is rejected.
     */
    @Override
    final void setMode(final String mode)
        throws NoSuchAlgorithmException
    {
        throw new NoSuchAlgorithmException("A mode of operation is not applicable for a key wrap algorithm");
    }


    @Override
    final void setPadding(final String padding)
        throws NoSuchPaddingException
    {
        throw new NoSuchPaddingException("A padding mechanism is not applicable for a key wrap algorithm");
    }


    @Override
    final int getEffectiveBlockSize()
    {
        return BLOCK_SIZE;
    }


    /**
     * Only the length matters, so a null input is passed. The checked IllegalBlockSizeException
     * becomes IllegalArgumentException because this method declares none.
     */
    @Override
    final int getOutputSize(final int inputLen)
    {
        try
        {
            return getFinalOutputSize(null, 0, inputLen);
        }
        catch (IllegalBlockSizeException ibse)
        {
            throw new IllegalArgumentException("Illegal block size", ibse);
        }
    }


    /**
     * The initial value is carried in AesKeyWrapParameterSpec through engineGetParameters, not as
     * a cipher IV, so none is reported here.
     */
    @Override
    final byte[] getIV2()
    {
        return null;
    }


    @Override
    final int getKeySize(Key key)
        throws InvalidKeyException
    {
        return aesCipher.engineGetKeySize(key);
    }


    /**
     * The input must be whole 8-byte blocks. Wrapping needs n >= 1 blocks and yields n + 1;
     * unwrapping needs at least 2 blocks and yields one fewer. A 16-byte key wraps to 24 bytes,
     * and 24 bytes unwrap to 16. A zero length passes the multiple check and fails the minimum.
     * The input array and offset are not read.
     */
    @Override
    final int getFinalOutputSize(final byte[] input, final int inputOffset, final int inputLen)
        throws IllegalBlockSizeException
    {
        if (inputLen < 0)
        {
            throw new IllegalArgumentException("The input length cannot be a negative number");
        }

        final int blocks = inputLen / BLOCK_SIZE;
        final int finalBlockSize = inputLen % BLOCK_SIZE;
        if (finalBlockSize != 0)
        {
            throw new IllegalBlockSizeException("The length of the input data (" + inputLen
                + " bytes) must be a multiple of the key wrap block size (" + BLOCK_SIZE
                + " bytes); input contains a partial final block consisting of " + finalBlockSize + " bytes");
        }

        if (wrapping)
        {
            // 1 to n (where n>=1) 64-bit blocks of input data --> (n+1) 64-bit blocks output
            if (inputLen < BLOCK_SIZE)
            {
                throw new IllegalBlockSizeException(
                    "When wrapping, the input must contain at least one block of data; found " + blocks);
            }
            return inputLen + BLOCK_SIZE;
        }
        // (n+1) 64-bit blocks of input data --> 1 to n (where n>=1) 64-bit blocks of output
        if (inputLen < 2 * BLOCK_SIZE)
        {
            throw new IllegalBlockSizeException(
                "When unwrapping, the input must contain at least two blocks of data; found " + blocks);
        }
        return inputLen - BLOCK_SIZE;
    }


    /**
     * Each round passes over every block, so the whole input must be present at once. Incremental
     * processing is refused.
     */
    @Override
    final int getUpdateOutputSize(final byte[] input, final int inputOffset, final int inputLen)
    {
        throw new UnsupportedOperationException("Multi-part operations are not supported by key wrap algorithms");
    }


    /**
     * Every call sets direction and initial value afresh, so nothing carries over from an earlier
     * init.
     */
    @Override
    final void init(final int opmode, final Key key, final AlgorithmParameterSpec params,
        final AlgorithmParameters algParams, final SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Only WRAP_MODE and ENCRYPT_MODE wrap. DECRYPT_MODE, UNWRAP_MODE and any other value
        // unwrap.
        if (opmode == Cipher.WRAP_MODE || opmode == Cipher.ENCRYPT_MODE)
        {
            wrapping = true;
        }
        else
        {
            wrapping = false;
        }

        if (params == null && algParams == null)
        {
            iv = DEFAULT_IV;
            usingDefaultIv = true;
        }
        else
        {
            AlgorithmParameterSpec paramSpec = params;
            // When both are given, algParams wins and params is ignored.
            if (algParams != null)
            {
                AlgorithmParameterSpec realParams;
                try
                {
                    realParams = algParams.getParameterSpec(AesKeyWrapParameterSpec.class);
                }
                catch (Exception e)
                {
                    throw new InvalidAlgorithmParameterException(
                        "The algorithm parameters in opaque representation are not supported; only algorithm parameters"
                            + " that can be converted to the following transparent representations are allowed: "
                            + "[AesKeyWrapParameterSpec]");
                }
                paramSpec = realParams;
            }
            try
            {
                // The spec's value is used as given. Its length is not checked here, but wrapping
                // and unwrapping read its first eight bytes.
                iv = ((AesKeyWrapParameterSpec) paramSpec).getInitialValue();
            }
            catch (ClassCastException e)
            {
                throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters"
                    + " are allowed: " + "[IvParameterSpec]");
            }

            usingDefaultIv = false;
        }

        // The underlying AES cipher is initialised without an IV.
        aesCipher.engineInit((wrapping ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE), key, null);
    }


    @Override
    final int processUpdate(final byte[] input, final int inputOffset, final int inputLen, final byte[] output,
        final int outputOffset)
    {
        throw new UnsupportedOperationException("Multi-part operations are not supported by key wrap algorithms");
    }


    /**
     * The returned lengths match getFinalOutputSize: input plus 8 when wrapping, input minus 8
     * when unwrapping. A failed integrity check leaves as BadPaddingException; the two checked
     * exceptions below become RuntimeException.
     */
    @Override
    final int processFinal(final byte[] input, final int inputOffset, final int inputLen, final byte[] output,
        final int outputOffset)
        throws BadPaddingException
    {
        // Assume input and output are valid.
        try
        {
            if (wrapping)
            {
                wrapBlocks(input, inputOffset, inputLen, output, outputOffset);
                return inputLen + BLOCK_SIZE;
            }

            // OK, unwrapping.
            unwrapBlocks(input, inputOffset, inputLen, output, outputOffset);
            return inputLen - BLOCK_SIZE;
        }
        catch (ShortBufferException e)
        {
            // Should not happen.
            throw new RuntimeException(
                "Internal error: buffer too small during wrapping or unwrapping process", e);
        }
        catch (IllegalBlockSizeException e)
        {
            // Should not happen.
            throw new RuntimeException(
                "Internal error: wrong block size used during wrapping or unwrapping process", e);
        }
    }


    @Override
    void processInPlaceCore(final byte[] data, int offset, int length)
    {
        throw new IllegalStateException("GCM mode is not supported by key wrap algorithms");
    }


    /**
     * Wraps the input blocks using six rounds of AES encryption with the initial value as the integrity check
     * register; the output is one block longer than the input.
     *
     * @param wrapValue    the input value
     * @param inputOffset  offset at which to start processing the input value
     * @param inputLen     the length of input value to wrap
     * @param output       placeholder for the output bytes.
     * @param outputOffset offset at which to start placing the output bytes
     * @throws ShortBufferException      if the <code>output</code> buffer is too small to hold the result
     * @throws IllegalBlockSizeException if the underlying AES cipher reports a wrong block size
     * @throws BadPaddingException       if the underlying AES cipher reports a padding problem
     */
    private void wrapBlocks(final byte[] wrapValue, final int inputOffset, final int inputLen, final byte[] output,
        final int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        // Declare a 2 * BLOCK_SIZE length byte array for convenience
        final byte b[] = new byte[2 * BLOCK_SIZE];

        // A single 8-byte block is wrapped with one AES encryption of IV | P instead of six
        // rounds, giving 16 bytes. unwrapBlocks mirrors this for a 16-byte input. The whole 16
        // bytes go through engineDoFinal here, so this branch has no separate tidy-up call.
        if (inputLen == BLOCK_SIZE)
        {
            try
            {
                // Case where we have just one block

                // Copy the initial value into the lower half of byte array
                b[0] = iv[0];
                b[1] = iv[1];
                b[2] = iv[2];
                b[3] = iv[3];
                b[4] = iv[4];
                b[5] = iv[5];
                b[6] = iv[6];
                b[7] = iv[7];

                // Copy P[1] into b[BLOCK_SIZE] to b[2*BLOCK_SIZE], the upper half of byte array
                b[BLOCK_SIZE] = wrapValue[inputOffset];
                b[BLOCK_SIZE + 1] = wrapValue[inputOffset + 1];
                b[BLOCK_SIZE + 2] = wrapValue[inputOffset + 2];
                b[BLOCK_SIZE + 3] = wrapValue[inputOffset + 3];
                b[BLOCK_SIZE + 4] = wrapValue[inputOffset + 4];
                b[BLOCK_SIZE + 5] = wrapValue[inputOffset + 5];
                b[BLOCK_SIZE + 6] = wrapValue[inputOffset + 6];
                b[BLOCK_SIZE + 7] = wrapValue[inputOffset + 7];

                // Calculate t -> AES(K, A | P[1])
                aesCipher.engineDoFinal(b, 0, b.length, b, 0);

                // Copy back into output
                System.arraycopy(b, 0, output, outputOffset, 2 * BLOCK_SIZE);
            }
            finally
            {
                // b held the plaintext block, so it is cleared whether or not the encryption
                // succeeds.
                SecureUtils.wipe(b);
            }
        }
        else
        {
            // More than 1 block

            final byte r[] = new byte[inputLen];

            try
            {
                // Initialise b -> A
                b[0] = iv[0];
                b[1] = iv[1];
                b[2] = iv[2];
                b[3] = iv[3];
                b[4] = iv[4];
                b[5] = iv[5];
                b[6] = iv[6];
                b[7] = iv[7];

                // Initialise r -> P[1]..P[n] (n = no. of blocks)
                System.arraycopy(wrapValue, inputOffset, r, 0, inputLen);

                // Last step number of the first four rounds (4 * n)
                final long lastStepOfFourRounds = inputLen >> 1;

                // Current step number t
                long t = 1;

                // First four rounds
                while (t <= lastStepOfFourRounds)
                {
                    // Here n = inputLen / 8 and lastStepOfFourRounds = inputLen >> 1 = 4n. Each
                    // pass of the while loop advances t by n, so it makes exactly four passes. For
                    // inputLen = 24 (n = 3), t covers 1 to 12 here, 13 to 15 in the fifth round
                    // and 16 to 18 in the final one, ending at 6n = 18.
                    for (int i = 0; i < inputLen; i = i + BLOCK_SIZE)
                    {
                        b[BLOCK_SIZE] = r[0 + i];
                        b[BLOCK_SIZE + 1] = r[1 + i];
                        b[BLOCK_SIZE + 2] = r[2 + i];
                        b[BLOCK_SIZE + 3] = r[3 + i];
                        b[BLOCK_SIZE + 4] = r[4 + i];
                        b[BLOCK_SIZE + 5] = r[5 + i];
                        b[BLOCK_SIZE + 6] = r[6 + i];
                        b[BLOCK_SIZE + 7] = r[7 + i];

                        aesCipher.engineUpdate(b, 0, b.length, b, 0);

                        // Xor b[7] with any one step value t
                        if (t < 0x100L)
                        {
                            // t is XORed into A as a 64-bit big-endian number after each
                            // encryption. Below 256 only its low byte is non-zero, so only b[7]
                            // changes. The full form is needed once 6n reaches 256, which is from
                            // 43 blocks (344 input bytes) on. For t = 300 (0x012C), b[6] is XORed
                            // with 0x01 and b[7] with 0x2C.
                            b[7] ^= (byte) t;
                        }
                        else
                        {
                            b[0] ^= (byte) (t >>> 56);
                            b[1] ^= (byte) (t >>> 48);
                            b[2] ^= (byte) (t >>> 40);
                            b[3] ^= (byte) (t >>> 32);
                            b[4] ^= (byte) (t >>> 24);
                            b[5] ^= (byte) (t >>> 16);
                            b[6] ^= (byte) (t >>> 8);
                            b[7] ^= (byte) t;
                        }

                        r[0 + i] = b[0 + BLOCK_SIZE];
                        r[1 + i] = b[1 + BLOCK_SIZE];
                        r[2 + i] = b[2 + BLOCK_SIZE];
                        r[3 + i] = b[3 + BLOCK_SIZE];
                        r[4 + i] = b[4 + BLOCK_SIZE];
                        r[5 + i] = b[5 + BLOCK_SIZE];
                        r[6 + i] = b[6 + BLOCK_SIZE];
                        r[7 + i] = b[7 + BLOCK_SIZE];

                        t++;
                    }
                }

                // Fifth round
                for (int i = 0; i < inputLen; i = i + BLOCK_SIZE)
                {
                    // These are the same steps as one pass of the loop above, with t running from
                    // 4n + 1 to 5n. A change to the step must be made here, in the four-round loop
                    // and in the final round alike.
                    b[BLOCK_SIZE] = r[0 + i];
                    b[BLOCK_SIZE + 1] = r[1 + i];
                    b[BLOCK_SIZE + 2] = r[2 + i];
                    b[BLOCK_SIZE + 3] = r[3 + i];
                    b[BLOCK_SIZE + 4] = r[4 + i];
                    b[BLOCK_SIZE + 5] = r[5 + i];
                    b[BLOCK_SIZE + 6] = r[6 + i];
                    b[BLOCK_SIZE + 7] = r[7 + i];

                    aesCipher.engineUpdate(b, 0, b.length, b, 0);

                    // Xor b[7] with any one step value t
                    if (t < 0x100L)
                    {
                        b[7] ^= (byte) t;
                    }
                    else
                    {
                        b[0] ^= (byte) (t >>> 56);
                        b[1] ^= (byte) (t >>> 48);
                        b[2] ^= (byte) (t >>> 40);
                        b[3] ^= (byte) (t >>> 32);
                        b[4] ^= (byte) (t >>> 24);
                        b[5] ^= (byte) (t >>> 16);
                        b[6] ^= (byte) (t >>> 8);
                        b[7] ^= (byte) t;
                    }

                    r[0 + i] = b[0 + BLOCK_SIZE];
                    r[1 + i] = b[1 + BLOCK_SIZE];
                    r[2 + i] = b[2 + BLOCK_SIZE];
                    r[3 + i] = b[3 + BLOCK_SIZE];
                    r[4 + i] = b[4 + BLOCK_SIZE];
                    r[5 + i] = b[5 + BLOCK_SIZE];
                    r[6 + i] = b[6 + BLOCK_SIZE];
                    r[7 + i] = b[7 + BLOCK_SIZE];

                    t++;
                }

                // Final round writes the wrapped blocks to the output
                for (int i = 0; i < inputLen; i = i + BLOCK_SIZE)
                {
                    b[BLOCK_SIZE] = r[0 + i];
                    b[BLOCK_SIZE + 1] = r[1 + i];
                    b[BLOCK_SIZE + 2] = r[2 + i];
                    b[BLOCK_SIZE + 3] = r[3 + i];
                    b[BLOCK_SIZE + 4] = r[4 + i];
                    b[BLOCK_SIZE + 5] = r[5 + i];
                    b[BLOCK_SIZE + 6] = r[6 + i];
                    b[BLOCK_SIZE + 7] = r[7 + i];

                    aesCipher.engineUpdate(b, 0, b.length, b, 0);

                    // Xor b[7] with any one step value t
                    if (t < 0x100L)
                    {
                        b[7] ^= (byte) t;
                    }
                    else
                    {
                        b[0] ^= (byte) (t >>> 56);
                        b[1] ^= (byte) (t >>> 48);
                        b[2] ^= (byte) (t >>> 40);
                        b[3] ^= (byte) (t >>> 32);
                        b[4] ^= (byte) (t >>> 24);
                        b[5] ^= (byte) (t >>> 16);
                        b[6] ^= (byte) (t >>> 8);
                        b[7] ^= (byte) t;
                    }

                    // Output block i lands 8 bytes further on than in r because the first output
                    // block is kept for A. A is only final after the last step, so it is written
                    // after this loop. The result is A | R[1] | ... | R[n], inputLen + 8 bytes in
                    // all.
                    output[outputOffset + 0 + i + BLOCK_SIZE] = b[0 + BLOCK_SIZE];
                    output[outputOffset + 1 + i + BLOCK_SIZE] = b[1 + BLOCK_SIZE];
                    output[outputOffset + 2 + i + BLOCK_SIZE] = b[2 + BLOCK_SIZE];
                    output[outputOffset + 3 + i + BLOCK_SIZE] = b[3 + BLOCK_SIZE];
                    output[outputOffset + 4 + i + BLOCK_SIZE] = b[4 + BLOCK_SIZE];
                    output[outputOffset + 5 + i + BLOCK_SIZE] = b[5 + BLOCK_SIZE];
                    output[outputOffset + 6 + i + BLOCK_SIZE] = b[6 + BLOCK_SIZE];
                    output[outputOffset + 7 + i + BLOCK_SIZE] = b[7 + BLOCK_SIZE];

                    t++;
                }

                // Output A
                output[outputOffset] = b[0];
                output[outputOffset + 1] = b[1];
                output[outputOffset + 2] = b[2];
                output[outputOffset + 3] = b[3];
                output[outputOffset + 4] = b[4];
                output[outputOffset + 5] = b[5];
                output[outputOffset + 6] = b[6];
                output[outputOffset + 7] = b[7];
            }
            finally
            {
                // Tidy up by adding empty byte array to update and do final buffer
                aesCipher.engineDoFinal(b, 0, 0, r, 0);

                SecureUtils.wipe(b);
                SecureUtils.wipe(r);
            }
        }
    }


    /**
     * Unwraps the input blocks using six rounds of AES decryption in reverse order, then checks that the
     * recovered integrity check register equals the expected initial value.
     *
     * @param unwrapValue  the input value
     * @param inputOffset  offset at which to start processing the input value
     * @param inputLen     the length of input value to unwrap
     * @param output       placeholder for the output bytes.
     * @param outputOffset offset at which to start placing the output bytes
     * @throws BadPaddingException  if the integrity check fails
     * @throws ShortBufferException if the <code>output</code> buffer is too small to hold the result
     */
    private void unwrapBlocks(final byte[] unwrapValue, final int inputOffset, final int inputLen,
        final byte[] output, final int outputOffset)
        throws BadPaddingException, ShortBufferException
    {
        byte recoveredByte;
        boolean valid;

        // Declare a 2 * BLOCK_SIZE length byte array for convenience
        byte b[] = new byte[2 * BLOCK_SIZE];
        byte r[] = null;

        try
        {
            // A 16-byte input is the single-block form made by wrapBlocks. One AES decryption
            // leaves A in b[0..7] and P[1] in b[8..15]. r stays null on this path.
            if (inputLen == 2 * BLOCK_SIZE)
            {
                // Case where we have just one block of plaintext

                // Copy C[0] and C[1] into b
                System.arraycopy(unwrapValue, inputOffset, b, 0, 2 * BLOCK_SIZE);

                // Calculate AES^(-1)(K, C[0] | C[1])
                aesCipher.engineUpdate(b, 0, b.length, b, 0);

                // Copy the upper half of b into P[1]
                output[outputOffset] = b[BLOCK_SIZE];
                output[outputOffset + 1] = b[BLOCK_SIZE + 1];
                output[outputOffset + 2] = b[BLOCK_SIZE + 2];
                output[outputOffset + 3] = b[BLOCK_SIZE + 3];
                output[outputOffset + 4] = b[BLOCK_SIZE + 4];
                output[outputOffset + 5] = b[BLOCK_SIZE + 5];
                output[outputOffset + 6] = b[BLOCK_SIZE + 6];
                output[outputOffset + 7] = b[BLOCK_SIZE + 7];
            }
            else
            {
                // More than one block to unwrap...

                // Set A (A = C[0])
                b[0] = unwrapValue[inputOffset];
                b[1] = unwrapValue[inputOffset + 1];
                b[2] = unwrapValue[inputOffset + 2];
                b[3] = unwrapValue[inputOffset + 3];
                b[4] = unwrapValue[inputOffset + 4];
                b[5] = unwrapValue[inputOffset + 5];
                b[6] = unwrapValue[inputOffset + 6];
                b[7] = unwrapValue[inputOffset + 7];

                // Allocate an r array to the remainder
                r = new byte[inputLen - BLOCK_SIZE];

                // Set P[1]..P[n]
                System.arraycopy(unwrapValue, inputOffset + BLOCK_SIZE, r, 0, inputLen - BLOCK_SIZE);

                // Number of steps in the last two rounds (2 * n)
                final long lastTwoRoundsSteps = (inputLen - BLOCK_SIZE) >>> 2;

                // Current step number t (starts at 6 * n)
                long t = lastTwoRoundsSteps + ((inputLen - BLOCK_SIZE) >>> 1);

                // First four rounds
                while (t > lastTwoRoundsSteps)
                {
                    // Unwrapping replays the wrap steps backwards: t starts at 6n and counts down,
                    // and blocks are visited from last to first. For a byte length L = 8(n + 1),
                    // (L - 8) >>> 2 = 2n and (L - 8) >>> 1 = 4n. For L = 32, n = 3, so t runs from
                    // 18 down to 7 in these four rounds, then 6 to 4 in the fifth and 3 to 1 in
                    // the final round.
                    for (int i = inputLen - BLOCK_SIZE - BLOCK_SIZE; i >= 0; i = i - BLOCK_SIZE)
                    {
                        // Xor A with the step value t
                        if (t < 0x100L)
                        {
                            // In reverse, t is XORed into A before the decryption, which undoes
                            // the XOR that wrapping applied after its encryption. Each step must
                            // use exactly the t of the matching wrap step.
                            b[7] ^= (byte) t;
                        }
                        else
                        {
                            b[0] ^= (byte) (t >>> 56);
                            b[1] ^= (byte) (t >>> 48);
                            b[2] ^= (byte) (t >>> 40);
                            b[3] ^= (byte) (t >>> 32);
                            b[4] ^= (byte) (t >>> 24);
                            b[5] ^= (byte) (t >>> 16);
                            b[6] ^= (byte) (t >>> 8);
                            b[7] ^= (byte) t;
                        }

                        // Set A | R[i]
                        b[8] = r[0 + i];
                        b[9] = r[1 + i];
                        b[10] = r[2 + i];
                        b[11] = r[3 + i];
                        b[12] = r[4 + i];
                        b[13] = r[5 + i];
                        b[14] = r[6 + i];
                        b[15] = r[7 + i];

                        // Calculate Dk(r[i]) = AES^(-1)(Kek, R[i] | b)
                        aesCipher.engineUpdate(b, 0, b.length, b, 0);

                        // Split b into A | P[i]
                        r[0 + i] = b[0 + BLOCK_SIZE];
                        r[1 + i] = b[1 + BLOCK_SIZE];
                        r[2 + i] = b[2 + BLOCK_SIZE];
                        r[3 + i] = b[3 + BLOCK_SIZE];
                        r[4 + i] = b[4 + BLOCK_SIZE];
                        r[5 + i] = b[5 + BLOCK_SIZE];
                        r[6 + i] = b[6 + BLOCK_SIZE];
                        r[7 + i] = b[7 + BLOCK_SIZE];

                        // Decrement t
                        t--;
                    }
                }

                // Fifth round
                for (int i = inputLen - BLOCK_SIZE - BLOCK_SIZE; i >= 0; i = i - BLOCK_SIZE)
                {
                    // Xor A with the step value t
                    if (t < 0x100L)
                    {
                        b[7] ^= (byte) t;
                    }
                    else
                    {
                        b[0] ^= (byte) (t >>> 56);
                        b[1] ^= (byte) (t >>> 48);
                        b[2] ^= (byte) (t >>> 40);
                        b[3] ^= (byte) (t >>> 32);
                        b[4] ^= (byte) (t >>> 24);
                        b[5] ^= (byte) (t >>> 16);
                        b[6] ^= (byte) (t >>> 8);
                        b[7] ^= (byte) t;
                    }

                    // Set A | R[i]
                    b[8] = r[0 + i];
                    b[9] = r[1 + i];
                    b[10] = r[2 + i];
                    b[11] = r[3 + i];
                    b[12] = r[4 + i];
                    b[13] = r[5 + i];
                    b[14] = r[6 + i];
                    b[15] = r[7 + i];

                    // Calculate Dk(r[i]) = AES^(-1)(Kek, R[i] | b)
                    aesCipher.engineUpdate(b, 0, b.length, b, 0);

                    // Split b into A | P[i]
                    r[0 + i] = b[0 + BLOCK_SIZE];
                    r[1 + i] = b[1 + BLOCK_SIZE];
                    r[2 + i] = b[2 + BLOCK_SIZE];
                    r[3 + i] = b[3 + BLOCK_SIZE];
                    r[4 + i] = b[4 + BLOCK_SIZE];
                    r[5 + i] = b[5 + BLOCK_SIZE];
                    r[6 + i] = b[6 + BLOCK_SIZE];
                    r[7 + i] = b[7 + BLOCK_SIZE];

                    // Decrement t
                    t--;
                }

                // Final round writes the plaintext blocks to the output
                for (int i = inputLen - BLOCK_SIZE - BLOCK_SIZE; i >= 0; i = i - BLOCK_SIZE)
                {
                    // Xor A with the step value t
                    if (t < 0x100L)
                    {
                        b[7] ^= (byte) t;
                    }
                    else
                    {
                        b[0] ^= (byte) (t >>> 56);
                        b[1] ^= (byte) (t >>> 48);
                        b[2] ^= (byte) (t >>> 40);
                        b[3] ^= (byte) (t >>> 32);
                        b[4] ^= (byte) (t >>> 24);
                        b[5] ^= (byte) (t >>> 16);
                        b[6] ^= (byte) (t >>> 8);
                        b[7] ^= (byte) t;
                    }

                    // Set A | R[i]
                    b[8] = r[0 + i];
                    b[9] = r[1 + i];
                    b[10] = r[2 + i];
                    b[11] = r[3 + i];
                    b[12] = r[4 + i];
                    b[13] = r[5 + i];
                    b[14] = r[6 + i];
                    b[15] = r[7 + i];

                    // Calculate Dk(r[i]) = AES^(-1)(Kek, R[i] | b)
                    aesCipher.engineUpdate(b, 0, b.length, b, 0);

                    // Split b into A | P[i]
                    output[outputOffset + 0 + i] = b[0 + BLOCK_SIZE];
                    output[outputOffset + 1 + i] = b[1 + BLOCK_SIZE];
                    output[outputOffset + 2 + i] = b[2 + BLOCK_SIZE];
                    output[outputOffset + 3 + i] = b[3 + BLOCK_SIZE];
                    output[outputOffset + 4 + i] = b[4 + BLOCK_SIZE];
                    output[outputOffset + 5 + i] = b[5 + BLOCK_SIZE];
                    output[outputOffset + 6 + i] = b[6 + BLOCK_SIZE];
                    output[outputOffset + 7 + i] = b[7 + BLOCK_SIZE];

                    // Decrement t
                    t--;
                }
            }

            // All eight bytes of the recovered A are compared with iv before deciding, so the
            // check does not stop at the first byte that differs. Unwrapping only succeeds with
            // the same initial value that was used for wrapping.
            valid = true;
            recoveredByte = b[0];
            if (recoveredByte != iv[0])
            {
                valid = false;
            }
            recoveredByte = b[1];
            if (recoveredByte != iv[1])
            {
                valid = false;
            }
            recoveredByte = b[2];
            if (recoveredByte != iv[2])
            {
                valid = false;
            }
            recoveredByte = b[3];
            if (recoveredByte != iv[3])
            {
                valid = false;
            }
            recoveredByte = b[4];
            if (recoveredByte != iv[4])
            {
                valid = false;
            }
            recoveredByte = b[5];
            if (recoveredByte != iv[5])
            {
                valid = false;
            }
            recoveredByte = b[6];
            if (recoveredByte != iv[6])
            {
                valid = false;
            }
            recoveredByte = b[7];
            if (recoveredByte != iv[7])
            {
                valid = false;
            }

            if (!valid)
            {
                throw new BadPaddingException("The key wrap initial value is not as expected; integrity check failed");
            }
        }
        finally
        {
            // This runs in finally, so the AES cipher is tidied up even when the integrity check
            // throws.
            try
            {
                // Tidy up by adding empty byte array to update and do final buffer
                aesCipher.engineDoFinal(b, 0, 0, r, 0);
            }
            catch (IllegalBlockSizeException e)
            {
                // Should never happen as doFinal takes no data
                throw new RuntimeException("Internal error during key unwrapping", e);
            }

            // r holds recovered plaintext blocks, and both buffers are cleared on every path.
            SecureUtils.wipe(r);
            SecureUtils.wipe(b);
        }

    }


    /**
     * Wraps the given key.
     */
    @Override
    final byte[] wrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        // Key.getEncoded returns null for keys without an encoding, and such keys cannot be
        // wrapped.
        byte[] wrapValue = key.getEncoded();
        if (wrapValue == null)
        {
            throw new InvalidKeyException("Error during wrapping: the given key does not support encoding");
        }

        try
        {
            return doFinal(wrapValue, 0, wrapValue.length);
        }
        catch (BadPaddingException bpe)
        {
            // This can never happen.
            throw new EntrustLogicError(
                "During key wrapping a padding problem occurred that should not have", bpe);
        }
    }


    /**
     * Unwraps the given wrapped key.
     */
    @Override
    final Key unwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Unwrap the given wrapped key.
        byte[] wrapValue = null;
        try
        {
            wrapValue = doFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (GeneralSecurityException gse)
        {
            // Every failure, including a failed integrity check, is reported as
            // InvalidKeyException.
            throw new InvalidKeyException(
                "The wrapped key could not be unwrapped; it does not represent a valid wrapped key (encrypted key) ",
                gse);
        }

        // The unwrapped bytes are taken as raw key material for secret keys, as PKCS#8 for private
        // keys and as X.509 for public keys.
        if (wrappedKeyType == Cipher.SECRET_KEY)
        {
            return new SecretKeySpec(wrapValue, wrappedKeyAlgorithm);
        }
        // Else, not a secret key...
        final KeyFactory keyFactory = SecureUtils.getKeyFactory(wrappedKeyAlgorithm);

        try
        {
            if (wrappedKeyType == Cipher.PRIVATE_KEY)
            {
                return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(wrapValue));
            }
            if (wrappedKeyType == Cipher.PUBLIC_KEY)
            {
                return keyFactory.generatePublic(new X509EncodedKeySpec(wrapValue));
            }
            // This is thrown inside the try, so the catch below reports an unknown key type as
            // InvalidKeyException as well.
            throw new InvalidKeySpecException("Unknown encoded key format: " + wrappedKeyType);
        }
        catch (InvalidKeySpecException ikse)
        {
            throw new InvalidKeyException("The unwrapped key does not represent a known encoded key format", ikse);
        }
    }


    @Override
    final AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters aesKeyWrapParams;

        // Parameters are only produced for an initial value passed to init. With the default, null
        // is returned.
        if (usingDefaultIv)
        {
            aesKeyWrapParams = null;
        }
        else
        {
            try
            {
                // The algorithm missing from the provider is treated as tampering; the provider
                // missing altogether gets its own exception.
                aesKeyWrapParams = AlgorithmParameters.getInstance("AESKeyWrap", "Entrust");
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new EntrustProviderTamperedException("AlgorithmParameters", e);
            }
            catch (NoSuchProviderException e)
            {
                throw new EntrustProviderMissingException();
            }

            try
            {
                aesKeyWrapParams.init(new AesKeyWrapParameterSpec(iv));
            }
            catch (InvalidParameterSpecException e)
            {
                // Should never occur
                throw new EntrustLogicError(e);
            }
        }

        return aesKeyWrapParams;
    }
}
