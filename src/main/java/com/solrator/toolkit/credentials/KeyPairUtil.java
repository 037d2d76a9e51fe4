package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UnsupportedECDomainException;
import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Key pair generation from the key type names of the policy settings ("RSA-2048", "EC-P-256").
 */
final class KeyPairUtil {

    private KeyPairUtil() {
    }

    /** The key algorithm ("RSA", "DSA", "EC") of a key type name. */
    static String getAlgorithm(String keyType) {
        return EntrustAsymKeyType.getInstance(keyType).getKeyAlgorithm();
    }

    /** The key size of a key type name (the field size for EC key types). */
    static int getKeyLength(String keyType) {
        return EntrustAsymKeyType.getInstance(keyType).getKeySizeBits();
    }

    /** The key type of an algorithm and key size, or of EC domain parameters when given. */
    static EntrustAsymKeyType getKeyType(String algorithm, int keyLength, AlgorithmParameterSpec params) throws GeneralSecurityException {
        if ("EC".equalsIgnoreCase(algorithm)) {
            ECParameterSpec domain = (params instanceof ECParameterSpec) ? (ECParameterSpec) params : namedDomain(keyLength);
            return EntrustAsymKeyType.getInstance(EcParameterFactory.getEntrustKeyType(domain));
        }
        return EntrustAsymKeyType.getInstance(algorithm + "-" + keyLength);
    }

    /**
     * Generates a key pair, preferring the toolkit's provider: with the parameters when given,
     * else EC keys on the named domain of the key size and other keys of the key size.
     */
    static KeyPair generateKeyPair(String algorithm, int keyLength, AlgorithmParameterSpec params) throws GeneralSecurityException {
        KeyPairGenerator generator;
        try {
            generator = KeyPairGenerator.getInstance(algorithm, "Entrust");
        } catch (GeneralSecurityException e) {
            generator = KeyPairGenerator.getInstance(algorithm);
        }
        if (params != null) {
            generator.initialize(params);
        } else if ("EC".equalsIgnoreCase(algorithm)) {
            generator.initialize(namedDomain(keyLength));
        } else {
            generator.initialize(keyLength);
        }
        return generator.generateKeyPair();
    }

    private static ECParameterSpec namedDomain(int keyLength) throws InvalidAlgorithmParameterException {
        try {
            return EcParameterFactory.getInstance(keyLength);
        } catch (UnsupportedECDomainException e) {
            throw new InvalidAlgorithmParameterException("No named EC domain of " + keyLength + " bits");
        }
    }
}
