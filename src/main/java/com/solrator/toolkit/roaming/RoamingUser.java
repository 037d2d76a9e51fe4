package com.solrator.toolkit.roaming;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.CredentialRecoverer;
import com.solrator.toolkit.credentials.StreamProfileReader;
import com.solrator.toolkit.credentials.StreamProfileWriter;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCertificateRevokedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyException;
import java.security.cert.CertificateException;

/**
 * The RoamingUser manages an Entrust roaming user and his files.
 */
public final class RoamingUser {

    private RoamingConfiguration configuration;

    private User user;

    private String userName = null;

    private byte[] profile = null;

    private EntrustFiles requestedFiles = null;

    private boolean sslLog = false;

    private String profileName = null;

    /**
     * Creates new RoamingUser from a profile.
     */


    public RoamingUser(String profileFileName)
	throws RoamingException, FileNotFoundException, UserFatalException 
    {

	// set the providers
	Initializer.getInstance().setProviders();

	profileName = profileFileName;

	configuration = new RoamingConfiguration(profileFileName);
	user = new User();
	user.setConnections(profileFileName);

    }

    /**
     * Returns server version information.
     *
     * @param aUrl Web server URL to connect to.
     *
     * @return byte array containing version information.
     *
     * @exception RoamingException Roaming Server error.
     * @exception IOException
     */
    public byte[] getServerVersion(String aUrl)
	throws RoamingException, IOException {

	// The updater is built with no user and no password, so a version query needs no login.
	RoamingFileUpdater requestor =
	    new RoamingFileUpdater(configuration, null, null, null);
	return requestor.getServerVersion(aUrl);

    }

    /**
     * Logs in a user.
     *
     * @param userName user name.
     * @aPassword securefied password buffer.
     *
     * @return the authentication method.
     *
     * @exception RoamingException Roaming Server error.
     * @exception IOException, CertificateException,
     * UserBadPasswordException, UserFatalException.
     */

    public int login(String userName, SecureStringBuffer aPassword)
	throws RoamingException, IOException, CertificateException,
	UserBadPasswordException, UserFatalException, UserCertificateRevokedException {

	// This is stored before retrieval. Deregister later sends this same value.
	this.userName = userName;

	RoamingFileRetriever requestor =
	   new RoamingFileRetriever(this.userName, configuration);
	requestedFiles = requestor.retrieveFiles(aPassword);

	OCTET_STRING efd = 
	    requestedFiles.getFile(EntrustFileContentType.entrustRoamingProfile);
	// This throws NullPointerException if the server returned no roaming profile entry.
	profile = efd.getWholeValue();

	// log in using the security provider
	ByteArrayInputStream bis = new ByteArrayInputStream(profile);
	StreamProfileReader cr = new StreamProfileReader(bis);
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	StreamProfileWriter profileWriter = new StreamProfileWriter(bos,0);
	// The writer must be installed before user.login so that any credentials that login writes
	// land in bos.
	user.setCredentialWriter(profileWriter);

	int authenticationMethod = user.login(cr, aPassword);

	// The writer set above only collects bytes if login writes credentials through it. When it
	// writes none, the retrieved profile is kept and nothing is uploaded.
	byte[] updatedProfile = bos.toByteArray();
	if (updatedProfile.length > 0) {
	    profile = updatedProfile;
	    try {
		RoamingFileUpdater updater =
		    new RoamingFileUpdater (configuration, user);
		// With SSL logging on, every updater in this class gets the login name "ssl.log" before
		// its request.
		if (sslLog) {
			updater.setLoginName("ssl.log");
		}
		updater.update(profile);
	    } catch (UserNotLoggedInException e) {
	    } 
	}
	bis.close();

	return authenticationMethod;
    }

    /**
     * Returns profile bytes of the current user.
     *
     * @return the byte array contains the current user's profile.
     *
     * @exception UserNotLoggedInException the user is not logged in.
     */

