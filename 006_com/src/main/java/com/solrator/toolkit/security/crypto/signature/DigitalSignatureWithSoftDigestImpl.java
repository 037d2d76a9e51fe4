/*
 * Connects the standard update, sign and verify calls to subclass hooks that work only on a
 * finished digest. When configureDigestAlg(true) has set up a MessageDigest, updates are hashed in
 * software and sign or verify writes the hash into a buffer of the digest length. Without a
 * MessageDigest, the caller must feed the already-computed digest, which is collected into the
 * same buffer and must match the digest length exactly. Init resets the buffered state before
 * delegating to engineInit, and sign or verify finalize the buffer, expose it through getDigest
 * and pass it to the UsingDigest hooks. configureDigestAlg must run after the digest info is set
 * and before any update, because it sizes the buffer.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.SecureUtils;

import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public abstract class DigitalSignatureWithSoftDigestImpl extends DigitalSignatureImpl {

    /**
     * When non-null, input is hashed in software; when null, input is taken as the digest itself.
     */
    private MessageDigest digest;
    private int digestLength;
    /**
     * Number of digest bytes passed in so far; it is reset on init and after each sign or verify.
     */
    private int bufferedLength;
    /**
     * Sized to digestLength by configureDigestAlg and reused by every operation, holding either
     * the computed hash or the passed-in digest.
     */
    private byte[]       buffer;
    /**
     * Points at buffer after the last sign or verify and is cleared by init and every update, so
     * getDigest returns null in between.
     */
    private byte[]       digestValue;

    protected DigitalSignatureWithSoftDigestImpl() {
        super();
    }

    protected DigitalSignatureWithSoftDigestImpl(DigestAlgorithmInfo digestAlgInfo) {
        super();

        // Set here so a later configureDigestAlg call can read the digest length and name.
        super.setDigestAlgInfo( digestAlgInfo );
    }

    protected final AlgorithmID getDigestAlgId() {
        return getDigestAlgInfo().getAlgId();
    }

    protected final int getDigestSize() {
        return getDigestAlgInfo().getDigestLength();
    }

    /**
     * Returns a copy because the buffer is overwritten in place by the next finalize.
     */
    protected final byte[] getDigest() {
        if (this.digestValue == null) return(null);

        return((byte[])this.digestValue.clone());
    }

    /**
     * Resets first so bytes left over from an unfinished operation are not counted in the next
     * digest.
     */
    protected final void engineInitSign(PrivateKey privateKey, AlgorithmParameterSpec parameterSpec) throws InvalidKeyException {
        this.digestValue = null;
        this.bufferedLength = 0;

        this.engineInit(privateKey, parameterSpec);
    }

    protected abstract void engineInit(PrivateKey privateKey, AlgorithmParameterSpec parameterSpec) throws InvalidKeyException;

    protected final void engineInitVerify(PublicKey publicKey, AlgorithmParameterSpec parameterSpec) throws InvalidKeyException {
        this.digestValue = null;
        this.bufferedLength = 0;

        this.engineInit(publicKey, parameterSpec);
    }

    protected abstract void engineInit(PublicKey publicKey, AlgorithmParameterSpec parameterSpec) throws InvalidKeyException;

    /**
     * With true, an existing MessageDigest is reused when its algorithm name matches
     * case-insensitively; with false, the digest field is left as it is. The buffer is reallocated
     * only when the length changes, for example when moving from a 20-byte to a 32-byte digest.
     */
    protected final void configureDigestAlg(boolean softEngineProcessing) {
        DigestAlgorithmInfo digestInfo = getDigestAlgInfo();

        if (digestInfo == null)
            throw new RuntimeException("Logic Error: Invalid DigitalSignatureWithSoftDigestImpl implementation; it is the responsibility of the implementer to ensure that digest algorithm information is set during algorithm instantiation or initialization, " +
                                       "however, this implementation does not obey this requirement");

        this.digestLength = digestInfo.getDigestLength();

        if (this.buffer == null || this.buffer.length != this.digestLength)
            this.buffer = new byte[this.digestLength];

        if (softEngineProcessing) {

            // Check if we need a new instance of a message digest to calculate the digest value
            if (this.digest == null || !this.digest.getAlgorithm().equalsIgnoreCase(digestInfo.getJcaName()))
                 this.digest = getMessageDigestInstance(digestInfo.getJcaName());

        }
    }

    /**
     * Turns NoSuchAlgorithmException into an unchecked SecurityException, so configureDigestAlg
     * needs no checked handling.
     */
    protected static MessageDigest getMessageDigestInstance(String jcaName) {
        try {
            return(SecureUtils.getMessageDigest(jcaName));
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Unable to find an implementation for the '" +jcaName+ "' MessageDigest algorithm from any of the installed JCA/JCE cryptographic service providers; Please ensure that the 'Entrust' and 'IAIK' CSPs are installed" + e.getMessage());
        }
    }

    protected final void engineUpdate(byte input) throws SignatureException {
        this.digestValue = null;

        if (this.digest != null)
            this.digest.update(input);

        else { // The digital signature engine will process the digest data

            // Don't allow the buffer to exceed the signature algorithm's digest length
            if (this.bufferedLength >= this.digestLength) {
                this.digestValue = null;
                throw new SignatureException("The digest value passed in for processing exceeds the digest length of this digital signature algorithm; digest length = " +this.digestLength);
            }

            this.buffer[this.bufferedLength++] = input;
        }
    }

    protected final void engineUpdate(byte[] input, int offset, int length) throws SignatureException {
        this.digestValue = null;

        if (this.digest != null)
            this.digest.update(input, offset, length);

        else { // The digital signature engine will process the digest data

            // Don't allow the buffer to exceed the signature algorithm's digest length
            if (this.bufferedLength + length > this.digestLength) {
                this.digestValue = null;
                throw new SignatureException("The digest value passed in for processing exceeds the digest length of this digital signature algorithm; Digest Length = " +this.digestLength);
            }

            // With digestLength 20 and 12 bytes held, a length of 8 passes (20 is not above 20)
            // and fills the buffer, while 9 throws before anything is copied.
            System.arraycopy(input, offset, this.buffer, this.bufferedLength, length);
            this.bufferedLength += length;
        }
    }

    /**
     * finalizeDigest either writes the hash into buffer or checks its exact length; the count is
     * then reset so the next update starts fresh, and the buffer is passed by reference.
     */
    protected final byte[] engineSign() throws SignatureException {
        finalizeDigest();

        this.digestValue = this.buffer;
        this.bufferedLength = 0;

        return(this.engineSignUsingDigest(this.buffer)); 
    }

    protected final int engineSign(byte signature[], int offset, int length) throws SignatureException {
        finalizeDigest();

        this.digestValue = this.buffer;
        this.bufferedLength = 0;

        return(this.engineSignUsingDigest(this.buffer, signature, offset, length));
    }

    protected abstract byte[] engineSignUsingDigest(byte[] digest) throws SignatureException;

    protected abstract int engineSignUsingDigest(byte[] digest, byte[] signature, int offset, int length) throws SignatureException;

    /**
     * Follows the same order as signing: finalize, expose the digest, reset the count, then hand
     * off to the subclass check.
     */
    protected final boolean engineVerify(byte[] signature) throws SignatureException {
        finalizeDigest();

        this.digestValue = this.buffer;
        this.bufferedLength = 0;

        return(this.engineVerifyUsingDigest(this.buffer, signature));
    }

    protected final boolean engineVerify(byte[] signature, int offset, int length) throws SignatureException {
        finalizeDigest();

        this.digestValue = this.buffer;
        this.bufferedLength = 0;

        return(this.engineVerifyUsingDigest(this.buffer, signature, offset, length));
    }

    protected abstract boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) throws SignatureException;

    protected abstract boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int length) throws SignatureException;

    /**
     * In hashing mode, MessageDigest.digest writes digestLength bytes and resets the MessageDigest
     * for the next message. In pass-through mode the exact length is required, so 19 bytes for a
     * 20-byte digest throws.
     */
    private void finalizeDigest() throws SignatureException {
        if (this.digest != null) {
            try {
                // Note: We always allocate the buffer with the exact length required for the hash;
                //       therefore, we should never receive a 'DigestException' in this block of code
                this.digest.digest(this.buffer, 0, digestLength);

            } catch (DigestException e) {
                throw new RuntimeException("Logic Error: The digest algorithm '" + this.digest.getAlgorithm() + "' from the '" + this.digest.getProvider().getName() + "' produced a larger digest than expected");
            }

        } else {
            if ( this.bufferedLength != this.digestLength )
                throw new SignatureException("The digest value passed in for processing is not of the appropriate length for this digital signature algorithm; Required Digest Length = " +digestLength+ ", Passed-in Digest Length = " +this.bufferedLength);
        }
    }

}
