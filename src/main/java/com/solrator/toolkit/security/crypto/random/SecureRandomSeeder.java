/*
 * Draws seed material from a SecureRandom chosen by algorithm and provider name: 64 bytes of
 * output, then 64 bytes from generateSeed.
 */
package com.solrator.toolkit.security.crypto.random;

import java.security.SecureRandom;

/**
 * Collects seed data from a SecureRandom implementation obtained by
 * algorithm and provider name.
 */
class SecureRandomSeeder extends SeedAccumulator {
    private String algorithm;
    private String provider;

    SecureRandomSeeder(String algorithm, String provider) {
        this.algorithm = algorithm;
        this.provider = provider;
    }

// javadoc inherited
    public void run() {
        SecureRandom secureRandom;
        try {
            // An unknown algorithm or provider name is not thrown; its text becomes seed input and
            // no random bytes are added.
            secureRandom = SecureRandom.getInstance(algorithm, provider);
        }
        catch (Exception exception) {
            addSeedText(exception.toString());
            return;
        }
        byte randomBytes[] = new byte[64];
        secureRandom.nextBytes(randomBytes);
        addSeed(randomBytes, 0);
        addSeed(secureRandom.generateSeed(64), 0);
    }
}
