package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * JCE implementation of the HMac MAC algorithm that behaves differently depending on the type of key that is passed to
 * it - if given a key that is software-based (its getFormat() method returns "RAW"), the MAC calculation occurs in
 * software, but if given a key stored within a PKCS#11 hardware cryptographic device (the key is of type
 * com.solrator.toolkit.credentials.TokenSymmetricKey) then the calculation is performed on that external device.
 *
 * @see MacImpl
 */
public abstract class HMac extends MacSpi {
	/**
	 * A null name makes engineInit reject keys of that kind.
	 */
	private String rawImplName; // Name of algorithm impl for raw keys; null to reject raw keys
	private String pkcs11ImplName; // Name of algorithm impl for PKCS#11 devices; null to reject devices
	private MacImpl impl;
	private int macLength;

	/**
	 * Creates a new instance of HMac capable of dealing with both raw/software keys and PKCS#11-based keys. Pass null
	 * for one of the implementation names if that particular type of key is not to be handled.
	 *
	 * @param macLength Length of the MAC that will be produced by this algorithm when invoked
	 * @param rawImplName Name of the alg impl that is capable of dealing with raw/software-based keys
	 * @param pkcs11ImplName Name of the alg impl that is capable of dealing w/ PKCS#11 device-based keys
	 */
	HMac(int macLength, String rawImplName, String pkcs11ImplName) {
		// Reported by engineGetMacLength until engineInit has chosen an implementation.
		this.macLength = macLength;
		this.rawImplName = rawImplName;
		this.pkcs11ImplName = pkcs11ImplName;
	}

	/*
	 * The key is allowed to be either: - a TokenSymmetricKey that is stored on a PKCS#11 cryptographic device, or - a
	 * key that is software based (its getFormat method would return "RAW")
	 */
	protected final void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		SecurityEngine.assertCryptoOperationsAllowed();
		if (key == null) {
			throw new InvalidKeyException("The key cannot be null");
		}

		String implClassName;
		// Tested first, so a key class with format "RAW" always takes the software path. A null
		// format fails this test without throwing.
		if ("RAW".equalsIgnoreCase(key.getFormat())) {
			if (rawImplName == null) {
				// A RuntimeException rather than InvalidKeyException, so callers that only catch
				// key errors will not see it.
				throw new RuntimeException(
						"Internal error: no HMAC implementation found for software-based keys");
			}
			implClassName = rawImplName;
		} else if ("com.solrator.toolkit.credentials.TokenSymmetricKey".equals(key.getClass().getName())) {
			if (pkcs11ImplName == null) {
				throw new InvalidKeyException(
						"Keys that are stored on a PKCS#11 device are not supported by this HMAC algorithm");
			}
			implClassName = pkcs11ImplName;
		} else {
			// The message always lists RAW keys, and lists PKCS#11 keys only when this instance
			// handles them.
			throw new InvalidKeyException(
					"Unsupported key; only the following key types/formats are supported: ["
							+ "Software-based (keys with format 'RAW')"
							+ (pkcs11ImplName == null ? "" : ", PKCS11-based (keys of type TokenSymmetricKey)")
							+ "]");
		}

		try {
			if (impl == null || !impl.getClass().getName().equals(implClassName)) {
				impl = (MacImpl) AccessController.doPrivileged(new ImplInstantiator(this, implClassName));
			}
		} catch (Exception e) {
			throw new RuntimeException("Internal error: Unable to instantate an instance of the HMAC MAC algorithm implementation '"
					+ implClassName + "'", e);
		}

		// Params go to the chosen implementation: the software one ignores them and the PKCS#11
		// one rejects any non-null value.
		impl.init(key, params);
	}

	/**
	 * Like the update methods and engineReset, this needs a prior engineInit, because impl is only
	 * set there.
	 */
	protected final byte[] engineDoFinal() {
		SecurityEngine.assertCryptoOperationsAllowed();
		return impl.doFinal();
	}

	protected final void engineUpdate(byte[] buf, int start, int len) {
		SecurityEngine.assertCryptoOperationsAllowed();
		impl.update(buf, start, len);
	}

	protected final void engineUpdate(byte b) {
		SecurityEngine.assertCryptoOperationsAllowed();
		impl.updateByte(b);
	}

	/**
	 * Unlike the other engine methods, this does not check SecurityEngine.
	 */
	protected final void engineReset() {
		impl.reset();
	}

	protected final int engineGetMacLength() {
		SecurityEngine.assertCryptoOperationsAllowed();
		if (impl == null) {
			return macLength;
		}
		return impl.getMacLength();
	}
}
