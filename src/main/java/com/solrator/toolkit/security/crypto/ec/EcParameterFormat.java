package com.solrator.toolkit.security.crypto.ec;

/**
 * How EC domain parameters are represented in an encoding (ECParameters of RFC 3279 / SEC 1): by
 * the OID of a named curve, by the explicit (specified) domain, or implicitly by the CA.
 */
public enum EcParameterFormat {
    named, specified, implicitCA
}
