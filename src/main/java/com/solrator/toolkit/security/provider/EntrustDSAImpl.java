package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Hashes input with SHA-1 and passes only the digest to EntrustRawDSA for signing or verifying.
 * The last digest is kept for getDigest.
 */
final public class EntrustDSAImpl extends EntrustDSA {

	private MessageDigest digest;
	private EntrustRawDSA rawDsa = new EntrustRawDSA();
	private byte [] lastDigest; // digest of the last sign or verify operation

	public EntrustDSAImpl() {
		AlgorithmID id = null;
		// A SHA-1 provider is required; without one, construction fails with SecurityException.
		try {
			id = AlgorithmID.MessageDigestAlgs.id_sha1;
			digest = id.getMessageDigestInstance();
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(
				"The 'DSA' digital signature algorithm"
				+ " requires a JCA/JCE cryptographic service"
				+ " provider (CSP) be installed that supports the '"
				+ id.getJCAAlgName()
				+ "' message digest algorithm: "
				+ e.toString()
			);
		}
	}

	/**
	 * Initializes this object for verification. If this method
	 * is called again with a different argument, it negates the effect
	 * of this call.
	 *
	 * @param key the public key of the signer.
	 * @exception InvalidKeyException if the key is invalid.
	 */
	@Override
	protected void engineInitVerify(PublicKey key)
		throws InvalidKeyException {
			// getDigest returns null from here until the next sign or verify.
			lastDigest = null;
			digest.reset();
			rawDsa.engineInitVerify(key);
	}

	/**
	 * Initializes this object for signing. If this method is called
	 * again with a different argument, it negates the effect
	 * of this call.
	 *
	 * @param key the private key of the signer.
	 * @exception InvalidKeyException if the key is invalid.
	 */
	@Override
    protected void engineInitSign(java.security.PrivateKey key)
		throws InvalidKeyException {
	        lastDigest = null;
			digest.reset();
			rawDsa.engineInitSign(key);
	}

	/**
	 * Updates the data to be signed or verified, using the specified byte.
	 *
	 * @param b the byte to use for the update.
	 */
	@Override
	protected void engineUpdate(byte b)
		throws SignatureException {
			SecurityEngine.assertCryptoOperationsAllowed();
			digest.update(b);
	}

	/**
	 * Updates the data to be signed or verified, using the specified
	 * array of bytes, starting at the specified offset.
	 *
	 * @param b the array of bytes.
	 * @param off the offset to start from in the array of bytes.
	 * @param len the number of bytes to use, starting at the offset.
	 */
    @Override
    protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
			SecurityEngine.assertCryptoOperationsAllowed();
			digest.update(b,off,len);
    }

    @Override
    protected byte[] engineSign()
		throws SignatureException {
			SecurityEngine.assertCryptoOperationsAllowed();
			// digest() also resets the digest for the next message. The raw DSA receives only the
			// hash, 20 bytes for SHA-1.
			byte [] digestBytes = digest.digest();
			rawDsa.engineUpdate(digestBytes,0,digestBytes.length);
			// Stored before signing, so getDigest reflects this message even if the raw sign
			// throws.
			lastDigest = digestBytes;
			return rawDsa.engineSign();
	}

    @Override
    protected boolean engineVerify(byte[] sigBytes)
		throws SignatureException {
			SecurityEngine.assertCryptoOperationsAllowed();
			byte [] digestBytes = digest.digest();
			rawDsa.engineUpdate(digestBytes,0,digestBytes.length);
			lastDigest = digestBytes;
			return rawDsa.engineVerify(sigBytes);
	}

	/**
	 * Sets the specified algorithm parameter to the specified
	 * value on the raw DSA implementation.
	 *
	 * @param param the string name of the parameter.
	 * @param value the parameter value.
	 */
    @Override
    protected void engineSetParameter(String param, Object value)
		throws InvalidParameterException {
                rawDsa.engineSetParameter(param,value);
	}

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException
		{
                    rawDsa.engineSetParameter(params);
		}


	/**
	 * Returns the value of the specified algorithm parameter.
	 *
	 * @param param the string name of the parameter.
	 * @return the parameter value.
	 * @exception InvalidParameterException if the given parameter is invalid.
	 */
    @Override
    protected Object engineGetParameter(String param)
		throws InvalidParameterException {
			SecurityEngine.assertCryptoOperationsAllowed();
			return rawDsa.engineGetParameter(param);
	}

	/**
	 * getDigest comes from ExtendedSignature interface.
	 */
    @Override
	public byte [] getDigest() {
		SecurityEngine.assertCryptoOperationsAllowed();
		// Returns the stored array itself, not a copy. It is null before any sign or verify.
		return lastDigest;
	}

}
