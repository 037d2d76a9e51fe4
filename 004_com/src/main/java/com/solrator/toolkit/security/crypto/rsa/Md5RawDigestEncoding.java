package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link RawDigestEncoding Raw digest encoding} for  the RSA-MD5 signature algorithm.
 * 
 *
 */
final class Md5RawDigestEncoding extends RawDigestEncoding {

    Md5RawDigestEncoding() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD5, PkcsDigestEncoding.md5Prefix);
    }

}
