package com.solrator.toolkit.security.crypto.key;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ObjectID;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * X9.63 key derivation utility methods.
 * <P>
 * The key is derived by hashing the shared secret, a 32-bit big-endian counter
 * and the optional shared information, in that order:<BR>
 * <CODE>H(<I>sharedSecret</I> || <I>counter</I> || <I>sharedInfo</I>)</CODE><BR>
 * The counter starts at 1 (00 00 00 01) and is incremented for each further
 * digest that is needed. The digests are concatenated and the leftmost bytes
 * are returned as the derived key.
 * <P>
 * 
 * @see SecureUtils#getEntrustMessageDigest(String)
 */
public final class X9_63KeyDeriver
{
   /**
    * Object identifier of the X9.42 concatenation key derivation function.
    */
   public final static ObjectID X942_KD_CONCATENATION_OID = new ObjectID("1.2.840.10046.5.1", "kdConcatenation");

   /**
    * No instances; the class only offers static derivation methods.
    */
   private X9_63KeyDeriver()
   {
   }

   /**
    * Derives a key from a shared secret using the given message digest.
    * <P>
    * 
    * @param DHSharedSecret
    *           The shared secret.
    * @param sharedInfo
    *           Optional shared information appended to each digest input; may
    *           be null.
    * @param derivedKeyLength
    *           The length of the derived key <B>in bytes</B>.
    * @param md
    *           A JCA MessageDigest producing digests of at least 20 bytes.
    * @exception IllegalArgumentException
    *               DHSharedSecret or md is null, derivedKeyLength is not a
    *               positive integer, or the digest is shorter than 20 bytes.
    * @see SecureUtils#getEntrustMessageDigest(String)
    */
   public static byte[] derive( byte[] DHSharedSecret, byte[] sharedInfo, int derivedKeyLength, MessageDigest md)
   {
      SecurityEngine.assertCryptoOperationsAllowed();
   	
      if (DHSharedSecret == null) throw new IllegalArgumentException("The shared secret is cannot be null");
      if (derivedKeyLength <= 0) throw new IllegalArgumentException("The key length cannot be zero or a negative number");
      if (md == null) throw new IllegalArgumentException("The message digest algorithm implementation cannot be null");
      // Checked before anything is hashed; a 16-byte digest such as MD5 is rejected.
      if (md.getDigestLength() < 20)
         throw new IllegalArgumentException(
               "The message digest algorithm implementation must provide at least 80-bits of security (produce digests of at least 160-bits)");
      byte[] derivedKey;
      int digestLength = md.getDigestLength();
      // Discards any data already fed to the caller's digest, which would otherwise be mixed into
      // the first block.
      md.reset();
      if (derivedKeyLength <= digestLength)
      { // a single message digest is enough
         md.update(DHSharedSecret);
         // Counter value 1, written as four big-endian bytes.
         md.update((byte) 0);
         md.update((byte) 0);
         md.update((byte) 0);
         md.update((byte) 1);
         // A null sharedInfo adds nothing to the hash, so it gives the same result as an empty
         // array.
         if (sharedInfo == null)
            derivedKey = (byte[]) md.digest();
         else
            derivedKey = (byte[]) md.digest(sharedInfo);
      } else
      {
         int paddedKeyLength = derivedKeyLength;
         if ((derivedKeyLength % digestLength) != 0)
         { // round up to a whole number of digests
            // Example with a 20-byte SHA-1 digest and derivedKeyLength 50: the length is rounded
            // up to 60, three digests with counters 1, 2 and 3.
            paddedKeyLength += (digestLength - (derivedKeyLength % digestLength));
         }
         derivedKey = new byte[paddedKeyLength];
         byte[] digest = null;
         int ID = 1;
         try
         {
            // paddedKeyLength is a whole multiple of digestLength, so the loop runs
            // paddedKeyLength / digestLength times.
            for (int i = 0; i < (paddedKeyLength - 1); i += digestLength)
            { // reuse the message digest object
               md.update(DHSharedSecret);
               // The counter is written big-endian, most significant byte first, then
               // post-incremented for the next block.
               md.update((byte) (ID >>> 0x18));
               md.update((byte) (ID >>> 0x10 & 255));
               md.update((byte) (ID >>> 8));
               md.update((byte) (ID++));
               if (sharedInfo == null)
                  digest = (byte[]) md.digest();
               else
                  digest = (byte[]) md.digest(sharedInfo);
               // digest() has reset md, so the next iteration starts a fresh hash.
               System.arraycopy(digest, 0, derivedKey, i, digestLength);
            }
         } finally
         {
            // Runs even if the digest throws; the bytes already copied stay in derivedKey.
            SecureUtils.wipe(digest);
            digest = null;
         }
      }
      // An exact fit is returned without copying.
      if (derivedKey.length == derivedKeyLength) return derivedKey;
      byte[] derived = new byte[derivedKeyLength];
      try
      { // keep the leftmost bytes and wipe the rest
         // Unlike the SPKM derivation, the leftmost bytes are kept; in the 50-byte example, bytes
         // 0..49 of 60 are returned.
         System.arraycopy(derivedKey, 0, derived, 0, derivedKeyLength);
      } finally
      {
         // Clears the padded buffer, including the discarded trailing bytes.
         SecureUtils.wipe(derivedKey);
         derivedKey = null;
      }
      return derived;
   }

