package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.roaming.EntrustFileContentType;
import com.solrator.toolkit.roaming.EntrustFiles;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;
import com.solrator.toolkit.roaming.RoamingFileRetriever;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;

/*
 * <p> A credential session on a Digital Identity read from an Entrust
 * Roaming Profile stored on the Entrust Roaming Server.<p>
 */
class RoamingDigitalIdentity extends CredentialSession
{
    private RoamingConfiguration roamingConfiguration;
    private String userName;
    private EntrustFiles files;
    private CredentialSession credentials;
    int getState()
    {
        return 12;
    }

    /**
     * Retrieves the roaming profile of the user from the Entrust Roaming
     * Server and opens it using <CODE>password</CODE>.
     *
     * @param user the Entrust user whose profile is to be opened
     * @param password the password to be used to access the profile
     *
     * @exception UserBadPasswordException the <CODE>password</CODE> is incorrect
     * @exception CertificateException the data in the profile is invalid.
     * @exception UserFatalException the roaming profile could not be read
     */
    void open(User user, SecureStringBuffer password)
        throws UserBadPasswordException, CertificateException,
            UserFatalException
    {
    	RoamingFileRetriever rfr = new RoamingFileRetriever(userName, roamingConfiguration);
    	 try{

			// The same password unlocks the server files and then the EPF profile inside them.
			files = rfr.retrieveFiles(password);
		} catch (RoamingException e) {
			throw new UserFatalException("Could not read roaming digital identity", e);
		}
		byte[] roamingProfile;
		try {
			roamingProfile = files.getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue();
		} catch (IOException ioException) {
			throw new UserFatalException("Could not read roaming digital identity", ioException);
		}
        ByteArrayInputStream is = new ByteArrayInputStream(roamingProfile);
		// The roaming profile is parsed as an EPF, and the wrapped session then holds all state.
		credentials = new EpfCredentials(is);
		credentials.open(user, password);
    }
    /**
     * The delegating methods below need open to have succeeded first, since credentials is only
     * set there.
     */
    void release(){
    	credentials.release();
    }

	void setPassword(SecureStringBuffer password) {
		credentials.setPassword(password);
	}

	SecureStringBuffer getPassword() {
		return credentials.getPassword();
	}

	User getUser() 
	{
		return credentials.getUser();
	}
	
	DigitalIdentity getStore()
	{
		return credentials.getStore();
	}
	void verify(User user, SecureStringBuffer password) 
		throws CertificateException, UserBadPasswordException 
	{
		credentials.verify(user, password);
	}

	/**
	 * Exposes the wrapped EPF session, which RoamingCredentialWriter2 serialises when writing a
	 * roaming profile back.
	 */
	CredentialSession self() 
	{
		return credentials;
	}

	RoamingDigitalIdentity(String userName, RoamingConfiguration roamingConfiguration)
	{
        super();
        this.roamingConfiguration = roamingConfiguration;
        this.userName = userName;
	}
	String getUserName() 
	{
		return userName;
	}
	RoamingConfiguration getRoamingConfiguration() 
	{
		return this.roamingConfiguration;
	}
}
