package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Standard HMAC over a MessageDigest, kept ready for the next message by holding the digest primed
 * with the inner pad.
 */
abstract class SoftwareHMacImpl extends MacImpl {
	int blockSize;
	/**
	 * Bytes [0, blockSize) hold key XOR 0x36 (inner pad) and [blockSize, 2*blockSize) hold key XOR
	 * 0x5c (outer pad).
	 */
	private byte[] keyPads; // 2 * blockSize
	private MessageDigest digest;

	SoftwareHMacImpl(AlgorithmID digestAlg, int blockSize) {
		this.blockSize = blockSize;
		keyPads = new byte[blockSize << 1];
		try {
			digest = digestAlg.getMessageDigestInstance();
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(
					"This HMac algorithm requries a JCA/JCE cryptographic service provider (CSP) be installed that supports the '"
							+ digestAlg + "' message digest algorithm: " + e.toString());
		}
	}

	/**
	 * Initializes the algorithm so that it can be used for MAC calculations with the supplied key. The algorithm of the
	 * key is not checked; only keys in 'RAW' format are accepted and the parameters are ignored.
	 */
	final void init(Key key, AlgorithmParameterSpec algParams) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("The key cannot be null");
		}

		if (!"RAW".equalsIgnoreCase(key.getFormat())) {
			throw new InvalidKeyException("Only keys that exist in 'RAW' format are supported");
		}

		byte[] bytes = key.getEncoded();
		int keyLen = bytes.length;

		// For example, with a 64-byte block and SHA-256, a 100-byte key becomes 32 bytes. The
		// digest length must not exceed blockSize, or the loop below overruns the pads.
		if (keyLen > blockSize) {
			// key is too long, so hash it first
			digest.reset();
			bytes = digest.digest(bytes);
			keyLen = bytes.length;
		}

		int i;
		for (i = 0; i < keyLen; i++) {
			keyPads[i] = (byte) (bytes[i] ^ 0x36);
			keyPads[i + blockSize] = (byte) (bytes[i] ^ 0x5c);
		}
		// Pads short keys with zero bytes, which XOR to the constants. For example, a 20-byte key
		// on a 64-byte block fills bytes 20..63 with 0x36 and 84..127 with 0x5c.
		for (; i < blockSize; i++) {
			keyPads[i] = 0x36;
			keyPads[i + blockSize] = 0x5c;
		}

		// init inner digest
		digest.reset();
		digest.update(keyPads, 0, blockSize);
	}

	/**
	 * Calculates the final MAC output and re-initializes the inner digest for the next calculation.
	 */
	final byte[] doFinal() {
		// digest() also resets the MessageDigest, so the outer hash starts empty.
		byte[] out = digest.digest();
		try {
			// init outer digest
			digest.update(keyPads, blockSize, blockSize);
			return digest.digest(out);
		} finally {
			SecureUtils.wipe(out);
			out = null;
			// Re-primes with the inner pad, so the same key can MAC the next message without
			// another init.
			digest.update(keyPads, 0, blockSize);
		}
	}

	final void update(byte[] buf, int start, int len) {
		digest.update(buf, start, len);
	}

	final void updateByte(byte b) {
		digest.update(b);
	}

	final void reset() {
		digest.reset();
		digest.update(keyPads, 0, blockSize);
	}

	/**
	 * For example, 32 for SHA-256.
	 */
	final int getMacLength() {
		return digest.getDigestLength();
	}

	protected void finalize() {
		SecureUtils.wipe(keyPads);
		keyPads = null;
	}
}
