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

/**
 * The Cryptographic Provider (CP) implementation of the RSA
 * asymmetric cipher.
 * <P>
 * Token and CAPI RSA private keys are handled by dedicated RsaAlgorithm
 * implementations loaded by class name; all other keys use the default
 * implementation.
 * </P>
 *
 */
public class RSA extends AsymmetricCipher {

    private RsaAlgorithm implementation;
	private int blockSize;
	/**
	 * Handed to the implementation's init. Subclasses replace it with "1", "2" or "OAEP", and
	 * engineSetMode can overwrite it.
	 */
	String mode = "ECB";

	@Override
	protected AlgorithmParameters engineGetParameters() {
		SecurityEngine.assertCryptoOperationsAllowed();
		return null;
	}

	@Override
	protected void engineSetPadding(String paddingScheme) throws NoSuchPaddingException {
		// Only PKCS#1 padding is accepted.
		if (!"PKCS1Padding".equalsIgnoreCase(paddingScheme)) {
			throw new NoSuchPaddingException("The requested RSA padding " +
				"scheme is not supported: " + paddingScheme);
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		this. mode = mode;
	}

	protected AlgorithmParameters getParameters() {
		SecurityEngine.assertCryptoOperationsAllowed();
		return null;
	}

	/**
	 * Calculate the key size in bits.
	 */
	@Override
	protected final int engineGetKeySize(Key key) throws InvalidKeyException {
		SecurityEngine.assertCryptoOperationsAllowed();
		return getKeyBits(key);
	}

	private int getKeyBits(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("The key cannot be null");
		}

		// For a confined private key, the length is taken from the confined implementation.
		if (key instanceof KeyWithConfinedImpl) {
			// A confined key must declare "RSA"; its confined implementation is then cast to
			// ConfinedRsaKey.
			String algorithm = key.getAlgorithm();
			if (!algorithm.equalsIgnoreCase("RSA")) {
				throw new InvalidKeyException("The RSA asymmetric cipher only " +
					"operates with RSA keys; an Acme private key was found " +
					"but it represents a " + algorithm + " private key");
			}
			ConfinedRsaKey impl = (ConfinedRsaKey)((KeyWithConfinedImpl)key).getConfinedKeyImpl();
			return (impl.getByteLength() << 3);
		}

		// Token and CAPI private keys are reported as 4096 bits.
		String className = key.getClass().getName();
		// Matched by class name, so these classes are not needed on the class path. Their modulus
		// is not read, and 4096 bits is assumed, giving a 512-byte block size.
		if ("com.solrator.toolkit.credentials.TokenRSAPrivateKey".equals(className) ||
			"com.solrator.toolkit.credentials.CapiRsaPrivateKey".equals(className)) {
            return 4096;
		}
		if (key instanceof RSAKey) {
			return ((RSAKey)key).getModulus().bitLength();
		} else {
			throw new InvalidKeyException("The RSA asymmetric cipher only " +
				"operates with RSA keys; unsupported key found (" +
				className + ")");
		}
	}

	@Override
	protected int implInit(int opMode, Key key, AlgorithmParameters params,
		AlgorithmParameterSpec spec)
		throws InvalidKeyException, InvalidAlgorithmParameterException {

		// Only an AlgorithmParameterSpec is accepted, never opaque parameters.
		if (params != null) {
			throw new InvalidAlgorithmParameterException(
				"Algorithm parameters in opaque format are not supported");
		}

		// For key wrapping and key unwrapping operations, ensure that the
		// appropriate kind of RSA key (public or private) was provided.
		if (opMode == Cipher.WRAP_MODE) {
			// Wrapping needs a public key and unwrapping a private key; encrypt and decrypt modes
			// accept either.
			if (!(key instanceof PublicKey)) {
				throw new InvalidKeyException("When initializing the RSA " +
					"cipher for key wrapping, a public key is required " +
					"(Found " + key.getClass().getName() + ")");
			}
		} else if (opMode == Cipher.UNWRAP_MODE) {
			if (!(key instanceof PrivateKey)) {
				throw new InvalidKeyException("When initializing the RSA " +
					"cipher for key unwrapping, a private key is required " +
					"(Found " + key.getClass().getName() + ")");
			}
		}

		// Bit lengths that are not a multiple of 8 round down, for example 2048 to 256 and 2047 to
		// 255.
		blockSize = getKeyBits(key) >>> 3;

		// Determine the class of RsaAlgorithm implementation to instantiate
		String implementationClass = null;

		String className = key.getClass().getName();
        if ("com.solrator.toolkit.credentials.TokenRSAPrivateKey".equals(className)) {
            implementationClass = "com.solrator.toolkit.security.crypto.rsa.RSAPKCS11";
        } else if ("com.solrator.toolkit.credentials.CapiRsaPrivateKey".equals(className)) {
            implementationClass = "com.solrator.toolkit.security.crypto.rsa.RsaCapi";
        }
        // Loaded by name so the token and CAPI classes are needed only when such a key is used.
        // init then treats only ENCRYPT_MODE and WRAP_MODE as encryption.
        if (implementationClass != null) {
			// Instantiate the chosen implementation of the RsaAlgorithm abstract base class
			try {
				implementation = (RsaAlgorithm)Class.forName(
					implementationClass).newInstance();
			} catch (Exception e) {
				throw new InvalidKeyException("Unable to instantiate the " +
					"RSA algorithm implementation ('" +
					implementationClass + "') appropriate for usage with " +
					"this type of key '" + className + "': " + e.toString());
			}
		} else {
			// Use the default implementation
			implementation = new DefaultRsaAlgorithm();
		}

		// Initialize the implementation
		implementation.init( (opMode ==Cipher.ENCRYPT_MODE ||
								opMode == Cipher.WRAP_MODE), key, spec, getPrng(), mode);

		return blockSize;
	}

	@Override
	protected byte[] implProcessData(byte[] data, int offset, int length)
		throws BadPaddingException, IllegalBlockSizeException {
		return implementation.processBlock(data, offset, length);
	}

	@Override
	protected int implGetOutputSize(int inputLen) {
		// Any input up to one block is reported as a full block of output; larger input reports 0.
		if (inputLen > blockSize) {
			return 0;
		}
		return blockSize;
	}

	/**
	 * RSA with block type 1 asymmetric cipher class.
	 */
	public static final class PaddingBlockType1 extends RSA {

		public PaddingBlockType1() {
			// Each subclass differs only in the mode string passed to the implementation, which
			// selects the padding block type.
			mode = "1";
		}
	}

	/**
	 * RSA with block type 2 asymmetric cipher class.
	 */
	public static final class PaddingBlockType2 extends RSA {

		public PaddingBlockType2() {
			mode = "2";
		}
	}

	/**
	 * RSA with Optimal Asymmetric Encryption Padding (OAEP).
	 */
	public static final class PaddingBlockTypeOAEP extends RSA {

		public PaddingBlockTypeOAEP() {
			mode = "OAEP";
		}
	}

}
