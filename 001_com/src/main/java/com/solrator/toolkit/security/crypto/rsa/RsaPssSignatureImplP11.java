package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ObjectID;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#11 implementation of Signature for rsa/pss with hash of {sha-1, sha-224, sha-256, sha-384, sha-512}. It will
 * throw runtime errors if verifying
 */
public final class RsaPssSignatureImplP11 extends RsaPssSignatureBase {
	private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
			"com.solrator.toolkit.security.crypto.rsa", "RsaPssSignatureImplP11");
	private TokenRSAPrivateKey signingKey;
	private boolean pkcs11PssSupported;
	private long hashMechanismParam;
	private long mgfHashParam;

	RsaPssSignatureImplP11() {
	}

	/**
	 * Signature verification on a PKCS#11 device is not supported; always throws.
	 */
	protected final void engineInit(PublicKey publicKey, AlgorithmParameterSpec params)
			throws InvalidKeyException {
		throw new RuntimeException(
				"Signature verification on a PKCS#11 hardware device is not supported.");
	}

	protected final void engineInit(PrivateKey privateKey, AlgorithmParameterSpec params)
			throws InvalidKeyException {
		super.engineInit(privateKey, params);

		// The device parameters are mapped only when the device does its own PSS encoding.
		// Otherwise unsupported hashes here are not rejected at this point.
		if (pkcs11PssSupported) {
			RsaPssParameterSpec paramSpec = getPssParameterSpec();
			// Get the PSS parameters for the device
			{
				// get the hash
				AlgorithmID digestAlg = paramSpec.getHashAlgorithm();
				// The values are the PKCS#11 mechanism codes for each hash. An unlisted hash fails
				// init with InvalidKeyException.
				if (digestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
					hashMechanismParam = 544L; // CKM_SHA_1
				} else if (digestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
					hashMechanismParam = 597L; // CKM_SHA224
				} else if (digestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
					hashMechanismParam = 592L; // CKM_SHA256
				} else if (digestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
					hashMechanismParam = 608L; // CKM_SHA384
				} else if (digestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
					hashMechanismParam = 624L; // CKM_SHA512
				} else {
					throw new InvalidKeyException(
							"Invalid Algorithm Parameters: Unsupported digest algorithm '"
									+ digestAlg.toMessageString() + "'");
				}
				// Get the mask generation function
				AlgorithmID masKGenFunction = paramSpec.getMaskGenAlgorithm();
				// only mgf1 is supported
				if (!masKGenFunction.getAlgorithm().equals(ObjectID.Algorithms.id_mgf1)) {
					throw new InvalidKeyException(
							"Invalid Algorithm Parameters: Unsupported mask generation function (MGF) '"
									+ masKGenFunction.toMessageString() + "'");
				}
				// get the digest for mgf1
				Mgf1 maskGenerator = (Mgf1) getMaskGenerator();
				AlgorithmID mgfDigestAlg = maskGenerator.getDigestAlgorithm();
				if (mgfDigestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
					mgfHashParam = 1L; // CKG_MGF1_SHA1
				} else if (mgfDigestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
					mgfHashParam = 5L; // CKG_MGF1_SHA224
				} else if (mgfDigestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
					mgfHashParam = 2L; // CKG_MGF1_SHA256
				} else if (mgfDigestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
					mgfHashParam = 3L; // CKG_MGF1_SHA384
				} else if (mgfDigestAlg.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
					mgfHashParam = 4L; // CKG_MGF1_SHA512
				} else {
					throw new InvalidKeyException(
							"Invalid Algorithm Parameters: Unsupported mask generation function digest algorithm '"
									+ mgfDigestAlg.toMessageString() + "'");
				}
			}
		}
	}

	/**
	 * Verifies that the given key is an Entrust token RSA private key, records whether the device supports the
	 * CKM_RSA_PKCS_PSS mechanism and returns the key size (bit length).
	 */
	final int prepareKey(Key signingKey) throws InvalidKeyException {

		// Verify given key and extract the key size (bit length)
		if (signingKey instanceof TokenRSAPrivateKey) {
			TokenRSAPrivateKey tokenKey = (TokenRSAPrivateKey) signingKey;
			int bitLength = RsaKeyLength.getBitLength(tokenKey);
			// The key is kept even if the mechanism query below fails, so signing can still use
			// the software PSS path.
			this.signingKey = tokenKey;
			try {
				PKCS11Information pkcs11Info = new PKCS11Information(
						tokenKey.getPKCS11LibraryConnection());
				this.pkcs11PssSupported = pkcs11Info.getMechanismList(tokenKey.getSlotID())
						.hasMechanism(13L); // CKM_RSA_PKCS_PSS
			} catch (UserFatalException e) {
				// A failed mechanism query is treated as no device PSS support, so the device is
				// used only for the raw RSA step.
				this.pkcs11PssSupported = false;
			}
			return bitLength;
		} else {
			throw new InvalidKeyException(
					"When initializing for signature generation a token RSA private key is required (Expected: instance of "
							+ TokenRSAPrivateKey.class.getName() + ", Actual: "
							+ signingKey.getClass().getName() + ")");
		}
	}

	/**
	 * Signs the digest on the PKCS#11 device with CKM_RSA_PKCS_PSS when the device supports it; otherwise the PSS
	 * encoding is done in software by the superclass.
	 */
	protected final byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();

		if (!pkcs11PssSupported) {
			log
					.trace("engineSignUsingDigest - Performing PSS encoding in software because the CKM_RSA_PKCS_PSS mechanism is not supported by this PKCS#11 device.");
			return super.engineSignUsingDigest(digest);
		}
		log.trace("engineSignUsingDigest - Performing PSS encoding on the PKCS#11 device.");

		JNIPKCS11 jnip11 = null;
		try {
			jnip11 = signingKey.getPKCS11LibraryConnection().getJNIPKCS11();
		} catch (UserFatalException e) {
			throw new SignatureException("Unable to access the PKCS#11 device", e);
		}
		// Stays 0 if getTemporarySession fails, and is still passed to releaseTemporarySession in
		// finally.
		long p11session = 0;
		long keyHandle = signingKey.getObjectHandle();
		long slotID = signingKey.getSlotID();

		try {
			// get a session and the init the signature
			p11session = jnip11.getTemporarySession(slotID);
			// The salt length comes from the PSS parameter spec set at init.
			jnip11.SignInitWithRSAPSSParameters(p11session, 13L /* CKM_RSA_PKCS_PSS */, keyHandle,
					hashMechanismParam, mgfHashParam, getPssParameterSpec().getSaltLength());
			// do the signature
			return jnip11.sign(p11session, digest);
		} catch (UserFatalException e) {
			throw new SignatureException("Signing on the PKCS#11 device failed", e);
		} finally {
			// Zeroes the caller's array, so the digest cannot be reused after this call.
			SecureUtils.wipe(digest);
			digest = null;
			jnip11.releaseTemporarySession(slotID, p11session);
		}
	}

	/**
	 * Signs the already encoded block on the PKCS#11 device with raw RSA (CKM_RSA_X_509).
	 */
	final byte[] signDigest(byte[] digest, int digestBitLength) throws SignatureException {
		JNIPKCS11 jnip11 = null;
		try {
			jnip11 = signingKey.getPKCS11LibraryConnection().getJNIPKCS11();
		} catch (UserFatalException e) {
			throw new SignatureException("Unable to access the PKCS#11 device", e);
		}
		long p11session = 0;
		long keyHandle = signingKey.getObjectHandle();
		long slotID = signingKey.getSlotID();

		try {
			// get a session and perform the signature
			p11session = jnip11.getTemporarySession(slotID);
			jnip11.signInit(p11session, 3L /* CKM_RSA_X_509 */, keyHandle);
			return jnip11.sign(p11session, digest);

		} catch (UserFatalException e) {
			throw new SignatureException("Signing on the PKCS#11 device failed", e);
		} finally {
			// Zeroes the caller's encoded block after signing, whether it succeeds or fails.
			SecureUtils.wipe(digest);
			digest = null;
			jnip11.releaseTemporarySession(slotID, p11session);
		}
	}

	// Signature verification on a PKCS#11 device is not supported; always throws
	protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] rsaSignature) {
		throw new RuntimeException(
				"Signature verification on a PKCS#11 hardware device is not supported.");
	}
}
