package com.solrator.toolkit.credentials;

import java.io.InputStream;

public final class StreamProfileReader extends CredentialReader
{

    public String getType() {
        return "StreamProfileReader";
    }

    /**
     * Creates a reader for a profile read from the given stream.
     *
     * @param inputStream profile stream
     *
     */
    public StreamProfileReader(InputStream inputStream) {

        // A null stream is rejected here rather than when the profile is later read.
        if (inputStream == null) {
            throw new IllegalArgumentException("'inputStream' cannot be null");
        }

        this.store = new EpfCredentials(inputStream);
    }
   

}
