/*
 * Wraps the credential session returned by a CredentialReader and passes state queries and most
 * operations on to it, with its own release and load. The constructor reads a password from the
 * source stream through UALUtil and always closes the stream. verify and open ignore the password
 * they are given and pass the extracted one to the delegate. The file name is kept only when the
 * extracted data says an update is required, so load writes the password to that file only in that
 * case. release releases the delegate and the superclass, then wipes the held password.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

final class PasswordProtectedCredential extends CredentialSession
{
	private SecureStringBuffer password;
	private CredentialSession delegate;
	private String fileName;

	boolean isLoadedState()
	{
		return delegate.isLoadedState();
	}

	boolean isClosedState()
	{
		return delegate.isClosedState();
	}

	void release()
	{
		if (delegate != null) {
			delegate.release();
		}
		super.release();
		password.wipe();
	}

	void setPassword(SecureStringBuffer password)
	{
		delegate.setPassword(password);
	}

	SecureStringBuffer getPassword()
	{
		return delegate.getPassword();
	}
	
	DigitalIdentity getStore()
	{
		return delegate.getStore();
	}

	void verify(User user, SecureStringBuffer password) throws CertificateException, UserBadPasswordException
	{
		// The password parameter is not used; the delegate receives the password extracted in the
		// constructor.
		delegate.verify(user, this.password);
	}

	User getUser()
	{
		return delegate.getUser();
	}

	CredentialSession self()
	{
		return delegate;
	}

	int getState()
	{
		return delegate.getState();
	}

	void open(User user, SecureStringBuffer password) throws UserBadPasswordException, UserFatalException, CertificateException
	{
		delegate.open(user, this.password);
	}	

	void load() throws FileNotFoundException, UserFatalException
	{
		if (fileName != null) {
			// fileName is non-null only if the extracted data had isUpdateRequired set, so
			// otherwise load does nothing.
			UALUtil.bind(password, new FileOutputStream(fileName));
		}
	}	

	PasswordProtectedCredential(CredentialReader reader, InputStream source, String fileName) throws IOException, UserFatalException
	{
		this.delegate = reader.getStore();
		ExtractedUALData data;
		try {
			data = UALUtil.extractPassword( source );
			this.password = data.getPassword();
		} finally {
			source.close();
		}
		// When no update is required, fileName stays null and load becomes a no-op.
		if( data.isUpdateRequired() )
			this.fileName = fileName;
	}
}
