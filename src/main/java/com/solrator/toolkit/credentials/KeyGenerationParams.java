package com.solrator.toolkit.credentials;

import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;

/**
 * What a key generator is asked to make: a key pair of a key type, for a key usage
 * ("verification" or "encryption").
 */
final class KeyGenerationParams {

    private final EntrustAsymKeyType keyType;
    private final String keyUsage;

    KeyGenerationParams(EntrustAsymKeyType keyType, String keyUsage) {
        this.keyType = keyType;
        this.keyUsage = keyUsage;
    }

    EntrustAsymKeyType getKeyType() {
        return keyType;
    }

    String getKeyUsage() {
        return keyUsage;
    }
}
