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

/**
 * Signature engine that hashes in software. With a MessageDigest, the input is the message.
 * Without one, the input is the digest itself, limited to digestLength. With no digest algorithm
 * info at all, input of any length is buffered and passed whole to the subclass.
 */
public abstract class DigitalSignatureWithSoftDigestImpl //
        extends DigitalSignatureImpl {

    /**
     * Null unless configureDigestAlg was asked to create one; while null, update input is buffered
     * as given.
     */
    private MessageDigest messageDigest;

    private int digestLength;

    /**
     * Count of valid bytes in buffer when no MessageDigest is used.
     */
    private int bufferedLength;

    private byte[] buffer;

    /**
     * After finishing, shares the array with buffer; getDigest copies it.
     */
    private byte[] digestValue;

    protected DigitalSignatureWithSoftDigestImpl() {
        super();
    }

    protected DigitalSignatureWithSoftDigestImpl(DigestAlgorithmInfo digestAlgInfo) {
        super();

        super.setDigestAlgInfo(digestAlgInfo);
    }

    /**
     * Null when no digest algorithm is configured.
     */
    protected final AlgorithmID getDigestAlgId() {
        DigestAlgorithmInfo digestAlgInfo = super.getDigestAlgInfo();
        return ((null == digestAlgInfo) ? null : digestAlgInfo.getAlgorithmId());
    }

    /**
     * Unlike getDigestAlgId, this throws NullPointerException when no digest algorithm is
     * configured.
     */
    protected final int getDigestSize() {
        return (super.getDigestAlgInfo().getDigestLength());
    }

    protected final byte[] getDigest() {
        if (null == this.digestValue) {
            return null;
        }

        return ((byte[]) this.digestValue.clone());
    }

    /**
     * Clears per-operation state before the subclass initialises with the key.
     */
    protected final void engineInitSign(PrivateKey privateKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Make sure the digest value and the number of buffered bytes have been reset
        this.digestValue = null;
        this.bufferedLength = 0;
        if (null != this.messageDigest) {
            this.messageDigest.reset();
        }

        this.engineInit(privateKey, params);
    }

    protected abstract void engineInit(PrivateKey privateKey, AlgorithmParameterSpec params) throws InvalidKeyException;

    protected final void engineInitVerify(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Make sure the digest value and the number of buffered bytes have been reset
        this.digestValue = null;
        this.bufferedLength = 0;
        if (null != this.messageDigest) {
            this.messageDigest.reset();
        }

        this.engineInit(publicKey, params);
    }

    protected abstract void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException;

    /**
     * Reuses the existing buffer and MessageDigest when they already fit, so repeated calls do not
     * reallocate.
     */
    protected final void configureDigestAlg(boolean createMessageDigest) {
        DigestAlgorithmInfo digestAlgInfo = super.getDigestAlgInfo();

        // Allow use of this method for subclasses that completely override the methods that
        // use the message digests
        if (null == digestAlgInfo) {
            if (null == this.buffer) {
                // Set the size of the buffer to the max possible digest value
                this.buffer = new byte[20];
            }
        } else {
            this.digestLength = digestAlgInfo.getDigestLength();

            // Set digest length and buffer
            if ( (null == this.buffer) || (this.buffer.length != this.digestLength)) {
                this.buffer = new byte[this.digestLength];
            }

            // Names are compared ignoring case, so an existing instance with a matching name is
            // kept.
            if ( (createMessageDigest)
                    && ( (null == this.messageDigest)
                    || (false == this.messageDigest.getAlgorithm()
                    .equalsIgnoreCase(digestAlgInfo.getJcaName())))) {
                this.messageDigest = getMessageDigestInstance(digestAlgInfo.getJcaName());
            }
        }
    }

    /**
     * Wraps NoSuchAlgorithmException in an unchecked SecurityException.
     */
    protected static MessageDigest getMessageDigestInstance(String algName) {
        try {
            // Return the preferred implementation
            return (SecureUtils.getMessageDigest(algName));
        } catch (NoSuchAlgorithmException ex) {
            String errorMessage = "Unable to find an implementation for the '" + algName
                    + "' MessageDigest algorithm from any of the " //
                    + "installed JCA/JCE cryptographic service providers; " //
                    + "Please ensure that the 'Entrust' and 'IAIK' CSPs are installed"
                    + ex.getMessage();

            throw new SecurityException(errorMessage);
        }
    }

    protected final void engineUpdate(byte b) throws SignatureException {
        // Reset the digest value
        this.digestValue = null;

        if (null != this.messageDigest) {
            this.messageDigest.update(b);
        } else {
            // Try to get the message digest algorithm and its digest length
            DigestAlgorithmInfo digestAlgInfo = this.getDigestAlgInfo();

            // Fixed-length mode: the input is a digest of exactly digestLength bytes.
            if (null != digestAlgInfo) {
                // Make sure that not too much data is buffered in
                if (this.bufferedLength >= this.digestLength) {
                    this.digestValue = null;

                    throw (new SignatureException(
                            "The digest value passed in for processing exceeds the digest length of this digital signature algorithm; digest length = "
                                    + this.digestLength));
                }

                this.buffer[this.bufferedLength++] = b;
            } else {
                // The buffer may not be large enough
                if ( (this.bufferedLength + 1) > this.buffer.length) {
                    // Double the buffer length
                    byte[] doubleBuffer = new byte[Math.max(this.buffer.length << 1, this.bufferedLength + 1)];

                    // Copy over the buffered data
                    System.arraycopy(this.buffer, 0, doubleBuffer, 0, this.bufferedLength);

                    // Wipe out the prior buffer
                    SecureUtils.wipe(this.buffer);

                    // Use the larger buffer
                    this.buffer = doubleBuffer;
                    doubleBuffer = null;
                }

                this.buffer[this.bufferedLength++] = b;
            }
        }
    }

    protected final void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        // Reset the digest value
        this.digestValue = null;

        if (null != this.messageDigest) {
            this.messageDigest.update(b, off, len);
        } else {
            // Try to get the message digest algorithm and its digest length
            DigestAlgorithmInfo digestAlgInfo = this.getDigestAlgInfo();

            if (null != digestAlgInfo) {
                // Make sure that not too much data is buffered in
                if ( (this.bufferedLength + len) > this.digestLength) {
                    this.digestValue = null;

                    throw (new java.security.SignatureException(
                            "The digest value passed in for processing exceeds the digest length of this digital signature algorithm; Digest Length = "
                                    + this.digestLength));
                }

                // Copy the additional bytes
                System.arraycopy(b, off, this.buffer, this.bufferedLength, len);
                this.bufferedLength += len;
            } else {
                // The buffer may not be large enough
                if ( (this.bufferedLength + len) > this.buffer.length) {
                    byte[] newBuffer = null;

                    /* If we are so close to filling up, don't bother. */
                    if (this.buffer.length > (this.bufferedLength + 8)) {
                        // Need to grow up big enough to fit bytes.
                        newBuffer = new byte[this.bufferedLength + len];
                    } else {
                        // Double the buffer length, but make sure the new bytes fit
                        newBuffer = new byte[Math.max(this.bufferedLength << 1, this.bufferedLength + len)];
                    }

                    // Copy over the buffered data
                    System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferedLength);

                    // Wipe out the prior buffer
                    SecureUtils.wipe(this.buffer);

                    // Use the larger buffer
                    this.buffer = newBuffer;
                    newBuffer = null;
                }

                // Save to prior buffer
                try {
                    System.arraycopy(b, off, this.buffer, this.bufferedLength, len);
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.out.println();
                }
                this.bufferedLength += len;
            }
        }
    }

    /**
     * Every sign and verify path finishes the digest first, then hands buffer to the subclass.
     */
    protected final byte[] engineSign() throws SignatureException {
        // Finish digesting the input if needed
        this.finishDigest();

        // Set the digest value to the buffer
        this.digestValue = this.buffer;

        // Reset the buffer length
        // Note: if no message digest object was used, calling this method again will cause
        // an exception to be thrown
        this.bufferedLength = 0;

        return (this.engineSignUsingDigest(this.buffer));
    }

    /**
     * Same steps as engineSign, but the subclass writes into outbuf and returns the byte count.
     */
    protected final int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
        // Finish digesting the input if needed
        this.finishDigest();

        // Set the digest value to the buffer
        this.digestValue = this.buffer;

        // Reset the buffer length
        // Note: if no message digest object was used, calling this method again will cause
        // an exception to be thrown
        this.bufferedLength = 0;

        return (this.engineSignUsingDigest(this.buffer, outbuf, offset, len));
    }

    protected abstract byte[] engineSignUsingDigest(byte[] digest) //
            throws SignatureException;

    protected abstract int engineSignUsingDigest( //
            byte[] digest, byte[] outbuf, int offset, int len) //
            throws SignatureException;

    /**
     * The digest finished from the input is passed to the subclass together with the signature to
     * check.
     */
    protected final boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // Finish digesting the input if needed
        this.finishDigest();

        // Set the digest value to the buffer
        this.digestValue = this.buffer;

        // Reset the buffer length
        // Note: if no message digest object was used, calling this method again will cause
        // an exception to be thrown
        this.bufferedLength = 0;

        return (this.engineVerifyUsingDigest(this.buffer, sigBytes));
    }

    protected final boolean engineVerify(byte[] sigBytes, int offset, int length) throws SignatureException {
        // Finish digesting the input if needed
        this.finishDigest();

        // Set the digest value to the buffer
        this.digestValue = this.buffer;

        // Reset the buffer length
        // Note: if no message digest object was used, calling this method again will cause
        // an exception to be thrown
        this.bufferedLength = 0;

        return (this.engineVerifyUsingDigest(this.buffer, sigBytes, offset, length));
    }

    protected abstract boolean engineVerifyUsingDigest( //
            byte[] digest, byte[] sigBytes) //
            throws SignatureException;

    protected abstract boolean engineVerifyUsingDigest( //
            byte[] digest, byte[] sigBytes, int offset, int length) //
            throws SignatureException;

    /**
     * With a MessageDigest, the digest is written into buffer. With a caller digest, the length
     * must equal digestLength. With no algorithm info, buffer is trimmed to bufferedLength, e.g.
     * 37 bytes in a 40-byte buffer become a 37-byte array, and empty input becomes a zero-length
     * array.
     */
    private void finishDigest() throws SignatureException {
        if (null != this.messageDigest) {
            try {
                // digest(buf, off, len) also resets the MessageDigest, so the next operation
                // starts fresh. It throws DigestException when len is shorter than the digest.
                this.messageDigest.digest(this.buffer, 0, this.digestLength);
            } catch (DigestException ex) {
                throw new RuntimeException(
                        "Logic Error: The digest algorithm '" //
                                + this.messageDigest.getAlgorithm() //
                                + "' from the '" //
                                + this.messageDigest.getProvider().getName() //
                                + "' produced a larger digest than expected");
            }
        } else {
            // Try to get the message digest algorithm and its digest length
            DigestAlgorithmInfo digestAlgInfo = super.getDigestAlgInfo();

            if (null != digestAlgInfo) {
                // Make sure the length of the digest value to be signed is
                // of the appropriate length
                if (this.bufferedLength != this.digestLength) {
                    throw (new java.security.SignatureException(
                            "The digest value passed in for processing is not of the appropriate length for this digital signature algorithm; Required Digest Length = "
                                    + this.digestLength
                                    + ", Passed-in Digest Length = "
                                    + this.bufferedLength));
                }
            } else {
                if (this.bufferedLength != this.buffer.length) {
                    byte[] newBuffer = null;

                    // Need to shrink to only be as big as we are.
                    newBuffer = new byte[this.bufferedLength];

                    // Copy over the buffered data
                    System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferedLength);

                    // Wipe out the prior buffer
                    SecureUtils.wipe(this.buffer);

                    // Use the smaller buffer
                    this.buffer = newBuffer;
                    newBuffer = null;
                }
            }
        }
    }

}
