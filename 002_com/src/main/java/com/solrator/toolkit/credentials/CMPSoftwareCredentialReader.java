package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Reads a user credential into software key storage. The
 * CMPSoftwareCredentialReader must be initialised with the reference number
 * and the authorisation code.

 * @see CredentialReader
 */

public abstract class CMPSoftwareCredentialReader extends CMPCredentialReader {

	private SoftwareCredentialBuilder softwareCredential;

	/**
	 * Reference number and authorisation code are required; preferRecoverySession is passed on
	 * unchanged.
	 */
	CMPSoftwareCredentialReader(SecureStringBuffer referenceNumber,
			AuthorizationCode authorisationCode, boolean preferRecoverySession) {

		if (referenceNumber == null) {
			throw new IllegalArgumentException("'referenceNumber' cannot be null");
		}

		if (authorisationCode == null) {
			throw new IllegalArgumentException("'authroizationCode' cannot be null");
		}

		softwareCredential = new SoftwareCredentialBuilder(referenceNumber, authorisationCode,
				preferRecoverySession);

		// One builder serves as both delegate and reader implementation, so settings made through
		// the CMP setters reach the object that reads.
		this.delegate =  softwareCredential;
		this.readerImpl =  softwareCredential;
	}

}
