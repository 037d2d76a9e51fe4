package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads roaming Digital Identities. The files embodying the Digital Identity are retrieved from the roaming server
 * and read as a roaming profile.
 */
public class RoamingCredentialReader extends CredentialReader {

    /**
     * Creates an instance of RoamingCredentialReader.
     *
     * @param userName The user name that will uniquely identify the Digital Identity in the directory.
     *
     * @param iniFileName The name of the ini file, including the path
     *
     * @throws FileNotFoundException if a file-not-found I/O error occurs
     * @throws RoamingException roaming error
     */
    public RoamingCredentialReader(String userName, String iniFileName) throws FileNotFoundException, RoamingException {
        // this will throw RoamingException & FileNotFoundException if there is an error
        RoamingConfiguration roamingConfiguration = new RoamingConfiguration(iniFileName);
        // The ini file is parsed before the implementation is created, so a missing file or a bad
        // setting makes construction fail and no reader is created.
        readerImpl = new RoamingCredentialReaderImpl(userName, roamingConfiguration);
    }

    /**
     * Creates an instance of RoamingCredentialReader.
     *
     * @param userName The user name that will uniquely identify the Digital Identity in the directory.
     *
     * @param iniFileName The name of the ini file, including the path
     *
     * @param proxy Whether or not to use a proxy connection
     *
     * @throws FileNotFoundException if a file-not-found I/O error occurs
     * @throws RoamingException roaming error
     */
    public RoamingCredentialReader(String userName, String iniFileName, boolean proxy) throws FileNotFoundException, RoamingException {
        // this will throw RoamingException & FileNotFoundException if there is an error
        RoamingConfiguration roamingConfiguration = new RoamingConfiguration(iniFileName, proxy);
        // The proxy flag is only a request. The configuration turns proxy use off again when
        // SMRoamingProxyURL is empty.
        readerImpl = new RoamingCredentialReaderImpl(userName, roamingConfiguration);
    }

    /**
     * Creates an instance of RoamingCredentialReader.
     *
     * @param userName The user name that will uniquely identify the Digital Identity in the directory.
     *
     * @param config the RoamingConfiguration to use
     */
    public RoamingCredentialReader(String userName, RoamingConfiguration config) {
        // The configuration is stored by reference, not copied or checked here, so later setter
        // calls on it affect this reader.
        readerImpl = new RoamingCredentialReaderImpl(userName, config);
    }

    /**
     * Returns an instance of <code>RoamingCredentialWriter</code> for the same user and configuration associated with
     * this instance of <code>RoamingCredentialReader</code>.
     *
     * @return An instance of <code>RoamingCredentialWriter</code>
     */
    public RoamingCredentialWriter getRoamingCredentialWriter() {
      // Every constructor stores a RoamingCredentialReaderImpl in readerImpl, so this cast always
      // holds.
      final RoamingCredentialReaderImpl impl = (RoamingCredentialReaderImpl) readerImpl;
      return new RoamingCredentialWriter(impl.getUserName(), impl.getConfiguration());
    }

    /**
     * Deregisters the Digital Identity from the roaming server.
     *
     * @exception UserNotLoggedInException user is not logged in
     * @exception RoamingException roaming error
     * @exception IOException I/O error
     */
    public void deregister() throws UserNotLoggedInException, RoamingException, java.io.IOException {
        // The writer gets this reader's user name and configuration. The reader implementation
        // itself is passed on so the updater can take the user from it.
        RoamingCredentialWriter writer = getRoamingCredentialWriter();
        RoamingCredentialWriterImpl impl = (RoamingCredentialWriterImpl)writer.getWriterImpl();
        impl.deregisterProfile(readerImpl);
    }

    // gets the string description of the type of object as a string
    public String getType() {
        return "RoamingCredentialReader";
    }
}
