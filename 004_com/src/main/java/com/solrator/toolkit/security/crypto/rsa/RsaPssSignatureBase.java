/*
 * Holds the RSA-PSS state and logic shared by the software and PKCS#11 signers. configure checks
 * the key through the supplied RsaPrimitive, which reports the modulus length in bytes, then
 * checks the PSS parameters and sizes the reusable salt and encoded-message buffers to match.
 * Signing fills the salt from the PRNG, PSS-encodes the caller's precomputed digest into the
 * encoded-message buffer and signs that block with the primitive's raw operation, wiping both
 * buffers afterwards. configure must run before any sign or verify call, and subclasses read these
 * package-private fields directly.
 */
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

abstract class RsaPssSignatureBase extends RsaSignatureImpl {
    /**
     * Performs the raw RSA operation; set once by the subclass constructor and given a key again
     * on every configure call.
     */
    RsaPrimitive primitive;
    RsaPssParameterSpec pssParams;
    /**
     * Hash named by the parameters and passed to the PSS encode and verify routines; distinct from
     * the digest argument of the sign methods, which is the message hash the caller already
     * computed.
     */
    MessageDigest digest;
    /**
     * Reused buffer whose length is the parameter salt length; refilled with random bytes for each
     * signature and wiped after it, so between calls only its length is meaningful, which the
     * verifier relies on.
     */
    byte[] salt;
    MaskGenFunctionFactory maskGen;
    /**
     * Modulus size in bytes as reported by the primitive's init; also the length of
     * encodedMessage.
     */
    int modulusLength;
    /**
     * Scratch buffer of modulusLength bytes for the PSS-encoded block, reused across calls and
     * wiped after each use.
     */
    byte[] encodedMessage;

    RsaPssSignatureBase(final RsaPrimitive primitive) {
        this.primitive = primitive;
    }

    @Override
    protected void engineInit(final PrivateKey privateKey, final AlgorithmParameterSpec params)
    throws InvalidKeyException {
        configure(true, privateKey, params);
    }

    final void configure(final boolean isSigning, final Key key, final AlgorithmParameterSpec params)
    throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("The key cannot be null");
        }
        if (isSigning) {
            modulusLength = primitive.initSign(key);
        }
        else {
            modulusLength = primitive.initVerify(key);
        }
        try {
            // Null parameters are handled by mode: for signing they raise EntrustLogicError, which
            // escapes unwrapped, while for verification they become an
            // InvalidAlgorithmParameterException and so an InvalidKeyException below.
            if (params == null) {
                if (isSigning) {
                    throw new EntrustLogicError("Algorithm parameters are missing; when initializing RSA-PSS for signature generation and paramaters are not provided by the caller, a default set of algorithm parameters should be used automatically");
                }
                else {
                    throw new InvalidAlgorithmParameterException("Algorithm parameters are required, but were not provided; when initializing RSA-PSS for signature verification, RSA-PSS algorithm parameters must be provided");
                }
            }
            try {
                // Any other AlgorithmParameterSpec type also escapes as EntrustLogicError rather
                // than InvalidKeyException.
                this.pssParams = (RsaPssParameterSpec) params;
            }
            catch (ClassCastException ex) {
                throw new EntrustLogicError(
                    "Incorrect internal usage of RSA-PSS implementation; the algorithm parameter specification is unsupported", ex);
            }
            final AlgorithmID digestAlgId = pssParams.getHashAlgorithm();
            try {
                // Records the digest information for the superclass and creates the hash instance;
                // a NoSuchAlgorithmException from either step becomes a parameter error.
                setDigestAlgInfo(DigitalSignatureImpl.DigestAlgorithmInfo.getInstance(digestAlgId));
                digest = digestAlgId.getMessageDigestInstance();
            }
            catch (NoSuchAlgorithmException ex) {
                throw new InvalidAlgorithmParameterException(
                    "Unsupported hash algorithm; the algorithm parameters reference a"
                    +" digest algorithm for which an implementation does not exist"
                    +" ("+digestAlgId.toMessageString()+")", ex);
            }
            try {
                maskGen = MaskGenFunctionFactory.getInstance(pssParams.getMaskGenAlgorithm());
            }
            catch (GeneralSecurityException ex) {
                throw new InvalidAlgorithmParameterException(
                    "Unsupported mask generation function; the algorithm parameters reference a"
                    +" mask generation for which an implementation does not exist", ex);
            }
            final int saltLen = pssParams.getSaltLength();
            if (saltLen < 0) {
                throw new InvalidAlgorithmParameterException(
                    "Invalid salt length; the salt length must be a non-negative integer, found: "
                    +saltLen);
            }
            // A salt length of zero is accepted and gives an empty salt, which makes signatures
            // deterministic; the buffer is reallocated only when the length changes.
            if ((salt == null) || (salt.length != saltLen)) {
                salt = new byte[saltLen];
            }
            if (pssParams.getTrailerField() != 1) {
                throw new InvalidAlgorithmParameterException(
                    "Invalid trailer field; The following trailer field values are supported: ['1'], "
                    +"found '"+pssParams.getTrailerField()+"'");
            }
        }
        catch (InvalidAlgorithmParameterException e) {
            // engineInit may only throw InvalidKeyException, so every parameter problem is
            // reported through it with the original exception as cause.
            throw new InvalidKeyException("Invalid algorithm parameters", e);
        }
        // All terms are byte counts; the message multiplies by 8 to report bits. SHA-256 (32) with
        // a 32-byte salt needs 32+32+2 = 66 bytes, reported as 528 bits.
        final int minBitLength = (digest.getDigestLength() + salt.length + 2);
        if (modulusLength < minBitLength) {
            throw new InvalidKeyException(
                "The RSA key is not strong enough to be used with the RSA-PSS algorithm when configured to use a salt length of '"+salt.length
                +"' and the '"+pssParams.getHashAlgorithm().getAlgorithm()+"' digest algorithm"
                +"; key must have a strength of at least "+(minBitLength << 3)+" bits");
        }
        if ((encodedMessage == null) || (encodedMessage.length != modulusLength)) {
            encodedMessage = new byte[modulusLength];
        }
    }
    @Override
    protected byte[] engineSignUsingDigest(final byte[] digest) throws SignatureException {
        try {
            // A fresh salt is drawn for each signature, so two signatures of the same message
            // differ unless the salt length is zero; the digest argument is the message hash,
            // while this.digest is the hash applied inside the encoding.
            getPrng().nextBytes(salt);
            RsaPrimitiveUtil.pssEncode(
                digest, modulusLength,
                this.digest, maskGen, salt, encodedMessage);
            return primitive.signRaw(this.encodedMessage, getPrng());
        }
        finally {
            // Salt and encoded block are wiped even when encoding or signing throws; the buffers
            // stay allocated and are refilled on the next call.
            SecureUtils.wipe(salt);
            SecureUtils.wipe(encodedMessage);
        }
    }

    @Override
    protected int engineSignUsingDigest(
        final byte[] digest,
        final byte[] sig,
        final int offset, final int len) throws SignatureException {
        // Delegates to the array-returning form, copies the whole signature into sig starting at
        // offset and wipes the temporary copy; the returned count is the signature length.
        byte[] messageSig = engineSignUsingDigest(digest);
        try {
            System.arraycopy(messageSig, 0, sig, offset, messageSig.length);
            return messageSig.length;
        }
        finally {
            SecureUtils.wipe(messageSig);
            messageSig = null;
        }
    }
}
