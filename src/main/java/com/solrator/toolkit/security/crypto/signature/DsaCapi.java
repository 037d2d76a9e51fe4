package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.credentials.CapiDsaPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.EntrustDSA;
import com.solrator.toolkit.util.SecureUtils;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * An implementation of the DSA digital signature algorithm that uses CAPI.
 */
public class DsaCapi extends EntrustDSA {

    // Copy used for CAPI, has direct references to keys
    CapiDsaPrivateKey dsaPrivateKey;

    // Open of private key container
    CryptProvider cryptProvider;

    // Open of private key
    CryptKey cryptKey;

    // Set to true when CAPI initialised to hash
    boolean hashInitialized;

    // Not supporting parameters at the moment
    protected final void engineSetParameter(String param, Object value)
            throws java.security.InvalidParameterException {
        throw new java.security.InvalidParameterException("Parameters cannot be set for CAPI signatures");
    }

    // Not supporting parameters at the moment
    protected final Object engineGetParameter(java.lang.String param)
            throws java.security.InvalidParameterException {
        throw new java.security.InvalidParameterException("Cannot query values for CAPI keys");
    }

    // Hold a CAPI hash instance
    CapiDigest capiDigest;

    // Used when loading a dummy key from file
    CryptKeyProvInfo keyProvInfo;

    // Digest value of the most recent signing operation
    byte[] digestValue;

    /**
     * Initializes this signature object with private key for signing operations.
     *
     * @param privateKey - the private key
     */
    protected void engineInitSign(PrivateKey privateKey) throws java.security.InvalidKeyException {

        releaseCapiResources();
        keyProvInfo = null;

        // A dummy key is resolved by opening its container and signing key.
        if (privateKey instanceof com.solrator.toolkit.credentials.CapiDummyPrivateKey) {
            keyProvInfo = ((com.solrator.toolkit.credentials.CapiDummyPrivateKey) privateKey).getCryptKeyProvInfo();

            try {
                cryptProvider = CryptProvider.getInstance(
                        keyProvInfo.getContainerName(), keyProvInfo.getProviderName(), keyProvInfo.getProviderType(),
                        keyProvInfo.getFlags());

                cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);
                privateKey = CapiPrivateKey.getInstance(cryptKey);
            } catch (CapiException ex) {
                releaseCapiResources();

                String message = "Could not retrieve key information from CAPI: " + ex.getMessage();

                throw new java.security.InvalidKeyException(message);
            }
        }

        // Only CAPI DSA keys are accepted; any other key closes the handles and fails.
        if (privateKey instanceof com.solrator.toolkit.credentials.CapiDsaPrivateKey) {
            dsaPrivateKey = (com.solrator.toolkit.credentials.CapiDsaPrivateKey) privateKey;

            // The finally closes the handles just opened. initCapiHash then reopens the container
            // from keyProvInfo, because cryptKey is null again.
            try {
                // Obtain an instance of the MS-CAPI 'SHA-1' message digest
                capiDigest = (CapiDigest) SecureUtils //
                        .getEntrustMessageDigest("SHA1CAPI");
            } catch (java.security.NoSuchAlgorithmException ex) {
                throw new java.lang.SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: An implementation for a supported message digest algorithm could not be found: " + ex.toString());
            } catch (java.lang.ClassCastException ex) {
                throw new java.lang.SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: Expecting a MS-CAPI message digest instance: " + ex.toString());
            } finally {
                releaseCapiResources();
            }

            try {
                // The hash is created at init, so a key CAPI cannot hash with fails here rather
                // than at the first update.
                initCapiHash();
            } catch (com.solrator.toolkit.exceptions.CapiException ex) {
                releaseCapiResources();

                throw new java.security.InvalidKeyException("Unable to get message digest for given private key: " + ex.getMessage());
            }

            return;
        }

        releaseCapiResources();
        throw new java.security.InvalidKeyException("Private key is not a CAPI DSA key");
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

        byte[] asn1Signature;

