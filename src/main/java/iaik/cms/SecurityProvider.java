package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SecurityProvider class is the base class for a self defined security
 * provider. It provides the factory methods for the cryptographic objects
 * (cipher, key generator, etc.). For key generation the secure random
 * generator is initialized with the generator returned by a call to
 * <CODE>SecurityProvider.getSecureRandom()</CODE>.
 */
public class SecurityProvider
{

	/**
	 * The suffix names the RSA role. getCipher strips it before looking up the transformation.
	 */
	public static final String ALG_CIPHER_RSA_DECRYPT = "RSA/ECB/PKCS1Padding/Decrypt";
	public static final String ALG_CIPHER_RSA_ENCRYPT = "RSA/ECB/PKCS1Padding/Encrypt";

	public static final String ALG_CIPHER_RSA_VERIFY = "RSA/ECB/PKCS1Padding/Verify";
	public static final String ALG_CIPHER_RSA_SIGN = "RSA/ECB/PKCS1Padding/Sign";

	public static final String ALG_CIPHER_RSA = "RSA/ECB/PKCS1Padding";

	public static final String ALG_KEYEX_ESDH = "ESDH";
	public static final String ALG_KEYEX_DH = "DH";

	public static final String ALG_SIGNATURE_MD5RSA = "MD5withRSA";

	public static final String ALG_SIGNATURE_RAWECDSA = "RawECDSA";

	public static final String ALG_SIGNATURE_RAWDSA = "RawDSA";
	public static final String ALG_SIGNATURE_SHADSA = "SHA1withDSA";

	public static final String ALG_HMAC_SHA = "HmacSHA1";
	public static final String ALG_HMAC_MD5 = "HmacMD5";

	public static final String ALG_DIGEST_SHA = "SHA";
	public static final String ALG_DIGEST_MD5 = "MD5";

	public static final String IMPLEMENTATION_NAME_RSA = "RSA";

	public static final String IMPLEMENTATION_NAME_ECDSA = "ECDSA";

	public static final String IMPLEMENTATION_NAME_DSA = "DSA";

	/**
	 * These are this class's own mode numbers, not the JCE ones. convertCipherMode maps them.
	 */
	public static final int CIPHER_UNWRAP = 4;

	public static final int CIPHER_WRAP = 3;

	public static final int CIPHER_DECRYPT = 2;

	public static final int CIPHER_ENCRYPT = 1;

	public static final int CIPHER_NONE = 0;

	public static final int SIGNATURE_VERIFY = 2;

	public static final int SIGNATURE_SIGN = 1;

	public static final int SIGNATURE_NONE = 0;

	protected SecureRandom random;

	/**
	 * set of provider names to try or null if any provider should be queried.
	 * Default is null.
	 */
	protected String[] providerNames;

	/**
	 * provider name to try or null if any provider should be queried. It is
	 * tried after the providers in providerNames. Default is null.
	 */
	protected String providerName;

	private static SecurityProvider defaultProvider;

	private static AlgorithmID getDigestAlgorithmId(String algorithmName)
	{
		AlgorithmID algID = null;

		// Matching ignores case, and an unrecognized name yields null.
		if (algorithmName.equalsIgnoreCase(ALG_DIGEST_SHA)
				|| algorithmName.equalsIgnoreCase("SHA-1")
				|| algorithmName.equalsIgnoreCase("SHA1")
				|| algorithmName.equalsIgnoreCase("RSA-SHA1"))
		{
			algID = AlgorithmID.sha1;
		}
		else if (algorithmName.equalsIgnoreCase(ALG_DIGEST_MD5)
				|| algorithmName.equalsIgnoreCase("RSA-MD5"))
		{
			algID = AlgorithmID.md5;
		}
		else if (algorithmName.equalsIgnoreCase("SHA224") || algorithmName.equalsIgnoreCase("SHA-224"))
		{
			algID = AlgorithmID.sha224;
		}
		else if (algorithmName.equalsIgnoreCase("SHA256") || algorithmName.equalsIgnoreCase("SHA-256"))
		{
			algID = AlgorithmID.sha256;
		}
		else if (algorithmName.equalsIgnoreCase("SHA384") || algorithmName.equalsIgnoreCase("SHA-384"))
		{
			algID = AlgorithmID.sha384;
		}
		else if (algorithmName.equalsIgnoreCase("SHA512") || algorithmName.equalsIgnoreCase("SHA-512"))
		{
			algID = AlgorithmID.sha512;
		}

		return algID;
	}

