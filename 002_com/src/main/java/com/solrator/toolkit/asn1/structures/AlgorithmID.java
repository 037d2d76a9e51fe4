/*
 * Represents an ASN.1 AlgorithmIdentifier, a SEQUENCE of an object identifier and optional
 * parameters, and maps that identifier to JCA names so matching Cipher, Signature, Mac, digest and
 * key engines can be requested. Three static tables are shared by all instances: OID to algorithm
 * name, OID to key name, and "dottedOID-n" strings to the names of AlgorithmParameterSpec classes.
 * The nested constant holders fill these tables from their static initializers, and initStatics
 * forces them to load before any public constructor returns. Constants are immutable; instances
 * from the public constructors, decode or clone can take parameters, which are turned into a spec
 * by trying each registered spec class in order.
 */
package com.solrator.toolkit.asn1.structures;

import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

/**
 * An AlgorithmIdentifier ASN.1 structure.
 */
public class AlgorithmID implements ASN1Type, Cloneable
{

// 	Static Variables 

   /**
    * JCA algorithm mapping table.
    */
   private static Hashtable algNames = new Hashtable(120);

   /**
    * JCA key mapping table.
    */
   private static Hashtable keyNames = new Hashtable(100);

   /**
    * A table of alorithm -> AlgorithmParameterSpec mappings.
    */
   static Hashtable paramSpecClasses = new Hashtable(60);

   /** Initializes all the nested constant classes of this class with their static
    *  members; this forces each of them to be loaded.
    */
   static AlgorithmID initialized;

   /**
    * Reads one constant from each nested holder so that the JVM runs all four holders' static
    * initializers, which register the JCA names and spec classes. Without this, getJCAAlgName on
    * an instance built from a parsed OID would miss names whose holder had not been loaded yet.
    * After the first call, initialized is non-null, so later calls return at once.
    */
   private static void initStatics()
   {
      // The guard is a plain null test with no lock; running the assignments twice is harmless
      // because class initialization happens only once per class.
      if (initialized != null)
         return;

      // Each assignment overwrites the previous one; only the read of each holder's field matters,
      // and initialized ends up holding SignatureAlgs.dsa.
      initialized = CipherAlgs.cast5CBC;
      initialized = MacAlgs.cast5MAC;
      initialized = MessageDigestAlgs.id_sha1;
      initialized = SignatureAlgs.dsa;
   }

   /**
    * Never null after construction: setAlgorithm rejects null, and decode only assigns it from a
    * successful ObjectID cast.
    */
   private ObjectID algorithm;

   /**
    * Null means the encoding has no second component, while an ASN.1 NULL object is kept as is;
    * setSignatureParameters and getAlgorithmParameterSpec treat both as "no parameters".
    */
   private ASN1Object parameters;

   /**
    * False only for the shared constants; setParameters and decode check it so that a constant
    * used across the program cannot be changed.
    */
   private boolean modifiable;

/////////////////////////////////////////////////////////////////////////////


/////// Constructors

   public AlgorithmID(ObjectID algorithm)
   {
      // The public constructors call initStatics, but the constants' constructor does not, because
      // it runs inside the holders' static initializers.
      initStatics();

      modifiable = true;

      setAlgorithm(algorithm);
   }

   public AlgorithmID(ASN1Object obj) throws CodingException
   {
      initStatics();

      modifiable = true;

      // decode does the SEQUENCE check and throws CodingException for a malformed object.
      decode(obj);
   }

   /**
    * Makes a deep copy: the OID and parameters go through a DER encode and decode round trip, so
    * the new instance shares no ASN.1 objects with the source and is modifiable even when the
    * source is a constant.
    */
   public AlgorithmID(AlgorithmID alg)
   {
      initStatics();

      if (alg == null)
         throw new IllegalArgumentException("The algorithm identifier being copied cannot be null");

      try
      {
         // The decoded object is cast back to ObjectID; since it came from encoding an ObjectID,
         // the cast matches the source type.
         algorithm = (ObjectID)DerCoder.decode(
                DerCoder.encode(alg.getAlgorithm())
            );

         // Parameters stay null when the source has none, so an absent component stays absent
         // rather than becoming an ASN.1 NULL.
         if (alg.parameters != null)
            parameters = DerCoder.decode(
                   DerCoder.encode(alg.parameters)
               );
      }
      catch (CodingException e)
      {
         // A failed round trip of already valid objects is reported as an unchecked error, so
         // callers of this constructor never have to handle CodingException.
         throw new RuntimeException("Logic Error: The ASN.1 encoding/decoding of AlgorithmID is not working properly; please report this problem to Entrust");
      }


      modifiable = true;
   }

   /**
    * Used for AlgorithmID constants.
    */
   AlgorithmID(ObjectID algorithm, String alg, String key)
   {
      // Package-private constructor for the holder constants. It records the OID, then registers
      // the JCA names under that OID, and only then marks the instance read-only.
      setAlgorithm(algorithm);
      // The return value is ignored: if another constant already registered the same OID, the
      // first registration is kept. A null or empty name leaves that table untouched, so lookups
      // fall back as described in getJCAAlgName and getJCAKeyName.
      registerJCANames(alg, key);

      modifiable = false;
   }

/////////////////////////////////////////////////////////////////////////////

/////// Public Static Variables

   public static final class SignatureAlgs
   {
      private SignatureAlgs() {};

      /**
       * The first string is the JCA Signature name and the second is the key name used for
       * KeyFactory and key pair generator lookups; "RawDSA" registers DSA over input that is
       * already hashed, while "DSA" hashes the input itself.
       */
      public static final AlgorithmID dsa =
         new AlgorithmID(ObjectID.Algorithms.dsa,
                "RawDSA",
                "DSA"
             );

      public static final AlgorithmID dsaWithSHA =
         new AlgorithmID(ObjectID.Algorithms.dsaWithSHA,
                "DSA",
                "DSA"
             );

      public static final AlgorithmID dsaCommon =
         new AlgorithmID(ObjectID.Algorithms.dsaCommon,
                "RawDSA",
                "DSA"
             );

