/*
 * Static helpers for RSA signatures: key checks, the raw private and public operations, and PSS
 * encoding and verification. sign turns an encoded message into an integer, range-checks it,
 * applies the blinded private operation and writes the result as a fixed number of bytes;
 * recoverMessage runs the same path with the public exponent. The PSS routines work on byte arrays
 * with a caller-supplied MessageDigest and MaskGenFunction. The only shared data is the constant
 * eight-byte zero prefix, so no instance state exists. Arithmetic faults surface as
 * RuntimeExceptions, while bad keys and signatures surface as InvalidKeyException,
 * SignatureException or a false result.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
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
 * This class implements RSA primitives and functions defined in the PKCS #1
 * Public Key Cryptography Standard.
 *
 */
class RsaPrimitives {

    /**
     * A null identifier returns at once. For the SHA-1, SHA-256, SHA-384 and SHA-512 OIDs,
     * parameters must be absent or of ASN.1 type NULL, and any other OID returns without a check.
     * A bad parameter is wrapped twice, first by the inner and then by the outer catch, so the
     * final message carries both prefixes.
     */
    static void checkDigestAlgorithm(AlgorithmID alg_id) throws IllegalArgumentException {
        if (alg_id == null)
            return;
        final ObjectID algid_oid = alg_id.getAlgorithm();
        final ASN1Object algid_params = alg_id.getParameters();

        try {
            if (ObjectID.Algorithms.id_sha1.equals(algid_oid)
                    || ObjectID.Algorithms.id_sha256.equals(algid_oid)
                    || ObjectID.Algorithms.id_sha384.equals(algid_oid)
                    || ObjectID.Algorithms.id_sha512.equals(algid_oid)) {
                try {
                    // The parameters of these digest algorithms must be absent or NULL
                    if (algid_params != null && !algid_params.getAsnType().equals(ASN.NULL)) {
                        throw new IllegalArgumentException("Algorithm parameters must be "
                            + ASN.NULL + ": Found '" + algid_params.getAsnType() + "'");
                    }
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(
                        "Found EME-OEAP or EMSA-PSS digest algorithm '" + algid_oid.getName()
                            + "' with invalid algorithm parameters: " + e.getMessage());
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                "ALGORITHM-IDENTIFIER is not an allowed EME-OEAP or EMSA-PSS digest algorithm: "
                    + e.getMessage());
        }

    }

    /**
     * Rejects a modulus that is not a positive odd integer, and a public exponent that is outside
     * 3 to n - 1 or is even. It then returns CryptoUtils.getMagnitudeSize of n. For example, e =
     * 65537 passes with any odd n above it, while e = 4 clears the range check but fails the odd
     * check.
     */
    static int validatePublicKey(RSAPublicKey pubkey) throws InvalidKeyException {
        BigInteger n = pubkey.getModulus();

        if (n == null || n.compareTo(BigInteger.ZERO) <= 0) {
            throw new InvalidKeyException(
                "Invalid RSA public key; the modulus n must be a positive integer");
        }

        if (!CryptoUtils.isOdd(n)) {
            throw new InvalidKeyException("Invalid RSA public key; the modulus n must be odd");
        }

        BigInteger e = pubkey.getPublicExponent();

        if (e == null || e.compareTo(BigInteger.valueOf(3)) < 0 || e.compareTo(n) >= 0) {
            throw new InvalidKeyException(
                "Invalid RSA public key; the public exponent e must be an integer between 3 and n - 1");
        }

        if (!CryptoUtils.isOdd(e)) {
            throw new InvalidKeyException(
                "Invalid RSA public key; the public exponent e must be odd");
        }

        return CryptoUtils.getMagnitudeSize(n);
    }

    /**
     * Checks that n is positive and odd and that d is positive. For CRT keys it also checks that p
     * and q are positive, odd and multiply to n, that dP and dQ lie strictly between 1 and their
     * prime minus one, and that qInv inverts q modulo p. It returns the same modulus size value as
     * validatePublicKey.
     */
    static int validatePrivateKey(RSAPrivateKey privkey) throws InvalidKeyException {
        BigInteger n = privkey.getModulus();

        if (n == null || n.compareTo(BigInteger.ZERO) <= 0) {
            throw new InvalidKeyException(
                "Invalid RSA private key; the modulus n must be a positive integer");
        }

        if (!CryptoUtils.isOdd(n)) {
            throw new InvalidKeyException("Invalid RSA private key; the modulus n must be odd");
        }

        RSAPrivateCrtKey crt_pkey = null;
        BigInteger p = null;
        BigInteger q = null;
        BigInteger dP = null;
        BigInteger dQ = null;
        BigInteger qInv = null;
        BigInteger temp = null;

        try {
            BigInteger d = privkey.getPrivateExponent();

            if (d == null || d.compareTo(BigInteger.ZERO) <= 0) {
                throw new InvalidKeyException(
                    "Invalid RSA private key; the private exponent d must be a positive integer");
            }

            // The factor and CRT checks run only for CRT keys. A key exposing just n and d passes
            // after the d > 0 check.
            if (privkey instanceof RSAPrivateCrtKey) {
                crt_pkey = (RSAPrivateCrtKey) privkey;

                p = crt_pkey.getPrimeP();
                q = crt_pkey.getPrimeQ();

                // Validate the RSA factors
                if (p == null || p.compareTo(BigInteger.ZERO) <= 0) {
                    throw new InvalidKeyException(
                        "Invalid RSA private key; the first factor p must be a positive integer");
                }

                if (!CryptoUtils.isOdd(p)) {
                    throw new InvalidKeyException(
                        "Invalid RSA private key; the first factor p must be odd");
                }

                if (q == null || q.compareTo(BigInteger.ZERO) <= 0) {
                    throw new InvalidKeyException(
                        "Invalid RSA private key; the first factor q must be a positive integer");
                }

                if (!CryptoUtils.isOdd(q)) {
                    throw new InvalidKeyException(
                        "Invalid RSA private key; the first factor q must be odd");
                }

                if (!n.equals(p.multiply(q))) {
                    throw new InvalidKeyException(
                        "Invalid RSA private key; the modulus n must equal the product of the two factors p and q");
                }

                // Validate the factor's CRT data
                dP = crt_pkey.getPrimeExponentP();

                // compareTo(ONE) != 1 rejects dP <= 1, and compareTo(p - 1) != -1 rejects dP >= p
                // - 1. With p = 11, only dP from 2 to 9 passes; dQ and qInv use the same pattern
                // below.
                if (dP == null || dP.compareTo(BigInteger.ONE) != 1
                        || dP.compareTo(p.subtract(BigInteger.ONE)) != -1) {
                    throw new InvalidKeyException(
                        "Invalid RSA private key; the first factor's CRT exponent dP must satisfy 1 < dP < (p - 1)");
                }

                dQ = crt_pkey.getPrimeExponentQ();

                if (dQ == null || dQ.compareTo(BigInteger.ONE) != 1
                        || dQ.compareTo(q.subtract(BigInteger.ONE)) != -1) {
                    throw new InvalidKeyException(
                        "Invalid RSA private key; the first factor's CRT exponent dQ must satisfy 1 < dQ < (q - 1)");
                }

                qInv = crt_pkey.getCrtCoefficient();

                if (qInv == null || qInv.compareTo(BigInteger.ONE) != 1
                        || qInv.compareTo(p) != -1) {
                    throw new InvalidKeyException(
                        "Invalid RSA private key; the CRT coefficient qInv must satisfy 1 < qInv < p");
                }

                // Confirms that qInv is the inverse of q modulo p. With p = 11 and q = 7, qInv = 8
                // gives 56 mod 11 = 1.
                temp = qInv.multiply(q).mod(p);

                if (!temp.equals(BigInteger.ONE)) {
                    throw new InvalidKeyException(
                        "Invalid RSA private key; the CRT coefficient qInv must satisfy (qInv * q) mod p = 1");
                }
            }
        } finally {
            // Nulls only the local references, whether the checks finish or throw; the caller's
            // key object is unaffected.
            privkey = null;
            crt_pkey = null;
            p = q = dP = dQ = qInv = temp = null;
        }

        return CryptoUtils.getMagnitudeSize(n);
    }

    /**
     * Converts the encoded message em to an unsigned integer, applies the blinded private
     * operation, and writes the result as exactly emLen big-endian bytes. Any
     * GeneralSecurityException, including the SignatureException for an em whose value is not
     * below n, becomes an unchecked RuntimeException. Callers must therefore pass an em already
     * smaller than the modulus.
     */
    static byte[] sign(RSAPrivateKey privkey, int emLen, byte[] em, SecureRandom random) {
        BigInteger m = octetsToInteger(em);

        BigInteger s = null;

        try {
            s = privateOperation(privkey, m, random);
        } catch (GeneralSecurityException e2) {
            // This exception indicates the RSA signature algorithm has an
            // error in it's implementation, and should be reported immediately.
            throw new RuntimeException(
                "Implementation Error: This exception indicates Exampleco's RSA signature algorithm has an error in it's implementation, please report this problem: "
                        + e2.toString());
        } finally {
            m = null;
        }

        byte[] s_octets = null;

        try {
            s_octets = integerToOctets(s, emLen);
        } catch (GeneralSecurityException e) {
            // This exception indicates the RSA signature algorithm has an
            // error in it's implementation, and should be reported immediately.
            throw new RuntimeException(
                "Implementation Error: This exception indicates Exampleco's RSA signature algorithm has an error in it's implementation, please report this problem: "
                        + e.toString());
        }

        return s_octets;
    }

    /**
     * Mirrors sign with the public exponent. A signature value of n or more, and a result that
     * does not fit in emLen bytes, are both reported as the same detail-free "Invalid signature"
     * SignatureException.
     */
    static byte[] recoverMessage(RSAPublicKey pubkey, int emLen, byte[] s) throws SignatureException {
        BigInteger s_int = octetsToInteger(s);

        BigInteger m_int = null;

        try {
            m_int = publicOperation(pubkey, s_int);
        } catch (SignatureException e2) {
            throw new SignatureException("Invalid signature");
        } finally {
            s_int = null;
        }

        // Message recovery
        byte[] m_octets = null;

        try {
            m_octets = integerToOctets(m_int, emLen);
        } catch (GeneralSecurityException e1) {
            throw new SignatureException("Invalid signature");
        } finally {
            m_int = null;
        }

        return m_octets;
    }

    /**
     * Primitive: RSASP1
     *
     * @param privkey
     *            RSA private key, must not be null.
     * @param m
     *            the message representative m, which must be in the range
     *            (0, privkey.n - 1).
     * @param random
     *            cryptographically secure random number source
     *
     * @throws SignatureException
     *             if the message representative m is out of range (0, privkey.n
     *             - 1).
     *
     * @return the signature representative s (s is in the range
     *         (0, privkey.n - 1).
     */
    private static BigInteger privateOperation(RSAPrivateKey privkey, BigInteger m,
            SecureRandom random) throws SignatureException {
        // Only a negative m or one at or above the modulus is rejected, so 0 to n - 1 inclusive is
        // accepted. Values coming from octetsToInteger are never negative.
        if (m.signum() == -1 || m.compareTo(privkey.getModulus()) != -1)
            throw new SignatureException("Message representative out of range");

        return decryptBlinded(privkey, m, random);
    }

    /**
     * Primitive: RSAVP1
     *
     * @param pubkey
     *            RSA public key, must not be null.
     * @param s
     *            the signature representative s, which must be in the range
     *            (0, pubkey.n - 1).
     *
     * @throws SignatureException
     *             if the signature representative s is out of range (0,
     *             pubkey.n - 1)
     *
     * @return the message representative m (m is in the range
     *         (0, pubkey.n - 1).
     */
    private static BigInteger publicOperation(RSAPublicKey pubkey, BigInteger s)
            throws SignatureException {
        // Same bound as privateOperation: s from 0 to n - 1 inclusive passes.
        if (s.signum() == -1 || s.compareTo(pubkey.getModulus()) != -1)
            throw new SignatureException("Signature representative out of range");

        return encryptPublic(pubkey, s);
    }

    /**
     * Builds the encoded message in em in place as maskedDB || H || 0xbc. Here m is the hashed
     * message and emBits is used as the byte length of em. H is the digest of the eight zero
     * octets, m and salt, written at offset maskedDBlen. hash_impl must hold no pending input,
     * because the updates below begin H.
     */
    static int emsaPssEncode(byte[] m, int emBits, MessageDigest hash_impl, MaskGenFunction mgf_impl,
            byte[] salt, byte[] em) {
        int hLen = hash_impl.getDigestLength();
        // Example: with emBits = 256, a 32-byte hash and a 32-byte salt, maskedDBlen is 223. The
        // 0x01 marker goes at 190, the salt at 191..222, H at 223..254 and 0xbc at 255, and the
        // function returns 256.
        int maskedDBlen = emBits - hLen - 1;

        hash_impl.update(zeroPrefix);
        hash_impl.update(m);
        hash_impl.update(salt);

        int digestLen = hash_impl.getDigestLength();

        try {
            hash_impl.digest(em, maskedDBlen, digestLen);
        } catch (DigestException e) {
            // This exception indicates the RSA algorithm has an error in
            // it's implementation, and should be reported immediately.
            throw new RuntimeException(
                "Implementation Error: This exception indicates Exampleco's RSA algorithm has an error in it's implementation, please report this problem");
        }

        // The mask function is given the H region of em (offset maskedDBlen, digestLen bytes) and
        // the leading maskedDBlen bytes of em. DB's padding zeros need no XOR, so only the marker
        // and salt are folded in afterwards.
        mgf_impl.computeMask(em, maskedDBlen, digestLen, em, 0, maskedDBlen);

        // DB is padding zeros, then 0x01, then the salt. The marker therefore sits just before the
        // salt, and XOR lays DB over the mask in place.
        int i = maskedDBlen - salt.length - 1;
        em[i++] ^= 0x01;

        for (int k = 0; k < salt.length; i++, k++) {
            em[i] ^= salt[k];
        }

        em[0] &= 0x7f; // (8*em_len - em_bits == 1)

        em[maskedDBlen + digestLen] = (byte) 0xbc;

        // The count covers maskedDB, H and the single trailer byte.
        return maskedDBlen + digestLen + 1;
    }

    /**
     * Checks an encoded message against the message hash mhash with a salt of slen bytes,
     * returning false on any mismatch instead of throwing. db is scratch space that gets
     * overwritten. When db is null, em.length bytes are allocated, enough for both the unmasked DB
     * and the recomputed hLen-byte hash.
     */
    static boolean emsaPssVerify(byte[] mhash, MessageDigest hash_impl, MaskGenFunction mgf_impl,
            int slen, byte[] em, byte[] db) {
        int hLen = hash_impl.getDigestLength();

        // There must be room for H, the salt, the 0x01 marker and the 0xbc trailer. For example,
        // SHA-256 with a 32-byte salt needs at least 66 bytes.
        if (em.length < (hLen + slen + 2)) {
            return false;
        }

        if (em[em.length - 1] != (byte) 0xbc) {
            return false;
        }

        // The encoder clears this top bit, so a set bit cannot come from it.
        if ((em[0] & 0x80) != 0) {
            return false;
        }

        int maskedDBlen = em.length - hLen - 1;

        if (db == null) {
            db = new byte[em.length];
        }

        // The mask is regenerated from em's H region into db. XOR of db and em then gives the
        // unmasked DB byte by byte.
        mgf_impl.computeMask(em, maskedDBlen, hLen, db, 0, maskedDBlen);

        // The first DB byte is compared without its top bit, because the encoder cleared that bit
        // after masking.
        if (((db[0] ^ em[0]) & 0x7f) != 0) {
            return false;
        }

        int i = 1;

        // With em.length = 256, hLen = 32 and slen = 32, maskedDBlen is 223 and k is 190. Bytes
        // 1..189 must unmask to zero and byte 190 must unmask to 0x01.
        for (int k = maskedDBlen - slen - 1; i < k; i++) {
            if ((db[i] ^ em[i]) != 0) {
                return false;
            }
        }

        if ((db[i] ^ em[i]) != 0x01) {
            return false;
        }

        // Unmasks only the salt region. After the loop, i equals maskedDBlen and the salt starts
        // at i - slen.
        for (i++; i < maskedDBlen; i++) {
            db[i] ^= em[i];
        }

        hash_impl.update(zeroPrefix);
        hash_impl.update(mhash);
        hash_impl.update(db, i - slen, slen); // salt

        try {
            // H' overwrites the start of db. The salt has already been fed to the digest, so
            // overwriting it does not change H'.
            hash_impl.digest(db, 0, hLen);
        } catch (DigestException e) {
            // This exception indicates the RSA algorithm has an error in
            // it's implementation, and should be reported immediately.
            throw new RuntimeException(
                "Implementation Error: This exception indicates Exampleco's RSA algorithm has an error in it's implementation, please report this problem");
        }

        // i continues from maskedDBlen, so db's H' is compared with em's H bytes from maskedDBlen
        // onward.
        for (int j = 0; j < hLen; i++, j++) {
            if (db[j] != em[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Computes input^e mod n with the public exponent and modulus.
     */
    private static BigInteger encryptPublic(RSAPublicKey pubkey, BigInteger input) {
        BigInteger exponent = pubkey.getPublicExponent();
        BigInteger modulus = pubkey.getModulus();
        BigInteger bi = input;

        bi = bi.modPow(exponent, modulus);

        return bi;
    }

    /**
     * For CRT keys, computes input^d mod n on a blinded value using the two primes. It then
     * re-encrypts the result with e and throws RuntimeException if that does not give back input.
     * For other keys it is a plain modPow with d, and random is not drawn from.
     */
    private static BigInteger decryptBlinded(RSAPrivateKey privkey, BigInteger input,
            SecureRandom random) {
        BigInteger bi = input;

        BigInteger modulus = privkey.getModulus();

        if (privkey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey privkey_crt = (RSAPrivateCrtKey) privkey;

            BigInteger exponent_public = privkey_crt.getPublicExponent();
            BigInteger exponent_private = privkey_crt.getPrivateExponent();

            BigInteger exponent_private_bf = exponent_private.subtract(BigInteger.ONE);

            // The size is 2*(bitLength + 7)/8 bytes, for example 513 for a 2048-bit modulus. So r
            // is taken from about twice the modulus length before being reduced mod n.
            byte buffer_local[] = new byte[2 * (modulus.bitLength() + 7) / 8];

            random.nextBytes(new byte[10]);

            // create the value r
            random.nextBytes(buffer_local);

            BigInteger bf_r = new BigInteger(1, buffer_local);
            bf_r = bf_r.mod(modulus);

            // create the value rInv
            BigInteger bf_rInv = bf_r.modPow(exponent_public.subtract(BigInteger.ONE),
                modulus);

            // compute the blinding factor for the input, save it in bi
            BigInteger bf_operator = bf_r.multiply(bf_rInv);
            // The blinded input is m * r * r^(e-1) = m * r^e mod n. Raising it to d - 1 leaves
            // m^(d-1) * r^(1-e), because r^(ed) = r mod n. Multiplying later by r^(e-1) and by m
            // then yields m^d.
            BigInteger bf_input = bi.multiply(bf_operator).mod(modulus);

            BigInteger prime1 = null;
            BigInteger prime2 = null;
            BigInteger m1 = null;
            BigInteger m2 = null;
            BigInteger coefficient = null;

            try {
                // compute m1 and m2
                prime1 = privkey_crt.getPrimeP();
                prime2 = privkey_crt.getPrimeQ();

                // The exponent is d - 1, reduced mod p - 1 and mod q - 1 for the two half-size
                // exponentiations.
                m1 = bf_input.modPow(exponent_private_bf.mod(prime1.subtract(BigInteger.ONE)),
                        prime1);
                m2 = bf_input.modPow(exponent_private_bf.mod(prime2.subtract(BigInteger.ONE)),
                        prime2);

                // Recombines using p^-1 mod q computed here, not the key's stored coefficient. The
                // result is m1 + p * ((m2 - m1) * p^-1 mod q), which is the value mod n.
                coefficient = prime1.modInverse(prime2);
                BigInteger h = m2.subtract(m1).multiply(coefficient).mod(prime2);
                bf_input = m1.add(h.multiply(prime1));

                // remove the blinding factor from bi
                bf_input = bf_input.multiply(bf_rInv).multiply(bi).mod(modulus);

                bi = bf_input;
            } finally {
                coefficient = m1 = m2 = prime1 = prime2 = null;
            }

            // verify the result with the public exponent
            if (bi.modPow(exponent_public, modulus).compareTo(input) != 0) {
                // A mismatch throws rather than returning a wrong signature value.
                throw new RuntimeException("Internal error during cryptographic operation.");
            }
        } else {
            // Without CRT parameters, the private exponent is applied directly with no blinding.
            bi = bi.modPow(privkey.getPrivateExponent(), modulus);
        }

        return bi;
    }

    private static byte[] integerToOctets(BigInteger integer, int modulusByteLen)
            throws GeneralSecurityException {
        if (integer.signum() == -1) {
            // This exception indicates the RSA algorithm has an error in
            // it's implementation, and should be reported immediately.
            throw new RuntimeException(
                "Implementation Error: This exception indicates Exampleco's RSA algorithm has an error in it's implementation, please report this problem");

        }

        // toByteArray is big-endian two's complement, so a value with its top bit set gains a
        // leading zero byte. With modulusByteLen 256, such a value gives 257 bytes and the zero is
        // dropped, while a 255-byte value is left-padded with one zero. A value already 256 bytes
        // long is returned without copying or wiping.
        byte[] magnitude = integer.toByteArray();
        int mag_len = magnitude.length;

        byte[] converted;

        if (mag_len == modulusByteLen) {
            return magnitude;
        } else if (mag_len == modulusByteLen + 1 && magnitude[0] == 0) {
            // remove the leading zero
            converted = new byte[modulusByteLen];

            CryptoUtils.arraycopy(magnitude, 1, converted, 0, modulusByteLen);
            SecureUtils.wipe(magnitude);
            magnitude = null;
            return converted;
        } else if (mag_len < modulusByteLen) {
            converted = new byte[modulusByteLen];

            CryptoUtils.arraycopy(magnitude, 0, converted, modulusByteLen - mag_len, mag_len);
            SecureUtils.wipe(magnitude);
            magnitude = null;
            return converted;
        } else {
            // More significant bytes than modulusByteLen cannot be represented; sign and
            // recoverMessage turn this into their own errors.
            throw new GeneralSecurityException("Integer too large");
        }
    }

    private static BigInteger octetsToInteger(byte[] array) {
        // Reads the bytes as an unsigned big-endian number, so the result is never negative and an
        // empty array gives zero.
        return new BigInteger(1, array);
    }

    /**
     * A byte array containing eight zero octets. Hashed ahead of the mhash
     * value and the salt.
     */
    private static final byte zeroPrefix[] = new byte[8];
}
