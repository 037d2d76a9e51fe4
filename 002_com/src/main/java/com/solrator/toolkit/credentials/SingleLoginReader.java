package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Initializer;

import java.io.File;
import java.io.IOException;

/**
 * A CredentialReader that reads credentials for single login, based on an
 * application path, an Entrust.ini file and an optional hardware file.
 * 
 * <p>
 * This class calls the <code>Initializer</code> class in order to set the
 * security providers before the credentials are created.
 */
public final class SingleLoginReader extends CredentialReader
{
    /**
     * Constructs a new SingleLoginReader.
     * 
     * @param applicationPath
     *            The path of the application file. It cannot be null.
     * @param entrustIniFile
     *            The filename of an Entrust.ini file. It cannot be null.
     * @param etHardwareFile
     *            The filename of a hardware file. If non-null, this file is
     *            verified to be usable (i.e. exists, can be read, etc).
     */
    public SingleLoginReader(String applicationPath, String entrustIniFile,
            String etHardwareFile) throws UserFatalException
    {
        // Null checks come first so a missing argument is reported by name rather than as a
        // failure inside File.
        if (applicationPath == null)
        {
            throw new IllegalArgumentException("'applicationPath' cannot be null");
        } // if
        if (entrustIniFile == null)
        {
            throw new IllegalArgumentException("'entrustIniFile' cannot be null");
        } // if

        // Verify application file.

        try
        {
            // Any validation failure is rethrown as IllegalArgumentException prefixed with the
            // parameter name, so the caller can see which file was rejected.
            this.validateFile(applicationPath);
        } // try
        catch (Exception e)
        {
            throw new IllegalArgumentException("'applicationPath' - "
                    + e.getMessage());
        } // catch

        // Verify Entrust.ini file.

        try
        {
            this.validateFile(entrustIniFile);
        } // try
        catch (Exception e)
        {
            throw new IllegalArgumentException("'entrustIniFile' - "
                    + e.getMessage());
        } // catch

        // Verify hardware file.

        try
        {
            // The hardware file is optional; null skips the check and is passed on to the
            // credentials unchanged.
            if (etHardwareFile != null)
            {
                this.validateFile(etHardwareFile);
            } // if
        } // try
        catch (Exception e)
        {
            throw new IllegalArgumentException("'etHardwareFile' - "
                    + e.getMessage());
        } // catch

        // Providers are set before the credentials are created, as the class description requires;
        // keep this order.
        Initializer.getInstance().setProviders();
        this.source = new SingleLoginCredentials(applicationPath,
                entrustIniFile, etHardwareFile);
    } // SingleLoginReader.

    @Override
    public String getType()
    {
        return "SingleLoginReader";
    } // getType.

    /**
     * The cast holds because the constructor always sets source to a SingleLoginCredentials.
     */
    public void closePKCS11LibraryConnection() throws UserFatalException
    {
        ((SingleLoginCredentials) this.source).closeConnection();
    } // closePKCS11LibraryConnection.

    /**
     * Verify that a file exists, is a plain file and can be read.
     * 
     * @param filename
     *            The filename to verify.
     * @exception java.io.IOException
     *                is thrown if filename cannot be found; filename is not a
     *                plain file, i.e. a directory for example; or the file
     *                cannot be read.
     */
    private void validateFile(String filename) throws IOException
    {
        // Verify filename.

        File fl = new File(filename);

        // The checks run in this order so the message names the first problem: missing, then not a
        // plain file (for example a directory), then unreadable.
        if (!fl.exists())
        {
            throw new IOException("The file '" + filename
                    + "' does not exist");
        } // if
        if (!fl.isFile())
        {
            throw new IOException("'" + filename
                    + "' is not a file");
        } // if
        if (!fl.canRead())
        {
            throw new IOException("The file '" + filename
                    + "' cannot be read");
        } // if

    } // validateFile.

} // SingleLoginReader.

// class SingleLoginReader.
