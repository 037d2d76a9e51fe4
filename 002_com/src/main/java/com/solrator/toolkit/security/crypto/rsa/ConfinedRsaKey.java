package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.ConfinedKeyImpl;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.rsa.RSAPrivateKey;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;

/**
 * Confined private key (RSA)
 *
 */
public final class ConfinedRsaKey implements ConfinedKeyImpl {

	/** The masked data for the backing RSA private key object. */
	private byte[] wrappedKey;
	/** The seed from which the mask over the backing RSA private key is derived. */
	private byte[] keySeed;
	/** The RSA Modulus size, in bytes. */
	private int keyByteLength;

	/** Construct a confined key.
	 *
	 * @param data Data for the backing RSA private key object.
	 * @param seed The seed used to derive the mask that prevents the backing RSA
     * private key from being seen in-memory.
	 */
	public ConfinedRsaKey(byte[] data, byte[] seed) throws InvalidKeyException {
		// Keeps the caller's arrays, not copies; wipe() later acts on these same arrays.
		this.wrappedKey = data;
		keySeed = seed;
		// Passes null so no usage permission is checked. This only reads the modulus length, and
		// it throws InvalidKeyException if the unmasked data is not an RSA private key.
		RSAPrivateKey key = loadPrivateKey(null);
		try {
			keyByteLength = RsaUtils.getModulusByteLength(key);
		} finally {
			key = null;	// allow early gc
		}
	}

	/** Encrypt a value. */
	synchronized byte[] encrypt(byte[] bytes, int offset, int length, int paddingType,
        byte[] parameters, SecureRandom random) throws BadPaddingException {
		// Synchronized, unlike decrypt.
		SecurityEngine.assertCryptoOperationsAllowed();
		RSAPrivateKey key = null;
		try {
			// Private-key encryption requires the signing permission (bit 0 of the seed XOR).
			key = loadPrivateKey(Boolean.FALSE);
		} catch (InvalidKeyException e) {
			// Permission or format failures surface as BadPaddingException.
			throw new BadPaddingException(e.toString());
		}
		try {
			byte[] data = (new ConfinedRsaCipher(this)).encrypt(
                bytes, offset, length, paddingType, parameters, key, random);

			// Left-pad the result with zeros up to the modulus length, or drop a
			// redundant leading zero byte when the result is longer.
			int difference = keyByteLength - data.length;
			// For example, with a 256-byte modulus a 255-byte result gets one leading zero. A
			// 257-byte result starting with zero loses that one byte. Other lengths are returned
			// unchanged.
			if (difference > 0) {
				byte[] padded = new byte[data.length + difference];
				System.arraycopy(data, 0, padded, difference, data.length);
				return padded;
			}
			else if ((difference < 0) && (data[0] == (byte)0)) {
					byte[] truncated = new byte[data.length - 1];
					System.arraycopy(data, 1, truncated, 0, data.length - 1);
					return truncated;
			}
			return data;
		} finally {
			key = null;	// allow early gc
		}
	}

	/** Decrypt a value. */
	byte[] decrypt(
        byte[] bytes, int offset, int length, int paddingType,
        byte[] parameters, SecureRandom random) throws BadPaddingException {
		SecurityEngine.assertCryptoOperationsAllowed();
		RSAPrivateKey key = null;
		try {
			// Requires the decryption permission (bit 1 of the seed XOR).
			key = loadPrivateKey(Boolean.TRUE);
		} catch (InvalidKeyException e) {
			throw new BadPaddingException(e.toString());
		}
		try {
			return (new ConfinedRsaCipher(this)).decrypt(
                bytes, offset, length, paddingType, parameters, key, random);
		} catch (Exception e) {
            // Any failure during decryption is reported as BadPaddingException with a fixed
            // prefix.
            throw new BadPaddingException("Message could not be decrypted!"
                + e.getMessage());
		} finally {
			key = null;	// allow early gc
		}
	}

