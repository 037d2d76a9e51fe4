package com.solrator.toolkit.credentials;

import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;

/**
 * A CredentialWriter for roaming credentials.
 */
public class RoamingCredentialWriter extends CredentialWriter
{
    /**
     * Constructs a RoamingCredentialWriter.
     * 
     * @param userName
     *            The name of the user whose roaming credentials are to be
     *            written/updated.
     * @param configFile
     *            A roaming configuration file.
     * @exception com.solrator.toolkit.roaming.RoamingException
     *                is thrown if an error occurs when loading the roaming
     *                configuration from file configFile.
     * @exception java.io.FileNotFoundException
     *                is thrown if the file configFile is not found.
     */
    public RoamingCredentialWriter(String userName, String configFile)
            throws RoamingException, FileNotFoundException
    {
        // A bad or missing configuration file fails here, before the underlying writer is created.
        RoamingConfiguration config = new RoamingConfiguration(configFile);
        // All writing is delegated to this RoamingCredentialWriter2.
        // RoamingCredentialReader.deregister casts the writer back to that type, so changing it
        // breaks deregistration.
        this.writer = new RoamingCredentialWriter2(userName, config);
    } // RoamingCredentialWriter.

    /**
     * Constructs a RoamingCredentialWriter.
     * 
     * @param userName
     *            The name of the user whose roaming credentials are to be
     *            written/updated.
     * @param config
     *            A RoamingConfiguration object.
     */
    public RoamingCredentialWriter(String userName, RoamingConfiguration config)
    {
        this.writer = new RoamingCredentialWriter2(userName, config);
    } // RoamingCredentialWriter.

    @Override
    public String getType()
    {
        return "RoamingCredentialWriter";
    } // getType.

} // RoamingCredentialWriter.

// class RoamingCredentialWriter.
