/*
 * Validates RSA keys and performs the raw RSA arithmetic and padding steps that signature classes
 * build on. checkPublicKey and checkPrivateKey check key structure. validatePublicKeyFips adds
 * length, exponent-size, primality and small-factor tests, and system properties read once at
 * class load set how strict those tests are. Signing reads an encoded message as an unsigned
 * integer, raises it to the private exponent (through a blinded CRT path for CRT keys) and writes
 * the result back as exactly k bytes; recover runs the public operation the other way.
 * padBlockType1, encodePss and verifyPss build or check the encoded message on either side of
 * those integer steps.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Internal class that performs RSA cryptographic operations
 * 
 */

class RsaOperations {

    // Zeros used in PSS
    private static final byte[] zeros =
    { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * validatePublicKeyFips reads this table as an unsigned big-endian integer and takes its gcd
     * with the modulus; any common factor other than one makes the key fail.
     */
    private static final byte[] smallPrimeProduct =
			{ 8, 19, -114, -118, 15, -49, 58, 78, -124, -89, 113, -44, 15, -45, 5, -41, -12, -86, 89, 48, 109,
					114, 81, -34, 84, -39, -118, -8, -2, -107, 114, -102, 31, 115, -40, -109, -6, 66, 76, -46,
					-19, -56, 99, 106, 108, 50, -123, -32, 34, -80, -29, -122, 106, 86, 90, -24, 16, -114, -19,
					-123, -111, -51, 79, -24, -46, -50, -122, 22, 90, -105, -115, 113, -98, -65, 100, 127, 54, 45,
					51, -4, -94, -100, -47, 121, -5, 66, 64, 28, -70, -13, -33, 12, 97, 64, 86, -7, -56, -13, -49,
					-43, 30, 71, 74, -5, 107, -58, -105, 79, 120, -37, -118, -70, -114, -98, 81, 127, -34, -42, 88,
					89, 26, -73, 80, 43, -44, 24, 73, 70, 47 };

    /***
     * Parameters used to enforce FIPS requirements for RSA keys
     */
    private static boolean enforceFipsKeyLength = true;
    private static boolean enforceMillerRabinTest = true;
    private static boolean enforceExponentLength = true;
    /**
     * Each flag stays true unless its system property is exactly "false" in any letter case. The
     * properties are read only once, when the class is initialised, so setting them later has no
     * effect.
     */
    static
    {
	if (System.getProperty("com.solrator.toolkit.security.crypto.rsa.enforceAllowedFIPSKeyLength", "true")
		.equalsIgnoreCase("false"))
	{
	    enforceFipsKeyLength = false;
	}
	if (System.getProperty("com.solrator.toolkit.security.crypto.rsa.enforceExponentLength", "true")
			.equalsIgnoreCase("false"))
	{
	    enforceExponentLength = false;
	}
	if (System.getProperty("com.solrator.toolkit.security.crypto.rsa.enforceMRTestOnPPKV", "true")
			.equalsIgnoreCase("false"))
	{
	    enforceMillerRabinTest = false;
	}
    }

    /**
     * Does nothing for a null identifier. For the five SHA digests listed, the parameters must be
     * absent or an ASN.1 NULL; otherwise an IllegalArgumentException is thrown and wrapped twice,
     * first naming the digest and then with the outer message.
     */
    static void checkOaepPssDigestAlgorithm(AlgorithmID algid) throws IllegalArgumentException
    {
	if (algid == null)
	{
	    return;
	}
	ObjectID oid = algid.getAlgorithm();
	ASN1Object parameters = algid.getParameters();
	try
	{
	    if (ObjectID.Algorithms.id_sha1.equals(oid) || ObjectID.Algorithms.id_sha224.equals(oid)
	    	    || ObjectID.Algorithms.id_sha256.equals(oid) || ObjectID.Algorithms.id_sha384.equals(oid)
	    	    || ObjectID.Algorithms.id_sha512.equals(oid))
	    {
			try
			{
			    // The empty branch is the accepting case, so a missing parameter field and an
			    // explicit NULL are treated alike.
			    if (parameters == null || parameters.getAsnType().equals(ASN.NULL))
			    {
			    } else
			    {
			        throw new IllegalArgumentException("Algorithm parameters must be " + ASN.NULL + ": Found '"
			        	+ parameters.getAsnType() + "'");
			    }
			} catch (IllegalArgumentException ex)
			{
			    throw new IllegalArgumentException("Found EME-OEAP or EMSA-PSS digest algorithm '" + oid.getName()
			    	+ "' with invalid algorithm parameters", ex);
			}
	    }
	} catch (IllegalArgumentException ex)
	{
	    throw new IllegalArgumentException("ALGORITHM-IDENTIFIER is not an allowed EME-OEAP or EMSA-PSS digest algorithm",
		    ex);
	}
    }

    /**
     * Validate an RSA public key.
     * 
     * @return byte length of the key's modulus n
     */
    static int checkPublicKey(RSAPublicKey key) throws InvalidKeyException
    {
		// Checks run in order and stop at the first failure, so the exception message names only
		// the first rule broken.
		BigInteger n = key.getModulus();
		if (n == null || n.compareTo(BigInteger.ZERO) <= 0)
		{
		    throw new InvalidKeyException("Invalid RSA public key; the modulus n must be a positive integer");
		}
		if (!CryptoUtils.isOdd(n))
		{
		    throw new InvalidKeyException("Invalid RSA public key; the modulus n must be odd");
		}
	
		BigInteger e = key.getPublicExponent();
		// e must lie in [3, n - 1]; for example n = 33 allows e from 3 to 32, and the odd test
		// below narrows that to odd values.
		if (e == null || e.compareTo(BigInteger.valueOf(3)) < 0 || e.compareTo(n) >= 0)
		{
		    throw new InvalidKeyException("Invalid RSA public key; the public exponent e must be an integer between 3 and n - 1");
		}
		if (!CryptoUtils.isOdd(e))
		{
		    throw new InvalidKeyException("Invalid RSA public key; the public exponent e must be odd");
		}
		return CryptoUtils.getMagnitudeSize(n);
    }

	/**
	 * Validate an RSA public key against the FIPS requirements.
	 *
	 * Return true if the key passes; raise SecurityException otherwise.
	 */
	 static boolean validatePublicKeyFips(RSAPublicKey key){
	 	// Unlike checkPublicKey, failures here are SecurityExceptions, and a passing key always
	 	// gets true, so the return value carries no further information.
	 	BigInteger modulus = key.getModulus();
	 	BigInteger e = key.getPublicExponent();
	 	int bitLength = modulus.bitLength();
	 	// The test uses the exact bit length, so a 2047-bit modulus fails even though it fills 256
	 	// bytes; with the property off, any length passes this step.
	 	if ((enforceFipsKeyLength) && (bitLength != 1024) && (bitLength != 2048) && (bitLength != 3072)){
	 		throw new SecurityException("The RSA modulus is not an acceptable FIPS length.  Lengths must be 1024, 2048 or 3072 bits");
	 	}
	 	int eBits = e.bitLength();
	 	// The accepted window is 17 to 256 bits, so 65537 (17 bits) passes while 3 fails. With
	 	// enforceExponentLength off, an exponent outside the window is rejected only when
	 	// CryptoUtils.checkExponentLength returns true for the key.
	 	if ((eBits <= 16) || (eBits > 256)){
	 		if (enforceExponentLength){
	 			throw new SecurityException("The size of the RSA public exponent is not in an acceptable range");
	 		}
	 		else{
	 			if ( CryptoUtils.checkExponentLength(key)){
	 				throw new SecurityException("The size of the RSA public exponent is not in an acceptable range");
	 			}
	 		}	 		
	 	}
	 	if (!CryptoUtils.isOdd(e) || !CryptoUtils.isOdd(modulus)){
	 		throw new SecurityException("One or both of the RSA modulus and public exponent are not odd");
	 	}
	 	// The modulus passes only when CryptoUtils.enhancedMillerRabin returns one after ten
	 	// rounds; any other result is reported as a prime or prime-power modulus.
	 	if (enforceMillerRabinTest){
		 	// run the test for 10 iterations
		 	BigInteger result = CryptoUtils.enhancedMillerRabin(modulus,10,null);
		 	if (!result.equals(BigInteger.ONE)){
		 		throw new SecurityException("The modulus is either prime or a power of a prime");
		 	}
	 	}
	 	BigInteger gcd = modulus.gcd(new BigInteger(1,smallPrimeProduct));
	 	if (!gcd.equals(BigInteger.ONE)){
	 		throw new SecurityException("The modulus has factors that are smaller than 752");
	 	}
	 	return true;
	 }

	/**
	 * Adapts validatePublicKeyFips to the InvalidKeyException contract and keeps only the message
	 * of the SecurityException.
	 */
	static void validatePublicKey(RSAPublicKey key) throws InvalidKeyException 
	{
		try
		{
			validatePublicKeyFips(key);
		}
		catch (SecurityException x)
		{
			throw new InvalidKeyException("The RSA public key could not be validated: " + x.getMessage());
		}
	}

    /**
     * Validate an RSA private key.
     * 
     * @return byte length of the key's modulus n
     */
    static int checkPrivateKey(RSAPrivateKey key) throws InvalidKeyException
    {
		// Applies the same modulus rules as checkPublicKey; the private-exponent and CRT checks
		// run only after the modulus passes.
		BigInteger n = key.getModulus();
		if (n == null || n.compareTo(BigInteger.ZERO) <= 0)
		{
		    throw new InvalidKeyException("Invalid RSA private key; the modulus n must be a positive integer");
		}
		if (!CryptoUtils.isOdd(n))
		{
		    throw new InvalidKeyException("Invalid RSA private key; the modulus n must be odd");
		}
	
		BigInteger p = null, q = null, dP = null, dQ = null, qInv = null, d = null;
	
		try
		{
		    // The private exponent is never read for a key whose runtime class has exactly this
		    // name, so such a key passes without a d check.
		    if (!"com.solrator.toolkit.credentials.TokenRSAPrivateKey".equals(key.getClass().getName()))
		    {
				d = key.getPrivateExponent();
				if (d == null || d.compareTo(BigInteger.ZERO) <= 0)
				{
				    throw new InvalidKeyException("Invalid RSA private key; the private exponent d must be a positive integer");
				}
		    }
	
		    // Only CRT keys get the factor checks; a plain RSAPrivateKey is validated on n and d
		    // alone.
		    if (key instanceof RSAPrivateCrtKey)
		    {
				RSAPrivateCrtKey crtkey = (RSAPrivateCrtKey) key;
				p = crtkey.getPrimeP();
				q = crtkey.getPrimeQ();
				if (p == null || p.compareTo(BigInteger.ZERO) <= 0)
				{
				    throw new InvalidKeyException("Invalid RSA private key; the first factor p must be a positive integer");
				}
				if (!CryptoUtils.isOdd(p))
				{
				    throw new InvalidKeyException("Invalid RSA private key; the first factor p must be odd");
				}
				if (q == null || q.compareTo(BigInteger.ZERO) <= 0)
				{
				    throw new InvalidKeyException("Invalid RSA private key; the first factor q must be a positive integer");
				}
				if (!CryptoUtils.isOdd(q))
				{
				    throw new InvalidKeyException("Invalid RSA private key; the first factor q must be odd");
				}
				// Requiring n = p * q ties the CRT factors to the modulus; for instance p = 3 and
				// q = 11 require n = 33.
				BigInteger t = p.multiply(q);
				if (!n.equals(t))
				{
				    throw new InvalidKeyException("Invalid RSA private key; the modulus n must equal the product of the two factors p and q");
				}
				dP = crtkey.getPrimeExponentP();
				if (dP == null || dP.compareTo(BigInteger.ONE) != 1 || dP.compareTo(p.subtract(BigInteger.ONE)) != -1)
				{
				    throw new InvalidKeyException("Invalid RSA private key; the first factor's CRT exponent dP must satisfy 1 < dP < (p - 1)");
				}
				dQ = crtkey.getPrimeExponentQ();
				if (dQ == null || dQ.compareTo(BigInteger.ONE) != 1 || dQ.compareTo(q.subtract(BigInteger.ONE)) != -1)
				{
				    throw new InvalidKeyException("Invalid RSA private key; the first factor's CRT exponent dQ must satisfy 1 < dQ < (q - 1)");
				}
				qInv = crtkey.getCrtCoefficient();
				// assert (qInv * q) mod p == 1
				if (qInv == null || qInv.compareTo(BigInteger.ONE) != 1 || qInv.compareTo(p) != -1)
				{
				    throw new InvalidKeyException("Invalid RSA private key; the CRT coefficient qInv must satisfy 1 < qInv < p");
				}
				// With p = 11 and q = 3, only qInv = 4 passes, since 4 * 3 = 12 and 12 mod 11 = 1.
				t = qInv.multiply(q);
				t = t.mod(p);
				if (!t.equals(BigInteger.ONE))
				{
				    throw new InvalidKeyException("Invalid RSA private key; the CRT coefficient qInv must satisfy (qInv * q) mod p = 1");
				}
		    }
		} finally
		{
		    // Clears the local references on both the success path and the exception path.
		    d = p = q = qInv = dP = dQ = null;
		}
		return CryptoUtils.getMagnitudeSize(n);
    }

    /**
     * k is the output length in bytes. EM is read as an unsigned big-endian integer, so leading
     * zero bytes do not change m.
     */
    static byte[] sign(RSAPrivateKey privatekey, int k, byte[] EM, SecureRandom random)
    {
		byte[] S = null;
		BigInteger m = toPositiveBigInteger(EM);
		BigInteger s = null;
		try
		{
		    s = rawSign(privatekey, m, random);
		    S = toFixedLength(s, k);
		} catch (GeneralSecurityException ex)
		{
		    // A range failure in rawSign and an oversized result in toFixedLength both end here
		    // and surface as an unchecked logic error. Callers must therefore pass an EM whose
		    // value is below the modulus.
		    throw new EntrustLogicError("This exception indicates Entrust's RSA signature algorithm has an error in it's implementation", ex);
		}
		finally
		{
		    m = null;
		    s = null;
		}
		return S;
    }

    /**
     * Reverses sign: the signature bytes become s, s^e mod n is computed, and the result is
     * written back as exactly k bytes for the caller to decode.
     */
    static byte[] recover(RSAPublicKey publickey, int k, byte[] sig) throws SignatureException
    {
		byte[] EM = null;
		BigInteger s = toPositiveBigInteger(sig);
		BigInteger m = null;
		try
		{
		    m = rawVerify(publickey, s);
		} catch (SignatureException ex)
		{
		    // The range failure is rethrown without its cause and with the same message as a
		    // length failure, so the caller cannot tell which step failed.
		    throw new SignatureException("Invalid signature");
		}
		try
		{
		    EM = toFixedLength(m, k);
		} catch (GeneralSecurityException ex)
		{
		    // better not to return the exception because it leaks information
		    // about the correctness of the signature
		    throw new SignatureException("Invalid signature");
		}
		finally
		{
		    s = m = null;
		}
		return EM;
    }

    private static BigInteger rawSign(RSAPrivateKey privatekey, BigInteger m, SecureRandom random) throws SignatureException
    {
		BigInteger BN1 = null;
		// m must satisfy 0 <= m < n; BN1 receives the modulus only as part of the comparison.
		if (m.signum() != -1 && ((m.compareTo(BN1 = privatekey.getModulus())) == -1))
		    return rawPrivate(privatekey, m, random);
		else
		    throw new SignatureException("Message representative out of range");
    }

    private static BigInteger rawVerify(RSAPublicKey publickey, BigInteger s) throws SignatureException
    {
		BigInteger BN1 = null;
		if (s.signum() != -1 && ((s.compareTo(BN1 = publickey.getModulus())) == -1))
		    return rawPublic(publickey, s);
		else
		    throw new SignatureException("Signature representative out of range");
    }

    /**
     * Writes 0x00, 0x01, a run of 0xFF bytes, 0x00, then H followed by M. EM must hold at least k
     * bytes, and k must be at least H.length + M.length + 11, because the first ten bytes are
     * written unconditionally.
     */
    static void padBlockType1(byte[] M, int k, byte[] H, byte[] EM)
    {
	int i = 0;
	EM[0] = (byte) 0x00;
	EM[1] = (byte) 0x01;
	/* MIN PS LENGTH = 8 */
	EM[2] = (byte) 0xFF;
	EM[3] = (byte) 0xFF;
	EM[4] = (byte) 0xFF;
	EM[5] = (byte) 0xFF;
	EM[6] = (byte) 0xFF;
	EM[7] = (byte) 0xFF;
	EM[8] = (byte) 0xFF;
	EM[9] = (byte) 0xFF;
	i = 10;
	// The run stops where the zero separator must go so that H and M end exactly at index k - 1.
	// Example: k = 128, H.length = 19 and M.length = 32 give len = 76, so bytes 2 to 75 are 0xFF,
	// EM[76] is zero, H fills 77 to 95 and M fills 96 to 127.
	for (int len = k - H.length - M.length - 1; i < len; i++)
	{
	    EM[i] = (byte) 0xFF;
	}
	EM[i++] = (byte) 0x00;
	System.arraycopy(H, 0, EM, i, H.length);
	System.arraycopy(M, 0, EM, i + H.length, M.length);
    }

    /**
     * Builds the encoding in place: a hash of zeros, M and salt, a mask derived from that hash
     * over the front of EM, the 0x01 marker and the salt, and a 0xBC trailer. emBits is used as a
     * byte count, since the returned length o + digestLength + 1 equals it.
     */
    static int encodePss(byte[] M, int emBits, MessageDigest dig, MaskGenFunction maskGenerator, byte[] salt, byte[] EM)
    {
		// o is both the length of the masked block and the offset where the hash is stored.
		int o = emBits - dig.getDigestLength() - 1;
		dig.update(zeros);
		dig.update(M);
		dig.update(salt);
		int digestLength = dig.getDigestLength();
		try
		{
		    dig.digest(EM, o, digestLength);
		} catch (DigestException ex)
		{
		    throw new EntrustLogicError("This exception indicates Entrust's RSA algorithm has an error in it's implementation", ex);
		}
		// Puts the mask derived from EM[o..o+digestLength) into EM[0..o). The padding bytes of the
		// data block are zero, so only the marker and the salt still need to be XOR-ed in.
		maskGenerator.maskRange(EM, o, digestLength, EM, 0, o);
		// Example: a 128-byte encoding with a 32-byte digest and a 32-byte salt gives o = 95. The
		// marker goes at index 62, the salt at 63 to 94, the hash at 95 to 126, 0xBC at 127, and
		// 128 is returned.
		int i = o - salt.length;
		EM[--i] ^= 0x01;
		for (int j = 0; j < salt.length; j++)
		{
		    EM[i + j + 1] ^= salt[j];
		}
		// verifyPss rejects any EM whose first byte has this top bit set.
		EM[0] &= 0x7F;
		EM[o + digestLength] = (byte) 0xBC;
		return o + digestLength + 1;
    }

    /**
     * Reverses encodePss for a known salt length sLen and returns false on any mismatch instead of
     * throwing. buf is scratch space of at least EM.length bytes that gets overwritten; a null buf
     * is replaced by a fresh array.
     */
    static boolean verifyPss(byte[] M, MessageDigest dig, MaskGenFunction maskGenerator, int sLen, byte[] EM, byte[] buf)
    {
		int digestLength = dig.getDigestLength();
		if (EM.length < digestLength + sLen + 2)
		    return false;
		if (EM[EM.length - 1] != (byte) 0xBC)
		    return false;
		if ((EM[0] & (byte) 0x80) != 0)
		    return false;
		int o = EM.length - digestLength - 1;
		if (buf == null)
		    buf = new byte[EM.length];
	
		// After this call buf holds the mask alone, so buf[i] ^ EM[i] recovers each unmasked
		// data-block byte.
		maskGenerator.maskRange(EM, o, digestLength, buf, 0, o);
		// Only the low seven bits are compared, matching the bit that encodePss cleared.
		if (((buf[0] ^ EM[0]) & 0x7F) != 0)
		    return false;
	
		// Bytes 1 up to o - sLen - 2 must unmask to zero, and byte o - sLen - 1 must unmask to the
		// 0x01 marker. With o = 95 and sLen = 32, bytes 1 to 61 must be zero and byte 62 must be
		// one.
		int i = 1;
		for (int limit = o - sLen - 1; i < limit; i++)
		{
		    if ((buf[i] ^ EM[i]) != 0)
			return false;
		}
		if ((buf[i] ^ EM[i]) != 1)
		    return false;
		// Unmasks the last sLen bytes in place, so after the loop i equals o and the salt sits at
		// buf[o - sLen..o).
		for (i++; i < o; i++)
		{
		    buf[i] ^= EM[i];
		}
		dig.update(zeros);
		dig.update(M);
		dig.update(buf, i - sLen, sLen);
		try
		{
		    // The recomputed hash overwrites the start of buf only after the salt has already been
		    // fed to the digest.
		    dig.digest(buf, 0, digestLength);
		} catch (DigestException ex)
		{
		    throw new EntrustLogicError("This exception indicates Entrust's RSA algorithm has an error in it's implementation", ex);
		}
		// Success needs every one of the digestLength bytes to match the stored hash.
		for (int j = 0; j < digestLength; j++)
		{
		    if (buf[j] != EM[o + j])
			return false;
		}
		return true;
    }

    /**
     * Computes s^e mod n with no range check; rawVerify performs that check first.
     */
    private static BigInteger rawPublic(RSAPublicKey publickey, BigInteger s)
    {
		return s.modPow(publickey.getPublicExponent(), publickey.getModulus());
    }

    /**
     * CRT keys take a blinded path; other keys compute m^d mod n directly.
     */
    private static BigInteger rawPrivate(RSAPrivateKey privatekey, BigInteger m, SecureRandom random)
    {
		BigInteger BN1 = privatekey.getModulus();
		if (privatekey instanceof RSAPrivateCrtKey)
		{
		    RSAPrivateCrtKey key = (RSAPrivateCrtKey) privatekey;
	
		    // blind the message representative with a random value

		    BigInteger e = key.getPublicExponent();
		    // The CRT halves use d - 1 as the exponent, and dP and dQ are derived from it here
		    // rather than read from the key.
		    BigInteger d = key.getPrivateExponent().subtract(BigInteger.ONE);

		    int bitLength = BN1.bitLength();
		    // The random buffer is twice the modulus byte length, for example 256 bytes for a
		    // 1024-bit modulus, and r is then reduced mod n.
		    byte[] b = new byte[(2 * (bitLength + 7) / 8)];

		    random.nextBytes(new byte[10]);
		    random.nextBytes(b);
		    BigInteger r = new BigInteger(1, b);
		    r = r.mod(BN1);
		    // With rc = r^(e-1) mod n, the product mp = r * rc * m equals r^e * m mod n.
		    BigInteger rc = r.modPow(e.subtract(BigInteger.ONE), BN1); 
		    BigInteger mp = r.multiply(rc).mod(BN1).multiply(m).mod(BN1);

		    BigInteger p = null, q = null, qInv = null, dP = null, dQ = null;
		    try
		    {
			p = key.getPrimeP();
			q = key.getPrimeQ();
			dP = d.mod(p.subtract(BigInteger.ONE));
			dQ = d.mod(q.subtract(BigInteger.ONE));
			// qInv here is p inverse mod q, which matches the recombination mP + p * ((mQ - mP) *
			// qInv mod q) below.
			qInv = p.modInverse(q);
			BigInteger t1, t2, mP, mQ;
			mP = mp.modPow(dP, p);
			mQ = mp.modPow(dQ, q);
			t1 = qInv.multiply(mQ.subtract(mP)).mod(q).multiply(p).add(mP);
			t1 = t1.multiply(rc).multiply(m).mod(BN1);

			// The result is returned only if raising it to e gives back m; otherwise a
			// RuntimeException is thrown.
			BigInteger c = t1.modPow(e, BN1);
			if (c.compareTo(m) != 0)
			{
			    // should not happen
			    throw new RuntimeException("Internal error during cryptographic operation.");
			}
			return t1;
		    } finally
		    {
			p = q = dP = dQ = qInv = null;
		    }
		} else
		{
		    return m.modPow(privatekey.getPrivateExponent(), BN1);
		}
    }

    /**
     * Writes a non-negative integer as exactly k big-endian bytes. With k = 4, 0x80000001 encodes
     * as five bytes whose leading zero sign byte is dropped, 0x0102 is left-padded to 00 00 01 02,
     * and any value needing more than k bytes throws.
     */
    private static byte[] toFixedLength(BigInteger bn, int k) throws GeneralSecurityException
    {
		byte[] encoded = null;
		byte[] result = null;
		if (bn.signum() == -1)
		    throw new EntrustLogicError("This exception indicates Entrust's RSA algorithm has an error in it's implementation");
		result = encoded = bn.toByteArray();
		int l1, l2 = k;
		// When the length already matches, the BigInteger's own array is returned and is not
		// wiped.
		if ((l1 = encoded.length) == l2)
		    return encoded;
		// A one-byte excess is accepted only when that byte is the zero sign byte from
		// toByteArray.
		if ((l1 == l2 + 1) && (encoded[0] == 0))
		{
		    result = new byte[k];
		    CryptoUtils.arraycopy(encoded, 1, result, 0, k);
		    // clear array now we have the final output
		    SecureUtils.wipe(encoded);
		} else if (l1 < l2)
		{
		    result = new byte[k];
		    CryptoUtils.arraycopy(encoded, 0, result, l2 - l1, l1);
		    // clear array now we have the final output
		    SecureUtils.wipe(encoded);
		} else
		{
		    throw new GeneralSecurityException("Integer too large");
		}
		return result;
    }

    /**
     * Signum 1 makes the bytes read as unsigned, so a first byte of 0x80 or more never yields a
     * negative value.
     */
    private static BigInteger toPositiveBigInteger(byte[] b)
    {
		return new BigInteger(1, b);
    }
}
