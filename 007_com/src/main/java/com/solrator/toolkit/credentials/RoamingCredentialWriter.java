/*
 * Keeps a RoamingCredentialWriter2 for a user name and roaming configuration as the store.
 * RoamingCredentialReader builds writers through the first constructor and casts the store back to
 * RoamingCredentialWriter2.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;

public class RoamingCredentialWriter extends CredentialWriter {

    public String getType() {
        return "RoamingCredentialWriter";
    }

    public RoamingCredentialWriter(String userName, RoamingConfiguration entrustRoamingConfig) {
        this.store = new RoamingCredentialWriter2(userName, entrustRoamingConfig);
    }

    public RoamingCredentialWriter(String userName, String roamingConfigPath)
 throws FileNotFoundException, RoamingException {
        // The configuration is loaded first, so a bad path fails before any store is created.
        final RoamingConfiguration roamingConfig = new RoamingConfiguration(roamingConfigPath);
        this.store = new RoamingCredentialWriter2(userName, roamingConfig);
    }

}
