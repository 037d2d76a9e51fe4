package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.util.Hashtable;
import java.util.Map;

/**
 * Provides management of private keys and X.509 certificates.  These keys and certificates
 * are the basic security material required to perform digital signatures and to encrypt
 * and decrypt messages.  It is a storage-management place for these keys and certificates
 * that can be used by other toolkit classes in order to digitally sign, verify the signature,
 * encrypt a message for a recipient and decrypt messages.
 */
public class KeyAndCertificateSource implements KeyAndCertContainer {
	/**
	 * This is null unless the User constructor was used. In that case, key and certificate lookups
	 * rely on decryptionKeys alone.
	 */
	private User user;
	private CertVerifier certVerifier;
	private PrivateKey signingKey;
	private X509Certificate verificationCertificate;
	private X509Certificate encryptionCertificate;
	private X509Certificate[] caCertificateChain;
	/**
	 * Keys are the serial number in decimal, a colon, then the issuer's comparable string.
	 * Values are CertificateKeyPair objects, and both getDecryptionKey and getCertificate read
	 * them.
	 */
	private Map decryptionKeys = new Hashtable();

	/**
	 * A default constructor which does nothing.  There is no validation of
	 * initialization values performed.
	 */
	public KeyAndCertificateSource() { }

	/**
	 * A constructor which installs the given certificate verifier, thus providing
	 * the ability to search the certificate store.
	 * @param cver the certificate verifier to be used by this object in case the
	 * 	<code>getCertStore</code> method is invoked.
	 */
	public KeyAndCertificateSource(CertVerifier cver) {
		certVerifier = cver;
	}  // end of KeyAndCertificateSource(CertVerifier) constructor

	/**
	 * Constructor which takes care of initialization of this object from the given user.
	 * @param user the user for which initialization is to take place.
	 *
	 * @throws UserFatalException if there was a problem accessing the user's information.
	 * @throws UserNotLoggedInException if the user is not logged in (for soft tokens).
	 */
	public KeyAndCertificateSource(User user)
		throws UserFatalException, UserNotLoggedInException {
		// A null user throws NullPointerException here.
		certVerifier = user.getCertVerifier();
		signingKey = user.getSigningKey();
		verificationCertificate = user.getVerificationCertificate();
		encryptionCertificate = user.getEncryptionCertificate();
		caCertificateChain = user.getCaCertificateChain();
		// The user is stored last, only after every getter above has succeeded.
		this.user = user;
	}

	/**
	 * This method provides a means for managing a store of certificates for this application.
	 *
	 * @return a <code>CollectionCS</code> object into which certificates can be inserted
	 * 		via its <code>store</code> method; <code>null</code> is returned if this object
	 * 		was instantiated without the benefit of a <code>CertVerifier</code> guaranteed
	 * 		to have a certificate store.
	 */
	public CollectionCS getCertStore() {
		// This returns null when the object was built with the default constructor or a null
		// verifier.
		if (certVerifier != null) return certVerifier.getCertificateStore();
		return null;
	}  // end of getCertStore method

	/**
	 * This method provides a means for managing a store of certificates for this application.
	 * @return a <code>CollectionCS</code> object into which certificates can be inserted
	 * 		via its <code>store</code> method; <code>null</code> is returned if this object
	 * 		was instantiated without the benefit of a <code>CertVerifier</code> guaranteed
	 * 		to have a certificate store.
	 */
	public CollectionCS getCertificateStore() {
		if (certVerifier != null) return certVerifier.getCertificateStore();
		return null;
	}
	/**
	 * Returns the certificate verifier for this toolkit user.
	 * @return a CertVerifier that can do all the verification tests for this toolkit user.
	 */
	public CertVerifier getCertVerifier() {
		return certVerifier;
	}

	/**
	 * Returns the signing key for this toolkit user.
	 *
	 * @return the private key for this user for signing messages.
	 */
	public PrivateKey getSigningKey() {
		return signingKey;
	}

	/**
	 * Returns the signing certificate of this user.
	 * @return the certificate issued for this user for digital signatures.
	 */
	public X509Certificate getVerificationCertificate() {
		return verificationCertificate;
	}

