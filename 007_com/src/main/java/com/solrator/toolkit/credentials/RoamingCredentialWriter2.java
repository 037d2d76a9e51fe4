/*
 * Uploads a credential session's profile to a roaming server under a fixed user name and
 * configuration. apply must run first: it accepts only certain reader states, checks client
 * settings for states 0 and 1, refuses two older server versions, and then keeps the session.
 * process serializes the session and one entry into bytes, builds an updater either from the
 * logged-in user or from a validated certificate chain, and sends password information when needed
 * before the upload. authenticate only flags a password change for the next process call.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;
import com.solrator.toolkit.roaming.RoamingFileUpdater;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/*
 * <p> Writes an EPF Style Roaming Digital Identity to the Entrust Roaming
 * Server.<p>
 */
class RoamingCredentialWriter2 extends CredentialHandler
{
    /**
     * Set after the first successful upload, so later uploads by this writer never request
     * registration.
     */
    private boolean profileWritten;
    private String userName;
    private RoamingConfiguration roamingConfiguration;
    private CredentialSession credentials;
    /**
     * Set by authenticate and cleared after each successful upload.
     */
    private boolean passwordChanged;

    int getState()
    {
        return 6;
    }

    /**
     * Records that the password has changed, so that the password information
     * is written with the next profile update.
     */
    void authenticate(
        SecureStringBuffer _password,
        SecureStringBuffer _username)
    {
        passwordChanged = true;
    }

    void apply(CredentialSession credentials)
        throws UserFatalException
    {
    	int state = credentials.getState();
    	// Any other reader state is rejected before the server is contacted.
    	if(state != 0 && state != 1 && state != 2 && state != 3 && state != 12)
			throw new UserFatalException("Invalid Credential Reader; a RoamingCredentialWriter cannot be used to write a Digital Identity that was read using the given Credential Reader");
    	if(state == 0 || state == 1){
	    	ClientSettings clientSettings = credentials.getUser().getClientSettings();
	    	if(clientSettings.getClientSettingsSource() == 0)
				throw new UserFatalException("Valid client settings are required to write a Roaming Digital Identity, as permission to use roaming is controlled through client settings.");
	    	if(!clientSettings.getPermitRoaming())
				throw new UserFatalException("The client settings do not permit the use of Roaming Digital Identities.");
    	}
    	
    	// This updater only queries the server version, so it gets no user, certificates or label.
    	RoamingFileUpdater fileUpdater = new RoamingFileUpdater(roamingConfiguration, null, null, null);
    	try {
	    	//check Roaming Server Version
	    	byte[] serverVersion = fileUpdater.getServerVersion(userName);
	    	if(Arrays.equals(serverVersion, RoamingFileUpdater.SERVER_VERSION_50)
	    	||	Arrays.equals(serverVersion, RoamingFileUpdater.SERVER_VERSION_51))
				throw new UserFatalException("Cannot write Digital Identity to the Roaming Server; Roaming Server version 6.0 or higher is required");
		} catch (IOException e) {
			throw new UserFatalException("Cannot contact Roaming Server, writing a roaming Digital Identity is not possible.");

		} catch (RoamingException e) {
			throw new UserFatalException("Error communicating with Roaming Server, writing a roaming Digital Identity is not possible.");
		}

        // The session is stored only after every check passes, so a failed apply keeps any
        // previous session.
        this.credentials = credentials;
    }
    boolean isComplete(){
        return true;
    }

    /**
     * Writes the profile with the given entry to the Roaming Server.
     */
    void process(CertKeyEntry certKeyEntry)
        throws  UserFatalException
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	StreamProfileSink streamProfileSink = new StreamProfileSink(baos, null, 0, 0);

    	// A roaming session is unwrapped, so the sink serializes the inner session that was
    	// opened.
    	if(credentials.getState() == 12){
    		RoamingDigitalIdentity self = (RoamingDigitalIdentity)credentials;
    		CredentialSession selfSession = self.self();
    		streamProfileSink.apply(selfSession);
    	}else{
    		streamProfileSink.apply(credentials);
    	}

    	
    	streamProfileSink.writeEntry(certKeyEntry);
    	byte[] profile = baos.toByteArray();
        try
        {
        	RoamingFileUpdater roamingFileUpdater;
        	try{
        		User user = credentials.getUser();
	            // A logged-in user needs only the user. Otherwise, the verification entry's
	            // certificate is validated with a verifier built on the latest verification
	            // certificate, or the encryption one when there is none, and the chain is passed
	            // with that entry's label.
	            if(user.isLoggedIn()){
	            	roamingFileUpdater = new RoamingFileUpdater(roamingConfiguration, user);
	            }else{
            		X509Certificate loginCert = credentials.getStore().getLatestVerificationCertificate();
            		if(loginCert==null)
            			{loginCert = credentials.getStore().getLatestEncryptionCertificate();}
            		CertVerifier certVerifier = new CertVerifier(loginCert, user.getDirectory(), user.getClientSettings()); 
            		X509Certificate[] certificates = null;
            		try{
            			certificates = certVerifier.validate(credentials.getStore().getVerificationEntry().getCertificate());
            			// reverse the order of the certificate chain
            			X509Certificate[] reversArray = new X509Certificate[certificates.length];
            			for(int i=0; i<certificates.length; i++)
            				reversArray[i] = certificates[certificates.length-i-1];
            			certificates = reversArray;
            		}catch(CertificationException e){
            			throw new UserFatalException("Could not write profile, could not find a certificate chain for the user");
            		}
            		
            		roamingFileUpdater = new RoamingFileUpdater(roamingConfiguration, user, certificates, credentials.getStore().getVerificationEntry().getLabel());
            	}
	        }catch(UserNotLoggedInException userNotLoggedInException)
	        {
	        	throw new UserFatalException("Cannot update roaming profile as the user is not logged in");
	        }
	        // Registration is needed when the session was not read from the roaming server under
	        // this same user name, and only until this writer has written once.
	        boolean mustRegister = !(credentials instanceof RoamingDigitalIdentity)
		        || !((RoamingDigitalIdentity)credentials).getUserName().equals(userName);
	        mustRegister &= !profileWritten;
	        if(passwordChanged || mustRegister)
	            roamingFileUpdater.setPasswordInfo(userName, credentials.getPassword(), mustRegister);
	        // The flags change only after update returns, so a failed upload leaves them set and a
	        // retry resends the password information.
	        roamingFileUpdater.update(profile);
	        passwordChanged = false;
	        profileWritten = true;
        }catch(RoamingException re){
            throw new UserFatalException("Unable to write profile to Roaming Server", re);
        }catch(IOException ioe){
            throw new UserFatalException("Error communicating with Roaming Server", ioe);
        }
    }

	void deleteRoamingProfile(CredentialSession credentials) 
			throws IOException, RoamingException, UserNotLoggedInException {
		// Builds the updater from the session's user and deregisters this writer's user name;
		// exceptions propagate unwrapped.
		RoamingFileUpdater roamingFileUpdater = new RoamingFileUpdater(roamingConfiguration, credentials.getUser());
		roamingFileUpdater.deregister(userName);
	}

	RoamingCredentialWriter2(String userName, RoamingConfiguration roamingConfiguration)
	{
        this.userName = userName;
        this.roamingConfiguration = roamingConfiguration;
	}
}
