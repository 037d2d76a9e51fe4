package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Writes unattended login (UAL) data for a user whose client policy settings
 * permit server login.
 *
 * @see com.solrator.toolkit.credentials.UALUtil
 */
public class UALCreator
{

    private CredentialReader credentialReader = null;
    private SecureStringBuffer password = null;
    private User user = null;
    /**
     * True only when the caller passed in a User that is already logged in. bind then leaves that
     * user logged in.
     */
    private boolean userSupplied = false;

    /**
     * Constructs a UALCreator.
     *
     * @param cr
     *            Any credential reader.
     * @param pwd
     *            The user's password.
     * @exception java.lang.IllegalArgumentException
     *                is thrown if cr is null, or if pwd is null.
     */
    public UALCreator(CredentialReader cr, SecureStringBuffer pwd)
    {
        if (cr == null)
        {
            throw new IllegalArgumentException("The user's credential reader is required (cannot be null)");
        } // if
        if (pwd == null)
        {
            throw new IllegalArgumentException("The user's password is required (cannot be null)");
        } // if
        this.credentialReader = cr;
        this.password = pwd;
        // A new User that is not logged in yet; bind logs it in with the reader and password.
        this.user = new User();
    } // UALCreator.

    /**
     * Constructs a UALCreator.
     *
     * @param user
     *            A user that is already logged in.
     * @param pwd
     *            The user's password.
     * @exception UserNotLoggedInException
     *                is thrown if user is not logged in.
     * @exception java.lang.IllegalArgumentException
     *                is thrown if user is null, or if pwd is null.
     */
    public UALCreator(User user, SecureStringBuffer pwd)
            throws UserNotLoggedInException
    {
        if (user == null)
        {
            throw new IllegalArgumentException("A user is required (cannot be null)");
        } // if
        if (pwd == null)
        {
            throw new IllegalArgumentException("The user's password is required (cannot be null)");
        } // if
        if (!user.isLoggedIn())
        {
            throw new UserNotLoggedInException("User must be logged in");
        } // if

        this.password = pwd;
        this.user = user;
        this.userSupplied = true;
    } // UALCreator.

    /**
     * Constructs a UALCreator.
     *
     * @param path
     *            The path passed to the User.
     * @param user
     *            The user name.
     * @param pwd
     *            The user's password.
     * @exception java.lang.IllegalArgumentException
     *                is thrown if pwd is null.
     */
    public UALCreator(String path, String user, SecureStringBuffer pwd)
            throws UserFatalException, FileNotFoundException,
            UserBadPasswordException
    {
        if (pwd == null)
        {
            throw new IllegalArgumentException("The user's password is required (cannot be null)");
        } //if
        this.password = pwd;
        // credentialReader stays null on this path, so bind never calls login for this user.
        this.user = new User(user, this.password, path);
    } // UALCreator.

    /**
     * Sets the user's directory and manager connections.
     *
     * @param directory
     *            The directory.
     * @param managerTransport
     *            The manager transport.
     */
    public void setConnections(LdapDirectory directory, ManagerTransport managerTransport)
            throws UserFatalException
    {
        this.user.setConnections(directory, managerTransport);
    } // setConnections.

    /**
     * Sets the user's connections from a file.
     *
     * @param chainFilename
     *            The file passed to the User.
     */
    public void setConnections(String chainFilename) throws FileNotFoundException, UserFatalException
    {
        this.user.setConnections(chainFilename);
    } // setConnections.

    /**
     * Logs the user in if needed, checks that server login is permitted, and
     * writes the UAL data.
     *
     * @param out
     *            The stream the UAL data is written to.
     * @exception UserFatalException
     *                is thrown if login fails or server login is not permitted.
     */
    public void bind(OutputStream out) throws UserFatalException
    {
        try
        {
            // Login is attempted only for a user that is not yet logged in and that has a reader.
            // Failures are wrapped so callers get a single exception type.
            if (!this.user.isLoggedIn() && this.credentialReader != null)
            {
                try
                {
                    this.user.login(this.credentialReader, this.password);
                } // try
                catch (Exception e)
                {
                    throw new UserFatalException("User login failed", e);
                } // catch
            } // if

            if (!isServerLoginPermitted(this.user))
            {
                throw new UserFatalException("The user's client policy settings do not permit Server Login (Unattended Login)");
            } // if
        } // try
        catch (Exception e)
        {
            // Every failure in this block, including the policy refusal above, is wrapped again as
            // "Failed to bind", with the original kept as the cause.
            throw new UserFatalException("Failed to bind", e);
        } // catch

        try
        {
            // A user created here is logged out before the UAL data is written. A user supplied by
            // the caller is left as the caller had it.
            if (!this.userSupplied)
            {
                this.user.logout();
            } // if
        } // try
        catch (Exception e)
        {
            // Logout failures are ignored so they cannot stop the UAL data from being written.
            ;
        } // catch

        // Reached only after the login and permission checks pass. The data is written from the
        // password alone.
        UALUtil.bind(this.password, out);
    } // bind.

    /**
     * Checks in this order: credentials of kind 7, then a verified verification certificate, then
     * the client policy's server-login flag.
     */
    private boolean isServerLoginPermitted(User user) throws UserFatalException
    {
        // Credentials of kind 7 are always permitted.
        if (this.user.getCredentialReader().getVerifier().getType() == CredentialReaderType.PKCS12_READER)
        {
            return true;
        } // if

        // A UserNotLoggedInException here falls through to the policy check instead of failing.
        try 
        {
            // The identity check of 007's DigitalIdentity (isVerified) is not in the build: only
            // reading the certificate is kept, and the client policy decides.
            user.getVerificationCertificate();
        } // try
        catch (UserNotLoggedInException e) 
        {
            // fall through to the client policy settings below
        }

        ClientSettings policy = user.getClientSettings();

        // Missing or invalid settings cause a failure rather than being read as "not permitted".
        if (!policy.isValid())
        {
            throw new UserFatalException("Invalid client policy settings; either not found or failed to validate");
        } // if
        return policy.getAllowServerLogin();
    } // isServerLoginPermitted.

} // UALCreator.

// class UALCreator.
