package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * This class creates the necessary ToolKit objects for logging into Unattended 
 * Login and binding the user's password to an output stream.
 * 
 */
public class UALCreator {
	private SecureStringBuffer password;
	private CredentialReader credentialReader;
	private User user;
	/**
	 * Set only by the constructor that takes a User. It decides whether bind logs the user out.
	 */
	private boolean userPreLoggedIn;
	
	/**
	 * Accepts an instance of a credential reader
	 * 
	 * @param credentialReader an object from a derivative of the 
	 * credential reader
	 * @param  password the password for the credentials
	 * @exception java.lang.IllegalArgumentException if the credential reader or 
	 * the password parameters are null
	 */
	public UALCreator(CredentialReader credentialReader, 
			SecureStringBuffer password) {
		if (credentialReader == null) { 
			throw new java.lang.IllegalArgumentException(
					"The user's credential reader is required (cannot be null)");
		}
			
		if (password == null) {
			throw new java.lang.IllegalArgumentException(
					"The user's password is required (cannot be null)");
		}

		this.credentialReader = credentialReader;
		this.password = password;
		// The user starts out not logged in. bind logs it in through credentialReader.
		user = new User();
	}
	
	/**
	 * Accepts a logged in user
	 * 
	 * @param user a logged in user 
	 * @param  password the password for the credentials
	 * @exception java.lang.IllegalArgumentException if the user or the password 
	 * parameters are null.
	 * @exception com.solrator.toolkit.exceptions.UserNotLoggedInException if the
	 * user is not logged in. User must be logged in.
	 */
	public UALCreator(User user, SecureStringBuffer password) 
	throws UserNotLoggedInException {
		if (user == null) {
			throw new java.lang.IllegalArgumentException(
					"A user is required (cannot be null)");			
		}
		
		if (password == null) {
			throw new java.lang.IllegalArgumentException(
					"The user's password is required (cannot be null)");
		}
		
		// The caller's user must already be logged in. credentialReader stays null, so bind never
		// logs this user in again.
		if (!user.isLoggedIn()) {
			throw new UserNotLoggedInException("User must be logged in"); 
		} 
		this.password = password;
		this.user = user;
		this.userPreLoggedIn = true;
	}
	
	/**
	 * Initialises a user by using the user name, the user's location, and 
	 * the user's password
	 * 
	 * @param userName the user name
	 * @param location the location from which the user is loaded
	 * @param password The password used to protect the user credentials during
	 * the login process.
	 * @exception java.lang.IllegalArgumentException if the password is not
	 * defined (null)
	 */
	public UALCreator(String userName, String location, SecureStringBuffer password) 
	throws UserFatalException, FileNotFoundException, UserBadPasswordException {
		if (password == null) {
			throw new IllegalArgumentException("The user's password is required (cannot be null)");
		}
		
		this.password = password;
		
		// credentialReader stays null here, so bind does not call login for this user.
		user = new User(location, this.password, userName);
	}

	/**
	 * Sets the directory and manager connections of the user.
	 * 
	 * @param directory LdapDirectory object, or null
	 * 
	 * @param managerTransport ManagerTransport object, or null
	 * 
	 * @exception com.solrator.toolkit.exceptions.UserFatalException
	 * Thrown to indicate a fatal exception.
	 */
	public void setConnections(LdapDirectory directory, ManagerTransport managerTransport)
	throws UserFatalException {
		user.setConnections(directory, managerTransport);
	}

	/**
	 * Sets the connections of the user from the given location.
	 * 
	 * @param certificateLocation the url, or path to the user's certificate
	 * (i.e. for local disk, "file:name.pem" or for a certificate in attribute: 
	 * "ldap://directory.example:389/cn=user,o=org". 
	 *
	 * @exception java.io.FileNotFoundException 
	 * If a User Certificate cannot be found.
	 * 
	 * @exception com.solrator.toolkit.exceptions.UserFatalException
	 * Thrown to indicate a fatal exception.
	 * 
	 */
	public void setConnections(String certificateLocation
			) throws FileNotFoundException, UserFatalException {
		user.setConnections(certificateLocation);
	}

	/**
	 * Logs the user in if needed and binds the password
	 * 
	 * @param passwordOutputStream  an output stream to store the bound password 
	 * @exception UserFatalException if the login or the policy check fails
	 */
	public void bind(OutputStream passwordOutputStream) 
	throws UserFatalException {
		/*
		 * first, check if the toolkit has been authenticated
		 */
		try {
			// Login runs only when the user is logged out and a reader exists. A logged-out user
			// without a reader goes straight to the policy check.
			if (!user.isLoggedIn() && credentialReader != null) {
				try {
					user.login(credentialReader, password);
				} catch (Exception e) {
					throw new UserFatalException("User login failed", e);
				}
			}
			
			if (!this.checkServerLoginAllowed(user)) {
				throw new UserFatalException("The user's " + 
						"client policy settings do not permit Server Login " +
						"(Unattended Login)");				
			}
		} catch (Exception e) {
			// Every failure is wrapped again, including the UserFatalExceptions thrown above.
			// Callers see "Failed to bind" with the original exception as the cause.
			throw new UserFatalException("Failed to bind", e);
		}
		
		/*
		 * A user that was passed in already logged in stays logged in.
		 */
		try {
			// Only users that this object created are logged out. A user passed in logged in is
			// left as it was. Logout errors are ignored because the binding below uses only the
			// password.
			if (!userPreLoggedIn) {
				user.logout();
			}
		} catch (Exception e) {
			//ignore
		}
		
		// Reached only after login and the policy check have both succeeded.
		UALUtil.bind(password, passwordOutputStream);
	}

	/**
	 * Determine if the user's client policy permits the use of Unattended 
	 * Login
	 * 
	 * @return true if the user may use Server Login, false if not
	 */
	private boolean checkServerLoginAllowed(User user) 
	throws UserFatalException {
		/*
		 * A PKCS #12 reader always permits Unattended Login.
		 */
		try {
			// The checks run in order: reader type, then verification certificate, then client
			// settings. The first one that allows Server Login returns true.
			if (user.getCredentialReader().a().a() == d.PKCS12_READER) {
				return true;
			}
		} catch (UserNotLoggedInException usnlie) {
			throw usnlie;
		}

		try {
			// If the user is not logged in at this step, the bind does not fail. The client
			// settings decide instead.
			if (DigitalIdentity.a(user.getVerificationCertificate())) {
				return true;
			}
		} catch (UserNotLoggedInException e) {
			/*
			 * Fall through to the client policy settings.
			 */			
		} catch (UserFatalException e) {
			throw e;
		}
		
		ClientSettings clientSettings = user.getClientSettings();
		try {
			// Missing or invalid settings fail the bind instead of returning false.
			if (!clientSettings.isValid()) {
				throw new UserFatalException("Invalid client policy settings; either not found or failed to validate");
			}			
		} catch (UserNotLoggedInException e) {
			throw e;
		}
		// The policy value decides only when neither earlier check returned true.
		return clientSettings.getAllowServerLogin();
	}
}
