package com.solrator.toolkit.util;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Computes the CBC MAC that goes with a password-based protection algorithm: the data, padded
 * with zero bytes to whole blocks, encrypted in CBC mode with the block cipher of the algorithm
 * (CAST5, DES, triple DES or IDEA) through the toolkit's provider; the MAC is the last block. The
 * IV is the one given, or zero bytes.
 */
public final class MacGenerator {

    private static final int BLOCK = 8;

    private MacGenerator() {
    }

    public static byte[] generate(String protectionAlgorithm, Key key, byte[] data) throws GeneralSecurityException {
        return generate(protectionAlgorithm, key, data, null);
    }

    public static byte[] generate(String protectionAlgorithm, Key key, byte[] data, AlgorithmParameterSpec spec)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(cipherName(protectionAlgorithm) + "/CBC/NoPadding", "Entrust");
        cipher.init(Cipher.ENCRYPT_MODE, key, spec != null ? spec : new IvParameterSpec(new byte[BLOCK]));
        int n = (data.length == 0) ? BLOCK : (data.length + BLOCK - 1) / BLOCK * BLOCK;
        byte[] padded = new byte[n];
        System.arraycopy(data, 0, padded, 0, data.length);
        byte[] out = cipher.doFinal(padded);
        byte[] mac = new byte[BLOCK];
        System.arraycopy(out, out.length - BLOCK, mac, 0, BLOCK);
        return mac;
    }

    private static String cipherName(String protectionAlgorithm) throws NoSuchAlgorithmException {
        if ("pbeWithSHA1AndCAST5-CBC".equals(protectionAlgorithm)) {
            return "CAST128";
        } else if ("pbeWithSHA1AndDES-CBC".equals(protectionAlgorithm)) {
            return "DES";
        } else if ("pbeWithSHA1AndDES-EDE3-CBC".equals(protectionAlgorithm)) {
            return "DESede";
        } else if ("pbeWithSHA1AndIDEA-CBC".equals(protectionAlgorithm)) {
            return "IDEA";
        }
        throw new NoSuchAlgorithmException("Unknown protection algorithm: " + protectionAlgorithm);
    }
}
