package com.solrator.toolkit.credentials;

import java.io.FileNotFoundException;

public final class FilenameProfileReader extends CredentialReader
{

    public String getType() {
        return "FilenameProfileReader";
    }

    /**
     * Creates a reader for the profile stored in the named file.
     *
     * @param fileName name of profile
     *
     * @exception java.io.FileNotFoundException Invalid file specified.
     *
     */
    public FilenameProfileReader(String fileName) throws FileNotFoundException {
        // A null name fails here with IllegalArgumentException, not the declared
        // FileNotFoundException.
        if (fileName == null) {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }
        // The declared FileNotFoundException can only come from creating this source.
        this.store = new FileProfileSource(fileName);
    }
}
