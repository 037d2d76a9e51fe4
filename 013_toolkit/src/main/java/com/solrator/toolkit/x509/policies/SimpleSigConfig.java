package com.solrator.toolkit.x509.policies;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * One predefined signature algorithm (with its parameters and hash) for keys of one family and a
 * minimum size (-1: any).
 */
final class SimpleSigConfig extends EntrustSigConfig.SingleAlgSigConfig {

    SimpleSigConfig(String name, String keyAlgorithmFamily, ObjectID sigAlgorithmOid,
        AlgorithmParameterSpec signatureParams, ObjectID hashAlgorithmOid, int minKeySizeBits) {
        super(name, keyAlgorithmFamily, sigAlgorithmOid, signatureParams, hashAlgorithmOid, minKeySizeBits);
    }
}
