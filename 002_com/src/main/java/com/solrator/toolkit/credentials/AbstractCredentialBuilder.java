/*
 * Builds a user's new or recovered credentials through a session with the Security Manager, and
 * holds the state that the concrete builders share. loadPolicySettings creates the session field,
 * and getCertTypeSettings, buildCredentialRequests, finishUserCreation and finishRequest all read
 * it, so loadPolicySettings has to run first. buildCredentialRequests generates keys for each
 * certificate definition, sends a creation or recovery request, and wraps the session result in a
 * CredentialSet. The finish methods and wipe clear the password and authorization code.
 * setEcParameters and setUseRecoverySession only take effect if they are called before the session
 * and key steps.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UnsupportedECDomainException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;
import com.solrator.toolkit.security.crypto.ec.EcParameterSpecWithName;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

import java.security.KeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Common base for credential building operations.
 */
abstract class AbstractCredentialBuilder
	extends BaseCredentialReader {

	// manager session state
	SecureStringBuffer password;
	AuthorizationCode authCode;
	boolean recovery;
	/**
	 * Stays null until loadPolicySettings sets it; getCertTypeSettings reports that as null
	 * settings.
	 */
	ImportSource session;
	/**
	 * Picks between a RecoverySession that is authenticated after it is built and an ImportSource
	 * created with the credentials in one step.
	 */
	boolean useRecoverySession;
	/**
	 * Extra key-generation parameters keyed by algorithm name, handed to every generateKeys call;
	 * setEcParameters writes the "ECDSA" entry.
	 */
	Map keyParameters;

	AbstractCredentialBuilder(SecureStringBuffer password, AuthorizationCode authCode, boolean recovery) {
		this.password = password;
		this.authCode = authCode;
		this.recovery = recovery;
		keyParameters = new HashMap();
	}

	/* package */ EntrustCertTypeSettings getCertTypeSettings() {
		if(session == null) {
			return null;
		}
		return session.getCertTypeSettings();
	}

	@Override
	void wipe() {
		// The null checks let wipe run safely after a finish method has already cleared and nulled
		// both secrets.
		super.wipe();
		if(password != null) {
			password.wipe();
			password = null;
		}
		if(authCode != null) {
			authCode.wipe();
			authCode = null;
		}
	}

	/**
	 * The secrets are wiped only after session.finish succeeds, so on failure they stay set until
	 * wipe is called. This must not run after wipe or a previous finish, because password and
	 * authCode are dereferenced without null checks.
	 */
	void finishUserCreation() throws UserFatalException {
		try {
			session.finish();
		}
		catch(EntrustPKIXCMPException e) {
			throw new UserFatalException("User creation/recovery failed", e);
		}
		password.wipe();
		password = null;
		authCode.wipe();
		authCode = null;
	}

	/**
	 * Records the manager's reference number instead of finishing the session; it has the same
	 * non-null requirement on the secrets as finishUserCreation.
	 */
	void finishRequest(String referenceNumber) {
		session.setReferenceNumber(referenceNumber);
		password.wipe();
		password = null;
		authCode.wipe();
		authCode = null;
	}

	void checkPreconditions(User user) throws UserFatalException {
		if(!user.isOnline()) {
			throw new UserFatalException("Credentials cannot be created/recovered while the user is offline");
		}
		if(user.getCredentialWriter() == null) {
			throw new UserFatalException("A CredentialWriter must be set when credentials are being created/recovered");
		}
	}

	void loadPolicySettings(User user) throws UserFatalException {
		try {
			if(useRecoverySession) {
				session = new RecoverySession(user.getManagerTransport());
				// The recovery path authenticates as a separate step, while ImportSource.create
				// authenticates while creating; both pass the validated authorization code.
				session.authenticate(password, authCode.getValidatedAuthorizationCode());
			}
			else {
				session = ImportSource.create(user.getManagerTransport(), password, authCode.getValidatedAuthorizationCode());
			}
		}
		catch(EntrustPKIXCMPException e) {
			throw new UserFatalException("Unable to retrieve the user's policy-settings from the Security Manager", e);
		}

		ClientSettings clientSettings = session.getClientSettings();
		user.getClientSettings().init(clientSettings);
		// Uses the user field rather than the parameter, so a subclass must set this.user before
		// calling this method.
		clientSettings.updateUserPolicyCertCache(this.user);

		EntrustCertTypeSettings certTypeSettings = session.getCertTypeSettings();
		// Certificate-type settings may be absent, and in that case only the client settings are
		// applied.
		if(certTypeSettings != null) {
			certTypeSettings.updateUserPolicyCertCache(user);
		}
	}

	void buildCredentialRequests(SecureStringBuffer characterHash, KeyGenerationUtil dekEntrustPrivateKeyRingEncryptionUtility) throws UserFatalException, EntrustPKIXCMPException {
		boolean clientGenKeys = false;
		if(!recovery) {
			clientGenKeys = true;
		}
		ClientSettings clientSettings = session.getClientSettings();
		EntrustCertTypeSettings certTypeSettings = session.getCertTypeSettings();

		Map rs = new HashMap();
		if(certTypeSettings != null) {
			Iterator i = certTypeSettings.getCertdefns();
			EntrustPKIXCMPInjectedCertReqInfo rh;
			X509Certificate digitalIdentityCertificate = session.getDigitalIdentityCertificate();
			while(i.hasNext()) {
				EntrustCertDefnSettings entrustCertDefnSettings = (EntrustCertDefnSettings)i.next();
				EntrustCertInfoId eid = entrustCertDefnSettings.getCertdefn();
				// A definition is requested when recovering, when its key is not backed up, or
				// when the client generates its key; on creation, a backed-up, server-generated
				// key is skipped.
				if(recovery || !entrustCertDefnSettings.isKeyBackup() || entrustCertDefnSettings.isKeyClientGen()) {
					rh = new EntrustPKIXCMPInjectedCertReqInfo(eid);
					rh.generateKeys(dekEntrustPrivateKeyRingEncryptionUtility, clientSettings, certTypeSettings, digitalIdentityCertificate, keyParameters);
					rs.put(eid, rh);
					// In recovery clientGenKeys starts false, so one included definition with a
					// server-generated key is enough to force a signing key pair. For example,
					// definitions {client-gen, not client-gen} give false, then true.
					clientGenKeys |= !entrustCertDefnSettings.isKeyClientGen();
				}
			}
		}
		else {
			// Without certificate-type settings a fixed "Verification" definition is always
			// requested, and "Encryption" only when recovering or when key backup is not allowed.
			EntrustCertInfoId eid1 = new EntrustCertInfoId("Verification");
			EntrustPKIXCMPInjectedCertReqInfo infoVerification = new EntrustPKIXCMPInjectedCertReqInfo(eid1);
			infoVerification.generateKeys(dekEntrustPrivateKeyRingEncryptionUtility, clientSettings, null, null, keyParameters);
			rs.put(eid1, infoVerification);
			if(recovery || !clientSettings.getKeyBackupAllowed()) {
				EntrustCertInfoId eid2 = new EntrustCertInfoId("Encryption");
				EntrustPKIXCMPInjectedCertReqInfo infoEncryption = new EntrustPKIXCMPInjectedCertReqInfo(eid2);
				infoEncryption.generateKeys(dekEntrustPrivateKeyRingEncryptionUtility, clientSettings, null, null, keyParameters);
				rs.put(eid2, infoEncryption);
				clientGenKeys |= true;
			}
		}

		PublicKey signingPublicKey = null;
		PrivateKey signingPrivateKey = null;
		// When no key pair is needed, null signing keys are passed to the send call.
		if(clientGenKeys) {
			KeyPair keyPair = session.createKeyPair(!recovery);	// create a keypair for the request
			signingPublicKey = keyPair.getPublic();
			signingPrivateKey = keyPair.getPrivate();
		}

		if(recovery) {
			session.sendRecoveryRequest(rs, signingPublicKey, signingPrivateKey);
		}
		else {
			session.sendCreationRequest(rs, signingPublicKey, signingPrivateKey);
		}

		try {
			// The credential set is built from the session after the request has been sent; a
			// KeyException becomes a fatal user error.
			credentialSet = new CredentialSet(session, characterHash);
		}
		catch(KeyException e) {
			throw new UserFatalException("Unable to protect the user's private-keys in memory", e);
		}
	}

	void setUseRecoverySession(boolean val) {
		useRecoverySession = val;
	}

	/**
	 * @throws IllegalArgumentException If the parameters are not supported EC parameters.
	 */
	void setEcParameters(AlgorithmParameterSpec parameters) {
		// A null argument leaves any earlier ECDSA entry in place.
		if(parameters == null) {
			return;
		}

		EcParameterSpecWithName ecParameterSpecWithName = null;
		if(parameters instanceof EcParameterSpecWithName) {
			ecParameterSpecWithName = (EcParameterSpecWithName)parameters;
		}
		else {
			if(parameters instanceof ECParameters) {
				ECParameters ecParameters = (ECParameters)parameters;
				// The named curve is tried first. If there is none, or its ID is unsupported, the
				// explicit ASN.1 encoding is tried, and only a coding failure there is rejected.
				if(ecParameters.getNamedCurve() != null) {
					try {
						ecParameterSpecWithName = EcParameterFactory.getInstance(ecParameters.getNamedCurve().getID());
					}
					catch(UnsupportedECDomainException exception) {
						ecParameterSpecWithName = null;
					}
				}
				if(ecParameterSpecWithName == null) {
					try {
						ecParameterSpecWithName = EcParameterFactory.getInstance(ecParameters.toASN1Object());
					}
					catch(CodingException exception) {
						throw new IllegalArgumentException("Invalid EC parameters", exception);
					}
				}
			}
			else {
				// Unlike ECParameters, an unsupported curve name has no fallback and is rejected
				// at once.
				if(parameters instanceof ECGenParameterSpec) {
					try {
						ecParameterSpecWithName = EcParameterFactory.getInstance(((ECGenParameterSpec)parameters).getName());
					}
					catch(UnsupportedECDomainException exception) {
						throw new IllegalArgumentException("Invalid EC parameters", exception);
					}
				}
				else {
					throw new IllegalArgumentException("Currently only ECDSA parameters can be set; parameters must be an instance of " + ECParameters.class.getName() + ", " + EcParameterSpecWithName.class.getName() + ", or " + ECGenParameterSpec.class.getName());
				}
			}
		}

		// Replaces any previously stored ECDSA parameters.
		keyParameters.put("ECDSA", ecParameterSpecWithName);
	}
}
