/*
 * Signs data with a private key held in Microsoft CryptoAPI, either by streaming message bytes
 * into a CAPI hash or by collecting an already computed digest value and loading it into a CAPI
 * hash object. configureDigestAlg picks the mode before use: its flag either selects a CAPI digest
 * for the message algorithm or allocates a byte buffer, and engineUpdate and engineSign branch on
 * whether that buffer is null. engineInitSign opens the key, initHash lazily creates the hash on
 * the key's provider, and every engineSign ends by closing hash, key and provider through
 * releaseResources. Subclasses check the key type and turn the prepared hash into a signature;
 * verification always fails.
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

public abstract class DigitalSignatureWithCapiDigestImpl extends DigitalSignatureImpl
{
    /**
     * True once initHash has created a CAPI hash for the current signing; releaseResources clears
     * it so the next update or sign builds a new one.
     */
    private boolean hashInitialized;
    private CapiPrivateKey signingKey;
    /**
     * Provider and key handles opened from a dummy key's container info; releaseResources closes
     * both and sets them to null.
     */
    private CryptProvider provider;
    private CryptKey cryptKey;
    /**
     * Non-null only when the current key was a CapiDummyPrivateKey; initHash uses it to reopen
     * provider and key after a signing has closed them, so one init can serve several signings.
     */
    private CryptKeyProvInfo keyProvInfo;
    private CapiDigest digest;  // Used in CAPI signature creation only
    /**
     * Count of valid bytes in buffer; the array itself may be larger because growth
     * over-allocates.
     */
    private int bufferLength;
    private byte[] buffer;
    /**
     * Digest of the last signing, cleared by init and by each update so getDigest never reports a
     * value for data that changed since.
     */
    private byte[] digestValue;

    protected DigitalSignatureWithCapiDigestImpl(DigestAlgorithmInfo digestAlgInfo)
    {
        setDigestAlgInfo(digestAlgInfo);
    }

    /**
     * Precondition for update and sign: digest or buffer must be set here first. With the flag
     * true, the digest for getDigestAlgInfo is selected and no buffer is made. With it false, a
     * 20-byte buffer is allocated if none exists; that is only a starting size, and it grows as
     * bytes arrive.
     */
    protected final void configureDigestAlg(boolean buffered)
    {
        try {
        if (buffered)
            selectDigest(getDigestAlgInfo());
        else
        if (buffer == null)
            buffer = new byte[20];
        }
        finally
        {
        }
    }

    /**
     * Fails with EntrustLogicError when the algorithm has no CAPI name. A missing or non-CAPI
     * digest implementation is mapped to security exceptions, so digest is a CapiDigest after a
     * normal return.
     */
    private void selectDigest(DigestAlgorithmInfo digestAlgInfo)
    {
        String digestName;
        try {
        digestName = digestAlgInfo.getCapiDigestName();
        if (digestName == null) throw new EntrustLogicError("The message digest algorithm '" + getDigestAlgInfo().getAlgorithmName() + "' is not supported in MS-CAPI");
        }
        finally
        {
        }
        try
        {
            digest = (CapiDigest)SecureUtils.getEntrustMessageDigest(digestName);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new EntrustProviderTamperedException("MessageDigest", e);
        }
        catch (ClassCastException e)
        {
            throw new SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: Expecting a MS-CAPI message digest instance", e);
        }
    }

    /**
     * Returns a copy, so callers cannot alter the stored value; null before any signing and after
     * any update or new init.
     */
    protected final byte[] getDigest()
    {
        return digestValue == null ? null : (byte[])digestValue.clone();
    }

    /**
     * params is not used. Handles from a previous init are closed first, and the collected buffer
     * length is reset so leftover bytes are not signed with the new key.
     */
    protected final void engineInitSign(PrivateKey privateKey, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        releaseResources();
        keyProvInfo = null;
        digestValue = null;
        bufferLength = 0;
        // A dummy key only names a CAPI container; the real signature key is opened from it and
        // replaces privateKey before the type check.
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
                // Closes whatever of provider and key was opened before the failure.
                releaseResources();
                throw new InvalidKeyException("Could not retrieve key information from CAPI", e);
            }
        }
        try
        {
            // The subclass decides whether the key suits its algorithm; on rejection the handles
            // opened above are closed.
            signingKey = engineCheckKeyType(privateKey);
        }
        catch (InvalidKeyException e)
        {
            releaseResources();
            throw e;
        }
    }

    protected abstract CapiPrivateKey engineCheckKeyType(PrivateKey privateKey) throws InvalidKeyException;

    protected final void engineInitVerify(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        throw new InvalidKeyException("Signature verification through MS-CAPI is not supported");
    }

    protected final void engineUpdate(byte input) throws SignatureException
    {
        try {
        digestValue = null;
        // Hashing mode: the CAPI hash is created on first use, then the byte goes straight into
        // it.
        if (buffer == null)
        try
        {
            initHash();
            digest.update(input);
        }
        catch (CapiException e)
        {
            throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
        }
        else
        {
            // Buffer mode: when full, capacity doubles or grows to fit, whichever is larger, so a
            // full 20-byte buffer becomes 40 bytes. The old array is wiped before it is dropped so
            // the copied bytes do not linger.
            if (bufferLength + 1 > buffer.length)
            {
                byte[] newBuffer = new byte[Math.max(buffer.length << 1, bufferLength + 1)];
                System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
                SecureUtils.wipe(buffer);
                buffer = newBuffer;
                newBuffer = null;
            }
            buffer[bufferLength++] = input;
        }
        }
        finally
        {
        }
    }

    protected final void engineUpdate(byte[] input, int offset, int length) throws SignatureException
    {
        try {
        digestValue = null;
        if (buffer == null)
        try
        {
            initHash();
            digest.update(input, offset, length);
        }
        catch (CapiException e)
        {
            throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
        }
        else
        {
            // If the old array has more than 8 bytes of slack, the new one is sized exactly to
            // fit; otherwise it is the larger of double the used length and the needed length.
            // Example: an empty 20-byte buffer plus 32 bytes gives 32 bytes; 15 used of 20 plus 10
            // gives max(30, 25) = 30.
            if (bufferLength + length > buffer.length)
            {
                byte[] newBuffer = (buffer.length > bufferLength + 8) ? new byte[bufferLength + length] : new byte[Math.max(bufferLength << 1, bufferLength + length)];
                System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
                SecureUtils.wipe(buffer);
                buffer = newBuffer;
                newBuffer = null;
            }
            try
            {
                // A bad offset or length is reported as an internal logic error, and bufferLength
                // is only raised after a successful copy.
                System.arraycopy(input, offset, buffer, bufferLength, length);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                throw new EntrustLogicError(e);
            }
            bufferLength += length;
        }
        }
        finally
        {
        }
    }

    protected final byte[] engineSign() throws SignatureException
    {
        try
        {
            // Hashing mode: the digest value is read first. CapiDigest defers its reset to the
            // next update, so the CAPI hash handle still holds the finished hash when the subclass
            // signs it.
            if (buffer == null)
            {
                try
                {
                    initHash();
                }
                catch (CapiException e)
                {
                    throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
                }

                digestValue = digest.digest();
                return engineSignUsingCapiDigest(digest);
            }
            else
            {
                // Buffer mode: the array is trimmed to the collected bytes so its length
                // identifies the digest algorithm. For example, 32 collected bytes in a 40-byte
                // array become a 32-byte array and select SHA256.
                if (bufferLength != buffer.length)
                {
                    byte[] newBuffer = new byte[bufferLength];
                    System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
                    SecureUtils.wipe(buffer);
                    buffer = newBuffer;
                    newBuffer = null;
                }

                DigestAlgorithmInfo digestAlgInfo;
                // The digest length alone picks the hash algorithm; 36 bytes map to the combined
                // SSL3 SHA/MD5 hash, and any length not listed fails.
                switch (buffer.length)
                {
                    case 20:
                        digestAlgInfo = DigestAlgorithmInfo.SHA1;
                        break;
                    case 28:
                        digestAlgInfo = DigestAlgorithmInfo.SHA224;
                        break;
                    case 32:
                        digestAlgInfo = DigestAlgorithmInfo.SHA256;
                        break;
                    case 36:
                        digestAlgInfo = DigestAlgorithmInfo.SSL3_SHAMD5;
                        break;
                    case 48:
                        digestAlgInfo = DigestAlgorithmInfo.SHA384;
                        break;
                    case 64:
                        digestAlgInfo = DigestAlgorithmInfo.SHA512;
                        break;
                    default:
                        throw new SignatureException("The digest value passed in for processing is not of the appropriate length for this digital signature algorithm; Supported digest lengths: [20], Provided digest length: " + buffer.length);
                }

                // The digest chosen at configuration is replaced by one matching the length. A
                // fresh CAPI hash is then created on the key's provider so the given value can be
                // set into it instead of hashing data.
                selectDigest(digestAlgInfo);
                try
                {
                    initHash();
                }
                catch (CapiException e)
                {
                    throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
                }
                digest.getHash().setHashValue(buffer);
                // getDigest reports the input digest. The count is cleared so the next signing
                // starts with an empty buffer, while the trimmed array is kept for reuse.
                digestValue = buffer;
                bufferLength = 0;

                return engineSignUsingCapiDigest(digest);
            }
        }
        catch (CapiException e)
        {
            throw new SignatureException("An error occurred in MS-CAPI while attempting to sign", e);
        }
        finally
        {
            // Runs on success and failure alike, so hash, key and provider never outlive one
            // signing; a dummy key is reopened by initHash on the next use.
            releaseResources();
        }
    }

    /**
     * Only the output length is checked against the signature length; offset and array bounds are
     * left to arraycopy. Returns the number of bytes written.
     */
    protected final int engineSign(byte[] arrayOfByte, int offset, int length) throws SignatureException
    {
        byte[] signature = engineSign();
        if (length < signature.length)
            throw new SignatureException("The output length is smaller than the signature length; Signature Length = " + signature.length + ", Output Length = " + length);
        System.arraycopy(signature, 0, arrayOfByte, offset, signature.length);
        return signature.length;
    }

    protected abstract byte[] engineSignUsingCapiDigest(CapiDigest digest) throws CapiException;

    protected final boolean engineVerify(byte[] signature) throws SignatureException
    {
        throw new SignatureException("Signature verification is not supported through MS-CAPI");
    }

    protected final boolean engineVerify(byte[] signature, int pos, int length) throws SignatureException
    {
        throw new SignatureException("Signature verification is not supported through MS-CAPI");
    }

    /**
     * Does nothing once a hash exists for this signing. After releaseResources has closed a dummy
     * key's handles, they are reopened from keyProvInfo and signingKey is rebound to the reopened
     * key. The hash is then built on signingKey's provider, so engineInitSign must have set a key.
     */
    private void initHash() throws CapiException
    {
        try
        {
            if (hashInitialized) return;
            if (keyProvInfo != null)
            {
                if (cryptKey == null)
                {
                    provider = CryptProvider.getInstance(keyProvInfo.getContainerName(), keyProvInfo.getProviderName(), keyProvInfo.getProviderType(), keyProvInfo.getFlags());
                    cryptKey = CryptKey.getInstance(provider, KeySpec.AT_SIGNATURE);
                    signingKey = (CapiRsaPrivateKey)CapiPrivateKey.getInstance(cryptKey);
                }
            }
            digest.createCapiHash(signingKey.getCryptProvider());
            hashInitialized = true;
        }
        finally
        {
        }
    }

    /**
     * Closes the hash, then the key, then the provider that issued it. digest itself is kept, so
     * the hashing mode can build a new hash on it later.
     */
    private void releaseResources()
    {
        try {
        if (digest != null)
        digest.closeHash();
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
