package com.solrator.toolkit.security.crypto.digest.sha3;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * Wrapper for the Keccak SHA3 variant with digest length 224 bits.
 * @see SHA3
 * @see SHA3Digest
 */
public final class SHA224 extends SHA3Digest {
    public SHA224() {
        super(AlgorithmID.MessageDigestAlgs.id_sha3_224.getJCAAlgName());
        // The name from id_sha3_224 and the 224-bit length must describe the same variant.
        digest = new SHA3(224);
    }

}
