/*
 * Buffers the data for a sign or verify and hands one final byte array to abstract subclass
 * methods. configureDigestAlg selects one of three modes. With a software MessageDigest, input is
 * hashed and the digest written into buffer. With digest info but no MessageDigest, the caller
 * supplies digest bytes totalling exactly the digest size. With no digest info, the whole message
 * is buffered in a growing array. Init methods reset state before the abstract engineInit, and
 * each sign or verify finalizes buffer, records it as digestValue and restarts buffering.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.util.SecureUtils;

import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public abstract class DigitalSignatureWithSoftDigestImpl extends DigitalSignatureImpl {
	private static final int defaultBufferSize = 64;

	/**
	 * Assigned only in configureDigestAlg when mustDigest is set; whether it is null selects the
	 * hashing mode in the update and finalize methods.
	 */
	private MessageDigest messageDigest;
	//
	private int digestLength,	// Number of digest bytes (if digest algorithm 
								//	exists) or max message length
								//	(if no digest algorithm) required for sign
								//	or verify operation
				bufferedLength;	// Number of digest or message bytes buffered 
								//	thus far
	private byte[] buffer,		// Digest or message bytes buffered thus far
					digestValue;
	
	protected DigitalSignatureWithSoftDigestImpl() {
		super();
	}
	
	
	protected DigitalSignatureWithSoftDigestImpl(
		DigestAlgorithmInfo digestAlgInfo
	) {
		setDigestAlgInfo(digestAlgInfo);
	}
	
	
	/**
	 * Returns a copy because digestValue is the same array as buffer, which later input
	 * overwrites; null until a sign or verify completes and again after any update.
	 */
	protected final byte[] getDigest() {
		if (digestValue == null)
			return null;
		
		return digestValue.clone();
	}
	
	
	protected final void engineInitSign(
		PrivateKey key,
		AlgorithmParameterSpec params
	) throws InvalidKeyException {
		//
		// Initialize for sign operation
		//
		
		digestValue = null;
		// Reset before engineInit so bytes from an earlier operation do not carry into this one;
		// engineInitVerify does the same.
		bufferedLength = 0;
		if (messageDigest != null)
			messageDigest.reset();
		engineInit(key, params);
	}
	
	
	protected abstract void engineInit(
		PrivateKey key,
		AlgorithmParameterSpec params
	) throws InvalidKeyException;
	
	
	protected final void engineInitVerify(
		PublicKey key,
		AlgorithmParameterSpec params
	) throws InvalidKeyException {
		//
		// Initialize for verify operation
		//
		
		digestValue = null;
		bufferedLength = 0;
		if (messageDigest != null)
			messageDigest.reset();
		engineInit(key, params);
	}
	
	
	protected abstract void engineInit(
		PublicKey key,
		AlgorithmParameterSpec params
	) throws InvalidKeyException;
	
	
	/**
	 * The buffer is reallocated only when its size differs from the digest size. The MessageDigest
	 * is replaced only when mustDigest is set and its algorithm differs, ignoring case, from the
	 * JCA name. Without digest info, a 64-byte buffer is created only if none exists.
	 */
	protected final void configureDigestAlg(
		boolean mustDigest
	) {
		//
		// This Signature implementation inherits from our 
		//	DigitalSignatureImpl class that has already set our
		//	DigestAlgorithmInfo property
		//
		
		DigestAlgorithmInfo digestAlgInfo = getDigestAlgInfo();
		if (digestAlgInfo != null) {
			digestLength = digestAlgInfo.getDigestSize();
			
			if (buffer == null || buffer.length != digestLength)
				buffer = new byte[digestLength];
									
			if (mustDigest &&
					(messageDigest == null ||
					!messageDigest.getAlgorithm().equalsIgnoreCase(digestAlgInfo.getJcaAlgName())))
				messageDigest = getMessageDigestInstance(
					digestAlgInfo.getJcaAlgName()
				); 
		} else {
			if (buffer == null)
				buffer = new byte[defaultBufferSize];
		}
	}
	
	
	protected static MessageDigest getMessageDigestInstance(
		String digestAlgName
	) {
		try {
			return SecureUtils.getMessageDigest(digestAlgName);
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(
					"Unable to find an implementation for the '" +
					digestAlgName +
					"' MessageDigest algorithm " +
					"from any of the installed JCA/JCE cryptographic " +
					"service providers; Please ensure that the 'Entrust' " +
					"and 'IAIK' CSPs are installed",
					e);
		}
	}
	
	
	protected final void engineUpdate(
		byte b
	) throws SignatureException {
		// Cleared because buffer, which digestValue points to after a sign or verify, is about to
		// be overwritten.
		digestValue = null;
		
		if (messageDigest != null)
			messageDigest.update(b);
		else {
			if (getDigestAlgInfo() != null) {
				// Supplied-digest mode takes at most digestLength bytes; with digestLength 20, the
				// 21st byte throws.
				if (bufferedLength >= digestLength) {
					digestValue = null;
					
					throw new SignatureException(
						"The digest value passed in for processing exceeds " +
						"the digest length of this digital signature " +
						"algorithm; digest length = " +
						digestLength
					);
				}
				
				buffer[bufferedLength++] = b;
			} else {
				if (bufferedLength + 1 > buffer.length) {
					// Message mode grows by doubling, or to 64 from empty, copying the buffered
					// bytes and wiping the old array; a 64-byte buffer becomes 128.
					byte[] newBuffer = new byte[
							(buffer.length == 0) ?
							defaultBufferSize :
							(buffer.length << 1)
					];
										
					System.arraycopy(
						buffer,
						0,
						newBuffer,
						0,
						bufferedLength
					);
					
					SecureUtils.wipe(buffer);
					
					buffer = newBuffer;
				}
				
				buffer[bufferedLength++] = b;
			}
		}
	}
	
	
	protected final void engineUpdate(
		byte[] input,
		int offset,
		int length
	) throws SignatureException {
		digestValue = null;
		
		if (messageDigest != null)
			messageDigest.update(input, offset, length);
		else {
			if (getDigestAlgInfo() != null) {
				if (bufferedLength + length > digestLength) {
					digestValue = null;
					
					throw new SignatureException(
						"The digest value passed in for processing exceeds " +
						"the digest length of this digital signature " +
						"algorithm; Digest Length = " +
						digestLength
					);
				}
				
				System.arraycopy(
					input,
					offset,
					buffer,
					bufferedLength,
					length
				);
				
				bufferedLength += length;
			} else {
				if (bufferedLength + length > buffer.length) {
					byte[] newBuffer;
					
					// Doubling suffices whenever length is at most the old size, since
					// bufferedLength never exceeds it; otherwise the exact need is allocated. For
					// a 64-byte buffer holding 60, adding 10 gives 128 and adding 200 gives 260.
					if (length > buffer.length) // I.e. if more than the new
												//	minimum length even after
												//	doubling the old buffer
						newBuffer = new byte[bufferedLength + length];
					else newBuffer = new byte[
							(buffer.length == 0) ?
							defaultBufferSize : (buffer.length << 1)
					];
										
					System.arraycopy(
							buffer,
							0,
							newBuffer,
							0,
							bufferedLength
					);
					
					SecureUtils.wipe(buffer);
					
					buffer = newBuffer;
				}
				
				try {
					System.arraycopy(
							input,
							offset,
							buffer,
							bufferedLength,
							length
					);
				} catch (ArrayIndexOutOfBoundsException e) {
					// An out-of-range offset or length on input ends up here as a logic error
					// wrapping the index exception.
					throw new EntrustLogicError(e);
				}
				
				bufferedLength += length;
			}
		}
	}
	
	
	protected final byte[] engineSign(
	) throws SignatureException {
		// After finalizeDigest, buffer holds the digest or message. It is passed without copying,
		// and bufferedLength is reset so the next update starts a new operation.
		finalizeDigest();
		
		digestValue = buffer;
		bufferedLength = 0;
		
		return engineSignUsingDigest(buffer);
	}
	
	
	protected abstract byte[] engineSignUsingDigest(
		byte[] digestValue
	) throws SignatureException;
	
	
	protected final int engineSign(
		byte[] buffer,
		int offset,
		int bufSize
	) throws SignatureException {
		finalizeDigest();
		
		digestValue = this.buffer;
		bufferedLength = 0;
		
		// The parameter buffer is the caller's output array; the digest or message is this.buffer.
		return engineSignUsingDigest(this.buffer, buffer, offset, bufSize);
	}
	
	
	protected abstract int engineSignUsingDigest(
		byte[] digestValue,
		byte[] signatureBytes,
		int offset,
		int length
	) throws SignatureException;
	
	
	protected final boolean engineVerify(
		byte[] signatureBytes
	) throws SignatureException {
		finalizeDigest();
		
		digestValue = buffer;
		bufferedLength = 0;
		
		return engineVerifyUsingDigest(buffer, signatureBytes);
	}
	
	
	protected abstract boolean engineVerifyUsingDigest(
		byte[] digestValue,
		byte[] signatureBytes
	) throws SignatureException;
	
	
	protected final boolean engineVerify(
		byte[] signatureBytes,
		int offset,
		int length
	) throws SignatureException {
		finalizeDigest();
		
		digestValue = buffer;
		bufferedLength = 0;
		
		return engineVerifyUsingDigest(buffer, signatureBytes, offset, length);
	}
	
	
	protected abstract boolean engineVerifyUsingDigest(
		byte[] digestValue,
		byte[] signatureBytes,
		int offset,
		int length
	) throws SignatureException;
	
	
	private void finalizeDigest(
	) throws SignatureException {
		if (messageDigest != null)
			try {
				// Writes the digest into the first digestLength bytes of buffer, which also resets
				// messageDigest; DigestException means the digest did not fit.
				messageDigest.digest(buffer, 0, digestLength);
			} catch (DigestException e) {
				throw new EntrustLogicError(
						"The digest algorithm '" +
						messageDigest.getAlgorithm() + "' from the '" +
						messageDigest.getProvider().getName() +
						"' produced a larger digest than expected",
						e);
			}	
		else if (getDigestAlgInfo() != null) {
			// A supplied digest must match the size exactly; 20 bytes for a 32-byte digest throws.
			if (bufferedLength != digestLength)
				throw new SignatureException(
						"The digest value passed in for processing is not of " +
						"the appropriate length for this digital signature " +
						"algorithm; Required Digest Length = " +
						digestLength + ", " +
						"Passed-in Digest Length = " +
						bufferedLength);
		} else {
			// Trims buffer to the message length so the subclass gets exactly the bytes written; a
			// 64-byte buffer holding 10 becomes 10 bytes, and the old array is wiped.
			if (bufferedLength != buffer.length) {
				//
				// Truncate remaining buffer data
				//
				
				byte[] newBuffer = new byte[bufferedLength];
				System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
				
				SecureUtils.wipe(buffer);
				
				buffer = newBuffer;
			}
		}
	}
	
}
