/*
 * Adapts the SecurityProvider hooks to the IAIK JCE provider, which the constructor registers if
 * it is missing and then requires to be present. Signing and verifying first digest the
 * DER-encoded signed attributes and pass the hash on to the hash-based methods. Key transport
 * unwraps RSA-encrypted keys here, while key agreement derives ESDH key-encryption keys and makes
 * ephemeral ESDH or DH key pairs on the recipient's domain parameters. PBE keys are built for
 * three fixed algorithm IDs. Any algorithm not handled here goes to the superclass.
 */
package iaik.cms;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.PBEKey;
import iaik.security.cipher.PBEKeyBMP;
import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.dh.ESDHKeyPairGenerator;
import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPrivateKey;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.provider.IAIK;

import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;

public class IaikProvider extends SecurityProvider {
	private static final String providerName = "IAIK";
	private static final double expectedVersion = 2.9991;
	
	private double providerVersion;

	public IaikProvider() {
		super(new String[] { "Entrust", providerName });

		// Registration happens only when no provider named "IAIK" is installed yet, so an already
		// installed instance is left in place.
		if (Security.getProvider(providerName) == null) {
			IAIK.addAsProvider(false);
		}
		// Looking the provider up again confirms that registration worked; if it did not,
		// construction stops with a RuntimeException after printing the message to standard error.
		Provider p = Security.getProvider(providerName);
		if (p == null) {
			String msg = "Could not add " + providerName + " provider!";
			System.err.println(msg);
			throw new RuntimeException(msg);
		}
		
		providerVersion = p.getVersion();
	
		if (providerVersion < 2.999) {
		}
		
	}
	
