/*
 * Bridges Java key objects and native MSCAPI key handles: it wraps a native key handle, generates
 * RSA and DSA key pairs in a CSP, and converts RSA, DSA and EC private keys to and from the CSP's
 * binary key blobs. Every native call goes through JniCapi, and most public methods first call
 * SecurityEngine.assertCryptoOperationsAllowed. Private key import first tries a protected path:
 * the key blob is encrypted in Java with a fresh symmetric key, that key is wrapped under a
 * temporary RSA key pair generated in the CSP, and both are imported in order; on failure it falls
 * back to a plaintext import when policy allows. Every instance registers in a shared static set
 * of handle references that close removes it from, so open handles can be reported.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.UnsupportedECDomainException;
import com.solrator.toolkit.security.crypto.ec.EcKeyPairGenerator;
import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;
import com.solrator.toolkit.security.crypto.ec.EcParameterSpecWithName;
import com.solrator.toolkit.security.crypto.ec.EcPrivateKey;
import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustSymmEncConfig;

import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.extensions.KeyUsage;

import java.lang.ref.Reference;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CryptKey extends CapiHandle {
	/**
	 * References to each constructed CryptKey, shared by all instances; the constructor adds each
	 * new key, close removes it, and reportOpenHandles reads it.
	 */
	private static Set<Reference<CapiHandle>> handles;
	/**
	 * CSP the key belongs to; set by the constructor and set again by getInstance.
	 */
	private CryptProvider cryptProvider;
	/**
	 * Filled lazily by getAlgorithm once KP_ALGID maps to a KeyAlgorithms; stays null otherwise,
	 * so that query repeats on the next call.
	 */
	private KeyAlgorithms cachedAlgorithm;
	/**
	 * Domain ids written as the first int of EC private key blobs by encodePrivateKey and switched
	 * on by decodePrivateKey to pick the curve; they are switch case labels, so the three must
	 * stay distinct.
	 */
	private static final int EC_P256_DOMAIN_ID = 843793221;
	private static final int EC_P384_DOMAIN_ID = 877347653;
	private static final int EC_P521_DOMAIN_ID = 910902085;

	static
	{
		handles = new HashSet<Reference<CapiHandle>>();
	}

	/**
	 * Dumps the {@link CryptKey} <tt>Handles</tt> that are being tracked.
	 *
	 * @param dumpOpenHandles
	 *            Also print the creation trace of each open handle.
	 */
	static void reportOpenHandles(final boolean dumpOpenHandles) {
		CapiHandle.dumpOpenHandles(dumpOpenHandles, CryptKey.handles, "CryptKey");
	}

	/**
	 * Fetches the provider's existing user key for the given spec through JniCapi and records the
	 * provider on the returned key.
	 */
	public static CryptKey getInstance(final CryptProvider cp, final KeySpec ks)
			throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		final CryptKey k = JniCapi.getUserKey(cp, ks);
		k.cryptProvider = cp;
		return k;
	}

	/**
	 * Imports a raw blob through JniCapi; this class passes null with a plaintext blob, and a
	 * session key with the blob that key encrypted.
	 */
	public static CryptKey importKey(final CryptProvider cryptProvider,
			final byte[] keyBlob, final CryptKey k, final int dwFlags)
			throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		return JniCapi.importKey(cryptProvider, keyBlob, k, dwFlags);
	}

	/**
	 * Chooses the key spec from the key usage: signature only when a usage is given and neither
	 * bit in mask 0xC is set; a null usage or either bit set means key exchange. Example: get()
	 * returning 0x80 gives AT_SIGNATURE, 0x08 gives AT_KEYEXCHANGE.
	 */
	public static CapiPrivateKey importPrivateKey(final CryptProvider cp,
			final PrivateKey privateKey, final KeyUsage keyUsage,
			final int dwFlags, final boolean isSecureImport)
			throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		final KeySpec ks = (keyUsage != null)
				&& (keyUsage.get() & 0xC) == 0 ? KeySpec.AT_SIGNATURE
				: KeySpec.AT_KEYEXCHANGE;
		return importPrivateKey(cp, privateKey, ks, dwFlags, isSecureImport);
	}

	/**
	 * Imports a private key into the CSP, preferring a protected import: the blob body is AES or
	 * 3DES CBC encrypted in Java, the symmetric key is RSA-wrapped under a temporary CSP key pair
	 * and imported as a SIMPLEBLOB, and the encrypted private blob is then imported under that
	 * session key. Any exception on that path, including the non-RSA rejection below, lands in the
	 * outer catch, which may retry in plaintext.
	 */
	public static CapiPrivateKey importPrivateKey(final CryptProvider cp,
			final PrivateKey privateKey, final KeySpec ks, final int dwFlags,
			final boolean isSecureImport) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		// Declared outside the try so the finally block can close the temporary key pair and
		// session key on every exit path.
		KeyPair impKeyPair = null;
		CryptKey impKey = null;
		try {
			// Thrown inside the outer try, so EC and DSA keys end in the plaintext fallback unless
			// FIPS mode or isSecureImport blocks it.
			if (!"RSA".equalsIgnoreCase(privateKey.getAlgorithm()))
				throw new IllegalArgumentException(
						"Secure key import is only supported for RSA private keys; found: "
								+ privateKey.getAlgorithm());
			boolean isAes256Supported = false;
			boolean isAes192Supported = false;
			boolean isAes128Supported = false;
			boolean isAesSupported = false;
			int maxAesKeyLength = -1;
			boolean is3DesSupported = false;
			boolean isVeryStrongCryptoAllowed = true;
			// The very strong policy check only decides which AES sizes may be picked; its failure
			// is not fatal.
			try {
				Initializer.assertVeryStrongCryptoAllowed();
			} catch (Exception ex) {
				isVeryStrongCryptoAllowed = false;
			}
			// Scans the CSP's algorithm list once; explicit AES-256 and AES-192 entries count only
			// under the very strong policy, while a generic CALG_AES entry records its maximum
			// length, capped at 128 bits without that policy.
			for (final ProviderAlgorithmInfo pai : cp.getSupportedAlgorithms()) {
				if (isVeryStrongCryptoAllowed) {
					if (DataEncryptionAlgorithms.CALG_AES_256.equals(pai
							.getAlgId()))
						isAes256Supported = true;
					if (DataEncryptionAlgorithms.CALG_AES_192.equals(pai
							.getAlgId()))
						isAes192Supported = true;
				}
				if (DataEncryptionAlgorithms.CALG_AES_128.equals(pai.getAlgId()))
					isAes128Supported = true;
				if (DataEncryptionAlgorithms.CALG_AES.equals(pai.getAlgId())) {
					isAesSupported = true;
					maxAesKeyLength = pai.getMaxLen();
					if (maxAesKeyLength > 128 && !isVeryStrongCryptoAllowed) {
						maxAesKeyLength = 128;
					}
				}
				if (DataEncryptionAlgorithms.CALG_3DES.equals(pai.getAlgId()))
					is3DesSupported = true;
			}
			EntrustSymmEncConfig encConfig;
			DataEncryptionAlgorithms symmAlg;
			// Picks the strongest cipher in order AES-256, AES-192, AES-128, 3DES; a generic AES
			// entry counts only when its maximum equals the size exactly. Example: under a
			// restricted policy a CSP listing only CALG_AES with maximum 256 is capped to 128 and
			// gets AES-128 CBC.
			if ((isAes256Supported)
					|| ((isAesSupported) && (maxAesKeyLength == 256))) {
				symmAlg = DataEncryptionAlgorithms.CALG_AES_256;
				encConfig = EntrustSymmEncConfig.AES_CBC_256;
			} else if ((isAes192Supported)
					|| ((isAesSupported) && (maxAesKeyLength == 192))) {
				symmAlg = DataEncryptionAlgorithms.CALG_AES_192;
				encConfig = EntrustSymmEncConfig.AES_CBC_192;
			} else if ((isAes128Supported)
					|| ((isAesSupported) && (maxAesKeyLength == 128))) {
				symmAlg = DataEncryptionAlgorithms.CALG_AES_128;
				encConfig = EntrustSymmEncConfig.AES_CBC_128;
			} else if (is3DesSupported) {
				symmAlg = DataEncryptionAlgorithms.CALG_3DES;
				encConfig = EntrustSymmEncConfig.TRIPLEDES_CBC_192;
			} else
				throw new CapiException("The "
						+ cp.getProviderInfo().getProviderName()
						+ " MSCAPI CSP does not support either the AES or DESede symmetric cipher; support for one of these algorithms is necessary for secure key import");
			// Mode and padding are set on the session key before the encrypted private blob is
			// imported, so the CSP decrypts with the same settings the Java cipher used.
			final int cipherMode = CapiConstants.CRYPT_MODE_CBC;
			final int padding = CapiConstants.PKCS5_PADDING;
			// The temporary wrapping key pair is generated with the key type derived from the key
			// being imported.
			final EntrustAsymKeyType importAlg = EntrustAsymKeyType
					.getInstance(privateKey);
			final KeyExchangeAlgorithms xchgAlg = KeyExchangeAlgorithms.CALG_RSA_KEYX;

			JniCapi.traceLog
					.trace("MSCAPI secure key import protection details: [CSP: "
							+ cp.getProviderInfo().getProviderName()
							+ ", ImportSymmEncAlg: "
							+ encConfig
							+ ", ImportAsymKeyType: "
							+ importAlg
							+ ", Payload: "
							+ importAlg + " Private Key]");
			// The key generator and cipher both come from the AlgorithmID of the chosen encConfig,
			// keeping key size and algorithm in step with symmAlg.
			final AlgorithmID encAlgId = new AlgorithmID(
					encConfig.getAlgorithmOid());
			SecretKey symmKey = null;
			try {
				final KeyGenerator symmKeyGen = encAlgId.getKeyGeneratorInstance();
				symmKeyGen.init(encConfig.getKeyLengthBits());
				symmKey = symmKeyGen.generateKey();
			} catch (final Exception ex) {
				throw new CapiException(
						"Attempt to generate symmetric secure key import key in Java failed",
						ex);
			}
			byte[] der = null;
			// Plaintext CSP blob of the key; wiped in the finally below whether encryption
			// succeeds or not.
			der = encodePrivateKey(privateKey, ks);
			byte[] iv;
			byte[] keyBlob;
			try {
				final Cipher c = encAlgId.getCipherInstance();
				// No IV is supplied, so the cipher picks one, which is read back after doFinal and
				// later set as KP_IV.
				c.init(Cipher.ENCRYPT_MODE, symmKey);
				// Only the bytes after the 8-byte header go through the cipher. Example: a
				// 2048-bit RSA blob of 1172 bytes sends 1164 bytes to doFinal.
				final byte[] encryptedKey = c.doFinal(der, 8, der.length - 8);
				iv = c.getIV();
				// the 8-byte blob header stays unencrypted
				keyBlob = new byte[8 + encryptedKey.length];
				System.arraycopy(der, 0, keyBlob, 0, 8);
				System.arraycopy(encryptedKey, 0, keyBlob, 8, encryptedKey.length);
			} catch (final Exception ex) {
				throw new CapiException(
						"Attemtpt to encrypt the private key using the symmetric secure key import key in Java failed",
						ex);
			} finally {
				SecureUtils.wipe(der);
			}

			impKeyPair = null;
			try {
				// Generated as a key exchange pair with dwFlags 0 so its private half can unwrap
				// the session key; it is closed in the outer finally.
				impKeyPair = generateKeyPair(cp, importAlg, KeySpec.AT_KEYEXCHANGE,
						0);
			} catch (final Exception ex) {
				throw new CapiException(
						"Attempt to generate the public/private secure key import key pair in MSCAPI failed",
						ex);
			}

			byte[] encryptedSymKey = null;
			try {
				// The RSA wrap runs in Java with the exported public half; the raw symmetric key
				// bytes are wiped right after use.
				final Cipher asymmCipher = Cipher.getInstance("RSA", "Entrust");
				asymmCipher.init(Cipher.ENCRYPT_MODE, impKeyPair.getPublic());

				final byte[] symmKeyBlob = symmKey.getEncoded();
				try {
					encryptedSymKey = asymmCipher.doFinal(symmKeyBlob);
				} finally {
					SecureUtils.wipe(symmKeyBlob);
				}
			} catch (final Exception ex) {
				throw new CapiException(
						"Attempt to encrypt the symmetric secure key import key using the public security key import key in Java failed",
						ex);
			}

			impKey = null;
			try {
				// Builds a 12-byte SIMPLEBLOB header and then the wrapped key: byte 0 type, byte 1
				// version 2, bytes 2-3 left zero, int 4 the symmetric algorithm id, int 8 the key
				// exchange algorithm id. Example: a 2048-bit wrapping key gives 256 encrypted
				// bytes and a 268-byte blob.
				final byte[] simplesimkeyblob = new byte[12 + encryptedSymKey.length];
				simplesimkeyblob[0] = CapiConstants.SIMPLEBLOB;
				simplesimkeyblob[1] = 2;
				CapiUtils.putInt(simplesimkeyblob, 4, symmAlg.getValue());
				CapiUtils.putInt(simplesimkeyblob, 8, xchgAlg.getValue());
				CapiUtils.putBytes(simplesimkeyblob, 12, encryptedSymKey, 0,
						encryptedSymKey.length);

				// Decrypted inside the CSP with the temporary private key, giving impKey as a
				// session key handle.
				impKey = JniCapi.importKey(cp, simplesimkeyblob,
						((CapiPrivateKey) impKeyPair.getPrivate()).getCryptKey(),
						dwFlags);
			} catch (final Exception ex) {
				throw new CapiException(
						"Attempt to securely import the symmetric secure key import key into MSCAPI failed",
						ex);
			}
			CryptKey importedKey;
			try {
				// Mode, IV and padding must be on impKey before the next import, since the CSP
				// decrypts keyBlob with them; the IV is the one the Java cipher chose. Mode and
				// padding are passed as 4-byte ints.
				byte[] param = new byte[4];
				CapiUtils.putInt(param, 0, cipherMode);
				impKey.setKeyParam(KeyParam.KP_MODE, param);

				impKey.setKeyParam(KeyParam.KP_IV, iv);

				param = new byte[4];
				CapiUtils.putInt(param, 0, padding);
				impKey.setKeyParam(KeyParam.KP_PADDING, param);
				// keyBlob carries the clear 8-byte header and the encrypted body; impKey decrypts
				// it into the final private key handle, which is returned wrapped and is not
				// closed here.
				importedKey = JniCapi.importKey(cp, keyBlob, impKey, dwFlags);
			} catch (final Exception ex) {
				throw new CapiException(
						"Attempt to securely import the private key into MSCAPI failed",
						ex);
			}
			return CapiPrivateKey.getInstance(importedKey);
		} catch (final Exception mscapiEx) {
			if (SecurityEngine.isInFIPSMode()) {
				throw new SecurityException(
						"When in OPERATIONAL_FIPS mode, private keys cannot be imported into MSCAPI in the clear (unprotected): "
								+ mscapiEx.getMessage());
			}
			if (isSecureImport) {
				throw new SecurityException(
						"Secure Key Imported is required, private keys cannot be imported into MSCAPI in the clear (unprotected): "
								+ mscapiEx.getMessage());
			}
			JniCapi.traceLog
					.trace("Attempt to securely import private key into MSCAPI failed; will re-attempt in the clear (unprotected)",
							mscapiEx);
			try {
				// The blob is re-encoded and wiped after the import attempt; passing a null key
				// means the CSP reads it unencrypted.
				byte[] der = null;
				der = encodePrivateKey(privateKey, ks);
				try {
					return CapiPrivateKey.getInstance(JniCapi.importKey(cp, der, null,
							dwFlags));
				} finally {
					SecureUtils.wipe(der);
				}
			} catch (final Exception ex) {
				throw new CapiException(
						"Attempt to import private key into MSCAPI failed", ex);
			}
		} finally {
			// Runs on every exit, after a successful return or either fallback, so the session key
			// and the temporary private key handle do not outlive the call; the imported key
			// handle is not touched.
			if (impKey != null)
				impKey.close();
			if (impKeyPair != null)
				((CapiPrivateKey) impKeyPair.getPrivate()).getCryptKey().close();
		}
	}

	/**
	 * Generates a new key pair in the CSP and returns the exported public key with the private
	 * handle wrapped in a CapiPrivateKey; the audit entry is written before the crypto-allowed
	 * check.
	 */
	public static KeyPair generateKeyPair(final CryptProvider cp,
			final EntrustAsymKeyType keyType, final KeySpec keySpec,
			final int dwFlags) throws CapiException {
		Fips140AuditLogger.writeFipsAuditLog("Key Generation: Generating Key in CAPI");
		SecurityEngine.assertCryptoOperationsAllowed();
		CryptKey k = null;
		// With the provider whose name matches this literal, the algorithm id passed to generation
		// is built from the KeySpec value instead of the CALG constant.
		boolean isEcProvider = false;
		if (cp.getProviderInfo().getProviderName()
				.equals("Entrust Enhanced Cryptographic Provider")) {
			isEcProvider = true;
		}
		if ("RSA".equalsIgnoreCase(keyType.getKeyAlgorithm())) {
			if (KeySpec.AT_KEYEXCHANGE.equals(keySpec)) {
				KeyExchangeAlgorithms keyx_alg;
				if (isEcProvider) {
					keyx_alg = new KeyExchangeAlgorithms(KeySpec.AT_KEYEXCHANGE.getValue());
				} else {
					keyx_alg = KeyExchangeAlgorithms.CALG_RSA_KEYX;
				}
				// The flags word puts the key size in the upper 16 bits and keeps only the low 16
				// bits of dwFlags, since & binds tighter than |. Example: 2048 bits with dwFlags
				// 0x1 gives 0x08000001.
				k = JniCapi.generateKey(cp, keyx_alg, keyType.getKeySizeBits() << 16
						| dwFlags & 0xFFFF);
			} else if (KeySpec.AT_SIGNATURE.equals(keySpec)) {
				SignatureAlgorithms sig_alg;
				if (isEcProvider) {
					sig_alg = new SignatureAlgorithms(KeySpec.AT_SIGNATURE.getValue());
				} else {
					sig_alg = SignatureAlgorithms.CALG_RSA_SIGN;
				}
				k = JniCapi.generateKey(cp, sig_alg, keyType.getKeySizeBits() << 16
						| dwFlags & 0xFFFF);
			} else {
				// Any spec other than the two known ones is an internal logic error, logged as
				// SEVERE before throwing.
				Fips140AuditLogger.writeFipsAuditLog("Key Generation: Logic Error Occurred when generating RSA key",Level.SEVERE);
				throw new EntrustLogicError();
			}
		} else if ("DSA".equalsIgnoreCase(keyType.getKeyAlgorithm())) {
			// DSA keys can only be signature keys; a key exchange request is audited and rejected.
			if (KeySpec.AT_KEYEXCHANGE.equals(keySpec)) {
				Fips140AuditLogger.writeFipsAuditLog(
						"Key Generation:  Unsupported key spec; DSA keys only support the 'AT_SIGNATURE("
								+ KeySpec.AT_SIGNATURE.getValue()
								+ ")' key spec, found 'AT_KEYEXCHANGE("
								+ KeySpec.AT_KEYEXCHANGE.getValue() + ")'", Level.SEVERE);
				throw new CapiException(
						"Unsupported key spec; DSA keys only support the 'AT_SIGNATURE("
								+ KeySpec.AT_SIGNATURE.getValue()
								+ ")' key spec, found 'AT_KEYEXCHANGE("
								+ KeySpec.AT_KEYEXCHANGE.getValue() + ")'");
			} else if (KeySpec.AT_SIGNATURE.equals(keySpec)) {
				k = JniCapi.generateKey(cp, SignatureAlgorithms.CALG_DSS_SIGN, keyType
						.getKeySizeBits() << 16
						| dwFlags & 0xFFFF);
			} else {
				Fips140AuditLogger.writeFipsAuditLog("Key Generation: Logic Error Occurred when generating DSA key",Level.SEVERE);
				throw new EntrustLogicError();
			}
		} else {
			Fips140AuditLogger.writeFipsAuditLog("Key Generation:  Unsupported key type algorithm; found: '"
							+ keyType.getKeyAlgorithm()
							+ "', supported: ['RSA', 'DSA']", Level.SEVERE);
			throw new CapiException(
					"Unsupported key type algorithm; found: '"
							+ keyType.getKeyAlgorithm()
							+ "', supported: ['RSA', 'DSA']");
		}
		// The public key is decoded from a PUBLICKEYBLOB export of k, and k itself is wrapped as
		// the private key.
		return new KeyPair(k.exportPublicKey(), CapiPrivateKey.getInstance(k));
	}

	/**
	 * Encodes RSA CRT, EC or DSA private keys into the CSP private key blob layout; other key
	 * classes throw. importPrivateKey wipes the returned array after use.
	 */
	public static byte[] encodePrivateKey(final PrivateKey privateKey,
			final KeySpec ks) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		byte[] keyBlob = null;
		if (privateKey instanceof RSAPrivateCrtKey) {
			final RSAPrivateCrtKey rsk = (RSAPrivateCrtKey) privateKey;
			final int bitlen = rsk.getModulus().bitLength();
			// Header of 20 bytes, then modulus and private exponent at bitlen/8 bytes each and
			// five CRT values at bitlen/16 each. Example: bitlen 2048 gives 20 + 1024 + 128 = 1172
			// bytes, and 256 + 5*128 + 256 fills exactly the 1152 after the header.
			keyBlob = new byte[20 + (bitlen >> 1) + (bitlen >> 4)];
			keyBlob[0] = CapiConstants.PRIVATEKEYBLOB;
			keyBlob[1] = 2;
			int keyx_alg;
			// Spec is compared by identity, so only the two KeySpec constants are accepted.
			if (ks == KeySpec.AT_KEYEXCHANGE) {
				keyx_alg = KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue();
			} else if (ks == KeySpec.AT_SIGNATURE) {
				keyx_alg = SignatureAlgorithms.CALG_RSA_SIGN.getValue();
			} else
				throw new EntrustLogicError();
			CapiUtils.putInt(keyBlob, 4, keyx_alg);
			// Fixed constant at offset 8, followed by the bit length and the public exponent,
			// which the blob holds as one 32-bit int.
			CapiUtils.putInt(keyBlob, 8, 843141970);
			CapiUtils.putInt(keyBlob, 12, bitlen);
			CapiUtils.putInt(keyBlob, 16, rsk.getPublicExponent().intValue());

			// Fields are written back to back in this order; decodePrivateKey reads them with the
			// same offsets and widths.
			int off = 20;
			CapiUtils.encodeBigInteger(keyBlob, off, bitlen >> 3, rsk.getModulus());

			off += bitlen >> 3;
			CapiUtils.encodeBigInteger(keyBlob, off, bitlen >> 4, rsk.getPrimeP());

			off += bitlen >> 4;
			CapiUtils.encodeBigInteger(keyBlob, off, bitlen >> 4, rsk.getPrimeQ());

			off += bitlen >> 4;
			CapiUtils.encodeBigInteger(keyBlob, off, bitlen >> 4,
					rsk.getPrimeExponentP());

			off += bitlen >> 4;
			CapiUtils.encodeBigInteger(keyBlob, off, bitlen >> 4,
					rsk.getPrimeExponentQ());

			off += bitlen >> 4;
			CapiUtils.encodeBigInteger(keyBlob, off, bitlen >> 4, rsk.getCrtCoefficient());

			off += bitlen >> 4;
			CapiUtils.encodeBigInteger(keyBlob, off, bitlen >> 3,
					rsk.getPrivateExponent());
		} else if (privateKey instanceof ECPrivateKey) {
			final ECPrivateKey ecpk = (ECPrivateKey) privateKey;

			final ECParameterSpec params = ecpk.getParams();
			// order holds the field size in bits, used for the error and for the byte width of
			// each coordinate.
			final int order = params.getCurve().getField().getFieldSize();
			int domainId;
			ECPoint pubW;
			try {
				// Only the P-256, P-384 and P-521 domains map to a domain id; any other domain, or
				// a failure computing the public point, is reported as an unsupported domain.
				if (EcParameterFactory.isSameDomain(EcParameterFactory.getInstance("EC-P-256")
						, params)) {
					domainId = EC_P256_DOMAIN_ID;
				} else if (EcParameterFactory.isSameDomain(EcParameterFactory.getInstance("EC-P-384"), params)) {
					domainId = EC_P384_DOMAIN_ID;
				} else if (EcParameterFactory.isSameDomain(EcParameterFactory.getInstance("EC-P-521"), params)) {
					domainId = EC_P521_DOMAIN_ID;
				} else
					throw new UnsupportedECDomainException(order);
				// The public point is recomputed from the private scalar, since the blob stores X
				// and Y before S.
				pubW = EcKeyPairGenerator.calculatePublicKey(ecpk).getW();
			} catch (final Exception ex) {
				throw new CapiException(
						"Unsupported EC domain; MS-CAPI only supports the followig EC domains ['EC-P-256', 'EC-P-384', 'EC-P-521']",
						ex);
			}
			// Each of X, Y and S takes the field length in bytes, rounded up. Example: P-521 gives
			// (521 + 7) >> 3 = 66 and a blob of 8 + 3*66 = 206 bytes; P-256 gives 32 and 104
			// bytes.
			final int keyWidth = order + 7 >> 3;
			keyBlob = new byte[8 + keyWidth + keyWidth + keyWidth];
			// Header is the domain id, then the coordinate width; the false flag is passed for all
			// three EC values, unlike the RSA and DSA fields.
			CapiUtils.putInt(keyBlob, 0, domainId);
			CapiUtils.putInt(keyBlob, 4, order + 7 >>> 3);

			int off = 8;
			CapiUtils.encodeBigInteger(keyBlob, off, keyWidth, pubW.getAffineX(),
					false);

			off += keyWidth;
			CapiUtils.encodeBigInteger(keyBlob, off, keyWidth, pubW.getAffineY(),
					false);

			off += keyWidth;
			CapiUtils.encodeBigInteger(keyBlob, off, keyWidth, ecpk.getS(), false);
		} else if (privateKey instanceof DSAPrivateKey) {
			final DSAPrivateKey dsaKey = (DSAPrivateKey) privateKey;
			final int bitLength = dsaKey.getParams().getP().bitLength();
			// Allocates 56 + bitLength/4 + 24 bytes, the same length decodePrivateKey checks for.
			// Example: a 1024-bit p gives 336 bytes.
			keyBlob = new byte[56 + (bitLength >> 2) + 24];
			keyBlob[0] = CapiConstants.PRIVATEKEYBLOB;
			keyBlob[1] = 2;
			int keyx_alg;
			// Key exchange is rejected for DSA; any spec other than AT_SIGNATURE then fails as a
			// logic error.
			if (ks == KeySpec.AT_KEYEXCHANGE)
				throw new CapiException(
						"Invalid key sage for a DSA key; found: 'AT_KEYEXCHANGE("
								+ KeySpec.AT_KEYEXCHANGE.getValue()
								+ "), supported: 'AT_SIGNATURE("
								+ KeySpec.AT_SIGNATURE.getValue() + ")");
			if (ks == KeySpec.AT_SIGNATURE) {
				keyx_alg = SignatureAlgorithms.CALG_DSS_SIGN.getValue();
			} else
				throw new EntrustLogicError();
			CapiUtils.putInt(keyBlob, 4, keyx_alg);
			CapiUtils.putInt(keyBlob, 8, 844321604);
			CapiUtils.putInt(keyBlob, 12, bitLength);

			// Writes p and g at bitLength/8 bytes each, q and x at 20 bytes each, then -1 as a
			// final int.
			int off = 16;
			final DSAParams params = dsaKey.getParams();
			CapiUtils.encodeBigInteger(keyBlob, off, bitLength >> 3, params.getP());
			off += bitLength >> 3;
			CapiUtils.encodeBigInteger(keyBlob, off, 20, params.getQ());
			off += 20;
			CapiUtils.encodeBigInteger(keyBlob, off, bitLength >> 3, params.getG());

			off += bitLength >> 3;
			CapiUtils.encodeBigInteger(keyBlob, off, 20, dsaKey.getX());
			off += 20;
			CapiUtils.putInt(keyBlob, off, -1);
		} else
			throw new CapiException(
					"Unsupported private key; found: "
							+ privateKey.getClass().getName()
							+ ", supported: [" + RSAPrivateCrtKey.class.getName()
							+ ", " + ECPrivateKey.class.getName() + ", "
							+ DSAPrivateKey.class.getName() + "]");
		return keyBlob;
	}

	/**
	 * Parses a private key blob back into a Java key. A first byte of PRIVATEKEYBLOB selects RSA
	 * or DSA by the algorithm id at offset 4; any other first byte is read as an EC blob whose
	 * first int must be one of the three domain ids. Every failure, inner CapiExceptions included,
	 * is rethrown wrapped in a CapiException.
	 */
	public static PrivateKey decodePrivateKey(final byte[] keyBlob) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		try {
			if ((keyBlob == null) || (keyBlob.length < 8))
				throw new InvalidKeyException(
						"Key BLOB must contain at least 8 bytes");
			final int keyBlobType = keyBlob[0];
			if (keyBlobType == CapiConstants.PRIVATEKEYBLOB) {
				final int alg = CapiUtils.getInt(keyBlob, 4);
				int off;
				if ((alg == KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue())
						|| (alg == SignatureAlgorithms.CALG_RSA_SIGN.getValue())) {
					try {
						if (keyBlob.length < 20)
							throw new InvalidKeyException(
									"Must contain at least 20 bytes");
						// Bit length at 12 and exponent at 16 are read as signed ints; a negative
						// bit length is rejected before it can produce negative widths.
						final int bitlen = CapiUtils.getInt(keyBlob, 12);
						if (bitlen < 0)
							throw new CapiException(
									"Invalid bitlen component; bitlen must be a positive integer, found: "
											+ bitlen);
						final int publicExponent = CapiUtils.getInt(keyBlob, 16);
						// Requires the full RSA layout written by encodePrivateKey; for bitlen
						// 2048 that is 1172 bytes. Trailing bytes beyond it are not read.
						if (keyBlob.length < 20 + (bitlen >>> 1)
								+ (bitlen >>> 4))
							throw new InvalidKeyException(
									"One or more RSA private key components are missing or incomplete");
						off = 20;
						final BigInteger modulus = CapiUtils.decodeBigInteger(keyBlob, off,
								bitlen >>> 3);
						off += (bitlen >> 3);
						final BigInteger primeP = CapiUtils.decodeBigInteger(keyBlob, off, bitlen >>> 4);
						off += (bitlen >> 4);
						final BigInteger primeQ = CapiUtils.decodeBigInteger(keyBlob, off, bitlen >>> 4);
						off += (bitlen >> 4);
						final BigInteger primePexponent = CapiUtils.decodeBigInteger(keyBlob, off,
								bitlen >>> 4);
						off += (bitlen >> 4);
						final BigInteger primeQexponent = CapiUtils.decodeBigInteger(keyBlob, off,
								bitlen >>> 4);
						off += (bitlen >> 4);
						final BigInteger crtCoefficient = CapiUtils.decodeBigInteger(keyBlob, off,
								bitlen >>> 4);
						off += (bitlen >> 4);
						final BigInteger privateExp = CapiUtils.decodeBigInteger(keyBlob, off, bitlen
								>>> 3);
						// The public exponent comes from the 32-bit header field, so it is rebuilt
						// with BigInteger.valueOf.
						return new RSAPrivateKey(modulus, BigInteger.valueOf(publicExponent),
								privateExp, primeP, primeQ, primePexponent, primeQexponent, crtCoefficient);
					} catch (final Exception ex) {
						throw new CapiException("Invalid MSCAPI RSA private key blob", ex);
					}
				}
				if (alg == SignatureAlgorithms.CALG_DSS_SIGN.getValue()) {
					try {
						if (keyBlob.length < 16)
							throw new InvalidKeyException(
									"Must contain at least 20 bytes");
						final int bitlen = CapiUtils.getInt(keyBlob, 12);
						if (bitlen < 0)
							throw new CapiException(
									"Invalid bitlen component; bitlen must be a positive integer, found: "
											+ bitlen);
						// Requires 16 + bitlen/4 + 64 bytes, the size encodePrivateKey allocates;
						// for bitlen 1024 that is 336. Only p, q, g and x are read.
						if (keyBlob.length < 16 + (bitlen >>> 2) + 64)
							throw new InvalidKeyException(
									"One or more DSA private key components are missing or incomplete");
						off = 16;
						final BigInteger p = CapiUtils.decodeBigInteger(keyBlob, off, bitlen >>> 3);
						off += (bitlen >>> 3);
						final BigInteger q = CapiUtils.decodeBigInteger(keyBlob, off, 20);
						off += 20;
						final BigInteger g = CapiUtils.decodeBigInteger(keyBlob, off, bitlen >>> 3);
						off += (bitlen >>> 3);
						final BigInteger x = CapiUtils.decodeBigInteger(keyBlob, off, 20);
						return new iaik.security.dsa.DSAPrivateKey(x, p, q, g);
					} catch (final Exception ex) {
						throw new CapiException("Invalid MSCAPI DSA private key blob", ex);
					}
				}
				// Reached only when a PRIVATEKEYBLOB names none of the three supported algorithms.
				throw new InvalidKeyException(
						"Invalid key algorithm; found: "
								+ alg
								+ "; supported: [CALG_RSA_KEYX("
								+ KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue()
								+ ", CALG_RSA_SIGN("
								+ SignatureAlgorithms.CALG_RSA_SIGN.getValue()
								+ ", CALG_DSS_SIGN("
								+ SignatureAlgorithms.CALG_DSS_SIGN.getValue() + ")]");
			}
			// EC blobs get no type byte check; the first int is matched directly against the
			// domain ids.
			final int domainId = CapiUtils.getInt(keyBlob, 0);
			EcParameterSpecWithName params;
			switch (domainId) {
			case EC_P256_DOMAIN_ID:
				params = EcParameterFactory.getInstance("EC-P-256");
				break;
			case EC_P384_DOMAIN_ID:
				params = EcParameterFactory.getInstance("EC-P-384");
				break;
			case EC_P521_DOMAIN_ID:
				params = EcParameterFactory.getInstance("EC-P-521");
				break;
			default:
				throw new InvalidKeyException(
						"Unsupported key type; found: Unknown (0x"
								+ Util.toString(domainId).replace(":", "")
								+ "), supported: ['RSA', 'EC-P-256', 'EC-P-384', 'EC-P-521', 'DSA']");
			}
			// length is the coordinate width, and the blob must hold X, Y and S at that width.
			// Example: a P-384 blob with width 48 needs 8 + 144 = 152 bytes.
			final int length = CapiUtils.getInt(keyBlob, 4);
			if (length < 0)
				throw new CapiException(
						"Invalid length component; length must be a positive integer, found: "
								+ length);
			if (keyBlob.length < 8 + 3 * length)
				throw new InvalidKeyException(
						"One or more EC private key components are missing or incomplete");
			// Only S is needed: it starts after X and Y, at 8 + 2*length, so the stored public
			// point is skipped.
			final BigInteger s = CapiUtils.decodeBigInteger(keyBlob, 8 + 2 * length, length, false);
			return new EcPrivateKey(s, params);
		} catch (final Exception ex) {
			throw new CapiException("Invalid MSCAPI key blob", ex);
		}
	}

	/**
	 * Parses a PUBLICKEYBLOB exported from the CSP into an RSA or DSA public key; any other blob
	 * type or algorithm fails, and every failure is wrapped in a CapiException.
	 */
	private static PublicKey decodePublicKeyBlob(final byte[] keyBlob) throws CapiException {
		try {
			if ((keyBlob == null) || (keyBlob.length < 8))
				throw new InvalidKeyException("PUBLICKEYSTRUC is missing or incomplete");
			final int keyBlobType = keyBlob[0];

			PublicKey publicKey = null;
			switch (keyBlobType) {
			case CapiConstants.PUBLICKEYBLOB: {
				final int alg = CapiUtils.getInt(keyBlob, 4);
				if ((alg == KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue())
						|| (alg == SignatureAlgorithms.CALG_RSA_SIGN.getValue())) {
					try {
						if (keyBlob.length < 20)
							throw new InvalidKeyException(
									"RSAPUBKEY is missing or incomplete");
						final int bitlen = CapiUtils.getInt(keyBlob, 12);
						if (bitlen < 0)
							throw new CapiException(
									"Invalid bitlen component; bitlen must be a positive integer, found: "
											+ bitlen);
						final int publicExponent = CapiUtils.getInt(keyBlob, 16);
						// The modulus is the only variable field, bitlen/8 bytes after the 20-byte
						// header; for 2048 bits the blob needs 276 bytes.
						if (keyBlob.length < 20 + (bitlen >>> 3))
							throw new InvalidKeyException(
									"One or more RSA public key compoennts are missing or incomplete");
						final BigInteger modulus = CapiUtils.decodeBigInteger(keyBlob, 20,
								bitlen >>> 3);
						publicKey = new RSAPublicKey(modulus,
								BigInteger.valueOf(publicExponent));
					} catch (final Exception ex) {
						throw new CapiException("Invalid MSCAPI RSA public key blob", ex);
					}
				} else if (alg == SignatureAlgorithms.CALG_DSS_SIGN.getValue()) {
					try {
						if (keyBlob.length < 16)
							throw new InvalidKeyException(
									"DSSPUBKEY is missing or incomplete");
						final int bitlen = CapiUtils.getInt(keyBlob, 12);
						if (bitlen < 0)
							throw new CapiException(
									"Invalid bitlen component; bitlen must be a positive integer, found: "
											+ bitlen);
						// For 1024 bits the check requires 16 + 256 + 128 + 44 = 444 bytes; p, g
						// and y are read at bitlen/8 bytes each and q at 20.
						if (keyBlob.length < 16 + (bitlen >>> 2)
								+ (bitlen >>> 3) + 44)
							throw new InvalidKeyException(
									"One or more DSA public key compoennts are missing or incomplete");
						int off = 16;
						final BigInteger p = CapiUtils.decodeBigInteger(keyBlob, off, bitlen >>> 3);
						off += (bitlen >>> 3);
						final BigInteger q = CapiUtils.decodeBigInteger(keyBlob, off, 20);
						off += 20;
						final BigInteger g = CapiUtils.decodeBigInteger(keyBlob, off, bitlen >>> 3);
						off += (bitlen >>> 3);
						final BigInteger y = CapiUtils.decodeBigInteger(keyBlob, off, bitlen >>> 3);
						publicKey = new DSAPublicKey(y, p, q, g);
					} catch (final Exception ex) {
						throw new CapiException("Invalid MSCAPI DSA public key blob", ex);
					}
				} else
					throw new InvalidKeyException(
							"Invalid key algorithm; found: "
									+ alg
									+ "; supported: [CALG_RSA_KEYX("
									+ KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue()
									+ ", CALG_RSA_SIGN("
									+ SignatureAlgorithms.CALG_RSA_SIGN.getValue()
									+ ", CALG_DSS_SIGN("
									+ SignatureAlgorithms.CALG_DSS_SIGN.getValue()
									+ ")]");
				break;
			}
			default:
				throw new InvalidKeyException(
						"Invalid key blob type; found: "
								+ keyBlobType
								+ "; supported: "
								+ "[PUBLICKEYBLOB(6)]");
			}

			return publicKey;
		} catch (final Exception ex) {
			throw new CapiException("Invalid MSCAPI key blob", ex);
		}
	}

	/**
	 * Every instance is registered in the shared handle set on construction; close removes it
	 * again.
	 */
	CryptKey(final CryptProvider cryptProvider, final long handle) {
		super(handle);
		CapiHandle.registerHandle(CryptKey.handles, this);
		this.cryptProvider = cryptProvider;
	}

	/**
	 * Releases the native key; a zero handle means nothing to free. A CapiException is swallowed,
	 * and the key is unregistered unless the system error is ERROR_BUSY, in which case it stays in
	 * the set reported by reportOpenHandles.
	 */
	public void close() {
		try {
			if (0L == getHandle())
				return;
			JniCapi.destroyKey(this);
			CapiHandle.unregisterHandle(CryptKey.handles, this, true);
		} catch (final CapiException e) {
			if (e.getSystemError() != com.solrator.toolkit.capi.Error.ERROR_BUSY)
				CapiHandle.unregisterHandle(CryptKey.handles, this, true);
		}
	}

	/**
	 * Bounds are checked here before the range reaches native code; the call passes no hash and
	 * flags 0, and fFinal is passed through to mark the last chunk.
	 */
	public byte[] encrypt(final boolean fFinal, final byte[] in, final int inOff,
			final int inLen) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		if ((inOff < 0) || (inLen < 0) || (inOff + inLen > in.length))
			throw new ArrayIndexOutOfBoundsException();
		return JniCapi.encrypt(this, null, fFinal, 0, in, inOff, inLen);
	}

	/**
	 * Mirror of encrypt with the same bounds check, no hash and flags 0.
	 */
	public byte[] decrypt(final boolean fFinal, final byte[] in, final int inOff,
			final int inLen) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		if ((inOff < 0) || (inLen < 0) || (inOff + inLen > in.length))
			throw new ArrayIndexOutOfBoundsException();
		return JniCapi.decrypt(this, null, fFinal, 0, in, inOff, inLen);
	}

	public CryptProvider getCryptProvider() {
		SecurityEngine.assertCryptoOperationsAllowed();
		return this.cryptProvider;
	}

	/**
	 * Reads KP_ALGID, byte-reversed by getKeyParameter, as an int at offset 0 and maps it to an
	 * algorithm. Only a KeyAlgorithms result is cached; any other value returns null and is
	 * queried again next time.
	 */
	public KeyAlgorithms getAlgorithm() throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		if (this.cachedAlgorithm != null)
			return this.cachedAlgorithm;
		final Algorithms alg = Algorithms.forValue(CapiConstants.readInt(
				getKeyParameter(KeyParam.KP_ALGID), 0));
		if ((alg instanceof KeyAlgorithms))
			this.cachedAlgorithm = ((KeyAlgorithms) alg);
		return this.cachedAlgorithm;
	}

	/**
	 * RSA key exchange gives AT_KEYEXCHANGE and RSA or DSS signing gives AT_SIGNATURE; anything
	 * else, a null algorithm included, throws.
	 */
	public KeySpec getKeySpec() throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		final KeyAlgorithms algo = getAlgorithm();
		if (KeyExchangeAlgorithms.CALG_RSA_KEYX.equals(algo))
			return KeySpec.AT_KEYEXCHANGE;
		if ((SignatureAlgorithms.CALG_RSA_SIGN.equals(algo))
				|| (SignatureAlgorithms.CALG_DSS_SIGN.equals(algo)))
			return KeySpec.AT_SIGNATURE;
		throw new CapiException("Unsupported key algorithm: " + getAlgorithm());
	}

	/**
	 * Returns the parameter bytes in reversed order, which getAlgorithm relies on when reading
	 * KP_ALGID.
	 */
	public byte[] getKeyParameter(final KeyParam param) throws CapiException {
		return CapiUtils.reverseArray(getKeyParam(param));
	}

	/**
	 * Raw parameter bytes as the native call returns them.
	 */
	public byte[] getKeyParam(final KeyParam param) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		return JniCapi.getKeyParam(this, param);
	}

	/**
	 * Passes flags 0; importPrivateKey uses this to set mode, IV and padding before importing an
	 * encrypted blob.
	 */
	public void setKeyParam(final KeyParam param, final byte[] pbData)
			throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		JniCapi.setKeyParam(this, param, pbData, 0);
	}

	/**
	 * Exports this key as a PUBLICKEYBLOB and decodes it, so only RSA and DSA keys yield a result.
	 */
	public PublicKey exportPublicKey() throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		return decodePublicKeyBlob(JniCapi.exportKey(this, CapiConstants.PUBLICKEYBLOB, 0));
	}
}
