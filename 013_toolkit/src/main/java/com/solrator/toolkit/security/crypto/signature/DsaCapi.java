/*
 * Signs data with DSA keys held in CAPI. Input is hashed by a CAPI SHA-1 hash object on the key's
 * provider, and the 40-byte CAPI signature is converted through RStoASN1. engineInitSign resolves
 * the key and fetches the digest. engineUpdate and engineSign first call initCapiHash, which
 * creates the hash lazily and, for container-based keys, reopens the provider and key. releaseCapi
 * runs after every sign, so each signature starts a fresh hash; verification always throws.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.credentials.CapiDsaPrivateKey;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.provider.EntrustDSA;
import com.solrator.toolkit.util.SecureUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * A class used for DSA Signature's that are used with the Capi Private Keys.
 *
 */

public class DsaCapi extends EntrustDSA {
	/**
	 * True once createCapiHash has run for the current signature; releaseCapi clears it so the
	 * next update or sign rebuilds the hash.
	 */
	boolean hashInitialized;
	CapiDsaPrivateKey privateKey;
	CryptProvider cryptProvider;
	CryptKey cryptKey;
	CapiDigest capiDigest;
	/**
	 * Set only when engineInitSign received a CapiDummyPrivateKey; initCapiHash uses it to reopen
	 * the container after releaseCapi closed it.
	 */
	CryptKeyProvInfo keyProvInfo;
	
	/**
	 * In this class assigned only in engineSign, so getDigest returns null until a sign has read
	 * the hash value.
	 */
	byte[] hashValue;
	
	protected void engineInitSign(PrivateKey privkey) throws InvalidKeyException{
		
		releaseCapi();
		keyProvInfo = null;
		if (privkey instanceof CapiDummyPrivateKey) {
			keyProvInfo =  ((CapiDummyPrivateKey) privkey).getCryptKeyProvInfo();
			try {
				cryptProvider = CryptProvider.getInstance (	keyProvInfo.getContainerName(),
															keyProvInfo.getProviderName(),
															keyProvInfo.getProviderType(),
															keyProvInfo.getFlags());
				 cryptKey = CryptKey.getInstance(cryptProvider, KeySpec.AT_SIGNATURE);	
				 privkey = CapiPrivateKey.getInstance(cryptKey);
			} catch (CapiException e) {
				releaseCapi();
				throw new InvalidKeyException("Could not retrieve key information from CAPI: " + 
										e.getMessage());
			}
		}
		
		if(!( privkey instanceof CapiDsaPrivateKey) ){
			//we realease all CAPI objects because we are only interested 
			//in storing CapiPrivateKey. If none was passed only the CryptProvider and 
			//cryptKey will be created therefore it is important to release them. 
			releaseCapi();
			throw new InvalidKeyException("Private key is not a CAPI DSA key");
		}
		
		this.privateKey = (CapiDsaPrivateKey)privkey;
		
		try {
			capiDigest = (CapiDigest)SecureUtils.getEntrustMessageDigest("SHA1CAPI");
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException (
					"The Entrust JCA/JCE cryptographic service provider has been tampered with: An implementation for a supported message digest algorithm could not be found: " +
					e.toString());
		} catch (ClassCastException e) {
			throw new SecurityException (
					"The Entrust JCA/JCE cryptographic service provider has been tampered with: Expecting a MS-CAPI message digest instance: " +
					e.toString());
		} finally {
			// Runs on success too, closing the provider and key just opened for a dummy key;
			// initCapiHash then reopens them from keyProvInfo and replaces privateKey.
			releaseCapi();
		}
		
		try {
			initCapiHash();
		} catch (CapiException e) {
			releaseCapi();
			throw new InvalidKeyException( "Unable to get message digest for given private key: " +
					e.getMessage());
		}
	}
	protected byte[] engineSign() throws SignatureException {
		try{
			initCapiHash();
		} catch (CapiException e){
			throw new SignatureException ("Could not initialize hashing in CAPI: " + e.getMessage());
		}
		try{
			// The hash value is read before getSignedHash, so getDigest reports the hash that was
			// signed.
			hashValue = capiDigest.getHash().getHashValue();
			byte[] signedHash = capiDigest.getHash().getSignedHash();
			// Only a 40-byte result, two 20-byte halves, is accepted; a 48-byte result, for
			// example, throws.
			if (signedHash.length != 40)
				throw new SignatureException("Signed data returned from CAPI device has incorrect length");
			// Bytes 20 to 39 become s and bytes 0 to 19 become r, both read as unsigned, and s is
			// passed to RStoASN1 first.
			byte[] s = new byte[ 20];
			System.arraycopy( signedHash, 20, s, 0, 20);
			byte[] r = new byte[20];
			System.arraycopy(signedHash, 0, r, 0, 20);

			return RStoASN1( new BigInteger(1, s),
					new BigInteger(1, r));
		} catch (CapiException e) {
			throw new SignatureException( "Could not sign message digest: " +
					e.toString());
		} finally {
			// Closing everything here means the next update reopens the hash through initCapiHash,
			// and for a dummy key the container as well.
			releaseCapi();
		}

	}
	protected final void engineInitVerify( PublicKey key) throws InvalidKeyException{
		throw new InvalidKeyException(
				"Signature verification through CAPI is not supported");
	}

	protected void engineUpdate(byte b) throws SignatureException {
		try{
			initCapiHash();
		} catch (CapiException e){
			throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage());
		}
		capiDigest.update(b);
	}
	protected void engineUpdate( byte[] input, int offset, int length) throws SignatureException {
		try{
			initCapiHash();
		} catch (CapiException e){
			throw new SignatureException("Could not initialize hashing in CAPI: " + e.getMessage());
		}
		capiDigest.update(input, offset, length);
	}
	protected final boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException(
				"Signature verification is not supported");
	}
	public final byte[] getDigest() {
		return this.hashValue;
	}
	/**
	 * Does nothing while hashInitialized is set. A null cryptKey with keyProvInfo present means
	 * releaseCapi closed the dummy key's container, so it is reopened and privateKey replaced
	 * before the hash is created on that key's provider.
	 */
	void initCapiHash() throws CapiException {
		if ( !hashInitialized ) {
			if ( keyProvInfo != null && cryptKey == null) {
				cryptProvider = CryptProvider.getInstance(	
						keyProvInfo.getContainerName(),
						keyProvInfo.getProviderName(),
						keyProvInfo.getProviderType(),
						keyProvInfo.getFlags()
				);
				cryptKey = CryptKey.getInstance(cryptProvider ,KeySpec.AT_SIGNATURE);
				privateKey = (CapiDsaPrivateKey)CapiPrivateKey.getInstance(cryptKey);
			}
			
			capiDigest.createCapiHash( privateKey.getCryptProvider());
			hashInitialized = true;
		}
	}
	/**
	 * capiDigest is closed but kept, while cryptKey and cryptProvider are nulled so initCapiHash
	 * can tell they must be reopened; privateKey is left untouched.
	 */
	void releaseCapi() {
		if (capiDigest != null )
			capiDigest.closeHash();
		if (cryptKey != null){
			cryptKey.close();
			cryptKey = null;
		}
		if(cryptProvider != null){
			cryptProvider.close();
			cryptProvider = null;
		}

		hashInitialized = false;
	}
}
