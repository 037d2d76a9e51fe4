package com.solrator.toolkit.security.crypto.key;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class allows secure key derivation according to the SPKM-Transform
 * "TRANSFORM1" function.
 * 
 * <P> An overview of the intended usage is as follows: <br> two parties
 * establish a shared secret (outside the scope of this class -- possibly
 * through a Diffie-Hellman public key exchange, or a key transport scheme,
 * etc.), then they use this shared secret to derive various keys -- using the
 * SPKM-Transform function found in this class -- for protecting
 * messages/communications between each other.
 * 
 **/
public final class SPKMKeyDeriver {

    /**
     * No instances; all derivation goes through the static methods.
     */
    private SPKMKeyDeriver() {
    }

    /**
     * Subkey algorithm type value for confidentiality.
     **/
    public static final byte SUB_KEY_ALGORITHM_CONFIDENTIALITY = 'C';

    /**
     * Subkey algorithm type value for keyed integrity.
     **/
    public static final byte SUB_KEY_ALGORITHM_KEYED_INTEGRITY = 'I';

    /**
     * Calculates a subkey from a context-key ("shared secret") using the SPKM
     * "TRANSFORM1" SubKey function and a given message digest algorithm.
     * 
     * @param contextKey The context-key established by messages M1 and M2
     * (outside the scope of this class and specification)
     * @param subkeyAlg The algorithm for which the subkey will be used
     * @param conversationSubkeyNum Subkey conversation number (0 represents the
     * first conversation, while 1 represents the second conversation). This is
     * used to generate different unique keys for each conversation
     * @param subkeyLength number of bytes of key material to derive.
     * @param md Implementation of Message Digest algorithm to use
     * @return the subkey
     **/
    public static byte[] derive(byte[] contextKey, byte subkeyAlg, int conversationSubkeyNum,
            int subkeyLength, MessageDigest md) {
        // Checked before the arguments, so a disallowed crypto state is reported ahead of bad
        // input.
        SecurityEngine.assertCryptoOperationsAllowed();

        if (contextKey == null)
            throw new IllegalArgumentException("The context key cannot be null");

        if (subkeyLength <= 0)
            throw new IllegalArgumentException("The subkey length cannot be zero or a negative number");

        if (md == null)
            throw new IllegalArgumentException("The message digest algorithm implementation cannot be null");

        byte[] h = null;
        byte[] subKey = null;
        // j is the round counter, hashed as an ASCII digit starting at '0' and bumped once per
        // round.
        byte j = 0x30;
        // Conversation numbers are hashed as ASCII digits: 0 becomes 0x30 ('0') and 1 becomes
        // 0x31. Only 0 to 9 map to a digit character.
        byte unencodedConvNum = (byte)(0x30 + conversationSubkeyNum);
        int digestSize = md.getDigestLength();

        // The caller's digest is reset and reused, so any pending state in md is discarded.
        // digest() leaves md reset again on return.
        md.reset();
        // Each round hashes contextKey || subkeyAlg || conversation digit || j || contextKey. The
        // single round here uses j = '0', the same input as the first round of the multi-round
        // path.
        if (subkeyLength <= digestSize) {
            // OH HAPPINESS -- we only need to do one 'round' of
            // hashing!
            md.update(contextKey);
            md.update(subkeyAlg);
            md.update(unencodedConvNum);
            md.update(j);
            subKey = md.digest(contextKey); //NB. digest(contextKey) performs
                                            // the last update-call
        }
        else {
            /*
             * Uh oh we'll need more than one 'round' of digest calls to
             * accumulate all the required key material
             */
            int subKeyLen = subkeyLength;
            // Rounds up to whole digests. Example: SHA-1 (20 bytes) with subkeyLength 50 gives
            // leftOver 10 and subKeyLen 60, hashed in three rounds with j = '0', '1', '2'.
            int leftOver = subkeyLength % digestSize;
            if (leftOver != 0)
                subKeyLen += (digestSize - leftOver); // this will be how much
                                                      // key-mat we will
                                                      // accumulate
            subKey = new byte[subKeyLen]; // alloc up the required space
            int curPos = 0;

            try {
                // subKeyLen is a whole multiple of digestSize, so this runs exactly subKeyLen /
                // digestSize times and fills the array.
                while (curPos < subKeyLen - 1) {
                    md.update(contextKey);
                    md.update(subkeyAlg);
                    md.update(unencodedConvNum);
                    md.update(j++);
                    h = md.digest(contextKey); //NB. digest(contextKey) performs
                                                // the last update-call
                    System.arraycopy(h, 0, subKey, curPos, digestSize);
                    curPos += digestSize;
                }
            }
            finally {
                // wipe any intermediate digests
                SecureUtils.wipe(h);
                h = null;
            }
        } // else

        // Taken when the requested length equals the digest size or is an exact multiple of it.
        if (subKey.length == subkeyLength)
            return subKey;

        // well had to accumulate too much key material
        // only the rightmost bits will be used
        byte tmpSubKey[] = new byte[subkeyLength];
        try {
            // keep rightmost bytes
            System.arraycopy(subKey, subKey.length - subkeyLength, tmpSubKey,
                    0, subkeyLength);
        }
        finally {
            // The oversized buffer still holds key material, so it is wiped even if the copy
            // fails.
            SecureUtils.wipe(subKey);
            subKey = null;
        }
        return tmpSubKey;
    }