      public static final AlgorithmID dsaCommonWithSHA =
         new AlgorithmID(ObjectID.Algorithms.dsaCommonWithSHA,
                "DSA",
                "DSA"
             );

      public static final AlgorithmID dsaWithSHA1 =
         new AlgorithmID(ObjectID.Algorithms.dsaWithSHA1,
                "DSA",
                "DSA"
             );

      public static final AlgorithmID dsaCommonWithSHA1 =
         new AlgorithmID(ObjectID.Algorithms.dsaCommonWithSHA1,
                "DSA",
                "DSA"
             );

      public static final AlgorithmID id_dsa =
         new AlgorithmID(ObjectID.Algorithms.id_dsa,
                "RawDSA",
                "DSA"
             );

      public static final AlgorithmID id_dsa_with_sha1 =
         new AlgorithmID(ObjectID.Algorithms.id_dsa_with_sha1,
                "DSA",
                "DSA"
             );
      
      /**
       * The EC constants pair a SHA-n-with-ECDSA signature name with the "EC" key name, so
       * getSignatureInstance and getKeyFactoryInstance ask for different JCA services.
       */
      public static final AlgorithmID ecdsaWithSHA1 =
          new AlgorithmID(ObjectID.Algorithms.ecdsaWithSHA1,
                 "SHA1withECDSA",
                 "EC"
              );