    public byte[] getProfile()
	throws UserNotLoggedInException {

	// Once the user is logged out this returns null. It also drops the cached bytes, so they stay
	// null until the next login.
	if (!isLoggedIn())
	    profile = null;

	return profile;
    }

    /**
     * Logout the current user.
     *
     * @exception UserNotLoggedInException the user is not logged in.
     */

    public void logout()
	throws UserNotLoggedInException {

	// Local state is cleared before user.logout, so it is dropped even when logout throws
	// UserNotLoggedInException.
	profile = null;
	userName = null;
	requestedFiles = null;
	user.logout();
    }

    /**
     * Registers a user with the roaming server by uploading the
     * user's local profile files.
     *
     * @param userName profile file name of the user.
     * @param passwordSource label used to determine the password acquisation source.
     * @aPassword securefied password buffer.
     *
     * @exception UserCertificateRevokedException, UserFatalException,
     * UserBadPasswordException, RoamingException, IOException.
     */

    public void register(String userName, String passwordSource,
			 SecureStringBuffer aPassword)
	throws UserCertificateRevokedException, UserFatalException,
	UserBadPasswordException, RoamingException, IOException {


	// Register uses a separate User built from the local profile, so the session held in user is
	// untouched. That User is logged out in the finally block whether the upload succeeds or
	// fails.
	User aUser = new User(userName,  aPassword, profileName);
	
	try {
	    // userName must be a profile path with an extension, or loadFiles throws RoamingException.
	    EntrustFiles ef = loadFiles (userName);
	    RoamingFileUpdater updater =
		new RoamingFileUpdater (configuration, aUser);
	    if (sslLog) {
		    updater.setLoginName("ssl.log");
	    }

	    updater.setPasswordInfo (passwordSource, aPassword, true);
	    updater.update (ef);
	} catch (UserNotLoggedInException e) {
	    throw new UserFatalException("Could not register as user is not logged in");
	} finally {
	    aUser.logout();
	}
    }

    /**
     * Deregisters the current user.
     *
     * @exception UserNotLoggedInException, RoamingException, IOException.
     */

    public void deregister()
	throws UserNotLoggedInException, RoamingException, IOException {

	RoamingFileUpdater updater =
	    new RoamingFileUpdater (configuration, user);
	if (sslLog) {
		updater.setLoginName("ssl.log");
	}

	// This sends the name stored by login, which logout sets to null.
	updater.deregister(userName);
    }

    /**
     * Creates a roaming file for the user.
     *
     * @param passwordSource label used to determine the password acquisation source.
     * @param aPassword securefied password buffer.
     * @param credentialCreator credentials for creating the user.
     *
     * @exception RoamingException, IOException, UserBadPasswordException,
     * UserFatalException, UserCertificateRevokedException,
     * CertificateException, KeyException
     */

    public void create(String passwordSource, SecureStringBuffer aPassword,
		       CredentialCreator credentialCreator) 
	throws RoamingException, IOException, UserBadPasswordException, UserFatalException,
	 UserCertificateRevokedException, CertificateException, KeyException {

	// A fresh User logs in through the creator, and the bytes uploaded are whatever that login
	// wrote into bos. The session in user is not touched.
	User aUser = new User();
	aUser.setConnections(profileName);

	// log in using the security provider
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	StreamProfileWriter profileWriter = new StreamProfileWriter(bos,0);
	aUser.setCredentialWriter(profileWriter);

	int authenticationMethod = aUser.login(credentialCreator, aPassword);


	try {
	    RoamingFileUpdater updater =
		new RoamingFileUpdater (configuration, aUser);
	    if (sslLog) {
		    updater.setLoginName("ssl.log");
	    }

	    updater.setPasswordInfo (passwordSource, aPassword, true);
	    updater.update(bos.toByteArray());
	} catch (UserNotLoggedInException e) {
	    throw new UserFatalException("Could not create profile",e);
	} finally {
	    aUser.logout ();
	}
	bos.close();
    }


