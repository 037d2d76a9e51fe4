package com.solrator.toolkit.x509.policies;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * An RSASSA-PSS configuration with parameters that match none of the predefined ones; no key
 * size limit.
 */
final class CustomRsaPssSigConfig extends EntrustSigConfig.SingleAlgSigConfig
{
    CustomRsaPssSigConfig(String name, String keyAlgorithmFamily, ObjectID sigAlgorithmOid, AlgorithmParameterSpec pssParams, ObjectID hashAlgorithmOid)
    {
        super(name, keyAlgorithmFamily, sigAlgorithmOid, pssParams, hashAlgorithmOid, -1);
    }
}
