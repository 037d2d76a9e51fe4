/*
 * An X9.31-style generator over Triple DES (DESede) in ECB mode with 8-byte blocks. Its state is a
 * 24-byte key and an 8-byte V. The public constructor takes both from a generated seed of at least
 * 32 bytes, with timestamps enabled, while the package-private constructor takes fixed values and
 * no timestamps so runFipsKat can check fixed outputs. engineSetSeed mixes a SHA-256 digest of
 * extra seed material into key and V and re-keys the cipher. The constructors and loadSeed wipe
 * the seed or key arrays they are given.
 */
package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;

public class X9_31using3DES extends X9_31 {


    /**
     * Bytes needed from a seed: 24 for the key and 8 for V.
     */
    private static final int SEED_LENGTH = 32;

    public X9_31using3DES() throws SecurityException {
        super(true);
        byte[] seed = SeedGenerator.generateSeed();
        // A seed shorter than 32 bytes from the generator is reported as a logic error.
        try {
            loadSeed(seed);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(new StringBuffer().append("Logic Error: The seed generator did not provide enough initial seed data: ").append(e.toString()).toString());
        }
    }

    /**
     * For subclasses: seeds from the caller's array, which loadSeed wipes, with timestamps
     * optional.
     */
    protected X9_31using3DES(byte[] seed, boolean useTimestamp) throws IllegalArgumentException, SecurityException {
        super(useTimestamp);
        loadSeed(seed);
    }

    /**
     * Known-answer constructor: takes V, the 24-byte key and a fixed DT, disables timestamps and
     * copies V into the state. The key goes straight to the cipher and is not kept in the key
     * field.
     */
    X9_31using3DES(byte[] v, byte[] k1, byte[] dt) throws IllegalArgumentException, SecurityException {
        super(false);
        SecretKey desSecretKey = null;

        try {
            if (v == null || v.length != 8) {
                throw new IllegalArgumentException("'v' must contain exactly 8 bytes of data");
            }
            if (k1 == null || k1.length != 24) {
                throw new IllegalArgumentException("'k1' must contain exactly 24 bytes of data");
            }
            if (dt == null || dt.length != 8) {
                throw new IllegalArgumentException("'dt' must contain exactly 8 bytes of data");
            }

            // copy the given value into 'v'
            CryptoUtils.arraycopy(v, 0, this.v, 0, 8);

            // initialise cipher
            try {
                cipher = Cipher.getInstance("DESede/ECB/NoPadding", "Entrust");
            } catch (GeneralSecurityException e) {
                throw new SecurityException(new StringBuffer().append("The Entrust provider is required, but not found; Please ensure that Entrust provider is installed: ").append(e.toString()).toString());
            }
            desSecretKey = new SecretKey(k1, "DESede");
            cipher.init(Cipher.ENCRYPT_MODE, desSecretKey);
            desSecretKey.destroyCriticalData();
            desSecretKey = null;

            // dt is kept by reference and is not wiped, because nextBlock reads it on every call
            // when timestamps are off.
            dateTime = dt;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(new StringBuffer().append("Logic Problem: ").append(e.toString()).toString());
        } finally {
            // These wipe the caller's v and k1 arrays, since the parameters shadow the fields.
            SecureUtils.wipe(v);
            v = null;
            SecureUtils.wipe(k1);
            k1 = null;
            if (desSecretKey != null) {
                desSecretKey.destroyCriticalData();
                desSecretKey = null;
            }
        }
    }

