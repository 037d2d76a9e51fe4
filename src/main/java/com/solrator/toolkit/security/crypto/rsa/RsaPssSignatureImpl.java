package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PSSParameterSpec;

/**
 * Implements the RSA-PSS signature algorithm and can operate in either sign or
 * verify mode.
 */
abstract class RsaPssSignatureImpl
    extends RsaSignatureImpl
{

    /**
	 * The object used to perform the RSA operation.
	 */
	RsaKeyOps keyOps;

    /**
     * Parameters from the most recent configure; null until then.
     */
    RsaPssParameterSpec pssParams;

    /**
     * The digest implementation.
     */
    MessageDigest digest;

    /**
     * The salt data.
     */
    byte[] salt;

    /**
     * The mask generation implementation.
     */
    MaskGenFunction maskGen;

 /**
     * The modulus length, in octets.
     */
    int keyLength;

    /**
     * The encoded message buffer.
     */
    byte[] encodedBuffer;

	/**
     * Creates an implementation of an RSA-PSS signature algorithm that uses the
     * specified operator to transform verifiable data to a signature or vice
     * versa.
     * 
     * @param p_keyOps the object used to perform the RSA operation
     */
    RsaPssSignatureImpl(final RsaKeyOps p_keyOps)
    {
        super();
        keyOps = p_keyOps;
    }

    @Override
    protected void engineInit(final PrivateKey p_key,
        final AlgorithmParameterSpec p_params) throws InvalidKeyException
    {
        // A private key always configures this engine for signing.
        configure(true, p_key, p_params);
    }

    /**
     * The order matters: the key length is read first, then the parameters; the final size check
     * needs both the digest and the salt set. Calling this again reuses the salt and encoding
     * buffers when their sizes match.
     */
    final void configure(final boolean p_forSigning, final Key p_key,
        final AlgorithmParameterSpec p_params) throws InvalidKeyException
    {
        if (p_key == null)
            throw new InvalidKeyException("The key cannot be null");

        // Read the key length
        if (p_forSigning) {
            // The operator decides how the length is read, so signing and verification keys are
            // handled separately.
            keyLength = keyOps.signingKeyLength(p_key);
        } else {
            keyLength = keyOps.verificationKeyLength(p_key);
        }

        try {
            // Read the algorithm parameters
            if (p_params == null) {
                // When signing, missing parameters are an internal error because callers must
                // supply defaults. When verifying, they are a caller error and reach the caller as
                // InvalidKeyException.
                if (p_forSigning) {
                    throw new EntrustLogicError("Algorithm parameters are "
                        + "missing; when initializing RSA-PSS for signature "
                        + "generation and paramaters are not provided by the "
                        + "caller, a default set of algorithm parameters should "
                        + "be used automatically");
                } else {
                    throw new InvalidAlgorithmParameterException("Algorithm "
                        + "parameters are required, but were not provided; when "
                        + "initializing RSA-PSS for signature verification, RSA-"
                        + "PSS algorithm parameters must be provided");
                }
            }
            try {
                // The toolkit's own spec is used as is, a standard PSSParameterSpec is converted,
                // and anything else is rejected.
                if (p_params instanceof RsaPssParameterSpec) {
                    pssParams = (RsaPssParameterSpec)p_params;
                } else if (p_params instanceof PSSParameterSpec) {
                    try {
                        pssParams = RsaPssParameters.toRsaPssParameterSpec(p_params);
                    } catch (final InvalidParameterSpecException ipse) {
                        throw new InvalidKeyException(ipse);
                    }
                } else {
                    throw new InvalidKeyException("Given PSS parameters are of "
                        + "unknown type: " + p_params.getClass().getName());
                }
            } catch (final ClassCastException cce) {
                // A cast failure here is treated as internal misuse, not as bad input.
                throw new EntrustLogicError("Incorrect internal usage of RSA-PSS "
                    + "implementation; the algorithm parameter specification is "
                    + "unsupported", cce);
            }

            // Check the digest algorithm
            final AlgorithmID algID = pssParams.getHashAlgorithm();
            try {
                // This replaces any digest info set earlier, so the digest always follows the
                // current parameters.
                setDigestAlgInfo(DigitalSignatureImpl.DigestAlgorithmInfo.getInstance(algID));
                digest = algID.getMessageDigestInstance();
            } catch (final NoSuchAlgorithmException ae) {
                throw new InvalidAlgorithmParameterException("Unsupported hash "
                    + "algorithm; the algorithm parameters reference a digest "
                    + "algorithm for which an implementation does not exist ("
                    + algID.toMessageString() + ')', ae);
            }

            // Check the mask generation algorithm
            try {
                maskGen = MaskGenFunction
                    .fromAlgorithmID(pssParams.getMaskGenAlgorithm());
            } catch (final GeneralSecurityException gse) {
                throw new InvalidAlgorithmParameterException("Unsupported mask "
                    + "generation function; the algorithm parameters reference a "
                    + "mask generation for which an implementation does not exist",
                    gse);
            }

            // Check the salt length
            final int saltLength = pssParams.getSaltLength();
            // A zero salt length is accepted; only negative values are rejected.
            if (saltLength < 0) {
                throw new InvalidAlgorithmParameterException("Invalid salt length; "
                    + "the salt length must be a non-negative integer, found: "
                    + saltLength);
            }

            // Create the salt buffer if it is not already allocated
            if (salt == null || salt.length != saltLength) {
                // The salt buffer is reused across calls. Its contents are refilled before each
                // signature, and verification reads only its length.
                salt = new byte[saltLength];
            }

            // Check the trailer field
            final int trailerField = pssParams.getTrailerField();
            // Only trailer field 1 is supported.
            if (trailerField != 1) {
                throw new InvalidAlgorithmParameterException("Invalid trailer "
                    + "field; The following trailer field values are supported: "
                    + "['1'], found '" + pssParams.getTrailerField() + '\'');
            }
        } catch (final InvalidAlgorithmParameterException iape) {
            // Every parameter problem surfaces as InvalidKeyException, the only checked exception
            // this method declares.
            throw new InvalidKeyException("Invalid algorithm parameters", iape);
        }

        // The length of the key's modulus must be sufficient.
        final int minKeyLength = digest.getDigestLength() + salt.length + 2;
        // The key length is in octets. For example, SHA-256 (32 bytes) with a 32-byte salt needs
        // at least 66 octets, which the message reports as 528 bits.
        if (keyLength < minKeyLength) {
            throw new InvalidKeyException("The RSA key is not strong enough to "
                + "be used with the RSA-PSS algorithm when configured to use a "
                + "salt length of '" + salt.length + "' and the '"
                + pssParams.getHashAlgorithm().getAlgorithm() + "' digest "
                + "algorithm; key must have a strength of at least "
                + (minKeyLength << 3) + " bits");
        }

        // Pre-allocate the buffer for encoded messages
        if (encodedBuffer == null || encodedBuffer.length != keyLength) {
            // Scratch space of exactly one modulus length in octets, shared by encoding and
            // verification.
            encodedBuffer = new byte[keyLength];
        }
    }

    @Override
    protected byte[] engineSignUsingDigest(final byte[] p_digest)
        throws SignatureException
    {
        // A fresh salt is drawn for every signature. The salt and the encoded message are wiped
        // afterwards, even when encoding or signing throws.
        try {
            // Generate a new salt
            getPrng().nextBytes(salt);

            // Encode the digest into the message buffer
            RsaOperations.encodePss(p_digest, keyLength, digest, maskGen,
                salt, encodedBuffer);

            // Sign over the encoded message
            return keyOps.sign(encodedBuffer, getPrng());
        } finally {
            SecureUtils.wipe(salt);
            SecureUtils.wipe(encodedBuffer);
        }
    }

    @Override
    protected int engineSignUsingDigest(byte[] p_digest, byte[] p_out, int p_outOffset,
        int p_outLength) throws SignatureException
    {
        // p_outLength must have room for the whole signature, or a SignatureException is thrown.
        final byte[] signature = engineSignUsingDigest(p_digest);

        try {
            if (signature.length > p_outLength) {
                throw new SignatureException("Output length is too small for the signature");
            }
            // Copy the returned signature into the given output buffer
            System.arraycopy(signature, 0, p_out, p_outOffset,
                signature.length);
            return signature.length;
        } finally {
            // The intermediate copy is wiped, so the only remaining copy is the one in the
            // caller's buffer.
            SecureUtils.wipe(signature);
        }
    }

} // end of RsaPssSignatureImpl
