/*
 * Implements signing through a CAPI key: at sign init the private key becomes a CapiPrivateKey.
 * Data to be signed is either hashed by a CapiDigest or arrives as a ready-made digest, buffered
 * up to the algorithm's digest length. configureDigestAlg, which DigitalSignature calls after each
 * init, creates the digest object and sets the mode, so it must run before update or sign.
 * engineSign opens the CAPI hash on the key's provider if needed and loads or finalizes the hash
 * value. It records that value as the digest, has the subclass sign, then releases the hash, key
 * and provider handles whatever the outcome. Verification is always refused.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public abstract class DigitalSignatureWithCapiDigestImpl extends DigitalSignatureImpl
{
    /**
     * Set once createCapiHash succeeds; cleared by releaseResources so the next update or sign
     * opens a fresh hash.
     */
    private boolean hashInitialized;

    /**
     * Key whose provider hosts the hash; set by engineCheckKeyType at init, or by initHash when
     * reopening from keyProvInfo.
     */
    private CapiPrivateKey capiKey;

    /**
     * Opened only on the CapiDummyPrivateKey path; closed and nulled by releaseResources.
     */
    private CryptProvider cryptProvider;
    private CryptKey cryptKey;
    /**
     * Non-null only for a CapiDummyPrivateKey; lets initHash reopen provider and key after an
     * earlier sign released them.
     */
    private CryptKeyProvInfo keyProvInfo;

    /**
     * Created by configureDigestAlg; releaseResources closes its hash but keeps the object for
     * reuse.
     */
    private CapiDigest digest;
    /**
     * True: update data is message data hashed in CAPI. False: update data is a precomputed digest
     * collected in buffer.
     */
    private boolean capiDigest;

    private int digestLength;
    private int bufferedLength;
    /**
     * Holds a precomputed digest of exactly digestLength bytes; after a CAPI-mode sign it refers
     * to the returned hash value.
     */
    private byte[] buffer;
    /**
     * Digest of the last signature; nulled by init and by every update.
     */
    private byte[] digestResult;



    /**
     * setDigestAlgInfo rejects null before the length is read; SHA1 gives a 20-byte buffer.
     */
    protected DigitalSignatureWithCapiDigestImpl(DigestAlgorithmInfo digestAlgInfo)
    {
        setDigestAlgInfo(digestAlgInfo);
        digestLength = digestAlgInfo.getDigestLength();
        buffer = new byte[digestLength];
    }



    protected final void configureDigestAlg(boolean capiDigest)
    {
        String capiDigestAlgName = getDigestAlgInfo().getCapiName();
        // MD2, SHA256, SHA384 and SHA512 carry no CAPI name, so pairing them with this class fails
        // here, right after init.
        if(capiDigestAlgName == null)
        {
            throw new RuntimeException("LOGIC ERROR: The message digest algorithm '"
                + getDigestAlgInfo().getJcaName() + "' is not supported in MS-CAPI");
        }

        try
        {
            digest = (CapiDigest) SecureUtils.getEntrustMessageDigest(capiDigestAlgName);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: " +
                "An implementation for a supported message digest algorithm could not be found: " + e);
        }
        catch(ClassCastException e)
        {
            throw new SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: " +
                "Expecting a MS-CAPI message digest instance: " + e);
        }

        // Stored only after the digest object is obtained, so a failure leaves the earlier mode in
        // place.
        this.capiDigest = capiDigest;
    }



    protected final AlgorithmID getDigestAlgId()
    {
        return getDigestAlgInfo().getAlgId();
    }



    protected final byte[] getDigest()
    {
        // Returns a copy, so callers cannot change the stored digest.
        return digestResult == null ? null : (byte[]) digestResult.clone();
    }



    protected final void engineInitSign(PrivateKey privateKey, AlgorithmParameterSpec params)
        throws InvalidKeyException
    {
        // Closes handles left by a previous init and drops any partly buffered digest before the
        // new key is used.
        releaseResources();
        keyProvInfo = null;
        digestResult = null;
        bufferedLength = 0;

        if (privateKey instanceof CapiDummyPrivateKey)
        {
            // A dummy key carries only provider details; the real provider and signature key are
            // opened and wrapped here.
            keyProvInfo = ((CapiDummyPrivateKey) privateKey).getCryptKeyProvInfo();
            try
            {
                cryptProvider = CryptProvider.getInstance(
                    keyProvInfo.getContainerName(),
                    keyProvInfo.getProviderName(),
                    keyProvInfo.getProviderType(),
                    keyProvInfo.getFlags());

                cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);
                privateKey = CapiPrivateKey.getInstance(cryptKey);
            }
            catch(CapiException e)
            {
                // Closes whatever was opened before the failure, so a failed init leaks no handle.
                releaseResources();
                throw new InvalidKeyException("Could not retrieve key information from CAPI: " + e.getMessage());
            }
        }

        try
        {
            // The subclass accepts or rejects the key type and returns the CapiPrivateKey whose
            // provider later hosts the hash.
            capiKey = engineCheckKeyType(privateKey);
        }
        catch(InvalidKeyException e)
        {
            releaseResources();
            throw e;
        }
    }

    protected abstract CapiPrivateKey engineCheckKeyType(PrivateKey privateKey)
        throws InvalidKeyException;


    
    /**
     * The Entrust digital signature engines do NOT support initialization for verification since we do not support signature verification through MS-CAPI.
     * We will reject any attempts to initialize an engine for verification.
     **/
    protected final void engineInitVerify(PublicKey publicKey, AlgorithmParameterSpec params)
        throws InvalidKeyException
    {
        throw new InvalidKeyException("Signature verification through MS-CAPI is not supported");
    }



    protected final void engineUpdate(byte b)
        throws SignatureException
    {
        // Any new input makes the last signature's digest stale.
        digestResult = null;

        if(capiDigest)
        {
            try
            {
                // The first update after init or a sign opens the hash; later updates reuse it.
                initHash();
            }
            catch (CapiException e)
            {
                throw new SignatureException("Initialization of hashing object in MS-CAPI failed: " + e.getMessage());
            }

            digest.update(b);
        }
        else
        {
            // Precomputed mode takes at most digestLength bytes: with SHA1 the 21st byte is
            // rejected.
            if(bufferedLength >= digestLength)
            {
                digestResult = null;
                throw new SignatureException("The digest value passed in for processing exceeds the digest length of this digital signature algorithm; digest length = " + digestLength);
            }
    
            buffer[bufferedLength++] = b;
        }
    }


	protected final void engineUpdate(byte[] b, int off, int len)
        throws SignatureException
    {
        digestResult = null;

        if(capiDigest)
        {
            try
            {
                initHash();
            }
            catch(CapiException e)
            {
                throw new SignatureException("Initialization of hashing object in MS-CAPI failed: " + e.getMessage());
            }

            digest.update(b, off, len);
        }
        else
        {
            // E.g. 16 bytes buffered, len 5, SHA1's 20: 21 > 20 is rejected and nothing is copied.
            if(bufferedLength + len > digestLength)
            {
                digestResult = null;
                throw new SignatureException("The digest value passed in for processing exceeds the digest length of this digital signature algorithm; Digest Length = " + digestLength);
            }
    
            System.arraycopy(b, off, buffer, bufferedLength, len);
            bufferedLength += len;
        }
    }



    protected final byte[] engineSign()
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        try
        {
            // Called here too, so a sign with no prior update still has a hash; precomputed mode
            // needs one to set the value into.
            initHash();
        }
        catch(CapiException e)
        {
            throw new SignatureException("Initialization of hashing object in MS-CAPI failed: " + e.getMessage());
        }

        try
            {
            if(capiDigest)
            {
                // Finalizes the CAPI hash; the value becomes both buffer and digestResult.
                buffer = engineDigestUsingCapiDigest(digest);
            }
            else
            {
                // The precomputed digest must be exactly the algorithm's length: 16 bytes for SHA1
                // fails with 20 required.
                if(bufferedLength != digestLength)
                    throw new SignatureException("The digest value passed in for processing is not of the appropriate length for this digital signature algorithm; Required Digest Length = " + digestLength + ", Passed-in Digest Length = " + bufferedLength);
                // Loads the caller's digest into the CAPI hash instead of hashing any data.
                digest.getHash().setHashValue(buffer);
            }

            // digestResult shares buffer's array; updates null digestResult before writing into
            // buffer, and getDigest hands out a copy.
            digestResult = buffer;
            // Starts the next signature with an empty buffer.
            bufferedLength = 0;
    
            return engineSignUsingCapiDigest(digest);
        }
        catch(CapiException e)
        {
            throw new SignatureException("An error occurred in MS-CAPI while attempting to sign: " + e.toString());
        }
        finally
        {
            // Runs on success and failure alike; the next sign reopens what it needs through
            // initHash and keyProvInfo.
            releaseResources();
        }
    }

    

    protected final int engineSign(byte[] output, int offset, int len)
        throws SignatureException
    {
        // Signs first, so the hash and handles are used up even when output then proves too small.
        byte[] b = engineSign();
        // The whole signature is written, so len must be at least b.length. output needs b.length bytes from
        // offset, or arraycopy throws IndexOutOfBoundsException.
        if(len < b.length)
            throw new SignatureException("The output length is smaller than the signature length; Signature Length = " + b.length + ", Output Length = " + len);
        System.arraycopy(b, 0, output, offset, b.length);
        return b.length;
    }



    protected byte[] engineDigestUsingCapiDigest(CapiDigest digest)
        throws CapiException
    {
         // Default uses the CAPI hash's final value; subclasses may override how the digest is
         // obtained.
         return digest.getHash().getHashValue();
    }

    

    /**
     * The subclass produces the signature from the prepared CAPI hash.
     */
    protected abstract byte[] engineSignUsingCapiDigest(CapiDigest digest)
        throws CapiException;



    /**
     * The Entrust digital signature engines do NOT support signature verification through MS-CAPI.
     * Any attempt to use this method will result in an exception being thrown.
     **/
    protected final boolean engineVerify(byte[] signature) 
        throws SignatureException
    {
        throw new SignatureException("Signature verification is not supported through MS-CAPI");
    }


    
    /**
     * The Entrust digital signature engines do NOT support signature verification through MS-CAPI.
     * Any attempt to use this method will result in an exception being thrown.
     **/
    protected final boolean engineVerify(byte[] signature, int offset, int len) 
        throws SignatureException
    {
        throw new SignatureException("Signature verification is not supported through MS-CAPI");
    }



    private void initHash()
        throws CapiException
    {
        if(hashInitialized == false)
        {
            // Only the dummy-key path reopens after a release; other keys keep capiKey and use its
            // own provider.
            if((keyProvInfo != null) && (cryptKey == null))
            {
                try
                {
                    cryptProvider = CryptProvider.getInstance(
                        keyProvInfo.getContainerName(),
                        keyProvInfo.getProviderName(),
                        keyProvInfo.getProviderType(),
                        keyProvInfo.getFlags());

                    cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);
                    capiKey = (CapiRsaPrivateKey) CapiPrivateKey.getInstance(cryptKey);
                }
                catch(CapiException e)
                {
                    releaseResources();
                    throw e;
                }
            }

            // The hash lives on the signing key's provider, so the subclass signs within the same
            // provider.
            digest.createCapiHash(capiKey.getCryptProvider());
            hashInitialized = true;
        }
    }



    private void releaseResources()
    {
        // Closes the hash but keeps the digest object, which configureDigestAlg set and later
        // signs reuse.
        if(digest != null)
            digest.closeHash();

        if(cryptKey != null)
        {
            cryptKey.close();
            cryptKey = null;
        }

        if(cryptProvider != null)
        {
            cryptProvider.close();
            cryptProvider = null;
        }

        // Forces the next initHash to open a new hash.
        hashInitialized = false;
    }
}
