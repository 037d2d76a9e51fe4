package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A reader of credentials which are stored in a repository accessible via a network.
 * 
 */
public class RoamingCredentialReader extends CredentialReader
{   
    /**
     * Creates a new roaming credential reader for a given profile name and roaming configuration.
     * 
     * @param profileName the profile name; can be {@code null}.
     * @param roamingConfigurationFileName the name of the roaming configuration file; cannot be {@code null}.
     * 
     * @throws FileNotFoundException if the specified roaming configuration file cannot be found.
     * @throws RoamingException if the roaming configuration cannot be loaded.
     */
    public RoamingCredentialReader( String profileName, String roamingConfigurationFileName ) throws FileNotFoundException, RoamingException 
    {
        // The configuration is loaded before the store is built, so a missing file fails with
        // FileNotFoundException before any store exists.
        RoamingConfiguration configuration = new RoamingConfiguration( roamingConfigurationFileName );
        delegate = new RoamingCredentialStore( profileName, configuration );
    }
            
    /**
     * Creates a new roaming credential reader for a given profile name and roaming configuration.
     * 
     * @param profileName the profile name; can be {@code null}.
     * @param roamingConfiguration the roaming configuration; cannot be {@code null}.
     */
    public RoamingCredentialReader( String profileName, RoamingConfiguration roamingConfiguration )
    {
        // The configuration is not checked here and is passed to the store as given.
        delegate = new RoamingCredentialStore( profileName, roamingConfiguration );
    }
    
    /**
     * Returns a roaming credential writer for the same profile and roaming configuration
     * as this reader.
     * 
     * @return a roaming credential writer.
     */
    public RoamingCredentialWriter getRoamingCredentialWriter() 
    {   
        // The cast holds because both constructors set delegate to a RoamingCredentialStore.
        RoamingCredentialStore store = ( (RoamingCredentialStore)delegate );
        // A new writer is created on each call, from the same profile name and configuration
        // object, so nothing is cached.
        return new RoamingCredentialWriter( store.getProfileName(), store.getRoamingConfiguration() );
    }
    
    /**
     * Deletes this reader's user's credentials from the network repository.
     * 
     * @throws UserNotLoggedInException if the user is not logged in.
     * @throws RoamingException if the credentials can't be deleted.
     * @throws IOException if the credentials can't be deleted because of I/O issues.
     */
    public void deregister() throws UserNotLoggedInException, RoamingException, IOException
    {   
        ( (RoamingCredentialWriterStore)getRoamingCredentialWriter().getDelegate() ).deregister( delegate );
    }             

    /**
     * Returns the type of this credential reader.
     * <p>The type of a credential reader is also the name of the corresponding implementation class.
     * 
     * @return the type of this credential reader.
     */
    public String getType()
    {   return "RoamingCredentialReader";
    }
}
