/*
 * Writes a digital identity to a roaming server by checking the source reader and server in
 * setCredentialReader, applying client policy in checkPolicy, then rendering the profile into
 * memory and uploading it in writeStore. The source reader saved by setCredentialReader is used by
 * writeStore, so setCredentialReader must succeed first. Two flags are shared between calls:
 * changePassword marks a password change as pending, and the first successful upload records that
 * password info has been sent. Together they decide whether password info goes with an upload.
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

/**
 * Writes a Digital Identity (Credential) to a Roaming Server.
 */
class RoamingCredentialWriter2 extends StreamProfileWriter2
{
    private String profileName;
    private RoamingConfiguration configuration;
    /**
     * Source reader taken from the reader's getSourceReader(), stored only after the type and
     * server-version checks pass.
     */
    private CredentialReader sourceCredential;
    /**
     * Set by changePassword and cleared only after a successful upload, so a failed upload leaves
     * the change pending.
     */
    private boolean passwordPending;
    /**
     * Becomes true after the first successful upload by this writer and is never reset.
     */
    private boolean passwordSent;

    /**
     * Constructs a <code>RoamingCredentialWriter2</code> with the given
     * parameters.
     * @param profileName The target profile name
     * @param configuration The roaming configuration
     */
    RoamingCredentialWriter2(String profileName, RoamingConfiguration configuration)
    {
        this.profileName = profileName;
        this.configuration = configuration;
    }



    /**
     * Returns the Roaming Server backing store type.
     * @return the Roaming Server backing store type
     */
    @Override
    int getStoreType()
    {
        return 6;
    }


    @Override
    void changePassword(SecureStringBuffer oldPassword,
                        SecureStringBuffer newPassword)
    {
        super.changePassword(oldPassword, newPassword);
        // Forces the next writeStore to send password info, even when the target profile name
        // matches the source.
        passwordPending = true;
    }

    @Override
    void setCredentialReader(CredentialReader reader)
        throws UserFatalException
    {
        super.setCredentialReader(reader);
        // This local hides the field; the field is assigned only at the end, so a failed check
        // keeps the previous value.
        CredentialReader sourceCredential = reader.getSourceReader();

        int type = sourceCredential.getType();
        // Only source reader types 0, 1, 2, 3 and 12 are accepted; any other type is rejected
        // before the server is contacted.
        if (type != 0 && type != 1 && type != 2 && type != 3 && type != 12)
        {
            throw new UserFatalException("Invalid Credential Reader; a RoamingCredentialWriter cannot be used to write a Digital Identity that was read using the given Credential Reader");
        }


        // Built with only the configuration, because here it is used just to query the server
        // version of the target profile.
        RoamingFileUpdater roamingFileUpdater =
            new RoamingFileUpdater(configuration,
                                   null,
                                   null,
                                   null);
        try
        {
            byte[] serverVersion = roamingFileUpdater.getServerVersion(profileName);
            // A version equal to either the SERVER_VERSION_50 or SERVER_VERSION_51 constant is
            // rejected.
            if( Arrays.equals(serverVersion, RoamingFileUpdater.SERVER_VERSION_50 )
                || Arrays.equals(serverVersion, RoamingFileUpdater.SERVER_VERSION_51 )  )
            {
                throw new UserFatalException("Cannot write Digital Identity to the Roaming Server; Roaming Server version 6.0 or higher is required");
            }

        }
        catch(IOException e)
        {
            // Both I/O and roaming failures become UserFatalException without the original
            // exception attached.
            throw new UserFatalException("Cannot contact Roaming Server, writing a roaming Digital Identity is not possible.");
        } catch (RoamingException e) {
            throw new UserFatalException("Error communicating with Roaming Server, writing a roaming Digital Identity is not possible.");
        }
        this.sourceCredential = sourceCredential;
    }


    @Override
    void checkPolicy(CredentialReader sourceCredential) throws UserFatalException
    {
        // Readers of type 12 skip both checks; every other source needs valid client settings that
        // also permit roaming.
        if( sourceCredential.getType() != 12 )
        {
            ClientSettings clientSettings = (sourceCredential.getUser()).getClientSettings();

            if( clientSettings.isValid() == false )
            {
                throw new UserFatalException("Valid client policy settings are required when creating a roaming digital identity or converting a desktop (non-roaming) digital identity to a roaming digital identity; valid client policy settings are automatically retrieved during online login (permission to use a roaming digital identity is controlled through client policy settings)");
            }

            if( clientSettings.getPermitRoaming() == false )
            {
                throw new UserFatalException("The user's client policy settings do not permit a roaming digital identity");
            }
        }
    }