	/**
	 * Returns the encryption certificate of this user.
	 * @return the certificate issued for this user for for encryption.
	 */
	public X509Certificate getEncryptionCertificate() {
		return encryptionCertificate;
	}

	/**
	 * Returns the decrypting key with a matching issuer and serial number for this toolkit user.
	 * @param issuerdn used in conjunction with the serial number to identify the user's key.
	 * @param serialNumber used in conjunction with the issuer's DN to identify the user's key.
	 *
	 * @return the private key of the user for decryption; <code>null</code> is returned if there
	 * 		is no key that matches.
	 */
	public PrivateKey getDecryptionKey(Name issuerdn, BigInteger serialNumber) {
		PrivateKey decKey = null;
		// A UserNotLoggedInException is swallowed, so keys added through addDecryptionKeyInfo are
		// still searched.
		if (user != null)
			try { decKey = user.getUserPrivateKey(issuerdn, serialNumber); }
			catch (UserNotLoggedInException ex) { }
		if (decKey == null) {
			// This must build the same string as addDecryptionKeyInfo. For example, serial 255 gives
			// "255:" first. A null issuerdn or serialNumber throws NullPointerException here.
			String key = serialNumber.toString() + ':' + issuerdn.getComparableString();
			CertificateKeyPair kp = (CertificateKeyPair) decryptionKeys.get(key);
			if (kp != null) decKey = kp.getPrivateKey();
		}
		return decKey;
	}  // end of getDecryptionKey method

	/**
	 * Returns the certificate matching the given issuerDN and certificate serial number.
	 *
	 * @param issuerDN used in conjunction with the serial number to identify the user's certificate.
	 * @param serialNumber used in conjunction with the issuer's DN to identify the user's certificate.
	 *
	 * @return the certificate of the user that matches the serial number; <code>null</code>
	 * 		is returned if there is no certificate that matches.
	 */
	public X509Certificate getCertificate(Name issuerDN, BigInteger serialNumber) {
		X509Certificate x509 = null;
		if (user != null)
			try { x509 = user.getUserCertificate(issuerDN, serialNumber); }
			catch (UserNotLoggedInException ex) { }
		if (x509 == null) {
			String key = serialNumber.toString() + ':' + issuerDN.getComparableString();
			// Only certificates added through addDecryptionKeyInfo are found locally, because they
			// share the decryption key map.
			CertificateKeyPair kp = (CertificateKeyPair) decryptionKeys.get(key);
			if (kp != null) x509 = kp.getCertificate();
		}
		return x509;
	}  // end of getCertificate method

	/**
	 * Returns the certificate chain for this object.
	 *
	 * @return the certificate chain--in order starting with a root-of-trust and ending with
	 * 		this user's verification certificate--for this object's user or an empty array if the
	 * 		certificate chain is not known.
	 */
	public X509Certificate[] getCertificateChain() {
		// With no chain but a verifier, a one-element chain holding the root of trust is built
		// once and cached. With neither, a new empty array is returned each time and nothing is
		// cached.
		if (caCertificateChain == null) {
			if (certVerifier == null) return new X509Certificate[0];
			caCertificateChain = new X509Certificate[1];
			caCertificateChain[0] = certVerifier.getRootOfTrust();
		}
		// The internal array itself is returned, so changes made by the caller alter this object's
		// chain.
		return caCertificateChain;
	}  // end of getCertificateChain method