    /**
     * Recovers roaming files for the user.
     *
     * @param passwordSource label used to determine the password acquisation source.
     * @param aPassword securefied password buffer.
     * @param credentialRecoverer credentials for recovering the user.
     *
     * @exception RoamingException, IOException, UserBadPasswordException,
     * UserFatalException, UserCertificateRevokedException,
     * CertificateException, KeyException
     */

    public void recover(String passwordSource, SecureStringBuffer aPassword,
			CredentialRecoverer credentialRecoverer)
	throws RoamingException, IOException, UserBadPasswordException, UserFatalException,
	 UserCertificateRevokedException, CertificateException, KeyException {
	
	// A fresh User logs in through the recoverer, and the bytes uploaded are whatever that login
	// wrote into bos. The session in user is not touched.
	User aUser = new User();
	aUser.setConnections(profileName);

	// log in using the security provider
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	StreamProfileWriter profileWriter = new StreamProfileWriter(bos,0);
	aUser.setCredentialWriter(profileWriter);

	int authenticationMethod = aUser.login(credentialRecoverer, aPassword);


	try {
	    RoamingFileUpdater updater =
		new RoamingFileUpdater (configuration, aUser);
	    if (sslLog) {
		    updater.setLoginName("ssl.log");
	    }

	    updater.setPasswordInfo (passwordSource, aPassword, true);
	    updater.update( bos.toByteArray());
	} catch (UserNotLoggedInException e) {
	    throw new UserFatalException("Could not recover profile",e);
	} finally {
	    aUser.logout ();
	}
	bos.close();
	   
    }

    /**
     * Updates the user's roaming files.
     *
     * @param files the roaming files to be updated.
     *
     * @exception RoamingException, IOException.
     */

    public void update(EntrustFiles files)
        throws RoamingException, IOException{

	try {
	    RoamingFileUpdater updater =
		new RoamingFileUpdater (configuration, user);
	    if (sslLog) {
		    updater.setLoginName("ssl.log");
	    }
	    updater.update(files);
	} catch (UserNotLoggedInException e) {
	    // A missing login is reported to the caller as RoamingException, not
	    // UserNotLoggedInException.
	    throw new RoamingException("Could not update files as the user is not logged in",e);
	}
    }

    /**
     * Updates another user's roaming files.
     *
     * @exception RoamingException, IOException, UserNotLoggedInException.
     */

    public void updateAnother(String anotherUserName, EntrustFiles files)
	throws RoamingException, IOException, UserNotLoggedInException {

	try {
	    // isPrivileged reads the verification certificate of the current session, so this needs a
	    // logged-in user.
	    if (! isPrivileged() ) {
		throw new RoamingException("The user is not privileged to deregister another user.");
	    }
	} catch (RoamingException e ) {
	    throw e;
	}

	RoamingFileUpdater updater =
	    new RoamingFileUpdater (configuration, user);
	if (sslLog) {
	    updater.setLoginName("ssl.log");
	}

	updater.updateFilesForUser(anotherUserName, files);
    }

    /**
     * Changes the password for the current user.
     *
     * @param aOldPassword  old password.
     * @param aNewPassword  new password.
     *
     * @exception RoamingException, IOException, UserBadPasswordException,
     * UserFatalException, UserNotLoggedInException.
     */

