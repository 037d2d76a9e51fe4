/*
 * Signs a caller-supplied 20-byte hash with a CAPI DSA key instead of hashing the message. Updates
 * copy bytes into the inherited hashValue, up to 20. engineSign checks that the buffer is full,
 * loads it into the CAPI hash object and lets DsaCapi.engineSign sign and DER-encode it, then
 * resetState releases the CAPI objects. engineInitSign must run first because it allocates
 * hashValue.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;

/**
 * DSA signature implementation that uses CAPI to perform crypto functions on a given raw hash.
 * This implementation just does the actual crypto, all parsing and transformation of keys
 * is done at a lower level.
 * 
 *
 */
public final class RawDsaCapi extends DsaCapi {
    /**
     * Next write index in hashValue, from 0 to 20.
     */
    private int position;

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // A fresh buffer is allocated before the parent init, which may throw.
        hashValue = new byte[20];
        position = 0;

        super.engineInitSign(key);
    }

    protected byte[] engineSign() throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();
        try {
            initHash();
        } catch (CapiException e) {
        throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage());
        }

        try {
            // For example, 12 bytes gives an exception, and the finally block still releases
            // resources.
            if(position != hashValue.length) throw new SignatureException("Hash to be signed must be exactly " + hashValue.length + " bytes");

            // The parent engineSign finds hashInitialized already set, so it signs this hash
            // rather than starting a new one.
            capiDigest.getHash().setHashValue(hashValue);

            return super.engineSign();

        } catch (CapiException e) {
            throw new SignatureException("Could not sign message digest: " + e.toString());
        } finally {
            resetState();
        }
    }

    protected void engineUpdate(byte value) throws SignatureException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // The 21st byte is rejected.
        if(position < hashValue.length) hashValue[position++] = value;
        else                            throw new SignatureException("Cannot add more data to be signed");
    }

    protected void engineUpdate(byte[] data, int offset, int len) throws ArrayIndexOutOfBoundsException, SignatureException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Bounds are checked before capacity; with position 16 and len 5, 21 exceeds 20, so it
        // throws and nothing is copied.
        if(len < 0 || offset < 0 || offset+len > data.length) throw new ArrayIndexOutOfBoundsException("Given offset/length are outside of array bounds.");
        else if(position + len > hashValue.length)            throw new SignatureException("Cannot add more data to be signed");
        else {
            for(int i=offset; i < len+offset; i++) hashValue[position++] = data[i];
        }
    }

    /**
     * Releases CAPI objects and resets the position of the next incoming byte.
     */
    private void resetState() {
        position = 0;

        releaseResources();
    }
}
