/*
 * Signs a caller-supplied 20-byte hash instead of hashing message data. Updates copy bytes into
 * hashValue, and engineSign checks that exactly 20 arrived. It then loads them into the CAPI hash
 * with setHashValue and lets DsaCapi.engineSign produce the signature.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.exceptions.CapiException;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;

/**
 * A class used for DSA Signature's that are used with the Capi Private Keys.
 */
public final class RawDsaCapi extends DsaCapi{
	private int bytesWritten;
	
	protected void engineInitSign( PrivateKey privkey) throws InvalidKeyException{
		// A fresh 20-byte array and a zero count on each init, so bytes from an earlier unfinished
		// signature are not reused.
		this.hashValue = new byte[20];
		bytesWritten =0;
		super.engineInitSign(privkey);
	}
	protected byte[] engineSign() throws SignatureException {
		try{
			initCapiHash();
		} catch (CapiException e){
			throw new SignatureException ("Could not initialize hashing in CAPI: " + e.getMessage());
		}
		try{
			// Fewer than 20 bytes, such as 16, fail here; engineUpdate already refuses more than
			// 20.
			if (bytesWritten != hashValue.length) {
				throw new SignatureException("Expected " + hashValue.length + " hash bytes but got " + bytesWritten);
			}
			capiDigest.getHash().setHashValue(hashValue);
			return super.engineSign();
		} catch (CapiException e) {
			throw new SignatureException( "Could not sign message digest: " +
					e.toString());
		} finally {
			reset();

		}

	}

	
	protected void engineUpdate( byte b) throws SignatureException {
		if (bytesWritten < hashValue.length) {
			hashValue[bytesWritten++] = b;
		} else {
			throw new SignatureException("Cannot add more data to be signed");
		}

	}
	protected void engineUpdate( byte[] input, int offset, int length)
			throws ArrayIndexOutOfBoundsException, SignatureException {
		if ( length <0 ||
			 offset < 0 ||
			 offset + length > input.length ){
			throw new ArrayIndexOutOfBoundsException( "Given offset/length are outside of array bounds." );
		}
		// Checked before any copy, so a rejected call leaves earlier bytes intact; 16 written plus
		// 8 more gives 24, over 20.
		if(bytesWritten + length > hashValue.length) {
			throw new SignatureException("Cannot add more data to be signed");
		}
		for(int i = offset; i< length + offset;++i) {
			this.hashValue[bytesWritten] = input[i];
			++bytesWritten;
		}

	}

	
	private void reset() {
		bytesWritten =0;
		releaseCapi();
		
	}
	

}