    /**
     * Writes the given Digital Identity to the roaming profile on the Roaming Server
     * @param fromEntry the credential entry to save to backing store.
     * @exception UserFatalException if an error occurs writing to a roaming Digital Identity
     */
    @Override
    void writeStore(CredentialEntry fromEntry)
        throws UserFatalException
    {
        // The superclass writes to the output field, so pointing it at this buffer first captures
        // the profile bytes for upload.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // write profile to byte array output stream
        output = baos;
        super.writeStore(fromEntry);
        // Set only if the superclass write returned without throwing.
        writeAllowed = true;
        byte [] epf2Profile = baos.toByteArray();
        // write the epf2 profile to the roaming server
        try {

            RoamingFileUpdater roamingFileUpdater;
            try {
                User nbu = sourceCredential.getUser();
                // A logged-in user is enough for the updater; otherwise a certificate chain and
                // private key are assembled from the credential set.
                if( nbu.isLoggedIn() )
                {
                    roamingFileUpdater = new RoamingFileUpdater(configuration,
                                                                nbu);
                }
                else
                {
                    // The effective encryption certificate is tried first, falling back to the
                    // effective sign certificate; "effective" means the pending certificate if one
                    // exists.
                    X509Certificate signCert = sourceCredential.getCredentialSet().getEffectiveEncryptCertificate();

                    if( signCert == null )
                    {
                        signCert = sourceCredential.getCredentialSet().getEffectiveSignCertificate();
                    }

                    CertVerifier verifier = new CertVerifier(signCert,
                                                             nbu.getDirectory(),
                                                             nbu.getClientSettings());

                    X509Certificate [] signCertChain = null;
                    try
                    {
                        // The validated chain for the verification entry's certificate is copied
                        // in reverse order, so a chain [a, b, c] becomes [c, b, a].
                        X509Certificate [] certChain = verifier.validate(sourceCredential.getCredentialSet().getVerificationEntry().getCertificate());
                        // reverse the order of the validated chain
                        signCertChain = new X509Certificate[ certChain.length ];

                        for(int i=0; i<certChain.length; i++)
                        {
                            signCertChain[ i ] = certChain[ certChain.length-i-1 ];
                        }
                    }
                    catch( CertificationException e)
                    {
                        throw new UserFatalException("Could not write profile, could not find a certificate chain for the user");
                    }

                    // The updater signs with the reversed chain and the verification entry's
                    // private key.
                    roamingFileUpdater = new RoamingFileUpdater(configuration, nbu,
                                                                signCertChain,
                                                                sourceCredential.getCredentialSet().getVerificationEntry().getPrivateKey());
                }
            }
            catch (UserNotLoggedInException e)
            {
                throw new UserFatalException("Cannot update roaming profile as the user is not logged in");
            }

            boolean  sameProfileName=false;
            if (sourceCredential instanceof FileCredentialReader)
            {
                // Only a FileCredentialReader can match the target profile name; any other reader
                // counts as a different name.
                sameProfileName=((FileCredentialReader)sourceCredential).getProfileName().equals(profileName);
            }

            // Example: the first write of a file profile under a new name has sameProfileName
            // false and passwordSent false, so password info is sent with the flag true. Later
            // writes send it again only after changePassword, and then with the flag false.
            boolean needToSetPasswordInfo=!sameProfileName && !passwordSent;
            if (passwordPending || needToSetPasswordInfo)
            {
                roamingFileUpdater.setPasswordInfo(profileName,
                                                   sourceCredential.getPassword(),
                                                   needToSetPasswordInfo);
            }

            roamingFileUpdater.update(epf2Profile);
            // Both flags change only after update succeeds, so a failed upload is retried with the
            // same password handling.
            passwordPending=false;
            passwordSent=true;
        } catch (RoamingException e) {
            throw new UserFatalException(
                "Unable to write profile to Roaming Server",e);
        } catch (IOException e) {
            throw new UserFatalException(
                "Error communicating with Roaming Server",e);
        }
    }


    void deregister(CredentialReader credential)
        throws UserNotLoggedInException, RoamingException, IOException {

        // Uses the given credential's user rather than the stored source reader; all exceptions
        // propagate to the caller.
        new RoamingFileUpdater(configuration, credential.getUser()).deregister(profileName);
    }

}