	/**
	 * Sets or changes the signing key and verification certificate.<br>
	 * <strong>This method changes the signing key held by this source.</strong>
	 * @param signingKey the signing key for this toolkit user.
	 * @param verCert the certificate for verifying this user's signature.
	 *
	 * @exception NullPointerException if <code>signingKey</code> is <code>null</code>
	 * 		or <code>verCert</code> is <code>null</code>.
	 * @exception InvalidKeyException if the given key may not be used for signing.
	 */
	public void setSigningInfo(PrivateKey signingKey, X509Certificate verCert)
			throws InvalidKeyException, NullPointerException {
		if (signingKey == null || verCert == null)
			throw new NullPointerException("null parameter");
		// A null here means the certificate has no key usage extension, and the key is then
		// accepted for signing.
		KeyUsage kusage = verCert.getKeyUsageExtension();
		// neither bit 1 nor bit 2 of the key usage is set
		if (kusage != null && (kusage.get() & 1) == 0 && (kusage.get() & 2) == 0)
			throw new InvalidKeyException("The given key is not appropriate for signing.");
		// Both fields are assigned only after every check passes. A rejected call leaves the
		// previous signing key and certificate unchanged.
		this.signingKey = signingKey;
		verificationCertificate = verCert;
	}  // end of setSigningInfo method

	/**
	 * Sets the encryption certificate.<br>
	 * <strong>This method changes the encryption certificate held by this source.</strong>
	 * @param encCert the certificate to be used by the user for encryption.
	 */
	public void setEncryptionCertificate(X509Certificate encCert) {
		// A null is accepted and clears the encryption certificate.
		encryptionCertificate = encCert;
	}

	/**
	 * Adds a certificate and its corresponding private key.
	 *
	 * @param key the private key for the given certificate.
	 * @param cert the certificate that will be used by the sender of a message to encrypt.
	 */
	public void addDecryptionKeyInfo(PrivateKey key, X509Certificate cert) {
		// The issuer must be an iaik Name. A null cert throws NullPointerException here.
		Name issuerDN = (Name) cert.getIssuerDN();
		BigInteger serialNumber = cert.getSerialNumber();
		String idno = serialNumber.toString() + ':' + issuerDN.getComparableString();
		// A second call with the same issuer and serial number replaces the earlier key and
		// certificate.
		decryptionKeys.put(idno, new CertificateKeyPair(cert, key));
	}  // end of addDecryptionKeyInfo method

	/**
	 * Sets the certificate chain to the given array.<br>
	 * This chain is meant to contain all the certificates, in order, starting with a
	 * self-signed root that is trusted by this toolkit user.
	 * @param certChain the new certificate chain--in order starting with a root-of-trust and
	 * 		ending with this user's verification certificate--for this object's user.
	 */
	public void setCaChain(X509Certificate[] certChain) {
		// The array is stored as given, not copied. Passing null brings back the lazy
		// root-of-trust default.
		caCertificateChain = certChain;
	}  // end of setCaChain method

	/**
	 * Returns the certificate chain for this object.
	 *
	 * @return the certificate chain--in order starting with a root-of-trust and ending with
	 * 		this user's verification certificate--for this object's user or an empty array if the
	 * 		certificate chain is not known.
	 */
	public X509Certificate[] getCaCertificateChain() {
		if (caCertificateChain == null) {
			if (certVerifier == null) return new X509Certificate[0];
			caCertificateChain = new X509Certificate[1];
			caCertificateChain[0] = certVerifier.getRootOfTrust();
		}
		return caCertificateChain;
	}  // end of getCaCertificateChain method

	/**
	 * Returns the decrypting key matching the given serial number for this user.
	 * The <code>iaik.asn1.structures.Name</code> is a DER-encoded X.501 name as contained
	 * within an X.509 certificate.  The serial number is in string format.
	 * @param issuerdn used in conjunction with the serial number to identify the user's key.
	 * @param serialnumber used in conjunction with the issuer's DN to identify the user's key.
	 *
	 * @return the private key of the user for decryption; <code>null</code> is returned if there
	 * 		is no key that matches.
	 *
	 * @exception UserNotLoggedInException if the user hasn't logged onto the platform that will be decrypting
	 *      the message.
	 */
	public PrivateKey getDecryptionKey(Name issuerdn, String serialnumber)
		throws UserNotLoggedInException {
		// The serial number is parsed as decimal, so "255" gives 255, while "ff" throws
		// NumberFormatException. A null throws NullPointerException.
		return getDecryptionKey(issuerdn, new BigInteger(serialnumber));
	}  // end of getDecryptionKey method

}
