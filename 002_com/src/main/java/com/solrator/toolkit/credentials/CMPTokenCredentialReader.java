/*
 * Base class for readers that place a CMP-obtained credential on a token reached through a PKCS#11
 * library connection. Each constructor validates its arguments, then builds one
 * TokenCredentialHandler. That handler becomes both the delegate used by the inherited key-pair
 * setters and the readerImpl that does the reading. Token-only settings are forwarded to the same
 * handler through a typed field.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Reads a user credential onto a PKCS#11 token. The
 * CMPTokenCredentialReader must be initialised with the reference number and the
 * authorisation code.
 *
 * @see CredentialReader
 */

public abstract class CMPTokenCredentialReader extends CMPCredentialReader {

	/**
	 * This is the same object as delegate and readerImpl. It is held with its concrete type so the
	 * token-specific setters below can call it without a cast.
	 */
	private TokenCredentialHandler tokenCredential;

	/**
	 * Only the reference number, authorisation code and library connection are checked. soPin and
	 * userPin may be null and are handed to the handler as given.
	 */
	CMPTokenCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorisationCode,
			long slotID, PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin,
			SecureStringBuffer userPin, boolean preferRecoverySession) {

		if (referenceNumber == null) {
			throw new IllegalArgumentException("'referenceNumber' cannot be null");
		}

		if (authorisationCode == null) {
			throw new IllegalArgumentException("'authorizationCode' cannot be null");
		}

		if (pkcs11LibraryConnection == null) {
			throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
		}

		tokenCredential = new TokenCredentialHandler(referenceNumber, authorisationCode,
			pkcs11LibraryConnection, slotID, soPin, userPin, preferRecoverySession);

		this.delegate =  tokenCredential;
		this.readerImpl = tokenCredential;
	}

	/**
	 * This variant takes a label for a new token object instead of a user PIN. Here soPin and the
	 * label are also required, and a null in any of the five checked arguments throws
	 * IllegalArgumentException before any handler is built.
	 */
	CMPTokenCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorisationCode, long slotID,
			PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String newObjectLabel, boolean preferRecoverySession) {

		if (referenceNumber == null) {
			throw new IllegalArgumentException("'referenceNumber' cannot be null");
		}

		if (authorisationCode == null) {
			throw new IllegalArgumentException("'authorizationCode' cannot be null");
		}

		if (pkcs11LibraryConnection == null) {
			throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
		}

		if (soPin == null) {
			throw new IllegalArgumentException("'soPin' cannot be null");
		}

		if (newObjectLabel == null) {
			throw new IllegalArgumentException("'label' cannot be null");
		}

		tokenCredential = new TokenCredentialHandler(referenceNumber, authorisationCode,
				 pkcs11LibraryConnection, slotID, soPin, newObjectLabel, preferRecoverySession);

		this.delegate =  tokenCredential;
		this.readerImpl = tokenCredential;
	}

	public final void setDeletionMechanism(TokenDeletionMechanism tokenDeletionMechanism) {

		tokenCredential.setDeletionMechanism(tokenDeletionMechanism);

	}

	final void setPublicCACerts(boolean publicCACerts) {
		tokenCredential.setPublicCACerts(publicCACerts);
	}
}
