/*
 * Computes an HMAC on a PKCS#11 device using a TokenSymmetricKey. init stores the key, checks that
 * the key supports the mechanism and drops any open session. The first update or doFinal after
 * that lazily opens a temporary session and calls signInit. doFinal reads the MAC with signFinal
 * and always releases the session, so the next calculation starts fresh. A non-null jnipkcs11
 * field marks a session on which signInit has already succeeded.
 */
package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.credentials.TokenSymmetricKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

abstract class Pkcs11HMacImpl extends MacImpl {
	private long mechanism;
	private TokenSymmetricKey key;
	private Long sessionHandle;
	private JNIPKCS11 jnipkcs11;
	private int macLength;
	private byte[] singleByte;

	Pkcs11HMacImpl(int macLength, long mechanism) {
		this.mechanism = mechanism;
		this.macLength = macLength;
	}

	private void ensureSession() {
		try {
			// A non-null connection means signInit already ran on the current session, so later
			// updates reuse it.
			if (jnipkcs11 != null) {
				return;
			}

			// This local shadows the field, which is set only after signInit succeeds, so a failed
			// signInit leaves the object still uninitialized.
			final JNIPKCS11 jnipkcs11 = key.getPKCS11LibraryConnection().getJNIPKCS11();

			if (sessionHandle == null) {
				sessionHandle = new Long(jnipkcs11.getTemporarySession(key.getSlotID()));
			}

			boolean initialized = false;
			try {
				jnipkcs11.signInit(sessionHandle, mechanism, key.getObjectHandle());
				initialized = true;
			} finally {
				// If signInit threw, the temporary session is returned here so it is not leaked,
				// and the handle is cleared for the next attempt.
				if (!initialized) {
					jnipkcs11.releaseTemporarySession(key.getSlotID(), sessionHandle);
					sessionHandle = null;
				}
			}
			this.jnipkcs11 = jnipkcs11;

		} catch (UserFatalException e) {
			throw new RuntimeException("Internal error during crypto operation", e);
		}
	}

	/**
	 * Both fields are cleared, so the next update or doFinal runs ensureSession again and calls
	 * signInit anew.
	 */
	private void releaseSession() {
		if (sessionHandle != null) {
			jnipkcs11.releaseTemporarySession(key.getSlotID(), sessionHandle);
		}

		sessionHandle = null;
		jnipkcs11 = null;
	}

	protected void finalize() throws Throwable {
		releaseSession();
		super.finalize();
	}

	final void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (key instanceof TokenSymmetricKey) {
			this.key = (TokenSymmetricKey) key;
			this.key.assertMechanismSupported(mechanism);
		} else {
			throw new InvalidKeyException(
					"PKCS#11 HMACs only work with keys of type TokenSymmetricKey; the type of the given key is "
							+ key.getClass().getName());
		}

		if (params != null) {
			throw new InvalidKeyException(
					"Algorithm parameters cannot be used with this algorithm");
		}

		// Dropping the session discards any calculation left over from an earlier key, so the next
		// update starts over with this key.
		releaseSession();
	}

	final byte[] doFinal() {
		ensureSession();
		try {
			return jnipkcs11.signFinal(sessionHandle);
		} catch (UserFatalException e) {
			throw new RuntimeException("Internal error during crypto operation", e);
		} finally {
			// The session is released even when signFinal fails, which also serves as the reset
			// for the next MAC.
			releaseSession();
		}
	}

	final void update(byte[] buf, int start, int len) {
		ensureSession();
		try {
			jnipkcs11.signUpdate(sessionHandle.longValue(), buf, start, len);
		} catch (UserFatalException e) {
			throw new RuntimeException("Internal error during C_SignUpdate operation", e);
		}
	}

	final void updateByte(byte b) {
		// One 1-byte buffer is reused, and each single byte is sent to the device as its own
		// signUpdate call.
		if (singleByte == null) {
			singleByte = new byte[1];
		}

		singleByte[0] = b;
		update(singleByte, 0, 1);
	}

	final void reset() {
		releaseSession();
	}

	/**
	 * Returns the length given to the constructor, not a value read from the device.
	 */
	final int getMacLength() {
		return macLength;
	}
}
