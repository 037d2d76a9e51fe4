package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;
import com.solrator.toolkit.roaming.RoamingFileUpdater;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The engine of a {@link RoamingCredentialWriter}: each write serializes the profile in memory and
 * uploads it to the roaming server under the roaming name, with the password information when the
 * password changed or when the identity was not read from the server under that name.
 */
final class RoamingCredentialStore extends StreamProfileWriter2 {

    private final String sourceName;
    private final RoamingConfiguration configuration;
    private AbstractCredentialReader source;
    /** The password changed since the last upload. */
    private boolean dirty;
    private boolean profileWritten;

    RoamingCredentialStore(String sourceName, RoamingConfiguration configuration) {
        this.sourceName = sourceName;
        this.configuration = configuration;
    }

    @Override
    WriterType getWriterType() {
        return WriterType.ROAMING_WRITER;
    }

    /** A roaming identity needs a policy that permits roaming. */
    @Override
    boolean isRoamingCheckDisabled() {
        return true;
    }

    @Override
    void setPasswords(SecureStringBuffer newPassword, SecureStringBuffer oldPassword) {
        dirty = true;
    }

    @Override
    void setCredential(AbstractCredentialReader credential) throws UserFatalException {
        super.setCredential(credential);
        source = credential.getSource();
    }

    @Override
    void write(KeyEntry identity, EntrustCertTypeSettings certTypeSettings, boolean logAuditEvent) throws UserFatalException {
        ByteArrayOutputStream profile = new ByteArrayOutputStream();
        output = profile;
        super.write(identity, certTypeSettings, logAuditEvent);
        // the server takes every new version
        writable = true;
        try {
            RoamingFileUpdater updater;
            if (source.user.isLoggedIn()) {
                updater = new RoamingFileUpdater(configuration, source.user);
            } else {
                // not logged in yet (a new identity): the TLS client authenticates with the identity's own signing key
                KeyEntry signing = source.getUserState().getSigningEntry();
                updater = new RoamingFileUpdater(configuration, source.user,
                    new X509Certificate[] {signing.getCertificate(), source.getUserState().getCaCertificate()}, signing.getPrivateKey());
            }
            boolean reset = !profileWritten && !(source instanceof RoamingCredentialSource
                && sourceName.equals(((RoamingCredentialSource) source).getSourceName()));
            if (dirty || reset) {
                updater.setPasswordInfo(sourceName, source.getPassword(), reset);
            }
            updater.update(profile.toByteArray());
            dirty = false;
            profileWritten = true;
        } catch (UserNotLoggedInException e) {
            throw new UserFatalException("Cannot update the roaming profile as the user is not logged in", e);
        } catch (RoamingException e) {
            throw new UserFatalException("Unable to write profile to Roaming Server", e);
        } catch (IOException e) {
            throw new UserFatalException("Error communicating with Roaming Server", e);
        }
    }

    /** Removes the identity of the reader's user from the roaming server. */
    void deregister(AbstractCredentialReader reader) throws UserNotLoggedInException, RoamingException, IOException {
        new RoamingFileUpdater(configuration, reader.user).deregister(sourceName);
    }
}
