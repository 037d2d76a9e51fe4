/*
 * Builds software credentials that are written as a profile. validate opens its own import session
 * with the stored password and authorization code, applies the client settings to the user, and
 * checks a candidate password against the policy. readCredentials runs the full sequence:
 * precondition checks, a required profile writer, loadPolicySettings, registering itself with the
 * writer, a password check, setPassword, and buildCredentialRequests with the password as the
 * character hash.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.security.cert.CertificateException;

class SoftwareCredentialBuilder
	extends AbstractCredentialBuilder {

	SoftwareCredentialBuilder(SecureStringBuffer secureStringBuffer, AuthorizationCode authCode, boolean recovery) {
		super(secureStringBuffer, authCode, recovery);
	}

	@Override
	void validate(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException {
		// contact the Manager to obtain the password policy
		ImportSource importSession;
		try {
			// This session is local to validate and is not stored in the session field, so
			// readCredentials still needs loadPolicySettings.
			importSession = ImportSource.create(user.getManagerTransport(), this.password, authCode);
		}
		catch(EntrustPKIXCMPException e) {
			throw new CertificateException("Unable to retrieve the user's policy-settings from the Security Manager: " + e.getMessageChain());
		}
		ClientSettings clientSettings = importSession.getClientSettings();
		user.getClientSettings().init(clientSettings);

		// now verify that the password is allowable
		clientSettings.getPasswordRuleTester().validatePassword(password);
	}

	@Override
	void readCredentials(User user, SecureStringBuffer password) throws UserFatalException, CertificateException, UserBadPasswordException {
		checkPreconditions(user);
		// Must be set before loadPolicySettings, which updates the policy cache through this
		// field.
		this.user = user;

		CredentialWriter credentialWriter = user.getCredentialWriter();
		if(credentialWriter == null) {
			throw new UserFatalException("Digital Identity creation/recovery is not possible without a credential-writer");
		}
		BaseCredentialWriter baseCredentialWriter = credentialWriter.getBaseCredentialWriter();
		if(!baseCredentialWriter.isProfileWriter()) {
			// software credentials must be written in EPF by a stream or file profile writer
			throw new UserFatalException("When a Digital Identity is being created/recovered in software using Entrust profile format(EPF), a StreamProfileWriter or FilenameProfileWriter must be used");
		}

		loadPolicySettings(user);
		// The writer is pointed at this builder before any requests are built.
		baseCredentialWriter.setCredentialReader(this);

		session.getClientSettings().getPasswordRuleTester().validatePassword(password);
		setPassword(password);

		try {
			// No key-generation utility is supplied for software credentials.
			buildCredentialRequests(password, null);
		}
		catch(Exception e) {
			// Any failure while building wipes the password and authorization code before the
			// error is wrapped.
			wipe();
			throw new UserFatalException("An error occurred while creating/recovering an Entrust Digital Identity in software using Entrust profile format(EPF)", e);
		}
	}

	@Override
	int getCredentialType() {
		// The type depends only on the recovery flag: 2 when recovering, 3 when creating.
		int credentialType;
		if(recovery) {
			credentialType = 2;
		}
		else {
			credentialType = 3;
		}
		return credentialType;
	}
}
