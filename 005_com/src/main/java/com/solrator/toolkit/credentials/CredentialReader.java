package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.cert.CertificateException;

/**
 * A reader of Entrust credentials from an underlying offline store.
 * <p>{@code CredentialReader}s are used to read credentials from various
 * offline stores, such as files or directories.
 * 
 * @see RoamingCredentialReader
 * @see SingleLoginReader
 */

public abstract class CredentialReader
{

	/**
	 * Set by each subclass constructor, and the operations here forward to it. If it is left null,
	 * checkPwd throws NullPointerException.
	 */
	CredentialStore delegate;
	
	public CredentialReader()
	{
		// Runs before any subclass constructor body, so the providers are installed before the
		// delegate store is built.
		Initializer.getInstance().setProviders(1);
	}
	/**
	 * Verifies that a user's password is correct.
	 * 
	 * @param user a user whose password is to be checked.
	 * @param password the password to check.
	 * 
	 * @throws UserBadPasswordException if the user's password is incorrect.
	 * @throws CertificateException if any problem occurs with the user's encryption certificate.
	 */
	public void checkPwd(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException
	{
		delegate.checkPassword(user, password);
	}
	
	/**
	 * Returns the type of this credential reader.
	 * <p>The type of a credential reader is also the name of the corresponding
	 * implementation class.
	 * 
	 * @return the type of this credential reader.
	 */
	public abstract String getType();
	
	CredentialStore getDelegate()
	{
	    return delegate;
	}
}
