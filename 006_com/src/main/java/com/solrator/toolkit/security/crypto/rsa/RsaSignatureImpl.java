package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;

import java.security.AccessController;

/**
* This is the entry point for algorithm specific instantiation of RSA 
* PKCS#1 signature implementation instances.
*/
public abstract class RsaSignatureImpl extends DigitalSignatureWithSoftDigestImpl
{
	RsaSignatureImpl ()
	{
	}


	RsaSignatureImpl (DigestAlgorithmInfo soft)
	{
		this.setDigestAlgInfo (soft);
	}


	/**
	* Creates a new RSA PKCS#1 signature implementation of the specified type.
	*/
	public static DigitalSignatureImpl getInstance (String name)
                                                	throws RuntimeException
	{
		// load the signing class
		try
		{
			SignatureImplLoader loader = new SignatureImplLoader (name);
			// The loader runs under doPrivileged, so loading uses this code's permissions. Any
			// failure becomes a RuntimeException naming the requested type.
			return (DigitalSignatureImpl)AccessController.doPrivileged (loader);
		}
		catch (Exception loadException)
		{
			throw new RuntimeException ("Unable to instantate an instance of the RSA signature implementation '"+name+"': "+loadException.toString ());
		}
	}
}
