package com.solrator.toolkit.security.crypto.key;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ObjectID;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * This class allows secure key derivation according to the key derivation
 * function from the ANSI X9.63 specification.  The input to the function will
 * typically have been derived from an elliptic curve public or private key
 * value.
 * 
 * <P> An overview of the intended usage is as follows: <br> two parties
 * establish a shared secret (possibly using an elliptic curve temporal
 * Diffie-Hellman exchange, or a static elliptic curve Diffie-Hellman exchange,
 * or an ECIES key transport mechanism), then they use this shared secret to
 * derive various keys -- using the function found in this class -- for
 * protecting data that will be exchanged between them.
 * 
 **/
public final class X9_63KeyDeriver {

    /**
     * No instances; all derivation goes through the static methods.
     */
    private X9_63KeyDeriver() {
    }

    /**
     * Object ID specifying the 'kdConcatenation' algorithm in X9.42.
     **/
    public static final ObjectID X942_KD_CONCATENATION_OID =
            new ObjectID("1.2.840.10046.5.1", "kdConcatenation");

    /**
     * Derives key-material from a shared secret produced by an elliptic-curve
     * Diffie-Hellman exchange.
     * 
     * @param sharedSecret The shared secret established.
     * @param infoToAuth (optional -- pass null if none) Further information to
     * be authenticated by means of the one-way hash.
     * @param keyLength number of bytes of key material to derive.
     * @param md The implementation of a message digest algorithm producing
     * digests of at least 160 bits.
     * @return the derived key-material
     **/
    static public byte[] derive(byte[] sharedSecret, byte[] infoToAuth, int keyLength, MessageDigest md) {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (sharedSecret == null)
            throw new IllegalArgumentException("The shared secret is cannot be null");

        if (keyLength <= 0)
            throw new IllegalArgumentException("The key length cannot be zero or a negative number");

        if (md == null)
            throw new IllegalArgumentException("The message digest algorithm implementation cannot be null");

        // Digests shorter than 20 bytes (160 bits) are refused; MD5's 16-byte output, for example,
        // is rejected here.
        if (md.getDigestLength() < 20)
            throw new IllegalArgumentException(
                    "The message digest algorithm implementation must provide at least 80-bits of security (produce digests of at least 160-bits)");

        byte[] bigResult = null;
        byte[] derivedKeyMaterial = null;
        int digestSize = md.getDigestLength();
        // The 32-bit counter starts at 1 and is hashed big-endian right after the shared secret.
        int roundCounter = 1;
        md.reset();

        if (keyLength <= digestSize) {
            // OH HAPPINESS -- we only need to do one 'round' of
            // hashing!
            md.update(sharedSecret);
            // Counter 1 written as the four bytes 00 00 00 01, the same input as the first round
            // of the loop below.
            md.update((byte)0);
            md.update((byte)0);
            md.update((byte)0);
            md.update((byte)1);
            // A null infoToAuth adds nothing after the counter.
            if (infoToAuth == null)
                derivedKeyMaterial = md.digest();
            else
                derivedKeyMaterial = md.digest(infoToAuth); //NB. digest(infoToAuth)
                                                            // performs the last
                                                            // update-call
        }
        else {
            /*
             * Uh oh we'll need more than one 'round' of digest calls to
             * accumulate all the required key material
             */
            int bigResultLen = keyLength;
            // Example: SHA-1 (20 bytes) with keyLength 50 gives leftOver 10 and bigResultLen 60,
            // hashed with counters 1, 2 and 3.
            int leftOver = bigResultLen % digestSize;
            if (leftOver != 0)
                bigResultLen += (digestSize - leftOver); // this will be how
                                                          // much key-mat we
                                                          // will accumulate
            derivedKeyMaterial = new byte[bigResultLen]; // alloc up the required space
            int curPos = 0;

            try {
                // bigResultLen is a multiple of digestSize, so this runs exactly bigResultLen /
                // digestSize times.
                while (curPos < bigResultLen - 1) {
                    md.update(sharedSecret);
                    // Big-endian order: a counter of 258 is hashed as 00 00 01 02.
                    md.update((byte)(roundCounter >>> 24));
                    md.update((byte)(roundCounter >>> 16));
                    md.update((byte)(roundCounter >>> 8));
                    md.update((byte)(roundCounter++));
                    if (infoToAuth == null)
                        bigResult = md.digest();
                    else
                        bigResult = md.digest(infoToAuth); //NB. digest(infoToAuth)
                                                            // performs the last
                                                            // update-call
                    System.arraycopy(bigResult, 0, derivedKeyMaterial, curPos,
                            digestSize);
                    curPos += digestSize;
                }
            }
            finally {
                // wipe any intermediate digests
                SecureUtils.wipe(bigResult);
                bigResult = null;
            }
        } // else

        // An exact multiple of the digest size, or a keyLength equal to it, needs no truncation.
        if (derivedKeyMaterial.length == keyLength)
            return derivedKeyMaterial;

        // well had to accumulate too much key material
        // only the leftmost bits will be used (as specified in the ANSI X9.63
        // specificaton
        byte tmpDerivedKeyMat[] = new byte[keyLength];
        // Keeps the leading bytes, bytes 0..49 of 60 in the example above. This is the opposite of
        // SPKMKeyDeriver, which keeps the trailing bytes.
        try {
            // keep leftmost bits
            System.arraycopy(derivedKeyMaterial, 0, tmpDerivedKeyMat, 0,
                    keyLength);
        }
        finally {
            // The oversized buffer still holds key material, so it is wiped even if the copy
            // fails.
            SecureUtils.wipe(derivedKeyMaterial);
            derivedKeyMaterial = null;
        }
        return tmpDerivedKeyMat;
    }

    /**
     * Derives key-material from a shared secret produced by an elliptic-curve
     * Diffie-Hellman exchange.
     * 
     * @param sharedSecret The 'shared secret' established.
     * @param infoToAuth (optional -- pass null if none) Further information to
     * be authenticated by means of the one-way hash.
     * @param keyLength number of bytes of key material in the new key.
     * @param mdAlgName Name of the message digest algorithm to use.
     * @return the derived key-material
     **/
    static public byte[] derive(byte[] sharedSecret, byte[] infoToAuth, int keyLength, String mdAlgName) {

        if (mdAlgName == null)
            throw new IllegalArgumentException("The message digest algorithm name cannot be null");

        try {
            return derive(sharedSecret, infoToAuth, keyLength, SecureUtils.getEntrustMessageDigest(mdAlgName));
        }
        catch (GeneralSecurityException nsae) {
            // Any GeneralSecurityException from the lookup becomes an unchecked SecurityException.
            throw new SecurityException(
                    "The 'Entrust' JCA cryptographic service provider does not support the requested message digest algorithm: "
                            + nsae.toString());

        }
    }

    /**
     * Derives key-material from a shared secret produced by an elliptic-curve
     * Diffie-Hellman exchange, using SHA-1.
     * 
     * @param sharedSecret The 'shared secret' established.
     * @param infoToAuth (optional -- pass null if none) Further information to
     * be authenticated by means of the one-way hash.
     * @param keyLength number of bytes of key material in the new key.
     * @return the derived key-material
     **/
    static public byte[] deriveUsingSHA1(byte[] sharedSecret, byte[] infoToAuth, int keyLength) {
        // SHA-1's 20-byte digest meets the minimum length exactly.
        return derive(sharedSecret, infoToAuth, keyLength,
                AlgorithmID.MessageDigestAlgs.id_sha1.getJCAAlgName());
    }

}
