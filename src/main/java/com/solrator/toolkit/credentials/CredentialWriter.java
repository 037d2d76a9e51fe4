package com.solrator.toolkit.credentials;

/**
 * <p>Subclasses write credentials to a file or container.
 */
public abstract class CredentialWriter {

    ProfileWriter writer = null;

    /**
     * <p>Determines whether the credential writer can write.
     * 
     * @return true if the credential writer can write
     */
    public boolean writePossible() {
        // writer starts as null. Package code must assign it before this method or
        // addConfiguration is called, or a NullPointerException results.
        return writer.canWrite();
    }

    /**
     * <p>Returns the credential file or container type supported by this credential
     * writer instance.
     * 
     * @return the credential file or container type supported by this credential writer instance
     */
    public abstract String getType();

    ProfileWriter getWriter() {
        return writer;
    }

    /**
     * <p>Adds the specified configuration information to the credential writer.
     * Null configurations are ignored.
     * 
     * @param override preference overrides
     */
    public void addConfiguration(Object override) {
        // A null override never reaches the writer.
        if (override != null) {
            writer.applyOverride(override);
        }
    }
}
