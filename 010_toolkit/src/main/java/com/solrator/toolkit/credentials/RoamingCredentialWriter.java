package com.solrator.toolkit.credentials;

import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;

/**
 * Writes roaming Digital Identities to the roaming server.
 */
public class RoamingCredentialWriter extends CredentialWriter {

    /**
     * Creates an instance of RoamingCredentialWriter, given a user name.
     *
     * @param userName The user name that will be used to authenticate the user when subsequently attempting to
     *                 retrieve the Digital Identity.
     *
     * @param iniFileName The name of the ini file, including the path
     *
     * @exception RoamingException roaming error
     * @exception FileNotFoundException if the file could not be found, could not been opened
      *                                 for reading, or is a directory
     */
    public RoamingCredentialWriter(String userName, String iniFileName) throws RoamingException, FileNotFoundException {
        // this will throw RoamingException if there is an error retrieving roaming
        // configuration from the ini file
        RoamingConfiguration roamingConfiguration = new RoamingConfiguration(iniFileName);
        // The ini file is parsed first, so a bad configuration throws here and no writer
        // implementation is created.
        writerImpl = new RoamingCredentialWriterImpl(userName, roamingConfiguration);
    }

    /**
     * Creates an instance of RoamingCredentialWriter, given a user name.
     *
     * @param userName The user name that will be used to authenticate the user when subsequently attempting to
     *                 retrieve the Digital Identity.
     *
     * @param iniFileName The name of the ini file, including the path
     *
     * @param proxy Whether or not to use a proxy connection
     *
     * @exception RoamingException roaming error
     * @exception FileNotFoundException if the file could not be found, could not been opened
      *                                 for reading, or is a directory
     */
    public RoamingCredentialWriter(String userName, String iniFileName, boolean proxy) throws RoamingException, FileNotFoundException {
        // this will throw RoamingException if there is an error retrieving roaming
        // configuration from the ini file
        RoamingConfiguration roamingConfiguration = new RoamingConfiguration(iniFileName, proxy);
        // The proxy flag is only a request. The configuration disables proxy use when
        // SMRoamingProxyURL is empty.
        writerImpl = new RoamingCredentialWriterImpl(userName, roamingConfiguration);
    }

    /**
     * Creates an instance of RoamingCredentialWriter, given a user name.
     *
     * @param userName The user name that will be used to authenticate the user when subsequently attempting to
     *                 retrieve the Digital Identity.
     *
     * @param config the RoamingConfiguration to use
     */
    public RoamingCredentialWriter(String userName, RoamingConfiguration config) {
        // The configuration object is shared by reference, so later setter calls on it also change
        // what this writer does.
        writerImpl = new RoamingCredentialWriterImpl(userName, config);
    }



    // gets the string description of the type of object as a string
    public String getType() {
        return "RoamingCredentialWriter";
    }
}
