/*
 * Signs data through MS-CAPI, either hashing the message with an MS-CAPI digest or taking a digest
 * value the caller already computed. configureDigestAlg picks the mode. In hashing mode,
 * capiDigest streams the updates into a CAPI hash object that initHash creates lazily on the key's
 * provider. Otherwise the bytes collect in buffer, and at signing time the buffer's length selects
 * the digest algorithm whose hash value is set directly. engineInitSign sets the key that initHash
 * depends on, each engineSign releases the hash, key and provider handles afterwards, and
 * verification always throws.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base class for all digital signature algorithm implementations that compute their
 * hash digest using MS-CAPI.
 */
public abstract class DigitalSignatureWithCapiDigestImpl extends DigitalSignatureImpl
{
    /**
     * True once capiDigest holds an open CAPI hash object; releaseHandles clears it so the next
     * initHash creates a fresh one.
     */
    private boolean hashCreated;

    /**
     * Key accepted by engineCheckKeyType; initHash creates the CAPI hash in this key's provider.
     */
    private CapiPrivateKey capiPrivateKey;

    private CryptProvider cryptProvider;
    private CryptKey cryptKey;
    /**
     * Set only for a CapiDummyPrivateKey; it lets initHash reopen the provider and key after
     * releaseHandles has nulled them following an earlier signature.
     */
    private CryptKeyProvInfo keyProvInfo;

    private CapiDigest capiDigest;
    /**
     * A non-null buffer means precomputed-digest mode; bufferedLength counts the valid leading
     * bytes, and the array's capacity may exceed it.
     */
    private int bufferedLength;
    private byte[] buffer;
    /**
     * Digest of the last signature; any update clears it, and getDigest hands out copies.
     */
    private byte[] digestValue;

    /**
     * Initializes the digital signature algorithm implementation, setting the
     * message digest to be used.
     *
     * @param digestAlgInfo the digest algorithm to use for the hashing/digesting for
     *        this digital signature algorithm.
     */
    protected DigitalSignatureWithCapiDigestImpl(DigestAlgorithmInfo digestAlgInfo)
    {
        // The digest info is only used when configureDigestAlg(true) asks for hashing.
        setDigestAlgInfo(digestAlgInfo);
    }

    protected final void configureDigestAlg(boolean hashValue)
    {
        // True means the data is hashed here; false means the caller supplies the digest value,
        // which is buffered.
        if (hashValue) {
            initCapiDigest(getDigestAlgInfo());
        }
        else {
            // Twenty bytes holds a SHA-1 digest without growing; an existing buffer is kept and
            // reused across signatures.
            if (this.buffer == null) { this.buffer = new byte[20]; }
        }
    }

    private void initCapiDigest(DigestAlgorithmInfo digestAlgInfo)
    {
        final String capiAlgName = digestAlgInfo.getCapiAlgName();
        // Only digests with an MS-CAPI name can be computed here; in DigestAlgorithmInfo, MD2 and
        // SHA224 have none.
        if (capiAlgName == null) {
            throw new EntrustLogicError(
                "The message digest algorithm '" + getDigestAlgInfo().getJcaAlgName() + "' is " +
                "not supported in MS-CAPI"
            );
        }
        try {
            this.capiDigest =
                (CapiDigest) SecureUtils.getEntrustMessageDigest(capiAlgName);
        }
        catch (NoSuchAlgorithmException e) {
            throw new EntrustProviderTamperedException("MessageDigest", e);
        }
        catch (ClassCastException e) {
            // A provider that returns some other MessageDigest type for an MS-CAPI name is
            // reported as tampered.
            throw new SecurityException(
                "The Entrust JCA/JCE cryptographic service provider has been " +
                "tampered with: Expecting a MS-CAPI message digest instance",
                e
            );
        }
    }

    protected final byte[] getDigest()
    {
        if (this.digestValue == null) { return null; }
        // Returns a copy so callers cannot alter the stored value, which in buffered mode is the
        // buffer array itself.
        return this.digestValue.clone();
    }