   /**
    * Derives a key from a shared secret using the named message digest
    * algorithm of the 'Entrust' JCA cryptographic service provider.
    * <P>
    * 
    * @param DHSharedSecret
    *           The shared secret.
    * @param sharedInfo
    *           Optional shared information appended to each digest input; may
    *           be null.
    * @param derivedKeyLength
    *           The length of the derived key <B>in bytes</B>.
    * @param messageDigestAlgorithmName
    *           A JCA MessageDigest algorithm name.
    * @exception IllegalArgumentException
    *               DHSharedSecret or messageDigestAlgorithmName is null or
    *               derivedKeyLength is not a positive integer.
    * @exception SecurityException
    *               Thrown if the requested message digest implementation is not
    *               supported by the 'Entrust' JCA cryptographic service provider.
    */
   public static byte[] derive( byte[] DHSharedSecret, byte[] sharedInfo, int derivedKeyLength, String messageDigestAlgorithmName)
   {
      // Checked before the lookup. NoSuchAlgorithmException is a GeneralSecurityException, so it
      // is caught below.
      if (messageDigestAlgorithmName == null) throw new IllegalArgumentException("The message digest algorithm name cannot be null");
      try
      {
         return derive(DHSharedSecret, sharedInfo, derivedKeyLength, SecureUtils
               .getEntrustMessageDigest(messageDigestAlgorithmName));
      } catch (GeneralSecurityException gse)
      {
         // thrown when the message digest algorithm is unavailable
         throw new SecurityException(
               "The 'Entrust' JCA cryptographic service provider does not support the requested message digest algorithm: "
                     + gse.toString());
      }
   }

   /**
    * Derives a key from a shared secret using SHA-1.
    * <P>
    * 
    * @param DHSharedSecret
    *           The shared secret.
    * @param sharedInfo
    *           Optional shared information appended to each digest input; may
    *           be null.
    * @param derivedKeyLength
    *           The length of the derived key <B>in bytes</B>.
    * @exception IllegalArgumentException
    *               DHSharedSecret is null or derivedKeyLength is not a positive
    *               integer.
    */
   public static byte[] deriveUsingSHA1( byte[] DHSharedSecret, byte[] sharedInfo, int derivedKeyLength)
   {
      String sha1AlgorithmName = AlgorithmID.MessageDigestAlgs.id_sha1.getJCAAlgName();
      return derive(DHSharedSecret, sharedInfo, derivedKeyLength, sha1AlgorithmName);
   }
}
