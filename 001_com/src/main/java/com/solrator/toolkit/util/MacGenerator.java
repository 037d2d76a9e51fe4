package com.solrator.toolkit.util;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;

/**
 * Computes the CBC MAC that goes with a password-based protection algorithm: the block cipher of
 * the algorithm (CAST5, DES, triple DES or IDEA) in MAC mode, through the toolkit's provider.
 */
public final class MacGenerator {

    private MacGenerator() {
    }

    public static byte[] generate(String protectionAlgorithm, Key key, byte[] data) throws GeneralSecurityException {
        return generate(protectionAlgorithm, key, data, null);
    }

    public static byte[] generate(String protectionAlgorithm, Key key, byte[] data, AlgorithmParameterSpec spec)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(macAlgorithm(protectionAlgorithm), "Entrust");
        if (spec == null) {
            mac.init(key);
        } else {
            mac.init(key, spec);
        }
        return mac.doFinal(data);
    }

    private static String macAlgorithm(String protectionAlgorithm) throws NoSuchAlgorithmException {
        if ("pbeWithSHA1AndCAST5-CBC".equals(protectionAlgorithm)) {
            return "CAST128Mac";
        } else if ("pbeWithSHA1AndDES-CBC".equals(protectionAlgorithm)) {
            return "DESMac";
        } else if ("pbeWithSHA1AndDES-EDE3-CBC".equals(protectionAlgorithm)) {
            return "DESedeMac";
        } else if ("pbeWithSHA1AndIDEA-CBC".equals(protectionAlgorithm)) {
            return "IDEAMac";
        }
        throw new NoSuchAlgorithmException("Unknown protection algorithm: " + protectionAlgorithm);
    }
}