	/**
	 * Parses the given comma separated String and returns the corresponding
	 * AlgorithmIDs (if available).
	 * @param micalgs
	 *            the comma separated MIC algorithm names
	 * @return zero, one or more AlgorithmIDs of the given micalgs
	 */
	public AlgorithmID[] getMicAlgs(String micalgs)
	{
		// Unknown names are dropped silently, and null or empty input gives an empty array, never
		// null. For example, "sha1, md5, foo" gives sha1 and md5.
		Vector algIDs = new Vector();

		if (micalgs != null)
		{
			StringTokenizer st = new StringTokenizer(micalgs, ",");

			while (st.hasMoreTokens())
			{
				// Tokens are trimmed so that names after ", " still match.
				String micAlg = st.nextToken().trim();

				AlgorithmID algID = getDigestAlgorithmId(micAlg);

				if (algID != null)
				{
					algIDs.addElement(algID);
				}
			}
		}

		AlgorithmID[] ret = new AlgorithmID[algIDs.size()];
		algIDs.copyInto(ret);

		return ret;
	}

	/**
	 * Convert the cipher mode from SecurityProvider mode to JCE Cipher mode.
	 */
	protected static int convertCipherMode(int aMode) {
		switch (aMode) {
			case CIPHER_ENCRYPT:
			return javax.crypto.Cipher.ENCRYPT_MODE;
			case CIPHER_DECRYPT:
			return javax.crypto.Cipher.DECRYPT_MODE;
			case CIPHER_WRAP:
			return javax.crypto.Cipher.WRAP_MODE;
			case CIPHER_UNWRAP:
			return javax.crypto.Cipher.UNWRAP_MODE;
			default:
			return -1;
		}
	}

	public synchronized void setSecureRandom(SecureRandom theRandom)
	{
		this.random = theRandom;
	}

	public SecureRandom getSecureRandom()
	{
		// Created on first use and kept for all later key, cipher and key agreement
		// initializations.
		if (random == null)
		{
			setSecureRandom(new SecureRandom());
		}
		return random;
	}

	/**
	 * Create a PBE key from the given password. The generated key type depends
	 * on the given <code>pbeKeyAlg</code>.
	 * 
	 * @param password
	 *            the password used to generate the key
	 * @param pbeKeyAlg
	 *            the algorithm for which the key will be used
	 * @return a SecretKey
	 */
	public Key getPBEKey(char[] password, AlgorithmID pbeKeyAlg)
			throws Exception
	{
		// Only the password goes into the spec. The key type is chosen by the factory picked from
		// pbeKeyAlg.
		PBEKeySpec keySpec = new PBEKeySpec(password);

		return getSecretKeyFactory(pbeKeyAlg).generateSecret(keySpec);
	}

