package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * This class implements HMAC as specified in RFC-2104 using the SHA-1 Message
 * Digest algorithm.
 **/
public final class Sha1HMac extends HMac {

    public Sha1HMac() {
        // SHA-1 also works on 64-byte blocks, so it uses the same pad size as MD5.
        super(AlgorithmID.MessageDigestAlgs.id_sha1, 64);
    }

}
