/*
 * Builds a JCA/JCE provider whose constructor fills its property table with service entries that
 * map algorithm names, aliases and dotted OID strings to implementation class names. The
 * constructor then copies X.509 certificate factory entries from other installed providers and
 * registers certificate extension classes with the IAIK extension registry. Loading the class runs
 * a one-time license check. On OS/390 and z/OS that check loads a license string reflectively,
 * verifies its embedded SHA-1 hash and RSA signature, and ends the JVM if either check fails. A
 * static helper fetches this provider's FIPS 186-2 SecureRandom by provider name, so an instance
 * must already be installed in java.security.Security before that helper is called.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.Version;
import com.solrator.toolkit.x509.extensions.EntrustVersInfo;
import com.solrator.toolkit.x509.extensions.InhibitAnyPolicy;
import com.solrator.toolkit.x509.extensions.KeyAttributes;
import com.solrator.toolkit.x509.extensions.OldAuthorityKeyIdentifier;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;
import com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints;
import com.solrator.toolkit.x509.extensions.OldIssuingDistributionPoint;
import com.solrator.toolkit.x509.extensions.PKCS12ExportPermission;

import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.CertificateIssuer;
import iaik.x509.extensions.HoldInstructionCode;
import iaik.x509.extensions.InvalidityDate;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

/** The <tt>Entrust</tt> class is the Entrust JCA/JCE Cryptographic Service <tt>Provider</tt>.
 */

