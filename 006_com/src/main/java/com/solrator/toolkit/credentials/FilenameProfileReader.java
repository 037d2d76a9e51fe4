package com.solrator.toolkit.credentials;

import java.io.FileNotFoundException;

/**
 * Reads Entrust credentials from a named file.
 *
 * @see FilenameProfileWriter
 * @see CredentialReader
 * @see CredentialWriter
 */
public final class FilenameProfileReader extends CredentialReader
{
    /**
     * Constructor
     *
     * @param filename The filename of the input credentials file.
     * @throws FileNotFoundException If the filename does not represent a valid file.
     * @throws IllegalArgumentException If the filename is null.
     */
    public FilenameProfileReader(final String filename)
    throws FileNotFoundException
    {
        super();

        // A null name is rejected here, before any FileProfile is created.
        if (filename == null) {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }

        source = new FileProfile(filename);
    }

    /**
     * Return "FilenameProfileReader".
     */
    public String getType()
    {
        return "FilenameProfileReader";
    }
}
