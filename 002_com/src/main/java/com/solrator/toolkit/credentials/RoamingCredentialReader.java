package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A CredentialReader for roaming credentials.
 */
public class RoamingCredentialReader
        extends
            CredentialReader
{

    /**
     * Constructs a RoamingCredentialReader.
     * 
     * @param userName
     *            The user name of the roaming credentials to read.
     * @param configFile
     *            A roaming configuration file.
     * @exception java.io.FileNotFoundException
     *                is thrown if the file configFile is not found.
     * @exception com.solrator.toolkit.roaming.RoamingException
     *                is thrown if an error occurs when loading the roaming
     *                configuration from file configFile.
     */
    public RoamingCredentialReader(String userName, String configFile)
            throws FileNotFoundException, RoamingException
    {
        // Loading the configuration first means a missing or unreadable file fails the constructor
        // with FileNotFoundException or RoamingException, before any reader is built.
        RoamingConfiguration config = new RoamingConfiguration(configFile);
        this.source = new FileCredentialReader(userName, config);
    } // RoamingCredentialReader.

    /**
     * Constructs a RoamingCredentialReader.
     * 
     * @param userName
     *            The user name of the roaming credentials to read.
     * @param config
     *            A RoamingConfiguration object.
     */
    public RoamingCredentialReader(String userName, RoamingConfiguration config)
    {
        this.source = new FileCredentialReader(userName, config);
    } // RoamingCredentialReader.

    /**
     * Gets a RoamingCredentialWriter for the same user and configuration.
     * 
     * @return A RoamingCredentialWriter
     */
    public RoamingCredentialWriter getRoamingCredentialWriter()
    {
        // The cast holds because both constructors set source to a FileCredentialReader; a
        // subclass that put another type there would fail here.
        FileCredentialReader credentialReader = (FileCredentialReader) source;

        return new RoamingCredentialWriter(credentialReader.getUserName(),
                credentialReader.getConfiguration());
    } // getRoamingCredentialWriter.

    /**
     * Deregisters through a new writer for the same user and configuration. The cast relies on
     * RoamingCredentialWriter wrapping a RoamingCredentialWriter2, as its constructors do.
     */
    public void deregister() throws UserNotLoggedInException,
            RoamingException, IOException
    {
        ((RoamingCredentialWriter2) getRoamingCredentialWriter().getWriter())
                .deregister(source);
    } // deregister.

    @Override
    public String
            getType()
    {
        return "RoamingCredentialReader";
    } // getType.


} // RoamingCredentialReader.

// class RoamingCredentialReader
