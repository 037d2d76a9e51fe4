/*
 * Performs the raw RSA operations in software, signing with either a standard RSAPrivateKey or a
 * confined private key and verifying with a public key. Each init records the key and the modulus
 * length in bytes, which the other methods use to size their reusable work buffers and to check
 * signature lengths. Signing dispatches on which private-key field init left non-null; blinded
 * signing and the dual check in verifyEitherSign first encode the message with the blinding value
 * into those buffers, and every buffer that holds intermediate values is wiped in a finally block.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * A software-only {@link RsaPrimitive RSA primitive} implementation.
 * 
 *
 */
final class SoftwareRsaPrimitive extends RsaPrimitive {
    
    /**
     * After a successful initSign exactly one of these two fields is non-null; signRaw uses
     * privateKey when it is set and otherwise the confined key.
     */
    private RSAPrivateKey privateKey;
    private RsaConfinedPrivateKey confinedKey;
    private RSAPublicKey publicKey;
    /**
     * Modulus size in bytes, overwritten by whichever init ran last.
     */
    private int modulusLength;
    /**
     * Scratch buffers of modulusLength bytes, reused across calls, reallocated when the length
     * changes and wiped after each use.
     */
    private byte[] workBuffer;
    private byte[] altWorkBuffer;

    @Override
    int initSign(final Key key) throws InvalidKeyException {
        if (key instanceof RsaConfinedPrivateKey) {
            final RsaConfinedPrivateKey confinedKey = (RsaConfinedPrivateKey) key;
            // A confined key can forbid signing; checking here makes the failure surface at init
            // rather than at signRaw.
            if (!confinedKey.isSigningAllowed()) {
                throw new InvalidKeyException("An attempt was made to sign, but signing is not permitted by the key usage bound to this confined RSA private key");
            }
            // Rounds the bit length up to whole bytes: a 2048-bit modulus gives (2048+7)>>>3 =
            // 256, and a 2047-bit one also gives 256.
            modulusLength = (confinedKey.getModulus().bitLength() + 7) >>> 3;
            privateKey = null;
            this.confinedKey = confinedKey;
            return modulusLength;
        }
        else
        if (key instanceof RSAPrivateKey) {
            final RSAPrivateKey privateKey = (RSAPrivateKey)key;
            modulusLength = RsaPrimitiveUtil.getModulusLength(privateKey);
            this.privateKey = privateKey;
            confinedKey = null;
            return modulusLength;
        }
        else {
            throw new InvalidKeyException(
                "Unsupported RSA private key; Found: '"+key.getClass().getName()
                +"', Supported: instances of ['"+RSAPrivateKey.class.getName()+"', '"
                +RsaConfinedPrivateKey.class.getName()+"']");
        }
    }

    @Override
    int initVerify(final Key key) throws InvalidKeyException {
        if (key instanceof RSAPublicKey) {
            final RSAPublicKey publicKey = (RSAPublicKey)key;
            modulusLength = RsaPrimitiveUtil.getModulusLength(publicKey);
            this.publicKey = publicKey;
            return modulusLength;
        }
        else {
            throw new InvalidKeyException(
                "When initializing for signature verification an RSA public key is required"
                +" (Expected: instance of "+RSAPublicKey.class.getName()
                +", Actual: "+key.getClass().getName()+")");
        }
    }

    @Override
    byte[] signRaw(final byte[] message, final SecureRandom prng) throws SignatureException {
        // Depends on initSign having run; the branch follows which key field init left set.
        if (privateKey != null) {
            return RsaPrimitiveUtil.privateKeyOperation(privateKey, modulusLength, message, prng);
        }
        else {
            return confinedKey.privateKeyOperation(message, prng);
        }
    }

    @Override
    byte[] signBlinded(final byte[] message, final byte[] blindingRandom, final SecureRandom prng)
    throws SignatureException {
        if ((workBuffer == null) || (workBuffer.length != modulusLength)) {
            workBuffer = new byte[modulusLength];
        }
        try {
            // The message is encoded with the blinding value into the work buffer, and that
            // encoded block, not the message, is what signRaw processes.
            RsaPrimitiveUtil.encodeForSignature(blindingRandom, modulusLength, message, workBuffer);
            return signRaw(workBuffer, prng);
        }
        finally {
            SecureUtils.wipe(workBuffer);
        }
    }

    @Override
    byte[] verifyRecover(final byte[] signature) throws SignatureException {
        return RsaPrimitiveUtil.publicKeyOperation(publicKey, modulusLength, signature);
    }

    @Override
    boolean verifyEitherSign(final byte[] message, final byte[] blindingRandom, final byte[] signature)
    throws SignatureException {
        // A signature of the wrong length is rejected as false before the public-key operation.
        if (signature.length != modulusLength) {
            return false;
        }
        if ((workBuffer == null) || (workBuffer.length != modulusLength)) {
            workBuffer = new byte[modulusLength];
        }
        if ((altWorkBuffer == null) || (altWorkBuffer.length != modulusLength)) {
            altWorkBuffer = new byte[modulusLength];
        }
        byte[] unblindedSignature = null;
        try {
            try {
                unblindedSignature = verifyRecover(signature);
            }
            catch (SignatureException ex) {
                // A failing public-key operation counts as a mismatch rather than an error.
                return false;
            }
            // Builds the expected encoding for both the message and its negation with the same
            // blinding value; the signature is accepted if the recovered value equals either one.
            RsaPrimitiveUtil.encodeForSignature(blindingRandom, modulusLength, message, workBuffer);
            RsaPrimitiveUtil.encodeForSignature(
                blindingRandom, modulusLength,
                SignatureNegator.negate(message), altWorkBuffer);
            // The non-short-circuit | evaluates both comparisons on every call.
            return Arrays.equals(unblindedSignature, workBuffer) | Arrays.equals(unblindedSignature, altWorkBuffer);
        }
        finally {
            SecureUtils.wipe(workBuffer);
            SecureUtils.wipe(altWorkBuffer);
            SecureUtils.wipe(unblindedSignature);
            unblindedSignature = null;
        }
    }

    @Override
    void checkPublicKey() throws SignatureException {
        try {
            // Only the message of the SecurityException is carried into the SignatureException.
            RsaPrimitiveUtil.validatePublicKey(publicKey);
        }
        catch (SecurityException ex) {
            throw new SignatureException("The RSA public key is not valid: "+ex.getMessage());
        }
    }
}
