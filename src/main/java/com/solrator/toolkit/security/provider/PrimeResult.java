package com.solrator.toolkit.security.provider;

import java.math.BigInteger;

/**
 * A prime factor found by an RSA key pair generator, with the random start value Xp it was
 * searched from.
 */
final class PrimeResult {
    private final RSAKeyPairGenerator generator;
    private final BigInteger prime;
    private final BigInteger xp;

    PrimeResult(RSAKeyPairGenerator generator, BigInteger prime, BigInteger xp) {
        this.generator = generator;
        this.prime = prime;
        this.xp = xp;
    }

    BigInteger getPrime() {
        return prime;
    }

    BigInteger getXp() {
        return xp;
    }
}