	/** Load the backing RSA private key object.
	 *
	 * @param requireDecryptionAllowed null for no usage check, TRUE to require that
	 * decryption is permitted, FALSE to require that signing is permitted.
	 * @throws InvalidKeyException Thrown if the requested usage is not permitted or the
	 * private key is not a properly formatted RSA private key
	 */
	private RSAPrivateKey loadPrivateKey(Boolean requireDecryptionAllowed) throws InvalidKeyException {

		ExtendedHasher hasher = new ExtendedHasher();
		byte[] keyData = new byte[wrappedKey.length];
		byte[] keyMask = null;
		try {
			// Generate the mask for recovering the backing RSA private key value from the caller supplied seed.
			hasher.setInput(keySeed);
			// The mask is regenerated from the seed on every call and is exactly as long as the
			// masked data. The unmasked key therefore exists only for the duration of a call.
			keyMask = hasher.getOutput(wrappedKey.length, 1);

			// XOR the mask with the masked private key in order to recover the original backing RSA private key value.
			for (int i = 0; i < wrappedKey.length; i++) {
				keyData[i] = (byte)(
					(0xFF & (short)keyMask[i]) ^
									(0xFF & (short)wrappedKey[i]));
			}
		} finally {
			// Hasher state and mask are cleared even when unmasking fails.
			hasher.wipe();
			hasher = null;
			SecureUtils.wipe(keyMask);
			keyMask = null;
		}

		try {
			// Permission is checked only after unmasking; the finally block still clears keyData
			// if the check throws.
			if (requireDecryptionAllowed != null) {
				if (requireDecryptionAllowed.booleanValue() && !isDecryptionAllowed()) {
					throw new InvalidKeyException("Decryption is not permitted " +
						"with this private key");
				} else if (!requireDecryptionAllowed.booleanValue() && !isSigningAllowed()) {
					throw new InvalidKeyException("Signing is not permitted " +
						"with this private key");
				}
			}

			try {
				return new RSAPrivateKey(keyData);
			} catch (InvalidKeyException e) {
				throw new InvalidKeyException("The Acme private key does not represent a properly " +
					"encoded RSA private key: " + e.toString());
			}
		} finally {
			SecureUtils.wipe(keyData);
			keyData = null;
		}
	}

	/** Sign some data with the private key.

	 * @param data The data to be signed.
	 * @return The data signature value.
	 * @throws SignatureException if there is a problem during the operation.
	 */
	byte[] sign(byte[] data, SecureRandom random) throws SignatureException {
		// 1. Load the backing RSA private key.
		RSAPrivateKey key = null;
		byte[] signature;	// declare the result

		// 2. Generate the signature.
		try {
			// loadPrivateKey(FALSE) calls isSigningAllowed, which also asserts that crypto
			// operations are allowed.
			signature = RsaUtils.rawSign(
                loadPrivateKey(Boolean.FALSE), keyByteLength, data, random);
		} catch (InvalidKeyException e) {
			throw new SignatureException(
				"Signature could not be calculated because there is a " +
					"problem with the Acme private key being used: " +
					e.toString());
		} finally {
			key = null;	// allow early gc
		}
		return signature;
	}

    /**
     * Overwrite internal secret data, cryptographic mask and byte length.
     */
    public void wipe()
    {
        // 1. Overwrite the backing RSA private key value.
        SecureUtils.wipe(wrappedKey);
        wrappedKey = null;

        // 2. Overwrite the seed value used to prevent the backing RSA key from
        // being seen clear in memory.
        SecureUtils.wipe(keySeed);
        // After wipe, both permission queries return false because the seed is null.
        keySeed = null;

        // 3. Overwrite the field indicating the RSA modulus byte size.
        keyByteLength = 0;
    }

	/** Get indication if private key is to be used for signing.
	 *
	 * <P>The method returns true if bit 0 of the XOR of all seed bytes is set.</P>
	 */
	boolean isSigningAllowed() {
		SecurityEngine.assertCryptoOperationsAllowed();
		if (keySeed == null) {
			return false;
		}

		// Example: seed {0x03, 0x02} XORs to 0x01, so signing is allowed and decryption is not. An
		// empty seed throws here.
		byte x = keySeed[0];
		for (int i = 1; i < keySeed.length; i++) {
			x ^= keySeed[i];
		}
		return ((x & (byte)0x01) != 0);
	}

	/** Get indication if private key is to be used for decryption.
	 *
	 * <P>The method returns true if bit 1 of the XOR of all seed bytes is set.</P>
	 */
	boolean isDecryptionAllowed() {
		SecurityEngine.assertCryptoOperationsAllowed();
		if (keySeed == null) {
			return false;
		}

		byte x = keySeed[0];
		for (int i = 1; i < keySeed.length; i++) {
			x ^= keySeed[i];
		}
		return ((x & (byte)0x02) != 0);
	}

    /**
	 * Identify the RSA modulus length of this key.
	 *
	 * @return The RSA modulus length of this key in bytes.
	 */
	int getByteLength()
	{
		return keyByteLength;
   	}

	/**
	 * Identify the key length of this key.
	 *
	 * @return The key length of this key in bits.
	 */
	public int getKeyLength()
	{
		// Bytes to bits, for example 256 to 2048.
		return keyByteLength << 3;
	}
}
