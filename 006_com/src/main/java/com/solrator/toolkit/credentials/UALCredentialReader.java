package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import iaik.utils.Base64Exception;

import java.io.IOException;
import java.io.InputStream;

/**
 *  This is the credential reader implementation for the UAL credential
 *  system.
 *
 */

public final class UALCredentialReader extends CredentialReader {
    /**
     * Constructs a UAL credential reader from a profile stream and a
     * second stream with the unlock data.
     * 
     * @param inputStream the stream holding the Entrust profile
     * @param inputStream2 the stream holding the unlock data
     */
    public UALCredentialReader(
          InputStream inputStream,
          InputStream inputStream2)
          throws Base64Exception, UserFatalException, IOException
    {
        credentialSource = new UALCredentialSource(new StreamProfileReader(inputStream), inputStream2, null);
    } // end constructor
    
    public UALCredentialReader( InputStream inputStream,
                                      InputStream inputStream2,
                                      String userCert )
                                      throws Base64Exception,
                                             UserFatalException,
                                             IOException
    {
        // Same as above, but with an explicit user certificate string passed through unchanged.
        credentialSource = new UALCredentialSource(new StreamProfileReader(inputStream),
                                   inputStream2,
                                   userCert);
    } // end constructor
    
    public UALCredentialReader( CredentialReader credentialReader,
                                      InputStream inputStream )
                                      throws Base64Exception,
                                             UserFatalException,
                                             IOException
    {
        // Accepts any existing reader as the profile source. The user certificate is passed as
        // null.
        credentialSource = new UALCredentialSource(credentialReader,
                                   inputStream,
                                   null);
    } // end constructor
    
    public UALCredentialReader( CredentialReader credentialReader,
                                      InputStream inputStream,
                                      String userCert )
                                      throws Base64Exception,
                                             UserFatalException,
                                             IOException
    {
        // Combines any reader with the unlock stream and a user certificate. Nothing here is
        // null-checked, so those checks are left to UALCredentialSource.
        credentialSource = new UALCredentialSource( credentialReader,
                                   inputStream,
                                   userCert);
    } // end constructor


    
    /**
     * Returns the name of this class.
     * 
     * @return the name of this class.
     */
    public String getType()
    {
        return("UALCredentialReader");
    } // end method getType
    
} // end class UALCredentialReader