    /**
     * Runs three known-answer checks, each on a fresh instance with a fixed key, DT and V; any
     * output that differs from its expected block puts the engine in an error state, and later
     * checks still run after an earlier mismatch.
     */
    public static void runFipsKat() {
        SecurityEngine.assertCryptoOperationsAllowed();

        byte[] k1 = new byte[]{82, 121, -48, -98, 31, -111, 88, -48, -89, 79, 93, 25, 109, 64, 4, -26, -113, -26, -80, -62, 112, 44, 87, -89};
        byte[] dt = new byte[]{7, -63, 70, -53, 112, -102, -67, -102};
        byte[] v = new byte[]{-128, 0, 0, 0, 0, 0, 0, 0};
        X9_31using3DES prngKat = new X9_31using3DES(v, k1, dt);
        byte[] pseudorandom = prngKat.nextBlock();
        if (!Arrays.equals(pseudorandom, new byte[]{-71, 70, 86, 30, -60, 42, 33, -127})) {
            SecurityEngine.setErrorState("X9_31usingDESede PRNG Known Answer Test Failed");
        }

        // The key and V arrays are rebuilt because the previous constructor call wiped the ones
        // passed in.
        k1 = new byte[]{82, 121, -48, -98, 31, -111, 88, -48, -89, 79, 93, 25, 109, 64, 4, -26, -113, -26, -80, -62, 112, 44, 87, -89};
        dt = new byte[]{7, -63, 70, -53, 112, -102, -67, -71};
        v = new byte[]{-1, -1, -1, -1, 0, 0, 0, 0};
        prngKat = new X9_31using3DES(v, k1, dt);
        pseudorandom = prngKat.nextBlock();
        if (!Arrays.equals(pseudorandom, new byte[]{72, -84, -23, -84, 6, 25, -86, 27})) {
            SecurityEngine.setErrorState("X9_31usingDESede PRNG Known Answer Test Failed");
        }

        k1 = new byte[]{82, 121, -48, -98, 31, -111, 88, -48, -89, 79, 93, 25, 109, 64, 4, -26, -113, -26, -80, -62, 112, 44, 87, -89};
        dt = new byte[]{7, -63, 70, -53, 112, -102, -67, -39};
        v = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
        prngKat = new X9_31using3DES(v, k1, dt);
        pseudorandom = prngKat.nextBlock();
        if (!Arrays.equals(pseudorandom, new byte[]{-34, 127, 56, 22, -119, 123, -52, -58})) {
            SecurityEngine.setErrorState("X9_31usingDESede PRNG Known Answer Test Failed");
        }
    }

    /**
     * Null or empty input leaves the state unchanged. Otherwise the 32-byte SHA-256 digest of the
     * input is XORed in, digest bytes 0 to 23 into the key and 24 to 31 into V, so the new state
     * depends on both the old state and the input.
     */
    protected final synchronized void engineSetSeed(byte[] inputSeed) throws SecurityException {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (inputSeed != null && inputSeed.length != 0) {
            byte[] digest = null;
            try {
                digest = AlgorithmID.MessageDigestAlgs.id_sha256.getEntrustMessageDigestInstance().digest(inputSeed);
            } catch (NoSuchAlgorithmException e) {
                throw new SecurityException(new StringBuffer().append("The Entrust JCA/JCE cryptographic service provider has been tampered with: An implementation for a supported message digest algorithm could not be found: ").append(e.toString()).toString());
            } finally {
                inputSeed = null;
            }
            key[0] = (byte) (key[0] ^ digest[0]);
            key[1] = (byte) (key[1] ^ digest[1]);
            key[2] = (byte) (key[2] ^ digest[2]);
            key[3] = (byte) (key[3] ^ digest[3]);
            key[4] = (byte) (key[4] ^ digest[4]);
            key[5] = (byte) (key[5] ^ digest[5]);
            key[6] = (byte) (key[6] ^ digest[6]);
            key[7] = (byte) (key[7] ^ digest[7]);
            key[8] = (byte) (key[8] ^ digest[8]);
            key[9] = (byte) (key[9] ^ digest[9]);
            key[10] = (byte) (key[10] ^ digest[10]);
            key[11] = (byte) (key[11] ^ digest[11]);
            key[12] = (byte) (key[12] ^ digest[12]);
            key[13] = (byte) (key[13] ^ digest[13]);
            key[14] = (byte) (key[14] ^ digest[14]);
            key[15] = (byte) (key[15] ^ digest[15]);
            key[16] = (byte) (key[16] ^ digest[16]);
            key[17] = (byte) (key[17] ^ digest[17]);
            key[18] = (byte) (key[18] ^ digest[18]);
            key[19] = (byte) (key[19] ^ digest[19]);
            key[20] = (byte) (key[20] ^ digest[20]);
            key[21] = (byte) (key[21] ^ digest[21]);
            key[22] = (byte) (key[22] ^ digest[22]);
            key[23] = (byte) (key[23] ^ digest[23]);

            v[0] = (byte) (v[0] ^ digest[24]);
            v[1] = (byte) (v[1] ^ digest[25]);
            v[2] = (byte) (v[2] ^ digest[26]);
            v[3] = (byte) (v[3] ^ digest[27]);
            v[4] = (byte) (v[4] ^ digest[28]);
            v[5] = (byte) (v[5] ^ digest[29]);
            v[6] = (byte) (v[6] ^ digest[30]);
            v[7] = (byte) (v[7] ^ digest[31]);
            SecureUtils.wipe(digest);
            digest = null;

            // Re-initialise cipher with new key
            SecretKey desSecretKey = new SecretKey(key, "DESede");
            try {
                cipher.init(Cipher.ENCRYPT_MODE, desSecretKey);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(new StringBuffer().append("Logic Problem: ").append(e.toString()).toString());
            } finally {
                // The SecretKey's copy of the key is destroyed whether init succeeds or fails.
                desSecretKey.destroyCriticalData();
                desSecretKey = null;
            }
        }
    }

