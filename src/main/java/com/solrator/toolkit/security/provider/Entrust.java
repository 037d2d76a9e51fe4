/*
 * Registers a JCA/JCE provider whose property table maps algorithm names, aliases and dotted OID
 * strings to implementation classes for digests, signatures, ciphers, MACs, random generators, key
 * agreement, key and key pair generators, key factories, algorithm parameters, a key store, JSSE
 * manager factories and certificate factories. One shared instance is built when the class is
 * initialised. Its constructor fills the table, copies an X.509 certificate factory class name
 * from another installed provider, and registers X.509 extension classes with IAIK. The static
 * block then runs a license check that acts only on OS/390 and Z/OS, where a license string loaded
 * by reflection must pass a SHA-1 digest check and an RSA signature check or the VM exits.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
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
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;

/**
 * Entrust Java Cryptographic Service Provider. This class represents the Entrust Java Cryptographic Service Provider API.
 * <p>
 * On the OS/390 and Z/OS platforms this class can't be used without license information. If no valid license string is found, a message is printed on the console and System.exit(0) is called.
 * </p>
 *
 */
public final class Entrust extends Provider 
{	/**
	 * Single instance of <code>Entrust</code> provider.
	 */
	static final Provider		providerInstance = new Entrust();
	/*
	 * True once the license check has been run.
	 */
	private static boolean		licenseChecked;
	
	
	/**
	 * Message printed when no license is found on OS/390 or Z/OS.
	 */
	static final String noLicenseMessage = "Sorry, no License for this platform found"; 

	/**
	 * Runs the license check when the class is loaded.
	 */
	static
	{
		// Static field initializers and static blocks run in textual order, so providerInstance
		// has already been constructed when this runs. Clearing the flag afterwards means a later
		// direct call to checkLicense repeats the check instead of returning at once.
		checkLicense();
		
		// Reset the flag after the check
		licenseChecked = false;
	}



	/**
	 * Return the default <code>SecureRandom</code> generator of this provider. 
	 * If the generator is not available, a fatal exception will be thrown.
	 * 
	 */
	public static SecureRandom getDefaultSecureRandomInstance() throws java.lang.SecurityException
	{ 	
		// getInstance with a Provider object searches only that provider and does not need it to
		// be installed with Security. The name must match the "SecureRandom.DRBGusingSHA512" entry
		// that the constructor puts, or the lookup fails.
		try
		{
			// Each call returns a new generator object from the shared provider instance; no
			// generator is cached here.
			SecureRandom returnVal = SecureRandom.getInstance("DRBGusingSHA512", Entrust.providerInstance);
			return returnVal;
		}
		catch(NoSuchAlgorithmException nsae)
		{
			// A missing DRBG entry is reported as EntrustProviderTamperedException, with the
			// original NoSuchAlgorithmException passed along, rather than as a checked exception,
			// so callers need no throws clause for it.
			throw new EntrustProviderTamperedException("SecureRandom", nsae);
		}
	}

