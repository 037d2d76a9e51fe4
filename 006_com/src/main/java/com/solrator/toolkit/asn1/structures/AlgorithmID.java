/*
 * Represents an ASN.1 AlgorithmIdentifier, an object identifier plus optional parameters encoded
 * as a SEQUENCE of one or two components, and maps it to JCA names and engine instances. Four
 * nested holder classes define constant, non-modifiable instances. Building each constant
 * registers its JCA algorithm and key names in static tables keyed by OID, and the holders' static
 * blocks fill a third table of parameter-spec class names keyed by "<OID>-<n>". All three public
 * constructors call initConstants first, so these tables are filled before a user-built instance
 * looks anything up. The get*Instance methods resolve a JCA name through the tables, falling back
 * to the OID name, and delegate to SecureUtils. getAlgorithmParameterSpec and the signature-init
 * methods turn the ASN.1 parameters into a spec by trying the registered spec classes in slot
 * order.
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

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Hashtable;

import javax.crypto.NoSuchPaddingException;

/**
 * Instances made by the public constructors are modifiable; the shared constants in the holder
 * classes are not, and clone() gives a modifiable copy of one.
 */
public class AlgorithmID implements ASN1Type, Cloneable {

	/**
	 * Set through setAlgorithm, which rejects null, by decode, or by the copy constructor. It is
	 * also the key into the JCA name tables and the source of the "<OID>-<n>" parameter-spec keys.
	 */
	private ObjectID algorithm;

	/**
	 * Java null means no parameters, and toASN1Object leaves them out. An ASN.1 NULL object is
	 * still encoded, but the spec and signature methods treat it as having no parameters.
	 */
	private ASN1Object parameters;

	/**
	 * False only for constants built by the package-private constructor. setParameters and decode
	 * check it and throw RuntimeException when it is false.
	 */
	private boolean modifiable;

	// JCA algorithm and key names, keyed by the algorithm OID:
	private static Hashtable jcaAlgNames = new Hashtable(120);

	/**
	 * Consulted by the key-oriented factories (key factory, key generator, key pair generator,
	 * secret key factory). When an OID has no entry here, getJCAKeyName falls back to the
	 * algorithm name.
	 */
	private static Hashtable jcaKeyNames = new Hashtable(100);

	/**
	 * Each constant registers a transformation string as its algorithm name and the bare cipher
	 * name as its key name. The static block then lists parameter-spec classes per OID, with "-1"
	 * tried before "-2".
	 */
	public static final class CipherAlgs {

		public static final AlgorithmID id_aes128_ECB = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_ECB, "AES/ECB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes128_CBC = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_CBC, "AES/CBC/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes128_OFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_OFB, "AES/OFB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes128_CFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_CFB, "AES/CFB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes128_wrap = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_wrap, "AesKeyWrap", "AES");

