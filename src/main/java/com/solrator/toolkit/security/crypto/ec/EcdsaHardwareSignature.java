/*
 * Produces ECDSA signatures with a private key held on a PKCS#11 token, handing the digest to the
 * device through the toolkit's JNI binding. Init accepts only token EC private keys and stores the
 * key together with its curve spec. Signing formats the digest for the slot and the curve, signs
 * it in a temporary session, and converts the device's signature before returning it. Public-key
 * init and verification are not supported and always throw RuntimeException.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.credentials.TokenECPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

abstract class EcdsaHardwareSignature
    extends DigitalSignatureWithSoftDigestImpl
{

    /**
     * Token key from the last successful init; its slot ID and object handle address the key on
     * the device.
     */
    private TokenECPrivateKey tokenKey;
    /**
     * Curve spec of the token key, used to format the digest before signing.
     */
    private ECParameterSpec curveSpec;
    
    
    // Constructors /////////////////////////////////////////////////////////////////////////
    
    EcdsaHardwareSignature(final DigestAlgorithmInfo dai) {
        setDigestAlgInfo(dai);
    }
    
    
    // DigitalSignatureWithSoftDigestImpl overrides /////////////////////////////////////////
    
    @Override
    protected final void engineInit(PublicKey key, AlgorithmParameterSpec parms)
        throws InvalidKeyException
    {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported.");
    }
    
    
    @Override
    protected final void engineInit(PrivateKey key, AlgorithmParameterSpec parms)
        throws InvalidKeyException
    {
        // Parameters must be null, because the curve comes from the key.
        if (parms != null)
            throw  new InvalidKeyException("Invalid parameters for an ECDSA signature algorithm; "
                    + "parameters are not supported");
        
        // tokenKey is cleared first and assigned only after the key's parameters have been read,
        // so a failed init leaves no key to sign with.
        tokenKey = null;
        
        if (key instanceof TokenECPrivateKey) {
            try {
                curveSpec = ((TokenECPrivateKey)key).getParams();
            }
            catch (final RuntimeException e) {
                throw new InvalidKeyException("Unable to extract the EC domain parameters from the EC "
                        + "private key", e);
            }
            tokenKey = (TokenECPrivateKey)key;
        }
        else {
            throw new InvalidKeyException("This ECDSA signature algorithm implementation only operates "
                    + "with EC keys that exist on a PKCS#11 device; unsupported key found." + 
                    key.getClass().getName() + ')');
        }
    }
    
    
    @Override
    protected final byte[] engineSignUsingDigest(final byte[] digest)
        throws SignatureException
    {
        JNIPKCS11 p11 = null;
        try {
            p11 = tokenKey.getPKCS11LibraryConnection().getJNIPKCS11();
        }
        catch (final UserFatalException e) {
            throw new SignatureException("Unable to access the PKCS#11 device", e);
        }
        
        long sessionHandle = 0L;
        long keyHandle = tokenKey.getObjectHandle();
        long slotId = tokenKey.getSlotID();
        byte[] formattedDigest = null;
        
        try  {
            // The digest is reshaped to the ECDSA digest format that this slot reports and to the
            // curve in curveSpec before it reaches the device.
            formattedDigest = JNIPKCS11.formatEcdsaDigest(digest, p11.getEcdsaDigestFormat(slotId), curveSpec);
        }
        catch (final UserFatalException e) {
            throw new SignatureException("Error occurred while formatting the digest", e);
        }
        
        final byte[] nonOctetSignature;
        try {
            // The session is released in finally, so it goes back to the library whether signInit
            // and sign succeed or fail.
            sessionHandle = p11.getTemporarySession(slotId);
            p11.signInit(sessionHandle, JNIPKCS11.CKM_ECDSA, keyHandle);
                        
            nonOctetSignature = p11.sign(sessionHandle, formattedDigest);
        }
        catch (final UserFatalException e) {
            throw new SignatureException("Signing on the PKCS#11 device failed", e);
        }
        finally {
            p11.releaseTemporarySession(slotId, sessionHandle);
        }        
        // The device's signature is converted to the ANSI X9.63 form that this class returns to
        // callers.
        return JNIPKCS11.convertEcdsaSignaturePkcs11ToAnsix963(nonOctetSignature);       
    }
    
    
    @Override
    protected final int engineSignUsingDigest(byte[] digest, byte[] signature, int offset, int len)
        throws SignatureException
    {
        byte[] lsig = engineSignUsingDigest(digest);        
        try {
            // The caller's buffer is checked against len before copying, and the temporary
            // signature is wiped in finally either way.
            if (lsig.length > len)
                throw new SignatureException("The output buffer is not large enough for the signature.");
            
            System.arraycopy(lsig, 0, signature, offset, lsig.length);            
            return lsig.length;
        }
        finally {
            SecureUtils.wipe(lsig);
            lsig = null;
        }
    }

    
    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature)
        throws SignatureException
    {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported.");
    }
    
    
    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int length)
        throws SignatureException
    {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported.");
    }

}