	protected byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
			AlgorithmID digestAlgorithm, PrivateKey senderPrivateKey, byte[] signedAttributesDER) throws Exception {
		// The signature is computed over the digest of the signed attributes, not over their raw
		// bytes, so the digest algorithm must match the one the verifier uses in
		// verifySignatureFromSignedAttributes.
		MessageDigest md = getMessageDigest(digestAlgorithm);
		return calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm,
				senderPrivateKey, md.digest(signedAttributesDER));
	}

	protected boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
			AlgorithmID digestAlgorithm,
					PublicKey senderPublicKey, byte[] signedAttributesDER,
					byte[] signatureBits) throws Exception {
		MessageDigest md = getMessageDigest(digestAlgorithm);
		return verifySignatureFromHash(signatureAlgorithm,
				digestAlgorithm, senderPublicKey, md.digest(signedAttributesDER), signatureBits);
	}
	
	public SecretKey decryptKey(
			byte[] encryptedData,
			AlgorithmID encryptionAlgorithmID,
			PrivateKey decryptionKey
	) throws Exception {
		SecretKey result = null;
		// Only the RSA case is handled here: the key is decrypted with PKCS#1 padding, and the
		// recovered bytes are wrapped as a "RAW" secret key. Other algorithms are passed to the
		// superclass.
		if ("RSA".equals(encryptionAlgorithmID.getImplementationName())) {
			Cipher cipher = getCipher("RSA/ECB/PKCS1Padding/Decrypt", Cipher.DECRYPT_MODE, decryptionKey, null);
			
			//
			// Decrypt the symmetric key
			//
			byte[] encKeyBytes = cipher.doFinal(encryptedData);
			
			result = new iaik.security.cipher.SecretKey(encKeyBytes, "RAW");
		} else {
			result = super.decryptKey(encryptedData, encryptionAlgorithmID, decryptionKey);
		}
		return result;
	}

	protected SecretKey createSharedKeyEncryptionKey(
			AlgorithmID keyAgreeMethodAlg,
			PrivateKey senderPrivateKey, PublicKey recipientPublicKey,
			AlgorithmID kekAlgorithmID, int keyLength, byte[] partyAInfo, String keyEncryptionAlgorithmName
		) throws Exception {
		SecretKey sharedKek = null;
		
		// Only ESDH is supported; any other key agreement method throws. The KEK spec binds the
		// KEK algorithm OID, the key length and partyAInfo into the derivation, so both sides must
		// pass identical values to get the same key.
		if (keyAgreeMethodAlg.equals(AlgorithmID.esdhKeyAgreement)) {
			// ESDH algorithm
			
			ESDHKEKParameterSpec kekSpec = new ESDHKEKParameterSpec(kekAlgorithmID.getAlgorithm(),
					keyLength);
			kekSpec.setPartyAInfo(partyAInfo);
			
			KeyAgreement keyAgreement = getKeyAgreement(keyAgreeMethodAlg,
					senderPrivateKey, kekSpec);
			// The single phase is marked final because two-party agreement needs only the
			// recipient's public key.
			keyAgreement.doPhase(recipientPublicKey, true);
			sharedKek = keyAgreement.generateSecret(keyEncryptionAlgorithmName);
		} else {
			throw new Exception("Key Agreement method " +
					keyAgreeMethodAlg.getAlgorithm().getName() +
					" not supported!");
		}

		return sharedKek;
	}

	protected void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey)
			throws InvalidParameterException {
		if (privateKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
			ESDHParameterSpec myparams = (ESDHParameterSpec) ((ESDHPrivateKey) privateKey).getParams();
			ESDHParameterSpec partnerparams = (ESDHParameterSpec) ((ESDHPublicKey) publicKey).getParams();
	
			// A mismatch is reported only when both sides carry explicit parameters; if either
			// side's parameters are null, the check passes.
			if (myparams != null && partnerparams != null && !myparams.equals(partnerparams)) {
				throw new InvalidParameterException("Different domain parameters for ESDH!");
			}
		} else {
			super.checkDomainParameters(privateKey, publicKey);
		}
	}
	
	protected KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreeAlg,
			PublicKey recipientPublicKey) throws Exception {
		String recipientKeyAlg = recipientPublicKey.getAlgorithm();

		if (recipientPublicKey instanceof ESDHPublicKey) {
			// ESDH key type

			// check if we can use esdh method
			KeyPairGenerator kpg = getKeyPairGenerator(keyAgreeAlg);
			// The generator obtained for keyAgreeAlg must produce keys of the same algorithm as
			// the recipient's key; otherwise the agreement could not combine the two keys.
			if (!recipientKeyAlg.equalsIgnoreCase(kpg.getAlgorithm())) {
				throw new Exception(
						"Public key of other party does not match do key agreement algorithm!");
			}
			ESDHKeyPairGenerator myKey = (ESDHKeyPairGenerator) kpg;

			// The ephemeral pair is generated on the recipient's own domain parameters, so that
			// both keys belong to the same group.
			myKey.initialize(((ESDHPublicKey) recipientPublicKey).getParams(), getSecureRandom());
			return myKey.generateKeyPair();

		} else if (recipientPublicKey instanceof DHPublicKey) {
			KeyPairGenerator kpg = getKeyPairGenerator(keyAgreeAlg);
			if (!recipientKeyAlg.equalsIgnoreCase(kpg.getAlgorithm())) {
				throw new Exception(
						"Public key of other party does not match do key agreement algorithm!");
			}

			DHKeyPairGenerator myKey = (DHKeyPairGenerator) kpg;

			myKey.initialize(((DHPublicKey) recipientPublicKey).getParams(), getSecureRandom());
			return myKey.generateKeyPair();
		} else {
			throw new NoSuchAlgorithmException("No implementation for algorithm "
					+ keyAgreeAlg.getAlgorithm().getName());

		}
	}

	public Key getPBEKey(char[] password, AlgorithmID encryptionAlgorithmID)
			throws Exception {
		Key result = null;
		// The MD5/DES algorithm gets a plain PBEKey, the two SHA-based triple-DES and RC2
		// algorithms get the BMP variant, and any other algorithm is left to the superclass.
		if (encryptionAlgorithmID.equals(AlgorithmID.pbeWithMD5AndDES_CBC)) {
			result = new PBEKey(password);
		} else if (encryptionAlgorithmID.equals(AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC)
				|| encryptionAlgorithmID.equals(AlgorithmID.pbeWithSHAAnd40BitRC2_CBC)) {
			result = new PBEKeyBMP(password);
		} else {
			result = super.getPBEKey(password, encryptionAlgorithmID);
		}
		return result;
	}

	public SecureRandom getSecureRandom() {
		// This random source also seeds the ephemeral key pairs made in
		// generateKeyAgreementKeyPair.
		return Entrust.getDefaultSecureRandomInstance();
	}

}
