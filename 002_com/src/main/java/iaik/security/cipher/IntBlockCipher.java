/*
 * Runs a 16-byte block cipher on four 32-bit words, leaving the rounds to subclasses: setupKey
 * expands the key, and enc and dec transform words 0 to 3 of the shared block array in place. The
 * byte order chosen at construction decides how input bytes are squashed into those words and how
 * results are spread back. init must come after setMode: it rejects non-RAW keys and, when
 * blockMode equals DECRYPT_MODE, loads the IV into the chain values. destroyCriticalData clears
 * the words, IV and chain values.
 */
package iaik.security.cipher;

import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class acts as superclass for int[] based block cipher
 * implementations.<br>
 */

abstract class IntBlockCipher extends BlockCipher
{

	/**
	 * The cipher block as int[].
	 */
	private final int[] words = new int[8];

	/**
	 * The cipher block as int[].
	 */
	protected final int[] block = words;

	/**
	 * Used to keep the IV as int[] (4). Also used in decryption.
	 */
	private int chain0, chain1, chain2, chain3;

	/**
	 * True, assemble ints in Big Endian, false otherwise.
	 */
	private boolean bigEndian;

	// byte order constants
	protected static final int BYTEORDER_BIG_ENDIAN = 1;
	protected static final int BYTEORDER_LITTLE_ENDIAN = 2;

	// operation mode constants
	protected static final int ENCRYPT_MODE = 1;
	protected static final int DECRYPT_MODE = 2;


	protected IntBlockCipher(String cipher, int byteOrder) {
		super(cipher, 16);
		// Only BYTEORDER_BIG_ENDIAN selects big-endian conversion; any other value gives
		// little-endian.
		bigEndian = (byteOrder == BYTEORDER_BIG_ENDIAN);
	}

	@Override
  	boolean setMode(int mode, int blockLength) {
		// An unknown mode sets blockMode to 0, so the block methods take the unchained path.
		if ((mode != ENCRYPT_MODE) && (mode != DECRYPT_MODE)) {
			blockMode = 0;
			return false;
		}
		blockMode = mode;
		return true;
	}

	@Override
  	void init(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom random) 
  	throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (!key.getFormat().equals("RAW"))
			throw new InvalidKeyException("Key must be RAW!");

		if (blockMode == DECRYPT_MODE) {   
			iv = initIv(mode, spec, random, 16);
			// convert to 4 ints
			if (bigEndian)
				CryptoUtils.squashBytesToInts(iv, 0, words, 0, 4);
			else 
				CryptoUtils.squashBytesToIntsLE(iv, 0, words, 0, 4);

			// The IV words become the first chain value, which is combined with the first block.
			chain0 = words[0];
			chain1 = words[1];
			chain2 = words[2];
			chain3 = words[3];

		} else 
			iv = null;

		// Expansion runs before the returned array is zeroed, so setupKey must copy what it needs.
		byte[] raw = key.getEncoded();
		// implementation specific key expansion
		setupKey(mode, raw);

		// erase key data
		for (int i = 0; i < raw.length; i++) raw[i] = 0;
	}

	@Override
  	void decryptBlock(byte[] in, int offset, int inLen, byte[] out, int offsetOut) {
		if (bigEndian)
			CryptoUtils.squashBytesToInts(in, offset, words, 0, 4); 
		else 
			CryptoUtils.squashBytesToIntsLE(in, offset, words, 0, 4); 

		if (blockMode == DECRYPT_MODE) {
			// The input words are saved in words 4 to 7 before dec() overwrites words 0 to 3,
			// because they are the next chain value. For example, with input C1, the output is
			// dec(C1) xor IV and the chain becomes C1.
			words[4] = words[0];
			words[5] = words[1];
			words[6] = words[2];
			words[7] = words[3];
			dec();
			words[0] = words[0] ^ chain0;
			words[1] = words[1] ^ chain1;
			words[2] = words[2] ^ chain2;
			words[3] = words[3] ^ chain3;
			chain0 = words[4];
			chain1 = words[5];
			chain2 = words[6];
			chain3 = words[7];
		} else
			dec();
		if (bigEndian) 
			CryptoUtils.spreadIntsToBytes(words, 0, out, offsetOut, 4);
		else 
			CryptoUtils.spreadIntsToBytesLE(words, 0, out, offsetOut, 4);
	}

	@Override
  	void encryptBlock(byte[] in, int offset, int inLen, byte[] out, int offsetOut) {
		if (bigEndian)
			CryptoUtils.squashBytesToInts(in, offset, words, 0, 4); 
		else 
			CryptoUtils.squashBytesToIntsLE(in, offset, words, 0, 4); 
		if (blockMode == DECRYPT_MODE) {
			// On this path the input is xored with the previous output (the IV at first) before
			// enc(), and the result becomes the next chain value.
			words[0] = words[0] ^ chain0;
			words[1] = words[1] ^ chain1;
			words[2] = words[2] ^ chain2;
			words[3] = words[3] ^ chain3;
			enc();
			chain0 = words[0];
			chain1 = words[1];
			chain2 = words[2];
			chain3 = words[3];
		} else
			enc();
		if (bigEndian) 
			CryptoUtils.spreadIntsToBytes(words, 0, out, offsetOut, 4);
		else 
			CryptoUtils.spreadIntsToBytesLE(words, 0, out, offsetOut, 4);
	}

	protected abstract void setupKey(int mode, byte[] raw) throws InvalidKeyException;
	protected abstract void enc();
	protected abstract void dec();

	public static void main(String[] arg) {
	}

	/**
	 * Also runs from finalize.
	 */
	public void destroyCriticalData() {
		CriticalObject.destroy(words);
		CriticalObject.destroy(iv);
		chain0 = chain1 = chain2 = chain3 = 0;
	} 

	@Override
	protected void finalize() {
		destroyCriticalData();
	} 
}
