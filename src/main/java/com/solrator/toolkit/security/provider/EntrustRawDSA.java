package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.dsa.DsaWithNoneSignature;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Software raw DSA, chosen by EntrustDSA in raw mode and used by EntrustDSAImpl on the SHA-1
 * digest: the data given is signed as it is. The work is handed on to the toolkit's
 * NONEwithDSA signature.
 */
public final class EntrustRawDSA extends EntrustDSA {

	private final DsaWithNoneSignature raw = new DsaWithNoneSignature();

	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		raw.initVerify(key);
	}

	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		raw.initSign(key);
	}

	protected void engineUpdate(byte b) throws SignatureException {
		raw.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		raw.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException {
		return raw.sign();
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		return raw.verify(sigBytes);
	}

	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		raw.setParameter(param, value);
	}

	protected void engineSetParameter(AlgorithmParameterSpec params)
		throws InvalidAlgorithmParameterException {
		raw.setParameter(params);
	}

	protected Object engineGetParameter(String param) throws InvalidParameterException {
		return raw.getParameter(param);
	}

	public byte[] getDigest() {
		return raw.getDigest();
	}
}
