/*
 * Writes a Digital Identity's profile to a roaming server and removes it on request.
 * validateWriteTarget must succeed first. It accepts only certain source identity types, rejects
 * servers that report version 5.0 or 5.1, and stores the source identity that writeProfile later
 * reads. writeProfile serializes the profile into memory and builds a RoamingFileUpdater, which
 * takes the certificate chain and encoded key only when the user is not logged in. It then uploads
 * the profile, sending password info only when setPasswords marked it dirty or a reset is needed.
 * checkClientPolicy lets only identities allowed by client policy become roaming.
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
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

class RoamingCredentialWriterImpl extends AbstractCredentialWriter {
    private String userName;
    private RoamingConfiguration configuration;
    private boolean dirty;  // tracks if password data is dirty & needs to be rewritten to the server
    private boolean profileWritten; // tracks if profile has been written since being modified
    /**
     * Source identity saved by validateWriteTarget; it stays null until a validation succeeds, and
     * writeProfile depends on it.
     */
    private DigitalIdentity credential;

    RoamingCredentialWriterImpl(String userName, RoamingConfiguration config) {
        this.userName = userName;
        configuration = config;
    }



    CredentialWriterType getCredentialType() {
        return CredentialWriterType.ROAMING_WRITER;
    }

    // sets the dirty flag so the password info is written back to the server
    @Override
    void setPasswords(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) {
        super.setPasswords(oldPassword, newPassword);
        // After a password change, the next writeProfile sends password info to the server even
        // when no reset is due.
        dirty = true;
    }

    @Override
    void validateWriteTarget(DigitalIdentity credential) throws UserFatalException {

        super.validateWriteTarget(credential);

        // The parameter is reassigned to its source identity, so the type check and the stored
        // field use the underlying identity rather than the one passed in.
        credential = credential.getSourceIdentity();

        // Identities from any other source type are rejected before the server is contacted.
        switch (credential.getCredentialType()) {
            case STREAM_PROFILE_READER:
            case FILENAME_PROFILE_READER:
            case CREDENTIAL_CREATOR:
            case CREDENTIAL_RECOVERER:
            case CREDENTIAL_CREATOR_OR_RECOVERER:
            case ROAMING_READER:
                break;

            default: {
                throw new UserFatalException("Invalid Credential Reader; a RoamingCredentialWriter cannot be used to write a Digital Identity that was read using the given Credential Reader");
            }
        }
        // reject roaming servers older than version 6.0
        RoamingFileUpdater updater = new RoamingFileUpdater(configuration, null, null, null);
        try {
            // The updater here is built without user, chain or key because it only queries this
            // writer's user name for the server version.
            byte[] version = updater.getServerVersion(userName);
            // Only the two 5.x version constants are refused; any other returned version,
            // including one not listed, is allowed.
            if (Arrays.equals(version, RoamingFileUpdater.SERVER_VERSION_50) || Arrays.equals(version, RoamingFileUpdater.SERVER_VERSION_51)) {
                throw new UserFatalException("Cannot write Digital Identity to the Roaming Server; Roaming Server version 6.0 or higher is required");
            }
        } catch (IOException e) {
            // Both a failed connection and a roaming protocol error block the write, each with its
            // own message.
            throw new UserFatalException("Cannot contact Roaming Server, writing a roaming Digital Identity is not possible.");
        } catch (RoamingException re) {
            throw new UserFatalException("Error communicating with Roaming Server, writing a roaming Digital Identity is not possible.");
        }
        // Set only after every check passes, so a failed validation keeps any earlier source
        // identity.
        this.credential = credential;
    }

    void checkClientPolicy(DigitalIdentity credential) throws UserFatalException {

        // unless the identity was read by a roaming reader, ensure client policy settings are valid and
        // allow roaming
        if (credential.getCredentialType() != CredentialSourceType.ROAMING_READER) {
            // Validity is checked before the roaming permission, so invalid settings are reported
            // first.
            ClientSettings settings = credential.getUser().getClientSettings();
            try {
                if (settings.isValid() == false) {
                    throw new UserFatalException("Valid client policy settings are required when creating a roaming digital identity or converting a desktop (non-roaming) digital identity to a roaming digital identity; valid client policy settings are automatically retrieved during online login (permission to use a roaming digital identity is controlled through client policy settings)");
                }
            } catch (UserFatalException e) {
                throw e;
            }
            try {
                if (settings.getPermitRoaming() == false) {
                    throw new UserFatalException("The user's client policy settings do not permit a roaming digital identity");
                }
            } catch (UserFatalException e) {
                throw e;
            }
        }
    }

    void writeProfile(IdentityContext idContext, EntrustCertTypeSettings certTypeSettings, boolean cacheCredential) throws UserFatalException {

        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        // write() sends to the inherited outputStream, so redirecting it to a memory buffer
        // serializes the whole profile before any server contact.
        outputStream = ostream;
        write(idContext, certTypeSettings);

        byte[] strValue = ostream.toByteArray();
        try {
            RoamingFileUpdater updater;

            try {
                User user = credential.getUser();
                X509Certificate[] certChain = null;
                byte[] txtEncSymKey = null;

                // A logged-out user cannot supply these values to the updater, so the chain is
                // built from the encryption certificate and the encoded key is read directly.
                if (user.isLoggedIn() == false) {
                    // the updater needs the user's certificate chain and encoded key when not logged in
                    X509Certificate trustedCert = credential.getCredentials().getTrustAnchor();
                    if (trustedCert == null) {
                        // fall back to the CA certificate
                        trustedCert = credential.getCredentials().getCaCertificate();
                    }
                    CertVerifier certVerifier = new CertVerifier(trustedCert, user.getDirectory(), user.getClientSettings());
                    X509Certificate[] certChainTmp = null;
                    try {
                        certChainTmp = certVerifier.validate(credential.getCredentials().getEncryptionKey().getCertificate());
                    } catch (CertificationException ce) { // not valid
                        throw new UserFatalException("Could not write profile, could not find a certificate chain for the user");
                    }
                    // the validated chain is in reverse of the expected order
                    certChain = new X509Certificate[certChainTmp.length];
                    try {
                        for (int i=0; i < certChainTmp.length; i++) {
                            certChain[i] = certChainTmp[certChainTmp.length-i-1];
                        }
                    } catch (Exception e) {
                        throw e;
                    }

                    txtEncSymKey = credential.getCredentials().getEncryptionKey().getEncodedKey();
                    updater = new RoamingFileUpdater(configuration, user, certChain, txtEncSymKey);
                } else {
                    // A logged-in user needs only the configuration and the user object.
                    updater = new RoamingFileUpdater(configuration, user);
                }
            } catch(UserNotLoggedInException ex) {
                // A not-logged-in condition raised while the updater is being built becomes a
                // fatal write error.
                throw new UserFatalException("Cannot update roaming profile as the user is not logged in");
            }

            // an identity read for another user (or not read by a roaming reader) needs its password info reset
            // on the server, unless the profile has already been written
            boolean diff;

            // For example, a profile read by a roaming reader for "alice" and written as "bob"
            // gives diff = true, while the same name gives false.
            if (credential instanceof RoamingCredentialReaderImpl) {
                String origName = ((RoamingCredentialReaderImpl) credential).getUserName();
                diff = origName.equals(userName) == false;
            } else {
                diff = true;
            }

            boolean reset = false;
            if (diff) {
                // A reset happens only on this writer's first upload of such an identity; after
                // profileWritten is set, later writes skip it.
                reset= !profileWritten;
            }

            // If the user is unchanged and no new password has been set, only the profile is
            // uploaded and no password info is sent.
            if (dirty || reset) {
                updater.setPasswordInfo(userName, credential.getPasswordInfo(), reset);
            }

            updater.update(strValue);
            // The flags change only after update succeeds, so a failed upload keeps dirty set and
            // the next attempt resends the password info.
            dirty = false;  // reset dirty flag after upload of password data, until changed again.
            profileWritten = true;
        } catch (RoamingException re1) {
            throw new UserFatalException("Unable to write profile to Roaming Server", re1);
        } catch(IOException ioex) {
            throw new UserFatalException("Error communicating with Roaming Server", ioex);
        }
    }

    // deregisters the user's identity from the roaming server
    void deregisterProfile(DigitalIdentity credential)
            throws UserNotLoggedInException, RoamingException, IOException {

        // The updater uses the given identity's user, but deregistration targets this writer's
        // user name. RoamingCredentialReader.deregister passes its own reader, whose name matches.
        RoamingFileUpdater updater = new RoamingFileUpdater(configuration, credential.getUser());
        updater.deregister(userName);
    }
}
