/*
 * Defines a fixed-algorithm signature configuration whose constructor hands every argument
 * unchanged to SingleAlgSigConfig.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A signature algorithm configuration of one fixed algorithm.
 */
final class SimpleSigConfig extends EntrustSigConfig.SingleAlgSigConfig
{
    SimpleSigConfig(String name, String keyAlgorithmFamily, ObjectID sigAlgorithmOid, AlgorithmParameterSpec signatureParams, ObjectID hashAlgorithmOid, int minKeySizeBits)
    {
        // Unlike CustomRsaPssSigConfig, which always passes -1, this forwards the caller's minimum
        // key size.
        super(name, keyAlgorithmFamily, sigAlgorithmOid, signatureParams, hashAlgorithmOid, minKeySizeBits);
    }
}
