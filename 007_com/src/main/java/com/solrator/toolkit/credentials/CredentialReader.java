package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.cert.CertificateException;

  /**
   * A <code>CredentialReader</code> represents an
   * object that provides methods to read information
   * from a Credential.  This class is a holder for the information 
   * required to parse the Entrust Default Profile, but does not perform any 
   * internal logic to actually do it.
   *
  **/
  
public abstract class CredentialReader {
	/**
  	 * Return the object type.
  	 *
  	 * @return String
    **/
	public abstract String getType();

    /**
     * Check the password.
     *
     *@param user the user
     *@param password the password
     *@exception  UserBadPasswordException if the password is incorrect
     */
    public void checkPwd(User user, SecureStringBuffer password)
        throws CertificateException, UserBadPasswordException {
        // store is null unless a subclass has assigned it; before that this throws
        // NullPointerException.
        store.verify(user,password);
    }

    /**
     * Return the credential session.
     **/
    CredentialSession getStore() {
        return store;
    }

    public CredentialReader() {
        // Runs on every construction, before any subclass constructor body, so setProviders(1) has
        // run before a subclass sets up its store.
        Initializer.getInstance().setProviders(1);
    }


    CredentialSession store;
    

}
