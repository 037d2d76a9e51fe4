package com.solrator.toolkit.security.crypto.rsa;

import iaik.security.rsa.RSAPrivateKey;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

/**
 * Private-key helpers that use the CRT. Both methods are synchronized on the helper, so calls
 * through one helper run one at a time.
 */
class CrtOperations
{
	CrtOperations (ConfinedRsaKey key)
	{
		this.owner = key;
	}


	/**
	* Pads the data and applies the private key using the CRT, verifying the
	* result with the public exponent.
	*/
	final synchronized byte[] signWithCrt (byte[] data, int offset, int count,
	                             int alg, byte[] params, RSAPrivateKey key,
	                             SecureRandom random)
	                             throws BadPaddingException
	{
		// Get encryption block based on the padding algorithm.
		BigInteger modulus = key.getModulus();
		// The block is one byte shorter than the modulus, so its value is below n. For example, a
		// 2048-bit modulus is 256 bytes and gives a 255-byte block.
		byte[] paddedData = RSAEncoder.encode
			(data, ((modulus.bitLength() + 7) / 8) - 1, offset, count, alg,
			params, random);
		
		// Sign it using CRT.
		BigInteger a = new BigInteger(1, paddedData);
		BigInteger prime1 = key.getPrimeP(), prime2 = key.getPrimeQ();
		BigInteger exponent1 = key.getPrimeExponentP();
		BigInteger exponent2 = key.getPrimeExponentQ();
		// Recombination computes b = b1 + p*((b2 - b1)*p^-1 mod q). For example, with p=5, q=11
		// and a=2: b1=3, b2=7, b=3*5+3=18, and 18^3 mod 55 = 2.
		BigInteger crtCoefficient = prime1.modInverse(prime2);
		BigInteger b1, b2, b;

		b1 = a.modPow (exponent1, prime1);
		b2 = a.modPow (exponent2, prime2);
		// BigInteger.mod never returns a negative value, so b2 < b1 needs no special handling.
		b = ((b2.subtract (b1)).multiply (crtCoefficient)).mod(prime2);
		b = b.multiply (prime1).add(b1);
		
		// Now check the output result.  If it isn't valid, then indicate an error.
		b2 = b.modPow (key.getPublicExponent(), modulus);
		// Re-applying the public exponent catches a wrong CRT result before it is returned.
		if (!b2.equals (a))
			throw new BadPaddingException ("Internal error during cryptographic operation.");
		b2 = null;
		a = null;
		prime1 = prime2 = exponent1 = exponent2 = crtCoefficient = b1 = null;
		
		// toByteArray may add a leading sign byte or drop leading zeros, so the length is not
		// fixed.
		return b.toByteArray();
	}

	
	/**
	* Applies the private key to the data using a blinded CRT computation,
	* verifies the result and removes the padding.
	*/
	final synchronized byte[] decryptBlinded (
	                             byte[] data, int offset, int count, int alg,
	                             byte[] params, RSAPrivateKey key, 
	                             SecureRandom random)
	                             throws Exception
	{
		// Convert the incoming data buffer into a BigInteger.
		byte[] tmp = new byte[count];
		System.arraycopy (data, offset, tmp, 0, count);
		BigInteger y = new BigInteger (1, tmp);
		tmp = null;
	
		// Get the key parameters.
		BigInteger n = key.getModulus();
		BigInteger p = key.getPrimeP();
		BigInteger q = key.getPrimeQ();
		BigInteger e = key.getPublicExponent();
		BigInteger d = key.getPrivateExponent();
		BigInteger d1 = d.subtract (BigInteger.valueOf (1));
		
		// Select a random blinding number "b" reduced modulo "n".
		byte[] buf = new byte[2 * (n.bitLength() + 7) / 8];
		random.nextBytes (new byte [10]);	// safety - don't use first 10 random bytes
		random.nextBytes (buf);
		// The buffer is about twice the modulus length before reduction. For example, a 2048-bit n
		// gives 2*2055/8 = 513 bytes. If b is 0, the result is 0 and the check below throws.
		BigInteger b = (new BigInteger (1, buf)).mod (n);
		
		// b^(e-1) mod n; multiplied back in after exponentiation it cancels the blinding.
		BigInteger invB = b.modPow (e.subtract (BigInteger.valueOf (1)), n);
		
		// B = y * b^e mod n
		BigInteger bigB = y.multiply (b.multiply (invB)).mod (n);
		
		// Raise "B" to (d - 1) using the CRT, then remove the blinding and multiply by "y".
		BigInteger a1 = bigB.modPow (d1.mod(p.subtract(BigInteger.valueOf(1))), p);
		// The exponent d-1 is reduced modulo p-1 and q-1 and recombined as in signWithCrt.
		BigInteger a2 = bigB.modPow (d1.mod(q.subtract(BigInteger.valueOf(1))), q);
		BigInteger t = ((a2.subtract (a1)).multiply (p.modInverse (q))).mod(q);
		bigB = t.multiply(p).add (a1);
		// b^(e(d-1)) * b^(e-1) = b^(ed-1), which is 1 mod n when b shares no factor with n. Only
		// y^(d-1) remains, and multiplying by y gives y^d.
		bigB = bigB.multiply (invB);
		bigB = bigB.multiply (y).mod (n);
		
		// Now check the output result.  If it isn't valid, then indicate an error.
		BigInteger bigB2 = bigB.modPow (key.getPublicExponent(), n);
		// A blinding value that shares a factor with n, or a wrong CRT result, fails here.
		if (!bigB2.equals (y))
			throw new BadPaddingException ("Internal error during cryptographic operation.");
		bigB2 = null;

		// Convert the BigInteger into a byte array.
		byte[] bufB = bigB.toByteArray();
		
		// Fit the big endian output into one byte less than the modulus length.
		int rawLength = ((n.bitLength() + 7) / 8) - 1;
		byte[] rawBuf = new byte[rawLength];
		// Expected length 255: 255 bytes is used as is, 256 bytes with a leading zero loses the
		// sign byte, and shorter values are right-aligned with leading zeros. Anything else is too
		// large.
		int skip = bufB.length - rawLength;
		if (skip == 0)
			rawBuf = bufB;
		else if (skip == 1 && bufB[0] == 0)
			System.arraycopy (bufB, skip, rawBuf, 0, rawLength);
		else if (skip < 0)
			System.arraycopy (bufB, 0, rawBuf, -skip, rawLength + skip);
		else
			throw new BadPaddingException ("Plaintext too large");
		bufB = null;
		
		bigB = a1 = a2 = invB = y = b = t = p = p = n = d = d1 = e = null;
		// The padding named by alg is removed from the fixed-length block.
		return RSAEncoder.decode (rawBuf, alg, params);
	}

	
	private final ConfinedRsaKey owner;	// the key that owns this helper

	
}
