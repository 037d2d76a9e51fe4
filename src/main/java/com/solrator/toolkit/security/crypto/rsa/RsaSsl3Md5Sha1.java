package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * RSA signature over the SSL 3 MD5/SHA1 digest.
 */

final class RsaSsl3Md5Sha1 extends PssSignatureBase
{
    /**
     * Uses the SSL 3 combined MD5/SHA1 digest with SIGNATURE_SCHEME.
     */
    RsaSsl3Md5Sha1()
    {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5, SIGNATURE_SCHEME);
    }
}