      /**
       * No algorithm name is registered here, so getJCAAlgName returns the ObjectID's own name
       * while getJCAKeyName still returns "EC".
       */
      public static final AlgorithmID ecdsa_with_Recommended =
          new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Recommended,
                 null,
                 "EC");
      public static final AlgorithmID ecdsa_with_Specified =
          new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Specified,
                 null,
                 "EC");
      public static final AlgorithmID ecdsa_with_Sha224 =
          new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Sha224,
                 "SHA224withECDSA",
                 "EC");
      public static final AlgorithmID ecdsa_with_Sha256 =
          new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Sha256,
                 "SHA256withECDSA",
                 "EC");
      public static final AlgorithmID ecdsa_with_Sha384 =
          new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Sha384,
                 "SHA384withECDSA",
                 "EC");
      public static final AlgorithmID ecdsa_with_Sha512 =
          new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Sha512,
                 "SHA512withECDSA",
                 "EC");

      /**
       * Only a key name is registered, so signature lookups use the OID name and key lookups use
       * "RSA".
       */
      public static final AlgorithmID rsaSignature =
         new AlgorithmID(ObjectID.Algorithms.rsaSignature,
                null,
                "RSA"
             );

      public static final AlgorithmID md2WithRSAEncryption =
         new AlgorithmID(ObjectID.Algorithms.md2WithRSAEncryption,
                "MD2withRSA",
                "RSA"
             );

      public static final AlgorithmID md2WithRSASignature =
         new AlgorithmID(ObjectID.Algorithms.md2WithRSASignature,
                "MD2withRSA",
                "RSA"
             );

      public static final AlgorithmID md5WithRSA =
         new AlgorithmID(ObjectID.Algorithms.md5WithRSA,
                "MD5withRSA",
                "RSA"
             );

      public static final AlgorithmID md5WithRSAEncryption =
         new AlgorithmID(ObjectID.Algorithms.md5WithRSAEncryption,
                "MD5withRSA",
                "RSA"
             );

      public static final AlgorithmID md5WithRSASignature =
         new AlgorithmID(ObjectID.Algorithms.md5WithRSASignature,
                "MD5withRSA",
                "RSA"
             );

      public static final AlgorithmID sha1WithRSAEncryption =
         new AlgorithmID(ObjectID.Algorithms.sha1WithRSAEncryption,
                "SHA1withRSA",
                "RSA"
             );

      public static final AlgorithmID shaWithRSASignature =
         new AlgorithmID(ObjectID.Algorithms.shaWithRSASignature,
                "SHA1withRSA",
                "RSA"
             );

      public static final AlgorithmID sha1WithRSASignature =
         new AlgorithmID(ObjectID.Algorithms.sha1WithRSASignature,
                "SHA1withRSA",
                "RSA"
             );
      
      public static final AlgorithmID sha224WithRSAEncryption =
            new AlgorithmID(ObjectID.Algorithms.sha224WithRSAEncryption,
                    "SHA224withRSA",
                    "RSA"
                  );
      
      public static final AlgorithmID sha256WithRSAEncryption =
            new AlgorithmID(ObjectID.Algorithms.sha256WithRSAEncryption,
                    "SHA256withRSA",
                    "RSA"
                   );
      
      public static final AlgorithmID sha384WithRSAEncryption =
            new AlgorithmID(ObjectID.Algorithms.sha384WithRSAEncryption,
                    "SHA384withRSA",
                    "RSA"
                   );
      
      public static final AlgorithmID sha512WithRSAEncryption =
            new AlgorithmID(ObjectID.Algorithms.sha512WithRSAEncryption,
                    "SHA512withRSA",
                    "RSA"
                   );


      /**
       * Registers "RSA-PSS" as the Signature name; its parameters are decoded by the spec class
       * that the static block below associates with this OID.
       */
      public static final AlgorithmID id_RSASAA_PSS =
              new AlgorithmID(ObjectID.Algorithms.id_rsassa_pss,
                      "RSA-PSS",
                      "RSA"
              );

      /**
       * Stored under the key "<dotted OID>-1", so RsaPssParameterSpec is the first and only class
       * tried when a PSS identifier with parameters is given to a signature engine.
       */
      static
      {
         // 	Associate the com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec class with the RsaPssParameters
         //  algorithm parameters that are used with SignatureAlgs.id_RSASAA_PSS.
         AlgorithmID.paramSpecClasses.put(SignatureAlgs.id_RSASAA_PSS.getAlgorithm().getID() + "-1",
                 "com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec"
         );

      }

   }

   /**
    * Digest constants register only an algorithm name; getJCAKeyName for these falls back to the
    * same digest name, for example "SHA-256".
    */
   public static final class MessageDigestAlgs
   {
      private MessageDigestAlgs() {};

      /**
       * A null key name leaves keyNames without an entry for this OID.
       */
      public static final AlgorithmID md2 =
         new AlgorithmID(ObjectID.Algorithms.md2, "MD2", null);

      public static final AlgorithmID md5 =
         new AlgorithmID(ObjectID.Algorithms.md5, "MD5", null);

      public static final AlgorithmID sha =
         new AlgorithmID(ObjectID.Algorithms.sha, "SHA-1", null);

      public static final AlgorithmID id_sha1 =
         new AlgorithmID(ObjectID.Algorithms.id_sha1, "SHA-1", null);
      
      public static final AlgorithmID id_sha224 =
            new AlgorithmID(ObjectID.Algorithms.id_sha224, "SHA-224", null);
      
      public static final AlgorithmID id_sha256 =
            new AlgorithmID(ObjectID.Algorithms.id_sha256, "SHA-256", null);
      
      public static final AlgorithmID id_sha384 =
            new AlgorithmID(ObjectID.Algorithms.id_sha384, "SHA-384", null);
      
      public static final AlgorithmID id_sha512 =
            new AlgorithmID(ObjectID.Algorithms.id_sha512, "SHA-512", null);

      public static final AlgorithmID ripeMd160 =
         new AlgorithmID(ObjectID.Algorithms.ripeMd160, "RIPEMD-160", null);

      /**
       * Maps each digest OID to its output length in bytes, filled once by the static block below
       * and only read afterwards.
       */
      private static HashMap digestLengths;

      /**
       * Runs after the constants above are assigned, because Java runs static initializers in
       * source order, so each getAlgorithm() call here returns a non-null OID.
       */
      static
      {

         digestLengths = new HashMap();
         // Lengths are in bytes: MD2 and MD5 give 16, SHA-1 and RIPEMD-160 give 20, and
         // SHA-224/256/384/512 give 28, 32, 48 and 64.
         digestLengths.put(md2.getAlgorithm(),       new Integer(16));
         digestLengths.put(md5.getAlgorithm(),       new Integer(16));
         digestLengths.put(sha.getAlgorithm(),       new Integer(20));
         digestLengths.put(ripeMd160.getAlgorithm(), new Integer(20));
         digestLengths.put(id_sha1.getAlgorithm(),   new Integer(20));
         digestLengths.put(id_sha224.getAlgorithm(), new Integer(28));
         digestLengths.put(id_sha256.getAlgorithm(), new Integer(32));
         digestLengths.put(id_sha384.getAlgorithm(), new Integer(48));
         digestLengths.put(id_sha512.getAlgorithm(), new Integer(64));

      }

      /**
       * Looks up the length by OID only, so a copy or a decoded identifier with parameters matches
       * just as the constant does; for example, getDigestLength(id_sha256) returns 32.
       */
      public static int getDigestLength(AlgorithmID alg)
         throws NoSuchAlgorithmException
      {
         Integer length = null;

         // A null argument leaves length null, so it ends up in the exception branch with "null"
         // in the message instead of throwing a NullPointerException.
         if (alg != null)
            length = (Integer)digestLengths.get(alg.getAlgorithm());

         // An OID that is not in the table, such as a signature OID, throws
         // NoSuchAlgorithmException.
         if (length != null)
            return length.intValue();
         else
            throw new NoSuchAlgorithmException("'" + ((alg == null) ? "null" : alg.toMessageString()) + "' does correspond to a known digest algorithm");
      }
   }

   /**
    * MAC constants use the same string as both the Mac name and the key name for HMAC, so key
    * generators and secret key factories are requested under the HMAC name itself.
    */
   public static final class MacAlgs
   {
      private MacAlgs() {};

      /**
       * The MAC name "CAST128Mac" is paired with the cipher key name "CAST128", so keys come from
       * the cipher's key services.
       */
      public static final AlgorithmID cast5MAC =
         new AlgorithmID(ObjectID.Algorithms.cast5MAC,
                "CAST128Mac",
                "CAST128"
             );

      public static final AlgorithmID desEDEMAC =
         new AlgorithmID(ObjectID.Algorithms.desEDEMAC,
                "DESedeMac",
                "DESede"
             );

      public static final AlgorithmID desMAC =
         new AlgorithmID(ObjectID.Algorithms.desMAC,
                "DESMac",
                "DES"
             );

      public static final AlgorithmID id_hmacWithMD5 =
         new AlgorithmID(ObjectID.Algorithms.id_hmacWithMD5,
                "HmacMD5",
                "HmacMD5"
             );

      public static final AlgorithmID id_hmacWithSHA1 =
         new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA1,
                "HmacSHA1",
                "HmacSHA1"
             );

      public static final AlgorithmID id_hmacWithSHA224 =
            new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA224,
                   "HmacSHA224",
                   "HmacSHA224"
                );

      public static final AlgorithmID id_hmacWithSHA256 =
            new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA256,
                   "HmacSHA256",
                   "HmacSHA256"
                );

      public static final AlgorithmID id_hmacWithSHA384 =
            new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA384,
                   "HmacSHA384",
                   "HmacSHA384"
                );

      public static final AlgorithmID id_hmacWithSHA512 =
            new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA512,
                   "HmacSHA512",
                   "HmacSHA512"
                );

      /**
       * cast5MAC gets two spec classes, tried in order -1 then -2; the DES-based MACs get only the
       * generic MacParameterSpec.
       */
      static
      {
         // Keys take the form "<dotted OID>-<index>" with indices starting at 1 and no gaps, which
         // the lookup loops in registerParameterSpec and getAlgorithmParameterSpec rely on.
         paramSpecClasses.put(cast5MAC.getAlgorithm().getID() + "-1",     // MacParameterSpec
          "com.solrator.toolkit.security.spec.MacParameterSpec");

         paramSpecClasses.put(cast5MAC.getAlgorithm().getID() + "-2",     // CAST128MacParameterSpec
          "com.solrator.toolkit.security.spec.CAST128MacParameterSpec");

         paramSpecClasses.put(desMAC.getAlgorithm().getID() + "-1",       // MacParameterSpec
          "com.solrator.toolkit.security.spec.MacParameterSpec");

         paramSpecClasses.put(desEDEMAC.getAlgorithm().getID() + "-1",       // MacParameterSpec
          "com.solrator.toolkit.security.spec.MacParameterSpec");
      }

   }

   /**
    * Each cipher constant carries a full "name/mode/padding" transformation for Cipher lookups and
    * a bare key name for key generation, for example "AES/CBC/PKCS5Padding" and "AES".
    */
   public static final class CipherAlgs
   {
      private CipherAlgs() {};

      public static final AlgorithmID id_aes128_ECB = new AlgorithmID(ObjectID.Algorithms.id_aes128_ECB, "AES/ECB/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes128_CBC = new AlgorithmID(ObjectID.Algorithms.id_aes128_CBC, "AES/CBC/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes128_OFB = new AlgorithmID(ObjectID.Algorithms.id_aes128_OFB, "AES/OFB/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes128_CFB = new AlgorithmID(ObjectID.Algorithms.id_aes128_CFB, "AES/CFB/PKCS5Padding", "AES");
      /**
       * Key wrap uses its own algorithm name with the plain "AES" key name, and no parameter spec
       * is registered for it below.
       */
      public static final AlgorithmID id_aes128_wrap = new AlgorithmID(ObjectID.Algorithms.id_aes128_wrap, "AesKeyWrap", "AES");
      public static final AlgorithmID id_aes192_ECB = new AlgorithmID(ObjectID.Algorithms.id_aes192_ECB, "AES/ECB/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes192_CBC = new AlgorithmID(ObjectID.Algorithms.id_aes192_CBC, "AES/CBC/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes192_OFB = new AlgorithmID(ObjectID.Algorithms.id_aes192_OFB, "AES/OFB/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes192_CFB = new AlgorithmID(ObjectID.Algorithms.id_aes192_CFB, "AES/CFB/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes192_wrap = new AlgorithmID(ObjectID.Algorithms.id_aes192_wrap, "AesKeyWrap", "AES");
      public static final AlgorithmID id_aes256_ECB = new AlgorithmID(ObjectID.Algorithms.id_aes256_ECB, "AES/ECB/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes256_CBC = new AlgorithmID(ObjectID.Algorithms.id_aes256_CBC, "AES/CBC/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes256_OFB = new AlgorithmID(ObjectID.Algorithms.id_aes256_OFB, "AES/OFB/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes256_CFB = new AlgorithmID(ObjectID.Algorithms.id_aes256_CFB, "AES/CFB/PKCS5Padding", "AES");
      public static final AlgorithmID id_aes256_wrap = new AlgorithmID(ObjectID.Algorithms.id_aes256_wrap, "AesKeyWrap", "AES");


      public static final AlgorithmID cast3CBC =
         new AlgorithmID(ObjectID.Algorithms.cast3CBC, "CAST3/CBC/PKCS5Padding", "Cast3");

      public static final AlgorithmID cast5CBC =
         new AlgorithmID(ObjectID.Algorithms.cast5CBC, "CAST128/CBC/PKCS5Padding", "CAST128");

      public static final AlgorithmID desECB =
         new AlgorithmID(ObjectID.Algorithms.desECB, "DES/ECB/PKCS5Padding", "DES");

      public static final AlgorithmID desCBC =
         new AlgorithmID(ObjectID.Algorithms.desCBC, "DES/CBC/PKCS5Padding", "DES");

      public static final AlgorithmID desOFB =
         new AlgorithmID(ObjectID.Algorithms.desOFB, "DES/OFB/PKCS5Padding", "DES");

      public static final AlgorithmID desCFB =
         new AlgorithmID(ObjectID.Algorithms.desCFB, "DES/CFB/PKCS5Padding", "DES");

      public static final AlgorithmID desEDE =
         new AlgorithmID(ObjectID.Algorithms.desEDE, "DESede/ECB/PKCS5Padding", "DESede");

      public static final AlgorithmID des_EDE3_CBC =
         new AlgorithmID(ObjectID.Algorithms.des_EDE3_CBC, "DESede/CBC/PKCS5Padding", "DESede");

      public static final AlgorithmID ideaECB =
         new AlgorithmID(ObjectID.Algorithms.ideaECB, "IDEA/ECB/PKCS5Padding", "IDEA");

      public static final AlgorithmID ideaCBC =
         new AlgorithmID(ObjectID.Algorithms.ideaCBC, "IDEA/CBC/PKCS5Padding", "IDEA");

      public static final AlgorithmID ideaOFB =
         new AlgorithmID(ObjectID.Algorithms.ideaOFB, "IDEA/OFB/PKCS5Padding", "IDEA");

      public static final AlgorithmID ideaCFB =
         new AlgorithmID(ObjectID.Algorithms.ideaCFB, "IDEA/CFB/PKCS5Padding", "IDEA");

      public static final AlgorithmID rc2CBC =
         new AlgorithmID(ObjectID.Algorithms.rc2CBC, "RC2/CBC/PKCS5Padding", "RC2");

      /**
       * RC4 is registered with ECB mode and no padding, so the transformation string still has
       * three parts.
       */
      public static final AlgorithmID rc4 =
         new AlgorithmID(ObjectID.Algorithms.rc4, "RC4/ECB/NoPadding", "RC4");

      /**
       * Both RSA entries give "RSA" as the transformation, so getCipherInstance passes the bare
       * name without mode or padding.
       */
      public static final AlgorithmID id_ea_rsa =
         new AlgorithmID(ObjectID.Algorithms.id_ea_rsa, "RSA", "RSA");

      public static final AlgorithmID rsaEncryption =
         new AlgorithmID(ObjectID.Algorithms.rsaEncryption, "RSA", "RSA");


      /**
       * Runs after every constant in this holder is assigned, so the OIDs read here are non-null.
       */
      static
      {
         // 	Associate the AlgorithmParameterSpec classes that can decode the
         //  algorithm parameters used with these cipher algorithms.
         paramSpecClasses.put(id_aes128_CBC.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes128_CFB.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes128_ECB.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes128_OFB.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes192_CBC.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes192_CFB.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes192_ECB.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes192_OFB.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes256_CBC.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes256_CFB.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes256_ECB.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );
         paramSpecClasses.put(id_aes256_OFB.getAlgorithm().getID() + "-1",       // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec"
         );


         // cast5CBC tries IvParameterSpec first and then CAST128ParameterSpec, so parameters that
         // decode as an IV never reach the second class.
         paramSpecClasses.put(cast5CBC.getAlgorithm().getID() + "-1",    // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         paramSpecClasses.put(cast5CBC.getAlgorithm().getID() + "-2",    // CAST128ParameterSpec
          "iaik.security.cipher.CAST128ParameterSpec");

         paramSpecClasses.put(desCBC.getAlgorithm().getID() + "-1",      // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         paramSpecClasses.put(desCFB.getAlgorithm().getID() + "-1",      // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         paramSpecClasses.put(desECB.getAlgorithm().getID() + "-1",      // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         paramSpecClasses.put(desOFB.getAlgorithm().getID() + "-1",      // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         // Each IDEA mode gets IvParameterSpec at index 1 and IDEAParameterSpec at index 2, so the
         // first class that decodes successfully wins.
         paramSpecClasses.put(ideaCBC.getAlgorithm().getID() + "-1",     // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         paramSpecClasses.put(ideaCBC.getAlgorithm().getID() + "-2",     // IDEAParameterSpec
          "com.solrator.toolkit.security.spec.IDEAParameterSpec");

         paramSpecClasses.put(ideaCFB.getAlgorithm().getID() + "-1",     // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         paramSpecClasses.put(ideaCFB.getAlgorithm().getID() + "-2",     // IDEAParameterSpec
          "com.solrator.toolkit.security.spec.IDEAParameterSpec");

         paramSpecClasses.put(ideaECB.getAlgorithm().getID() + "-1",     // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         paramSpecClasses.put(ideaECB.getAlgorithm().getID() + "-2",     // IDEAParameterSpec
          "com.solrator.toolkit.security.spec.IDEAParameterSpec");

         paramSpecClasses.put(ideaOFB.getAlgorithm().getID() + "-1",     // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         paramSpecClasses.put(ideaOFB.getAlgorithm().getID() + "-2",     // IDEAParameterSpec
          "com.solrator.toolkit.security.spec.IDEAParameterSpec");

         paramSpecClasses.put(rc2CBC.getAlgorithm().getID() + "-1",      // IvParameterSpec
          "com.solrator.toolkit.security.spec.IvParameterSpec");

         // RC2 parameters are tried as a plain IV first and then as RC2ParameterSpec.
         paramSpecClasses.put(rc2CBC.getAlgorithm().getID() + "-2",      // RC2ParameterSpec
          "com.solrator.toolkit.security.spec.RC2ParameterSpec");

         paramSpecClasses.put(desEDE.getAlgorithm().getID() + "-1",           // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec");

         paramSpecClasses.put(des_EDE3_CBC.getAlgorithm().getID() + "-1",           // IvParameterSpec
                 "com.solrator.toolkit.security.spec.IvParameterSpec");


      }
   }


////// Getters/setters

   public ObjectID getAlgorithm()
   {
      return algorithm;
   }

   /**
    * Returns the stored object itself, so changes made to it through a constant's reference show
    * up in the constant as well.
    */
   public ASN1Object getParameters()
   {
      return parameters;
   }

   /**
    * Private and without the modifiable check, because the constants' constructor has to call it
    * before the flag is cleared.
    */
   private void setAlgorithm(ObjectID alg)
   {
      if (alg == null)
         throw new IllegalArgumentException("'algorithm' cannot be null");

      algorithm = alg;
   }

   /**
    * Null is accepted and means the encoding will have no second component; constants throw a
    * RuntimeException, which tells callers to use clone().
    */
   public void setParameters(ASN1Object params)
   {
      // Also blocks initSignatureSign from writing generated parameters back into a constant.
      if (modifiable != true)
         throw new RuntimeException("This algorithm identifier is a constant, and not modifable; use clone() to obtain a modifiable instance");

      parameters = params;
   }

///////////////////////////////////////////////////////////////////////

   public void decode(ASN1Object seqObj) throws CodingException
   {
      // decode replaces both fields, so it is refused on constants just like setParameters.
      if (modifiable != true)
         throw new RuntimeException("This algorithm identifier is a constant, and not modifable; use clone() to obtain a modifiable instance");

      if (seqObj == null)
         throw new IllegalArgumentException("'obj' cannot be null");

      // Cleared first, so decoding a one-component SEQUENCE into a reused instance does not keep
      // the parameters from an earlier value.
      parameters = null;
      SEQUENCE seq = null;

      try
      {
         try
         {
            // A non-SEQUENCE input causes a ClassCastException, which is caught here and turned
            // into a CodingException that the outer catch then prefixes.
            seq = (SEQUENCE)seqObj;
         }
         catch (Exception e)
         {
            throw new CodingException("must be a SEQUENCE");
         }

         // An AlgorithmIdentifier has one or two components, so 0 and 3 or more are rejected; for
         // example, a SEQUENCE with an OID, NULL and an extra INTEGER fails with "too many
         // components".
         int numElts = seq.countComponents();
         if (numElts < 1)
            throw new CodingException("not enough components");

         if (numElts > 2)
            throw new CodingException("too many components");

         try
         {
            // If the first component is not an ObjectID, the earlier algorithm value is kept, but
            // parameters has already been cleared.
            algorithm = (ObjectID)seq.getComponentAt(0);
         }
         catch (Exception e)
         {
            throw new CodingException("'algorithm' must be an ObjectID");
         }

         // The second component is stored as decoded, whether it is an ASN.1 NULL or a structured
         // value.
         if (numElts == 2)
            parameters = seq.getComponentAt(1);
      }
      catch (CodingException e)
      {
         // Every decode failure, including the ones thrown above, reaches the caller with the
         // "AlgorithmIdentifier decode error - " prefix.
         throw new CodingException("AlgorithmIdentifier decode error - " + e.getMessage());
      }
   }


/////////////////////////////////////////////////////////////////////////////
   /*
    *  Returns this object encoded as a contructed object.
    *
    *  @return  the encoding of this object.
    */
   public ASN1Object toASN1Object()
   {
      // Builds a fresh SEQUENCE each call, but the OID and parameters objects are added by
      // reference, not copied.
      SEQUENCE seq = new SEQUENCE();

      seq.addComponent(algorithm);

      // Absent parameters are left out entirely, not encoded as an ASN.1 NULL, so
      // decode(toASN1Object()) gives back the same null/non-null state.
      if (parameters != null)
         seq.addComponent(parameters);

      return seq;
   }

/////////////////////////////////////////////////////////////////////////////
   public String toString()
   {
      // Prints the whole ASN.1 structure, including parameters, whereas toMessageString returns
      // just the OID name.
      return ASN1.print(toASN1Object());
   }

   /**
    * Returns a brief message-string description of this object, corresponding
    * to the getAlgorithm() value, and suitable for messages.
    *
    * @return  the String identification of this object.
    */
   public String toMessageString()
   {
      // Returns the ObjectID's name, which the JCA lookups also use as a fallback when no name was
      // registered.
      return algorithm.getName();
   }


   /**
    *  Returns true if the AlgorithmIdentifier has the same ObjectID;
    *  the parameters are ignored.
    *
    * @param alg  the AlgorithmIdentifier to check
    *
    * @return  equal (or not).
    */
   public boolean equalOIDs(AlgorithmID alg)
   {
      // A null argument gives false instead of an exception; a non-null one is compared by OID
      // only, so, for example, an AES-CBC identifier with an IV still matches the constant.
      if (alg == null)
         return false;

      return algorithm.equals(alg.getAlgorithm());
   }

/////////////////////////////////////////////////////////////////////////////
   public Object clone()
   {
      // The public constructor gives a modifiable instance with the same OID object, which is how
      // callers get an editable form of a constant.
      AlgorithmID cloned =
         new AlgorithmID(getAlgorithm());

      // Shares the parameters object by reference, unlike the copy constructor, which re-encodes
      // it.
      cloned.setParameters(getParameters());

      return cloned;
   }

/////////////////////////////////////////////////////////////////////////////

   public boolean registerJCANames(String jcaAlg, String jcaKey)
   {
      // Locks algNames and then keyNames, so the check and both inserts happen as one step; any
      // code that takes both locks has to take them in this same order to avoid deadlock.
      synchronized (algNames)
      {
         synchronized (keyNames)
         {
            // Registration is first-come: if either table already has this OID, nothing changes
            // and false is returned, so neither name can be overwritten once set.
            if (algNames.containsKey(algorithm) || keyNames.containsKey(algorithm))
               return false;

            // Null or empty names are skipped, yet the call still returns true; for example, ("",
            // "EC") records only the key name.
            if ((jcaAlg != null) && (jcaAlg.length() != 0))
               algNames.put(algorithm, jcaAlg);

            if ((jcaKey != null) && (jcaKey.length() != 0))
               keyNames.put(algorithm, jcaKey);

            return true;
         }
      }
   }

   /**
    * Falls back to the ObjectID's name when no JCA name is registered, so a parsed but unknown OID
    * still yields a string for provider lookups.
    */
   public String getJCAAlgName()
   {
      String name = null;

      synchronized (algNames)
      {
         // The table is keyed by ObjectID instances, so the lookup depends on ObjectID equality
         // between the parsed OID and the constant's OID.
         name = (String)algNames.get(algorithm);
      }

      if (name == null)
         name = algorithm.getName();

      return name;
   }

   /**
    * Uses a two-step fallback: the key name, then the algorithm name, then the OID name; for
    * MessageDigestAlgs.md5 this gives "MD5", and for rsaSignature it gives "RSA".
    */
   public String getJCAKeyName()
   {
      String name = null;

      synchronized (keyNames)
      {
         name = (String)keyNames.get(algorithm);
      }

      // Called outside the keyNames lock, so the two lookups never hold both locks at once.
      if (name == null)
         name = getJCAAlgName();

      return name;
   }

/////////////////////////////////////////////////////////////////////////////

   public Cipher getCipherInstance()
      throws NoSuchAlgorithmException
   {
      // Cipher lookups use the full transformation string from algNames, not the key name.
      String algName = getJCAAlgName();

      try
      {
         // NoSuchPaddingException is turned into NoSuchAlgorithmException below, so callers handle
         // only one kind of lookup failure.
         return SecureUtils.getCipher(algName);
      }
      catch (NoSuchPaddingException e)
      {
         throw new NoSuchAlgorithmException("An instance of the '" + algName + "' cipher algorithm could not be obtained from any the installed " +
                "JCA/JCE cryptographic service providers: " + e.toString()
            );
      }
   }

   public KeyAgreement getKeyAgreementInstance()
      throws NoSuchAlgorithmException
   {
      // Key agreement uses the algorithm name, while the key factory and generator methods that
      // follow use the key name.
      return SecureUtils.getKeyAgreement(getJCAAlgName());
   }

   public KeyFactory getKeyFactoryInstance()
      throws NoSuchAlgorithmException
   {
      // For a signature identifier such as sha256WithRSAEncryption, this asks for the "RSA" key
      // factory, not "SHA256withRSA".
      return SecureUtils.getKeyFactory(getJCAKeyName());
   }

   public KeyGenerator getKeyGeneratorInstance()
      throws NoSuchAlgorithmException
   {
      return SecureUtils.getKeyGenerator(getJCAKeyName());
   }

   public KeyPairGenerator getKeyPairGeneratorInstance()
      throws NoSuchAlgorithmException
   {
      return SecureUtils.getKeyPairGenerator(getJCAKeyName());
   }

   public Mac getMacInstance()
      throws NoSuchAlgorithmException
   {
      return SecureUtils.getMac(getJCAAlgName());
   }

   public MessageDigest getMessageDigestInstance()
      throws NoSuchAlgorithmException
   {
      // Digest constants have no key name, so both name lookups would give the same string here.
      return SecureUtils.getMessageDigest(getJCAAlgName());
   }

   /**
    * Method getEntrustMessageDigestInstance
    *
    * @return  the new Entrust/JCA MessageDigest instance referred to
    * by this AlgorithmID object.
    *
    * @exception  NoSuchAlgorithmException  if the digest algorithm is not
    * recognized by the available providers.
    */
   public MessageDigest getEntrustMessageDigestInstance()
      throws NoSuchAlgorithmException
   {
      // Same name resolution as getMessageDigestInstance; only the SecureUtils method called is
      // different.
      return SecureUtils.getEntrustMessageDigest(getJCAAlgName());
   }

   public SecretKeyFactory getSecretKeyFactoryInstance()
      throws NoSuchAlgorithmException
   {
      return SecureUtils.getSecretKeyFactory(getJCAKeyName());
   }

   public SecureRandom getSecureRandomInstance()
      throws NoSuchAlgorithmException
   {
      return SecureUtils.getSecureRandom(getJCAAlgName());
   }

   public Signature getSignatureInstance()
      throws NoSuchAlgorithmException
   {
      // The engine comes back uninitialized; initSignatureVerify or initSignatureSign then applies
      // this identifier's parameters and the key.
      return SecureUtils.getSignature(getJCAAlgName());
   }

   /**
    * Initializes signature algorithm verification with the specified public key,
    * and also initializes any ASN.1-encoded algorithm parameters. If this object's
    * algorithm or parameters do not match the requested public key, then an exception
    * will be thrown by the signature algorithm's implementation.
    *
    * @param sig  the signature algorithm engine to be initialized
    * @param pub  the verification public key
    *
    * @exception  InvalidAlgorithmParameterException if there are ASN.1-encoded
    * parameters in this Algorithm Identifer object, and the the signature algorithm
    * does not support algorithm parameters.
    * @exception  InvalidKeyException if intialization of the signature algorithm fails
    * for the given public key; thrown by the signature algorithm's initVerify()
    * method.
    */
   public void initSignatureVerify(Signature sig, PublicKey pub)
      throws InvalidAlgorithmParameterException, InvalidKeyException
   {
      // Parameters have to be set before initVerify, since some signature engines check the key
      // against parameters that are already set.
      setSignatureParameters(sig);
      sig.initVerify(pub);
   }

   /**
    * Initializes signature algorithm generation with the specified private key,
    * and possibly updates this object's ASN.1-encoded algorithm parameters with
    * any that were generated by the signature algorithm engine during intialization.
    * If this object's algorithm or parameters do not match the requested private
    * key, then an exception will be thrown by the signature algorithm's implementation.
    *
    * @param sig  the signature algorithm engine to be initialized
    * @param priv  the generation private key
    *
    * @exception  InvalidAlgorithmParameterException if there are ASN.1-encoded
    * parameters in this Algorithm Identifier object, and the the signature algorithm
    * does not support algorithm parameters; or if the signature algorithm's
    * generated AlgorithmParameters cannot be converted to their ASN.1 encoding.
    * @exception  InvalidKeyException if intialization of the signature algorithm fails
    * for the given private key; thrown by the signature algorithm's initSign()
    * method.
    */
   public void initSignatureSign(Signature sig, PrivateKey priv)
      throws InvalidAlgorithmParameterException, InvalidKeyException
   {
      // Applies any existing parameters first, so that engines such as RSA-PSS sign with the
      // parameters already in this identifier.
      setSignatureParameters(sig);

      // initSign may create or adjust parameters, which are read back right after.
      sig.initSign(priv);

      AlgorithmParameters algParams = null;

      try
      {
         // Engines that do not support getParameters throw UnsupportedOperationException, which is
         // treated the same as having no parameters.
         algParams = sig.getParameters();
      }
      catch (UnsupportedOperationException e)
      {
         algParams = null;
      }

      // When the engine reports no parameters, stale non-NULL parameters are cleared, but an
      // explicit ASN.1 NULL is kept, since that is a valid encoding for algorithms without
      // parameters.
      if (algParams == null)
      {
         if ((parameters != null) && !parameters.isA(ASN.NULL))
            setParameters(null);
      }
      else
      {
         try
         {
            // Stores the engine's parameters in their DER form so that the identifier written next
            // to the signature matches what was used to sign; on a constant, setParameters throws
            // and the catch below reports it as InvalidAlgorithmParameterException.
            setParameters(
               DerCoder.decode(algParams.getEncoded())
            );
         }
         catch (Exception e)
         {
            // Any failure, whether in getEncoded, DER decoding or setParameters, ends up as
            // InvalidAlgorithmParameterException with the cause's text.
            throw new InvalidAlgorithmParameterException("Unable to convert the parameters used by the signature algorithm to " +
                   "DER encoded ASN.1 format so that they can be stored back in the signature Algorithm Identifier: " +
                   e.toString()
               );
         }
      }
   }


   /**
    * Passes this algorithm identifier's parameters, if any, to the given
    * signature algorithm engine.
    */
   private void setSignatureParameters(Signature signature)
      throws InvalidAlgorithmParameterException
   {
      // Absent parameters and an ASN.1 NULL both mean nothing is passed to the engine, so the
      // signature argument is not even checked in that case.
      if ((parameters == null) || parameters.isA(ASN.NULL))
         return;

      // Reached only when there are parameters to apply.
      if (signature == null)
         throw new IllegalArgumentException("A signature algorithm instance is required (cannot be null)");

      try
      {
         // getAlgorithmParameterSpec can itself throw InvalidAlgorithmParameterException when no
         // registered class decodes the parameters, and that exception propagates from here
         // unchanged.
         signature.setParameter(getAlgorithmParameterSpec());
      }
      catch (UnsupportedOperationException e)
      {
         // An engine that rejects setParameter outright is reported with the OID name and the
         // engine's algorithm, so a mismatch between provider and parameters shows up clearly.
         throw new InvalidAlgorithmParameterException("Algorithm parameters are set in the Algorithm Identifier ('" +
                 algorithm.getName() + "'), but the signature algorithm implementation '" +
                 signature.getAlgorithm() + "' that was requested from the '" +
                 signature + "' JCA/JCE cryptographic service provider does not support algorithm parameters: " +
                 e.toString()
            );
      }
   }

   /**
    * Method getEntrustSignatureInstance
    *
    * @return  the new Entrust/JCA Signature instance referred to by this AlgorithmID
    * object.
    *
    * @exception  NoSuchAlgorithmException  if the signature algorithm is not
    * recognized by the available providers.
    */
   public Signature getEntrustSignatureInstance()
      throws NoSuchAlgorithmException
   {
      // Uses the algorithm name, like getSignatureInstance; only the SecureUtils method called is
      // different.
      return SecureUtils.getEntrustSignature(getJCAAlgName());
   }

   /**
    * Register an AlgorithmParameterSpec class with this algorithm identifier. The
    * specified class must implement iaik.asn1.ASN1Type and
    * java.security.spec.AlgorithmParameterSpec, and must be instantiable using
    * Class.newInstance().
    *
    * @param paramsSpecClass the new AlgorithmParameterSpec class to associate with this
    * Algorithm Identifier.
    *
    * @return false if paramsSpecClass is null, true otherwise
    *
    * @exception  IllegalArgumentException if paramsSpecClass does not implement
    * both ASN1Type and AlgorithmParameterSpec, or cannot be instantiated.
    */
   public boolean registerParameterSpec(Class paramsSpecClass)
   {
      // Null is not an error and returns false, while an invalid class throws
      // IllegalArgumentException.
      if (paramsSpecClass == null)
         return false;

      // getAlgorithmParameterSpec casts each instance to both ASN1Type and AlgorithmParameterSpec,
      // so both interfaces are checked here at registration instead of failing later.
      if (!ASN1Type.class.isAssignableFrom(paramsSpecClass))
         throw new IllegalArgumentException("'paramSpecClass' must implement the ASN1Type interface");

      if (!AlgorithmParameterSpec.class.isAssignableFrom(paramsSpecClass))
         throw new IllegalArgumentException("'paramSpecClass' must implement the AlgorithmParameterSpec interface");

      try
      {
         // A test instance is made and thrown away, which requires a public no-arg constructor;
         // getAlgorithmParameterSpec later calls Class.forName(...).newInstance() in the same way.
         paramsSpecClass.newInstance();
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException("'paramSpecClass' must be able to be instantiatied using Class.newInstance()");
      }

      String classname = paramsSpecClass.getName();

      String algOID;

      // Holding the table's lock across the scan and the put keeps two concurrent registrations
      // from picking the same index.
      synchronized (paramSpecClasses)
      {
         algOID = algorithm.getID();
         int index = 1;
         Object tmp;

         // Moves up from index 1 until it finds a free slot or the same class name; for example,
         // registering a new class for cast5MAC (which already has -1 and -2) stores it as "-3",
         // while registering MacParameterSpec again stops at -1 and changes nothing.
         while (true)
         {
            String key = algOID + "-" + index;

            tmp = paramSpecClasses.get(key);

            if (tmp == null)
            {
               // New classes always go at the end, so built-in specs are still tried before any
               // that callers add.
               paramSpecClasses.put(key, classname);
               break;
            }
            else
               if (tmp.equals(classname))
                  break;
            else
               index++;
         }
      }

      // Also returns true when the class was already registered, so the result does not tell you
      // whether anything was added.
      return true;
   }


   /**
    * Get an AlgorithmParameterSpec instance of the algorithm parameters ASN.1
    * implementation appropriate for this algorithm. Each registered
    * AlgorithmParameterSpec class is tried in turn until one decodes the parameters.
    *
    * @return the AlgorithmParameterSpec for this algorithm identifier
    * (could be null if this Algorithm Identifier does not contain AlgorithmParameters)
    *
    * @exception  InvalidAlgorithmParameterException if this Algorithm Identifier contains
    * AlgorithmParameters, but their format is not recognized as being any of the
    * ones that have been associated with this instance.
    */
   public AlgorithmParameterSpec getAlgorithmParameterSpec()
      throws InvalidAlgorithmParameterException
   {
      // Checks for NULL with instanceof, while other methods use isA(ASN.NULL); in both cases
      // absent or NULL parameters give null, and the engine is left unconfigured.
      if ((parameters == null) || (parameters instanceof NULL))
         return null;

      // Spec classes are tried in index order starting at 1, and the first gap in the numbering
      // ends the search.
      int specIndex = 1;
      String classname = null;
      AlgorithmParameterSpec params;

      while (true)
      {
         // Class names are stored as strings and only loaded here, so holder initialization never
         // loads every spec class.
         classname = (String)paramSpecClasses.get(algorithm.getID() + "-" + specIndex);

         if (classname == null)
            break;
         else
         {
            params = null;

            try
            {
               // A class that cannot be loaded or instantiated is a registration problem, not bad
               // input, so it throws an unchecked error instead of moving on to the next index.
               params = (AlgorithmParameterSpec)Class.forName(classname).newInstance();
            }
            catch (IllegalAccessException e)
            {
               throw new RuntimeException("Logic error: " + e.toString());
            }
            catch (InstantiationException e)
            {
               throw new RuntimeException("Logic error: " + e.toString());
            }
            catch (ClassNotFoundException e)
            {
               throw new RuntimeException("Logic error: " + e.toString());
            }

            // A CodingException means this spec does not recognize the encoding, and the loop
            // moves on to the next index; for ideaCBC, parameters that fail as a plain IV are then
            // tried as IDEAParameterSpec.
            try
            {
               ((ASN1Type)params).decode(parameters);

               // Returns the first spec that decodes without error, even when a later one would
               // also accept the same encoding.
               return params;
            }
            catch (CodingException e)
            {
            }
         }

         // Reached only after a decode attempt fails; a missing class name has already exited the
         // loop.
         specIndex++;
      }

      // Reached when this OID has no registered classes at all or when every registered class
      // rejected the parameters.
      throw new InvalidAlgorithmParameterException("Unknown algorithm-parameter format: Unable to convert the algorithm parameters to any of the registered AlgorithmParameterSpecs");
   }

}
