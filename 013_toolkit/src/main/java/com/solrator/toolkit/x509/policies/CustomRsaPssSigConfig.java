package com.solrator.toolkit.x509.policies;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * An RSASSA-PSS signature algorithm whose parameters match none of the predefined ones; any key
 * size.
 */
final class CustomRsaPssSigConfig extends EntrustSigConfig.SingleAlgSigConfig {

    CustomRsaPssSigConfig(String name, String keyAlgorithmFamily, ObjectID sigAlgorithmOid,
        AlgorithmParameterSpec signatureParams, ObjectID hashAlgorithmOid) {
        super(name, keyAlgorithmFamily, sigAlgorithmOid, signatureParams, hashAlgorithmOid, -1);
    }
}
