/*
 * Base for RSA signatures whose digest algorithm is picked by each subclass constructor. It
 * accepts only the MS-CAPI RSA private key type and signs by asking the digest's hash object for
 * its signed hash.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithCapiDigestImpl;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * Base for MS-CAPI RSA w/digest signatures.
 */
abstract class RsaDigestSignature extends DigitalSignatureWithCapiDigestImpl 
{
	RsaDigestSignature( DigitalSignatureImpl.DigestAlgorithmInfo digestAlgorithmInfo )
    {
        super(digestAlgorithmInfo);
    }

    @Override
	protected CapiPrivateKey engineCheckKeyType( PrivateKey privateKey ) throws InvalidKeyException
	{
        CapiRsaPrivateKey rsaPrivateKey;
        
        try
        {
            rsaPrivateKey = (CapiRsaPrivateKey)privateKey;
        }
    	catch (ClassCastException e)
    	{
    		// The ClassCastException is kept as the cause, so callers see the expected class name
    		// and the original failure.
    		throw new InvalidKeyException(
                "Only MS-CAPI RSA keys are supported; key must be an instance of '"  +
    			CapiRsaPrivateKey.class.getName() + "'",
                e);
    	}
        
        return rsaPrivateKey;
	}

    /**
     * Returns whatever getSignedHash yields for the digest's hash, with no extra encoding or key
     * handling in this class.
     */
    @Override
    protected byte[] engineSignUsingCapiDigest(CapiDigest capiDigest)
        throws CapiException
    {
        // case where can sign digest directly
        return capiDigest.getHash().getSignedHash();
    }
}