	/**
	 * Create AlgorithmParameters from the given AlgorithmID if possible.
	 * 
	 * @param algorithm
	 *            the AlgorithmID used to initialize the parameters
	 * @return the AlgorithmParameters
	 */
	public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithm)
			throws Exception
	{

		// try to create parameters with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; pi < providerNames.length; pi++)
			{
				try
				{
					return algorithm.getAlgorithmParameters(null,
							providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}

		if (providerName != null)
		{
			try
			{
				return (algorithm.getAlgorithmParameters(null, providerName));
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		return algorithm.getAlgorithmParameters();
	}

	/**
	 * Generates a key agreement key pair with the domain parameters of the
	 * other party's public key. Not supported by this implementation; always
	 * throws an exception.
	 * @param keyAgreementAlg
	 *            the key agreement algorithm
	 * @param pubKey
	 *            the other party's public key
	 * @return the generated key pair
	 */
	protected KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreementAlg,
			PublicKey pubKey) throws Exception
	{
		// The base class cannot derive key pair parameters from a public key independently of the
		// provider. A subclass that supports this must override the method.
		throw new Exception(
				"Cannot provider indepently init key agreement key pair generator with parameters from public key!");
	}

	/**
	 * Checks whether the domain parameters of the given keys are equal or not
	 * 
	 * @param privKey
	 *            the private key
	 * @param pubKey
	 *            the public key
	 */
	protected void checkDomainParameters(PrivateKey privKey, PublicKey pubKey)
			throws InvalidParameterException
	{

		// The DH path casts both keys, so when privKey is a DH key, pubKey must be a DHPublicKey.
		// Otherwise a ClassCastException escapes, because only the non-DH path catches exceptions.
		if (privKey.getAlgorithm().equalsIgnoreCase("DH"))
		{
			DHPrivateKey dhPrivKey = (DHPrivateKey) privKey;
			DHPublicKey dhPubKey = (DHPublicKey) pubKey;

			DHParameterSpec dhPrivPar = dhPrivKey
					.getParams();
			DHParameterSpec dhPubPar = dhPubKey.getParams();

			// Only p and g are compared. If either key carries no parameters, the check passes.
			if (dhPrivPar != null)
			{
				// private key has DH parameters

				if ((dhPubPar != null)
						&& !((dhPrivPar.getP().equals(dhPubPar.getP())) && (dhPrivPar
								.getG().equals(dhPubPar.getG()))))
				{
					// pub-Key has DH parameters and the parameters differ
					throw new InvalidParameterException(
							"Different domain parameters for DH!");
				}
			}
		}
		else
		{
			try
			{
				ASN1Object derPrivKey = DerCoder.decode(privKey.getEncoded());
				AlgorithmID algPrivId = new AlgorithmID(derPrivKey
						.getComponentAt(1));
				ASN1Object parPriv = algPrivId.getParameter();

				if (parPriv != null)
				{
					// priv-Key has parameters

					ASN1Object derPubKey = DerCoder.decode(pubKey.getEncoded());
					AlgorithmID algPubId = new AlgorithmID(derPubKey
							.getComponentAt(1));
					ASN1Object parPub = algPubId.getParameter();

					if (parPub != null)
					{
						// compare

						if (!CryptoUtils.equalsBlock(DerCoder.encode(parPriv),
								DerCoder.encode(parPub)))
						{
							throw new InvalidParameterException(
									"Different domain parameters for "
											+ privKey.getAlgorithm());
						}
					}
				}
			}
			catch (Exception ex)
			{
				throw new InvalidParameterException(
						"Different domain parameters for "
								+ privKey.getAlgorithm());
			}
		}
	}

	/**
	 * Create a shared key encryption key (KEK) from a shared secret key using
	 * the given key agreement algorithm.
	 * 
	 * @param keyAgreementAlg
	 *            the key agreement algorithm (only
	 *            AlgorithmID.esdhKeyAgreement is supported)
	 * @param privKey
	 *            may be a private key of the sender or recipient
	 * @param pubKey
	 *            may be a public key of the sender or recipient (if privKey is
	 *            of the sender, pubKey is of the recipient). The algorithm of
	 *            the given keys has to match the key agreement algorithm
	 * @param keyEncryptionAlg
	 *            the key encryption algorithm used with the generated KEK
	 * @param keyLength
	 *            the key size in bits of the generated KEK
	 * @param partyAInfo
	 *            the partyAInfo used for ESDH
	 * @param keyEncryptionAlgorithm
	 *            the algorithm name of the generated KEK
	 * @return the generated KEK for specified key encryption algorithm
	 */
	protected SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementAlg,
			PrivateKey privKey, PublicKey pubKey, AlgorithmID keyEncryptionAlg,
			int keyLength, byte[] partyAInfo, String keyEncryptionAlgorithm)
			throws Exception
	{

		if (keyAgreementAlg.equals(AlgorithmID.esdhKeyAgreement))
		{

			ESDHKEKParameterSpec esdhParameterSpec;
			// The ESDH spec carries the KEK algorithm's OID, the KEK length in bits, and the
			// optional partyAInfo, so both sides derive the same KEK only if all three agree.
			esdhParameterSpec = new ESDHKEKParameterSpec(keyEncryptionAlg
					.getAlgorithm(), keyLength);
			esdhParameterSpec.setPartyAInfo(partyAInfo);


			// see if we can find such a key agreement
			KeyAgreement keyAgreement = getKeyAgreement(keyAgreementAlg,
					privKey, esdhParameterSpec);

			// do the key agreement
			keyAgreement.doPhase(pubKey, true);

			// generate the shared secret
			return keyAgreement
					.generateSecret(keyEncryptionAlgorithm);
		}
		else
		// other key agreements are not supported
		{
			throw new Exception("Key Agreement method "
					+ keyAgreementAlg.getAlgorithm().getName()
					+ " not supported!");
		}
	}

	/**
	 * Unwraps the provided bytes
	 * 
	 * @param bytes
	 *            the byte representation of the wrapped key
	 * @param keyEncryptionAlg
	 *            the AlgorithmID under which the key is encrypted
	 * @param keyEncryptionKey
	 *            the KEK used to encrypt the key
	 * @param algParameters
	 *            the AlgorithmParameters used to unwrap the key
	 * @param keyAlgorithm
	 *            the algorithm name of the unwrapped key
	 * @return the Key
	 */
	protected SecretKey unwrapKey(byte[] bytes,
			AlgorithmID keyEncryptionAlg, SecretKey keyEncryptionKey,
			AlgorithmParameters algParameters, String keyAlgorithm)
			throws Exception
	{
		// The parameters are passed through unchanged, and null lets getCipher take them from
		// keyEncryptionAlg.
		Cipher cipher = getCipher(keyEncryptionAlg, CIPHER_UNWRAP,
				keyEncryptionKey, algParameters);

		// The result is typed as a secret key of keyAlgorithm, whatever the KEK's own algorithm
		// is.
		return (SecretKey) cipher.unwrap(bytes, keyAlgorithm,
				Cipher.SECRET_KEY);
	}

	/**
	 * Wraps the provided key
	 * 
	 * @param key
	 *            the key to wrap
	 * @param keyEncryptionAlg
	 *            the AlgorithmID under which the key is encrypted
	 * @param keyEncryptionKey
	 *            the KEK used to encrypt the key
	 * @param algParameters
	 *            the AlgorithmParameters used to wrap the key
	 * @return the wrapped key
	 */
	protected byte[] wrapKey(SecretKey key, AlgorithmID keyEncryptionAlg,
			SecretKey keyEncryptionKey, AlgorithmParameters algParameters)
			throws Exception
	{
		// In wrap mode getCipher stores the parameters it used in keyEncryptionAlg, so the caller
		// must encode that AlgorithmID and not a copy made earlier.
		Cipher cipher = getCipher(keyEncryptionAlg, CIPHER_WRAP,
				keyEncryptionKey, algParameters);

		return cipher.wrap(key);
	}

	public KeyFactory getKeyFactory(AlgorithmID algID)
			throws NoSuchAlgorithmException
	{
		// try to create factory with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; pi < providerNames.length; pi++)
			{
				try
				{
					return algID.getKeyFactoryInstance(providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}
		if (providerName != null)
		{
			try
			{
				return algID.getKeyFactoryInstance(providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		return algID.getKeyFactoryInstance();
	}

	public SecretKeyFactory getSecretKeyFactory(AlgorithmID algorithm)
			throws NoSuchAlgorithmException
	{
		// try to create factory with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; pi < providerNames.length; pi++)
			{
				try
				{
					return algorithm
							.getSecretKeyFactoryInstance(providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}

		if (providerName != null)
		{
			try
			{
				return algorithm.getSecretKeyFactoryInstance(providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		return algorithm.getSecretKeyFactoryInstance();
	}

	public KeyGenerator getKeyGenerator(AlgorithmID algorithm, int keyLength)
			throws NoSuchAlgorithmException
	{
		KeyGenerator keyGen = null;

		// try to create Key Generator with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; (keyGen == null) && (pi < providerNames.length); pi++)
			{
				try
				{
					keyGen = algorithm.getKeyGeneratorInstance(providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}

		if ((keyGen == null) && (providerName != null))
		{
			try
			{
				keyGen = algorithm.getKeyGeneratorInstance(providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		if (keyGen == null)
		{
			keyGen = algorithm.getKeyGeneratorInstance();
		}

		// keyLength is in bits, and the generator always draws on this provider's random source.
		keyGen.init(keyLength, getSecureRandom());
		return keyGen;
	}

	protected KeyPairGenerator getKeyPairGenerator(AlgorithmID algorithm)
			throws NoSuchAlgorithmException
	{
		if (providerNames != null)
		{
			for (int pi = 0; pi < providerNames.length; pi++)
			{
				try
				{
					return algorithm
							.getKeyPairGeneratorInstance(providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}

		if (providerName != null)
		{
			try
			{
				return algorithm.getKeyPairGeneratorInstance(providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		return algorithm.getKeyPairGeneratorInstance();
	}

	/**
	 * Initializes a Cipher with AlgorithmID and the key.
	 * @param algorithm
	 *            the AlgorithmID
	 * @param cipherMode
	 *            CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP or CIPHER_UNWRAP
	 *            to choose the Cipher mode
	 * @param key
	 *            the key used with the Cipher
	 * @param params
	 *            the AlgorithmParameterSpec used with the Cipher
	 * @return Cipher initialized with the AlgorithmID
	 */
	protected Cipher getCipher(AlgorithmID algorithm, int cipherMode, Key key,
			AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, InvalidKeyException
	{
		// Any mode other than the four CIPHER_ constants maps to -1, which Cipher.init does not
		// accept.
		int cMode = convertCipherMode(cipherMode);
		Cipher cipher = null;

		// try to create cipher with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; (cipher == null) && (pi < providerNames.length); pi++)
			{
				try
				{
					cipher = algorithm.getCipherInstance(providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}
		// providerName is only consulted when none of providerNames yielded a cipher.
		if ((cipher == null) && (providerName != null))
		{
			try
			{
				cipher = algorithm.getCipherInstance(providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		if (cipher == null)
		{
			cipher = algorithm.getCipherInstance();
		}

		// With CIPHER_NONE the cipher is returned without init, and the AlgorithmID is left
		// untouched.
		if (cipherMode != CIPHER_NONE)
		{
			ASN1Object algParams = null;

			// without given parameters, take them from the AlgorithmID
			if (((cipherMode == CIPHER_DECRYPT)
					|| (cipherMode == CIPHER_UNWRAP)) && (params == null))
			{
				algParams = algorithm.getParameter();

				if (algParams != null)
				{
					if (algParams.isA(ASN.OCTET_STRING))
					{
						params = new IvParameterSpec((byte[]) algParams.getValue());
					}
					else if (algParams.isA(ASN.NULL))
					{
						// no special algorithm parameter used
						// (e.g. Blowfish)
					}
					else
					{
						throw new InvalidAlgorithmParameterException(
								"Cannot initialize cipher with unknown parameters from AlgorithmID!");
					}
				}
			}

			cipher.init(cMode, key, params, getSecureRandom());

			// Encrypt and wrap write the parameters the cipher chose back into the caller's
			// AlgorithmID, so the same object later carries the IV or parameters the recipient
			// needs. This mutates the argument.
			if ((cipherMode == CIPHER_ENCRYPT) || (cipherMode == CIPHER_WRAP))
			{
				java.security.AlgorithmParameters algParameters = cipher
						.getParameters();
				if (algParameters != null)
				{
					// cipher provides its parameters
					algorithm.setAlgorithmParameters(algParameters);
				}
				else
				{
					// no parameters available, fall back to the IV
					if (algorithm.getParameter() == null)
					{
						byte[] iv = cipher.getIV();
						if (iv != null)
						{
							algorithm.setParameter(new OCTET_STRING(iv));
						}
					}
				}
			}
		}

		return cipher;
	}

	/**
	 * Initializes a Cipher with AlgorithmID and the key.
	 * @param algorithm
	 *            the AlgorithmID
	 * @param cipherMode
	 *            CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP or CIPHER_UNWRAP
	 *            to choose the Cipher mode
	 * @param key
	 *            the key used with the Cipher
	 * @param params
	 *            the AlgorithmParameters used with the Cipher
	 * @return Cipher initialized with the AlgorithmID
	 */
	protected Cipher getCipher(AlgorithmID algorithm, int cipherMode, Key key,
			AlgorithmParameters params)
			throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, InvalidKeyException
	{

		// Null parameters are handed to the AlgorithmParameterSpec variant, so decrypt and unwrap
		// can still take their IV from the AlgorithmID.
		if (params == null)
		{
			return getCipher(algorithm, cipherMode, key,
					(AlgorithmParameterSpec) null);
		}

		Cipher cipher = null;

		// try to create cipher with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; (cipher == null) && (pi < providerNames.length); pi++)
			{
				try
				{
					cipher = algorithm.getCipherInstance(providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}
		if ((cipher == null) && (providerName != null))
		{
			try
			{
				cipher = algorithm.getCipherInstance(providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		if (cipher == null)
		{
			cipher = algorithm.getCipherInstance();
		}

		if (cipherMode != CIPHER_NONE)
		{
			cipher.init(convertCipherMode(cipherMode), key, params,
					getSecureRandom());

			if ((cipherMode == CIPHER_ENCRYPT) || (cipherMode == CIPHER_WRAP))
			{
				AlgorithmParameters algParameters = cipher.getParameters();
				if (algParameters != null)
				{
					// cipher provides its parameters
					algorithm.setAlgorithmParameters(algParameters);
				}
				else
				{
					// no parameters from the cipher, use the given ones or the IV
					if (algorithm.getParameter() == null)
					{
						if (params != null)
						{
							algorithm.setAlgorithmParameters(params);
						}
						else
						{
							byte[] iv = cipher.getIV();
							if (iv != null)
							{
								algorithm.setParameter(new OCTET_STRING(iv));
							}
						}
					}
				}
			}
		}

		return cipher;
	}

	/**
	 * Creates a Cipher for the given transformation name. Names starting with
	 * "RSA/ECB/PKCS1Padding" are mapped to "RSA/ECB/PKCS1Padding".
	 */
	protected Cipher getCipher(String algorithmName, int aMode, Key key,
			AlgorithmParameters params) throws Exception
	{

		// The RSA role constants differ only by a suffix, so each is reduced to the plain
		// transformation: "RSA/ECB/PKCS1Padding/Sign" becomes "RSA/ECB/PKCS1Padding". The role
		// itself is carried by aMode.
		if (algorithmName.startsWith(ALG_CIPHER_RSA))
		{
			algorithmName = ALG_CIPHER_RSA;
		}

		// try to create cipher with the specified providers
		Cipher cipher = null;

		if (providerNames != null)
		{
			for (int i = 0; (cipher == null) && (i < providerNames.length); i++)
			{
				try
				{
					cipher = Cipher.getInstance(algorithmName, providerNames[i]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}
		if ((cipher == null) && (providerName != null))
		{
			try
			{
				cipher = Cipher.getInstance(algorithmName, providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		if (cipher == null)
		{
			cipher = Cipher.getInstance(algorithmName);
		}
		if (aMode != CIPHER_NONE)
		{
			cipher.init(convertCipherMode(aMode), key, params, getSecureRandom());
		}

		return cipher;
	}

	/**
	 * Decrypts the key-encrypted data using the private key
	 * 
	 * @param cipherText
	 *            the cipher text to decrypt
	 * @param keyEncryptionAlg
	 *            the key encryption algorithm
	 * @param privKey
	 *            the private key of the recipient
	 * @return the decrypted key
	 */
	public SecretKey decryptKey(byte[] cipherText, AlgorithmID keyEncryptionAlg,
			PrivateKey privKey) throws Exception
	{
		Cipher cipher = null;

		// An RSA key transport decrypts with the fixed RSA transformation. Any other algorithm is
		// built from the AlgorithmID, and its parameters are taken from that ID.
		if (keyEncryptionAlg.getImplementationName() == IMPLEMENTATION_NAME_RSA)
		{
			cipher = getCipher(ALG_CIPHER_RSA_DECRYPT, CIPHER_DECRYPT, privKey, null);
		}
		else
		{
			cipher = getCipher(keyEncryptionAlg, CIPHER_DECRYPT, privKey, (AlgorithmParameters)null);
		}

		// decrypt the key
		return new SecretKeySpec(cipher.doFinal(cipherText), "RAW");
	}

	/**
	 * Encrypts the key with the public key of the recipient
	 * 
	 * @param key
	 *            the key to encrypt
	 * @param transportEncryptionAlg
	 *            the transport encryption algorithm
	 * @param pubKey
	 *            the public key of the recipient
	 * @return encrypted key
	 */
	public byte[] encryptKey(SecretKey key, AlgorithmID transportEncryptionAlg,
			PublicKey pubKey) throws Exception
	{
		Cipher cipher = null;

		// RSA is the only key transport supported for encryption. Every other algorithm throws.
		if (transportEncryptionAlg.getImplementationName() == IMPLEMENTATION_NAME_RSA)
		{
			cipher = getCipher(ALG_CIPHER_RSA_ENCRYPT, CIPHER_ENCRYPT, pubKey, null);
		}
		else
		{
			throw new NoSuchAlgorithmException("Unsupported Key Transport algorithm: "
					+ transportEncryptionAlg.getAlgorithm().getName());
		}

		return cipher.doFinal(key.getEncoded());
	}

	/**
	 * @param digestEncryptionAlg
	 *            the digest encryption algorithm
	 * @param compDigestAlg
	 *            the computed digest algorithm
	 * @param pubKey
	 *            the public key of the signer
	 * @param digest
	 *            the digest to be verified
	 * @param signature
	 *            the signature to be verified
	 * @return true, if the provided digest matches the provided signature
	 */
	protected boolean verifySignatureFromHash(
			AlgorithmID digestEncryptionAlg, AlgorithmID compDigestAlg,
			PublicKey pubKey, byte[] digest, byte[] signature)
			throws Exception
	{
		boolean result = false;
		String signerIm = digestEncryptionAlg.getImplementationName();

		if (signerIm == IMPLEMENTATION_NAME_RSA)
		{
			// Verification runs the public key in decrypt mode to recover what the signer
			// encrypted with the private key.
			Cipher cipher = getCipher(ALG_CIPHER_RSA_VERIFY, CIPHER_DECRYPT, pubKey, null);

			// The public-key operation recovers the encoded DigestInfo, which holds both the
			// digest algorithm and the digest value.
			byte[] rsaSignature = cipher.doFinal(signature);

			DigestInfo di = new DigestInfo(rsaSignature);
			// A DigestInfo naming another digest algorithm throws instead of returning false, so
			// the mismatch is reported apart from a wrong digest.
			if (!compDigestAlg.equals(di.getDigestAlgorithm()))
			{
				throw new SignatureException("Digest AlgorithmID mismatch!");
			}

			result = CryptoUtils.equalsBlock(digest, di.getDigest());
		}
		else if (signerIm == IMPLEMENTATION_NAME_DSA)
		{
			// The raw DSA and ECDSA signatures are fed the finished digest rather than the data,
			// so the digest must already be computed with compDigestAlg.
			Signature sig = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_VERIFY, pubKey);
			sig.update(digest);
			result = sig.verify(signature);
		}
		else if (signerIm == IMPLEMENTATION_NAME_ECDSA)
		{
			Signature sig = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_VERIFY, pubKey);
			sig.update(digest);
			result = sig.verify(signature);
		}
		else
		{
			throw new NoSuchAlgorithmException("Algorithm "
					+ digestEncryptionAlg.getAlgorithm().getName()
					+ " not supported!");
		}

		return result;
	}

	/**
	 * @param digestEncryptionAlg
	 *            the digest encryption algorithm
	 * @param compDigestAlg
	 *            the algorithm used to calculate messageDigest
	 * @param pubKey
	 *            the public key of the signer
	 * @param signedAttributes
	 *            the DER encoded signed attributes of the signature to be
	 *            verified
	 * @param signature
	 *            the signature to be verified
	 * @return true, if the provided signature matches provided signedAttributes
	 */
	protected boolean verifySignatureFromSignedAttributes(
			AlgorithmID digestEncryptionAlg, AlgorithmID compDigestAlg,
			PublicKey pubKey, byte[] signedAttributes, byte[] signature)
			throws Exception
	{
		Signature sig = null;

		if (digestEncryptionAlg.getImplementationName() == IMPLEMENTATION_NAME_RSA)
		{
			// The JCA name is built from the digest's implementation name, so a name of "SHA"
			// gives "SHAWithRSA". The AlgorithmID is then not consulted for the signature name.
			String algEncAlgName = compDigestAlg.getImplementationName() + "WithRSA";

			sig = getSignature(algEncAlgName, SIGNATURE_VERIFY, pubKey);
		}
		else
		{
			// Algorithms other than RSA use the signature defined by the AlgorithmID itself.
			sig = getSignature(digestEncryptionAlg, SIGNATURE_VERIFY, pubKey);
		}

		sig.update(signedAttributes);
		return sig.verify(signature);
	}

	/**
	 * @param digestEncryptionAlg
	 *            the digest encryption algorithm
	 * @param compDigestAlg
	 *            the algorithm used to calculate messageDigest
	 * @param privKey
	 *            the private key of the signer
	 * @param digest
	 *            the digest of the data to sign
	 * @return the signature of the provided digest
	 */
	protected byte[] calculateSignatureFromHash(
			AlgorithmID digestEncryptionAlg, AlgorithmID compDigestAlg,
			PrivateKey privKey, byte[] digest) throws Exception
	{
		byte[] signature = null;
		String signerIm = digestEncryptionAlg.getImplementationName();

		if (signerIm == IMPLEMENTATION_NAME_RSA)
		{
			// calculate the signature according to the digest algorithm
			byte[] digestInf = new DigestInfo(compDigestAlg, digest).toByteArray();
			Cipher cipher = getCipher(ALG_CIPHER_RSA_SIGN, CIPHER_ENCRYPT, privKey, null);

			signature = cipher.doFinal(digestInf);
		}
		else if (signerIm == IMPLEMENTATION_NAME_DSA)
		{
			Signature sig = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_SIGN, privKey);
			sig.update(digest);
			signature = sig.sign();
		}
		else if (signerIm == IMPLEMENTATION_NAME_ECDSA)
		{
			Signature sig = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_SIGN, privKey);
			sig.update(digest);
			signature = sig.sign();
		}
		else
		{
			throw new NoSuchAlgorithmException("Algorithm "
					+ digestEncryptionAlg.getAlgorithm().getName()
					+ " not supported!");
		}

		return signature;
	}

	/**
	 * @param digestEncryptionAlg
	 *            the digest encryption algorithm
	 * @param compDigestAlg
	 *            the algorithm used to calculate messageDigest
	 * @param privKey
	 *            the private key of the signer
	 * @param signedAttributes
	 *            the DER encoded signed attributes
	 * @return the signature of the provided signed attributes
	 */
	protected byte[] calculateSignatureFromSignedAttributes(
			AlgorithmID digestEncryptionAlg, AlgorithmID compDigestAlg,
			PrivateKey privKey, byte[] signedAttributes)
			throws Exception
	{
		Signature sig = null;

		if (digestEncryptionAlg.getImplementationName() == IMPLEMENTATION_NAME_RSA)
		{
			String algEncAlgName = compDigestAlg.getImplementationName() + "WithRSA";

			sig = getSignature(algEncAlgName, SIGNATURE_SIGN, privKey);
		}
		else
		{
			sig = getSignature(digestEncryptionAlg, SIGNATURE_SIGN, privKey);
		}

		sig.update(signedAttributes);
		return sig.sign();
	}

	/**
	 * Creates a key agreement from a specified key agreement method (e.g.
	 * AlgorithmID.esdhKeyAgreement)
	 * 
	 * @param keyAgreementAlg
	 *            the key agreement method
	 * @param key
	 *            the private key
	 * @param params
	 *            the algorithm parameter spec
	 * @return the key agreement class according to the key agreement method
	 */
	protected KeyAgreement getKeyAgreement(AlgorithmID keyAgreementAlg,
			Key key, AlgorithmParameterSpec params) throws Exception
	{
		KeyAgreement keyAgreement = null;

		// try to create key agreement with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; (keyAgreement == null) && (pi < providerNames.length); pi++)
			{
				try
				{
					keyAgreement = keyAgreementAlg
							.getKeyAgreementInstance(providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}
		if ((keyAgreement == null) && (providerName != null))
		{
			try
			{
				keyAgreement = keyAgreementAlg
						.getKeyAgreementInstance(providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		if (keyAgreement == null)
		{
			keyAgreement = keyAgreementAlg.getKeyAgreementInstance();
		}

		// The key agreement is initialized here, so callers only need to call doPhase and
		// generateSecret.
		keyAgreement.init(key, params, getSecureRandom());

		return keyAgreement;
	}

	/**
	 * Creates a signature from a specified algorithm.
	 * @param algorithmID
	 *            the algorithm ID
	 * @param mode
	 *            the mode of the signature
	 * @param key
	 *            the key used to initialize the signature
	 * @return Signature
	 */
	protected Signature getSignature(AlgorithmID algorithmID, int mode, Key key)
	throws Exception
	{
		Signature signature = null;

		// try to create signature with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; (signature == null) && (pi < providerNames.length); pi++)
			{
				try
				{
					signature = algorithmID.getSignatureInstance(providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}
		if ((signature == null) && (providerName != null))
		{
			try
			{
				signature = algorithmID.getSignatureInstance(providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		if (signature == null)
		{
			signature = algorithmID.getSignatureInstance();
		}

		// With SIGNATURE_NONE the signature is returned uninitialized. For sign the key must be a
		// PrivateKey and for verify a PublicKey, or the cast fails.
		if (mode == SIGNATURE_SIGN)
		{

			// Initialize the signature with private key
			signature.initSign((PrivateKey)key);
		}
		else if (mode == SIGNATURE_VERIFY)
		{

			// Initialize the signature with public key
			signature.initVerify((PublicKey)key);
		}

		return signature;
	}

	/**
	 * Creates a signature from a specific algorithm
	 * 
	 * @param signatureAlgName
	 *            the name of the signature algorithm
	 * @param mode
	 *            the mode of the signature
	 * @param key
	 *            the key used to initialize the signature
	 * @return the generated signature
	 */
	protected Signature getSignature(String signatureAlgName, int mode, Key key)
			throws Exception
	{
		Signature signature = null;

		// try to create signature with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; (signature == null) && (pi < providerNames.length); pi++)
			{
				try
				{
					signature = Signature.getInstance(signatureAlgName,
							providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}
		if ((signature == null) && (providerName != null))
		{
			try
			{
				signature = Signature
						.getInstance(signatureAlgName, providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		if (signature == null)
		{
			signature = Signature.getInstance(signatureAlgName);
		}

		// With SIGNATURE_NONE the signature is returned uninitialized. Sign needs a PrivateKey and
		// verify a PublicKey, or the cast fails.
		if (mode == SIGNATURE_SIGN)
		{
			// Initialize the signature with private key
			signature.initSign((PrivateKey)key);
		}
		else if (mode == SIGNATURE_VERIFY)
		{
			// Initialize the signature with public key
			signature.initVerify((PublicKey)key);
		}

		return signature;
	}

	protected Mac getMac(String macAlgName, Key key) throws Exception
	{
		Mac mac = null;
		// try to create mac with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; (mac == null) && (pi < providerNames.length); pi++)
			{
				try
				{
					mac = Mac.getInstance(macAlgName, providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}
		if ((mac == null) && (providerName != null))
		{
			try
			{
				mac = Mac.getInstance(macAlgName, providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		if (mac == null)
		{
			mac = Mac.getInstance(macAlgName);
		}

		// A null key returns an uninitialized Mac, which the caller must init before use.
		if (key != null)
		{
			mac.init(key);
		}

		return mac;
	}

	public MessageDigest getMessageDigest(AlgorithmID digAlgorithm)
			throws NoSuchAlgorithmException
	{
		// try to create digest with the specified providers
		if (providerNames != null)
		{
			for (int pi = 0; pi < providerNames.length; pi++)
			{
				try
				{
					return digAlgorithm
							.getMessageDigestInstance(providerNames[pi]);
				}
				catch (GeneralSecurityException ex)
				{
					// ignore
				}
			}
		}

		if (providerName != null)
		{
			try
			{
				return digAlgorithm.getMessageDigestInstance(providerName);
			}
			catch (GeneralSecurityException ex)
			{
				// ignore
			}
		}

		return digAlgorithm.getMessageDigestInstance();
	}

	/**
	 * Creates a SecurityProvider.
	 */
	public SecurityProvider()
	{
		// With neither providerName nor providerNames set, every lookup goes to whatever provider
		// is installed.
		this((String)null);
	}

	/**
	 * Creates a SecurityProvider with the given provider name.
	 * 
	 * @param providerName
	 *            the name of the Provider
	 */
	public SecurityProvider(String providerName)
	{
		this.providerName = providerName;
	}

	/**
	 * Creates a SecurityProvider with the given list of provider names.
	 * 
	 * @param providerNames
	 *            list of provider names.
	 */
	public SecurityProvider(String[] providerNames)
	{
		this.providerNames = providerNames;
	}

	/**
	 * Sets the default SecurityProvider.
	 * 
	 * @param secProvider
	 *            the SecurityProvider
	 */
	public static void setSecurityProvider(SecurityProvider secProvider)
	{
		// Passing null makes the next getSecurityProvider call repeat the lookup.
		defaultProvider = secProvider;
	}

	/**
	 * Returns the SecurityProvider which implements all
	 * Cryptographic primitive used in the library.
	 * 
	 * @return the SecurityProvider
	 */
	public static SecurityProvider getSecurityProvider()
	{
		// The result is cached, so the class lookup runs only while no provider is set.
		if (defaultProvider == null) {
			try
			{
				// The richer provider is loaded by name on first use, so this class does not
				// depend on it at compile time.
				defaultProvider = (SecurityProvider)Class.forName(
						"iaik.cms.IaikProvider").newInstance();
			}
			catch (java.lang.Throwable ex)
			{
				// ignore, fall back to the default implementation
			}

			if (defaultProvider == null)
			{
				defaultProvider = new SecurityProvider();
			}
		}
		return defaultProvider;
	}

	private static final boolean enabled = true;
  	static private boolean debugMode = false;
	
  	static {
  		debugMode = DebugCMS.getDebugMode () && debugMode;
  	}

}
