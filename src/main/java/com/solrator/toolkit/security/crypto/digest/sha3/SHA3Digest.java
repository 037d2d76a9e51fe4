/*
 * JCA MessageDigest front for the SHA3 sponge: each update and final step calls
 * SecurityEngine.assertCryptoOperationsAllowed and then the sponge in the digest field, which a
 * subclass constructor must set before any call.
 */
package com.solrator.toolkit.security.crypto.digest.sha3;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.DigestException;
import java.security.MessageDigest;

/**
 * The JCA face of the SHA-3 digests; each subclass sets the sponge for its length.
 */
public abstract class SHA3Digest extends MessageDigest implements Cloneable {

    /** Set by the subclass constructor. */
    SHA3 digest;

    SHA3Digest(String algorithm) {
        super(algorithm);
    }

    @Override
    protected final void engineUpdate(byte input) {
        SecurityEngine.assertCryptoOperationsAllowed();
        digest.update(input);
    }

    @Override
    protected final void engineUpdate(byte[] input, int offset, int len) {
        SecurityEngine.assertCryptoOperationsAllowed();
        digest.update(input, offset, len);
    }

    @Override
    protected final byte[] engineDigest() {
        SecurityEngine.assertCryptoOperationsAllowed();
        // SHA3.digest resets the sponge, matching the reset MessageDigest expects after a digest.
        return digest.digest();
    }

    @Override
    protected final int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        // The buffer length is checked before any work; the digest is then built in a temporary
        // array, with the gate called there, and copied to buf at offset.
        if (len < digest.getDigestLength()) {
            throw new DigestException("The output buffer must be at least " + digest.getDigestLength() + " bytes long");
        }
        byte[] out = engineDigest();
        System.arraycopy(out, 0, buf, offset, out.length);
        return out.length;
    }

    @Override
    protected final void engineReset() {
        digest.reset();
    }

    @Override
    protected final int engineGetDigestLength() {
        return digest.getDigestLength();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SHA3Digest copy = (SHA3Digest) super.clone();
        // Without copying the sponge, the clone and the original would share their state and block
        // buffer.
        copy.digest = (SHA3) digest.clone();
        return copy;
    }
}
