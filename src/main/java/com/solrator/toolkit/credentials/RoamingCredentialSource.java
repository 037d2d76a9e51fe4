/*
 * Reads a profile held on the roaming server instead of a file. loadWithPassword downloads the
 * profile bytes, parses them, then hands over to the inherited login. RoamingCredentialStore
 * compares getSourceName with its own name to decide whether a password reset goes with the
 * upload.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.roaming.EntrustFileContentType;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;
import com.solrator.toolkit.roaming.RoamingFileRetriever;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;

/**
 * The engine of a {@link RoamingCredentialReader}: the profile is fetched from the roaming server
 * under the roaming name with the user's password when the user logs in, then read as a profile
 * stream.
 */
final class RoamingCredentialSource extends StreamProfileReader2 {

    private final String sourceName;
    private final RoamingConfiguration configuration;

    RoamingCredentialSource(String sourceName, RoamingConfiguration configuration) {
        this.sourceName = sourceName;
        this.configuration = configuration;
    }

    String getSourceName() {
        return sourceName;
    }

    RoamingConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    CredentialReaderType getType() {
        return CredentialReaderType.ROAMING_READER;
    }

    @Override
    void loadWithPassword(User user, SecureStringBuffer password) throws UserFatalException, UserBadPasswordException {
        byte[] profile;
        try {
            // The password is used for the download too. Only the roaming-profile file among those
            // retrieved is used, taken as one whole byte array.
            profile = new RoamingFileRetriever(sourceName, configuration).retrieveFiles(password)
                .getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue();
        } catch (RoamingException e) {
            throw new UserFatalException("Could not read roaming digital identity", e);
        }
        // epfReader must be set before the inherited login runs, since that login reads the
        // profile from it. A failed download throws first and leaves it unchanged.
        epfReader = new ApfFile(new ByteArrayInputStream(profile));
        super.loadWithPassword(user, password);
    }
}