		public static final AlgorithmID id_aes192_ECB = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_ECB, "AES/ECB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes192_CBC = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_CBC, "AES/CBC/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes192_OFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_OFB, "AES/OFB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes192_CFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_CFB, "AES/CFB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes192_wrap = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_wrap, "AesKeyWrap", "AES");

		public static final AlgorithmID id_aes256_ECB = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_ECB, "AES/ECB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes256_CBC = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_CBC, "AES/CBC/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes256_OFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_OFB, "AES/OFB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes256_CFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_CFB, "AES/CFB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes256_wrap = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_wrap, "AesKeyWrap", "AES");

		public static final AlgorithmID cast3CBC = new AlgorithmID(
				ObjectID.Algorithms.cast3CBC, "CAST3/CBC/PKCS5Padding", "Cast3");

		public static final AlgorithmID cast5CBC = new AlgorithmID(
				ObjectID.Algorithms.cast5CBC, "CAST128/CBC/PKCS5Padding",
				"CAST128");

		public static final AlgorithmID desECB = new AlgorithmID(
				ObjectID.Algorithms.desECB, "DES/ECB/PKCS5Padding", "DES");

		public static final AlgorithmID desCBC = new AlgorithmID(
				ObjectID.Algorithms.desCBC, "DES/CBC/PKCS5Padding", "DES");

		public static final AlgorithmID desOFB = new AlgorithmID(
				ObjectID.Algorithms.desOFB, "DES/OFB/PKCS5Padding", "DES");

		public static final AlgorithmID desCFB = new AlgorithmID(
				ObjectID.Algorithms.desCFB, "DES/CFB/PKCS5Padding", "DES");

		public static final AlgorithmID desEDE = new AlgorithmID(
				ObjectID.Algorithms.desEDE, "DESede/ECB/PKCS5Padding", "DESede");

		public static final AlgorithmID des_EDE3_CBC = new AlgorithmID(
				ObjectID.Algorithms.des_EDE3_CBC, "DESede/CBC/PKCS5Padding",
				"DESede");

		public static final AlgorithmID ideaECB = new AlgorithmID(
				ObjectID.Algorithms.ideaECB, "IDEA/ECB/PKCS5Padding", "IDEA");

		public static final AlgorithmID ideaCBC = new AlgorithmID(
				ObjectID.Algorithms.ideaCBC, "IDEA/CBC/PKCS5Padding", "IDEA");

		public static final AlgorithmID ideaOFB = new AlgorithmID(
				ObjectID.Algorithms.ideaOFB, "IDEA/OFB/PKCS5Padding", "IDEA");

		public static final AlgorithmID ideaCFB = new AlgorithmID(
				ObjectID.Algorithms.ideaCFB, "IDEA/CFB/PKCS5Padding", "IDEA");

		public static final AlgorithmID rc2CBC = new AlgorithmID(
				ObjectID.Algorithms.rc2CBC, "RC2/CBC/PKCS5Padding", "RC2");

		public static final AlgorithmID rc4 = new AlgorithmID(
				ObjectID.Algorithms.rc4, "RC4/ECB/NoPadding", "RC4");

		public static final AlgorithmID id_ea_rsa = new AlgorithmID(
				ObjectID.Algorithms.id_ea_rsa, "RSA", "RSA");

		public static final AlgorithmID rsaEncryption = new AlgorithmID(
				ObjectID.Algorithms.rsaEncryption, "RSA", "RSA");

		// Algorithm Parameter Spec mappings:
		static {

			// IV parameter entries:
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes128_CBC
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes128_CFB
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes128_ECB
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes128_OFB
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes192_CBC
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes192_CFB
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes192_ECB
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes192_OFB
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes256_CBC
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes256_CFB
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes256_ECB
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.id_aes256_OFB
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");

			// cast5CBC gets two slots: IvParameterSpec at "-1" and CAST128ParameterSpec at "-2".
			// getAlgorithmParameterSpec tries the IV spec first and moves on only if its decode
			// throws CodingException.
			paramSpecNames.put(AlgorithmID.CipherAlgs.cast5CBC.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");

			paramSpecNames.put(AlgorithmID.CipherAlgs.desCBC.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.desCFB.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.desECB.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.desOFB.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");

			paramSpecNames.put(AlgorithmID.CipherAlgs.ideaCBC.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.ideaCFB.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.ideaECB.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.ideaOFB.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");

			paramSpecNames.put(AlgorithmID.CipherAlgs.rc2CBC.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");

			paramSpecNames.put(AlgorithmID.CipherAlgs.desEDE.getAlgorithm()
					.getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.des_EDE3_CBC
					.getAlgorithm().getID()
					+ "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");

			// Non-IV parameter entries:
			paramSpecNames.put(AlgorithmID.CipherAlgs.cast5CBC.getAlgorithm()
					.getID()
					+ "-2",
					"iaik.security.cipher.CAST128ParameterSpec");

			// The IDEA OIDs and rc2CBC, below, gain a second slot after their IV entry. Encoded
			// parameters the IV spec cannot decode get a second attempt with the
			// algorithm-specific spec.
			paramSpecNames.put(AlgorithmID.CipherAlgs.ideaCBC.getAlgorithm()
					.getID()
					+ "-2",
					"com.solrator.toolkit.security.spec.IDEAParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.ideaCFB.getAlgorithm()
					.getID()
					+ "-2",
					"com.solrator.toolkit.security.spec.IDEAParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.ideaECB.getAlgorithm()
					.getID()
					+ "-2",
					"com.solrator.toolkit.security.spec.IDEAParameterSpec");
			paramSpecNames.put(AlgorithmID.CipherAlgs.ideaOFB.getAlgorithm()
					.getID()
					+ "-2",
					"com.solrator.toolkit.security.spec.IDEAParameterSpec");

			paramSpecNames.put(AlgorithmID.CipherAlgs.rc2CBC.getAlgorithm()
					.getID()
					+ "-2",
					"com.solrator.toolkit.security.spec.RC2ParameterSpec");

		} // static.

		/**
		 * Private constructor; the holder exists only for its constants and static registrations.
		 */
		private CipherAlgs() {
		}

	} // CipherAlgs.

	/**
	 * MAC constants. For the HMAC entries the key name equals the algorithm name, so both lookups
	 * yield the same string.
	 */
	public static final class MacAlgs {

		public static final AlgorithmID cast5MAC = new AlgorithmID(
				ObjectID.Algorithms.cast5MAC, "CAST128Mac", "CAST128");

		public static final AlgorithmID desEDEMAC = new AlgorithmID(
				ObjectID.Algorithms.desEDEMAC, "DESedeMac", "DESede");

		public static final AlgorithmID desMAC = new AlgorithmID(
				ObjectID.Algorithms.desMAC, "DESMac", "DES");

		public static final AlgorithmID id_hmacWithMD5 = new AlgorithmID(
				ObjectID.Algorithms.id_hmacWithMD5, "HmacMD5", "HmacMD5");

		public static final AlgorithmID id_hmacWithSHA1 = new AlgorithmID(
				ObjectID.Algorithms.id_hmacWithSHA1, "HmacSHA1", "HmacSHA1");

		public static final AlgorithmID id_hmacWithSHA224 = new AlgorithmID(
				ObjectID.Algorithms.id_hmacWithSHA224, "HmacSHA224",
				"HmacSHA224");

		public static final AlgorithmID id_hmacWithSHA256 = new AlgorithmID(
				ObjectID.Algorithms.id_hmacWithSHA256, "HmacSHA256",
				"HmacSHA256");

		public static final AlgorithmID id_hmacWithSHA384 = new AlgorithmID(
				ObjectID.Algorithms.id_hmacWithSHA384, "HmacSHA384",
				"HmacSHA384");

		public static final AlgorithmID id_hmacWithSHA512 = new AlgorithmID(
				ObjectID.Algorithms.id_hmacWithSHA512, "HmacSHA512",
				"HmacSHA512");

		static {
			// cast5MAC gets two candidate specs, a generic MAC spec at "-1" and a CAST128 MAC spec
			// at "-2". The DES-based MACs have only the generic one.
			paramSpecNames.put(cast5MAC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.MacParameterSpec");
			paramSpecNames.put(cast5MAC.getAlgorithm().getID() + "-2",
					"com.solrator.toolkit.security.spec.CAST128MacParameterSpec");

			paramSpecNames.put(desMAC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.MacParameterSpec");

			paramSpecNames.put(desEDEMAC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.MacParameterSpec");
		} // static.

		private MacAlgs() {
		}

	} // MacAlgs.

	/**
	 * Digest constants are built with a null key name, which registerJCANames does not store.
	 * getJCAKeyName on md5 therefore misses the key table and returns "MD5" from the algorithm
	 * table.
	 */
	public static final class MessageDigestAlgs {

		public static final AlgorithmID md2 = new AlgorithmID(
				ObjectID.Algorithms.md2, "MD2", null);

		public static final AlgorithmID md5 = new AlgorithmID(
				ObjectID.Algorithms.md5, "MD5", null);

		public static final AlgorithmID sha = new AlgorithmID(
				ObjectID.Algorithms.sha, "SHA1", null);

		public static final AlgorithmID id_sha1 = new AlgorithmID(
				ObjectID.Algorithms.id_sha1, "SHA1", null);

		public static final AlgorithmID id_sha256 = new AlgorithmID(
				ObjectID.Algorithms.id_sha256, "SHA256", null);

		public static final AlgorithmID id_sha384 = new AlgorithmID(
				ObjectID.Algorithms.id_sha384, "SHA384", null);

		public static final AlgorithmID id_sha512 = new AlgorithmID(
				ObjectID.Algorithms.id_sha512, "SHA512", null);

		// Digest lengths in bytes, keyed by the algorithm OID:
		private static HashMap digestLengths = new HashMap();
		static {
			// Lengths are in bytes and keyed by the ObjectID, not by the AlgorithmID. Any instance
			// whose getAlgorithm() equals a listed OID, such as a clone of id_sha256, finds its
			// entry.
			digestLengths.put(AlgorithmID.MessageDigestAlgs.md2.getAlgorithm(),
					new Integer(16));
			digestLengths.put(AlgorithmID.MessageDigestAlgs.md5.getAlgorithm(),
					new Integer(16));
			digestLengths.put(AlgorithmID.MessageDigestAlgs.sha.getAlgorithm(),
					new Integer(20));
			digestLengths.put(AlgorithmID.MessageDigestAlgs.id_sha1
					.getAlgorithm(), new Integer(20));
			digestLengths.put(AlgorithmID.MessageDigestAlgs.id_sha256
					.getAlgorithm(), new Integer(32));
			digestLengths.put(AlgorithmID.MessageDigestAlgs.id_sha384
					.getAlgorithm(), new Integer(48));
			digestLengths.put(AlgorithmID.MessageDigestAlgs.id_sha512
					.getAlgorithm(), new Integer(64));
		}

		private MessageDigestAlgs() {
		}

		/**
		 * Looks up the length by the selector's OID, so id_sha256 yields 32 and md5 yields 16. A
		 * null selector or an OID missing from the table leads to NoSuchAlgorithmException, with
		 * the message using "null" or the OID name.
		 */
		public static int getDigestLength(AlgorithmID aSelector)
				throws NoSuchAlgorithmException {
			Integer result = null;
			if (null != aSelector) {
				result = (Integer) digestLengths.get(aSelector.getAlgorithm());
			}
			if (null != result) {
				return result.intValue();
			}
			throw new NoSuchAlgorithmException("'"
					+ (null == aSelector ? "null" : aSelector.toMessageString())
					+ "' does correspond to a known digest algorithm");
		}

	} // MessageDigestAlgs.

	/**
	 * Signature constants pair a signature algorithm name with the key algorithm name ("DSA",
	 * "RSA" or "ECDSA"). rsaSignature registers only a key name, so its getJCAAlgName falls back
	 * to the OID's name.
	 */
	public static final class SignatureAlgs {

		public static final AlgorithmID dsa = new AlgorithmID(
				ObjectID.Algorithms.dsa, "RawDSA", "DSA");

		public static final AlgorithmID dsaWithSHA = new AlgorithmID(
				ObjectID.Algorithms.dsaWithSHA, "DSA", "DSA");

		public static final AlgorithmID dsaCommon = new AlgorithmID(
				ObjectID.Algorithms.dsaCommon, "RawDSA", "DSA");

		public static final AlgorithmID dsaCommonWithSHA = new AlgorithmID(
				ObjectID.Algorithms.dsaCommonWithSHA, "DSA", "DSA");

		public static final AlgorithmID dsaWithSHA1 = new AlgorithmID(
				ObjectID.Algorithms.dsaWithSHA1, "DSA", "DSA");

		public static final AlgorithmID dsaCommonWithSHA1 = new AlgorithmID(
				ObjectID.Algorithms.dsaCommonWithSHA1, "DSA", "DSA");

		public static final AlgorithmID id_dsa = new AlgorithmID(
				ObjectID.Algorithms.id_dsa, "RawDSA", "DSA");

		public static final AlgorithmID id_dsa_with_sha1 = new AlgorithmID(
				ObjectID.Algorithms.id_dsa_with_sha1, "DSA", "DSA");

		public static final AlgorithmID ecdsaWithSHA1 = new AlgorithmID(
				ObjectID.Algorithms.ecdsaWithSHA1, "ECDSA", "ECDSA");

		public static final AlgorithmID rsaSignature = new AlgorithmID(
				ObjectID.Algorithms.rsaSignature, null, "RSA");

		public static final AlgorithmID md2WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.md2WithRSAEncryption, "MD2/RSA", "RSA");

		public static final AlgorithmID md2WithRSASignature = new AlgorithmID(
				ObjectID.Algorithms.md2WithRSASignature, "MD2/RSA", "RSA");

		public static final AlgorithmID md5WithRSA = new AlgorithmID(
				ObjectID.Algorithms.md5WithRSA, "MD5/RSA", "RSA");

		public static final AlgorithmID md5WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.md5WithRSAEncryption, "MD5/RSA", "RSA");

		public static final AlgorithmID md5WithRSASignature = new AlgorithmID(
				ObjectID.Algorithms.md5WithRSASignature, "MD5/RSA", "RSA");

		public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.sha1WithRSAEncryption, "SHA/RSA", "RSA");

		public static final AlgorithmID shaWithRSASignature = new AlgorithmID(
				ObjectID.Algorithms.shaWithRSASignature, "SHA/RSA", "RSA");

		public static final AlgorithmID sha1WithRSASignature = new AlgorithmID(
				ObjectID.Algorithms.sha1WithRSASignature, "SHA/RSA", "RSA");

		public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.sha256WithRSAEncryption, "SHA256/RSA",
				"RSA");

		public static final AlgorithmID sha384WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.sha384WithRSAEncryption, "SHA384/RSA",
				"RSA");

		public static final AlgorithmID sha512WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.sha512WithRSAEncryption, "SHA512/RSA",
				"RSA");

		public static final AlgorithmID id_RSASAA_PSS = new AlgorithmID(
				ObjectID.Algorithms.id_rsassa_pss, "RSA-PSS", "RSA");

		static {
			// The PSS OID has a single spec slot. Its parameters are turned into
			// RsaPssParameterSpec before setSignatureParameters passes them to the Signature.
			paramSpecNames
					.put(AlgorithmID.SignatureAlgs.id_RSASAA_PSS.getAlgorithm()
							.getID()
							+ "-1",
							"com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec");
		} // static.

		private SignatureAlgs() {
		}

	} // SignatureAlgs.

	// Forces the initialization of the constant holder classes:
	private static void initConstants() {
		if (initMarker != null)
			return;
		initMarker = AlgorithmID.CipherAlgs.cast5CBC;
		initMarker = AlgorithmID.MacAlgs.cast5MAC;
		initMarker = AlgorithmID.MessageDigestAlgs.id_sha1;
		initMarker = AlgorithmID.SignatureAlgs.dsa;
	}

	/**
	 * Starts without parameters; initConstants runs first so JCA name lookups on this instance see
	 * the registered constants.
	 */
	public AlgorithmID(ObjectID aAlgorithm) {

		initConstants();

		modifiable = true;

		setAlgorithm(aAlgorithm);
	}

	/**
	 * modifiable defaults to false, and decode throws for non-modifiable instances, so the flag
	 * must be set before decode is called.
	 */
	public AlgorithmID(ASN1Object aObj) throws CodingException {

		initConstants();

		modifiable = true;

		decode(aObj);
	}

	/**
	 * Copies the OID through its dotted string and the parameters through a DER encode/decode
	 * round trip. The copy therefore shares no parameter object with the source. The copy is
	 * modifiable even when the source is a constant.
	 */
	public AlgorithmID(AlgorithmID aSelector) {

		initConstants();

		if (aSelector == null)
			throw new IllegalArgumentException("The algorithm identifier "
					+ "being copied cannot be null");

		try {

			this.algorithm = new ObjectID(aSelector.getAlgorithm().getID());

			if (aSelector.parameters != null)
				this.parameters = DerCoder
						.decode(DerCoder.encode(aSelector.parameters));

		} catch (CodingException exc) {

			// The round trip only re-encodes parameters that were already decoded, so a
			// CodingException here is reported as an unchecked RuntimeException rather than a
			// checked one.
			throw new RuntimeException("Logic Error: The ASN.1 "
					+ "encoding/decoding of AlgorithmID is not working "
					+ "properly; please report this problem to ExampleSoft");
		}

		modifiable = true;
	}

	// Constructor for the constant, non-modifiable instances:
	AlgorithmID(ObjectID aAlgorithm, String aJCAAlgName, String aJCAKeyName) {
		// setAlgorithm must run before registerJCANames, which reads the algorithm field for its
		// table keys. Only then is the instance marked constant. If names already exist for the
		// OID, registration returns false and the earlier names stay.
		setAlgorithm(aAlgorithm);
		registerJCANames(aJCAAlgName, aJCAKeyName);
		modifiable = false;
	}

	/**
	 * Returns the instance's own ObjectID, not a copy.
	 */
	public ObjectID getAlgorithm() {
		return algorithm;
	}

	/**
	 * Returns the stored parameter object itself. Null means absent, and an ASN.1 NULL means
	 * explicitly empty.
	 */
	public ASN1Object getParameters() {
		return this.parameters;
	}

	private void setAlgorithm(ObjectID aAlgorithm) {
		if (aAlgorithm == null)
			throw new IllegalArgumentException("'algorithm' cannot be null");
		this.algorithm = aAlgorithm;
	}

	/**
	 * Passing null removes the parameters from the encoded form.
	 */
	public void setParameters(ASN1Object aParameters) {
		if (!modifiable)
			throw new RuntimeException("This algorithm identifier is a "
					+ "constant, and not modifable; use clone() to obtain a"
					+ " modifiable instance");
		this.parameters = aParameters;
	}

	/**
	 * Clears parameters before parsing, so a one-component SEQUENCE leaves none. If decoding fails
	 * after that, the parameters stay cleared and the algorithm keeps its old value unless
	 * component 0 was already assigned.
	 */
	public void decode(ASN1Object obj) throws CodingException {

		if (!modifiable)
			throw new RuntimeException("This algorithm identifier is a "
					+ "constant, and not modifable; use clone() to obtain a"
					+ " modifiable instance");
		if (obj == null)
			throw new IllegalArgumentException("'obj' cannot be null");

		this.parameters = null;
		CodingException exc = null;

		try {

			SEQUENCE seq = null;

			try {
				// A non-SEQUENCE input fails the cast; the ClassCastException is replaced by a
				// CodingException with a descriptive message.
				seq = (SEQUENCE) obj;
			} catch (Exception e) {
				exc = new CodingException("must be a SEQUENCE");
				throw exc;
			}

			// Only one or two components are accepted: the OID, and optionally the parameters of
			// any ASN.1 type.
			int len = seq.countComponents();

			if (len < 1) {
				exc = new CodingException("not enough components");
				throw exc;
			}

			if (len > 2) {
				exc = new CodingException("too many components");
				throw exc;
			}

			try {
				this.algorithm = (ObjectID) seq.getComponentAt(0);
			} catch (Exception e) {
				exc = new CodingException("'algorithm' must be "
						+ "an ObjectID");
				throw exc;
			}

			if (len == 2)
				this.parameters = seq.getComponentAt(1);

		} catch (CodingException e) {

			// Every CodingException raised above is rethrown with the "AlgorithmIdentifier decode
			// error - " prefix, so callers see one message format.
			throw new CodingException("AlgorithmIdentifier decode error - "
					+ e.getMessage());
		}
	}

	/**
	 * Produces SEQUENCE { OID [, parameters] }, so decode of the result restores the same fields.
	 */
	public ASN1Object toASN1Object() {

		SEQUENCE seq = new SEQUENCE();

		seq.addComponent(this.algorithm);

		if (this.parameters != null)
			seq.addComponent(this.parameters);

		return seq;
	}

	public String toString() {
		// Renders the ASN.1 structure through the library's printer; toMessageString gives the
		// shorter OID name used in error messages.
		return ASN1.print(toASN1Object());
	}

	public String toMessageString() {
		return algorithm.getName();
	}

	/**
	 * Compares OIDs only, so two instances with different parameters but the same OID are equal
	 * here.
	 */
	public boolean equalOIDs(AlgorithmID aSelector) {
		if (aSelector == null)
			return false;
		return algorithm.equals(aSelector.getAlgorithm());
	}

	/**
	 * Builds a modifiable instance through the public constructor, reusing the same ObjectID and
	 * parameter object rather than copying them. This is the way to get an editable version of a
	 * constant.
	 */
	public Object clone() {
		AlgorithmID newID = new AlgorithmID(getAlgorithm());
		newID.setParameters(getParameters());
		return newID;
	}

	// Registers the JCA names for this OID; returns false if names are
	// already registered for it:
	public boolean registerJCANames(String aJCAAlgName, String aJCAKeyName) {

		synchronized (jcaAlgNames) {
			synchronized (jcaKeyNames) {

				if (jcaAlgNames.containsKey(algorithm)
						|| jcaKeyNames.containsKey(algorithm))
					return false;

				if ((aJCAAlgName != null) && (aJCAAlgName.length() != 0))
					jcaAlgNames.put(algorithm, aJCAAlgName);

				if ((aJCAKeyName != null) && (aJCAKeyName.length() != 0))
					jcaKeyNames.put(algorithm, aJCAKeyName);

				return true;

			} // synchronized (jcaKeyNames).
		} // synchronized (jcaAlgNames).
	}

	/**
	 * Uses the registered algorithm name, or else the OID's name. For a user-built instance with
	 * an unregistered OID, the OID name is what SecureUtils receives.
	 */
	public String getJCAAlgName() {

		String result = null;

		synchronized (jcaAlgNames) {
			result = (String) jcaAlgNames.get(algorithm);
		}

		if (result == null)
			result = algorithm.getName();

		return result;
	}

	/**
	 * Falls back through getJCAAlgName. With md5, the key table misses and the algorithm table
	 * supplies "MD5".
	 */
	public String getJCAKeyName() {

		String result = null;

		synchronized (jcaKeyNames) {
			result = (String) jcaKeyNames.get(algorithm);
		}

		if (result == null)
			result = getJCAAlgName();

		return result;
	}

	/**
	 * NoSuchPaddingException is folded into NoSuchAlgorithmException so callers handle a single
	 * checked exception for a missing transformation.
	 */
	public javax.crypto.Cipher getCipherInstance()
			throws NoSuchAlgorithmException {
		String algName = getJCAAlgName();
		try {
			return SecureUtils.getCipher(algName);
		} catch (NoSuchPaddingException exc) {
			throw new NoSuchAlgorithmException("An instance of the '" + algName
					+ "' cipher algorithm could not be obtained "
					+ "from any the installed JCA/JCE cryptographic "
					+ "service providers: " + exc.toString());
		}
	}

	public javax.crypto.KeyAgreement getKeyAgreementInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getKeyAgreement(getJCAAlgName());
	}

	/**
	 * The key-oriented factories use the key name, so CipherAlgs.id_aes128_CBC asks for "AES"
	 * here, while getCipherInstance asks for "AES/CBC/PKCS5Padding".
	 */
	public java.security.KeyFactory getKeyFactoryInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getKeyFactory(getJCAKeyName());
	}

	public javax.crypto.KeyGenerator getKeyGeneratorInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getKeyGenerator(getJCAKeyName());
	}

	public java.security.KeyPairGenerator getKeyPairGeneratorInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getKeyPairGenerator(getJCAKeyName());
	}

	public javax.crypto.Mac getMacInstance() throws NoSuchAlgorithmException {
		return SecureUtils.getMac(getJCAAlgName());
	}

	public java.security.MessageDigest getMessageDigestInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getMessageDigest(getJCAAlgName());
	}

	/**
	 * Passes the algorithm name to the like-named SecureUtils lookup, as getMessageDigestInstance
	 * does with its own.
	 */
	public java.security.MessageDigest getEntrustMessageDigestInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getEntrustMessageDigest(getJCAAlgName());
	}

	public javax.crypto.SecretKeyFactory getSecretKeyFactoryInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getSecretKeyFactory(getJCAKeyName());
	}

	public java.security.SecureRandom getSecureRandomInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getSecureRandom(getJCAAlgName());
	}

	public java.security.Signature getSignatureInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getSignature(getJCAAlgName());
	}

	/**
	 * Applies any stored parameters before initVerify. Unlike initSignatureSign, it does not read
	 * parameters back from the Signature.
	 */
	public void initSignatureVerify(java.security.Signature signature,
			java.security.PublicKey publicKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		setSignatureParameters(signature);
		signature.initVerify(publicKey);
	}

	/**
	 * After initSign, the provider may report the parameters it actually uses, and those replace
	 * the stored ones so that the encoded identifier matches the signature.
	 */
	public void initSignatureSign(java.security.Signature signature,
			java.security.PrivateKey privateKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		setSignatureParameters(signature);
		signature.initSign(privateKey);

		// If the signature parameters are being used, then ensure that they are
		// correctly encoded in this Algorithm Identifier:
		java.security.AlgorithmParameters jcaParams = null;
		try {
			// Providers that throw UnsupportedOperationException are treated as reporting no
			// parameters.
			jcaParams = signature.getParameters();
		} catch (UnsupportedOperationException exc) {
		}
		if (jcaParams == null) {
			// With no provider parameters, non-NULL stored parameters are dropped, while an
			// explicit ASN.1 NULL is kept so that it is still encoded.
			if ((this.parameters != null) && !this.parameters.isA(ASN.NULL))
				setParameters(null);
		} else {
			try {
				// The provider's encoded parameters are parsed as DER and stored. On a constant,
				// setParameters throws a RuntimeException, which the catch below turns into
				// InvalidAlgorithmParameterException.
				setParameters(DerCoder.decode(jcaParams.getEncoded()));
			} catch (Exception exc) {
				throw new InvalidAlgorithmParameterException("Unable to convert the"
								+ " parameters used by the signature algorithm "
								+ "to DER encoded ASN.1 format so that they can "
								+ "be stored back in the signature Algorithm "
								+ "Identifier: " + exc.toString());
			}
		}
	}

	/**
	 * Acts only when real, non-NULL parameters are stored. It converts them through
	 * getAlgorithmParameterSpec and hands the spec to the Signature. Without parameters the
	 * Signature is left untouched and is not checked for null.
	 */
	private void setSignatureParameters(java.security.Signature signature)
			throws InvalidAlgorithmParameterException {
		if ((this.parameters != null) && !this.parameters.isA(ASN.NULL)) {
			if (signature == null)
				throw new IllegalArgumentException("A signature algorithm "
						+ "instance is required (cannot be null)");
			try {
				signature.setParameter(getAlgorithmParameterSpec());
			} catch (UnsupportedOperationException exc) {
				throw new InvalidAlgorithmParameterException("Algorithm parameters are set in "
								+ "the Algorithm Identifier ('"
								+ algorithm.getName()
								+ "'), but the signature algorithm "
								+ "implementation '"
								+ signature.getAlgorithm()
								+ "' that was requested from the '"
								+ signature
								+ "' JCA/JCE cryptographic service provider"
								+ " does not support algorithm parameters: "
								+ exc.toString());
			}
		}
	}

	public java.security.Signature getEntrustSignatureInstance()
			throws NoSuchAlgorithmException {
		return SecureUtils.getEntrustSignature(getJCAAlgName());
	}

	// Parameter spec class names, keyed by "<OID>-<n>":
	static Hashtable paramSpecNames = new Hashtable(60);

	static Class asn1TypeClass;

	static Class algorithmParameterSpecClass;

	/**
	 * Adds a candidate spec class for this instance's OID and returns true, including when the
	 * class was already listed. Null returns false. The class must implement both ASN1Type and
	 * AlgorithmParameterSpec and have a working no-argument constructor, checked by creating a
	 * throwaway instance.
	 */
	public boolean registerParameterSpec(Class paramSpecClass) {

		if (paramSpecClass == null) // ignore - null value allowed.
			return false;

		// The Class objects for the two interfaces are loaded on first use and cached in the
		// static fields above.
		if (!(asn1TypeClass != null ? asn1TypeClass : (asn1TypeClass = classForName("iaik.asn1.ASN1Type")))
				.isAssignableFrom(paramSpecClass))
					throw new IllegalArgumentException(
					"'paramSpecClass' must implement the ASN1Type interface");

		if (!(algorithmParameterSpecClass != null ? algorithmParameterSpecClass : (algorithmParameterSpecClass = classForName("java.security.spec.AlgorithmParameterSpec")))
				.isAssignableFrom(paramSpecClass))
					throw new IllegalArgumentException(
					"'paramSpecClass' must implement the AlgorithmParameterSpec interface");

		try {
			paramSpecClass.newInstance();
		} catch (Exception exc) {
			throw new IllegalArgumentException(
					"'paramSpecClass' must be able to be instantiatied "
							+ "using Class.newInstance()");
		}

		String paramSpecName = paramSpecClass.getName();

		synchronized (paramSpecNames) {

			// Scans "<OID>-1", "<OID>-2", and so on for the first free slot. For rc2CBC, which
			// already has slots 1 and 2, a new class lands at "-3". Meeting the same class name on
			// the way stops the scan without adding a duplicate.
			String firstKey = algorithm.getID();
			int count = 1;
			while (true) {
				String key = firstKey + "-" + count;
				Object oldValue = paramSpecNames.get(key);
				if (oldValue == null) {
					paramSpecNames.put(key, paramSpecName);
					break;
				} else if (oldValue.equals(paramSpecName)) {
					// Duplicate - value already registered - ignore.
					break;
				} else
					count++;
			}

		} // synchronized (paramSpecNames).

		return true;
	}

	/**
	 * Returns null when there are no parameters or they are an ASN.1 NULL. Otherwise each
	 * registered class is tried from slot 1 upward: it is instantiated and asked to decode the
	 * parameters, and the first one that decodes without a CodingException is returned.
	 */
	public AlgorithmParameterSpec getAlgorithmParameterSpec() throws InvalidAlgorithmParameterException {

		// Return null if there are no parameters:
		if ((parameters == null) || (parameters instanceof NULL))
			return null;

		// Iterate through all possible specs for this algorithm OID:
		int counter = 1;
		while (true) {

			String paramSpecClassName = (String) paramSpecNames.get(algorithm
					.getID()
					+ "-" + counter);

			// The scan stops at the first missing slot. An OID with no registrations, or whose
			// candidates all failed to decode, ends in InvalidAlgorithmParameterException.
			if (paramSpecClassName == null) {
				throw new InvalidAlgorithmParameterException(
						"Unknown algorithm-parameter format: Unable to convert"
								+ " the algorithm parameters to any of the "
								+ "registered AlgorithmParameterSpecs");
			}

			AlgorithmParameterSpec resultSpec = null;
			try {
				// Registered classes were checked for instantiability when added through
				// registerParameterSpec, so reflection failures are reported as unchecked logic
				// errors rather than as parameter problems.
				resultSpec = (AlgorithmParameterSpec) Class.forName(
						paramSpecClassName).newInstance();
			} catch (IllegalAccessException exc) {
				throw new RuntimeException("Logic error: " + exc.toString());
			} catch (InstantiationException exc) {
				throw new RuntimeException("Logic error: " + exc.toString());
			} catch (ClassNotFoundException exc) {
				throw new RuntimeException("Logic error: " + exc.toString());
			}

			// Decode the parameters into the spec:
			try {
				ASN1Type asn1Spec = (ASN1Type) resultSpec;
				asn1Spec.decode(parameters);
				return resultSpec;
			} catch (CodingException exc) {
				// A CodingException means this spec does not fit the encoding, so the next slot is
				// tried. Other exceptions from decode propagate to the caller.
				counter++;
			}

		} // while.
	}

	// Loads a class by name, rethrowing a missing class as NoClassDefFoundError:
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException exc) {
			throw new NoClassDefFoundError(exc.getMessage());
		}
	}

	/**
	 * Null until initConstants first runs; afterwards it holds SignatureAlgs.dsa, the last
	 * constant it referenced.
	 */
	static AlgorithmID initMarker; // Set once the constant classes are initialized

}
