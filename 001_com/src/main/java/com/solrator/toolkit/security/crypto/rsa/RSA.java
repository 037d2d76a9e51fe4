/*
 * RSA cipher that picks its engine by key type. Token and CAPI private keys get implementations
 * loaded by class name, and any other key uses the software implementation. implInit rejects
 * opaque parameters and checks the key kind for wrap and unwrap. It then derives the output size
 * in bytes from the key's bit size and initializes the chosen implementation with the direction,
 * key, spec, random source and mode string. implProcessData passes data straight to that
 * implementation.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.cipher.AsymmetricCipher;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.KeyWithConfinedImpl;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSA extends AsymmetricCipher {
	private RsaCipherImpl impl;
	private int outputSize;
	/**
	 * The mode string is handed to the implementation in implInit; the nested subclasses overwrite
	 * it in their constructors.
	 */
	String mode = "ECB";

	protected AlgorithmParameters engineGetParameters() {
		SecurityEngine.assertCryptoOperationsAllowed();
		return null;
	}

	/**
	 * Only PKCS1Padding is accepted, and the value is not stored: any other name throws.
	 */
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
			throw new NoSuchPaddingException(
					"The requested RSA padding scheme is not supported: " + padding);
		}
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Replaces any mode preset by a subclass constructor, since implInit reads this field
		// later.
		this.mode = mode;
	}

	protected AlgorithmParameters getParameters() {
		SecurityEngine.assertCryptoOperationsAllowed();
		return null;
	}

	protected final int engineGetKeySize(Key key) throws InvalidKeyException {
		SecurityEngine.assertCryptoOperationsAllowed();
		return keySizeOf(key);
	}

	/**
	 * Returns the modulus size in bits, used both by engineGetKeySize and, divided by 8, as the
	 * output block size.
	 */
	private int keySizeOf(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("The key cannot be null");
		}

		if (key instanceof KeyWithConfinedImpl) {
			String keyAl = key.getAlgorithm();
			if (!keyAl.equalsIgnoreCase("RSA"))
				throw new InvalidKeyException(
						"The RSA asymmetric cipher only operates with RSA keys; an Entrust private key was found but it represents a "
								+ keyAl + " private key");
			// A modulus byte length converts to bits by shifting left 3: a 256-byte modulus gives
			// 2048.
			return ((ConfinedRsaKey) ((KeyWithConfinedImpl) key).getConfinedKeyImpl()).getModulusByteLength() << 3;

		}
		String keyClassName = key.getClass().getName();
		if ("com.solrator.toolkit.credentials.TokenRSAPrivateKey".equals(keyClassName)
				|| "com.solrator.toolkit.credentials.CapiRsaPrivateKey".equals(keyClassName)) {
			// the modulus size of these keys is not read here; 4096 bits is assumed
			return 8192 >> 1;

		} else if (key instanceof RSAKey) {
			return (((RSAKey) key).getModulus().bitLength());

		} else {
			throw new InvalidKeyException(
					"The RSA asymmetric cipher only operates with RSA keys; unsupported key found ("
							+ keyClassName + ")");
		}
	}

	protected int implInit(int opmode, Key key, AlgorithmParameters params, AlgorithmParameterSpec spec)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// this class does not support algorithm parameters in opaque format
		if (params != null) {
			throw new InvalidAlgorithmParameterException(
					"Algorithm parameters in opaque format are not supported");
		}

		if (opmode == Cipher.WRAP_MODE) {
			if (!(key instanceof PublicKey)) {
				throw new InvalidKeyException(
						"When initializing the RSA cipher for key wrapping, a public key is required (Found "
								+ key.getClass().getName() + ")");
			}
		} else if (opmode == Cipher.UNWRAP_MODE) {
			if ((!(key instanceof PrivateKey))) {
				throw new InvalidKeyException(
						"When initializing the RSA cipher for key unwrapping, a private key is required (Found "
								+ key.getClass().getName() + ")");
			}
		}
		// The output size in bytes is the key size divided by 8: 2048 bits gives 256. For token
		// and CAPI keys this is always 512.
		outputSize = keySizeOf(key) >>> 3;

		String implClassName = null;
		String keyClassName = key.getClass().getName();
		// Only these two exact class names select a native implementation; subclasses of them fall
		// through to software.
		if ("com.solrator.toolkit.credentials.TokenRSAPrivateKey".equals(keyClassName)) {
			implClassName = "com.solrator.toolkit.security.crypto.rsa.RSAPKCS11";
		} else if ("com.solrator.toolkit.credentials.CapiRsaPrivateKey".equals(keyClassName)) {
			implClassName = "com.solrator.toolkit.security.crypto.rsa.RsaCapi";
		}
		if (implClassName != null) {
			// instantiate the implementation
			try {
				impl = (RsaCipherImpl) Class.forName(implClassName).newInstance();
			} catch (Exception e) {
				throw new InvalidKeyException(
						"Unable to instantiate the RSA algorithm implementation ('" + implClassName
								+ "') appropriate for usage with this type of key '" + keyClassName
								+ "': " + e.toString());
			}
		} else {
			impl = new SoftwareRsaCipherImpl();
		}

		// Encrypt and wrap count as the forward direction; decrypt and unwrap, or any other
		// opmode, count as the reverse.
		impl.init(opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE, key, spec, getPrng(), mode);

		return outputSize;
	}

	protected byte[] implProcessData(byte[] input, int offset, int len) throws BadPaddingException,
			IllegalBlockSizeException {
		return impl.process(input, offset, len);
	}

	protected int implGetOutputSize(int inputLen) {
		// Input longer than one modulus block reports 0; otherwise the output is one full block of
		// outputSize bytes.
		if (inputLen > outputSize) {
			return 0;
		}
		return outputSize;
	}

	// helper classes
	public static final class PaddingBlockType1 extends RSA {
		public PaddingBlockType1() {
			super.mode = "1";
		}
	}

	public static final class PaddingBlockType2 extends RSA {
		public PaddingBlockType2() {
			super.mode = "2";
		}
	}

	public static final class PaddingBlockTypeOAEP extends RSA {
		public PaddingBlockTypeOAEP() {
			super.mode = "OAEP";
		}
	}
}
