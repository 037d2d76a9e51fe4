package com.solrator.toolkit.credentials;

import java.io.InputStream;

/**
 * A CredentialReader that reads a profile from an input stream.
 */
public final class StreamProfileReader extends CredentialReader
{
    /**
     * Constructs a StreamProfileReader.
     * 
     * @param is
     *            The input stream to read profile bytes from.
     */
    public StreamProfileReader(InputStream is)
    {
        // Rejected up front with the caller's name for the argument, instead of being passed on to
        // ProfileCredentialReader.
        if (is == null)
        {
            throw new IllegalArgumentException("'inputStream' cannot be null");
        }

        this.source = new ProfileCredentialReader(is);
    } // StreamProfileReader.

    @Override
    public String getType()
    {
        return "StreamProfileReader";
    }
} // StreamProfileReader.

// class StreamProfileReader.
