package com.solrator.toolkit.credentials;

import java.io.InputStream;

/**
 *  <p> A source of credentials.
 *
 */

public final class StreamProfileReader extends CredentialReader {

    /**
     *  <p> Construct a profile reader, using the specified input stream.
     *
     *  @param  inputStream  The <code>InputStream</code> to provide the profile data.
     */
    public StreamProfileReader(InputStream inputStream)
    {
        // The stream is checked here so a null fails before RoamingProfile is built.
        // UALCredentialReader inherits this check through its stream constructors.
        if(inputStream == null){
            throw new IllegalArgumentException("'inputStream' cannot be null");
        }

        credentialSource = new RoamingProfile(inputStream);

    } // end constructor


    /**
     *  <p>Returns the name of this class.
     *
     *  @return this class's simple name.
     */

    public String getType()
    {
        return "StreamProfileReader";
    } // end method getType

}