    public void changePassword(SecureStringBuffer aOldPassword,
			       SecureStringBuffer aNewPassword)
	throws RoamingException, IOException, UserBadPasswordException,
	       UserFatalException, UserNotLoggedInException {

	// The writer must be installed before changePassword, so the re-protected profile lands in bos
	// for the upload below.
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	StreamProfileWriter profileWriter = new StreamProfileWriter(bos,0);
	user.setCredentialWriter(profileWriter);

	// Copies go to user.changePassword and are wiped in the finally block. The caller's buffers
	// stay intact for setPasswordInfo and for the caller.
	SecureStringBuffer oldPasswordCopy = new SecureStringBuffer(aOldPassword);
	SecureStringBuffer newPasswordCopy = new SecureStringBuffer(aNewPassword);
	user.changePassword(oldPasswordCopy, newPasswordCopy);

	try {
	    RoamingFileUpdater updater =
		new RoamingFileUpdater (configuration, user);
	    if (sslLog) {
		    updater.setLoginName("ssl.log");
	    }
	    updater.setPasswordInfo (userName, aNewPassword, false);
	    profile = bos.toByteArray();
	    updater.update (profile);
	} finally {
	    oldPasswordCopy.wipe();
	    newPasswordCopy.wipe();
	}

    }

    /**
     * Updates the signing keys of the current user and returns true if successful.
     *
     * @exception UserNotLoggedInException, UserFatalException, UserBadPasswordException,
     * IOException, RoamingException.
     */

    public boolean updateSigningKeys()
	throws UserNotLoggedInException, UserFatalException, UserBadPasswordException,
	IOException, RoamingException {

	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    StreamProfileWriter profileWriter = new StreamProfileWriter(bos,0);
	    user.setCredentialWriter(profileWriter);

	    // On false nothing is uploaded and profile keeps its previous bytes.
	    if (user.updateSigningKeys()) {
		// profile is replaced before the upload, so it holds the new keys even if the upload
		// throws.
		profile = bos.toByteArray();

		RoamingFileUpdater updater =
		    new RoamingFileUpdater (configuration, user);
		if (sslLog) {
			updater.setLoginName("ssl.log");
		}
		updater.update (profile);
		return true;
	    } else { 
		return false;  // update failed, file not saved
	    }
    }

    /**
     * Updates the encryption keys of the current user and returns true if successful.
     *
     * @exception UserNotLoggedInException, UserFatalException, UserBadPasswordException,
     * IOException, RoamingException.
     */

    public boolean updateEncryptionKeys()
	throws UserNotLoggedInException, UserFatalException, UserBadPasswordException,
	IOException, RoamingException {

	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    StreamProfileWriter profileWriter = new StreamProfileWriter(bos,0);
	    user.setCredentialWriter(profileWriter);

	    // On false nothing is uploaded and profile keeps its previous bytes.
	    if (user.updateEncryptionKeys()) {
		// profile is replaced before the upload, so it holds the new keys even if the upload
		// throws.
		profile = bos.toByteArray();

		RoamingFileUpdater updater =
		    new RoamingFileUpdater (configuration, user);
		if (sslLog) {
			updater.setLoginName("ssl.log");
		}
		updater.update (profile);
		return true;
	    } else { 
		return false;  // update failed, file not saved
	    }
    }

    /**
     * Checks whether the current user requires to update his/her signing key pair.
     *
     * @exception UserNotLoggedInException, UserBadPasswordException.
     */

    public boolean signingKeyUpdateRequired()
	throws UserNotLoggedInException, UserBadPasswordException {

	return user.signingKeyUpdateRequired();
    }

    /**
     * Checks whether the current user requires to update his/her encryption key pair.
     *
     * @exception UserNotLoggedInException, UserBadPasswordException.
     */

    public boolean encryptionKeyUpdateRequired()
	throws UserNotLoggedInException, UserBadPasswordException {

	return user.encryptionKeyUpdateRequired();
    }

    /**
     * Determines the logged in status of the user.
     *
     * @return true if the user is logged in or false otherwise.
     */

    public boolean isLoggedIn() {

	return user.isLoggedIn();
    }

    /**
     * Determines if SSL logging is enabled.
     *
     * @return if SSL logging is enabled.
     */

    public boolean sslLogEnabled() {

	return sslLog;
    }

    /**
     * Returns the requested roaming files.
     *
     * @return the lastly requested roaming files.
     */
    public EntrustFiles getRequestedFiles() {

	return requestedFiles;
    }

