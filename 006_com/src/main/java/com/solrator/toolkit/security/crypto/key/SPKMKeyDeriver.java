package com.solrator.toolkit.security.crypto.key;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SPKM key derivation utility methods.
 * <P>
 * A sub-key is derived by hashing the context key, a one byte sub-key
 * algorithm identifier, a one byte sub-key sample identifier (offset by 0x30)
 * and a one byte block counter, followed once more by the context key:<BR>
 * <CODE>H(<I>contextKey</I> || <I>subKeyAlgorithm</I> || (0x30 + <I>subKeySampleId</I>) || <I>counter</I> || <I>contextKey</I>)</CODE><BR>
 * The counter starts at 0x30 and is incremented for each further digest that
 * is needed. The digests are concatenated and, when they are longer than the
 * requested sub-key length, the rightmost bytes are returned.
 * <P>
 * The value 67 (0x43, ASCII "C") identifies confidentiality sub-keys and the
 * value 73 (0x49, ASCII "I") identifies keyed integrity sub-keys.
 * <P>
 * 
 * @see SecureUtils#getEntrustMessageDigest(String)
 */
public final class SPKMKeyDeriver
{
   /**
    * No instances; the class only offers static derivation methods.
    */
   private SPKMKeyDeriver()
   {
   }

   public final static byte SUB_KEY_ALGORITHM_CONFIDENTIALITY = (byte) 0x43;

   public final static byte SUB_KEY_ALGORITHM_KEYED_INTEGRITY = (byte) 0x49;

   /**
    * Rules: contextKey and md must be non-null and subKeyLength positive. Returns the rightmost
    * subKeyLength bytes of the concatenated digests. Example with a 20-byte SHA-1 digest and
    * subKeyLength 32: two digests (counters 0x30, 0x31) give 40 bytes, and bytes 8..39 are
    * returned.
    */
   public static byte[] derive( byte[] contextKey, byte subKeyAlgorithm, int subKeySampleId, int subKeyLength, MessageDigest md)
   {
      SecurityEngine.assertCryptoOperationsAllowed();
      
      if (contextKey == null) throw new IllegalArgumentException("The context key cannot be null");
      if (subKeyLength <= 0) throw new IllegalArgumentException("The subkey length cannot be zero or a negative number");
      if (md == null) throw new IllegalArgumentException("The message digest algorithm implementation cannot be null");
      // The sample ID is added to 0x30 and cast to a byte, so values outside 0..207 wrap modulo
      // 256.
      byte counterStart = (byte) (0x30 + subKeySampleId);

      byte[] derivedKey;
      int digestLength = md.getDigestLength();
      // Discards any data already fed to the caller's digest, which would otherwise be mixed into
      // the first block.
      md.reset();
      if (subKeyLength <= digestLength)
      { // a single message digest is enough
         md.update(contextKey);
         md.update(subKeyAlgorithm);
         md.update(counterStart);
         md.update((byte) 0x30);
         // digest(contextKey) appends the trailing copy of the context key and resets md.
         derivedKey = md.digest(contextKey);
      } else
      {
         int derivedKeyLength = subKeyLength;
         // Example with digestLength 20 and subKeyLength 32: the remainder is 12, so the length is
         // rounded up to 40, two whole digests.
         int unevenDigestsNeeded = derivedKeyLength % digestLength;
         if (unevenDigestsNeeded != 0)
         { // round up to a whole number of digests
            derivedKeyLength += (digestLength - unevenDigestsNeeded);
         }
         derivedKey = new byte[derivedKeyLength];
         byte[] md_contextKey = null;
         byte incrementalBlockId = 0x30; // the first block has an ID of 0x30
         try
         {
            // derivedKeyLength is a whole multiple of digestLength here, so the loop runs
            // derivedKeyLength / digestLength times.
            for (int i = 0; i < (derivedKeyLength - 1); i += digestLength)
            { // reuse the message digest object
               md.update(contextKey);
               md.update(subKeyAlgorithm);
               md.update(counterStart);
               // Post-increment, so the first block uses 0x30, the next 0x31, and so on.
               md.update(incrementalBlockId++);
               md_contextKey = (byte[]) md.digest(contextKey);
               System.arraycopy(md_contextKey, 0, derivedKey, i, digestLength);
            }
         } finally
         {
            // Runs even if the digest throws; the bytes already copied stay in derivedKey.
            SecureUtils.wipe(md_contextKey);
            md_contextKey = null;
         }
      }
      // return the rightmost 'subKeyLength' bytes and wipe the rest
      if (derivedKey.length == subKeyLength)
         return derivedKey;
      // This is reached when a single digest is longer than subKeyLength, or after rounding up.
      // For example, a 16-byte digest with subKeyLength 8 returns bytes 8..15.
      byte[] returnedSubKey = new byte[subKeyLength];
      try
      {
         System.arraycopy(derivedKey, (derivedKey.length - subKeyLength), returnedSubKey, 0, subKeyLength);
      } finally
      {
         // Wiping the whole buffer also clears the leading bytes that were not returned.
         SecureUtils.wipe(derivedKey);
         derivedKey = null;
      }
      return returnedSubKey;
   }

   /**
    * Resolves the name through the 'Entrust' provider; an unknown algorithm becomes a
    * SecurityException. All other argument checks happen in the MessageDigest overload.
    */
   public static byte[] derive( byte[] contextKey, byte subKeyAlgorithm, int subKeySampleId, int subKeyLength, String messageDigestAlgorithmName)
   {
      if (messageDigestAlgorithmName == null) throw new IllegalArgumentException("The message digest algorithm name cannot be null");
      try
      {
         return derive(contextKey, subKeyAlgorithm, subKeySampleId, subKeyLength, SecureUtils
               .getEntrustMessageDigest(messageDigestAlgorithmName));
      } catch (NoSuchAlgorithmException nsae)
      {
         throw new SecurityException(
               "The 'Entrust' JCA cryptographic service provider does not support the requested message digest algorithm: "
                     + nsae.toString());
      }
   }

   public static byte[] deriveUsingSHA1( byte[] contextKey, byte subKeyAlgorithm, int subKeySampleId, int subKeyLength)
   {
      String sha1AlgorithmName = AlgorithmID.MessageDigestAlgs.id_sha1.getJCAAlgName();
      
      return derive(contextKey, subKeyAlgorithm, subKeySampleId, subKeyLength, sha1AlgorithmName);
   }

   public static byte[] deriveUsingMD5( byte[] contextKey, byte subKeyAlgorithm, int subKeySampleId, int subKeyLength)
   {
      String md5AlgorithmName = AlgorithmID.MessageDigestAlgs.md5.getJCAAlgName();
      
      return derive(contextKey, subKeyAlgorithm, subKeySampleId, subKeyLength, md5AlgorithmName);
   }
}