    /**
     * Fixed at 8, which also sizes dateTime and v in the X9_31 constructor.
     */
    final int getBlockSize() {
        return 8;
    }

    /**
     * Unrolled form of the base-class loop for the fixed 8-byte block.
     */
    final void xor(byte[] addDest, byte[] addThis) {
        addDest[0] = (byte) (addDest[0] ^ addThis[0]);
        addDest[1] = (byte) (addDest[1] ^ addThis[1]);
        addDest[2] = (byte) (addDest[2] ^ addThis[2]);
        addDest[3] = (byte) (addDest[3] ^ addThis[3]);
        addDest[4] = (byte) (addDest[4] ^ addThis[4]);
        addDest[5] = (byte) (addDest[5] ^ addThis[5]);
        addDest[6] = (byte) (addDest[6] ^ addThis[6]);
        addDest[7] = (byte) (addDest[7] ^ addThis[7]);
    }

    /**
     * Seed layout: bytes 0 to 23 become the Triple DES key, kept in the key field for later
     * reseeding, and bytes 24 to 31 become V; bytes past 32 are ignored. The seed array is wiped
     * in the finally block, so also when it is too short.
     */
    private void loadSeed(byte[] seed) throws IllegalArgumentException, SecurityException {
        SecretKey desSecretKey = null;
        try {
            if (seed == null || seed.length < SEED_LENGTH) {
                throw new IllegalArgumentException("'seed' must contain at least 32 bytes of data");
            }

            // initialise cipher
            try {
                cipher = Cipher.getInstance("DESede/ECB/NoPadding", "Entrust");
            } catch (GeneralSecurityException e) {
                throw new SecurityException(new StringBuffer().append("The Entrust provider is required, but not found; Please ensure that Entrust provider is installed: ").append(e.toString()).toString());
            }
            key = new byte[24];
            CryptoUtils.arraycopy(seed, 0, key, 0, 24);
            desSecretKey = new SecretKey(key, "DESede");
            cipher.init(Cipher.ENCRYPT_MODE, desSecretKey);

            // copy bytes 25 to 32 to 'v'
            CryptoUtils.arraycopy(seed, 24, v, 0, 8);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(new StringBuffer().append("Logic Problem: ").append(e.toString()).toString());
        } finally {
            SecureUtils.wipe(seed);
            seed = null;
            if (desSecretKey != null) {
                desSecretKey.destroyCriticalData();
                desSecretKey = null;
            }
        }
    }
}
