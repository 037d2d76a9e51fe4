package com.solrator.toolkit.security.crypto.digest.sha3;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * Wrapper for the Keccak SHA3 variant with digest length 512 bits.
 * @see SHA3
 * @see SHA3Digest
 */
public final class SHA512 extends SHA3Digest {
    public SHA512() {
        super(AlgorithmID.MessageDigestAlgs.id_sha3_512.getJCAAlgName());
        // The name from id_sha3_512 and the 512-bit length must describe the same variant.
        digest = new SHA3(512);
    }

}
