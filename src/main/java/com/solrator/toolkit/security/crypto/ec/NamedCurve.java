package com.solrator.toolkit.security.crypto.ec;

/**
 * The named EC domains that {@link EcParameterFactory} knows: the prime curves of ANSI X9.62 and
 * SEC 2, and the Brainpool curves (RFC 5639).
 */
enum NamedCurve {
    ansix9p160k1, ansix9p160r1, ansix9p160r2,
    ansix9p192k1, ansix9p192r1,
    ansix9p224k1, ansix9p224r1,
    ansix9p256k1, ansix9p256r1,
    ansix9p384r1,
    ansix9p521r1,
    brainpoolP160r1, brainpoolP160t1,
    brainpoolP192r1, brainpoolP192t1,
    brainpoolP224r1, brainpoolP224t1,
    brainpoolP256r1, brainpoolP256t1,
    brainpoolP320r1, brainpoolP320t1,
    brainpoolP384r1, brainpoolP384t1,
    brainpoolP512r1, brainpoolP512t1
}