        try {
            // Read before signing; getDigest returns this value.
            digestValue = capiDigest.getHash().getHashValue();

            byte[] signature = capiDigest.getHash().getSignedHash();

            // CAPI always returns 40 byte values for the DSA signature so no need to worry
            // about padding

            if (signature.length != 40) {
                throw new SignatureException("Signed data returned from CAPI device has incorrect length");
            }

            byte[] s = new byte[20];
            byte[] r = new byte[20];

            // The last 20 bytes become r and the first 20 become s.
            System.arraycopy(signature, 20, r, 0, 20); // CAPI apparently reverses the order of
            // the signature values
            System.arraycopy(signature, 0, s, 0, 20);

            // Signum 1 keeps each value non-negative even when its first byte has the top bit set.
            BigInteger rValue = new BigInteger(1, r);
            BigInteger sValue = new BigInteger(1, s);

            asn1Signature = RStoASN1(rValue, sValue);
        } catch (com.solrator.toolkit.exceptions.CapiException ex) {
            throw new SignatureException("Could not sign message digest: " + ex.toString());
        } finally {
            // Handles are closed whether or not signing succeeded, so the next update creates a
            // new hash.
            releaseCapiResources();
        }

        return asn1Signature;
    }

    /**
     * Initializes this signature object with public key for verification operations.
     *
     * @param publicKey - the public key
     */
    protected final void engineInitVerify(PublicKey publicKey) throws java.security.InvalidKeyException {
        throw new java.security.InvalidKeyException("Signature verification through CAPI is not supported");
    }

    /**
     * Updates this signature with the specified byte.
     *
     * @param b - the byte to be updated in the signature computation
     */
    protected void engineUpdate(byte b) throws java.security.SignatureException {
        // Prevent the method execution if crypto operations are not permitted at this time
        SecurityEngine.assertCryptoOperationsAllowed();

        try {
            initCapiHash();
        } catch (com.solrator.toolkit.exceptions.CapiException ex) {
            throw new SignatureException("Could not initialize hashing in CAPI: " + ex.getMessage());
        }

        capiDigest.update(b);
    }

    /**
     * Updates this signature with the specified number of bytes in the input byte array, starting
     * at the index specified by offset.
     *
     * @param b - buffer of bytes
     * @param offset - the buffer offset
     * @param length - the offset length
     */
    protected void engineUpdate(byte[] b, int offset, int length) throws java.security.SignatureException {
        // Prevent the method execution if crypto operations are not permitted at this time
        SecurityEngine.assertCryptoOperationsAllowed();

        try {
            initCapiHash();
        } catch (com.solrator.toolkit.exceptions.CapiException ex) {
            throw new SignatureException("Could not initialize hashing in CAPI: " + ex.getMessage());
        }

        capiDigest.update(b, offset, length);
    }

    /**
     * Verifies the passed-in signature.
     *
     * @param sigBytes - the bytes of the signature
     */
    protected final boolean engineVerify(byte[] sigBytes)
            throws java.security.SignatureException {
        throw new java.security.SignatureException("Signature verification is not supported");
    }

    /**
     * Does nothing once the hash exists. On reopening, the key must be a DSA key, because it is
     * cast to CapiDsaPrivateKey.
     */
    void initCapiHash() throws com.solrator.toolkit.exceptions.CapiException {
        if (!hashInitialized) {

            // If the signing DSA private key has not been opened yet
            if ((null != keyProvInfo) && (null == cryptKey)) {

                // Open a container of the given cryptographic service provider that
                // holds the desired MS-CAPI private key
                cryptProvider = CryptProvider.getInstance(
                        keyProvInfo.getContainerName(), keyProvInfo.getProviderName(), keyProvInfo.getProviderType(),
                        keyProvInfo.getFlags());

                // Open the signing key contained in the newly created container
                cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);

                // Construct a CapiDsaPrivateKey instance with the newly opened signing key and
                // save it
                dsaPrivateKey = (CapiDsaPrivateKey) CapiPrivateKey.getInstance(cryptKey);
            }

            // Initialize the MS-CAPI hash object based its built-in implementation of the digest
            // algorithm
            capiDigest.createCapiHash(dsaPrivateKey.getCryptProvider());

            hashInitialized = true;
        }
    }

    /**
     * keyProvInfo and dsaPrivateKey are kept so initCapiHash can reopen the key.
     */
    void releaseCapiResources() {

        if (null != capiDigest) {
            capiDigest.closeHash();
        }

        if (null != cryptKey) {
            cryptKey.close();
            cryptKey = null;
        }

        if (null != cryptProvider) {
            cryptProvider.close();
            cryptProvider = null;
        }

        hashInitialized = false;
    }

    /**
     * Returns the digest value of the most recent signing operation.
     *
     * @return the digest value
     */
    public final byte[] getDigest() {
        // Returns the stored array itself; null until a sign has run.
        SecurityEngine.assertCryptoOperationsAllowed();

        return digestValue;
    }

}