public final class Entrust
extends Provider 
{
    //  Ensure that the license is checked when the class is loaded.
    static 
    {
       // Runs during class initialization, before any constructor or static method of this class
       // can run. Because checkLicense may call System.exit, merely touching this class can end
       // the JVM on the platforms that check.
       Entrust.checkLicense ();
    }
    // set once the license check has run
    private static boolean licenseChecked = false;

    /** Returns a FIPS 186-2 (SHA-1) SecureRandom from the Entrust provider. */
    public static SecureRandom getDefaultSecureRandomInstance()
                        throws SecurityException {
	// Called before the provider lookup, so any exception it throws propagates unchanged and no
	// SecureRandom is created.
	SecurityEngine.assertCryptoOperationsAllowed(); 
        try
        {
           // The lookup goes by the provider name "Entrust" given to the superclass constructor,
           // so it succeeds only after an instance has been added with Security.addProvider. The
           // algorithm name is the primary key registered in the constructor, not one of its
           // aliases.
           return (SecureRandom.getInstance( "FIPS186_2usingSHA1", "Entrust" ));
        }
        catch ( GeneralSecurityException noProvider )
        {
            // NoSuchAlgorithmException and NoSuchProviderException are both
            // GeneralSecurityException subclasses, so both arrive here. They are rethrown as the
            // unchecked java.lang.SecurityException, with only the original exception's toString
            // text kept in the message and no chained cause.
            throw new SecurityException ("The Entrust Cryptographic Service Provider (CSP) is required, but not found; Please ensure that Entrust CSP is installed: " + noProvider.toString());
        }
    }
   
    /** Constructor.
     */
    public Entrust () 
    {
        // The name passed here is what getInstance(..., "Entrust") calls and the name filter in
        // importProviderEntry compare against, so changing it breaks both.
        super ("Entrust", Version.VERSION_NUMBER, "Entrust JCA/JCE Cryptographic Service Provider");
       
        if (!Version.JAVA_14_API_AVAILABLE)
        {
            // do nothing
        }

        // Perform startup tasks before registering any services.
        Initializer.checkToolkitIntegrity ();
        
        //  MessageDigest Algorithms.
        put( "MessageDigest.MD5",         "com.solrator.toolkit.security.crypto.digest.MD5" );
        
        // SHAs
        put( "MessageDigest.SHA-1",                      "com.solrator.toolkit.security.crypto.digest.SHA1" );
        // An alias entry has the key "Alg.Alias.<type>.<alias>" and a value that must equal a
        // standard name registered as "<type>.<name>". The JCA follows the alias to that entry, so
        // this line makes "SHA1" resolve to the SHA-1 class above.
        put( "Alg.Alias.MessageDigest.SHA1",             "SHA-1" );
        put( "Alg.Alias.MessageDigest.SHA",              "SHA-1" );
        // Each SHA-2 digest is registered under its hyphenated standard name, with an unhyphenated
        // alias so that "SHA256" and "SHA-256" reach the same class.
        put( "MessageDigest.SHA-224",                       "com.solrator.toolkit.security.crypto.digest.SHA224" );
        put( "Alg.Alias.MessageDigest.SHA224",            "SHA-224" );
        put( "MessageDigest.SHA-256",                       "com.solrator.toolkit.security.crypto.digest.SHA256" );
        put( "Alg.Alias.MessageDigest.SHA256",            "SHA-256" );
        put( "MessageDigest.SHA-384",                       "com.solrator.toolkit.security.crypto.digest.SHA384" );
        put( "Alg.Alias.MessageDigest.SHA384",            "SHA-384" );
        put( "MessageDigest.SHA-512",                       "com.solrator.toolkit.security.crypto.digest.SHA512" );
        put( "Alg.Alias.MessageDigest.SHA512",            "SHA-512" );
        
        // The alias drops the hyphen in the same way as the SHA aliases above.
        put( "MessageDigest.RIPEMD-160",    "com.solrator.toolkit.security.crypto.digest.RipeMd160" );
        put( "Alg.Alias.MessageDigest.RIPEMD160",    "RIPEMD-160" );


        // These four digests have no aliases, so callers must use exactly these names to reach
        // them.
        put( "MessageDigest.SSL3-SHAMD5",   "com.solrator.toolkit.security.crypto.digest.Ssl3ShaMd5" );
        put( "MessageDigest.SHA1CAPI",               "com.solrator.toolkit.security.crypto.digest.Sha1Capi" );
        put( "MessageDigest.MD5CAPI",               "com.solrator.toolkit.security.crypto.digest.Md5Capi" );
        put( "MessageDigest.SSL3-SHAMD5CAPI",   "com.solrator.toolkit.security.crypto.digest.Ssl3ShaMd5Capi" );




        //  Signature Algorithms.
          put( "Signature.DSA",             "com.solrator.toolkit.security.provider.EntrustDSA" );
          // Every alias in this group, including the dotted OID strings, resolves to the same
          // EntrustDSA class. A caller holding only an algorithm identifier's OID can therefore
          // pass it straight to Signature.getInstance.
          put( "Alg.Alias.Signature.DSS",   "DSA" );
          put( "Alg.Alias.Signature.SHA/DSA",	        "DSA" );
          put( "Alg.Alias.Signature.SHA-1/DSA",	        "DSA" );
          put( "Alg.Alias.Signature.SHAwithDSA",  	"DSA" );
          put( "Alg.Alias.Signature.SHA1withDSA",  	"DSA" );
          put( "Alg.Alias.Signature.1.3.14.3.2.13",	"DSA" );
          put( "Alg.Alias.Signature.1.3.14.3.2.27",	"DSA" );
          put( "Alg.Alias.Signature.1.3.14.3.2.29",       "DSA" );
          put( "Alg.Alias.Signature.1.2.840.10040.4.3",     "DSA" );
          // "$Raw" is the binary name of a nested class, which is the form Class.forName needs
          // when the JCA instantiates the entry.
          put( "Signature.EntrustRawDSA",   "com.solrator.toolkit.security.provider.EntrustDSA$Raw" );
          // "RawDSA" resolves to "EntrustRawDSA", which is itself a primary entry, so the lookup
          // ends at EntrustDSA$Raw.
          put( "Alg.Alias.Signature.RawDSA",        "EntrustRawDSA" );

          // Each RSA signature family that follows uses the same alias pattern: a "With" spelling,
          // a "digest/RSA" form, the PKCS#1 name and the dotted OID.
          put( "Signature.MD2withRSA",                       "com.solrator.toolkit.security.crypto.signature.Md2RsaSignature" );
          put( "Alg.Alias.Signature.MD2WithRSA",                       "MD2withRSA" );
          put( "Alg.Alias.Signature.MD2/RSA",                          "MD2withRSA" );
          put( "Alg.Alias.Signature.md2WithRSAEncryption",             "MD2withRSA" );
          put( "Alg.Alias.Signature.1.2.840.113549.1.1.2",             "MD2withRSA" );

          put( "Signature.MD5withRSA",                       "com.solrator.toolkit.security.crypto.signature.Md5RsaSignature" );
          put( "Alg.Alias.Signature.MD5WithRSA",                       "MD5withRSA" );
          put( "Alg.Alias.Signature.MD5/RSA",                          "MD5withRSA" );
          put( "Alg.Alias.Signature.md5WithRSAEncryption",             "MD5withRSA" );
          put( "Alg.Alias.Signature.1.2.840.113549.1.1.4",             "MD5withRSA" );

          // SHA-1 with RSA has the most spellings, and each one lands on Sha1RsaSignature.
          put( "Signature.SHA1withRSA",                         "com.solrator.toolkit.security.crypto.signature.Sha1RsaSignature" );
          put( "Alg.Alias.Signature.SHA1WithRSA",                      "SHA1withRSA" );
          put( "Alg.Alias.Signature.SHAwithRSA",                       "SHA1withRSA" );
          put( "Alg.Alias.Signature.SHAWithRSA",                       "SHA1withRSA" );
          put( "Alg.Alias.Signature.SHA-1/RSA",                        "SHA1withRSA" );
          put( "Alg.Alias.Signature.SHA1/RSA",                        "SHA1withRSA" );          
          put( "Alg.Alias.Signature.SHA/RSA",                          "SHA1withRSA" );
          put( "Alg.Alias.Signature.sha1WithRSAEncryption",            "SHA1withRSA" );
          put( "Alg.Alias.Signature.1.2.840.113549.1.1.5",             "SHA1withRSA" );
          put( "Alg.Alias.Signature.1.3.14.3.2.29",                    "SHA1withRSA" );
          
          // SHA-224 with RSA uses the same alias pattern as the SHA-1 group above.
          put( "Signature.SHA224withRSA",                         "com.solrator.toolkit.security.crypto.signature.Sha224RsaSignature" );
          put( "Alg.Alias.Signature.SHA224WithRSA",              "SHA224withRSA" );
          put( "Alg.Alias.Signature.SHA-224/RSA",                   "SHA224withRSA" );
          put( "Alg.Alias.Signature.SHA224/RSA",                  	  "SHA224withRSA" );
          put( "Alg.Alias.Signature.sha224WithRSAEncryption",            "SHA224withRSA" );
          put( "Alg.Alias.Signature.1.2.840.113549.1.1.14",             "SHA224withRSA" );
          
          // SHA-256 with RSA uses the same alias pattern as the SHA-1 group above.
          put( "Signature.SHA256withRSA",                         "com.solrator.toolkit.security.crypto.signature.Sha256RsaSignature" );
          put( "Alg.Alias.Signature.SHA256WithRSA",              "SHA256withRSA" );
          put( "Alg.Alias.Signature.SHA-256/RSA",                   "SHA256withRSA" );
          put( "Alg.Alias.Signature.SHA256/RSA",    "SHA256withRSA" );
          put( "Alg.Alias.Signature.sha256WithRSAEncryption",            "SHA256withRSA" );
          put( "Alg.Alias.Signature.1.2.840.113549.1.1.11",             "SHA256withRSA" );
          
          // SHA-384 with RSA uses the same alias pattern as the SHA-1 group above.
          put( "Signature.SHA384withRSA",                         "com.solrator.toolkit.security.crypto.signature.Sha384RsaSignature" );
          put( "Alg.Alias.Signature.SHA384WithRSA",              "SHA384withRSA" );
          put( "Alg.Alias.Signature.SHA-384/RSA",                   "SHA384withRSA" );
          put( "Alg.Alias.Signature.SHA384/RSA",                  	  "SHA384withRSA" );
          put( "Alg.Alias.Signature.sha384WithRSAEncryption",            "SHA384withRSA" );
          put( "Alg.Alias.Signature.1.2.840.113549.1.1.12",             "SHA384withRSA" );
          
          // SHA-512 with RSA uses the same alias pattern as the SHA-1 group above.
          put( "Signature.SHA512withRSA",                         "com.solrator.toolkit.security.crypto.signature.Sha512RsaSignature" );
          put( "Alg.Alias.Signature.SHA512WithRSA",              "SHA512withRSA" );
          put( "Alg.Alias.Signature.SHA-512/RSA",                   "SHA512withRSA" );
          put( "Alg.Alias.Signature.SHA512/RSA",                  	  "SHA512withRSA" );
          put( "Alg.Alias.Signature.sha512WithRSAEncryption",            "SHA512withRSA" );
          put( "Alg.Alias.Signature.1.2.840.113549.1.1.13",             "SHA512withRSA" );

          // These two entries have no aliases, so they are reachable only by these exact names,
          // slash included.
          put( "Signature.SSL/RSA",          "com.solrator.toolkit.security.crypto.signature.SslRsaSignature" );
          put( "Signature.RAWSSL/RSA",       "com.solrator.toolkit.security.crypto.signature.RawSslRsaSignature" );
          // RSA-PSS over a digest of the message
          put( "Signature.RSA-PSS",          "com.solrator.toolkit.security.crypto.signature.RsaPssWithDigestSignature" );
          // These three names all reach the digest-based PSS class, not the RSA-PSS-NONE entry
          // below.
          put( "Alg.Alias.Signature.RSAPSS",                   "RSA-PSS" );
          put( "Alg.Alias.Signature.RSASSA-PSS",                   "RSA-PSS" );
          put( "Alg.Alias.Signature.1.2.840.113549.1.1.10",                   "RSA-PSS" );
          // RSA-PSS without a message digest
          put( "Signature.RSA-PSS-NONE",  "com.solrator.toolkit.security.crypto.signature.RsaPssWithNoneSignature" );
          // These aliases reach the PSS class that is registered without a message digest.
          put( "Alg.Alias.Signature.RSASSA-PSS-NONE",           "RSA-PSS-NONE" );
          put( "Alg.Alias.Signature.RawRSA-PSS",                "RSA-PSS-NONE" );

          // The plain names "ECDSA" and "ECDSS" are aliased to the SHA-1 variant, so a caller
          // asking for "ECDSA" without a digest gets EcdsaWithSha1Signature.
          put( "Signature.SHA1withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha1Signature" );
          put( "Alg.Alias.Signature.SHAwithECDSA",   "SHA1withECDSA" );
          put( "Alg.Alias.Signature.SHA/ECDSA",	        "SHA1withECDSA" );
          put( "Alg.Alias.Signature.SHA1/ECDSA",	        "SHA1withECDSA" );
          put( "Alg.Alias.Signature.SHA-1/ECDSA",	        "SHA1withECDSA" );
          put( "Alg.Alias.Signature.ECDSA",	        "SHA1withECDSA" );
          put( "Alg.Alias.Signature.ECDSS",  	"SHA1withECDSA" );
          put( "Alg.Alias.Signature.ecdsa-with-SHA1",  	"SHA1withECDSA" );
          put( "Alg.Alias.Signature.1.2.840.10045.4.1",	"SHA1withECDSA" );

          // Each SHA-2 ECDSA entry gets a slash form, a hyphenated slash form, an "ecdsa-with"
          // name and its dotted OID.
          put( "Signature.SHA224withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha224Signature" );
          put( "Alg.Alias.Signature.SHA224/ECDSA",	  		"SHA224withECDSA" );
          put( "Alg.Alias.Signature.SHA-224/ECDSA",	  		"SHA224withECDSA" );
          put( "Alg.Alias.Signature.ecdsa-with-Sha224","SHA224withECDSA" );
          put( "Alg.Alias.Signature.1.2.840.10045.4.3.1",	"SHA224withECDSA" );

          put( "Signature.SHA256withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha256Signature" );
          put( "Alg.Alias.Signature.SHA256/ECDSA",	  		"SHA256withECDSA" );
          put( "Alg.Alias.Signature.SHA-256/ECDSA",	  	"SHA256withECDSA" );
          put( "Alg.Alias.Signature.ecdsa-with-Sha256","SHA256withECDSA" );
          put( "Alg.Alias.Signature.1.2.840.10045.4.3.2",	"SHA256withECDSA" );

          put( "Signature.SHA384withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha384Signature" );
          put( "Alg.Alias.Signature.SHA384/ECDSA",	  		"SHA384withECDSA" );
          put( "Alg.Alias.Signature.SHA-384/ECDSA",	  	"SHA384withECDSA" );
          put( "Alg.Alias.Signature.ecdsa-with-Sha384","SHA384withECDSA" );
          put( "Alg.Alias.Signature.1.2.840.10045.4.3.3",	"SHA384withECDSA" );

          put( "Signature.SHA512withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha512Signature" );
          put( "Alg.Alias.Signature.SHA512/ECDSA",	  		"SHA512withECDSA" );
          put( "Alg.Alias.Signature.SHA-512/ECDSA",	  	"SHA512withECDSA" );
          put( "Alg.Alias.Signature.ecdsa-with-Sha512","SHA512withECDSA" );
          put( "Alg.Alias.Signature.1.2.840.10045.4.3.4",	"SHA512withECDSA" );

          // The raw ECDSA names, including "EntrustRawECDSA", resolve to the digest-less class
          // rather than any of the SHA variants.
          put( "Signature.NONEwithECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithNoneSignature" );
          put( "Alg.Alias.Signature.NONE/ECDSA",	        "NONEwithECDSA" );
          put( "Alg.Alias.Signature.RawECDSA",        "NONEwithECDSA" );
          put( "Alg.Alias.Signature.EntrustRawECDSA",   "NONEwithECDSA" );
          //  Cipher Algorithms.
          put( "Cipher.AES",	"com.solrator.toolkit.security.crypto.cipher.AesCipher" );
          put( "Cipher.Rijndael",		"iaik.security.cipher.Rijndael" );
          // CAST5 and CAST alias to CAST128. Cast3 is a separate primary entry with its own
          // upper-case alias.
          put( "Cipher.CAST128",     "com.solrator.toolkit.security.crypto.cipher.Cast128Cipher" );
          put( "Alg.Alias.Cipher.CAST5",         "CAST128" );
          put( "Alg.Alias.Cipher.CAST",          "CAST128" );
          put( "Cipher.Cast3",     "com.solrator.toolkit.security.crypto.cipher.Cast3" );
          put( "Alg.Alias.Cipher.CAST3",          "Cast3" );

          // "DES-CBC" aliases the whole DES cipher, so the mode in the name is not used to pick a
          // different class.
          put( "Cipher.DES",        "com.solrator.toolkit.security.crypto.cipher.DesCipher" );
          put( "Alg.Alias.Cipher.DEA",           "DES" );
          put( "Alg.Alias.Cipher.DES-CBC",       "DES" );

          // All six aliases, including the CBC-suffixed ones, reach TripleDesCipher.
          put( "Cipher.DESede",     "com.solrator.toolkit.security.crypto.cipher.TripleDesCipher" );
          put( "Alg.Alias.Cipher.TripleDES",     "DESede" );
          put( "Alg.Alias.Cipher.3DES",          "DESede" );
          put( "Alg.Alias.Cipher.TDEA",	         "DESede" );
          put( "Alg.Alias.Cipher.DESEDE",        "DESede" );
          put( "Alg.Alias.Cipher.DES-EDE3",         "DESede" );
          put( "Alg.Alias.Cipher.DES-EDE3-CBC",     "DESede" );

          // IDEA has no cipher aliases.
          put( "Cipher.IDEA",       "com.solrator.toolkit.security.crypto.cipher.IdeaCipher" );

          // PBE ciphers.
          put( "Cipher.PbeWithMD5AndDES_CBC", "iaik.security.cipher.PbeWithMD5AndDES_CBC" );
          // The alias lets the common JCE spelling reach the IAIK class registered under the
          // underscore name.
          put( "Alg.Alias.Cipher.PBEWithMD5AndDES", "PbeWithMD5AndDES_CBC" );
          put( "Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC",   "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC" );
          put( "Cipher.PbeWithSHAAnd40BitRC2_CBC", "iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC" );

          // RC2-CBC reaches the same IAIK RC2 class.
          put( "Cipher.RC2",	  "iaik.security.cipher.RC2" );
          put( "Alg.Alias.Cipher.RC2-CBC",	  "RC2" );

          // Rijndael-256 is a separate IAIK cipher class, while the KeyGenerator table below
          // aliases this name to the Rijndael generator.
          put( "Cipher.Rijndael-256",	"iaik.security.cipher.Rijndael256" );
          
          put( "Cipher.RC4",	  "iaik.security.cipher.RC4" );

          // Cipher.getInstance tries the full transformation string as a name before splitting it.
          // These aliases let the listed mode and padding strings reach this RSA class directly.
          put( "Cipher.RSA", "com.solrator.toolkit.security.crypto.rsa.RSA" );
          put( "Alg.Alias.Cipher.RSA/ECB/PKCS1Padding",           "RSA" );
          put( "Alg.Alias.Cipher.RSA//PKCS1Padding",           "RSA" );
          put( "Alg.Alias.Cipher.RSA/ECB",           "RSA" );

          // Block type 1 and block type 2 padding are separate nested classes. The "/1" and "/2"
          // suffixes are part of the registered name, not a JCA mode field.
          put( "Cipher.RSA/1", "com.solrator.toolkit.security.crypto.rsa.RSA$PaddingBlockType1" );
          put( "Alg.Alias.Cipher.RSA/1/PKCS1Padding",           "RSA/1" );

          put( "Cipher.RSA/2", "com.solrator.toolkit.security.crypto.rsa.RSA$PaddingBlockType2" );
          put( "Alg.Alias.Cipher.RSA/2/PKCS1Padding",           "RSA/2" );
          // OAEP padding is a third nested class, reachable through its own name and one alias.
          put( "Cipher.RSA/OAEP", "com.solrator.toolkit.security.crypto.rsa.RSA$PaddingBlockTypeOAEP" );
          put( "Alg.Alias.Cipher.RSA/OAEP/PKCS1Padding",           "RSA/OAEP" );

          // The upper-case alias reaches the same ElGamal cipher class.
          put( "Cipher.ElGamal",		        "com.solrator.toolkit.security.crypto.elgamal.ElGamalCipher" );
          put( "Alg.Alias.Cipher.ELGAMAL",	        "ElGamal" );

          // The key wrap cipher is reachable under two capitalisations.
          put( "Cipher.AesKeyWrap",	"com.solrator.toolkit.security.crypto.cipher.AesKeyWrap" );
          put( "Alg.Alias.Cipher.AESKeyWrap",	"AesKeyWrap" );

          // The name and OID for each AES key size map to this one entry. The name a caller uses
          // therefore does not tell the cipher which key size was requested.
          put( "Alg.Alias.Cipher.id_aes128_wrap",	"AesKeyWrap");
          put( "Alg.Alias.Cipher.2.16.840.1.101.3.4.1.5",	"AesKeyWrap");

          put( "Alg.Alias.Cipher.id_aes192_wrap",	"AesKeyWrap" );
          put( "Alg.Alias.Cipher.2.16.840.1.101.3.4.1.25",	"AesKeyWrap" );

          put( "Alg.Alias.Cipher.id_aes256_wrap",	"AesKeyWrap" );
          put( "Alg.Alias.Cipher.2.16.840.1.101.3.4.1.45",	"AesKeyWrap" );

          //  Mac Algorithms.

          put( "Mac.CAST128Mac",                "com.solrator.toolkit.security.crypto.mac.CAST128Mac" );
          put( "Alg.Alias.Mac.CAST128-MAC",        "CAST128Mac" );
          put( "Alg.Alias.Mac.CAST128",            "CAST128Mac" );
          put( "Alg.Alias.Mac.CAST5Mac",                "CAST128Mac" );
          put( "Alg.Alias.Mac.CAST5-MAC",        "CAST128Mac" );
          put( "Alg.Alias.Mac.CAST5",            "CAST128Mac" );
          put( "Alg.Alias.Mac.CASTMac",                "CAST128Mac" );
          put( "Alg.Alias.Mac.CAST-MAC",        "CAST128Mac" );
          put( "Alg.Alias.Mac.CAST",            "CAST128Mac" );

          // The bare name "DES" under Mac reaches the DES MAC, separate from the DES cipher.
          put( "Mac.DESMac",                  "com.solrator.toolkit.security.crypto.mac.DESMac" );
          put( "Alg.Alias.Mac.DES-MAC",          "DESMac" );
          put( "Alg.Alias.Mac.DES",              "DESMac" );

          // All three spellings, each with its "-MAC" and bare variants, reach the Triple-DES MAC
          // class.
          put( "Mac.DESedeMac",               "com.solrator.toolkit.security.crypto.mac.TripleDESMac" );
          put( "Alg.Alias.Mac.DESede-MAC",       "DESedeMac" );
          put( "Alg.Alias.Mac.DESede",           "DESedeMac" );
          put( "Alg.Alias.Mac.3DESMac",          "DESedeMac" );
          put( "Alg.Alias.Mac.3DES-MAC",         "DESedeMac" );
          put( "Alg.Alias.Mac.3DES",             "DESedeMac" );
          put( "Alg.Alias.Mac.TripleDESMac",          "DESedeMac" );
          put( "Alg.Alias.Mac.TripleDES-MAC",         "DESedeMac" );
          put( "Alg.Alias.Mac.TripleDES",             "DESedeMac" );

          // The bare name "IDEA" under Mac reaches the IDEA MAC.
          put( "Mac.IDEAMac",                 "com.solrator.toolkit.security.crypto.mac.IDEAMac" );
          put( "Alg.Alias.Mac.IDEA-MAC",         "IDEAMac" );
          put( "Alg.Alias.Mac.IDEA",             "IDEAMac" );

          // Each HMAC group registers a slash form, a joined form, a hyphen form, the
          // implementation class's simple name and a dotted OID.
          put( "Mac.HmacMD5",                 "com.solrator.toolkit.security.crypto.mac.Md5HMac" );
          put( "Alg.Alias.Mac.HMAC/MD5",         "HmacMD5" );
          put( "Alg.Alias.Mac.HMACMD5",          "HmacMD5" );
          put( "Alg.Alias.Mac.HMAC-MD5",         "HmacMD5" );
          put( "Alg.Alias.Mac.Md5HMac",      "HmacMD5" );
          // OIDs
          put( "Alg.Alias.Mac.1.2.840.113549.2.6",     "HmacMD5" );

          // SHA-1 HMAC also accepts "SHA" without the "1" in each of its spellings.
          put( "Mac.HmacSHA1", 		       "com.solrator.toolkit.security.crypto.mac.Sha1HMac" );
          put( "Alg.Alias.Mac.HMAC/SHA1",        "HmacSHA1" );
          put( "Alg.Alias.Mac.HMACSHA1",  	 "HmacSHA1" );
          put( "Alg.Alias.Mac.HMAC-SHA1",        "HmacSHA1" );
          put( "Alg.Alias.Mac.HmacSHA",        "HmacSHA1" );
          put( "Alg.Alias.Mac.HMAC/SHA",        "HmacSHA1" );
          put( "Alg.Alias.Mac.HMACSHA",  	 "HmacSHA1" );
          put( "Alg.Alias.Mac.HMAC-SHA",        "HmacSHA1" );
          put( "Alg.Alias.Mac.Sha1HMac",      "HmacSHA1" );
          // OIDs
          put( "Alg.Alias.Mac.1.2.840.113549.2.7",     "HmacSHA1" );

          // SHA-224 HMAC follows the same alias pattern as HmacMD5.
          put( "Mac.HmacSHA224", 		       "com.solrator.toolkit.security.crypto.mac.Sha224HMac" );
          put( "Alg.Alias.Mac.HMAC/SHA224",        "HmacSHA224" );
          put( "Alg.Alias.Mac.HMACSHA224", 	 "HmacSHA224" );
          put( "Alg.Alias.Mac.HMAC-SHA224",        "HmacSHA224" );
          put( "Alg.Alias.Mac.Sha224HMac",      "HmacSHA224" );
          // OIDs
          put( "Alg.Alias.Mac.1.2.840.113549.2.8",     "HmacSHA224" );

          // SHA-256 HMAC follows the same alias pattern as HmacMD5.
          put( "Mac.HmacSHA256", 		       "com.solrator.toolkit.security.crypto.mac.Sha256HMac" );
          put( "Alg.Alias.Mac.HMAC/SHA256",        "HmacSHA256" );
          put( "Alg.Alias.Mac.HMACSHA256",  	 "HmacSHA256" );
          put( "Alg.Alias.Mac.HMAC-SHA256",        "HmacSHA256" );
          put( "Alg.Alias.Mac.Sha256HMac",      "HmacSHA256" );
          // OIDs
          put( "Alg.Alias.Mac.1.2.840.113549.2.9",     "HmacSHA256" );

          // SHA-384 HMAC follows the same alias pattern as HmacMD5.
          put( "Mac.HmacSHA384", 		       "com.solrator.toolkit.security.crypto.mac.Sha384HMac" );
          put( "Alg.Alias.Mac.HMAC/SHA384",        "HmacSHA384" );
          put( "Alg.Alias.Mac.HMACSHA384",  	 "HmacSHA384" );
          put( "Alg.Alias.Mac.HMAC-SHA384",        "HmacSHA384" );
          put( "Alg.Alias.Mac.Sha384HMac",      "HmacSHA384" );
          // OIDs
          put( "Alg.Alias.Mac.1.2.840.113549.2.10",     "HmacSHA384" );

          // SHA-512 HMAC follows the same alias pattern as HmacMD5.
          put( "Mac.HmacSHA512", 		       "com.solrator.toolkit.security.crypto.mac.Sha512HMac" );
          put( "Alg.Alias.Mac.HMAC/SHA512",        "HmacSHA512" );
          put( "Alg.Alias.Mac.HMACSHA512",  	 "HmacSHA512" );
          put( "Alg.Alias.Mac.HMAC-SHA512",        "HmacSHA512" );
          put( "Alg.Alias.Mac.Sha512HMac",      "HmacSHA512" );
          // OIDs
          put( "Alg.Alias.Mac.1.2.840.113549.2.11",     "HmacSHA512" );
          
          // AES CMAC has one hyphenated alias.
          put( "Mac.AESCMac",                   "com.solrator.toolkit.security.crypto.mac.AESCMac" );
          put( "Alg.Alias.Mac.AES-CMAC",           "AESCMac" );

          // The Triple-DES CMAC reuses the DES spellings from the Triple-DES MAC group with a CMAC
          // suffix.
          put( "Mac.DESedeCMac",                "com.solrator.toolkit.security.crypto.mac.TripleDESCMac" );
          put( "Alg.Alias.Mac.DESede-CMAC",        "DESedeCMac" );
          put( "Alg.Alias.Mac.TripleDESCMac",           "DESedeCMac" );
          put( "Alg.Alias.Mac.TripleDES-CMAC",          "DESedeCMac" );
          put( "Alg.Alias.Mac.3DESCMac",                "DESedeCMac" );
          put( "Alg.Alias.Mac.3DES-CMAC",               "DESedeCMac" );
          
          //  Random Number Algorithms.
          put( "SecureRandom.FIPS186_2usingSHA1",          "com.solrator.toolkit.security.crypto.random.FIPS186_2usingSHA1" );
          // Requests for "FIPS186_2" reach the SHA-1 generator registered above.
          put( "Alg.Alias.SecureRandom.FIPS186_2",        "FIPS186_2usingSHA1" );
          // "X917" and "X9_31" both resolve to the DESede-based generator, not the AES one below.
          put( "SecureRandom.X9_31usingDESede",               "com.solrator.toolkit.security.crypto.random.X9_31using3DES" );
          put( "Alg.Alias.SecureRandom.X9_31using3DES",       "X9_31usingDESede" );
          put( "Alg.Alias.SecureRandom.X9_31",                "X9_31usingDESede" );
          put( "Alg.Alias.SecureRandom.X917",                "X9_31usingDESede" );
          // "ANSI" resolves to the AES-256 variant, while "X9_31" above resolves to DESede.
          put( "SecureRandom.X9_31usingAES256",               "com.solrator.toolkit.security.crypto.random.X9_31usingAES256" );
          put( "Alg.Alias.SecureRandom.X9_31usingAES",      "X9_31usingAES256" );
          put( "Alg.Alias.SecureRandom.ANSI",                "X9_31usingAES256" );


          //  Key Agreement (Roaming) Algorithms.
          put( "KeyAgreement.SPEKE",        "com.solrator.toolkit.roaming.speke.SPEKEKeyAgreement" );

          
          //  Key Generators (Symmetric Ciphers).
          put( "KeyGenerator.AES",         "iaik.security.cipher.AESKeyGenerator" );
          put( "KeyGenerator.CAST128",         "iaik.security.cipher.CAST128KeyGenerator" );
          put( "Alg.Alias.KeyGenerator.CAST5",        "CAST128" );
          put( "Alg.Alias.KeyGenerator.CAST",         "CAST128" );
          put( "KeyGenerator.Cast3",         "com.solrator.toolkit.security.crypto.cipher.Cast3KeyGenerator" );
          put( "Alg.Alias.KeyGenerator.CAST3",        "Cast3" );
          
          // DES and DESede key generators use the same base names as the cipher entries, so the
          // same name works for KeyGenerator and Cipher.
          put( "KeyGenerator.DES",         "iaik.security.cipher.DESKeyGenerator" );
          put( "Alg.Alias.KeyGenerator.DEA",         "DES" );
          put( "KeyGenerator.DESede",      "iaik.security.cipher.TripleDESKeyGenerator" );
          put( "Alg.Alias.KeyGenerator.TripleDES",      "DESede" );
          put( "Alg.Alias.KeyGenerator.3DES",      "DESede" );
          put( "Alg.Alias.KeyGenerator.TDEA",      "DESede" );
          put( "Alg.Alias.KeyGenerator.DESEDE",      "DESede" );
          put( "KeyGenerator.IDEA",        "iaik.security.cipher.IDEAKeyGenerator" );
          put( "KeyGenerator.RC2",         "iaik.security.cipher.RC2KeyGenerator" );
          put( "KeyGenerator.RC4",         "iaik.security.cipher.RC4KeyGenerator" );
          put( "KeyGenerator.Rijndael",        "iaik.security.cipher.RijndaelKeyGenerator" );
          // Rijndael-256 key requests are served by the plain Rijndael generator.
          put( "Alg.Alias.KeyGenerator.Rijndael-256",        "Rijndael");
          
          // The HMAC key generator aliases repeat the Mac aliases name for name. Any name accepted
          // by Mac.getInstance above therefore also works with KeyGenerator.getInstance.
          put( "KeyGenerator.HmacMD5",     "com.solrator.toolkit.security.crypto.key.Md5HMacKeyGenerator" );
          put( "Alg.Alias.KeyGenerator.HMAC/MD5",        "HmacMD5" );
          put( "Alg.Alias.KeyGenerator.HMACMD5",    "HmacMD5" );
          put( "Alg.Alias.KeyGenerator.HMAC-MD5",        "HmacMD5" );
          put( "Alg.Alias.KeyGenerator.Md5HMac",        "HmacMD5" );
          // OIDs
          put( "Alg.Alias.KeyGenerator.1.2.840.113549.2.6",        "HmacMD5" );

          // SHA-1 HMAC keys also accept the "SHA" spellings, matching the Mac table.
          put( "KeyGenerator.HmacSHA1",     "com.solrator.toolkit.security.crypto.key.Sha1HMacKeyGenerator" );
          put( "Alg.Alias.KeyGenerator.HMAC/SHA1",        "HmacSHA1" );
          put( "Alg.Alias.KeyGenerator.HMACSHA1",    "HmacSHA1" );
          put( "Alg.Alias.KeyGenerator.HMAC-SHA1",        "HmacSHA1" );
          put( "Alg.Alias.KeyGenerator.HmacSHA",        "HmacSHA1" );
          put( "Alg.Alias.KeyGenerator.HMAC/SHA",        "HmacSHA1" );
          put( "Alg.Alias.KeyGenerator.HMACSHA",    "HmacSHA1" );
          put( "Alg.Alias.KeyGenerator.HMAC-SHA",        "HmacSHA1" );
          put( "Alg.Alias.KeyGenerator.Sha1HMac",        "HmacSHA1" );
          // OIDs
          put( "Alg.Alias.KeyGenerator.1.2.840.113549.2.7",        "HmacSHA1" );

          // SHA-224 HMAC key generation uses the same aliases as its Mac entry.
          put( "KeyGenerator.HmacSHA224",     "com.solrator.toolkit.security.crypto.key.Sha224HMacKeyGenerator" );
          put( "Alg.Alias.KeyGenerator.HMAC/SHA224",        "HmacSHA224" );
          put( "Alg.Alias.KeyGenerator.HMACSHA224",    "HmacSHA224" );
          put( "Alg.Alias.KeyGenerator.HMAC-SHA224",        "HmacSHA224" );
          put( "Alg.Alias.KeyGenerator.Sha224HMac",        "HmacSHA224" );
          // OIDs
          put( "Alg.Alias.KeyGenerator.1.2.840.113549.2.8",        "HmacSHA224" );
          
          // SHA-256 HMAC key generation uses the same aliases as its Mac entry.
          put( "KeyGenerator.HmacSHA256",     "com.solrator.toolkit.security.crypto.key.Sha256HMacKeyGenerator" );
          put( "Alg.Alias.KeyGenerator.HMAC/SHA256",        "HmacSHA256" );
          put( "Alg.Alias.KeyGenerator.HMACSHA256",    "HmacSHA256" );
          put( "Alg.Alias.KeyGenerator.HMAC-SHA256",        "HmacSHA256" );
          put( "Alg.Alias.KeyGenerator.Sha256HMac",        "HmacSHA256" );
          // OIDs
          put( "Alg.Alias.KeyGenerator.1.2.840.113549.2.9",        "HmacSHA256" );
          
          // SHA-384 HMAC key generation uses the same aliases as its Mac entry.
          put( "KeyGenerator.HmacSHA384",     "com.solrator.toolkit.security.crypto.key.Sha384HMacKeyGenerator" );
          put( "Alg.Alias.KeyGenerator.HMAC/SHA384",        "HmacSHA384" );
          put( "Alg.Alias.KeyGenerator.HMACSHA384",    "HmacSHA384" );
          put( "Alg.Alias.KeyGenerator.HMAC-SHA384",        "HmacSHA384" );
          put( "Alg.Alias.KeyGenerator.Sha384HMac",        "HmacSHA384" );
          // OIDs
          put( "Alg.Alias.KeyGenerator.1.2.840.113549.2.10",        "HmacSHA384" );
          
          // SHA-512 HMAC key generation uses the same aliases as its Mac entry.
          put( "KeyGenerator.HmacSHA512",     "com.solrator.toolkit.security.crypto.key.Sha512HMacKeyGenerator" );
          put( "Alg.Alias.KeyGenerator.HMAC/SHA512",        "HmacSHA512" );
          put( "Alg.Alias.KeyGenerator.HMACSHA512",    "HmacSHA512" );
          put( "Alg.Alias.KeyGenerator.HMAC-SHA512",        "HmacSHA512" );
          put( "Alg.Alias.KeyGenerator.Sha512HMac",        "HmacSHA512" );
          // OIDs
          put( "Alg.Alias.KeyGenerator.1.2.840.113549.2.11",        "HmacSHA512" );

          //  Key Pair Generators (Asymmetric Key Algorithms).
          put( "KeyPairGenerator.RSA",      "com.solrator.toolkit.security.provider.RSAKeyPairGenerator" );
          put( "KeyPairGenerator.DSA",      "iaik.security.dsa.DSAKeyPairGenerator" );
          // Two dotted OIDs resolve to the DSA key pair generator.
          put( "Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1",      "DSA" );
          put( "Alg.Alias.KeyPairGenerator.1.3.14.3.2.12",	    "DSA" );
          // The name ECDSA and the EC OID both resolve to EcKeyPairGenerator.
          put( "KeyPairGenerator.EC",       "com.solrator.toolkit.security.crypto.ec.EcKeyPairGenerator" );
          put( "Alg.Alias.KeyPairGenerator.ECDSA",	   "EC" );
          // OIDs
          put( "Alg.Alias.KeyPairGenerator.1.2.840.10045.2.1",   "EC" );
          // SPEKE key pairs come from the toolkit's roaming package.
          put( "KeyPairGenerator.SPEKE",    "com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator" );

          // ElGamal key pair requests, in both capitalisations, are served by the IAIK DH
          // generator.
          put( "KeyPairGenerator.DH", 		"iaik.security.dh.DHKeyPairGenerator" );
          put( "Alg.Alias.KeyPairGenerator.DiffieHellman",        "DH" );
          put( "Alg.Alias.KeyPairGenerator.ElGamal",    "DH" );
          put( "Alg.Alias.KeyPairGenerator.ELGAMAL",    "DH" );


          //  Key Factories.
          put( "KeyFactory.RSA",             "iaik.security.rsa.RSAKeyFactory" );
          put( "KeyFactory.DSA",             "iaik.security.dsa.DSAKeyFactory" );
          // These are the same two DSA OIDs registered for the key pair generator.
          put( "Alg.Alias.KeyFactory.1.3.14.3.2.12",	    "DSA" );
          put( "Alg.Alias.KeyFactory.1.2.840.10040.4.1",    "DSA" );
          // ECDSA and the EC OID alias to EcKeyFactory, matching the key pair generator aliases.
          put( "KeyFactory.EC",       "com.solrator.toolkit.security.crypto.ec.EcKeyFactory" );
          put( "Alg.Alias.KeyFactory.ECDSA",          "EC" );
          // OIDs
          put( "Alg.Alias.KeyFactory.1.2.840.10045.2.1",   "EC" );
          // As with the generators, ElGamal key specs are handled by the DH key factory.
          put( "KeyFactory.DH", 	     "iaik.security.dh.DHKeyFactory" );
          put( "Alg.Alias.KeyFactory.DiffieHellman",            "DH" );
          put( "Alg.Alias.KeyFactory.ElGamal",      "DH" );
          put( "Alg.Alias.KeyFactory.ELGAMAL",      "DH" );

          // Algorithm Parameters.
          put( "AlgorithmParameters.IV",        "iaik.security.cipher.IvParameters" );
          put( "Alg.Alias.AlgorithmParameters.AES", "IV" );
          put( "Alg.Alias.AlgorithmParameters.DES", "IV" );
          put( "Alg.Alias.AlgorithmParameters.DEA",	    "IV" );
          put( "Alg.Alias.AlgorithmParameters.DESede", "IV" );
          put( "Alg.Alias.AlgorithmParameters.TripleDES", "IV" );
          put( "Alg.Alias.AlgorithmParameters.3DES","IV" );
          put( "Alg.Alias.AlgorithmParameters.TDEA","IV" );
          put( "Alg.Alias.AlgorithmParameters.DESEDE", "IV" );
          put( "Alg.Alias.AlgorithmParameters.Rijndael", "IV" );
          put( "Alg.Alias.AlgorithmParameters.Rijndael-256", "IV" );

          // CAST128 parameters accept three alias spellings, including the mixed-case "Cast5".
          put( "AlgorithmParameters.CAST128",  		"iaik.security.cipher.CAST128Parameters" );
          put( "Alg.Alias.AlgorithmParameters.CAST5",     "CAST128" );
          put( "Alg.Alias.AlgorithmParameters.Cast5",     "CAST128" );
          put( "Alg.Alias.AlgorithmParameters.CAST",      "CAST128" );
          // Cast3 parameters come from a toolkit class and have one upper-case alias.
          put( "AlgorithmParameters.Cast3",  		"com.solrator.toolkit.security.crypto.cipher.Cast3Parameters" );
          put( "Alg.Alias.AlgorithmParameters.CAST3",          "Cast3" );
          // IDEA and RC2 parameters have no aliases.
          put( "AlgorithmParameters.IDEA",  		"com.solrator.toolkit.security.provider.IDEAParameters" );
          put( "AlgorithmParameters.RC2",  			"iaik.security.cipher.RC2Parameters" );
	  
          // Key wrap, PSS and EC parameters each get one alias; EC also answers to its dotted OID.
          put( "AlgorithmParameters.AesKeyWrap",  		"com.solrator.toolkit.security.crypto.params.AesKeyWrapParameters" );
          put( "Alg.Alias.AlgorithmParameters.AESKeyWrap",  	"AesKeyWrap" );
          // The RSA-PSS parameters entry uses the same name as the RSA-PSS signature entry.
          put("AlgorithmParameters.RSA-PSS","com.solrator.toolkit.security.crypto.rsa.RsaPssParameters");
          put("Alg.Alias.AlgorithmParameters.RSAPSS","RSA-PSS");
          // EC parameters answer to ECDSA and the EC OID, like the EC key factory.
          put("AlgorithmParameters.EC", "com.solrator.toolkit.security.crypto.ec.EcAlgorithmParameters");
          put("Alg.Alias.AlgorithmParameters.ECDSA","EC");
	  // OIDs
          put("Alg.Alias.AlgorithmParameters.1.2.840.10045.2.1","EC");
          
          // for credentials
          put("KeyStore.Entrust", "com.solrator.toolkit.credentials.EntrustKeyStoreSpi");
          
          // Card Verifiable (CV) certificate factory
          put("CertificateFactory.CV", "com.solrator.toolkit.eac.keystore.CvCertificateFactorySpi");
          // Card Verifiable (CV) certificate request factory
          put("CertificateFactory.CVCertRequest", "com.solrator.toolkit.eac.keystore.CvCertificateRequestFactorySpi");
          // Card Verifiable (CV) data wrapper factory
          put("CertificateFactory.CVDataWrapper", "com.solrator.toolkit.eac.keystore.CvCertificateWrapperFactorySpi");
          // Take over the X.509 certificate factory entries of other installed providers.
          importProviderEntry( "CertificateFactory.X.509" );
          // Each of the four X.509 names is copied separately, so one can come from a different
          // provider than another, and a name with no foreign provider is simply left out.
          importProviderEntry( "Alg.Alias.CertificateFactory.X.509" );
          importProviderEntry( "CertificateFactory.X509" );
          importProviderEntry( "Alg.Alias.CertificateFactory.X509" );

       // Make sure the IAIK classes are loaded.
       Util.loadClass( "iaik.asn1.ASN1", true );  
       // Both classes are loaded here, ahead of the extension registration below.
       Util.loadClass( "iaik.asn1.structures.AlgorithmID", true );

       // Register the X.509 extension implementations.
       Util.loadClass( "iaik.x509.X509Extensions", true );
       // Each call binds an extension OID to its implementation class in IAIK's X509Extensions
       // registry. From then on, certificates and CRLs parsed with that library build these
       // classes for matching extensions.
       X509Extensions.register(CertificateIssuer.oid, CertificateIssuer.class);
       X509Extensions.register(HoldInstructionCode.oid, HoldInstructionCode.class);
       X509Extensions.register(InvalidityDate.oid, InvalidityDate.class);
       X509Extensions.register(IssuingDistributionPoint.oid, IssuingDistributionPoint.class);
       // The remaining registrations add the toolkit's own extension classes from
       // com.solrator.toolkit.x509.extensions.
       X509Extensions.register(EntrustVersInfo.oid, EntrustVersInfo.class);
       X509Extensions.register(KeyAttributes.oid, KeyAttributes.class);
       X509Extensions.register(OldAuthorityKeyIdentifier.oid, OldAuthorityKeyIdentifier.class);
       X509Extensions.register(OldBasicConstraints.oid, OldBasicConstraints.class);
       X509Extensions.register(OldCRLDistributionPoints.oid, OldCRLDistributionPoints.class);
       X509Extensions.register(OldIssuingDistributionPoint.oid, OldIssuingDistributionPoint.class);
       X509Extensions.register(PKCS12ExportPermission.oid, PKCS12ExportPermission.class);
       X509Extensions.register(InhibitAnyPolicy.oid, InhibitAnyPolicy.class);
    }

    /**
     * The first call sets the flag before doing any work, so later calls return at once.
     * Verification runs only when os.name equals "OS/390" or "Z/OS" ignoring case.
     */
    final static void checkLicense ()
    {
       if (licenseChecked) {
           return;
       } else {
           licenseChecked = true;
       }
       // License validation is only done on OS/390 and z/OS.
       String platformName = System.getProperty("os.name","UNIX");
       // The property default "UNIX" stands in when os.name is unset; it never matches, so the
       // check is skipped.
       if (platformName.equalsIgnoreCase("OS/390") || platformName.equalsIgnoreCase("Z/OS")) {
           try {
               String parameter;
               // The license class is loaded by name at run time and cast to the license type. A
               // missing class, a failed instantiation or a wrong type all throw and end up in the
               // catch below.
               license lic = (license) Class.forName("com.solrator.toolkit.security.provider.licenseImpl").newInstance();
               parameter = lic.getLicenseString();
               // A string that fails verifyLicense leads to the same message and exit as any
               // thrown exception.
               if (!verifyLicense(parameter)) {
                   System.err.println(licenseErrorMessage);
                   // The JVM terminates with status 0, so callers see no exception and cannot
                   // recover.
                   System.exit(0);
               }
           }  catch (Exception e) {
                  // Every exception here is treated as a missing license, including those thrown
                  // inside verifyLicense.
                  System.err.println(licenseErrorMessage);
                  System.exit(0);
           } 
       }
       // no license validation for other platforms
    }
    /**
     * This text is printed to standard error on every license failure path before the exit.
     */
    final static String licenseErrorMessage = "Sorry, no License for this platform found";
    
    /**
     * Returns true only when the hex-decoded license passes two checks. First, its 20 bytes before
     * the last 128 must equal the SHA-1 of the leading body bytes with the licenseID bytes
     * appended. Second, the last 128 bytes must be a valid SHA1withRSA signature over that same
     * data followed by the stored hash. Lengths below 149 return false before any hashing.
     */
    private static final boolean verifyLicense(
    String parameter) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException {         
        
        // parameter (hex) = body + SHA-1 hash (20 bytes) + RSA signature (128 bytes)

 		// first initialize the security providers.
               Initializer.getInstance().setProviders();
	       // The hex text is decoded into bytes; the fixed offsets below index these decoded
	       // bytes, not hex characters.
	       ByteArray ba = new ByteArray();
               ba.fromHexString(parameter);
               byte[] ba_array = ba.getArray();
  		int parameterLen = ba_array.length;
                if (parameterLen < 149) { // need at least hash + signature + one byte of body
 			return false;
 		}
                
   		byte[] signature = new byte[128];
  		byte[] hashBody = new byte[20];
                // The body is everything except the trailing 148 bytes. For 200 decoded bytes the
                // body is bytes 0 to 51, the hash is bytes 52 to 71 and the signature is bytes 72
                // to 199.
                byte[] ndIn = new byte[ba_array.length - 148];
                // The stored hash starts 148 bytes from the end, directly after the body.
                System.arraycopy(ba_array, ba_array.length - 148, hashBody, 0, 20 );
                // The signature is the final 128 bytes.
                System.arraycopy(ba_array, ba_array.length - 128, signature, 0, 128 );
                System.arraycopy(ba_array, 0, ndIn, 0, ba_array.length - 148 );
		// This fixed value is appended to the body before hashing and signing, so a license only
		// checks out with the same number in place.
		BigInteger licenseID = new BigInteger("1552551556678883828818388288382");
		ba = new ByteArray(ndIn); 
		// toByteArray gives the number's minimal big-endian two's-complement bytes, and those
		// bytes are what get appended.
		ba.append(licenseID.toByteArray());
		byte[] baToVerify = ba.getArray();
 		// The digest covers the body plus the appended ID bytes, not the raw license string.
 		byte[] computedHash = AlgorithmID.MessageDigestAlgs.id_sha1.getEntrustMessageDigestInstance().digest(baToVerify);
 		ByteArray computedHashBA = new ByteArray(computedHash);
                ByteArray hashBodyBA = new ByteArray(hashBody);
		// A stored hash that differs from the computed one rejects the license before any
		// signature work.
		if (!hashBodyBA.isEqual(computedHashBA)) {
			return false;
		}
                
                // Now check the signature over the body and the hash.
                ByteArray keyOutput = new ByteArray();
                // The hex is decoded into bytes that RSAPublicKey parses as an encoded public key.
                // A parse failure throws and is caught by checkLicense's catch.
                keyOutput.fromHexString("30819f300d06092a864886f70d010101050003818d0030818902818100a89d01bb7ec5f9074ab398bdc0572ab8f84fe9cc81f15a0d4d9a7d0cd0c541652a2115ef855f7ff6ad38af189e5e492f4b322afd1d93351906eeb5e5501abdf2d500246b9ac1ce82a73f6da2a0e18394ca52dc3fefe559d8c62b65d32c18d71f939323f41dc406d393c62476d4e0628c7c4e801cdab6615aeff0a0e8425fff990203010001"); 
                RSAPublicKey keyToVerify = new RSAPublicKey(keyOutput.getArray());

                // The signature instance is obtained through the toolkit's algorithm ID for SHA-1
                // with RSA encryption.
                Signature sig = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getEntrustSignatureInstance();
                       sig.initVerify(keyToVerify);
                       sig.update(baToVerify);
                       // Update order matters: the signature covers the body and ID bytes first
                       // and the stored hash second. Feeding them in another order would fail
                       // every genuine license.
                       sig.update(hashBody);
                       if (!sig.verify(signature)) {
 				return false; 
 			}
 			// The license is accepted only after both the hash comparison and the signature check
 			// pass.
 			return true;

	}
     /**
      * Copies one property, such as an X.509 certificate factory entry, from the most preferred
      * installed provider other than Entrust or IAIK into this table. Returns true on a copy and
      * false when nothing suitable was found.
      */
     private boolean importProviderEntry( String algName )
     {
        // The single-string filter form returns providers in preference order and returns null,
        // not an empty array, when none supplies the entry.
        Provider [] providers = Security.getProviders( algName );
        if ( providers == null )
            return false;

        for ( int i = 0; i < providers.length; i++ )
        {
            // Names are compared ignoring case. Skipping Entrust avoids copying from an installed
            // instance of this provider, and skipping IAIK excludes that library's own provider
            // entry.
            if (!((Provider)providers[i]).getName().equalsIgnoreCase("Entrust") &&  !((Provider)providers[i]).getName().equalsIgnoreCase("IAIK")) {
               String value = providers[i].getProperty( algName );
               if ( value != null )
               {
                  // Only the class name string is copied; the entry is stored under the same key
                  // it was read from.
                  put( algName, value );
                  // The loop stops at the first usable provider, so the highest-preference one
                  // wins.
                  return true;
               }
            }
        }
        // Also reached when every matching provider is skipped or none has a value for this key.
        return false;
     }
}
