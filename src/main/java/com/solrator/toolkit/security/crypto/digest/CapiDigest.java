package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.CryptHash;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.MessageDigest;

/**
 * <p>
 * An abstract class for message digest implementations that use a hashing algorithm in the Microsoft CryptoAPI (CAPI).
 * </p>
 *
 */
public abstract class CapiDigest extends MessageDigest
{
    /**
     * The native hash handle. It stays null until createCapiHash runs, so an update, digest or
     * reset before then fails.
     */
    private CryptHash hash;
    private HashAlgorithms algorithm;
    /**
     * Set once a digest value has been read. The next update then recreates the CAPI hash instead
     * of feeding more data into the spent handle.
     */
    private boolean needsReset;


    /**
     * Standard constructor usually called by subclasses.
     * @param algName The name of the hashing algorithm (e.g. "SHA1").
     * @param algorithm The {@link HashAlgorithms HashAlgorithms} Object describing the hashing algorithm.
     */
    CapiDigest(String algName, HashAlgorithms algorithm)
    {
        super(algName);
        this.algorithm = algorithm;
    }

    /**
     * Returns the underlying CAPI hashing object.
     * @return The underlying Microsoft CryptoAPI hashing object.
     */
    public final CryptHash getHash()
    {
        // Gives callers direct access to the native handle, for example to set or sign a hash
        // value. It is guarded by the same check as digest output.
        SecurityEngine.assertCryptoOperationsAllowed();
        return hash;
    }

    /**
     * Call to dispose of the CAPI hashing object.
     */
    public void closeHash()
    {
        try
        {
            // Null when no hash was ever created. After closing, the reference is kept and is
            // replaced by the next createCapiHash.
            if (hash != null)
                hash.close();
        }
        finally
        {
        }
    }

    /**
     * Call to create the underlying CAPI hashing object using the given {@link CryptProvider CryptProvider}.
     * @param provider A CAPI cryptographic service provider with which to sign.
     * @throws CapiException if the hashing algorithm is not supported or the creation of the underlying CAPI hashing object fails.
     */
    public void createCapiHash(CryptProvider provider) throws CapiException
    {
        try
        {
            // Only these algorithm identifiers are accepted. Anything else fails before any native
            // object is created.
            if (algorithm != HashAlgorithms.CALG_SHA1 &&
                algorithm != HashAlgorithms.CALG_SHA_256 &&
                algorithm != HashAlgorithms.CALG_SHA_384 &&
                algorithm != HashAlgorithms.CALG_SHA_512 &&
                algorithm != HashAlgorithms.CALG_MD5 &&
                algorithm != HashAlgorithms.CALG_SSL3_SHAMD5)
                throw new CapiException("This implementation only supports SHA1, SHA 256, SHA 384, SHA 512 and MD5 hashes with CAPI");
            hash = CryptHash.getHashInstance(provider, algorithm);
        }
        finally
        {
        }
    }

    /**
     * Implementation of the <code>MessageDigestSpi#engineUpdate(byte)</code> method in order to update the underlying CAPI hashing object.
     * @param input The input data to hash.
     * @throws SecurityException If updating the underlying CAPI hashing object fails.
     */
    protected void engineUpdate(byte input)
    {
        resetIfNeeded();
        try
        {
            // The CAPI update takes an array, so the single byte is wrapped in a one-element
            // array.
            hash.update((new byte[] { input }), 0, 1);
        }
        catch (CapiException e)
        {
            throw new SecurityException("Failed to update message digest", e);
        }
    }

    /**
     * Implementation of the <code>MessageDigestSpi#engineUpdate(byte,int,int)</code> method in order to update the underlying CAPI hashing object.
     * @param input The input data to hash.
     * @param inputOffset The offset of the input data that should be included.
     * @param length The length of the data that should be included.
     * @throws SecurityException If updating the underlying CAPI hashing object fails.
     */
    protected void engineUpdate(byte[] input, int inputOffset, int length)
    {
        resetIfNeeded();
        try
        {
            hash.update(input, inputOffset, length);
        }
        catch (CapiException e)
        {
            throw new SecurityException("Failed to update message digest", e);
        }
    }

    /**
     * Implementation of the <code>MessageDigestSpi#engineDigest()</code> method in order to retrieve the hash value from the underlying CAPI hashing object.
     * @return The resulting hash value.
     */
    protected byte[] engineDigest()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        resetIfNeeded();

        byte[] hashValue = null;
        try
        {
            hashValue = hash.getHashValue();
        }
        catch (CapiException e)
        {
            throw new SecurityException("Failed to retrieve message digest", e);
        }

        // Marks the handle as spent, so the next update or digest starts a fresh hash, as MessageDigest
        // expects after digest().
        needsReset = true;

        return hashValue;
    }

    /**
     * Implementation of the <code>MessageDigestSpi#engineReset()</code> method in order to reset the underlying CAPI hashing object.
     */
    protected void engineReset()
    {
        // The provider must be read before closing, because the replacement hash is created on the
        // same provider.
        CryptProvider provider = hash.getProvider();
        hash.close();
        try
        {
            createCapiHash(provider);
        }
        catch (CapiException e)
        {
            throw new SecurityException("Could not reset digest", e);
        }
        needsReset = false;
    }

    private void resetIfNeeded()
    {
        try {
        if (needsReset)
            engineReset();
        }
        finally
        {
        }
    }

    /**
     * Implementation of the <code>MessageDigestSpi#engineGetDigestLength()</code> method in order to retrieve the length of the hash value in bytes from the underlying CAPI hashing object.
     * @return The length of the hash value in bytes.
     */
    protected final int engineGetDigestLength()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The length comes from the native hash, so createCapiHash must have run first.
        return hash.getHashSize();
    }

}
