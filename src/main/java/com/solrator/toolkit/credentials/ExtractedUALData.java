package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Holds an extracted password and whether an update is required.
 */
public final class ExtractedUALData {
    private boolean updateRequired;
    private SecureStringBuffer password;

    /**
     * Returns the user's password.
     */
    public SecureStringBuffer getPassword() {
        return password;
    }

    /**
     * Identifies whether an update is required.
     */
    public boolean isUpdateRequired() {
        return updateRequired;
    }

    /**
     * Package-private, and the fields are set only here, so the values never change after
     * construction.
     */
    ExtractedUALData (SecureStringBuffer password, boolean updateRequired) {
        this.password = password;
        this.updateRequired = updateRequired;
    }
}
