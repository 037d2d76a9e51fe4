package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RoamingCredentialReader extends CredentialReader {

    public String getType() {
        return "RoamingCredentialReader";
    }

    /**
     * Deletes the roaming profile this reader identifies, using a writer built for the same user
     * and configuration.
     */
    public void deregister()
                    throws IOException, RoamingException, UserNotLoggedInException
    {
        // The cast holds because both RoamingCredentialWriter constructors create a
        // RoamingCredentialWriter2 store.
        RoamingCredentialWriter2 writer = (RoamingCredentialWriter2)this.getRoamingCredentialWriter().getStore();
        writer.deleteRoamingProfile(this.store);
    }

    /**
     * Returns a writer for the same roaming user and configuration as this reader.
     * 
     * @return a writer whose store identifies the same roaming profile
     */
    public RoamingCredentialWriter getRoamingCredentialWriter () {

        // Both constructors set a RoamingDigitalIdentity store, so this cast holds.
        RoamingDigitalIdentity digitalIdentity = (RoamingDigitalIdentity)this.store;
        return new RoamingCredentialWriter(
           digitalIdentity.getUserName(),
           digitalIdentity.getRoamingConfiguration());
    }

    public RoamingCredentialReader(String userId, RoamingConfiguration roamingConfiguration) {
        this.store = new RoamingDigitalIdentity(userId, roamingConfiguration);
    }

    /**
     * Creates a reader for a roaming user, loading the roaming configuration from a file.
     *
     * @param userId
     * @param roamingConfigPath  The path to the roaming configuration file; this path includes the filename
     *
     * @exception java.io.FileNotFoundException The 'roamingConfigPath' argument is wrong.
     * @exception RoamingException Initialization failed.
     *
     */
     public RoamingCredentialReader(String userId, String roamingConfigPath)
  throws RoamingException, FileNotFoundException {
        // The configuration file is loaded first, so its errors propagate before any store is set.
        RoamingConfiguration entrustRoamingConfiguration = new RoamingConfiguration(roamingConfigPath);
        this.store = new RoamingDigitalIdentity(userId, entrustRoamingConfiguration);
    }

}