    /**
     * {@inheritDoc}
     */
    protected final void engineInitSign(PrivateKey key, AlgorithmParameterSpec params)
        throws InvalidKeyException
    {
        // Clears state left over from a previous signing before the new key is set.
        this.digestValue = null;
        this.bufferedLength = 0;
        releaseHandles();
        this.keyProvInfo = null;

        // A dummy key only carries the provider information; load the actual key from MS-CAPI
        if (key instanceof CapiDummyPrivateKey) {
            this.keyProvInfo = ((CapiDummyPrivateKey) key).getCryptKeyProvInfo();
            try {
                this.cryptProvider =
                    CryptProvider.getInstance(
                        keyProvInfo.getContainerName(), keyProvInfo.getProviderName(),
                        keyProvInfo.getProviderType()
                        , keyProvInfo.getFlags()
                    );
                // The container's signature key (AT_SIGNATURE) is the one loaded.
                this.cryptKey = CryptKey.getInstance(this.cryptProvider, KeySpec.AT_SIGNATURE);
                key = CapiPrivateKey.getInstance(this.cryptKey);
            }
            catch (CapiException e) {
                releaseHandles();
                throw new InvalidKeyException("Could not retrieve key information from CAPI", e);
            }
        }

        // On rejection, the handles opened for a dummy key are released before the exception is
        // rethrown.
        try { this.capiPrivateKey = engineCheckKeyType(key); } catch (InvalidKeyException e) {
            releaseHandles();
            throw e;
        }
    }

    protected abstract CapiPrivateKey engineCheckKeyType(PrivateKey key)
        throws InvalidKeyException;

    protected final void engineInitVerify(PublicKey key, AlgorithmParameterSpec params)
        throws InvalidKeyException
    {
        throw new InvalidKeyException("Signature verification through MS-CAPI is not supported");
    }

