package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * This class implements HMAC as specified in RFC-2104 using the MD5 Message
 * Digest algorithm.
 **/
public final class Md5HMac extends HMac {

    public Md5HMac() {
        // 64 is MD5's internal block size in bytes. It sizes the key padding and both pads.
        super(AlgorithmID.MessageDigestAlgs.md5, 64);
    }

}
