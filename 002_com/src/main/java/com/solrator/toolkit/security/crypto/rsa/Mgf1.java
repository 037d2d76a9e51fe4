package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.CryptoUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The mask generation algorithm
 *
 * <P>This implementation supports the MGF1 mask generation algorithm defined in PKCS #1.</P>
 *
 */
public final class Mgf1 extends MaskGenerationFunction {
    /** The id-mgf1 parameter. */
	private AlgorithmID algorithmId;
	/** A zero pad to extend the hash input to the desired length. */
	private static final byte[] zeroPad4 = new byte[4];
	/** A zero pad to extend the Mask Selection value to the desired length. */
	private static final byte[] zeroPad3 = new byte[3];
	/** Underlying message digest algorithm for mask generation. */
	private MessageDigest digest;
	/** The number of bytes in the message digest algorithm output. */
	private int digestLength;

	/** Initialize a MGF1 mask generation algorithm.
	 *
	 * @param parameters Underlying hash function specification as an
     * algorithm identifier.
	 * @throws InvalidAlgorithmParameterException If the parameter describes a
     * digest algorithm that is not suitable for use by this mask generator
     */
	Mgf1(ASN1Object parameters) throws InvalidAlgorithmParameterException {
		// All validation failures are rethrown once more with the 'id-mgf1' prefix.
		try{
			// validate parameters
			if (parameters == null) {
				throw new InvalidAlgorithmParameterException("Algorithm parameters cannot be null");
			}
			try {
				algorithmId = new AlgorithmID(parameters);
			} catch (CodingException e) {
				throw new InvalidAlgorithmParameterException("Algorithm " +
					"parameters must be an ALGORITHM-IDENTIFIER: " + e.toString());
			}
			try {
				// Only digests accepted by RsaUtils.checkDigestAlgorithm can back the mask
				// generator.
				RsaUtils.checkDigestAlgorithm(algorithmId);
			} catch (IllegalArgumentException e) {
				throw new InvalidAlgorithmParameterException("Algorithm " +
					"parameters must be an ALGORITHM-IDENTIFIER in set " +
					"OAEP-PSSDigestAlgorithms: " + e.toString());
			}

		} catch (InvalidAlgorithmParameterException e){
			throw new InvalidAlgorithmParameterException("Mask generation function " +
				"algorithm 'id-mgf1' parameters are invalid: "+ e.getMessage());
		}

		try {
			digest = algorithmId.getMessageDigestInstance();
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException("The mask " +
				"generation function 'id-mgf1' algorithm parameters specify " +
				"an unsupported hash algorithm '" +
				algorithmId.getAlgorithm().getName() + "'; none of the " +
				"JCE/JCA cryptographic service providers provide a " +
				"MessageDigest implementation of this algorithm: " +
				e.getMessage());
		}
		// Determines block layout: each counter value yields one digestLength-sized piece of mask.
		digestLength = digest.getDigestLength();
	}

    /** Realize mask generator function '1'.
     *
     * <P>Generate a mask of the specified length using the MGF1 function as
     * defined in PKCS #1.  This method is equivalent to calling the MGF1
     * function where 'mgfSeed' is the value 'input[start...start+length-1]'
     * and 'maskLen' is 'maskLength'.</P>
     *
     * @param input The byte array containing the Seed.
     * @param start The index of the first byte of the Seed.
     * @param length The number of Seed bytes.
     * @param output The byte array to write the mask into
     * @param from The index of the first byte to write
     * @param maskLength The number of mask bytes to write.
     */
	@Override
	void generateMask(byte[] input, int start, int length, byte[] output,
		int from, int maskLength) {
		// Find the largest multiple of hash length octet strings that we can
		// fit into what the caller allowed for.
		int countFullDigests  = maskLength / digestLength;
		// Example: digestLength 32 and maskLength 70 give two full blocks (counters 0 and 1, 64
		// bytes) and a remainder of 6 bytes taken from the counter-2 block.
		int mgfLength = digestLength * countFullDigests;

		// The remainder of bytes.  If this is non-zero, then we have to do a
		// special case at the end (hash length can be more than the output
		// length requested by the caller).
		int remainder = maskLength - mgfLength;
		int i;

		// Produces the same bytes as the nominal path with counter 0. A maskLength below
		// digestLength skips the loop and only takes the remainder block with counter 0. A
		// maskLength of 0 writes nothing.
		if (maskLength == digestLength) {
			// Special case: a single block with a zero counter.
			digest.update(input, start, length);
			digest.update(zeroPad4);
			try {
				// Writes straight into output, so output needs digestLength bytes free at 'from'.
				digest.digest(output, from, digestLength);
			} catch (DigestException e) {
				// This should never happen because all MessageDigest.digest()
				// implementations follow this pattern.
				throw new RuntimeException("Logic Error: The digest algorithm " +
					"'" + digest.getAlgorithm() + "' from the '" +
					digest.getProvider().getName() + "' produced a larger " +
					"digest than expected");
			}
			return;
		}

		// Nominal case:
		for (i = 0; i < countFullDigests; i++) {
			digest.update(input, start, length);
			// Always pad 4 bytes (even for i > 2^31).
			if (i >= 0 && i <= 255) {
				digest.update(zeroPad3);
				digest.update((byte)i);
			} else {
				digest.update((byte)(i>>>24));
				digest.update((byte)(i>>>16));
				digest.update((byte)(i>>>8));
				digest.update((byte)(i));
			}
			try {
				digest.digest(output, from, digestLength);
			} catch (DigestException e){
				// This should never happen because all MessageDigest.digest()
				// implementations follow this pattern.
				throw new RuntimeException("Logic Error: The digest algorithm " +
					"'" + digest.getAlgorithm() + "' from the '" +
					digest.getProvider().getName() + "' produced a larger " +
					"digest than expected");
			}
			from += digestLength;
		}
		// After the loop, i equals countFullDigests, so the counter continues from the last full
		// block.
		if (remainder != 0) {
			digest.update(input, start, length);
			// Always pad 4 bytes (even for i > 2^31).
			if (i >= 0 && i <= 255) {
				digest.update(zeroPad3);
				digest.update((byte)i);
			} else {
				digest.update((byte)(i>>>24));
				digest.update((byte)(i>>>16));
				digest.update((byte)(i>>>8));
				digest.update((byte)(i));
			}
			// A full digest goes to a temporary array because only 'remainder' bytes fit in
			// output.
			byte[] tmp = digest.digest();
			CryptoUtils.arraycopy(tmp, 0, output, from, remainder);
		}
	}


	AlgorithmID getAlgorithmId() {
		return algorithmId;
	}

}
