package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.credentials.CapiDsaPrivateKey;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.EntrustDSA;
import com.solrator.toolkit.util.SecureUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * DSA signature implementation that uses CAPI to perform crypto functions.
 * This implementation just does the actual crypto, all parsing and transformation of keys
 * is done at a lower level.
 * 
 *
 */
public class DsaCapi extends EntrustDSA {
    /**
     * True while a CAPI hash object is open. initHash sets it and releaseResources clears it.
     */
    boolean         hashInitialized;
    CapiDsaPrivateKey      capiPrivateKey;
    CryptProvider   cryptProvider;
    CryptKey        cryptKey;
    CapiDigest      capiDigest;
    CryptKeyProvInfo keyProvInfo;
    /**
     * Hash of the last signed data; RawDsaCapi fills this array with the caller's hash instead.
     */
    byte[] hashValue;

    /**
     * Not used, throws exception.
     * 
     * @param key Name of the parameter.
     * @param value Value of the parameter.
     *
     * @exception InvalidParameterException Always thrown
     */
    protected final void engineSetParameter(String key, Object value) throws InvalidParameterException {
        throw new InvalidParameterException("Parameters cannot be set for CAPI signatures");
    }

    /**
     * Not used, throws exception.
     * 
     * @param key Name of the parameter.
     *
     * @exception InvalidParameterException Always thrown
     */
    protected final Object engineGetParameter(String key) throws InvalidParameterException {
        throw new InvalidParameterException("Cannot query values for CAPI keys");
    }

    /**
     * Accepts CapiDsaPrivateKey and CapiDummyPrivateKey.
     * 
     * @param privateKey Key to use for signing.
     * 
     * @exception InvalidKeyException Given key is not a CAPI key.
     */
    protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException {
    releaseResources();
    keyProvInfo = null;
    // A dummy key carries only provider info; the real key is opened from the container's
    // signature key.
    if(privateKey instanceof CapiDummyPrivateKey) {
           keyProvInfo = ((CapiDummyPrivateKey)privateKey).getCryptKeyProvInfo();

                try {
            cryptProvider = CryptProvider.getInstance(keyProvInfo.getContainerName(),
                                                              keyProvInfo.getProviderName(),
                                                              keyProvInfo.getProviderType(),
                                                              keyProvInfo.getFlags());
            cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);
            privateKey = (PrivateKey)CapiPrivateKey.getInstance(cryptKey);

        } catch(com.solrator.toolkit.exceptions.CapiException e) {
            // Closes any provider or key opened before the failure.
            releaseResources();
            throw new InvalidKeyException("Could not retrieve key information from CAPI: " + e.getMessage());
        }
    }

