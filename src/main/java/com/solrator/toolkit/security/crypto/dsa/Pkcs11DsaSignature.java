/*
 * Signs digests with a DSA private key held on a PKCS#11 device, while the digest itself is
 * computed in software before engineSignUsingDigest is reached. A signing init passes the key to
 * initKey, which accepts only a TokenDSAPrivateKey and stores it with its domain parameters. Each
 * later sign call borrows a temporary session on the key's slot, runs the device DSA mechanism,
 * and re-encodes the device's raw r-then-s output as a DER SEQUENCE of two INTEGERs. Verification
 * is not offered: the public-key init and both verify paths throw an unchecked exception.
 */
package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.credentials.TokenDSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;

/**
 * <br>
 * <b>***** Implementation for internal toolkit use only. *****</b>
 */
abstract class Pkcs11DsaSignature extends DigitalSignatureWithSoftDigestImpl
{
    /**
     * Set only by a successful initKey and not read by the signing path in this class, which
     * leaves the parameters to the device.
     */
    DSAParams params;       // The DSA domain parameters
    /**
     * The device key used by signDigest; it is null until a signing init succeeds and is reset to
     * null at the start of every new init.
     */
    private TokenDSAPrivateKey tokenKey;

    
    /**
     * The digest algorithm is fixed by the concrete subclass and handed to the superclass through
     * setDigestAlgInfo.
     */
    Pkcs11DsaSignature(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo) { setDigestAlgInfo(digestAlgInfo); }    
    

    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineInit(java.security.PublicKey, 
     *                 java.security.spec.AlgorithmParameterSpec)
     */
    protected final void engineInit(PublicKey publicKey, AlgorithmParameterSpec params)
        throws InvalidKeyException
    {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
    }
    
    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineInit(java.security.PrivateKey, 
     *                 java.security.spec.AlgorithmParameterSpec)
     */
    // Override without final decl.
    protected void engineInit(PrivateKey key, AlgorithmParameterSpec params) 
        throws InvalidKeyException
    {
        initKey(key, params);
    }

    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineSignUsingDigest(byte[])
     */
    protected final byte[] engineSignUsingDigest(byte[] digest) 
        throws SignatureException
    {
        return signDigest(digest);
    }

    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineSignUsingDigest(byte[], byte[], int, int)
     */
    protected final int engineSignUsingDigest(byte[] digest, byte[] outbuf, int offset, int length) 
        throws SignatureException
    {
        byte[] signature = engineSignUsingDigest(digest);
        // The signature array is wiped in the finally block whether the copy succeeded or the
        // buffer was too small.
        try
            {
            // Only length is compared; if offset plus the signature length runs past the end of
            // outbuf, arraycopy throws IndexOutOfBoundsException instead.
            if (signature.length > length) 
                throw new SignatureException("The output buffer is not large enough for the signature");
            System.arraycopy(signature, 0, outbuf, offset, signature.length);
            return signature.length; 
            }
        finally { SecureUtils.wipe(signature); }
    }

    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineVerifyUsingDigest(byte[], byte[])
     */
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) 
        throws SignatureException
    {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineVerifyUsingDigest(byte[], byte[], int, int)
     */
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int length) 
        throws SignatureException
    {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
    }


    private void initKey(Key key, AlgorithmParameterSpec params) 
        throws InvalidKeyException
    {
        // Any AlgorithmParameterSpec is rejected, so the domain parameters can only come from the
        // key.
        if (params != null) 
            throw new InvalidKeyException(
                "Invalid parameters for an DSA signature algorithm; parameters are not supported");

        // Clearing the field first means that if any check below throws, a later sign call cannot
        // reuse the previously initialised key.
        tokenKey = null;
        // This local shadows the field; the field is assigned only at the end, after every check
        // has passed.
        TokenDSAPrivateKey tokenKey;
        if (key instanceof TokenDSAPrivateKey)
            {
            tokenKey = (TokenDSAPrivateKey)key;
            // Wrapping the RuntimeException keeps the declared InvalidKeyException contract when
            // the token cannot supply its parameters.
            try { this.params = tokenKey.getParams(); }
            catch (RuntimeException e) 
                { 
                throw new InvalidKeyException(
                    "Unable to extract the DSA domain parameters from the DSA private key", e); 
                }
            }
        else throw new InvalidKeyException(
                "This DSA signature algorithm implementation only operates with DSA keys that exist on a PKCS#11 device; unsupported key found." +
                key.getClass().getName() + ")");
            
        // The parameters are fetched again and checked for null, because a token key may return
        // null without throwing.
        DSAParams dsaParams = tokenKey.getParams();
        if (dsaParams == null) 
            throw new InvalidKeyException("The DSA private key is invalid",            
            new InvalidAlgorithmParameterException("DSA domain parameters are missing"));
        this.params = dsaParams;
        this.tokenKey = tokenKey;
    }


    /** Signs, and returns a signature in ASN.1 DER encoding. */ 
    private byte[] signDigest(byte[] digest) throws SignatureException
    { 
    	JNIPKCS11 pkcs11;
    	// A UserFatalException from the library connection becomes the checked SignatureException
    	// that signing callers expect.
    	try { pkcs11 = tokenKey.getPKCS11LibraryConnection().getJNIPKCS11(); }
        catch (UserFatalException e) 
            { throw new SignatureException("Unable to access the PKCS#11 device", e); }
    	// Starts at 0 so the finally block always has a value to pass back when releasing the
    	// session.
    	long session = 0;
    	long keyHandle = tokenKey.getObjectHandle();
    	long slotID = tokenKey.getSlotID();
    	try
    		{
            // One temporary session is borrowed per signature and returned in the finally block,
            // so no session stays open between calls.
            session = pkcs11.getTemporarySession(slotID);
            pkcs11.signInit(session, 17L /* CKM_DSA */, keyHandle);
            // The device returns r and s as two equal-length big-endian halves; for a 160-bit q
            // that is 40 bytes, split into 20 and 20.
            byte[] concattedSignature = pkcs11.sign(session, digest);
    
            /* Unwrap r and s from the concatenated signature */
            byte[] temp = new byte[concattedSignature.length >>> 1];
            System.arraycopy(concattedSignature, 0, temp, 0, temp.length);
            // The value is read as unsigned, so a high first byte does not make r negative;
            // BigInteger keeps its own magnitude, so temp can be refilled for s.
            BigInteger r = new BigInteger(1, temp);
            System.arraycopy(concattedSignature, temp.length, temp, 0, temp.length);
            BigInteger s = new BigInteger(1, temp);
            
            // This is the same SEQUENCE of INTEGER r and INTEGER s that the software
            // implementation produces and decodes.
            SEQUENCE asnSignature = new SEQUENCE();
            asnSignature.addComponent(new INTEGER(r));
            asnSignature.addComponent(new INTEGER(s));
            return DerCoder.encode(asnSignature);
    		}
    	catch (UserFatalException e) 
            { throw new SignatureException("Signing on the PKCS#11 device failed", e); }
    	finally { pkcs11.releaseTemporarySession(slotID, session); }
    }
}
