package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

/**
 * This class pipes through several of the credential reader's methods to the
 * underlying Entrust reader, and supplies the password for Unattended Login
 * in place of the one passed in.
 * 
 * 
 */
final class UALPasswordCredentialReader extends W {
	/*
	 * Set only if the user's UAL password needs to be updated
	 */
	private String updatePath;
	/**
	 * Read from the UAL stream. It is used instead of the password argument in the pass-through
	 * calls that take a User.
	 */
	private SecureStringBuffer password;
	
	private W delegate;
	
	UALPasswordCredentialReader(CredentialReader entrustCredentialReader,
			InputStream ualCredentialsStream, String ualCredentialsUrl) 
	throws UserFatalException, IOException {
		if (entrustCredentialReader == null) {
			throw new java.lang.IllegalArgumentException(
					"The user's credential reader is required (cannot be null)");
		} 
		delegate = entrustCredentialReader.a();
		// The stream is closed once extraction has finished, whether or not it succeeded.
		ExtractedUALData extractedData;
		try {
			extractedData = UALUtil.extractPassword(ualCredentialsStream);
		} finally {
			ualCredentialsStream.close();
		}
		try {
			password = extractedData.getPassword();			
			if (extractedData.isUpdateRequired()) {
				// updatePath stays null when no update is required or no URL was given.
				// updateCredentialFile then does nothing.
				updatePath = ualCredentialsUrl;
			}
		} catch (UserFatalException uke) {
			throw uke;
		}
	}

	void updateCredentialFile() throws UserFatalException, FileNotFoundException {
		if (updatePath != null) {
			// Writes the same password that was read back to updatePath, replacing the file there.
			UALUtil.bind(password, new FileOutputStream(updatePath));
		}
	}
	
	@Override
	void b(User user, SecureStringBuffer password) 
	throws CertificateException, UserFatalException, UserBadPasswordException {
		// The password argument is ignored.
		delegate.b(user, this.password);
	}
	@Override
	 d a() {
		return delegate.a();
	}
	@Override
	User c() {
		return delegate.c();
	}
	@Override
	void a(User user, SecureStringBuffer password) 
	throws UserBadPasswordException, CertificateException {
		delegate.a(user, this.password);
	}
	@Override
	u b() {
		return delegate.b();
	}
	@Override
	SecureStringBuffer d() {
		return delegate.d();
	}
	@Override
	void a(SecureStringBuffer password) {
		// Unlike the calls that take a User, this one forwards the caller's password unchanged.
		delegate.a(password);
	}

	@Override
	void e() {
		try {
			if (delegate != null) {
				delegate.e();	
			}	
		} catch (IllegalArgumentException iae) {
			throw iae;
		}
		// The delegate is cleaned up first, then the inherited state. The UAL password is wiped
		// last and cannot be used after this.
		super.e();
		password.wipe();
	}

	/**
	 * Lets callers tell a UAL reader from other readers.
	 */
	boolean isUAL() {
		return true;
	}
	
	/**
	 * Returns the wrapped Entrust reader.
	 * 
	 * @return the reader that calls are passed through to.
	 */
	W getDelegate() {
		return delegate;
	}

	@Override
	final void p() throws UserKeyManagementException {
		delegate.p();
	}
}
