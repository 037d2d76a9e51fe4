package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The general-purpose random number generator of FIPS 186-2 (appendix 3.1) with the SHA-1 based
 * G function and b = 160: x = G(t, XKEY + XSEED mod 2^b), XKEY = 1 + XKEY + x mod 2^b.
 */
public final class FIPS186_2usingSHA1 extends FIPS140_2Compliant {

    private static final long serialVersionUID = 0L;

    private static final int B = 20;

    private static final BigInteger MOD = BigInteger.ONE.shiftLeft(8 * B);

    private static final int[] T = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };

    private BigInteger xkey;

    /** Optional user input added to XKEY for the next block only. */
    private BigInteger xseed = BigInteger.ZERO;

    /**
     * Seeded from SeedGenerator.
     */
    public FIPS186_2usingSHA1() {
        this(SeedGenerator.generateSeed(), true);
    }

    /**
     * @param seed the seed material; at least 20 bytes are used for XKEY
     * @param weWipe wipe the given seed once XKEY is set
     */
    FIPS186_2usingSHA1(byte[] seed, boolean weWipe) {
        if (seed == null || seed.length < B) {
            throw new IllegalArgumentException("'seed' must contain at least " + B + " bytes of data");
        }
        byte[] key = new byte[B];
        System.arraycopy(seed, 0, key, 0, B);
        xkey = new BigInteger(1, key);
        SecureUtils.wipe(key);
        if (weWipe) {
            SecureUtils.wipe(seed);
        }
    }

    @Override
    int getOutputSize() {
        return B;
    }

    @Override
    synchronized byte[] generateBlock() {
        byte[] xval = toBytes(xkey.add(xseed).mod(MOD));
        xseed = BigInteger.ZERO;
        byte[] x = g(xval);
        xkey = BigInteger.ONE.add(xkey).add(new BigInteger(1, x)).mod(MOD);
        SecureUtils.wipe(xval);
        return x;
    }

    /**
     * The given seed is hashed with SHA-1 and added as XSEED to the next block.
     */
    @Override
    protected synchronized void engineSetSeed(byte[] seed) {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (seed == null || seed.length == 0) {
            return;
        }
        try {
            xseed = xseed.add(new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(seed))).mod(MOD);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e);
        }
    }

    private static byte[] toBytes(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[B];
        int n = Math.min(raw.length, B);
        System.arraycopy(raw, raw.length - n, out, B - n, n);
        return out;
    }

    /**
     * G(t, c): the SHA-1 compression function started from t over c padded with zeros to 64 bytes.
     */
    static byte[] g(byte[] c) {
        int[] w = new int[80];
        for (int i = 0; i < c.length; i++) {
            w[i >>> 2] |= (c[i] & 0xFF) << (24 - 8 * (i & 3));
        }
        for (int i = 16; i < 80; i++) {
            w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        }
        int a = T[0], b = T[1], cc = T[2], d = T[3], e = T[4];
        for (int i = 0; i < 80; i++) {
            int f;
            int k;
            if (i < 20) { f = (b & cc) | (~b & d); k = 0x5A827999; }
            else if (i < 40) { f = b ^ cc ^ d; k = 0x6ED9EBA1; }
            else if (i < 60) { f = (b & cc) | (b & d) | (cc & d); k = 0x8F1BBCDC; }
            else { f = b ^ cc ^ d; k = 0xCA62C1D6; }
            int tmp = Integer.rotateLeft(a, 5) + f + e + k + w[i];
            e = d;
            d = cc;
            cc = Integer.rotateLeft(b, 30);
            b = a;
            a = tmp;
        }
        int[] h = { T[0] + a, T[1] + b, T[2] + cc, T[3] + d, T[4] + e };
        byte[] out = new byte[B];
        for (int i = 0; i < B; i++) {
            out[i] = (byte) (h[i >>> 2] >>> (24 - 8 * (i & 3)));
        }
        java.util.Arrays.fill(w, 0);
        return out;
    }
}