	/**
	 * Public so callers can build their own instance besides providerInstance. Each construction
	 * repeats every put, the certificate factory lookup and the extension registrations.
	 */
	public Entrust()
	{
		// "Entrust" is the name that getInstance(type, "Entrust") and Security.getProvider match
		// against; the third argument is the descriptive info string.
		super("Entrust", Version.VERSION_NUMBER, "Entrust JCA/JCE Cryptographic Service Provider");

		if (Version.JAVA_15_API_AVAILABLE)
		{
		}

		// Runs before any service entry is put. If it throws, construction fails, and for
		// providerInstance the class initialisation itself fails.
		Initializer.checkToolkitIntegrity();
		
		// MessageDigests
		this.put("MessageDigest.MD5", "com.solrator.toolkit.security.crypto.digest.MD5");
		// Each "Type.Name" key maps a standard name to a class, and each "Alg.Alias.Type.Other"
		// key maps another spelling to a standard name registered under the same type. For
		// example, MessageDigest.getInstance("SHA", provider) resolves "SHA" to "SHA-1" and then
		// to the SHA1 class.
		this.put("MessageDigest.SHA-1", "com.solrator.toolkit.security.crypto.digest.SHA1");
		this.put("Alg.Alias.MessageDigest.SHA1", "SHA-1");
		this.put("Alg.Alias.MessageDigest.SHA", "SHA-1");
		// The SHA-2 aliases only drop the hyphen, so "SHA256" and "SHA-256" reach the same SHA256
		// class.
		this.put("MessageDigest.SHA-224", "com.solrator.toolkit.security.crypto.digest.SHA224");
		this.put("Alg.Alias.MessageDigest.SHA224", "SHA-224");
		this.put("MessageDigest.SHA-256", "com.solrator.toolkit.security.crypto.digest.SHA256");
		this.put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
		this.put("MessageDigest.SHA-384", "com.solrator.toolkit.security.crypto.digest.SHA384");
		this.put("Alg.Alias.MessageDigest.SHA384", "SHA-384");
		this.put("MessageDigest.SHA-512", "com.solrator.toolkit.security.crypto.digest.SHA512");
		this.put("Alg.Alias.MessageDigest.SHA512", "SHA-512");
		this.put("MessageDigest.SHA3-224", "com.solrator.toolkit.security.crypto.digest.sha3.SHA224");
		this.put("Alg.Alias.MessageDigest.SHA3-224","SHA3-224");
		this.put("MessageDigest.SHA3-256", "com.solrator.toolkit.security.crypto.digest.sha3.SHA256");
		this.put("Alg.Alias.MessageDigest.SHA3-256","SHA3-256");
		this.put("MessageDigest.SHA3-384", "com.solrator.toolkit.security.crypto.digest.sha3.SHA384");
		this.put("Alg.Alias.MessageDigest.SHA3-384","SHA3-384");
		this.put("MessageDigest.SHA3-512", "com.solrator.toolkit.security.crypto.digest.sha3.SHA512");
		this.put("Alg.Alias.MessageDigest.SHA3-512","SHA3-512");
		// RIPEMD-160 is reachable with or without the hyphen.
		this.put("MessageDigest.RIPEMD-160", "com.solrator.toolkit.security.crypto.digest.RipeMd160");
		this.put("Alg.Alias.MessageDigest.RIPEMD160","RIPEMD-160");
		// The SSL3-SHAMD5 entry and the CAPI-suffixed entries have their own classes and no
		// aliases, so they are reachable only by these exact names.
		this.put("MessageDigest.SSL3-SHAMD5", "com.solrator.toolkit.security.crypto.digest.Ssl3ShaMd5");
		this.put("MessageDigest.SHA1CAPI", "com.solrator.toolkit.security.crypto.digest.Sha1Capi");
		this.put("MessageDigest.SHA256CAPI", "com.solrator.toolkit.security.crypto.digest.Sha256Capi");
		this.put("MessageDigest.SHA384CAPI", "com.solrator.toolkit.security.crypto.digest.Sha384Capi");
		this.put("MessageDigest.SHA512CAPI", "com.solrator.toolkit.security.crypto.digest.Sha512Capi");
		this.put("MessageDigest.MD5CAPI", "com.solrator.toolkit.security.crypto.digest.Md5Capi");
		this.put("MessageDigest.SSL3-SHAMD5CAPI", "com.solrator.toolkit.security.crypto.digest.Ssl3ShaMd5Capi");

		// Signatures
		this.put("Signature.MD2withRSA", "com.solrator.toolkit.security.crypto.signature.Md2RsaSignature");
		// Aliases cover case variants, slash forms, the RSA encryption names and dotted OIDs, so
		// an OID string can be passed straight to getInstance; for example, "1.2.840.113549.1.1.2"
		// resolves to "MD2withRSA" and then to Md2RsaSignature.
		this.put("Alg.Alias.Signature.MD2WithRSA", "MD2withRSA");
		this.put("Alg.Alias.Signature.MD2/RSA", "MD2withRSA");
		this.put("Alg.Alias.Signature.md2WithRSAEncryption", "MD2withRSA");
		this.put("Alg.Alias.Signature.1.2.840.113549.1.1.2", "MD2withRSA");
		this.put("Signature.MD5withRSA", "com.solrator.toolkit.security.crypto.signature.Md5RsaSignature");
		this.put("Alg.Alias.Signature.MD5WithRSA", "MD5withRSA");
		this.put("Alg.Alias.Signature.MD5/RSA", "MD5withRSA");
		this.put("Alg.Alias.Signature.md5WithRSAEncryption", "MD5withRSA");
		this.put("Alg.Alias.Signature.1.2.840.113549.1.1.4", "MD5withRSA");
		// SHA1withRSA has the most aliases, including two different OID strings, and both yield
		// the same Sha1RsaSignature class.
		this.put("Signature.SHA1withRSA", "com.solrator.toolkit.security.crypto.signature.Sha1RsaSignature");
		this.put("Alg.Alias.Signature.SHA1WithRSA", "SHA1withRSA");
		this.put("Alg.Alias.Signature.SHAwithRSA", "SHA1withRSA");
		this.put("Alg.Alias.Signature.SHAWithRSA", "SHA1withRSA");
		this.put("Alg.Alias.Signature.SHA-1/RSA", "SHA1withRSA");
		this.put("Alg.Alias.Signature.SHA1/RSA", "SHA1withRSA");
		this.put("Alg.Alias.Signature.SHA/RSA", "SHA1withRSA");
		this.put("Alg.Alias.Signature.sha1WithRSAEncryption", "SHA1withRSA");
		this.put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA1withRSA");
		this.put("Alg.Alias.Signature.1.3.14.3.2.29", "SHA1withRSA");
		this.put("Signature.SHA224withRSA", "com.solrator.toolkit.security.crypto.signature.Sha224RsaSignature");
		this.put("Alg.Alias.Signature.SHA224WithRSA", "SHA224withRSA");
		this.put("Alg.Alias.Signature.SHA-224/RSA", "SHA224withRSA");
		this.put("Alg.Alias.Signature.SHA224/RSA", "SHA224withRSA");
		this.put("Alg.Alias.Signature.sha224WithRSAEncryption", "SHA224withRSA");
		this.put("Alg.Alias.Signature.1.2.840.113549.1.1.14", "SHA224withRSA");
		// The SHA-224 to SHA-512 RSA signatures follow one pattern: a standard name, a "With"
		// spelling, two slash forms, the encryption name and one OID.
		this.put("Signature.SHA256withRSA", "com.solrator.toolkit.security.crypto.signature.Sha256RsaSignature");
		this.put("Alg.Alias.Signature.SHA256WithRSA", "SHA256withRSA");
		this.put("Alg.Alias.Signature.SHA-256/RSA", "SHA256withRSA");
		this.put("Alg.Alias.Signature.SHA256/RSA", "SHA256withRSA");
		this.put("Alg.Alias.Signature.sha256WithRSAEncryption", "SHA256withRSA");
		this.put("Alg.Alias.Signature.1.2.840.113549.1.1.11", "SHA256withRSA");
		this.put("Signature.SHA384withRSA", "com.solrator.toolkit.security.crypto.signature.Sha384RsaSignature");
		this.put("Alg.Alias.Signature.SHA384WithRSA", "SHA384withRSA");
		this.put("Alg.Alias.Signature.SHA-384/RSA", "SHA384withRSA");
		this.put("Alg.Alias.Signature.SHA384/RSA", "SHA384withRSA");
		this.put("Alg.Alias.Signature.sha384WithRSAEncryption", "SHA384withRSA");
		this.put("Alg.Alias.Signature.1.2.840.113549.1.1.12", "SHA384withRSA");
		this.put("Signature.SHA512withRSA", "com.solrator.toolkit.security.crypto.signature.Sha512RsaSignature");
		this.put("Alg.Alias.Signature.SHA512WithRSA", "SHA512withRSA");
		this.put("Alg.Alias.Signature.SHA-512/RSA", "SHA512withRSA");
		this.put("Alg.Alias.Signature.SHA512/RSA", "SHA512withRSA");
		this.put("Alg.Alias.Signature.sha512WithRSAEncryption", "SHA512withRSA");
		this.put("Alg.Alias.Signature.1.2.840.113549.1.1.13", "SHA512withRSA");
		// SSL/RSA has its own class. NONE/RSA and RAWSSL/RSA both resolve to NONEwithRSA, which
		// uses a different class.
		this.put("Signature.SSL/RSA", "com.solrator.toolkit.security.crypto.signature.SslRsaSignature");
		this.put("Signature.NONEwithRSA", "com.solrator.toolkit.security.crypto.signature.RawSslRsaSignature");
		this.put("Alg.Alias.Signature.NONE/RSA", "NONEwithRSA");
		this.put("Alg.Alias.Signature.RAWSSL/RSA", "NONEwithRSA");
		// The PSS names split into RSAPSS and NONEwithRSAPSS, each with its own class. The OID
		// 1.2.840.113549.1.1.10 is aliased here and again under AlgorithmParameters.RSAPSS, so one
		// OID string finds both the signature and its parameters.
		this.put("Signature.RSAPSS", "com.solrator.toolkit.security.crypto.signature.RsaPssWithDigestSignature");
		this.put("Alg.Alias.Signature.RSA-PSS","RSAPSS");
		this.put("Alg.Alias.Signature.RSASSA-PSS", "RSAPSS");
		this.put("Alg.Alias.Signature.1.2.840.113549.1.1.10", "RSAPSS");
		this.put("Signature.NONEwithRSAPSS", "com.solrator.toolkit.security.crypto.signature.RsaPssWithNoneSignature");
		this.put("Alg.Alias.Signature.RSA-PSS-NONE","NONEwithRSAPSS");
		this.put("Alg.Alias.Signature.RSASSA-PSS-NONE","NONEwithRSAPSS");
		this.put("Alg.Alias.Signature.RawRSAPSS", "NONEwithRSAPSS");
		this.put("Alg.Alias.Signature.RawRSA-PSS", "NONEwithRSAPSS");
		// Elliptic Curve Signatures
		this.put("Signature.SHA1withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha1Signature");
		this.put("Alg.Alias.Signature.SHAwithECDSA", "SHA1withECDSA");
		this.put("Alg.Alias.Signature.SHA/ECDSA", "SHA1withECDSA");
		this.put("Alg.Alias.Signature.SHA1/ECDSA", "SHA1withECDSA");
		this.put("Alg.Alias.Signature.SHA-1/ECDSA", "SHA1withECDSA");
		this.put("Alg.Alias.Signature.ECDSA", "SHA1withECDSA");
		this.put("Alg.Alias.Signature.ECDSS", "SHA1withECDSA");
		this.put("Alg.Alias.Signature.ecdsa-with-SHA1", "SHA1withECDSA");
		this.put("Alg.Alias.Signature.1.2.840.10045.4.1", "SHA1withECDSA");
		this.put("Signature.SHA224withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha224Signature");
		this.put("Alg.Alias.Signature.SHA224/ECDSA", "SHA224withECDSA");
		this.put("Alg.Alias.Signature.SHA-224/ECDSA", "SHA224withECDSA");
		this.put("Alg.Alias.Signature.ecdsa-with-Sha224", "SHA224withECDSA");
		this.put("Alg.Alias.Signature.1.2.840.10045.4.3.1", "SHA224withECDSA");
		this.put("Signature.SHA256withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha256Signature");
		this.put("Alg.Alias.Signature.SHA256/ECDSA", "SHA256withECDSA");
		this.put("Alg.Alias.Signature.SHA-256/ECDSA", "SHA256withECDSA");
		this.put("Alg.Alias.Signature.ecdsa-with-Sha256", "SHA256withECDSA");
		this.put("Alg.Alias.Signature.1.2.840.10045.4.3.2", "SHA256withECDSA");
		this.put("Signature.SHA384withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha384Signature");
		this.put("Alg.Alias.Signature.SHA384/ECDSA", "SHA384withECDSA");
		this.put("Alg.Alias.Signature.SHA-384/ECDSA", "SHA384withECDSA");
		this.put("Alg.Alias.Signature.ecdsa-with-Sha384", "SHA384withECDSA");
		this.put("Alg.Alias.Signature.1.2.840.10045.4.3.3", "SHA384withECDSA");
		this.put("Signature.SHA512withECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSha512Signature");
		this.put("Alg.Alias.Signature.SHA512/ECDSA", "SHA512withECDSA");
		this.put("Alg.Alias.Signature.SHA-512/ECDSA", "SHA512withECDSA");
		this.put("Alg.Alias.Signature.ecdsa-with-Sha512", "SHA512withECDSA");
		this.put("Alg.Alias.Signature.1.2.840.10045.4.3.4", "SHA512withECDSA");
		// NONEwithECDSA takes three aliases, including the Raw and EntrustRaw spellings, all
		// ending at EcdsaWithNoneSignature.
		this.put("Signature.NONEwithECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithNoneSignature");
		this.put("Alg.Alias.Signature.NONE/ECDSA", "NONEwithECDSA");
		this.put("Alg.Alias.Signature.RawECDSA", "NONEwithECDSA");
		this.put("Alg.Alias.Signature.EntrustRawECDSA", "NONEwithECDSA");
		// RECOMMENDEDwithECDSA and SPECIFIEDwithECDSA each have a slash form, a hyphenated name
		// and an OID. SPECIFIEDwithECDSA also has an AlgorithmParameters entry under the same
		// names further down.
		this.put("Signature.RECOMMENDEDwithECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithRecommendedSignature");
		this.put("Alg.Alias.Signature.RECOMMENDED/ECDSA", "RECOMMENDEDwithECDSA");
		this.put("Alg.Alias.Signature.ecdsa-with-Recommended", "RECOMMENDEDwithECDSA");
		this.put("Alg.Alias.Signature.1.2.840.10045.4.2", "RECOMMENDEDwithECDSA");
		this.put("Signature.SPECIFIEDwithECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSpecifiedSignature");
		this.put("Alg.Alias.Signature.SPECIFIED/ECDSA", "SPECIFIEDwithECDSA");
		this.put("Alg.Alias.Signature.ecdsa-with-Specified", "SPECIFIEDwithECDSA");
		this.put("Alg.Alias.Signature.1.2.840.10045.4.3", "SPECIFIEDwithECDSA");
		// DSS
		this.put("Signature.SHA1withDSA", "com.solrator.toolkit.security.crypto.dsa.DsaWithSha1Signature");
		this.put("Alg.Alias.Signature.SHAwithDSA", "SHA1withDSA");
		this.put("Alg.Alias.Signature.SHA/DSA", "SHA1withDSA");
		this.put("Alg.Alias.Signature.SHA1/DSA", "SHA1withDSA");
		this.put("Alg.Alias.Signature.SHA-1/DSA", "SHA1withDSA");
		this.put("Alg.Alias.Signature.DSA", "SHA1withDSA");
		this.put("Alg.Alias.Signature.DSS", "SHA1withDSA");
		this.put("Alg.Alias.Signature.dsa-with-sha1", "SHA1withDSA");
		this.put("Alg.Alias.Signature.1.2.840.10040.4.3", "SHA1withDSA");
		this.put("Alg.Alias.Signature.1.3.14.3.2.13", "SHA1withDSA");
		this.put("Alg.Alias.Signature.1.3.14.3.2.27", "SHA1withDSA");
		this.put("Signature.SHA224withDSA", "com.solrator.toolkit.security.crypto.dsa.DsaWithSha224Signature");
		this.put("Alg.Alias.Signature.SHA224/DSA", "SHA224withDSA");
		this.put("Alg.Alias.Signature.SHA-224/DSA", "SHA224withDSA");
		this.put("Alg.Alias.Signature.dsa-with-Sha224", "SHA224withDSA");
		this.put("Alg.Alias.Signature.1.2.840.10040.4.3.1", "SHA224withDSA");
		this.put("Signature.SHA256withDSA", "com.solrator.toolkit.security.crypto.dsa.DsaWithSha256Signature");
		this.put("Alg.Alias.Signature.SHA256/DSA", "SHA256withDSA");
		this.put("Alg.Alias.Signature.SHA-256/DSA", "SHA256withDSA");
		this.put("Alg.Alias.Signature.dsa-with-Sha256", "SHA256withDSA");
		this.put("Alg.Alias.Signature.1.2.840.10040.4.3.2", "SHA256withDSA");
		// NONEwithDSA has the same three alias spellings as NONEwithECDSA.
		this.put("Signature.NONEwithDSA", "com.solrator.toolkit.security.crypto.dsa.DsaWithNoneSignature");
		this.put("Alg.Alias.Signature.NONE/DSA", "NONEwithDSA");
		this.put("Alg.Alias.Signature.RawDSA", "NONEwithDSA");
		this.put("Alg.Alias.Signature.EntrustRawDSA", "NONEwithDSA");
		// Ciphers (encryption)
		this.put("Cipher.AES", 	"com.solrator.toolkit.security.crypto.cipher.AesCipher");
		// Rijndael is served by an IAIK class, separate from the AesCipher class under Cipher.AES.
		this.put("Cipher.Rijndael","iaik.security.cipher.Rijndael");
		this.put("Cipher.AES/GCM/NoPadding","com.solrator.toolkit.security.crypto.cipher.AesCipher$GcmNoPadding");	
		// The GCM OIDs and names for 128-, 192- and 256-bit AES, plus PBEWithSHAAndAES_GCM, all
		// resolve to the single AES/GCM/NoPadding class.
		this.put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.6", "AES/GCM/NoPadding");
		this.put("Alg.Alias.Cipher.aes128-GCM", "AES/GCM/NoPadding");
		this.put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.26", "AES/GCM/NoPadding");
		this.put("Alg.Alias.Cipher.aes192-GCM", "AES/GCM/NoPadding");
		this.put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.46", "AES/GCM/NoPadding");
		this.put("Alg.Alias.Cipher.aes256-GCM", "AES/GCM/NoPadding");		
		this.put("Alg.Alias.Cipher.PBEWithSHAAndAES_GCM","AES/GCM/NoPadding");		
		// CAST5 and CAST reach CAST128. Cast3 is a separate cipher whose upper-case spelling is
		// the alias here.
		this.put("Cipher.CAST128", "com.solrator.toolkit.security.crypto.cipher.Cast128Cipher");
		this.put("Alg.Alias.Cipher.CAST5", "CAST128");
		this.put("Alg.Alias.Cipher.CAST", "CAST128");
		this.put("Cipher.Cast3", "com.solrator.toolkit.security.crypto.cipher.Cast3Cipher");
		this.put("Alg.Alias.Cipher.CAST3", "Cast3");
		// DES and the DESede family each take several names; DES-EDE3-CBC goes to the same
		// TripleDesCipher as DESede.
		this.put("Cipher.DES", "com.solrator.toolkit.security.crypto.cipher.DesCipher");
		this.put("Alg.Alias.Cipher.DEA", "DES");
		this.put("Alg.Alias.Cipher.DES-CBC", "DES");
		this.put("Cipher.DESede", "com.solrator.toolkit.security.crypto.cipher.TripleDesCipher");
		this.put("Alg.Alias.Cipher.TripleDES", "DESede");
		this.put("Alg.Alias.Cipher.3DES", "DESede");
		this.put("Alg.Alias.Cipher.TDEA", "DESede");
		this.put("Alg.Alias.Cipher.DESEDE", "DESede");
		this.put("Alg.Alias.Cipher.DES-EDE3", "DESede");
		this.put("Alg.Alias.Cipher.DES-EDE3-CBC", "DESede");
		this.put("Cipher.IDEA", "com.solrator.toolkit.security.crypto.cipher.IdeaCipher");
		// The password-based ciphers and PBES2 are IAIK classes. Only PbeWithMD5AndDES_CBC has an
		// alias.
		this.put("Cipher.PbeWithMD5AndDES_CBC", "iaik.security.cipher.PbeWithMD5AndDES_CBC");
		this.put("Alg.Alias.Cipher.PBEWithMD5AndDES", "PbeWithMD5AndDES_CBC");
		this.put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");
		this.put("Cipher.PbeWithSHAAnd40BitRC2_CBC", "iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC");
		this.put("Cipher.PBES2", "iaik.security.cipher.PBES2Cipher");
		// PBEWithSHAAndAES_CBC is an alias of this plain AES CBC transformation, not of a separate
		// PBE class.
		this.put("Cipher.AES/CBC/PKCS5Padding","com.solrator.toolkit.security.crypto.cipher.AesCipher$CBCPKCS5Padding");
		this.put("Alg.Alias.Cipher.PBEWithSHAAndAES_CBC","AES/CBC/PKCS5Padding");
		this.put("Cipher.RC2", 	"iaik.security.cipher.RC2");
		this.put("Alg.Alias.Cipher.RC2-CBC","RC2");
		this.put("Cipher.Rijndael-256", "iaik.security.cipher.Rijndael256");
		this.put("Cipher.RC4", "iaik.security.cipher.RC4");
		// "RSA/ECB/PKCS1Padding", "RSA//PKCS1Padding" and "RSA/ECB" are aliases, so these
		// transformation strings reach the same RsaCipher class as bare "RSA".
		this.put("Cipher.RSA","com.solrator.toolkit.security.crypto.rsa.RsaCipher");
		this.put("Alg.Alias.Cipher.RSA/ECB/PKCS1Padding", "RSA");
		this.put("Alg.Alias.Cipher.RSA//PKCS1Padding", "RSA");
		this.put("Alg.Alias.Cipher.RSA/ECB", "RSA");
		// RSA/1 and RSA/2 use separate nested classes of RsaCipher, each reachable with a
		// "/PKCS1Padding" suffix.
		this.put("Cipher.RSA/1", "com.solrator.toolkit.security.crypto.rsa.RsaCipher$EsPkcs1v15");
		this.put("Alg.Alias.Cipher.RSA/1/PKCS1Padding", "RSA/1");
		this.put("Cipher.RSA/2", "com.solrator.toolkit.security.crypto.rsa.RsaCipher$SsaPkcs1v15");
		this.put("Alg.Alias.Cipher.RSA/2/PKCS1Padding", "RSA/2");
		// The SHA-1 and SHA-256 OAEP transformation names both resolve to the one RSA-OAEP class.
		this.put("Cipher.RSA-OAEP", "com.solrator.toolkit.security.crypto.rsa.RsaCipher$EsOaep");
		this.put("Alg.Alias.Cipher.RSA/OAEP/PKCS1Padding", "RSA-OAEP");
		this.put("Alg.Alias.Cipher.RSA/OAEP", "RSA-OAEP");
		this.put("Alg.Alias.Cipher.RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "RSA-OAEP");
		this.put("Alg.Alias.Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "RSA-OAEP");
		this.put("Cipher.ElGamal", "com.solrator.toolkit.security.crypto.elgamal.ElGamalCipher");
		this.put("Alg.Alias.Cipher.ELGAMAL", "ElGamal");
	
		// AESWrap takes the key wrap names and OIDs for all three AES key sizes.
		this.put("Cipher.AESWrap", "com.solrator.toolkit.security.crypto.cipher.AesKeyWrap");
		this.put("Alg.Alias.Cipher.AesWrap","AESWrap");
		this.put("Alg.Alias.Cipher.AESKeyWrap","AESWrap");
		this.put("Alg.Alias.Cipher.AesKeyWrap","AESWrap");
		this.put("Alg.Alias.Cipher.id_aes128_wrap","AESWrap");
		this.put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.5","AESWrap");
		this.put("Alg.Alias.Cipher.id_aes192_wrap","AESWrap");
		this.put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.25","AESWrap");
		this.put("Alg.Alias.Cipher.id_aes256_wrap","AESWrap");
		this.put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.45","AESWrap");

		// AESWrapPad mirrors AESWrap with "_pad" names and its own OIDs, using a separate class.
		this.put("Cipher.AESWrapPad", "com.solrator.toolkit.security.crypto.cipher.AesKeyWrapPad");
		this.put("Alg.Alias.Cipher.AesWrapPad","AESWrapPad");
		this.put("Alg.Alias.Cipher.AESKeyWrapPad","AESWrapPad");
		this.put("Alg.Alias.Cipher.AesKeyWrapPad","AESWrapPad");
		this.put("Alg.Alias.Cipher.id_aes128_wrap_pad","AESWrapPad");
		this.put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.8","AESWrapPad");
		this.put("Alg.Alias.Cipher.id_aes192_wrap_pad","AESWrapPad");
		this.put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.28","AESWrapPad");
		this.put("Alg.Alias.Cipher.id_aes256_wrap_pad","AESWrapPad");
		this.put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.48","AESWrapPad");

		// MACs
		this.put("Mac.CAST128Mac", "com.solrator.toolkit.security.crypto.mac.CAST128Mac");
		this.put("Alg.Alias.Mac.CAST128-MAC", "CAST128Mac");
		this.put("Alg.Alias.Mac.CAST128", "CAST128Mac");
		this.put("Alg.Alias.Mac.CAST5Mac", "CAST128Mac");
		this.put("Alg.Alias.Mac.CAST5-MAC", "CAST128Mac");
		this.put("Alg.Alias.Mac.CAST5", "CAST128Mac");
		this.put("Alg.Alias.Mac.CASTMac", "CAST128Mac");
		this.put("Alg.Alias.Mac.CAST-MAC", "CAST128Mac");
		this.put("Alg.Alias.Mac.CAST", "CAST128Mac");
		this.put("Mac.DESMac", "com.solrator.toolkit.security.crypto.mac.DESMac");
		this.put("Alg.Alias.Mac.DES-MAC", "DESMac");
		this.put("Alg.Alias.Mac.DES", "DESMac");
		// DESedeMac takes the DESede, 3DES and TripleDES spellings, each with and without "Mac" or
		// "-MAC".
		this.put("Mac.DESedeMac", "com.solrator.toolkit.security.crypto.mac.TripleDESMac");
		this.put("Alg.Alias.Mac.DESede-MAC", "DESedeMac");
		this.put("Alg.Alias.Mac.DESede", "DESedeMac");
		this.put("Alg.Alias.Mac.3DESMac", "DESedeMac");
		this.put("Alg.Alias.Mac.3DES-MAC", "DESedeMac");
		this.put("Alg.Alias.Mac.3DES", "DESedeMac");
		this.put("Alg.Alias.Mac.TripleDESMac", "DESedeMac");
		this.put("Alg.Alias.Mac.TripleDES-MAC", "DESedeMac");
		this.put("Alg.Alias.Mac.TripleDES", "DESedeMac");
		this.put("Mac.IDEAMac", "com.solrator.toolkit.security.crypto.mac.IDEAMac");
		this.put("Alg.Alias.Mac.IDEA-MAC", "IDEAMac");
		this.put("Alg.Alias.Mac.IDEA", "IDEAMac");
		// Mac.AES has no aliases and is distinct from Mac.AESCMac further down.
		this.put("Mac.AES",	"com.solrator.toolkit.security.crypto.mac.AesMac");
		// Each HMAC takes slash, joined and hyphen forms, a class-style name and one OID. HmacSHA1
		// also answers to the SHA-without-1 spellings.
		this.put("Mac.HmacMD5", "com.solrator.toolkit.security.crypto.mac.Md5HMac");
		this.put("Alg.Alias.Mac.HMAC/MD5", "HmacMD5");
		this.put("Alg.Alias.Mac.HMACMD5", "HmacMD5");
		this.put("Alg.Alias.Mac.HMAC-MD5", "HmacMD5");
		this.put("Alg.Alias.Mac.Md5HMac", "HmacMD5");
		this.put("Alg.Alias.Mac.1.2.840.113549.2.6", "HmacMD5");
		this.put("Mac.HmacSHA1", "com.solrator.toolkit.security.crypto.mac.Sha1HMac");
		this.put("Alg.Alias.Mac.HMAC/SHA1",	"HmacSHA1");
		this.put("Alg.Alias.Mac.HMACSHA1", "HmacSHA1");
		this.put("Alg.Alias.Mac.HMAC-SHA1",	"HmacSHA1");
		this.put("Alg.Alias.Mac.HmacSHA", "HmacSHA1");
		this.put("Alg.Alias.Mac.HMAC/SHA", "HmacSHA1");
		this.put("Alg.Alias.Mac.HMACSHA", "HmacSHA1");
		this.put("Alg.Alias.Mac.HMAC-SHA", "HmacSHA1");
		this.put("Alg.Alias.Mac.Sha1HMac", "HmacSHA1");
		this.put("Alg.Alias.Mac.1.2.840.113549.2.7", "HmacSHA1");
		this.put("Mac.HmacSHA224", "com.solrator.toolkit.security.crypto.mac.Sha224HMac");
		this.put("Alg.Alias.Mac.HMAC/SHA224",	"HmacSHA224");
		this.put("Alg.Alias.Mac.HMACSHA224", "HmacSHA224");
		this.put("Alg.Alias.Mac.HMAC-SHA224",	"HmacSHA224");
		this.put("Alg.Alias.Mac.Sha224HMac", "HmacSHA224");
		this.put("Alg.Alias.Mac.1.2.840.113549.2.8", "HmacSHA224");
		this.put("Mac.HmacSHA256", "com.solrator.toolkit.security.crypto.mac.Sha256HMac");
		this.put("Alg.Alias.Mac.HMAC/SHA256",	"HmacSHA256");
		this.put("Alg.Alias.Mac.HMACSHA256", "HmacSHA256");
		this.put("Alg.Alias.Mac.HMAC-SHA256",	"HmacSHA256");
		this.put("Alg.Alias.Mac.Sha256HMac", "HmacSHA256");
		this.put("Alg.Alias.Mac.1.2.840.113549.2.9", "HmacSHA256");
		this.put("Mac.HmacSHA384", "com.solrator.toolkit.security.crypto.mac.Sha384HMac");
		this.put("Alg.Alias.Mac.HMAC/SHA384",	"HmacSHA384");
		this.put("Alg.Alias.Mac.HMACSHA384", "HmacSHA384");
		this.put("Alg.Alias.Mac.HMAC-SHA384",	"HmacSHA384");
		this.put("Alg.Alias.Mac.Sha384HMac", "HmacSHA384");
		this.put("Alg.Alias.Mac.1.2.840.113549.2.10", "HmacSHA384");
		this.put("Mac.HmacSHA512", "com.solrator.toolkit.security.crypto.mac.Sha512HMac");
		this.put("Alg.Alias.Mac.HMAC/SHA512",	"HmacSHA512");
		this.put("Alg.Alias.Mac.HMACSHA512", "HmacSHA512");
		this.put("Alg.Alias.Mac.HMAC-SHA512",	"HmacSHA512");
		this.put("Alg.Alias.Mac.Sha512HMac", "HmacSHA512");
		this.put("Alg.Alias.Mac.1.2.840.113549.2.11", "HmacSHA512");
		// The CMAC entries sit apart from the CBC-MAC entries above; DESedeCMac takes the
		// TripleDES and 3DES spellings.
		this.put("Mac.AESCMac", "com.solrator.toolkit.security.crypto.mac.AESCMac");
		this.put("Alg.Alias.Mac.AES-CMAC", "AESCMac");
		this.put("Mac.DESedeCMac", "com.solrator.toolkit.security.crypto.mac.TripleDESCMac");
		this.put("Alg.Alias.Mac.DESede-CMAC", "DESedeCMac");
		this.put("Alg.Alias.Mac.TripleDESCMac", "DESedeCMac");
		this.put("Alg.Alias.Mac.TripleDES-CMAC", "DESedeCMac");
		this.put("Alg.Alias.Mac.3DESCMac", "DESedeCMac");
		this.put("Alg.Alias.Mac.3DES-CMAC", "DESedeCMac");

		// Random Number Generator
		this.put("SecureRandom.DRBGusingSHA512", "com.solrator.toolkit.security.crypto.random.DRBGusingSHA512");
		this.put("SecureRandom.FIPS186_2usingSHA1", "com.solrator.toolkit.security.crypto.random.FIPS186_2usingSHA1");
		this.put("Alg.Alias.SecureRandom.FIPS186_2","FIPS186_2usingSHA1");
		// The standard name is X9_31usingDESede while the class is X9_31using3DES. The alias
		// X9_31using3DES points at the standard name, as do X9_31 and X917.
		this.put("SecureRandom.X9_31usingDESede","com.solrator.toolkit.security.crypto.random.X9_31using3DES");
		this.put("Alg.Alias.SecureRandom.X9_31using3DES","X9_31usingDESede");
		this.put("Alg.Alias.SecureRandom.X9_31","X9_31usingDESede");
		this.put("Alg.Alias.SecureRandom.X917","X9_31usingDESede");
		// "ANSI" resolves to the AES-256 variant, while "X9_31" resolves to the DESede variant.
		this.put("SecureRandom.X9_31usingAES256","com.solrator.toolkit.security.crypto.random.X9_31usingAES256");
		this.put("Alg.Alias.SecureRandom.X9_31usingAES","X9_31usingAES256");
		this.put("Alg.Alias.SecureRandom.ANSI","X9_31usingAES256");		
		
		// Key Agreement mechanisms
		this.put("KeyAgreement.SPEKE",	"com.solrator.toolkit.roaming.speke.SPEKEKeyAgreement");
		// Standard and cofactor ECDH use separate classes. stdECDH is an alias of ECDH only;
		// cofactorECDH has no alias.
		this.put("KeyAgreement.ECDH",	"com.solrator.toolkit.security.crypto.ec.EcdhStandardKeyAgreement");
		this.put("Alg.Alias.KeyAgreement.stdECDH",	"ECDH");
		this.put("KeyAgreement.cofactorECDH",	"com.solrator.toolkit.security.crypto.ec.EcdhCofactorKeyAgreement");
		// Key Generators
		this.put("KeyGenerator.AES",	"iaik.security.cipher.AESKeyGenerator");
		this.put("KeyGenerator.CAST128", 	"iaik.security.cipher.CAST128KeyGenerator");
		this.put("Alg.Alias.KeyGenerator.CAST5","CAST128");
		this.put("Alg.Alias.KeyGenerator.CAST","CAST128");
		// The casing here is the reverse of Cipher: CAST3 is the standard name and Cast3 the
		// alias.
		this.put("KeyGenerator.CAST3","com.solrator.toolkit.security.crypto.cipher.Cast3KeyGenerator");
		this.put("Alg.Alias.KeyGenerator.Cast3","CAST3");
		this.put("KeyGenerator.DES",	"iaik.security.cipher.DESKeyGenerator");
		this.put("Alg.Alias.KeyGenerator.DEA","DES");
		this.put("KeyGenerator.DESede",	"iaik.security.cipher.TripleDESKeyGenerator");
		this.put("Alg.Alias.KeyGenerator.TripleDES","DESede");
		this.put("Alg.Alias.KeyGenerator.3DES","DESede");
		this.put("Alg.Alias.KeyGenerator.TDEA","DESede");
		this.put("Alg.Alias.KeyGenerator.DESEDE","DESede");
		this.put("KeyGenerator.IDEA",	"iaik.security.cipher.IDEAKeyGenerator");
		this.put("KeyGenerator.RC2",	"iaik.security.cipher.RC2KeyGenerator");
		this.put("KeyGenerator.RC4",	"iaik.security.cipher.RC4KeyGenerator");
		// The Rijndael-256 alias lets both Rijndael cipher names share one key generator.
		this.put("KeyGenerator.Rijndael", "iaik.security.cipher.RijndaelKeyGenerator");
		this.put("Alg.Alias.KeyGenerator.Rijndael-256","Rijndael");
		// The HMAC key generator aliases repeat the Mac aliases one for one, including the OIDs,
		// so the same name string works for both KeyGenerator and Mac.
		this.put("KeyGenerator.HmacMD5",	"com.solrator.toolkit.security.crypto.key.Md5HMacKeyGenerator");
		this.put("Alg.Alias.KeyGenerator.HMAC/MD5", "HmacMD5");
		this.put("Alg.Alias.KeyGenerator.HMACMD5", "HmacMD5");
		this.put("Alg.Alias.KeyGenerator.HMAC-MD5", "HmacMD5");
		this.put("Alg.Alias.KeyGenerator.Md5HMac", "HmacMD5");
		this.put("Alg.Alias.KeyGenerator.1.2.840.113549.2.6", "HmacMD5");
		this.put("KeyGenerator.HmacSHA1", "com.solrator.toolkit.security.crypto.key.Sha1HMacKeyGenerator");
		this.put("Alg.Alias.KeyGenerator.HMAC/SHA1",	"HmacSHA1");
		this.put("Alg.Alias.KeyGenerator.HMACSHA1",	"HmacSHA1");
		this.put("Alg.Alias.KeyGenerator.HMAC-SHA1","HmacSHA1");
		this.put("Alg.Alias.KeyGenerator.HmacSHA",	"HmacSHA1");
		this.put("Alg.Alias.KeyGenerator.HMAC/SHA", "HmacSHA1");
		this.put("Alg.Alias.KeyGenerator.HMACSHA", "HmacSHA1");
		this.put("Alg.Alias.KeyGenerator.HMAC-SHA", "HmacSHA1");
		this.put("Alg.Alias.KeyGenerator.Sha1HMac", "HmacSHA1");
		this.put("Alg.Alias.KeyGenerator.1.2.840.113549.2.7", "HmacSHA1");
		this.put("KeyGenerator.HmacSHA224", "com.solrator.toolkit.security.crypto.key.Sha224HMacKeyGenerator");
		this.put("Alg.Alias.KeyGenerator.HMAC/SHA224",	"HmacSHA224");
		this.put("Alg.Alias.KeyGenerator.HMACSHA224",	"HmacSHA224");
		this.put("Alg.Alias.KeyGenerator.HMAC-SHA224","HmacSHA224");
		this.put("Alg.Alias.KeyGenerator.Sha224HMac", "HmacSHA224");
		this.put("Alg.Alias.KeyGenerator.1.2.840.113549.2.8", "HmacSHA224");
		this.put("KeyGenerator.HmacSHA256", "com.solrator.toolkit.security.crypto.key.Sha256HMacKeyGenerator");
		this.put("Alg.Alias.KeyGenerator.HMAC/SHA256",	"HmacSHA256");
		this.put("Alg.Alias.KeyGenerator.HMACSHA256",	"HmacSHA256");
		this.put("Alg.Alias.KeyGenerator.HMAC-SHA256","HmacSHA256");
		this.put("Alg.Alias.KeyGenerator.Sha256HMac", "HmacSHA256");
		this.put("Alg.Alias.KeyGenerator.1.2.840.113549.2.9", "HmacSHA256");
		this.put("KeyGenerator.HmacSHA384", "com.solrator.toolkit.security.crypto.key.Sha384HMacKeyGenerator");
		this.put("Alg.Alias.KeyGenerator.HMAC/SHA384",	"HmacSHA384");
		this.put("Alg.Alias.KeyGenerator.HMACSHA384",	"HmacSHA384");
		this.put("Alg.Alias.KeyGenerator.HMAC-SHA384","HmacSHA384");
		this.put("Alg.Alias.KeyGenerator.Sha384HMac", "HmacSHA384");
		this.put("Alg.Alias.KeyGenerator.1.2.840.113549.2.10", "HmacSHA384");
		this.put("KeyGenerator.HmacSHA512", "com.solrator.toolkit.security.crypto.key.Sha512HMacKeyGenerator");
		this.put("Alg.Alias.KeyGenerator.HMAC/SHA512",	"HmacSHA512");
		this.put("Alg.Alias.KeyGenerator.HMACSHA512",	"HmacSHA512");
		this.put("Alg.Alias.KeyGenerator.HMAC-SHA512","HmacSHA512");
		this.put("Alg.Alias.KeyGenerator.Sha512HMac", "HmacSHA512");
		this.put("Alg.Alias.KeyGenerator.1.2.840.113549.2.11", "HmacSHA512");
		// For security objects
		this.put("KeyGenerator.PBKDF2WithParameter","iaik.pkcs.pkcs5.PBKDF2WithParameter");
		this.put("KeyGenerator.PKCS#12-MAC", "iaik.pkcs.pkcs12.MacKeyGenerator");
		this.put("KeyGenerator.PKCS#12-MAC-SHA224", "iaik.pkcs.pkcs12.MacKeySHA224Generator");
		this.put("KeyGenerator.PKCS#12-MAC-SHA256", "iaik.pkcs.pkcs12.MacKeySHA256Generator");
		this.put("KeyGenerator.PKCS#12-MAC-SHA384", "iaik.pkcs.pkcs12.MacKeySHA384Generator");
		this.put("KeyGenerator.PKCS#12-MAC-SHA512", "iaik.pkcs.pkcs12.MacKeySHA512Generator");

		// Key Pair Generators
		this.put("KeyPairGenerator.RSA", 	"com.solrator.toolkit.security.provider.RSAKeyPairGenerator");
		this.put("KeyPairGenerator.DSA", 	"iaik.security.dsa.DSAKeyPairGenerator");
		this.put("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1",	"DSA");
		this.put("Alg.Alias.KeyPairGenerator.1.3.14.3.2.12",		"DSA");
		// EC key pairs also answer to "ECDSA" and the EC public key OID, which KeyFactory and
		// AlgorithmParameters alias the same way.
		this.put("KeyPairGenerator.EC",	"com.solrator.toolkit.security.crypto.ec.EcKeyPairGenerator");
		this.put("Alg.Alias.KeyPairGenerator.ECDSA",	"EC");
		this.put("Alg.Alias.KeyPairGenerator.1.2.840.10045.2.1",	"EC");
		this.put("KeyPairGenerator.SPEKE",	"com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator");
		// The ElGamal spellings resolve to the DH key pair generator here and to the DH key
		// factory below, while Cipher.ElGamal has its own class.
		this.put("KeyPairGenerator.DH", 	"iaik.security.dh.DHKeyPairGenerator");
		this.put("Alg.Alias.KeyPairGenerator.DiffieHellman", "DH");
		this.put("Alg.Alias.KeyPairGenerator.ElGamal", "DH");
		this.put("Alg.Alias.KeyPairGenerator.ELGAMAL", "DH");

		// Key Factories
		this.put("KeyFactory.RSA","iaik.security.rsa.RSAKeyFactory");
		this.put("KeyFactory.DSA","iaik.security.dsa.DSAKeyFactory");
		this.put("Alg.Alias.KeyFactory.1.3.14.3.2.12","DSA");
		this.put("Alg.Alias.KeyFactory.1.2.840.10040.4.1","DSA");
		this.put("KeyFactory.EC", "com.solrator.toolkit.security.crypto.ec.EcKeyFactory");
		this.put("Alg.Alias.KeyFactory.ECDSA", "EC");
		this.put("Alg.Alias.KeyFactory.1.2.840.10045.2.1", "EC");
		this.put("KeyFactory.DH", "iaik.security.dh.DHKeyFactory");
		this.put("Alg.Alias.KeyFactory.DiffieHellman", "DH");
		this.put("Alg.Alias.KeyFactory.ElGamal", "DH");
		this.put("Alg.Alias.KeyFactory.ELGAMAL", "DH");

		// Algorithm Parameters
		this.put("AlgorithmParameters.IV",	"com.solrator.toolkit.security.crypto.cipher.IvParameters");
		this.put("Alg.Alias.AlgorithmParameters.DES",	"IV");
		this.put("Alg.Alias.AlgorithmParameters.DEA",	"IV");
		this.put("Alg.Alias.AlgorithmParameters.DESede",	"IV");
		this.put("Alg.Alias.AlgorithmParameters.TripleDES",	"IV");
		this.put("Alg.Alias.AlgorithmParameters.3DES",	"IV");
		this.put("Alg.Alias.AlgorithmParameters.TDEA",	"IV");
		this.put("Alg.Alias.AlgorithmParameters.DESEDE",	"IV");
		this.put("Alg.Alias.AlgorithmParameters.des-ede3-cbc",	"IV");
		this.put("Alg.Alias.AlgorithmParameters.1.2.840.113549.3.7",	"IV");
		// The AES CBC names and OIDs for all three key sizes, plus both Rijndael names, share
		// AesIvParameters.
		this.put("AlgorithmParameters.AES-IV",	"com.solrator.toolkit.security.crypto.cipher.AesIvParameters");
		this.put("Alg.Alias.AlgorithmParameters.AES",	"AES-IV");
		this.put("Alg.Alias.AlgorithmParameters.aes128-CBC",		"AES-IV");
		this.put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.2",	"AES-IV");
		this.put("Alg.Alias.AlgorithmParameters.aes192-CBC",		"AES-IV");
		this.put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.22",	"AES-IV");
		this.put("Alg.Alias.AlgorithmParameters.aes256-CBC",		"AES-IV");
		this.put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.42",	"AES-IV");
		this.put("Alg.Alias.AlgorithmParameters.Rijndael",	"AES-IV");
		this.put("Alg.Alias.AlgorithmParameters.Rijndael-256",	"AES-IV");
                // Cast5 and CAST5 differ only in case and are listed separately; both resolve to
                // CAST128.
                this.put("AlgorithmParameters.CAST128",	"iaik.security.cipher.CAST128Parameters");
		this.put("Alg.Alias.AlgorithmParameters.CAST5",	"CAST128");
		this.put("Alg.Alias.AlgorithmParameters.Cast5",	"CAST128");
		this.put("Alg.Alias.AlgorithmParameters.CAST",	"CAST128");
		this.put("Alg.Alias.AlgorithmParameters.cast5CBC",	"CAST128");
		this.put("Alg.Alias.AlgorithmParameters.1.2.840.113533.7.66.10",	"CAST128");
		this.put("AlgorithmParameters.CAST3",	"com.solrator.toolkit.security.crypto.cipher.Cast3Parameters");
		this.put("Alg.Alias.AlgorithmParameters.Cast3",	"CAST3");
		this.put("Alg.Alias.AlgorithmParameters.cast3CBC",	"CAST3");
		this.put("Alg.Alias.AlgorithmParameters.1.2.840.113533.7.66.3",	"CAST3");
		// The GCM parameter aliases repeat the names and OIDs of the GCM cipher aliases, so one
		// OID string finds both the cipher and its parameters.
		this.put("AlgorithmParameters.GCM", "com.solrator.toolkit.security.crypto.cipher.GcmParameters");
		this.put("Alg.Alias.AlgorithmParameters.AES/GCM/NoPadding", "GCM");
		this.put("Alg.Alias.AlgorithmParameters.aes128-GCM", "GCM");
		this.put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.6", "GCM");
		this.put("Alg.Alias.AlgorithmParameters.aes192-GCM", "GCM");
		this.put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.26", "GCM");
		this.put("Alg.Alias.AlgorithmParameters.aes256-GCM", "GCM");
		this.put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.46", "GCM");
		// IDEA and RC2 parameters are each reachable by a CBC name and an OID.
		this.put("AlgorithmParameters.IDEA",	"com.solrator.toolkit.security.provider.IDEAParameters");
		this.put("Alg.Alias.AlgorithmParameters.IDEA-CBC",		"IDEA");
		this.put("Alg.Alias.AlgorithmParameters.1.3.6.1.4.1.188.7.1.1.2",	"IDEA");
		this.put("AlgorithmParameters.RC2",	"iaik.security.cipher.RC2Parameters");
		this.put("Alg.Alias.AlgorithmParameters.rc2-cbc",		"RC2");
		this.put("Alg.Alias.AlgorithmParameters.1.2.840.113549.3.2",	"RC2");
		// One AesKeyWrapParameters class serves both the AESKeyWrap and AESKeyWrapPad names.
		this.put("AlgorithmParameters.AesKeyWrap", "com.solrator.toolkit.security.crypto.params.AesKeyWrapParameters");
		this.put("Alg.Alias.AlgorithmParameters.AESKeyWrap",		"AesKeyWrap");
		this.put("Alg.Alias.AlgorithmParameters.AESKeyWrapPad",		"AesKeyWrap");
		// The RSAPSS parameter aliases include the same OID as the RSAPSS signature alias.
		this.put("AlgorithmParameters.RSAPSS", "com.solrator.toolkit.security.crypto.rsa.RsaPssParameters");
		this.put("Alg.Alias.AlgorithmParameters.RSA-PSS", "RSAPSS");
		this.put("Alg.Alias.AlgorithmParameters.id-RSASSA-PSS", "RSAPSS");
		this.put("Alg.Alias.AlgorithmParameters.1.2.840.113549.1.1.10", "RSAPSS");
		// RSA-OAEP
		this.put("AlgorithmParameters.RSA-OAEP", "com.solrator.toolkit.security.crypto.rsa.RsaOAEPParameter");
		this.put("Alg.Alias.AlgorithmParameters.RSA/OAEP","RSA-OAEP");
		this.put("Alg.Alias.AlgorithmParameters.RSA/OAEP/PKCS1Padding","RSA-OAEP");
		this.put("Alg.Alias.AlgorithmParameters.1.2.840.113549.1.1.7","RSA-OAEP");
		// Elliptic Curve Parameters
		this.put("AlgorithmParameters.EC", "com.solrator.toolkit.security.crypto.ec.EcAlgorithmParameters");
		this.put("Alg.Alias.AlgorithmParameters.ECDSA", "EC");
		this.put("Alg.Alias.AlgorithmParameters.1.2.840.10045.2.1", "EC");
		// Elliptic Curve Parameters for specified signatures
		this.put("AlgorithmParameters.SPECIFIEDwithECDSA", "com.solrator.toolkit.security.crypto.ec.EcdsaWithSpecifiedParameters");
		this.put("Alg.Alias.AlgorithmParameters.SPECIFIED/ECDSA", "SPECIFIEDwithECDSA");
		this.put("Alg.Alias.AlgorithmParameters.ecdsa-with-Specified", "SPECIFIEDwithECDSA");
		this.put("Alg.Alias.AlgorithmParameters.1.2.840.10045.4.3", "SPECIFIEDwithECDSA");

		// Algorithm Parameters for CMS
		this.put("AlgorithmParameters.CMS-PWRI-KEK","iaik.security.cipher.PWRIKekWrapParameters");
		this.put("AlgorithmParameters.PBES2","iaik.security.pbe.PBES2Parameters");


		// Key stores
		this.put("KeyStore.Entrust",		"com.solrator.toolkit.credentials.EntrustKeyStoreSpi");

		// Trust Managers and Key Managers
		this.put("TrustManagerFactory.PKIX", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
		this.put("TrustManagerFactory.X509", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
		this.put("TrustManagerFactory.SunX509", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
		this.put("TrustManagerFactory.IbmX509", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
		this.put("KeyManagerFactory.PKIX", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
		this.put("KeyManagerFactory.X509", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
		this.put("KeyManagerFactory.SunX509", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
		this.put("KeyManagerFactory.IbmX509", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
		
		// No class is fixed here for X.509. An entry appears only if another installed provider
		// supplies one and the lookup below succeeds.
		registerCertificateFactory( "X.509" );
		
		// Plug in the CV Certificates Components
		this.put("CertificateFactory.CV", "com.solrator.toolkit.eac.keystore.CvCertificateFactorySpi");
		this.put("CertificateFactory.CVCertRequest", "com.solrator.toolkit.eac.keystore.CvCertificateRequestFactorySpi");
		this.put("CertificateFactory.CVDataWrapper", "com.solrator.toolkit.eac.keystore.CvCertificateWrapperFactorySpi");

		// Load the IAIK classes and register the extension OIDs with IAIK
		Util.loadClass("iaik.asn1.ASN1", true);
		Util.loadClass("iaik.asn1.structures.AlgorithmID", true);
		Util.loadClass("iaik.x509.X509Extensions", true);


		// Each register call ties an extension OID to the class X509Extensions uses for it. The
		// first four are IAIK classes and the rest are toolkit classes. The calls repeat on every
		// construction of Entrust.
		X509Extensions.register(CertificateIssuer.oid,             CertificateIssuer.class);
		X509Extensions.register(HoldInstructionCode.oid,           HoldInstructionCode.class);
		X509Extensions.register(InvalidityDate.oid,                InvalidityDate.class);
		X509Extensions.register(IssuingDistributionPoint.oid,      IssuingDistributionPoint.class);

		// These eight toolkit extensions, including the Old* variants, are added to the same
		// X509Extensions table as the IAIK ones above.
		X509Extensions.register(EntrustVersInfo.oid,               EntrustVersInfo.class);
		X509Extensions.register(KeyAttributes.oid,                 KeyAttributes.class);
		X509Extensions.register(OldAuthorityKeyIdentifier.oid,     OldAuthorityKeyIdentifier.class);
		X509Extensions.register(OldBasicConstraints.oid,           OldBasicConstraints.class);
		X509Extensions.register(OldCRLDistributionPoints.oid,      OldCRLDistributionPoints.class);
		X509Extensions.register(OldIssuingDistributionPoint.oid,    OldIssuingDistributionPoint.class);
		X509Extensions.register(PKCS12ExportPermission.oid,              PKCS12ExportPermission.class);
		X509Extensions.register(InhibitAnyPolicy.oid,		InhibitAnyPolicy.class);
	}
	
	
	// Retrieve the certificate factory for the given type from the installed
	// providers, and save the class name of that factory into the Entrust
	// provider.
	//
	// Nothing is saved when the factory's provider name starts with
	// "com.solrator.toolkit." or "iaik.".
	//
	// This makes no attempt to initialize or pass any input
	// parameters to the factory.
	private void
	registerCertificateFactory( String algorithm )
	{
		// Any exception here ends the method silently with no entry stored. That includes the one
		// getInstance throws when no installed provider offers the type.
		try
		{
			// getInstance without a provider searches the installed providers in preference order.
			// The class name of the factory from the provider it returns is what gets copied.
			CertificateFactory certFactory = CertificateFactory.getInstance( algorithm );
			if( certFactory == null )
			{
				return;
			}

			Provider p = certFactory.getProvider();
			if( p == null ) 
			{
				return;
			}

			Class c = p.getClass();
			if( c == null ) 
			{
				return;
			}

			String pname = p.getName();
			if( pname == null ) 
			{
				return;
			}

			// Lowercasing makes the prefix tests ignore case; for example, a provider named
			// "IAIK.X" becomes "iaik.x" and is skipped.
			pname = pname.toLowerCase();
			
			// A provider whose name starts with either prefix contributes nothing, so this
			// provider then has no X.509 factory entry.
			if( pname.startsWith( "com.solrator.toolkit." ) )
			{
				return;
			}

			if( pname.startsWith( "iaik." ) )
			{
				return;
			}

			// The direct key comes first. For example, for a provider mapping
			// "CertificateFactory.X.509" to a class name, sname is that name.
			String sname = p.getProperty( "CertificateFactory."+ algorithm );
			
			if( sname == null )
			{
				// Falls back through one alias hop. If "Alg.Alias.CertificateFactory.X.509" is
				// "X509", the class name is read from "CertificateFactory.X509"; a chain of
				// aliases is not followed further.
				String  aliasAlg = p.getProperty( "Alg.Alias.CertificateFactory." + algorithm );
				
				if( aliasAlg != null )
				{
					sname = p.getProperty( "CertificateFactory." + aliasAlg );
				}
			}

			if( sname == null )
			{
				return;
			}

			// Stores the found class name under this provider's own key, replacing any value
			// already there; only the string is copied.
			put( "CertificateFactory." + algorithm, sname );
		}
		catch( Exception e )
		{
		}
	}
	/**
	 * On OS/390 and Z/OS, checks the license string and exits the VM when
	 * no valid license is found.
	 */
	static final void checkLicense()
	{
		// Once the flag is set, later calls return here, so within one class initialisation the
		// check runs at most once.
		if (licenseChecked)
		return;

		// Mark as being checked so the check is not repeated.
		licenseChecked = true;

		// If os.name is unset, the default "UNIX" fails the platform test and the method returns.
		// The comparison ignores case, so "z/os" also triggers the check.
		String os = System.getProperty("os.name", "UNIX");
		if (!(os.equalsIgnoreCase("OS/390") || os.equalsIgnoreCase("Z/OS")))
		{
			return;
		}

		String hexString;
		license licenseObject = null;

		try
		{
			// The license class is looked up by name. If it is missing or not of type license, the
			// resulting exception is handled by the catch below with the same message and exit.
			Class licenselicense = Class.forName("com.solrator.toolkit.security.provider.licenseImpl");
			licenseObject = (com.solrator.toolkit.security.provider.license)licenselicense.newInstance();
			hexString = licenseObject.getLicenseString();

			// A false result and any exception thrown by verifyLicense both end in the same
			// message and exit.
			if (!verifyLicense(hexString))
			{
				System.err.println(noLicenseMessage);
				// The VM exits with status 0, the same as a normal end, and no later code in the
				// caller runs.
				System.exit(0);
			}
		}
		catch (Exception e)
		{
			System.err.println(noLicenseMessage);
			System.exit(0);

		}
}

	/**
	 * Checks the license to see if it is valid or not.  Returns true if it
	 * is good.
	 *
	 */
	private static final boolean verifyLicense(String hexString) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException
	{
		// ensure that we have all Entrust crypto available
		Initializer.getInstance().setProviders();

		// Grab the byte array from a hex string.
		ByteArray license = new ByteArray();
		// The hex string is turned into the raw license bytes that the layout checks below work
		// on.
		license.fromHexString(hexString);
		byte [] licenseData = license.getArray();
		// The layout is data, then a 20-byte digest, then a 128-byte signature, so the length must
		// reach 149 to leave at least one data byte. For example, a 160-byte license gives 12 data
		// bytes.
		if (licenseData.length < 149)
		return false;

		// Split into the data, the 20 byte digest and the 128 byte signature.
		byte [] signature = new byte[128];
		// The sizes 20 and 128 match a SHA-1 digest and a 128-byte RSA signature block.
		byte [] digest = new byte[20];
		byte [] theRest = new byte[licenseData.length-148];

		// With L bytes, the digest is taken from offset L-148, the signature from L-128 to the
		// end, and the data from 0 up to L-148. For L = 160 that means data 0..11, digest 12..31
		// and signature 32..159.
		System.arraycopy(licenseData, licenseData.length-148, digest, 0, 20);
		System.arraycopy(licenseData, licenseData.length-128, signature, 0, 128);
		System.arraycopy(licenseData, 0, theRest, 0, licenseData.length-148);

		// Append the bytes of the constant number to the data.
		BigInteger constantbi = new BigInteger("1552551556678883828818388288382");
		// The data is followed by the constant's bytes from BigInteger.toByteArray (big-endian
		// two's complement). This combined array is both hashed and fed to the signature check.
		ByteArray first23 = new ByteArray (theRest);
		first23.append(constantbi.toByteArray());
		byte [] first23Array = first23.getArray();

		// Hash the data and the constant and compare with the stored digest.
		byte [] calculatedDigest =  AlgorithmID.MessageDigestAlgs.id_sha1.getEntrustMessageDigestInstance().digest(first23Array);

		// The SHA-1 result and the stored digest are compared as byte arrays; both are 20 bytes
		// long.
		ByteArray digestBA = new ByteArray(digest);
		ByteArray testingBA = new ByteArray(calculatedDigest);
		// A digest mismatch returns false before any signature work is done.
		if (! digestBA.isEqual(testingBA))
		return false;

		// The public key that verifies the license signature.
		ByteArray keyBA = new ByteArray();
		// The fixed hex text is parsed into key bytes, which RSAPublicKey then decodes into the
		// verifying key.
		keyBA.fromHexString("30819f300d06092a864886f70d010101050003818d0030818902818100a89d01bb7ec5f9074ab398bdc0572ab8f84fe9cc81f15a0d4d9a7d0cd0c541652a2115ef855f7ff6ad38af189e5e492f4b322afd1d93351906eeb5e5501abdf2d500246b9ac1ce82a73f6da2a0e18394ca52dc3fefe559d8c62b65d32c18d71f939323f41dc406d393c62476d4e0628c7c4e801cdab6615aeff0a0e8425fff990203010001");
		byte [] keyEnc = keyBA.getArray();
		RSAPublicKey key = new RSAPublicKey(keyEnc);

		// Create the signing object.
		Signature sig = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getEntrustSignatureInstance();
		// initVerify puts the signature object into verify mode with the fixed public key. The
		// SHA-1 with RSA instance comes from the toolkit's AlgorithmID table, not from a provider
		// name.
		sig.initVerify(key);
		// The signed input is the combined array followed by the stored digest, fed in that order.
		// Changing the order or leaving out either part changes the input, so verification then
		// fails.
		sig.update(first23Array);

		// The signature covers both the data and the digest.
		sig.update(digest);

		// Now to check to see if the signature works or not.
		if (! sig.verify(signature))
		return false;
		else
		return true;
	}
}
