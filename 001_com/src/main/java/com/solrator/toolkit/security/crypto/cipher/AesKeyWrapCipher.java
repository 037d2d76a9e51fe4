/*
 * Wraps and unwraps keys with AES key wrap, running the whole six-pass transform in one call to
 * finishFinal over input whose length is a multiple of 8 bytes. Each step works on a 16-byte AES
 * block made of the 8-byte A register followed by one 8-byte R register. init fixes the direction
 * from the cipher mode, picks the initial value (the built-in default or one from an
 * AesKeyWrapParameterSpec) and initializes the AES engine, so it must run before any wrapping or
 * unwrapping. Wrapping adds one 8-byte block; unwrapping removes it and checks the recovered A
 * register against the initial value. wrap and unwrap turn keys into encoded bytes and back, while
 * modes, paddings, multi-part updates and single-block calls are all rejected.
 */
package com.solrator.toolkit.security.crypto.cipher;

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
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements an AES cipher in Key Wrap mode of operation.
 * It relies on an AES encryption engine for the underlying encryption or decryption
 * which works on single AES blocks.
 */

final class
AesKeyWrapCipher extends
		AbstractBlockCipher {
	
	/**
	 * Eight-byte initial value used when init gets no parameters: it seeds A when wrapping and is
	 * what A must equal after unwrapping. It is shared by every instance and the code here only
	 * reads it.
	 */
	private static final byte[]	DEFAULT_INITIAL_VALUE	= {
		
		//-------------------------------------------------------
		// Default initial value for the A register
		//-------------------------------------------------------
		
		(byte) 0xA6,
		(byte) 0xA6,
		(byte) 0xA6,
		(byte) 0xA6,
		(byte) 0xA6,
		(byte) 0xA6,
		(byte) 0xA6,
		(byte) 0xA6 };
	
	/**
	 * Key wrap works in 8-byte units, one A or R register each, not in the 16-byte AES block; all
	 * length rules and offsets below use this size.
	 */
	private static final int	BLOCK_SIZE				= 8;
	/**
	 * True after init with WRAP_MODE or ENCRYPT_MODE, false for any other mode; it selects the
	 * length rule in getFinalOutputSize and the branch in finishFinal.
	 */
	private boolean				wrapping;
	/**
	 * Seeds A when wrapping and is the value the final A must equal when unwrapping; only bytes 0
	 * to 7 are ever read.
	 */
	private byte				initialValue[];
	/**
	 * While true, engineGetParameters returns null. It is false until init runs, and init sets it
	 * to false whenever any parameters are supplied, even if they hold the default bytes.
	 */
	private boolean				usingDefaultValue;
	/**
	 * Does every block encryption and decryption on the 16-byte A | R block; it is keyed and given
	 * its direction only in init.
	 */
	private AesCipher			cipher = new AesCipher();
	
	/**
	 * Reports an 8-byte block size to the base class and starts with the default initial value, so
	 * a value is in place even before init.
	 */
	AesKeyWrapCipher()
	{
		super(BLOCK_SIZE);	// blockSize
		this.initialValue = DEFAULT_INITIAL_VALUE;
	}
	
	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#setMode(java.lang.String)
	 */
	@Override
	final void
	setMode(
			String mode) throws NoSuchAlgorithmException
	{
		// Key wrap has a fixed structure, so every mode name is rejected rather than ignored.
		throw new NoSuchAlgorithmException("A mode of operation is not applicable for a key wrap algorithm");
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#setPadding(java.lang.String)
	 */
	@Override
	final void
	setPadding(
			String padding) throws NoSuchPaddingException
	{
	   	// Every padding name is rejected too; input must already be a multiple of 8 bytes, which
	   	// getFinalOutputSize enforces.
	   	throw new NoSuchPaddingException("A padding mechanism is not applicable for a key wrap algorithm");
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#getFixedBlockSize()
	 */
	@Override
	final int
	getFixedBlockSize()
	{
		return BLOCK_SIZE;
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#getOutputSize(int)
	 */
	@Override
	final int
	getOutputSize(
			int inputLength)
	{
		// Delegates to getFinalOutputSize, which never reads the buffer, so null is passed; its
		// checked size error is rethrown unchecked. Example: wrapping 16 bytes gives 24,
		// unwrapping 24 gives 16, and wrapping 12 throws.
		try {
			return getFinalOutputSize(null, 0, inputLength);
		}
		catch (final IllegalBlockSizeException ibse) {
			throw new IllegalArgumentException(ibse.getMessage());
		}
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#getIV()
	 */
	@Override
	final byte[]
	getIV()
	{
		// No IV is exposed here; a non-default initial value is reported through
		// engineGetParameters instead.
		return null;
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#getKeyLength2(java.security.Key)
	 */
	@Override
	final int
	getKeyLength2(
			Key key) throws InvalidKeyException
	{
		// Key size checks are left to the AES engine, so the accepted key lengths are whatever it
		// accepts.
		return this.cipher.engineGetKeySize(key);
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#getFinalOutputSize(byte[], int, int)
	 */
	@Override
	final int
	getFinalOutputSize(
			byte[] inputBuffer,
			int offset,
			int inputLength) throws IllegalBlockSizeException
	{
		// Only the length matters for the result; the buffer and offset are not read.
		if (inputLength < 0)
			throw new IllegalArgumentException("The input length cannot be a negative number");
		
		// The block count only feeds the error messages below.
		final int	numberOfInputBlocks = (inputLength / BLOCK_SIZE);
		final int	numberOfPartialInputBlockBytes = inputLength % BLOCK_SIZE;
		
		// Example: 20 bytes gives 2 whole blocks and 4 leftover bytes, so it is rejected before
		// any direction check.
		if (numberOfPartialInputBlockBytes != 0)
			throw new IllegalBlockSizeException("" +
					"The length of the input data (" +
					inputLength + 
					" bytes) must be a multiple of the key wrap block size (" +
					BLOCK_SIZE +
					" bytes); input contains a partial final block consisting of " +
					numberOfPartialInputBlockBytes +
					" bytes");
		
		// Wrapping needs at least one 8-byte block and adds one block for A: 8 bytes becomes 16,
		// 24 becomes 32, and 0 bytes fails.
		if (this.wrapping) {
			//---------------------------------------------------------------------------------
			// If we are wrapping a key, then the input is the plain text key that must be at
			// least 1 block of data
			//---------------------------------------------------------------------------------
			
			if (inputLength < BLOCK_SIZE)
				throw new IllegalBlockSizeException("When wrapping, the input must contain at least one block of data; found " + 
						numberOfInputBlocks);
			
			return inputLength + BLOCK_SIZE;	// 8 bytes for the A register
		}
		
		//-------------------------------------------------------------------------------
		// If we are unwrapping a key, then the input is the cipher text which must be
		// at least two blocks of data: at least 1 block of credential data plus the
		// added block
		//-------------------------------------------------------------------------------
		
		if (inputLength < (2 * BLOCK_SIZE))
			throw new IllegalBlockSizeException("When unwrapping, the input must contain at least two blocks of data; found " + 
					numberOfInputBlocks);
		
		// Unwrapping needs A plus at least one R block, so at least 16 bytes, and removes the A
		// block: 16 becomes 8, 40 becomes 32.
		return inputLength - BLOCK_SIZE;
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#initEngine(boolean, byte[])
	 */
	@Override
	final void
	initEngine(
			boolean encrypt,
			byte[] key)
	{
		// Do nothing here; the engine will be initialized in init
	}
	
	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.AlgorithmParameters, java.security.SecureRandom)
	 */
	@Override
	final void
	init(
			int opmode,
			Key key,
			AlgorithmParameterSpec algorithmParameterSpec,
			AlgorithmParameters algorithmParameters,
			SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// WRAP_MODE and ENCRYPT_MODE wrap; every other mode, including DECRYPT_MODE and
		// UNWRAP_MODE, unwraps. After the initial value is chosen, the AES engine is initialized
		// to encrypt when wrapping and to decrypt when unwrapping, with no engine parameters,
		// because the key wrap value is handled in this class and not by the engine.
		if (opmode == Cipher.WRAP_MODE || opmode == Cipher.ENCRYPT_MODE)
			this.wrapping = true;
		else
			this.wrapping = false;
		
		// With neither form of parameters the default initial value is used and flagged, so
		// engineGetParameters later returns null.
		if (algorithmParameterSpec == null && algorithmParameters == null) {
			this.initialValue = DEFAULT_INITIAL_VALUE;
			this.usingDefaultValue = true;
		}
		else {
			//-------------------------------------------------------------------------
			// If the algorithmParameters were specified, convert them to the spec
			//-------------------------------------------------------------------------
			
			if (algorithmParameters != null) {
				// If both forms are given, the AlgorithmParameters win: their converted spec
				// replaces the spec argument.
				try {
					algorithmParameterSpec =
							algorithmParameters.getParameterSpec(AesKeyWrapParameterSpec.class);
				}
				catch (final Exception e) {
					// Any failure during conversion, whatever its type, is reported as
					// InvalidAlgorithmParameterException.
					throw new InvalidAlgorithmParameterException("" +
							"The algorithm parameters in opaque representation are not supported; " +
							"only algorithm parameters that can be converted to the following transparent representations are allowed: [AesKeyWrapParameterSpec]");
				}
			}
			
			try {
				// Any spec that is not an AesKeyWrapParameterSpec fails the cast and becomes
				// InvalidAlgorithmParameterException; the returned value is stored without a
				// length check here, and the block loops read its first 8 bytes.
				this.initialValue = ((AesKeyWrapParameterSpec) algorithmParameterSpec).getInitialValue();
			}
			catch (ClassCastException e) {
				throw new InvalidAlgorithmParameterException("" +
						"Only the following types of algorithm parameters are allowed: [IvParameterSpec]");
			}
			
			this.usingDefaultValue = false;
		}
		
		//----------------------------------------
		// Initialize the underlying AES engine
		//----------------------------------------
		
		this.cipher.engineInit(this.wrapping ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, null);
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#setKeyBytes(byte[])
	 */
	@Override
	final int
	setKeyBytes(
			byte[] key) throws InvalidKeyException
	{
		// The engine will be initialized in init
		return 0;
	}
		
	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#update(byte[], int, int)
	 */
	@Override
	final byte[]
	update(
			byte[] inputBuffer,
			int inputOffset,
			int inputLength)
	{
		// Every pass revisits every block, so key wrap needs all input at once; both update forms
		// throw and callers must go straight to the final call.
		throw new UnsupportedOperationException("Multi-part operations are not supported by key wrap algorithms");
	}
	
	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#update(byte[], int, int, byte[], int)
	 */
	@Override
	final int
	update(
			byte[] inputBuffer,
			int inputOffset,
			int inputLength,
			byte[] outputBuffer,
			int outputOffset)
	{
		// Same rule for the form that writes into a caller's buffer.
		throw new UnsupportedOperationException("Multi-part operations are not supported by key wrap algorithms");
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#finishFinal(byte[], int, int, byte[], int)
	 */
	@Override
	final int
	finishFinal(
			byte[] inputBuffer,
			int inputOffset,
			int inputLength,
			byte[] outputBuffer,
			int outputOffset) throws BadPaddingException
	{
		// The returned count matches getFinalOutputSize for the same input: wrapping adds 8 bytes,
		// unwrapping removes 8. BadPaddingException from a failed unwrap integrity check passes
		// through; the helpers' other checked exceptions become RuntimeException.
		try {
			if (this.wrapping) {
				wrapBlocks(
						inputBuffer,
						inputOffset,
						inputLength,
						outputBuffer,
						outputOffset);
				
				return inputLength + BLOCK_SIZE;
			}
			
			unwrapBlocks(
					inputBuffer,
					inputOffset,
					inputLength,
					outputBuffer,
					outputOffset);
			
			return inputLength - BLOCK_SIZE;
		}
		catch (final ShortBufferException sbe) {
			// Should never happen
			throw new RuntimeException("Internal error: buffer too small during wrapping or unwrapping process", sbe);
		}
		catch (final IllegalBlockSizeException ibse) {
			// Should never happen
			throw new RuntimeException("Internal error: wrong block size used during wrapping or unwrapping process", ibse);
		}
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#encryptBlock(byte[], int, byte[], int)
	 */
	@Override
	final void
	encryptBlock(
			byte[] inputBuffer,
			int inputOffset,
			byte[] outputBuffer,
			int outputOffset)
	{
		//-------------------------------------------------------------------------
		// An encrypt single block makes no sense for a key wrap cipher; use 
		// finishFinal to perform the wrapping of keys
		//-------------------------------------------------------------------------
		
		throw new UnsupportedOperationException("Internal error: block-level encrypt should not be called on a key wrapping algorithm");
	}
	
	/**
	 * Wraps plainKeyLength bytes, n blocks of 8, into n + 1 blocks at cipherKeyOffset. A 16-byte
	 * work block holds A in bytes 0 to 7 and the current R block in bytes 8 to 15; each step
	 * encrypts it in place, XORs the step counter t into A, and keeps the right half as the new R.
	 * Six passes over the n blocks give t from 1 to 6n. The caller must supply n >= 1 and room for
	 * plainKeyLength + 8 output bytes.
	 */
	private void
	wrapBlocks(
			byte[] plainKeyBuffer,
			int plainKeyOffset, 
			int plainKeyLength,
			byte[] cipherKeyBuffer,
			int cipherKeyOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// Holds A | R(i) and is both the AES input and output, so it is wiped in finally.
		final byte[]	inputBlock = new byte[2 * BLOCK_SIZE];
		// Stays null on the single-block path, which the finally block checks before using or
		// wiping it.
		byte[]			plainKey = null;
		
		try {
			// With n = 1 the six passes are replaced by one AES encryption of the initial value
			// followed by the 8 key bytes, giving a 16-byte result.
			if (plainKeyLength == BLOCK_SIZE) {
				//---------------------------------------------------------------------
				// There is a single block as input that can be wrapped simply by
				// encrypting A | plainKeyBuffer
				//---------------------------------------------------------------------
				
				inputBlock[0] = this.initialValue[0];
				inputBlock[1] = this.initialValue[1];
				inputBlock[2] = this.initialValue[2];
				inputBlock[3] = this.initialValue[3];
				inputBlock[4] = this.initialValue[4];
				inputBlock[5] = this.initialValue[5];
				inputBlock[6] = this.initialValue[6];
				inputBlock[7] = this.initialValue[7];
				
				inputBlock[8] = plainKeyBuffer[plainKeyOffset];
				inputBlock[9] = plainKeyBuffer[plainKeyOffset + 1];
				inputBlock[10] = plainKeyBuffer[plainKeyOffset + 2];
				inputBlock[11] = plainKeyBuffer[plainKeyOffset + 3];
				inputBlock[12] = plainKeyBuffer[plainKeyOffset + 4];
				inputBlock[13] = plainKeyBuffer[plainKeyOffset + 5];
				inputBlock[14] = plainKeyBuffer[plainKeyOffset + 6];
				inputBlock[15] = plainKeyBuffer[plainKeyOffset + 7];
				
				//-------------------------------------------------------------------------
				// Just 1 block that needs to be encrypted
				//-------------------------------------------------------------------------
				
				this.cipher.engineDoFinal(
						inputBlock,
						0,
						inputBlock.length,
						inputBlock,
						0);
				
				//-------------------------------------------------------------------------
				// The end result is the ciphertext of A | P(1), which is the minimal
				// possible wrapped key
				//-------------------------------------------------------------------------
				
				System.arraycopy(
						inputBlock,
						0,
						cipherKeyBuffer,
						cipherKeyOffset,
						2 * BLOCK_SIZE);
				
				// Returning here still runs the finally block, which only wipes inputBlock because
				// plainKey is still null.
				return;
			}

			// Working copy of the R registers, so the caller's input buffer is not changed by the
			// passes.
			plainKey = new byte[plainKeyLength];

			//---------------------------------------------------------------------------------
			// The input block holds the A register in its first half and one R register
			// in its second half
			//---------------------------------------------------------------------------------
			
			//-----------------------------
			// Initialize the A register
			//-----------------------------
			
			inputBlock[0] = this.initialValue[0];
			inputBlock[1] = this.initialValue[1];
			inputBlock[2] = this.initialValue[2];
			inputBlock[3] = this.initialValue[3];
			inputBlock[4] = this.initialValue[4];
			inputBlock[5] = this.initialValue[5];
			inputBlock[6] = this.initialValue[6];
			inputBlock[7] = this.initialValue[7];
			
			//---------------------------------------------------------------
			// Initialize the R register
			//---------------------------------------------------------------
			
			System.arraycopy(plainKeyBuffer, plainKeyOffset, plainKey, 0, plainKeyLength);
			
			// nth_block is the step counter t, starting at 1. Each outer iteration adds n to it,
			// and the limit plainKeyLength >> 1 equals 4n, so exactly four passes run. Example: a
			// 16-byte key has n = 2 and limit 8; t starts each pass at 1, 3, 5 and 7 and leaves
			// the loop at 9.
			final long	nth_block_last = (plainKeyLength >> 1);
			long		nth_block = 1;
			
			//---------------------------------------------------------------------------------------
			// The first four of six passes over the R registers; t is counted up by one for
			// every encrypted block
			//---------------------------------------------------------------------------------------
			
			while (nth_block <= nth_block_last) {
				// tt is the byte offset of R(i); it steps by 8 over all n blocks in ascending
				// order.
				for (int tt = 0; tt < plainKeyLength; tt += 8) {
					//-------------------------------------------------------------------
					// Put A | R(i) in the inputBlock
					//-------------------------------------------------------------------
					
					inputBlock[8] = plainKey[tt];
					inputBlock[9] = plainKey[tt + 1];
					inputBlock[10] = plainKey[tt + 2];
					inputBlock[11] = plainKey[tt + 3];
					inputBlock[12] = plainKey[tt + 4];
					inputBlock[13] = plainKey[tt + 5];
					inputBlock[14] = plainKey[tt + 6];
					inputBlock[15] = plainKey[tt + 7];
					
					//-------------------------------------
					// Now encrypt this input block
					//-------------------------------------
					
					this.cipher.engineUpdate(inputBlock, 0, inputBlock.length, inputBlock, 0);
					
					// Below 256 the counter fits in one byte, so only the last byte of A changes;
					// the other branch XORs t in as an 8-byte big-endian value, which gives the
					// same result for small t. The XOR comes after encryption, and unwrapping
					// undoes it before decrypting.
					if (nth_block < 256) {
						//-------------------------------
						// xor the right most byte by t
						//-------------------------------
						
						inputBlock[7] ^= (byte) nth_block; 
					}
					else {
						//---------------------------------------------------
						// xor the 8 bytes of A with t starting from the
						// right end
						//---------------------------------------------------
						
						inputBlock[0] ^= (byte) (nth_block >>> 56);
						inputBlock[1] ^= (byte) (nth_block >>> 48);
						inputBlock[2] ^= (byte) (nth_block >>> 40);
						inputBlock[3] ^= (byte) (nth_block >>> 32);
						inputBlock[4] ^= (byte) (nth_block >>> 24);
						inputBlock[5] ^= (byte) (nth_block >>> 16);
						inputBlock[6] ^= (byte) (nth_block >>> 8);
						inputBlock[7] ^= (byte) nth_block;
					}
					
					//---------------------------------------
					// Replace the previous R with the new R
					//---------------------------------------
					
					plainKey[tt] = inputBlock[8];
					// The right half of the encrypted block becomes the new R(i), while A stays in
					// bytes 0 to 7 for the next step.
					plainKey[tt + 1] = inputBlock[9];
					plainKey[tt + 2] = inputBlock[10];
					plainKey[tt + 3] = inputBlock[11];
					plainKey[tt + 4] = inputBlock[12];
					plainKey[tt + 5] = inputBlock[13];
					plainKey[tt + 6] = inputBlock[14];
					plainKey[tt + 7] = inputBlock[15];
					
					// t rises once per block and keeps counting across passes instead of
					// restarting.
					nth_block++;
				}
			}
			
			//------------------------------------------------------------------------
			// Fifth pass
			//------------------------------------------------------------------------
			
			for (int tt = 0; tt < plainKeyLength; tt += 8) {
				// The fifth pass repeats the same step for t from 4n + 1 to 5n; it runs
				// unconditionally because the while loop stops after exactly four passes.
				inputBlock[8] = plainKey[tt];
				inputBlock[9] = plainKey[tt + 1];
				inputBlock[10] = plainKey[tt + 2];
				inputBlock[11] = plainKey[tt + 3];
				inputBlock[12] = plainKey[tt + 4];
				inputBlock[13] = plainKey[tt + 5];
				inputBlock[14] = plainKey[tt + 6];
				inputBlock[15] = plainKey[tt + 7];
				
				this.cipher.engineUpdate(inputBlock, 0, inputBlock.length, inputBlock, 0);
				
				if (nth_block < 256) {
					inputBlock[7] ^= (byte) nth_block; 
				}
				else {
					inputBlock[0] ^= (byte) (nth_block >>> 56);
					inputBlock[1] ^= (byte) (nth_block >>> 48);
					inputBlock[2] ^= (byte) (nth_block >>> 40);
					inputBlock[3] ^= (byte) (nth_block >>> 32);
					inputBlock[4] ^= (byte) (nth_block >>> 24);
					inputBlock[5] ^= (byte) (nth_block >>> 16);
					inputBlock[6] ^= (byte) (nth_block >>> 8);
					inputBlock[7] ^= (byte) nth_block;
				}
				
				plainKey[tt] = inputBlock[8];
				plainKey[tt + 1] = inputBlock[9];
				plainKey[tt + 2] = inputBlock[10];
				plainKey[tt + 3] = inputBlock[11];
				plainKey[tt + 4] = inputBlock[12];
				plainKey[tt + 5] = inputBlock[13];
				plainKey[tt + 6] = inputBlock[14];
				plainKey[tt + 7] = inputBlock[15];
				
				nth_block++;
			}
			
			//------------------------------------------------------------------------
			// Sixth and last pass, which outputs the R registers directly after the
			// space reserved for the A register
			//------------------------------------------------------------------------
			
			for (int tt = 0; tt < plainKeyLength; tt += 8) {
				// The sixth pass, t from 5n + 1 to 6n, writes each final R(i) straight into the
				// output 8 bytes past its offset, leaving the first 8 bytes for A, which is copied
				// from the work block once the loop ends.
				inputBlock[8] = plainKey[tt];
				inputBlock[9] = plainKey[tt + 1];
				inputBlock[10] = plainKey[tt + 2];
				inputBlock[11] = plainKey[tt + 3];
				inputBlock[12] = plainKey[tt + 4];
				inputBlock[13] = plainKey[tt + 5];
				inputBlock[14] = plainKey[tt + 6];
				inputBlock[15] = plainKey[tt + 7];
				
				this.cipher.engineUpdate(inputBlock, 0, inputBlock.length, inputBlock, 0);
				
				if (nth_block < 256) {
					inputBlock[7] ^= (byte) nth_block; 
				}
				else {
					inputBlock[0] ^= (byte) (nth_block >>> 56);
					inputBlock[1] ^= (byte) (nth_block >>> 48);
					inputBlock[2] ^= (byte) (nth_block >>> 40);
					inputBlock[3] ^= (byte) (nth_block >>> 32);
					inputBlock[4] ^= (byte) (nth_block >>> 24);
					inputBlock[5] ^= (byte) (nth_block >>> 16);
					inputBlock[6] ^= (byte) (nth_block >>> 8);
					inputBlock[7] ^= (byte) nth_block;
				}
				
				cipherKeyBuffer[cipherKeyOffset + tt + 8] = inputBlock[8];
				cipherKeyBuffer[cipherKeyOffset + tt + 9] = inputBlock[9];
				cipherKeyBuffer[cipherKeyOffset + tt + 10] = inputBlock[10];
				cipherKeyBuffer[cipherKeyOffset + tt + 11] = inputBlock[11];
				cipherKeyBuffer[cipherKeyOffset + tt + 12] = inputBlock[12];
				cipherKeyBuffer[cipherKeyOffset + tt + 13] = inputBlock[13];
				cipherKeyBuffer[cipherKeyOffset + tt + 14] = inputBlock[14];
				cipherKeyBuffer[cipherKeyOffset + tt + 15] = inputBlock[15];
				
				nth_block++;
			}
			
			//------------------------------------------------------------------------
			// Output the A register in front of the R registers
			//------------------------------------------------------------------------
			
			System.arraycopy(inputBlock, 0, cipherKeyBuffer, cipherKeyOffset, 8);
		}
		finally {
			// Only the multi-block path feeds the engine through engineUpdate, so only then is
			// engineDoFinal called with no input to finish that run. Both work arrays are wiped
			// whether the wrap finished or threw.
			if (plainKey != null)
				this.cipher.engineDoFinal(inputBlock, 0, 0, plainKey, 0);
			
			SecureUtils.wipe(inputBlock);
			if (plainKey != null)
				SecureUtils.wipe(plainKey);
		}
	}
	
	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#decryptBlock(byte[], int, byte[], int)
	 */
	@Override
	final void
	decryptBlock(
			byte[] inputBuffer,
			int inputOffset,
			byte[] outputBuffer,
			int outputOffset)
	{
		//-----------------------------------------------------------------------------
		// A single block decrypt makes no sense for key wrap; use finishFinal
		// to perform the unwrapping of keys
		//-----------------------------------------------------------------------------
		
		throw new UnsupportedOperationException("Internal error: block-level decrypt should not be called on a key wrapping algorithm");
	}
	
	/**
	 * Reverses wrapBlocks: reads n + 1 blocks and writes n key blocks at plainKeyOffset. A starts
	 * as the first input block; going backwards with t from 6n down to 1, each step XORs t into A,
	 * decrypts A | R(i) in place and keeps the new R(i). The final A must equal the initial value,
	 * or BadPaddingException is thrown. The caller must supply at least 16 bytes in 8-byte units
	 * and room for cipherKeyLength - 8 output bytes.
	 */
	private void
	unwrapBlocks(
			byte[] cipherKeyBuffer,
			int cipherKeyOffset,
			int cipherKeyLength,
			byte[] plainKeyBuffer,
			int plainKeyOffset) throws BadPaddingException, ShortBufferException
	{
		// Same A | R layout as in wrapBlocks; wiped in finally.
		final byte[]	inputBlock = new byte[2 * BLOCK_SIZE];
		// Stays null on the single-block path.
		byte[]			cipherKey = null;

		//------------------------------------------------------------
		// See wrapBlocks for block design
		//------------------------------------------------------------
		
		try {
			// A 16-byte input is one AES block: decrypting it gives A in bytes 0 to 7 and the key
			// block in bytes 8 to 15, with no counter steps.
			if (cipherKeyLength == (2 * BLOCK_SIZE)) {
				//---------------------------------------------------------------------
				// The cipher key is the minimally sized key that consists of a single
				// wrapped block, which is decrypted in one step
				//---------------------------------------------------------------------
				
				System.arraycopy(
						cipherKeyBuffer,
						cipherKeyOffset,
						inputBlock,
						0,
						inputBlock.length);
				
				this.cipher.engineUpdate(inputBlock, 0, inputBlock.length, inputBlock, 0);
				
				//----------------------------------------------------------------------
				// Output the decrypted credential - the second block of the input
				//	- and verify the first block
				//----------------------------------------------------------------------
				
				plainKeyBuffer[plainKeyOffset] = inputBlock[8]; 
				plainKeyBuffer[plainKeyOffset + 1] = inputBlock[9]; 
				plainKeyBuffer[plainKeyOffset + 2] = inputBlock[10];
				plainKeyBuffer[plainKeyOffset + 3] = inputBlock[11];
				plainKeyBuffer[plainKeyOffset + 4] = inputBlock[12];
				plainKeyBuffer[plainKeyOffset + 5] = inputBlock[13];
				plainKeyBuffer[plainKeyOffset + 6] = inputBlock[14];
				plainKeyBuffer[plainKeyOffset + 7] = inputBlock[15];
				
			}
			else {
				//------------------------------------------------------------
				// The first block of the cipher key is put into the A
				// register, the rest into the R registers
				//------------------------------------------------------------
				
				inputBlock[0] = cipherKeyBuffer[cipherKeyOffset];
				// The first input block loads A; the rest are handled as R registers below.
				inputBlock[1] = cipherKeyBuffer[cipherKeyOffset + 1];
				inputBlock[2] = cipherKeyBuffer[cipherKeyOffset + 2];
				inputBlock[3] = cipherKeyBuffer[cipherKeyOffset + 3];
				inputBlock[4] = cipherKeyBuffer[cipherKeyOffset + 4];
				inputBlock[5] = cipherKeyBuffer[cipherKeyOffset + 5];
				inputBlock[6] = cipherKeyBuffer[cipherKeyOffset + 6];
				inputBlock[7] = cipherKeyBuffer[cipherKeyOffset + 7];
				
				// The remaining n blocks go into a working array, so the R registers are updated
				// without touching the caller's input.
				cipherKey = new byte[cipherKeyLength - BLOCK_SIZE];
				System.arraycopy(
						cipherKeyBuffer,
						cipherKeyOffset + BLOCK_SIZE,
						cipherKey,
						0,
						cipherKeyLength - BLOCK_SIZE);
				
				// With cipherKey.length = 8n, the stop value is 2n and t starts at 2n + 4n = 6n,
				// the last t used by wrapping. Each outer iteration lowers t by n, so four passes
				// run: for n = 2, t starts each pass at 12, 10, 8 and 6 and leaves at 4.
				final long	nth_block_stop = (cipherKey.length >>> 2);
				long		nth_block = nth_block_stop + (cipherKey.length >>> 1);
				
				//------------------------------------------------------------
				// The first four of six passes, going backwards over the R
				// registers; t is counted down by one for every block
				//------------------------------------------------------------
				
				while (nth_block > nth_block_stop) {
					// Blocks are visited from last to first, mirroring the ascending order of
					// wrapping.
					for (int tt = (cipherKey.length - BLOCK_SIZE); tt >= 0; tt -= BLOCK_SIZE) {
						
						// t is XORed into A before decryption, undoing the XOR that wrapping
						// applied after encryption; the two branches agree as in wrapBlocks.
						if (nth_block < 256)
							inputBlock[7] ^= (byte) nth_block;
						else {
							inputBlock[0] ^= (byte) (nth_block >>> 56);
							inputBlock[1] ^= (byte) (nth_block >>> 48);
							inputBlock[2] ^= (byte) (nth_block >>> 40);
							inputBlock[3] ^= (byte) (nth_block >>> 32);
							inputBlock[4] ^= (byte) (nth_block >>> 24);
							inputBlock[5] ^= (byte) (nth_block >>> 16);
							inputBlock[6] ^= (byte) (nth_block >>> 8);
							inputBlock[7] ^= (byte) nth_block;
						}
						
						inputBlock[8] = cipherKey[tt];
						inputBlock[9] = cipherKey[tt + 1];
						inputBlock[10] = cipherKey[tt + 2];
						inputBlock[11] = cipherKey[tt + 3];
						inputBlock[12] = cipherKey[tt + 4];
						inputBlock[13] = cipherKey[tt + 5];
						inputBlock[14] = cipherKey[tt + 6];
						inputBlock[15] = cipherKey[tt + 7];
						
						// Decrypting A | R(i) in place gives the previous A and R(i).
						this.cipher.engineUpdate(inputBlock, 0, inputBlock.length, inputBlock, 0);
						
						cipherKey[tt] = inputBlock[8];
						cipherKey[tt + 1] = inputBlock[9];
						cipherKey[tt + 2] = inputBlock[10];
						cipherKey[tt + 3] = inputBlock[11];
						cipherKey[tt + 4] = inputBlock[12];
						cipherKey[tt + 5] = inputBlock[13];
						cipherKey[tt + 6] = inputBlock[14];
						cipherKey[tt + 7] = inputBlock[15];
						
						// t falls by one per block across all passes.
						nth_block--;
					}
				}
				
				//------------------------------------------------------------
				// Fifth pass
				//------------------------------------------------------------
				
				for (int tt = (cipherKey.length - BLOCK_SIZE); tt >= 0; tt -= BLOCK_SIZE) {
					
					// The fifth pass covers t from 2n down to n + 1.
					if (nth_block < 256)
						inputBlock[7] ^= (byte) nth_block;
					else {
						inputBlock[0] ^= (byte) (nth_block >>> 56);
						inputBlock[1] ^= (byte) (nth_block >>> 48);
						inputBlock[2] ^= (byte) (nth_block >>> 40);
						inputBlock[3] ^= (byte) (nth_block >>> 32);
						inputBlock[4] ^= (byte) (nth_block >>> 24);
						inputBlock[5] ^= (byte) (nth_block >>> 16);
						inputBlock[6] ^= (byte) (nth_block >>> 8);
						inputBlock[7] ^= (byte) nth_block;
					}
					
					inputBlock[8] = cipherKey[tt];
					inputBlock[9] = cipherKey[tt + 1];
					inputBlock[10] = cipherKey[tt + 2];
					inputBlock[11] = cipherKey[tt + 3];
					inputBlock[12] = cipherKey[tt + 4];
					inputBlock[13] = cipherKey[tt + 5];
					inputBlock[14] = cipherKey[tt + 6];
					inputBlock[15] = cipherKey[tt + 7];
					
					this.cipher.engineUpdate(inputBlock, 0, inputBlock.length, inputBlock, 0);
					
					cipherKey[tt] = inputBlock[8];
					cipherKey[tt + 1] = inputBlock[9];
					cipherKey[tt + 2] = inputBlock[10];
					cipherKey[tt + 3] = inputBlock[11];
					cipherKey[tt + 4] = inputBlock[12];
					cipherKey[tt + 5] = inputBlock[13];
					cipherKey[tt + 6] = inputBlock[14];
					cipherKey[tt + 7] = inputBlock[15];
					
					nth_block--;
				}
				
				//------------------------------------------------------------
				// Sixth and last pass, which outputs the plain key
				//------------------------------------------------------------
				
				for (int tt = (cipherKey.length - BLOCK_SIZE); tt >= 0; tt -= BLOCK_SIZE) {
					
					// The sixth pass, t from n down to 1, writes each recovered block straight to
					// the output at the offset it had among the R registers, with no A block in
					// front.
					if (nth_block < 256)
						inputBlock[7] ^= (byte) nth_block;
					else {
						inputBlock[0] ^= (byte) (nth_block >>> 56);
						inputBlock[1] ^= (byte) (nth_block >>> 48);
						inputBlock[2] ^= (byte) (nth_block >>> 40);
						inputBlock[3] ^= (byte) (nth_block >>> 32);
						inputBlock[4] ^= (byte) (nth_block >>> 24);
						inputBlock[5] ^= (byte) (nth_block >>> 16);
						inputBlock[6] ^= (byte) (nth_block >>> 8);
						inputBlock[7] ^= (byte) nth_block;
					}
					
					inputBlock[8] = cipherKey[tt];
					inputBlock[9] = cipherKey[tt + 1];
					inputBlock[10] = cipherKey[tt + 2];
					inputBlock[11] = cipherKey[tt + 3];
					inputBlock[12] = cipherKey[tt + 4];
					inputBlock[13] = cipherKey[tt + 5];
					inputBlock[14] = cipherKey[tt + 6];
					inputBlock[15] = cipherKey[tt + 7];
					
					this.cipher.engineUpdate(inputBlock, 0, inputBlock.length, inputBlock, 0);
					
					System.arraycopy(
							inputBlock,
							8,
							plainKeyBuffer,
							plainKeyOffset + tt,
							8);
					
					nth_block--;
				}
			}
			
			// After either path, bytes 0 to 7 hold the final A. A different key, a different
			// initial value or altered input yields a different A, so any mismatched byte fails
			// the check; on a correct unwrap A equals the 8 bytes set by init.
			if (inputBlock[0] != this.initialValue[0] ||
				inputBlock[1] != this.initialValue[1] ||
				inputBlock[2] != this.initialValue[2] ||
				inputBlock[3] != this.initialValue[3] ||
				inputBlock[4] != this.initialValue[4] ||
				inputBlock[5] != this.initialValue[5] ||
				inputBlock[6] != this.initialValue[6] ||
				inputBlock[7] != this.initialValue[7])
			
				throw new BadPaddingException("The key wrap initial value is not as expected; integrity check failed");
		}
		finally {
			// Runs on success and failure: finishes the engine with a zero-length engineDoFinal,
			// then wipes both work arrays; cipherKey is still null here on the single-block path.
			try {
				this.cipher.engineDoFinal(inputBlock, 0, 0, cipherKey, 0);
			}
			catch (final IllegalBlockSizeException ibse) {
				// Should never happen
				throw new RuntimeException("Internal error during key unwrapping", ibse);
			}
			
			SecureUtils.wipe(cipherKey);
			SecureUtils.wipe(inputBlock);
		}
	}
	
	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#wrap(java.security.Key)
	 */
	@Override
	final byte[]
	wrap(
			Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		// The key's encoded form is what gets wrapped; keys whose getEncoded returns null are
		// rejected.
		final byte[]	plainKey = key.getEncoded();
		
		if (plainKey == null)
			throw new InvalidKeyException("Error during wrapping: the given key does not support encoding");
		
		try {
			// doFinal runs with the direction set by init; any BadPaddingException is turned into
			// a RuntimeException without the cause.
			return doFinal(plainKey, 0, plainKey.length);
		}
		catch (final BadPaddingException be) {
			// Should never happen
			throw new RuntimeException("Logic Error: During key wrapping a padding problem occurred that should not have");
		}
	}
	
	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#unwrap(byte[], java.lang.String, int)
	 */
	@Override
	final Key
	unwrap(
			byte[] wrappedKey,
			String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
	{
		byte[]	plainKey = null;
		
		try {
			// Unwraps the whole array in one call; every GeneralSecurityException, including the
			// BadPaddingException from a failed integrity check, becomes InvalidKeyException with
			// the original as cause.
			plainKey = doFinal(wrappedKey, 0, wrappedKey.length);
		}
		catch (final GeneralSecurityException gse) {
			throw new InvalidKeyException("The wrapped key could not be unwrapped; it does not represent a valid wrapped key (encrypted key): " + gse.toString(), gse); 
		}
		
		// Secret keys need no parsing: the raw bytes and the given algorithm name form the key.
		if (wrappedKeyType == Cipher.SECRET_KEY)
			return new SecretKeySpec(plainKey, wrappedKeyAlgorithm);
			
		// For other types the key factory is looked up before the type is checked, so an unknown
		// algorithm name fails here even when the type is not supported.
		final KeyFactory	keyFactory = SecureUtils.getKeyFactory(wrappedKeyAlgorithm);
		
		try {
			// Private keys are read as PKCS#8 bytes and public keys as X.509 encoded bytes.
			if (wrappedKeyType == Cipher.PRIVATE_KEY)
				return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(plainKey));
				
			if (wrappedKeyType == Cipher.PUBLIC_KEY)
				return keyFactory.generatePublic(new X509EncodedKeySpec(plainKey));
				
			// Any other type value is reported the same way as a parse failure, as
			// InvalidKeyException.
			throw new InvalidKeySpecException("Unknown encoded key format: " + wrappedKeyType);
		}
		catch (final InvalidKeySpecException ikse) {
			throw new InvalidKeyException("The unwrapped key does not represent a known encoded key format: " + ikse.toString());
		}
	}

	/*
	 * @see com.solrator.toolkit.security.crypto.cipher.AbstractBlockCipher#engineGetParameters()
	 */
	@Override
	final AlgorithmParameters
	engineGetParameters()
	{
		// Returns null for the default initial value, so only a value supplied to init is exposed;
		// before init the flag is still false, so a new instance reports the default bytes.
		if (this.usingDefaultValue)
			return null;
		
		final AlgorithmParameters	algorithmParameters;
		
		try {
			// Parameters come from one named provider only; if it is missing or lacks the
			// algorithm, a SecurityException is thrown.
			algorithmParameters = AlgorithmParameters.getInstance("AESKeyWrap", "Entrust");
		}
		catch (final GeneralSecurityException gse) {
			throw new SecurityException("The Entrust provider must be installed!");
		}
		
		try {
			// The parameters carry the current initial value as an AesKeyWrapParameterSpec, the
			// same form init accepts back.
			algorithmParameters.init(new AesKeyWrapParameterSpec(this.initialValue));
			return algorithmParameters;
		}
		catch (final InvalidParameterSpecException e) {
			throw new RuntimeException("Internal Logic Error - This should never happen: " + e.toString());
		}
	}
}
