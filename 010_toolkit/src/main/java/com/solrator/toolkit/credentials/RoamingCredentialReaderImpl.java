/*
 * Loads a Digital Identity kept on a roaming server. loadCredential uses the password to fetch the
 * user's files through RoamingFileRetriever, takes the bytes of the roaming profile file, parses
 * them into the inherited profileReader, and then hands off to the base-class load.
 * RoamingCredentialReader reads back the stored user name and configuration to build a matching
 * writer.
 */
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

class RoamingCredentialReaderImpl extends AbstractCredentialReader {
    private String userName;
    private RoamingConfiguration configuration;
    /**
     * Replaced on every loadCredential call; only the roaming profile entry of this set is used.
     */
    private EntrustFiles files;

    RoamingCredentialReaderImpl(String userName, RoamingConfiguration config) {
        configuration = config;
        this.userName = userName;
        profileReader = new ProfileReader();
    }

    String getUserName() {
        return userName;
    }

    RoamingConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    CredentialSourceType getCredentialType() {
        return CredentialSourceType.ROAMING_READER;
    }

    @Override
    void loadCredential(User user, SecureStringBuffer password) throws UserFatalException, UserBadPasswordException {
        // Retrieval already needs the password, so any roaming failure here is rethrown as a
        // UserFatalException that wraps the RoamingException.
        RoamingFileRetriever roamingFileRetriever = new RoamingFileRetriever(userName,configuration);
        try {
            files = roamingFileRetriever.retrieveFiles(password);
        } catch (RoamingException roamingException) {
            throw new UserFatalException("Could not read roaming digital identity", roamingException);

        }
        byte[] fileArray;

        try {
            fileArray = files.getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue();
        } catch (IOException ioException) {
            throw new UserFatalException("Could not read roaming digital identity", ioException);
        }

        ByteArrayInputStream is = new ByteArrayInputStream(fileArray);
        // The profile is parsed into profileReader before the base-class load runs with the same
        // user and password.
        profileReader.readStream(is);
        super.loadCredential(user, password);
    }
}
