package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import iaik.utils.Base64Exception;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CredentialReader that reads credentials through a profile reader and UAL
 * data.
 */
public final class UALCredentialReader extends CredentialReader
{
    /**
     * Constructs a UALCredentialReader.
     * 
     * @param is
     *            The input stream for reading the profile.
     * @param uis
     *            The input stream for reading the UAL data.
     * @exception UserFatalException
     *                is thrown if an error occurs.
     * @exception iaik.utils.Base64Exception
     *                is thrown if the UAL data cannot be decoded.
     * @exception java.io.IOException
     *                is thrown if an I/O error occurs.
     */
    public UALCredentialReader(InputStream is, InputStream uis)
            throws Base64Exception, UserFatalException, IOException
    {
        // The profile stream is wrapped in a StreamProfileReader, so a null profile stream is
        // rejected with IllegalArgumentException before UALCredentialSource sees the UAL stream.
        this.verifier = new UalCredentialReader(new StreamProfileReader(is), uis, null);
    } // UALCredentialReader.

    /**
     * Constructs a UALCredentialReader.
     * 
     * @param is
     *            The input stream for reading the profile.
     * @param uis
     *            The input stream for reading the UAL data.
     * @param password
     *            A password passed with the UAL data; may be null.
     * @exception UserFatalException
     *                is thrown if an error occurs.
     * @exception iaik.utils.Base64Exception
     *                is thrown if the UAL data cannot be decoded.
     * @exception java.io.IOException
     *                is thrown if an I/O error occurs.
     */
    public UALCredentialReader(InputStream is, InputStream uis,
            String password) throws Base64Exception,
            UserFatalException, IOException
    {
        // Same as the two-argument form, but with a password passed along with the UAL data; the
        // two-argument forms pass null.
        this.verifier = new UalCredentialReader(new StreamProfileReader(is), uis, password);
    } // UALCredentialReader.

    /**
     * Constructs a UALCredentialReader.
     * 
     * @param source
     *            The credential reader of the user's profile.
     * @param uis
     *            The input stream for reading the UAL data.
     * @exception UserFatalException
     *                is thrown if an error occurs.
     * @exception iaik.utils.Base64Exception
     *                is thrown if the UAL data cannot be decoded.
     * @exception java.io.IOException
     *                is thrown if an I/O error occurs.
     */
    public UALCredentialReader(CredentialReader source, InputStream uis)
            throws Base64Exception, UserFatalException, IOException
    {
        // Any CredentialReader can supply the profile. It is handed over as is, and
        // UALCredentialSource reads the UAL stream.
        this.verifier = new UalCredentialReader(source, uis, null);
    } // UALCredentialReader.

    /**
     * Constructs a UALCredentialReader.
     * 
     * @param source
     *            The credential reader of the user's profile.
     * @param uis
     *            The input stream for reading the UAL data.
     * @param password
     *            A password passed with the UAL data; may be null.
     * @exception UserFatalException
     *                is thrown if an error occurs.
     * @exception iaik.utils.Base64Exception
     *                is thrown if the UAL data cannot be decoded.
     * @exception java.io.IOException
     *                is thrown if an I/O error occurs.
     */
    public UALCredentialReader(CredentialReader source, InputStream uis,
            String password) throws Base64Exception, UserFatalException,
            IOException
    {
        this.verifier = new UalCredentialReader(source, uis, password);
    } // UALCredentialReader.

    @Override
    public String getType()
    {
        return "UALCredentialReader";
    } // getType.

} // UALCredentialReader.

// class UALCredentialReader.
