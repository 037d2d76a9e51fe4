/*
 * Produces DSA signatures with a private key held in Microsoft CryptoAPI: message bytes stream
 * into a CAPI hash made on the key's provider, and CAPI signs that hash. engineInitSign resolves
 * the key and obtains the SHA1CAPI digest, and initHash lazily creates the hash whenever none is
 * live. engineSign reads the hash value, gets the signed hash and passes its two 20-byte halves to
 * the inherited RStoASN1. Handles are closed after each signing, so one init can serve several
 * signings; verification always fails.
 */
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
import com.solrator.toolkit.security.provider.EntrustDSA;
import com.solrator.toolkit.util.SecureUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public class DsaCapi extends EntrustDSA
{
    /**
     * Cleared by releaseResources; while true, initHash returns without creating a new hash.
     */
    boolean hashInitialized;
    CapiDsaPrivateKey dsaKey;
    CryptProvider provider;
    CryptKey cryptKey;
    CapiDigest digest;
    /**
     * Set only for a CapiDummyPrivateKey; lets initHash reopen provider and key after they were
     * closed.
     */
    CryptKeyProvInfo keyProvInfo;

    byte[] digestValue;

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
    {
        // Closes handles from an earlier init before new ones are opened.
        releaseResources();
        keyProvInfo = null;
        if (privateKey instanceof CapiDummyPrivateKey)
        {
            keyProvInfo = ((CapiDummyPrivateKey)privateKey).getCryptKeyProvInfo();
            try
            {
                provider = CryptProvider.getInstance(keyProvInfo.getContainerName(), keyProvInfo.getProviderName(), keyProvInfo.getProviderType(), keyProvInfo.getFlags());
                cryptKey = CryptKey.getInstance(provider, KeySpec.AT_SIGNATURE);
                privateKey = CapiPrivateKey.getInstance(cryptKey);
            }
            catch (CapiException e)
            {
                releaseResources();
                throw new InvalidKeyException("Could not retrieve key information from CAPI: " + e.getMessage());
            }
        }

        // After a dummy key is resolved, only a CAPI DSA key is accepted; anything else closes the
        // handles and fails.
        if (privateKey instanceof CapiDsaPrivateKey)
        {
            dsaKey = (CapiDsaPrivateKey)privateKey;
        }
        else
        {
            releaseResources();
            throw new InvalidKeyException("Private key is not a CAPI DSA key");
        }

        try
        {
            digest = (CapiDigest)SecureUtils.getEntrustMessageDigest("SHA1CAPI");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: An implementation for a supported message digest algorithm could not be found: " + e.toString());
        }
        catch (ClassCastException e)
        {
            throw new SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: Expecting a MS-CAPI message digest instance: " + e.toString());
        }
        finally
        {
            // This also closes the provider and key opened above for a dummy key, and initHash
            // below reopens them from keyProvInfo because cryptKey is null again. For other keys,
            // no provider or key handles are open here.
            releaseResources();
        }

        try
        {
            // The hash is created now, so a failure on this key shows up as InvalidKeyException at
            // init rather than at the first update.
            initHash();
        }
        catch (CapiException e)
        {
            releaseResources();
            throw new InvalidKeyException("Unable to get message digest for given private key: " + e.getMessage());
        }
    }

    protected byte[] engineSign() throws SignatureException
    {
        try
        {
            initHash();
        }
        catch (CapiException e)
        {
            throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage());
        }

        try
        {
            // The hash value is kept for getDigest before CAPI signs the same hash.
            digestValue = digest.getHash().getHashValue();
            byte[] signature = digest.getHash().getSignedHash();
            // Any length other than 40 bytes fails. Bytes 20 to 39 become r and bytes 0 to 19
            // become s, each read as an unsigned number.
            if (signature.length != 40)
                throw new SignatureException("Signed data returned from CAPI device has incorrect length");
            byte[] r = new byte[20];
            System.arraycopy(signature, 20, r, 0, 20);
            byte[] s = new byte[20];
            System.arraycopy(signature, 0, s, 0, 20);

            return RStoASN1(new BigInteger(1, r), new BigInteger(1, s));
        }
        catch (CapiException e)
        {
            throw new SignatureException("Could not sign message digest: " + e.toString());
        }
        finally
        {
            // Closes hash, key and provider even on failure. The next update calls initHash, which
            // creates a fresh hash and, for a dummy key, reopens the handles.
            releaseResources();
        }
    }

    protected final void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        throw new InvalidKeyException("Signature verification through CAPI is not supported");
    }

    /**
     * The hash is created on first use after init or after a signing, then the byte goes into it.
     */
    protected void engineUpdate(byte input) throws SignatureException
    {
        try
        {
            initHash();
        }
        catch (CapiException e)
        {
            throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage());
        }
        digest.update(input);
    }

    /**
     * Same lazy hash creation as the single-byte update, then the slice is hashed.
     */
    protected void engineUpdate(byte[] input, int offset, int length) throws SignatureException
    {
        try
        {
            initHash();
        }
        catch (CapiException e)
        {
            throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage());
        }
        digest.update(input, offset, length);
    }

    protected final boolean engineVerify(byte[] signature) throws SignatureException
    {
        throw new SignatureException("Signature verification is not supported");
    }

    /**
     * Null until the first signing; afterwards it holds the hash value read by the last
     * engineSign.
     */
    public final byte[] getDigest()
    {
        return digestValue;
    }

    /**
     * Returns at once if a hash is live. Otherwise it reopens a dummy key's provider and key when
     * they were closed, then builds the hash on dsaKey's provider, which needs a successful
     * engineInitSign first.
     */
    void initHash() throws CapiException
    {
        try
        {
        if (hashInitialized)
            return;
        if (keyProvInfo != null)
        {
            if (cryptKey == null)
            {
                provider = CryptProvider.getInstance(keyProvInfo.getContainerName(), keyProvInfo.getProviderName(), keyProvInfo.getProviderType(), keyProvInfo.getFlags());
                cryptKey = CryptKey.getInstance(provider, KeySpec.AT_SIGNATURE);
                dsaKey = (CapiDsaPrivateKey)CapiPrivateKey.getInstance(cryptKey);
            }
        }
        digest.createCapiHash(dsaKey.getCryptProvider());
        hashInitialized = true;
        }
        finally
        {
        }
    }

    /**
     * Closes hash, then key, then provider. digest and dsaKey stay set so the next initHash can
     * rebuild from them.
     */
    void releaseResources()
    {
        try {
        if (digest != null)
        {
            digest.closeHash();
        }
        }
        finally
        {
        }

        try {
        if (cryptKey != null)
        {
            cryptKey.close();
            cryptKey = null;
        }
        }
        finally
        {
        }
        try {
        if (provider != null)
        {
            provider.close();
            provider = null;
        }
        }
        finally
        {
        }
        hashInitialized = false;
    }
}