    /**
     * Enables or disables SSL logging.
     *
     * @param enabled true to enable SSL logging or false otherwise.
     */

    public void enableSSLLog(boolean enabled) {

	sslLog = enabled;
    }

    // Loads the local roaming files that share the profile's base name.
    private EntrustFiles loadFiles (String userName)
	throws RoamingException, IOException {

	int lastDot = userName.lastIndexOf(".");
	    if (lastDot < 0) {
		throw new RoamingException("Invalid profile name");
	    }

	// The prefix keeps the final dot. For example, "/home/u/jdoe.epf" gives "/home/u/jdoe.", and
	// the loop then looks for jdoe.epf, jdoe.pab and so on up to jdoe.cpb.
	String profilePrefix = userName.substring(0,lastDot+1);
	
	// fileOIDs and fileExtensions are parallel arrays: index i pairs a content type with its file
	// extension. Both must keep the same order and hold numberOfFiles entries.
	int numberOfFiles = 7;

	ObjectID[]  fileOIDs = new ObjectID[numberOfFiles];
	fileOIDs[0] = EntrustFileContentType.entrustRoamingProfile;
	fileOIDs[1] = EntrustFileContentType.entrustRoamingPAB;
	fileOIDs[2] = EntrustFileContentType.entrustRoamingRecipList;
	fileOIDs[3] = EntrustFileContentType.entrustRoamingSLA;
	fileOIDs[4] = EntrustFileContentType.entrustRoamingPRV;
	fileOIDs[5] = EntrustFileContentType.entrustRoamingEOP;
	fileOIDs[6] = EntrustFileContentType.entrustRoamingCAPAB;

	String[]    fileExtensions =
	    { "epf", "pab", "erl", "sla", "ckl", "eao", "cpb"};

	EntrustFiles ef = new EntrustFiles();
	    
	for (int i = 0; i < numberOfFiles; i++) {

	    String fileName = profilePrefix + fileExtensions [i];

	    File fFile = new File(fileName);

	    // Files that do not exist are skipped, so the result may hold fewer than seven entries, or
	    // none.
	    if (fFile.isFile()) {
		FileInputStream fis = new FileInputStream(fileName);
		byte data[] = new byte[(int)fFile.length()];
		try {
		    int numOfBytes = fis.read(data);
		} finally {
		    fis.close();
		}
		OCTET_STRING value =
		    new OCTET_STRING(RoamingFileUpdater.toIso88591Bytes(data));

		try {
		    // Each file found is sent as a REPLACE of its content type.
		    EntrustFileDesc fd =
			new EntrustFileDesc (fileOIDs [i],
					     EntrustFileOperation.REPLACE,
					     value);
		    ef.addFile(fd);
		} catch (CodingException e) {}
	    }
	}
	return ef;
    }

    private boolean isPrivileged() 
	throws UserNotLoggedInException, RoamingException {

        X509Certificate cert = user.getVerificationCertificate();
	CertificatePolicies extension ;
	try {
	    // An extension that cannot be parsed is reported as RoamingException carrying the original
	    // message.
	    extension = (CertificatePolicies)cert.getExtension(CertificatePolicies.oid);
	} catch (X509ExtensionInitException e) {
	    throw new RoamingException("Failed checking certificate policy. " + e.getMessage());
	}

	// The check succeeds only when some policy identifier in the certificate equals this string
	// exactly.
	String PRIVILEGED_ADMINISTRATION_POLICY_OID = "1.2.840.113533.7.75.3";
	
	if (extension == null) {
	    return false;
	}
	PolicyInformation [] pi = extension.getPolicyInformation();
	for (int i = 0 ; i < pi.length; i++) {
	    ObjectID oid = pi[i].getPolicyIdentifier();
	    if (oid.getID().compareTo(PRIVILEGED_ADMINISTRATION_POLICY_OID) == 0) {
		return true;
	    }
	}
	return false;
    }


}
