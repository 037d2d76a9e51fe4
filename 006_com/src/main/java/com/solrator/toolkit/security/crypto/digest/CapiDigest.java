/*
 * Adapts a native CryptHash to the JCA MessageDigest interface, with the CAPI algorithm fixed at
 * construction. The hash field stays null until createCapiHash is given a provider, so that call
 * must come before any update, digest, reset or length query. Each digest reads the native value
 * and then swaps in a fresh hash from the same provider. CapiException failures are rethrown as
 * unchecked SecurityException because the DigestSpi methods cannot declare checked exceptions.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.CryptHash;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.MessageDigest;

public abstract class CapiDigest extends MessageDigest {

    private CryptHash hash;
    private HashAlgorithms algorithm;

    protected CapiDigest(String algorithm, HashAlgorithms capiAlg) {
        super(algorithm);
        this.algorithm = capiAlg;
    }

    public final CryptHash getHash() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return hash;
    }
    
    public void closeHash() {
        if(hash != null) {
            hash.close();
        }
    }
    
    /**
     * Rejects any algorithm but CALG_SHA1, CALG_MD5 or CALG_SSL3_SHAMD5 before opening a native
     * hash. The new hash is assigned without closing an earlier one, so engineReset closes first.
     */
    public void createCapiHash(CryptProvider provider) throws CapiException {
        if (algorithm != HashAlgorithms.CALG_SHA1 && algorithm != HashAlgorithms.CALG_MD5
                && algorithm != HashAlgorithms.CALG_SSL3_SHAMD5) {
            throw new CapiException("This implementation only supports SHA1 and MD5 hashes with CAPI");
        }
        hash = CryptHash.getHashInstance(provider, algorithm);
    }
    
    // Methods overriding java.security.DigestSpi

    @Override
    protected void engineUpdate(byte input) {
        SecurityEngine.assertCryptoOperationsAllowed();
        try {
            byte[] b = new byte[1];
            b[0] = input;
            hash.update(b, 0, 1);
        } catch (CapiException e) {
            throw new SecurityException("Failed to update message digest: " + e.toString());
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int length) {
        SecurityEngine.assertCryptoOperationsAllowed();
        try {
            hash.update(input, offset, length);
        } catch (CapiException e) {
            throw new SecurityException("Failed to update message digest: " + e.toString());
        }

    }

    @Override
    protected byte[] engineDigest() {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] digest = null;
        byte[] hashValue = null;
        try {
            hashValue = hash.getHashValue();
        } catch (CapiException e) {
            throw new SecurityException("Failed to retrieve message digest: " + e.toString());
        }
        digest = hashValue;
        // The reset runs after the value is read, so the returned bytes come from the finished
        // hash while the object moves on to a new one.
        engineReset();
        return digest;
    }

    @Override
    protected void engineReset() {
        // The provider is read before close so the replacement hash opens on that provider.
        CryptProvider provider = hash.getProvider();
        hash.close();
        try {
            createCapiHash(provider);
        } catch (CapiException e) {
            throw new SecurityException("Could not reset digest: " + e.toString());
        }
    }

    @Override
    protected final int engineGetDigestLength() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return this.hash.getHashSize();
    }
}
