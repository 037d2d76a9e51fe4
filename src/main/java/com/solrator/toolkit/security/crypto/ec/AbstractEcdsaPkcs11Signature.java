/*
 * Produces ECDSA signatures with an EC private key held on a PKCS#11 device, taking an already
 * computed digest rather than the message. engineInit with a private key stores the token key and
 * its domain parameters once they pass EcArithmetic.checkDomain. engineSignUsingDigest reads that
 * state to format the digest for the slot, signs it with CKM_ECDSA in a temporary session, and
 * converts the device's signature to ANSI X9.63 form. A successful private-key engineInit must
 * come first, because the signing path dereferences tokenKey. Every verification entry point
 * throws.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.credentials.TokenECPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Subclasses choose the digest algorithm through the constructor, while the key and curve
 * parameters change with each engineInit call.
 */
abstract class AbstractEcdsaPkcs11Signature extends DigitalSignatureWithSoftDigestImpl {

    /**
     * Assigned only after the domain check passes, so a failed init leaves no key to sign with.
     */
    private TokenECPrivateKey tokenKey;
    /**
     * Curve parameters of the current key, passed to JNIPKCS11.formatEcdsaDigest on every
     * signature.
     */
    ECParameterSpec params;
    
    /**
     * The digest algorithm is fixed for the life of the instance.
     */
    AbstractEcdsaPkcs11Signature(DigitalSignatureImpl.DigestAlgorithmInfo algInfo) {
        super();

        setDigestAlgInfo(algInfo);
    }

    /**
     * Always throws a RuntimeException rather than InvalidKeyException, and final so subclasses
     * cannot enable verification.
     */
    protected final void engineInit(PublicKey publicKey,
            AlgorithmParameterSpec params)
            throws InvalidKeyException {

        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    /**
     * Accepts only a TokenECPrivateKey with no extra parameters; any other key type or a non-null
     * spec raises InvalidKeyException.
     */
    protected void engineInit(PrivateKey privateKey,
          AlgorithmParameterSpec    params)
            throws InvalidKeyException {

      if(params != null) {
        throw new InvalidKeyException("Invalid parameters for an ECDSA signature algorithm; parameters are not supported");
      }
      
        // Clearing the field first means a key from an earlier init cannot be used after this init
        // fails partway.
        tokenKey = null;
        TokenECPrivateKey tokenKey;
        if (privateKey instanceof TokenECPrivateKey) {
            tokenKey = (TokenECPrivateKey) privateKey;
            // getParams failures surface as RuntimeException and are rewrapped so callers see a
            // single InvalidKeyException for bad keys.
            try {
                this.params = tokenKey.getParams();
            } catch (RuntimeException e) {
                throw new InvalidKeyException("Unable to extract the EC domain parameters from the EC private key", e);
            }
        } else {
            throw new InvalidKeyException(
                    "This ECDSA signature algorithm implementation only operates with EC keys that exist on a PKCS#11 device; unsupported key found."
                            + privateKey.getClass().getName() + ")");
        }

        // Check the parameters for validity
        ECParameterSpec ecParams = tokenKey.getParams();
        try {
            // A GeneralSecurityException from the domain check is converted to
            // InvalidKeyException, so init has one failure type.
            EcArithmetic.checkDomain(ecParams);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("The EC private key is invalid", e);
        }
        // Both fields are set only at the end, after every check has passed.
        this.params = ecParams;
        this.tokenKey = tokenKey;
    }

    /**
     * Returns the signature in ANSI X9.63 form; the connection is fetched anew on each call
     * instead of being cached at init.
     */
    protected final byte[] engineSignUsingDigest(byte data[]) throws SignatureException {
        // get the handle to the JNIPKCS11 instance

        JNIPKCS11 jniP11;
        try {
            jniP11 = tokenKey.getPKCS11LibraryConnection().getJNIPKCS11();
        } catch (UserFatalException e) {
            throw new SignatureException("Unable to access the PKCS#11 device", e);
        }

        // Stays 0 if getTemporarySession throws, and the finally block then releases with that 0.
        long session = 0L;
        long objectHandle = tokenKey.getObjectHandle();
        long slotID = tokenKey.getSlotID();

        long mechanism = JNIPKCS11.CKM_ECDSA;

        byte signature[] = null;

        // Format the message digest into the format that the PKCS#11 device needs
        byte[] formattedDigest = null;
        try {
            // The formatting depends on both the digest format the slot reports and the curve
            // parameters, so the same digest can be formatted differently on different devices or
            // curves.
            formattedDigest = JNIPKCS11.formatEcdsaDigest(data, jniP11.getEcdsaDigestFormat(slotID), this.params);
        } catch (UserFatalException e1) {
            throw new SignatureException("Error occurred while formatting the digest", e1);
        }

        try {
            // PKCS#11 requires signInit before sign on the same session.
            session = jniP11.getTemporarySession(slotID);
            jniP11.signInit(session, mechanism, objectHandle);
            signature = jniP11.sign(session, formattedDigest);

        } catch (UserFatalException e) {
            throw new SignatureException("Signing on the PKCS#11 device failed", e);

        } finally {
            // Runs on success and on failure, so the temporary session is always returned to the
            // slot.
            jniP11.releaseTemporarySession(slotID, session);
        }

        // Convert the signature from the PKCS#11 format to the ANSI X9.63 format
        return JNIPKCS11.convertEcdsaSignaturePkcs11ToAnsix963(signature);
    }

    /**
     * length is the space available from offset. For example, a 72-byte signature with length 64
     * throws, while length 72 copies it and returns 72.
     */
    protected final int engineSignUsingDigest(byte data[], byte out[],
            int offset, int length) throws SignatureException {
        byte[] signature = engineSignUsingDigest(data);
        try {
            // Only the declared length is compared, not out.length minus offset.
            if (signature.length > length) {
                throw new SignatureException("The output buffer is not large enough for the signature");
            }
            System.arraycopy(signature, 0, out, offset, signature.length);
            return signature.length;
        } finally {
            // The intermediate signature copy is zeroed whether or not the copy into out
            // succeeded.
            SecureUtils.wipe(signature);
            signature = null;
        }
    }

    /**
     * Like the public-key init, this throws a RuntimeException rather than returning false.
     */
    protected final boolean engineVerifyUsingDigest(byte data[], byte signature[])
            throws SignatureException {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    protected final boolean engineVerifyUsingDigest(byte data[], byte in[], int inOffset,
            int inLength) throws SignatureException {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
    }
}