        if(privateKey instanceof CapiDsaPrivateKey) {
            capiPrivateKey = (CapiDsaPrivateKey)privateKey;

            try {
                // The finally block closes the provider and key opened above. For a dummy key,
                // initHash reopens them from keyProvInfo because cryptKey is then null.
                capiDigest = (CapiDigest) SecureUtils.getEntrustMessageDigest("SHA1CAPI");

            } catch (NoSuchAlgorithmException e) {
                throw new SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: An implementation for a supported message digest algorithm could not be found: " + e.toString());

            } catch (ClassCastException e) {
                throw new SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: Expecting a MS-CAPI message digest instance: " + e.toString());

            } finally {
                releaseResources();
            }

            try {
                // Opens the hash now, so later update calls only add data.
                initHash();
            } catch(CapiException e) {
                releaseResources();
                throw new InvalidKeyException("Unable to get message digest for given private key: " + e.getMessage());
            }

        } else {
            releaseResources();
            throw new InvalidKeyException("Private key is not a CAPI DSA key");
        }
    }

    /**
     * Returns the signed message in DER-encoded form.
     * 
     * @exception SignatureException A CAPI error occurred while trying to get the signed hash.
     */
    protected byte[] engineSign() throws SignatureException {
        // A previous sign closed the hash, so initHash opens a new one here if needed.
        com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();

        try { 
        initHash(); 
        }
        catch(CapiException e) { throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage()); }

        try {

            // Kept so getDigest can return the hash that was signed.
            hashValue = capiDigest.getHash().getHashValue();
            byte[] signedHash = capiDigest.getHash().getSignedHash();

            // CAPI returns the DSA signature as 40 bytes, two 20-byte halves. Any other length is
            // rejected before splitting.
            if(signedHash.length != 40) throw new SignatureException("Signed data returned from CAPI device has incorrect length");
        
            byte[] s = new byte[20];
            System.arraycopy(signedHash, 20, s, 0, 20);
            byte[] r = new byte[20]; 
            System.arraycopy(signedHash, 0, r, 0, 20);

            // BigInteger(1, ...) reads each half as non-negative, so a top bit of 1 is not taken
            // as a sign. The upper half is passed first.
            return(RStoASN1(new BigInteger(1, s),new BigInteger(1, r)));

        } catch(CapiException e) {
            throw new SignatureException("Could not sign message digest: " + e.toString());
        } finally {
            // The hash and handles are closed after every sign, successful or not, so the next
            // update starts a fresh hash.
            releaseResources();
        }
    }

    protected final void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        throw new InvalidKeyException("Signature verification through CAPI is not supported");
    }

    /**
     * Adds the given byte to the message digest.
     * 
     * @param value Byte value to add to digest.
     * 
     * @exception SignatureException A CAPI error occurred while adding to the digest.
     */
    protected void engineUpdate(byte value) throws SignatureException {
        // initHash opens a new hash if a previous sign closed it, so data after a sign is not
        // mixed into the old hash.
        com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();

        try { 
            initHash(); 
        } catch (CapiException e) { 
            throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage()); 
        }

        capiDigest.update(value);
    }

    /**
     * Adds the given bytes to the message digest.
     * 
     * @param data Bytes to add to digest.
     * @param offset Offset of the first byte to add.
     * @param len Number of bytes to add.
     * 
     * @exception SignatureException A CAPI error occurred while adding to the digest.
     */
    protected void engineUpdate(byte[] data, int offset, int len) throws SignatureException {
        com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();

        try { 
            initHash(); 
        }
        catch(CapiException e) { 
            throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage()); 
        }

        capiDigest.update(data, offset, len);
    }

    /**
     * Not supported, throws exception.
     * 
     * @param signature Signed message to verify.
     * 
     * @exception SignatureException Always thrown; signature verification through CAPI is unsupported.
     */
    protected final boolean engineVerify(byte[] signature) throws SignatureException {
        throw new SignatureException("Signature verification is not supported");
    }

    /**
     * Returns the stored array itself, not a copy; it is null before the first sign.
     */
    public final byte[] getDigest() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return hashValue;
    }

    /**
     * Sets up CAPI objects required for hashing.
     * 
     * @exception CapiException A CAPI error occurred while initializing CAPI objects.
     */
    void initHash() throws CapiException {
        // Does nothing while a hash is already open.
        if(hashInitialized) return;

        // keyProvInfo is set only for a dummy key. This reopens its provider and key after
        // releaseResources has closed them.
        if(keyProvInfo != null && cryptKey == null) {
            cryptProvider = CryptProvider.getInstance(keyProvInfo.getContainerName(),
                                                      keyProvInfo.getProviderName(),
                                                      keyProvInfo.getProviderType(),
                                                      keyProvInfo.getFlags());

            cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);
            capiPrivateKey = (CapiDsaPrivateKey)CapiPrivateKey.getInstance(cryptKey);
        }

        capiDigest.createCapiHash(capiPrivateKey.getCryptProvider());

        hashInitialized = true;
    }

    /**
     * Releases CAPI objects.
     */
    void releaseResources() {
        // The digest object is kept for reuse. The key and provider are set to null so initHash
        // reopens them.
        if(capiDigest != null) { 
            capiDigest.closeHash(); 
        }

        if(cryptKey != null) {
            cryptKey.close();
            cryptKey = null;
        }

        if(cryptProvider != null) {
            cryptProvider.close();
            cryptProvider = null;
        }

        hashInitialized = false;
    }
}
