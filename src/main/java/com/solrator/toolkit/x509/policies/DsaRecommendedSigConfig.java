/*
 * Chooses one DSA signature configuration from a key's size, after the parent checks that the key
 * type is supported.
 */
package com.solrator.toolkit.x509.policies;

import java.security.KeyException;

final class DsaRecommendedSigConfig extends EntrustSigConfig.MultipleAlgSigConfig {

    DsaRecommendedSigConfig() {
        super("DSA-RECOMMENDED", "DSA");
    }

    @Override
    public EntrustSigConfig.SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType eakt) throws KeyException {
        super.checkKeyTypeSupported(eakt);
        int i = eakt.getKeySizeBits();
        // The cut-off is inclusive: a 1024-bit key gets DSA_SHA1 and a 2048-bit key gets
        // DSA_SHA256.
        if (i <= 1024) {
            return DSA_SHA1;
        } else {
            return DSA_SHA256;
        }
    }
}