    /**
     * Calculates a subkey from a context-key ("shared secret") using the SPKM
     * "TRANSFORM1" SubKey function and a message digest algorithm obtained
     * using <code>SecureUtils.getEntrustMessageDigest(mdAlgName)</code> (this
     * method only accepts the names of the Message Digests supported by the
     * <code>Entrust</code> provider).
     * 
     * @param contextKey The context-key established by messages M1 and M2
     * (outside the scope of this class and specification)
     * @param subkeyAlg The algorithm for which the subkey will be used
     * @param conversationSubkeyNum Subkey conversation number (0 represents the
     * first conversation, while 1 represents the second conversation). This is
     * used to generate different unique keys for each conversation
     * @param subkeyLength number of bytes of key material to derive.
     * @param mdAlgName Name of Message Digest algorithm to use.
     * @return the subkey
     **/
    public static byte[] derive(byte[] contextKey, byte subkeyAlg, int conversationSubkeyNum,
            int subkeyLength, String mdAlgName) {

        // Rejected here, before any provider lookup.
        if (mdAlgName == null)
            throw new IllegalArgumentException("The message digest algorithm name cannot be null");

        try {
            return derive(contextKey, subkeyAlg, conversationSubkeyNum, subkeyLength,
                    SecureUtils.getEntrustMessageDigest(mdAlgName));
        }
        catch (NoSuchAlgorithmException nsae) {
            // The checked lookup failure becomes an unchecked SecurityException, so callers need
            // not declare NoSuchAlgorithmException.
            throw new SecurityException(
                    "The 'Entrust' JCA cryptographic service provider does not support the requested message digest algorithm: "
                            + nsae.toString());

        }
    }

    /**
     * Calculates a subkey from a context-key ("shared secret") using the SPKM
     * "TRANSFORM1" SubKey function and a SHA-1 message digest.
     * 
     * @param contextKey The context-key established by messages M1 and M2
     * (outside the scope of this class and specification)
     * @param subkeyAlg The algorithm for which the subkey will be used
     * @param conversationSubkeyNum Subkey conversation number (0 represents the
     * first conversation, while 1 represents the second conversation). This is
     * used to generate different unique keys for each conversation
     * @param subkeyLength number of bytes of key material to derive.
     * @return the subkey
     **/
    static public byte[] deriveUsingSHA1(byte[] contextKey, byte subkeyAlg,
            int conversationSubkeyNum, int subkeyLength) {
        // SHA-1 is looked up through the Entrust provider, so if it is absent there the call ends
        // in SecurityException.
        return derive(contextKey, subkeyAlg, conversationSubkeyNum, subkeyLength,
                AlgorithmID.MessageDigestAlgs.id_sha1.getJCAAlgName());
    }

    /**
     * Calculates a subkey from a context-key ("shared secret") using the SPKM
     * "TRANSFORM1" SubKey function and a MD5 message digest.
     * 
     * @param contextKey The context-key established by messages M1 and M2
     * (outside the scope of this class and specification)
     * @param subkeyAlg The algorithm for which the subkey will be used
     * @param conversationSubkeyNum Subkey conversation number (0 represents the
     * first conversation, while 1 represents the second conversation). This is
     * used to generate different unique keys for each conversation.
     * @param subkeyLength number of bytes of key material to derive.
     * @return the subkey
     **/
    static public byte[] deriveUsingMD5(byte[] contextKey, byte subkeyAlg,
            int conversationSubkeyNum, int subkeyLength) {
        return derive(contextKey, subkeyAlg, conversationSubkeyNum, subkeyLength,
                AlgorithmID.MessageDigestAlgs.md5.getJCAAlgName());
    }

}
