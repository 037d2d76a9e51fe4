package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Signature engine that signs through MS-CAPI and never verifies. If useCapiDigest is set, the
 * message is hashed by a CAPI hash object. Otherwise the caller supplies a finished digest of
 * exactly digestLength bytes, which is handed to CAPI as the hash value.
 */
public abstract class DigitalSignatureWithCapiDigestImpl //
        extends DigitalSignatureImpl {

    /**
     * Set by configureDigestAlg and read by every update and sign call to pick the mode.
     */
    private boolean useCapiDigest;

    private CryptProvider cryptProvider;

    private CryptKey cryptKey;

    /**
     * Kept after signing so initCapiHash can reopen the container and key from it once
     * releaseCapiResources has closed them.
     */
    private CryptKeyProvInfo keyProvInfo;

    private CapiPrivateKey privateKey;

    /**
     * Count of valid bytes in buffer; only used when the caller supplies the digest.
     */
    private int bufferedLength;

    /**
     * Sized to digestLength here. In CAPI digest mode engineSign replaces it with the array
     * returned as the hash value.
     */
    private byte[] buffer;

    /**
     * Digest of the last sign. Any init or update clears it, so getDigest never reports a value
     * from an earlier operation.
     */
    private byte[] digestValue;

    private CapiDigest capiDigest;

    /**
     * Reset by releaseCapiResources, so the next update or sign creates a fresh hash object.
     */
    private boolean hashInitialized;

    private int digestLength;

    /**
     * The digest algorithm is fixed per instance, and the buffer is exactly one digest long, e.g.
     * 20 bytes for a 20-byte digest.
     */
    protected DigitalSignatureWithCapiDigestImpl(DigestAlgorithmInfo digestAlgInfo) {
        super();

        super.setDigestAlgInfo(digestAlgInfo);

        this.digestLength = digestAlgInfo.getDigestLength();

        this.buffer = new byte[this.digestLength];
    }

    /**
     * Must run before any update or sign in both modes, because those paths dereference capiDigest
     * unconditionally.
     */
    protected final void configureDigestAlg(boolean useCapiDigest) {
        DigestAlgorithmInfo digestAlgInfo = super.getDigestAlgInfo();

        // Get the MS-CAPI digest name for this algorithm
        String capiDigestName = digestAlgInfo.getCapiName();
        // Both modes need a CAPI hash object, so an algorithm with no CAPI name is a programming
        // error rather than a checked failure.
        if (null == capiDigestName) {
            String errorMessage = "LOGIC ERROR: The message digest algorithm '" //
                        + digestAlgInfo.getJcaName() //
                        + "' is not supported in MS-CAPI";
            throw new RuntimeException(errorMessage);
        }

        try {
            // Get an instance of the MS-CAPI implementation of the digest algorithm
            this.capiDigest = (CapiDigest) SecureUtils.getEntrustMessageDigest(capiDigestName);
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new java.lang.SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: An implementation for a supported message digest algorithm could not be found: " + ex.toString());
        } catch (java.lang.ClassCastException ex) {
            throw new java.lang.SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: Expecting a MS-CAPI message digest instance: " + ex.toString());
        }

        // Assigned last, so a failed lookup leaves the mode unchanged.
        this.useCapiDigest = useCapiDigest;
    }

    protected final AlgorithmID getDigestAlgId() {
        return (super.getDigestAlgInfo().getAlgorithmId());
    }

    /**
     * Returns a copy so callers cannot alter the stored value; null before the first sign and
     * after any update.
     */
    protected final byte[] getDigest() {
        if (null == this.digestValue) {
            return null;
        }

        return ((byte[]) this.digestValue.clone());
    }

    /**
     * params is ignored. A dummy key is turned into a real CAPI key by opening its container, and
     * the handles stay open until signing finishes or fails.
     */
    protected final void engineInitSign(PrivateKey privateKey, AlgorithmParameterSpec params)
            throws java.security.InvalidKeyException {
        // Make sure the digest value and the number of buffered bytes have been reset
        this.digestValue = null;
        this.bufferedLength = 0;
        this.releaseCapiResources();
        this.keyProvInfo = null;

        // Check to see if the dummy MS-CAPI private key was given
        if (privateKey instanceof CapiDummyPrivateKey) {
            // Retrieve the information about the key from the dummy key representation
            this.keyProvInfo //
                    = ((CapiDummyPrivateKey) privateKey).getCryptKeyProvInfo();

            try {
                // Open a container of the given cryptographic service provider that //
                // holds the desired MS-CAPI private key //
                this.cryptProvider //
                        = CryptProvider.getInstance( //
                                this.keyProvInfo.getContainerName(), //
                                this.keyProvInfo.getProviderName(), //
                                this.keyProvInfo.getProviderType(), //
                                this.keyProvInfo.getFlags());

                // Open the signing key contained in the newly created container //
                this.cryptKey //
                        = CryptKey.getInstance(this.cryptProvider, KeySpec.AT_SIGNATURE);

                // Construct a MS-CAPI private key instance with the newly opened signing key
                privateKey = CapiPrivateKey.getInstance(this.cryptKey);
            } catch (com.solrator.toolkit.exceptions.CapiException ex) {
                // Close whatever was opened before the failure so no handle is left open.
                this.releaseCapiResources();

                String message //
                        = "Could not retrieve key information from CAPI: " //
                                + ex.getMessage();

                throw new java.security.InvalidKeyException(message);
            }
        }

        // On rejection, the handles opened for a dummy key are closed before the exception
        // propagates.
        try {
            // Make sure the key is of the type that matches this algorithm and save it
            this.privateKey = this.engineCheckKeyType(privateKey);
        } catch (java.security.InvalidKeyException ex) {
            this.releaseCapiResources();

            throw ex;
        }
    }

    /**
     * Returns the key as the CAPI type this algorithm signs with, or throws InvalidKeyException.
     */
    protected abstract CapiPrivateKey engineCheckKeyType( //
            PrivateKey privateKey) //
            throws java.security.InvalidKeyException;

    protected final void engineInitVerify(PublicKey publicKey, AlgorithmParameterSpec params)
            throws java.security.InvalidKeyException {
        throw (new java.security.InvalidKeyException(
                "Signature verification through MS-CAPI is not supported"));
    }

    protected final void engineUpdate(byte b)
            throws java.security.SignatureException {
        // Reset the digest value
        this.digestValue = null;

        // The hash object is created lazily on the first update and bound to the key's provider,
        // so engineInitSign must have stored a key first.
        if ( this.useCapiDigest )
        {
            // Initialize the MS-CAPI message digest
            try {
                this.initCapiHash();
            } catch (com.solrator.toolkit.exceptions.CapiException ex) {
                String message //
                        = "Initialization of hashing object in MS-CAPI failed: " //
                                + ex.getMessage();

                throw (new java.security.SignatureException(message));
            }

            // Pass the byte to update to the MS-CAPI message digest
            this.capiDigest.update(b);
        }
        else
        {
            // Make sure that not too much data is buffered in
            if (this.bufferedLength >= this.digestLength) {
                this.digestValue = null;
                throw (new java.security.SignatureException(
                        "The digest value passed in for processing exceeds the digest length of this digital signature algorithm; digest length = "
                                + this.digestLength));
            }

            // Save the byte in the buffer
            this.buffer[this.bufferedLength++] = b;
        }
    }

    protected final void engineUpdate(byte[] b, int off, int len)
            throws java.security.SignatureException {

        // Reset the digest value
        this.digestValue = null;

        if ( this.useCapiDigest )
        {
            // Initialize the MS-CAPI message digest
            try {
                this.initCapiHash();
            } catch (com.solrator.toolkit.exceptions.CapiException ex) {
                String message //
                        = "Initialization of hashing object in MS-CAPI failed: " //
                                + ex.getMessage();

                throw (new java.security.SignatureException(message));
            }

            // Pass the bytes to update to the MS-CAPI message digest
            this.capiDigest.update(b, off, len);
        }
        else
        {
            // Make sure that not too much data is buffered in
            if ( (this.bufferedLength + len) > this.digestLength) {
                this.digestValue = null;

                throw (new java.security.SignatureException(
                        "The digest value passed in for processing exceeds the digest length of this digital signature algorithm; Digest Length = "
                                + this.digestLength));
            }

            // Copy the additional bytes to the buffer
            System.arraycopy(b, off, this.buffer, this.bufferedLength, len);
            this.bufferedLength += len;
        }
    }

    /**
     * Also creates the hash object when no update preceded the sign.
     */
    protected final byte[] engineSign()
            throws java.security.SignatureException {
        // Prevent the method execution if crypto operations are not permitted at this time
        SecurityEngine.assertCryptoOperationsAllowed();

        // Initialize the MS-CAPI message digest if needed
        try {
            this.initCapiHash();
        } catch (com.solrator.toolkit.exceptions.CapiException ex) {
            throw (new java.security.SignatureException(
                    "Initialization of hashing object in MS-CAPI failed: "
                            + ex.getMessage()));
        }

        // The finally always closes the hash, key and provider, so each sign needs a new hash, and
        // a dummy key is reopened from keyProvInfo on next use.
        try {
            // In this mode buffer is replaced by the computed hash, so buffer and digestValue
            // share that array afterward.
            if (this.useCapiDigest) {
                // Use a digest value computed by a MS-CAPI message digest object
                this.buffer = this.engineDigestUsingCapiDigest(this.capiDigest);
            } else {
                // Make sure the length of the digest value to be signed is of the appropriate length
                if (this.bufferedLength != this.digestLength) {
                    throw (new java.security.SignatureException(
                            "The digest value passed in for processing is not of the appropriate length for this digital signature algorithm; Required Digest Length = "
                                    + this.digestLength
                                    + ", Passed-in Digest Length = "
                                    + this.bufferedLength));
                }

                // Provide the buffered digest value to a MS-CAPI hash object
                this.capiDigest.getHash().setHashValue(this.buffer);
            }

            // Set the digest value to the buffer
            this.digestValue = this.buffer;

            // Reset the buffer length;
            this.bufferedLength = 0;

            // Perform the digital signature operation using the hash object
            return (this.engineSignUsingCapiDigest(this.capiDigest));
        } catch (com.solrator.toolkit.exceptions.CapiException ex) {
            throw (new java.security.SignatureException(
                    "An error occurred in MS-CAPI while attempting to sign: "
                            + ex.toString()));
        } finally {
            // Reset the state of the digest object
            this.releaseCapiResources();
        }
    }

    /**
     * Returns the number of bytes written.
     */
    protected final int engineSign(byte[] outbuf, int offset, int len)
            throws java.security.SignatureException {
        byte[] sigValue = this.engineSign();

        if (len < sigValue.length) {
            throw (new java.security.SignatureException(
                    "The output length is smaller than the signature length; Signature Length = "
                            + sigValue.length + ", Output Length = " + len));
        }

        System.arraycopy(sigValue, 0, outbuf, offset, sigValue.length);

        return (sigValue.length);
    }

    /**
     * The default reads the value CAPI computed; subclasses may override how it is obtained.
     */
    protected byte[] engineDigestUsingCapiDigest( //
            CapiDigest capiDigest) //
            throws com.solrator.toolkit.exceptions.CapiException {
        // Obtain the value of the hash
        return (capiDigest.getHash().getHashValue());
    }

    /**
     * Signs the hash held by capiDigest with the key stored at init.
     */
    protected abstract byte[] engineSignUsingCapiDigest( //
            CapiDigest capiDigest) //
            throws com.solrator.toolkit.exceptions.CapiException;

    protected final boolean engineVerify(byte[] sig)
            throws java.security.SignatureException {
        throw (new java.security.SignatureException(
                "Signature verification is not supported through MS-CAPI"));
    }

    protected final boolean engineVerify(byte[] sig, int offset, int length)
            throws java.security.SignatureException {
        throw (new java.security.SignatureException(
                "Signature verification is not supported through MS-CAPI"));
    }

    /**
     * Does nothing once the hash exists for the current operation. On reopening, the key must be
     * an RSA key, because it is cast to CapiRsaPrivateKey.
     */
    private void initCapiHash()
            throws com.solrator.toolkit.exceptions.CapiException {
        if (false == this.hashInitialized) {
            // Check to see if the signing MS-CAPI RSA private key has not been opened yet before
            if ( (null != this.keyProvInfo) && (null == this.cryptKey)) {
                // Open a container of the given cryptographic service provider that //
                // holds the desired MS-CAPI private key //
                this.cryptProvider //
                        = CryptProvider.getInstance( //
                                this.keyProvInfo.getContainerName(), //
                                this.keyProvInfo.getProviderName(), //
                                this.keyProvInfo.getProviderType(), //
                                this.keyProvInfo.getFlags());

                // Open the signing key contained in the newly created container //
                this.cryptKey //
                        = CryptKey.getInstance(this.cryptProvider, KeySpec.AT_SIGNATURE);

                // Construct a MS-CAPI private key instance with the newly opened signing key
                this.privateKey //
                        = (CapiRsaPrivateKey) CapiPrivateKey.getInstance(this.cryptKey);
            }

            // Initialize the MS-CAPI hash object based its built-in implementation of the digest
            // algorithm
            this.capiDigest.createCapiHash(this.privateKey.getCryptProvider());

            // Remember that the hash object has been initialized
            this.hashInitialized = true;
        }
    }

    /**
     * Closes the hash, key and provider and nulls the handles so they are not closed twice.
     * keyProvInfo and privateKey are kept for reopening.
     */
    private void releaseCapiResources() {
        if (null != this.capiDigest) {
            this.capiDigest.closeHash();
        }

        if (null != this.cryptKey) {
            this.cryptKey.close();
            this.cryptKey = null;
        }

        if (null != this.cryptProvider) {
            this.cryptProvider.close();
            this.cryptProvider = null;
        }

        this.hashInitialized = false;
    }

}
