package com.solrator.toolkit.security.crypto.rsa;

/**
 * {@link PkcsDigestEncoding PKCS#1v1.5 digest encoding} for RSA signatures when a hash
 * is not actually generated, the input byte-array is a DigestInfo structure.
 * 
 *
 */
final class NullPkcsDigestEncoding extends PkcsDigestEncoding {
    
    /**
     * No digest and an empty prefix: the input is already the DigestInfo.
     */
    NullPkcsDigestEncoding() {
        super(null, new byte[0]);
    }
}