    protected final void engineUpdate(byte input)
        throws SignatureException
    {
        this.digestValue = null;
        // In hashing mode the CAPI hash is created on the first update, so engineInitSign must
        // already have set the key.
        if (this.buffer == null) {
            try { initHash(); } catch (CapiException e) {
                throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
            }
            this.capiDigest.update(input);
        }
        else {
            if (this.bufferedLength + 1 > this.buffer.length) {
                // Grows to at least twice the capacity; a full 20-byte buffer becomes 40.
                final byte[] newBuffer = new byte[Math.max(this.buffer.length << 1, this.bufferedLength + 1)];
                System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferedLength);
                SecureUtils.wipe(this.buffer);
                this.buffer = newBuffer;
            }

            this.buffer[this.bufferedLength++] = input;
        }
    }

    protected final void engineUpdate(byte[] input, int offset, int len)
        throws SignatureException
    {
        this.digestValue = null;
        if (this.buffer == null) {
            try { initHash(); } catch (CapiException e) {
                throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
            }
            this.capiDigest.update(input, offset, len);
        }
        else {
            if (this.bufferedLength + len > this.buffer.length) {
                final byte[] newBuffer;

                // With more than 8 spare bytes, the buffer grows to the exact size needed:
                // capacity 20 with 5 buffered and len 30 gives 35. Otherwise it doubles: capacity
                // 20 with 15 buffered and len 10 gives max(30, 25) = 30.
                if (this.buffer.length > this.bufferedLength + 8) {
                    newBuffer = new byte[this.bufferedLength + len];
                }
                else {
                    // Double the buffer, but never below the size needed for the new data
                    newBuffer = new byte[Math.max(this.bufferedLength << 1, this.bufferedLength + len)];
                }

                System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferedLength);
                SecureUtils.wipe(this.buffer);
                this.buffer = newBuffer;
            }

        // DigitalSignature's engineUpdate has already checked the bounds, so an out-of-range copy
        // here is treated as a logic error.
        try { System.arraycopy(input, offset, this.buffer, this.bufferedLength, len); } catch (ArrayIndexOutOfBoundsException e) {
                throw new EntrustLogicError(e);
            }
            this.bufferedLength += len;
        }
    }

    protected final byte[] engineSign()
        throws SignatureException
    {
        try {
            final byte[] signature;
            // Even when no update occurred, initHash still runs here, so an empty message gets
            // hashed.
            if (this.buffer == null) {
                try { initHash(); } catch (CapiException e) {
                    throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
                }
                this.digestValue = this.capiDigest.digest();
            }
            else {
                // Trims the array so its length equals the data length that the switch tests; 32
                // bytes held in a 40-byte buffer become a 32-byte array, which selects SHA256.
                if (this.bufferedLength != this.buffer.length) {
                    final byte[] newBuffer = new byte[this.bufferedLength];
                    System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferedLength);
                    SecureUtils.wipe(this.buffer);
                    this.buffer = newBuffer;
                }
                // The buffered data is a precomputed digest; select its algorithm by length
                final DigestAlgorithmInfo algInfo;
                switch (this.buffer.length)
                {
                    case 20: algInfo = DigestAlgorithmInfo.SHA1; break;
                    case 28: algInfo = DigestAlgorithmInfo.SHA224; break;
                    case 32: algInfo = DigestAlgorithmInfo.SHA256; break;
                    case 36: algInfo = DigestAlgorithmInfo.SSL3_SHAMD5; break;
                    case 48: algInfo = DigestAlgorithmInfo.SHA384; break;
                    case 64: algInfo = DigestAlgorithmInfo.SHA512; break;
                    default: throw new SignatureException(
                        "The digest value passed in for processing is not of the appropriate length for this digital signature algorithm; " +
                        "Supported digest lengths: [20], " +
                        "Provided digest length: " + this.buffer.length
                    );
                }
                // Replaces capiDigest with a digest for the detected algorithm before initHash
                // creates the hash object with it.
                initCapiDigest(algInfo);
                try { initHash(); } catch (CapiException e) {
                    throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
                }
                // The CAPI hash takes the caller's value directly instead of hashing data.
                this.capiDigest.getHash().setHashValue(this.buffer);
                // digestValue shares the buffer array; the next update nulls digestValue before it
                // overwrites the buffer.
                this.digestValue = this.buffer;
                this.bufferedLength = 0;
            }

            signature = engineSignUsingCapiDigest(this.capiDigest);

            return signature;
        }
        catch (CapiException e) {
            throw new SignatureException("An error occurred in MS-CAPI while attempting to sign", e);
        }
        finally {
            // Runs on success and on failure, so every signature needs new handles; for dummy
            // keys, initHash reopens them.
            releaseHandles();
        }
    }

    protected final int engineSign(byte[] outbuf, int offset, int len)
        throws SignatureException
    {
        // The signature is produced before the length check, so an output that is too small still
        // consumes the signing state and releases the handles.
        final byte[] signature = engineSign();
        if (len < signature.length) {
            throw new SignatureException("The output length is smaller than the signature length; Signature Length = " + signature.length + ", Output Length = " + len);
        }
        System.arraycopy(signature, 0, outbuf, offset, signature.length);
        return signature.length;
    }

    protected abstract byte[] engineSignUsingCapiDigest(CapiDigest capiDigest)
        throws CapiException;

    protected final boolean engineVerify(byte[] sigBytes)
        throws SignatureException
    {
        throw new SignatureException("Signature verification is not supported through MS-CAPI");
    }

    protected final boolean engineVerify(byte[] sigBytes, int offset, int length)
        throws SignatureException
    {
        throw new SignatureException("Signature verification is not supported through MS-CAPI");
    }

    private void initHash()
            throws CapiException
    {
        if (!this.hashCreated) {
            // cryptKey is null here only after an earlier releaseHandles; the first hash after
            // engineInitSign reuses the handles that it opened.
            if (this.keyProvInfo != null && this.cryptKey == null) {
                try {
                    this.cryptProvider =
                        CryptProvider.getInstance(keyProvInfo.getContainerName(), keyProvInfo.getProviderName(), keyProvInfo.getProviderType(), keyProvInfo.getFlags());
                    this.cryptKey = CryptKey.getInstance(this.cryptProvider, KeySpec.AT_SIGNATURE);
                    this.capiPrivateKey = (CapiRsaPrivateKey) CapiPrivateKey.getInstance(this.cryptKey);
                } catch (CapiException e) { releaseHandles(); throw e; }
            }
            // The hash is created in the same provider as the private key, so that key can sign
            // it.
            this.capiDigest.createCapiHash(this.capiPrivateKey.getCryptProvider());
            this.hashCreated = true;
        }
    }

    private void releaseHandles() {
        // The digest object is kept and only its hash handle is closed, so the next signature can
        // use it again without configureDigestAlg running again.
        if (this.capiDigest != null) { this.capiDigest.closeHash(); }
        if (this.cryptKey != null) { this.cryptKey.close(); this.cryptKey = null; }
        if (this.cryptProvider != null) { this.cryptProvider.close(); this.cryptProvider = null; }
        this.hashCreated = false;
    }
}
