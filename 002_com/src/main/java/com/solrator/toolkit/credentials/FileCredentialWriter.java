package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a Digital Identity in the Entrust profile format
 * to a file (EPF).
 *
 */
final class FileCredentialWriter extends StreamProfileWriter2
{
    /**
     * Path of the profile file; it is opened anew on every writeStore.
     */
    private String file;

    /**
     * Creates a <code>FileCredentialWriter</code> with the given parameters.
     * @param fileName the name of the file
     * @param password the password for the destination Digital Identity
     * @param protection the type of protection to use
     * @param numHashes the high cost
     */
    FileCredentialWriter(String fileName, String password, int protection, int numHashes)
    {
        file = fileName;
        this.password = password;
        this.protection = protection;
        this.numHashes = numHashes;
    }


    /**
     * Writes the given credential entry to the Digital Identity file.
     * @param toEntry the credential entry to save to backing store.
     * @exception UserFatalException if an error occurs writing to the Digital Identity file.
     */
    @Override
    void writeStore(CredentialEntry toEntry)
        throws UserFatalException
    {
        try {
            // Opening the stream creates or truncates the file before anything is written. An open
            // failure becomes UserFatalException with the IOException as cause.
            output = new FileOutputStream(file);
        } catch (IOException e) {
            throw new UserFatalException(
                "An error occured while writing the " +
                "Entrust profile format Digital Identity " +
                "to a file(EPF)", e);
        }
        super.writeStore(toEntry);
        // writeAllowed is set only when super.writeStore returns without throwing.
        writeAllowed = true;
    }


    /**
     * Returns the file backing store type.
     * @return the file backing store type
     */
    @Override
    int getStoreType()
    {
        return 1;
    }
}
