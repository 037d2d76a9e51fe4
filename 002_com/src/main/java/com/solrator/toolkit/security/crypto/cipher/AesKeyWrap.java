package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.spec.AesKeyWrapParameterSpec;
import com.solrator.toolkit.util.SecureUtils;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * CipherSpi for AES key wrap. Input is a whole number of 8-byte semiblocks. Wrapping adds one
 * 8-byte integrity block; unwrapping removes it and checks it against iv. Only single-part
 * operation is supported, and mode and padding cannot be set.
 */
public final class AesKeyWrap
extends CipherSpi
{
	/**
	 * Initial value used whenever init is given no parameters. Unwrap compares the recovered A
	 * register with it.
	 */
	private static final byte[] DEFAULT_IV = new byte[]
	{							
		(byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6 
	};

	private final AesCipher cipher;
	private boolean wrapMode;
	/**
	 * Initial value for the current init. Only its first eight bytes are read, so it must hold at
	 * least eight.
	 */
	private byte[] iv;
	

	public AesKeyWrap()
	{
		cipher = new AesCipher();
		iv     = DEFAULT_IV;
	}


	@Override
	protected final void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		throw new NoSuchAlgorithmException("A mode of operation is not applicable for a key wrap algorithm");
	}


	@Override
	protected final void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		throw new NoSuchPaddingException("A padding mechanism is not applicable for a key wrap algorithm");
	}


	@Override
	protected final int engineGetBlockSize()
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		// This is the key wrap semiblock size, not the 16-byte AES block size.
		return 8;
	}


	@Override
	protected final int engineGetOutputSize(int inputLength)
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		try
		{
			return computeOutputSize(inputLength);
		}
		catch (IllegalBlockSizeException e)
		{
			// engineGetOutputSize cannot throw checked exceptions, so a bad length is reported
			// unchecked.
			throw new IllegalArgumentException(e.getMessage());
		}
	}


	@Override
	protected final byte[] engineGetIV()
	{
		return null;
	}


	@Override
	protected final int engineGetKeySize(Key key)
	throws InvalidKeyException
	{
		return cipher.engineGetKeySize(key);
	}

	
	/**
	 * Wrap: n*8 bytes in, n*8+8 out, for example 24 gives 32, with at least one semiblock. Unwrap:
	 * the reverse, for example 40 gives 32, with at least two semiblocks. The result depends on
	 * wrapMode, so it only holds for the direction set by the last init.
	 */
	private int computeOutputSize(int inputLength)
	throws IllegalBlockSizeException
	{
		if (inputLength < 0)
			throw new IllegalArgumentException("The input length cannot be a negative number");
		final int numBlocks     = inputLength >>> 3;
		final int numBlockBytes = inputLength % 8;
		if (numBlockBytes != 0)
		{
			throw new IllegalBlockSizeException("The length of the input data ("+inputLength+
				" bytes) must be a multiple of the key wrap block size (8 bytes); input"+
				" contins a partial final block consisting of "+numBlockBytes+" bytes");
		}
		if (wrapMode)
		{
			if (inputLength < 8)
			{
				throw new IllegalBlockSizeException("When wrapping, the input must contain at least one"+
					" block of data; found "+numBlocks);
			}
			else
				return (inputLength + 8);
		}
		else
		{
			if (inputLength < 16)
			{
				throw new IllegalBlockSizeException("When unwrapping, the input must contain at least two"+
					" blocks of data; found "+numBlocks);
			}
			else
				return (inputLength - 8);
		}
	}
		

	@Override
	protected final void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException
	{
		try
		{
			// The SecureRandom is ignored by every init form, since key wrap is deterministic.
			// This overload can only declare InvalidKeyException, so parameter errors are rethrown
			// as that.
			configure(opmode, key, null, null);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}
	

	@Override
	protected final void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		configure(opmode, key, null, parameters);
	}
	
	
	@Override
	protected final void engineInit(int opmode, Key key, AlgorithmParameterSpec parameters, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		configure(opmode, key, parameters, null);
	}


	private void configure(int opmode, Key key, AlgorithmParameterSpec parameters, AlgorithmParameters params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Any opmode other than ENCRYPT_MODE or WRAP_MODE, including DECRYPT_MODE and UNWRAP_MODE,
		// selects unwrapping.
		if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE)
			wrapMode = true;
		else
			wrapMode = false;
		if (parameters == null && params == null)
			iv = DEFAULT_IV;
		else
		{
			if (params != null)
			{
				try
				{
					// Opaque parameters are accepted only if they convert to
					// AesKeyWrapParameterSpec. Any failure becomes an
					// InvalidAlgorithmParameterException.
					parameters = params.getParameterSpec(AesKeyWrapParameterSpec.class);
				}
				catch (Exception e)
				{
					throw new InvalidAlgorithmParameterException("The algorithm parameters in opaque representation"+
						" are not supported; only algorithm parameters that can be converted to the following "+
						"transparent representations are allowed: [AesKeyWrapParameterSpec]");
				}
			}
			try
			{
				iv = ((AesKeyWrapParameterSpec) parameters).getInitialValue();
			}
			catch (ClassCastException e)
			{
				throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed:"+
					" [IvParameterSpec]");
			}
		}
		// wrapMode and iv have already been replaced at this point, so a key rejected here still
		// leaves them changed. initKey receives wrapMode, so the direction must be set before the
		// key.
		final byte[] bytes = cipher.getKeyBytes(key);
		cipher.validateKeyBytes(bytes);
		cipher.initKey(wrapMode, bytes);
	}


	@Override
	protected final byte[] engineUpdate(byte[] input, int inputOffset, int inputLength)
	{
		throw new UnsupportedOperationException("Multi-part operations are not supported by key wrap algorithms");
	}


	@Override
	protected final int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
	{
		throw new UnsupportedOperationException("Multi-part operations are not supported by key wrap algorithms");
	}


	@Override
	protected final byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength)
	throws IllegalBlockSizeException, BadPaddingException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		final byte[] output = new byte[computeOutputSize(inputLength)];
		crypt(input, inputOffset, inputLength, output, 0);
		return output;
	}


	@Override
	protected final int engineDoFinal(byte[] input, int inputOffset, int inputLength,
		byte[] output, int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		final int estimatedOutputSize = computeOutputSize(inputLength);
		// computeOutputSize either throws or returns at least 8, so this check always runs. A null
		// output array is reported as a short buffer.
		if (estimatedOutputSize > 0)
		{
			if (output == null || estimatedOutputSize > (output.length - outputOffset))
			{
				throw new ShortBufferException("Output buffer must be (at least) "+
					estimatedOutputSize+" bytes long");
			}
		}
		crypt(input, inputOffset, inputLength, output, outputOffset);
		return estimatedOutputSize;
	}


	private void crypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
	throws BadPaddingException
	{
		if (wrapMode)
			wrapBlocks(input, inputOffset, inputLength, output, outputOffset);
		else
			unwrapBlocks(input, inputOffset, inputLength, output, outputOffset);
	}


	private void wrapBlocks(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
	{
		// Bytes 0..7 hold the A register and bytes 8..15 the semiblock being processed. AES runs
		// on all 16 bytes in place.
		byte[] block = new byte[16];			
		//	a) If the length of the data to be wrapped is equal to 1 block (= 64 bits),
		//	the following procedure is followed:
		//
		if (length == 8)
		{
			try
			{
				//	i.   Set A-bar to A. Concatenate register A to register B.
				//	The concatenated registers are decomposed into eight input blocks.
				//	(Notice that the other eight blocks are empty.)
				//
				//	ii.  Perform one block cipher encryption operation on the block
				//	(which has the format B0, A, empty block, empty block, empty block,
				//	empty block, empty block, empty block).  The ciphertext is composed
				//	of the eight output blocks, containing B0_bar in A and other
				//	parts in B.
				//
				
				//	A (0..63), B0 (64..127):
				block[0] = iv[0];
				block[1] = iv[1];
				block[2] = iv[2];
				block[3] = iv[3];
				block[4] = iv[4];
				block[5] = iv[5];
				block[6] = iv[6];
				block[7] = iv[7];
				//	B1 (128..191):
				block[ 8] = input[inputOffset];
				block[ 9] = input[inputOffset + 1];
				block[10] = input[inputOffset + 2];
				block[11] = input[inputOffset + 3];
				block[12] = input[inputOffset + 4];
				block[13] = input[inputOffset + 5];
				block[14] = input[inputOffset + 6];
				block[15] = input[inputOffset + 7];
				// When there is exactly one semiblock, a single AES encryption of IV followed by P
				// replaces the six-round procedure. Its 16 bytes are the whole output.
				cipher.encryptBlock(block, 0, block, 0);
				//	iii. Set C0_bar to A and set C1 to B1.
				System.arraycopy(block, 0, output, outputOffset, 16);
			}
			finally
			{
				// Wiped even when an exception escapes, because the block held key material in the
				// clear.
				SecureUtils.wipe(block);
				block = null;
			}
		}
		//	b) If the length of the data to be wrapped is equal to or larger than 2 x 64
		//	bits (ie, 2, 3, 4, ...), the following procedure is followed:
		//
		else
		{
			// Working copy of the key data. The rounds update it in place, so the caller's input
			// stays unchanged, and it is wiped in the finally block.
			byte[] data = new byte[length];
			try
			{
				//	i.   Set initial value of A equal to the IV.
				//
				block[0] = iv[0];
				block[1] = iv[1];
				block[2] = iv[2];
				block[3] = iv[3];
				block[4] = iv[4];
				block[5] = iv[5];
				block[6] = iv[6];
				block[7] = iv[7];
				//	ii.  The input data for wrapping is now referred to as B1, B2, B3, ..,
				//	Bn where the key data is encoded as n semiblocks.
				//
				System.arraycopy(input, inputOffset, data, 0, length);
				//	iii. For j = 0 to 5:
				//
				//	For i = 1 to (n/2):
				//	Perform one block cipher encryption operation on the block (which is the
				//	concatentation of block Ai and Bi). Let A-bar and R-bar denote the first half
				//	and second half of the ciphertext output respectively. Set As equal to A-bar XOR
				//	(n(j) +1) and Ri equal to R-bar.
				//
				long jStep = 1L, jStop = length >> 1;
				// Each pass of this loop is one full round over all n semiblocks and raises t by
				// n. With t starting at 1 and the limit at length/2 = 4n, it runs exactly four
				// rounds, starting at t = 1, n+1, 2n+1 and 3n+1. The two loops below add rounds
				// five and six, so t runs from 1 to 6n. For 16 bytes, n = 2 and the limit is 8;
				// rounds start at t = 1, 3, 5 and 7, then 9 and 11.
				while (jStep <= jStop)
				{
					int iStart = 0, iStop = length, iStep = 8;
					while (iStart < iStop)
					{
						//	Concatenate A and block Ri:
						block[ 8] = data[iStart];
						block[ 9] = data[iStart + 1];
						block[10] = data[iStart + 2];
						block[11] = data[iStart + 3];
						block[12] = data[iStart + 4];
						block[13] = data[iStart + 5];
						block[14] = data[iStart + 6];
						block[15] = data[iStart + 7];
						cipher.encryptBlock(block, 0, block, 0);
						// A = MSB(64, B) XOR t
						//
						if (jStep < 256L) //	unsigned 8-bit range
							block[7] ^= (byte) jStep;
						else
						{
							block[0] ^= (byte) (jStep >>> 56);
							block[1] ^= (byte) (jStep >>> 48);
							block[2] ^= (byte) (jStep >>> 40);
							block[3] ^= (byte) (jStep >>> 32);
							block[4] ^= (byte) (jStep >>> 24);
							block[5] ^= (byte) (jStep >>> 16);
							block[6] ^= (byte) (jStep >>> 8);
							block[7] ^= (byte) jStep;
						}
						data[iStart]     = block[ 8];
						data[iStart + 1] = block[ 9];
						data[iStart + 2] = block[10];
						data[iStart + 3] = block[11];
						data[iStart + 4] = block[12];
						data[iStart + 5] = block[13];
						data[iStart + 6] = block[14];
						data[iStart + 7] = block[15];
						iStart = iStart + iStep;
						jStep++;
					}
				}
				int iStart = 0, iStop = length, iStep = 8;
				while (iStart < iStop)
				{
					//	Concatenate A and block Ri:
					block[ 8] = data[iStart];
					block[ 9] = data[iStart + 1];
					block[10] = data[iStart + 2];
					block[11] = data[iStart + 3];
					block[12] = data[iStart + 4];
					block[13] = data[iStart + 5];
					block[14] = data[iStart + 6];
					block[15] = data[iStart + 7];
					cipher.encryptBlock(block, 0, block, 0);
					// A = MSB(64, B) XOR t
					//
					if (jStep < 256L) //	unsigned 8-bit range
						block[7] ^= (byte) jStep;
					else
					{
						block[0] ^= (byte) (jStep >>> 56);
						block[1] ^= (byte) (jStep >>> 48);
						block[2] ^= (byte) (jStep >>> 40);
						block[3] ^= (byte) (jStep >>> 32);
						block[4] ^= (byte) (jStep >>> 24);
						block[5] ^= (byte) (jStep >>> 16);
						block[6] ^= (byte) (jStep >>> 8);
						block[7] ^= (byte) jStep;
					}
					data[iStart]     = block[ 8];
					data[iStart + 1] = block[ 9];
					data[iStart + 2] = block[10];
					data[iStart + 3] = block[11];
					data[iStart + 4] = block[12];
					data[iStart + 5] = block[13];
					data[iStart + 6] = block[14];
					data[iStart + 7] = block[15];
					iStart = iStart + iStep;
					jStep++;
				}
				//	The last round writes each Ri straight to the output; A goes first.
				//
				iStart = 0; iStop = length; iStep = 8;
				// The sixth round is kept separate so each finished semiblock goes straight to the
				// output at offset +8, leaving the first eight output bytes for A.
				while (iStart < iStop)
				{
					//	Concatenate A and block Ri:
					block[ 8] = data[iStart];
					block[ 9] = data[iStart + 1];
					block[10] = data[iStart + 2];
					block[11] = data[iStart + 3];
					block[12] = data[iStart + 4];
					block[13] = data[iStart + 5];
					block[14] = data[iStart + 6];
					block[15] = data[iStart + 7];
					cipher.encryptBlock(block, 0, block, 0);
					// A = MSB(64, B) XOR t
					//
					if (jStep < 256L) //	unsigned 8-bit range
						block[7] ^= (byte) jStep;
					else
					{
						block[0] ^= (byte) (jStep >>> 56);
						block[1] ^= (byte) (jStep >>> 48);
						block[2] ^= (byte) (jStep >>> 40);
						block[3] ^= (byte) (jStep >>> 32);
						block[4] ^= (byte) (jStep >>> 24);
						block[5] ^= (byte) (jStep >>> 16);
						block[6] ^= (byte) (jStep >>> 8);
						block[7] ^= (byte) jStep;
					}
					output[outputOffset + iStart + 8]  = block[ 8];
					output[outputOffset + iStart + 9]  = block[ 9];
					output[outputOffset + iStart + 10] = block[10];
					output[outputOffset + iStart + 11] = block[11];
					output[outputOffset + iStart + 12] = block[12];
					output[outputOffset + iStart + 13] = block[13];
					output[outputOffset + iStart + 14] = block[14];
					output[outputOffset + iStart + 15] = block[15];
					iStart = iStart + iStep;
					jStep++;
				}
				// A is final only after the last step of the sixth round, so it is copied out
				// after the loop.
				output[outputOffset]    = block[0];
				output[outputOffset +1] = block[1];
				output[outputOffset +2] = block[2];
				output[outputOffset +3] = block[3];
				output[outputOffset +4] = block[4];
				output[outputOffset +5] = block[5];
				output[outputOffset +6] = block[6];
				output[outputOffset +7] = block[7];
			}
			finally
			{
				SecureUtils.wipe(block);
				block = null;
				SecureUtils.wipe(data);
				data = null;
			}			
		}
	}


	private void unwrapBlocks(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
	throws BadPaddingException
	{
		byte[] block = new byte[16];			
		byte[] data = null;
		try
		{
			if (length == 16)
			{
				//	1. If C is 2 x 64 bits (ie, a 16 byte length block),
				//	then let B0 = MSB(64,C) and C1 = LSB(64,C).  Set A
				//	equal to B0, and output the plaintext P1 equal to
				//	C1.
				System.arraycopy(input, inputOffset, block, 0, 16);
				// With one semiblock of key data, the whole 16-byte input is a single AES block.
				// Decrypting it yields A in bytes 0..7 and the plaintext in bytes 8..15, mirroring
				// the one-block encryption in wrapBlocks.
				cipher.decryptBlock(block, 0, block, 0);
				output[outputOffset] = block[ 8];
				output[outputOffset + 1] = block[ 9];
				output[outputOffset + 2] = block[10];
				output[outputOffset + 3] = block[11];
				output[outputOffset + 4] = block[12];
				output[outputOffset + 5] = block[13];
				output[outputOffset + 6] = block[14];
				output[outputOffset + 7] = block[15];
			}
			else
			{
				// Bytes 0..7 of block act as the A register for the whole unwrap and start as C0.
				// The rest of the input is copied into data, so the caller's array is not
				// modified.
				block[0] = input[inputOffset];
				block[1] = input[inputOffset + 1];
				block[2] = input[inputOffset + 2];
				block[3] = input[inputOffset + 3];
				block[4] = input[inputOffset + 4];
				block[5] = input[inputOffset + 5];
				block[6] = input[inputOffset + 6];
				block[7] = input[inputOffset + 7];
				data = new byte[length-8];
				System.arraycopy(input, inputOffset + 8, data, 0, length - 8);
				//	2.  If C is longer than 2 x 64 bits (ie, is a  17, 18,
				//	…-byte length block), then let A = B0 and parse C
				//	into 64-bit blocks, denoted, (C0, C1, …, Cn), where
				//	C0 = A.  Let As = A and Rs = Ci for i=0 to n -1.
				//
				//	a. Let j = 5 and let i = n -1.
				//
				long jStop = data.length >>> 2;
				long jStep = jStop + (data.length >>> 1);
				//	b. While j >= 0, do:
				//
				//	i.  While i > 0 do
				//
				//	(1)  Let Xj,i = g^-1(t, AjXOR t, R_bar_j,i).
				//
				//	(2)  Let Aj-1 = MSB(64, Xj,i)
				//
				//	(3)  Let Ri-1 = LSB(64, Xj,i)
				//
				//	(4)  Let i = i -1.
				//
				//	ii.  Let j = j-1 and i = n-1.
				//
				while (jStep > jStop)
				{
					int i = data.length - 8;
					while (i >= 0)
					{
						// Unwrapping XORs t into A before decrypting, the reverse of wrapping,
						// which XORs after encrypting. Changing either order breaks the round trip
						// with wrapBlocks.
						if (jStep < 256L) // unsigned 8-bit range
							block[7] ^= (byte) jStep;
						else
						{
							block[0] ^= (byte) (jStep >>> 56);
							block[1] ^= (byte) (jStep >>> 48);
							block[2] ^= (byte) (jStep >>> 40);
							block[3] ^= (byte) (jStep >>> 32);
							block[4] ^= (byte) (jStep >>> 24);
							block[5] ^= (byte) (jStep >>> 16);
							block[6] ^= (byte) (jStep >>> 8);
							block[7] ^= (byte) jStep;
						}
						block[ 8] = data[i];
						block[ 9] = data[i + 1];
						block[10] = data[i + 2];
						block[11] = data[i + 3];
						block[12] = data[i + 4];
						block[13] = data[i + 5];
						block[14] = data[i + 6];
						block[15] = data[i + 7];
						cipher.decryptBlock(block, 0, block, 0);
						data[i]     = block[ 8];
						data[i + 1] = block[ 9];
						data[i + 2] = block[10];
						data[i + 3] = block[11];
						data[i + 4] = block[12];
						data[i + 5] = block[13];
						data[i + 6] = block[14];
						data[i + 7] = block[15];
						i = i - 8;
						jStep--;
					}
				}
				int i = data.length - 8;
				while (i >= 0)
				{
					if (jStep < 256L) // unsigned 8-bit range
						block[7] ^= (byte) jStep;
					else
					{
						block[0] ^= (byte) (jStep >>> 56);
						block[1] ^= (byte) (jStep >>> 48);
						block[2] ^= (byte) (jStep >>> 40);
						block[3] ^= (byte) (jStep >>> 32);
						block[4] ^= (byte) (jStep >>> 24);
						block[5] ^= (byte) (jStep >>> 16);
						block[6] ^= (byte) (jStep >>> 8);
						block[7] ^= (byte) jStep;
					}
					block[ 8] = data[i];
					block[ 9] = data[i + 1];
					block[10] = data[i + 2];
					block[11] = data[i + 3];
					block[12] = data[i + 4];
					block[13] = data[i + 5];
					block[14] = data[i + 6];
					block[15] = data[i + 7];
					cipher.decryptBlock(block, 0, block, 0);
					data[i]     = block[ 8];
					data[i + 1] = block[ 9];
					data[i + 2] = block[10];
					data[i + 3] = block[11];
					data[i + 4] = block[12];
					data[i + 5] = block[13];
					data[i + 6] = block[14];
					data[i + 7] = block[15];
					i = i - 8;
					jStep--;
				}
				//	3. Set the output plaintext P1,… Pn equal to Ri for i=1
				//	to n.
				//
				i = data.length - 8;
				while (i >= 0)
				{
					if (jStep < 256L) // unsigned 8-bit range
						block[7] ^= (byte) jStep;
					else
					{
						block[0] ^= (byte) (jStep >>> 56);
						block[1] ^= (byte) (jStep >>> 48);
						block[2] ^= (byte) (jStep >>> 40);
						block[3] ^= (byte) (jStep >>> 32);
						block[4] ^= (byte) (jStep >>> 24);
						block[5] ^= (byte) (jStep >>> 16);
						block[6] ^= (byte) (jStep >>> 8);
						block[7] ^= (byte) jStep;
					}
					block[ 8] = data[i];
					block[ 9] = data[i + 1];
					block[10] = data[i + 2];
					block[11] = data[i + 3];
					block[12] = data[i + 4];
					block[13] = data[i + 5];
					block[14] = data[i + 6];
					block[15] = data[i + 7];
					cipher.decryptBlock(block, 0, block, 0);
					// Plaintext has no A prefix, so semiblock i goes to the same offset in the
					// output.
					output[outputOffset + i]     = block[ 8];
					output[outputOffset + i + 1] = block[ 9];
					output[outputOffset + i + 2] = block[10];
					output[outputOffset + i + 3] = block[11];
					output[outputOffset + i + 4] = block[12];
					output[outputOffset + i + 5] = block[13];
					output[outputOffset + i + 6] = block[14];
					output[outputOffset + i + 7] = block[15];
					i = i - 8;
					jStep--;
				}
			}
			//	4. Check if A =iv, where iv is the appropriate IV…
			//
			//	a. If yes, output the plaintext. If no, return an error.
			if (block[0] != iv[0] || block[1] != iv[1] || block[2] != iv[2] || block[3] != iv[3] ||
			  block[4] != iv[4] || block[5] != iv[5] || block[6] != iv[6] || block[7] != iv[7])
			{
				// Any difference in the recovered A, whether from a wrong key, a wrong iv or
				// altered input, is reported this way. engineUnwrap turns it into an
				// InvalidKeyException.
				throw new BadPaddingException("The key wrap initial value is not as expected; integrity check failed");
			}
		}
		finally
		{
			SecureUtils.wipe(data);
			data = null;
			SecureUtils.wipe(block);
			block = null;
		}
	}


	@Override
	protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException, InvalidKeyException
	{
		if (key == null) throw new IllegalArgumentException("'key' cannot be null");
		final byte[] bytes = key.getEncoded();
		if (bytes == null) throw new InvalidKeyException("Unable to convert the key being wrapped to encoded representation");
		try
		{
			return engineDoFinal(bytes, 0, bytes.length);
		}
		catch (BadPaddingException e)
		{
			// BadPaddingException comes only from the integrity check in unwrapBlocks.
			throw new RuntimeException("Logic Error: During key wrapping a padding problem occurred that should not have");
		}
	}


	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException
	{
		if (wrappedKey == null) throw new IllegalArgumentException("'wrappedKey' cannot be null");
		if (wrappedKeyAlgorithm == null) throw new IllegalArgumentException("'wrappedKeyAlgorithm' cannot be null");
		byte[] bytes = null;
		try
		{
			// A length error and a failed integrity check both end up as an InvalidKeyException.
			bytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		}
		catch (GeneralSecurityException e)
		{
			throw new InvalidKeyException("The wrapped key could not be unwrapped; it does not represent a valid"+
				" wrapped key (encrypted key): "+e.toString());
		}
		// Secret keys are rebuilt from the raw bytes. Private keys are parsed as PKCS#8 and public
		// keys as X.509 SubjectPublicKeyInfo; any other key type is rejected.
		if (wrappedKeyType == Cipher.SECRET_KEY)
			return new SecretKeySpec(bytes, wrappedKeyAlgorithm);
		final KeyFactory keyFactory = SecureUtils.getKeyFactory(wrappedKeyAlgorithm);
		try
		{
			if (wrappedKeyType == Cipher.PRIVATE_KEY)
				return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
			else if (wrappedKeyType == Cipher.PUBLIC_KEY)
				return keyFactory.generatePublic(new X509EncodedKeySpec(bytes));
			else
				throw new InvalidKeySpecException("Unknown encoded key format: "+wrappedKeyType);
		}
		catch (InvalidKeySpecException e)
		{
			throw new InvalidKeyException("The unwrapped key does not represent a known encoded key format: "+
				e.toString());
		}
	}


	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		AlgorithmParameters params = null;
		try
		{
			// The parameters come from the provider named Entrust. Without it, this method fails
			// with a SecurityException.
			params = AlgorithmParameters.getInstance("AESKeyWrap", "Entrust");
		}
		catch (GeneralSecurityException e)
		{
			throw new SecurityException("The Entrust provider must be installed!");
		}
		try
		{
			// This reflects the iv of the last init, or the default before any init.
			params.init(new AesKeyWrapParameterSpec(iv));
		}
		catch (InvalidParameterSpecException e)
		{
			throw new RuntimeException("Internal Logic Error - This should never happen: "+e.toString());
		}
		return params;
	}
}
