package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.PrivateKey;
import java.security.SignatureException;

/**
 * An implementation of the raw DSA digital signature algorithm with CAPI.
 */
public final class RawDsaCapi extends DsaCapi {

    // Number of digest bytes passed in so far
    private int bufferedLength;

    /**
     * Initializes this signature object with private key for signing operations.
     *
     * @param privateKey - the private key
     */
    protected void engineInitSign(PrivateKey privateKey) throws java.security.InvalidKeyException {

        // Input here is the 20-byte digest itself, collected into a fresh digestValue on every
        // init.
        digestValue = new byte[20];
        bufferedLength = 0;

        super.engineInitSign(privateKey);
    }

    /**
     * Finishes this signature operation and returns the resulting signature bytes.
     */
    protected byte[] engineSign() throws java.security.SignatureException {
        // Prevent the method execution if crypto operations are not permitted at this time
        SecurityEngine.assertCryptoOperationsAllowed();

        try {
            initCapiHash();
        } catch (com.solrator.toolkit.exceptions.CapiException ex) {
            throw new SignatureException("Could not initialize hashing in CAPI: " + ex.getMessage());
        }

        try {
            if (bufferedLength != digestValue.length) {
                throw new SignatureException("Hash to be signed must be exactly " + digestValue.length + " bytes");
            }

            // Set the message digest value
            capiDigest.getHash().setHashValue(digestValue);

            return super.engineSign();
        } catch (com.solrator.toolkit.exceptions.CapiException ex) {
            throw new SignatureException("Could not sign message digest: " + ex.toString());
        } finally {
            // Clears the count and closes the handles whether or not signing succeeded.
            resetState();
        }
    }

    /**
     * Updates this signature with the specified byte.
     *
     * @param b - the byte to be updated in the signature computation
     */
    protected void engineUpdate(byte b) throws java.security.SignatureException {
        // Prevent the method execution if crypto operations are not permitted at this time
        SecurityEngine.assertCryptoOperationsAllowed();

        if (bufferedLength < digestValue.length) {
            digestValue[bufferedLength++] = b;
        } else {
            throw new SignatureException("Cannot add more data to be signed");
        }
    }

    /**
     * Updates this signature with the specified number of bytes in the input byte array, starting
     * at the index specified by offset.
     *
     * @param b - buffer of bytes
     * @param offset - the buffer offset
     * @param length - the offset length
     */
    protected void engineUpdate(byte[] b, int offset, int length) throws ArrayIndexOutOfBoundsException, SignatureException {
        // Prevent the method execution if crypto operations are not permitted at this time
        SecurityEngine.assertCryptoOperationsAllowed();

        // Bounds are checked before any byte is copied.
        if ((length < 0) || (offset < 0) || (offset + length > b.length)) {
            throw new java.lang.ArrayIndexOutOfBoundsException("Given offset/length are outside of array bounds.");
        }

        // A block that would exceed 20 bytes is rejected whole, e.g. 15 buffered plus 6 more
        // fails.
        if ((bufferedLength + length) <= digestValue.length) {
            for (int i = offset; i < (length + offset); i++) {
                digestValue[bufferedLength] = b[i];
                bufferedLength++;
            }
        } else {
            throw new SignatureException("Cannot add more data to be signed");
        }
    }

    private void resetState() {
        bufferedLength = 0;
        releaseCapiResources();
    }
}
