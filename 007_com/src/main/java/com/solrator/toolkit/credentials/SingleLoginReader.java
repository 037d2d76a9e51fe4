package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Initializer;

import java.io.File;
import java.io.IOException;

/**
 * Reads credentials through a single-login session.
 */
public final class SingleLoginReader extends CredentialReader {

    /**
     * Checks that the fully qualified path name exists, is a file and can be read.
     */
    private void checkFile(String path) throws IOException {
        // The checks run in order, so the message names the first problem found: missing, not a
        // file, or unreadable.
        File file = new File(path);
        if (!file.exists()) {
            throw new IOException("The file '" + path + "' does not exist");
        }
        else if (!file.isFile()) {
            throw new IOException("'" + path + "' is not a file");
        }
        else if (!file.canRead()) {
            throw new IOException("The file '" + path + "' cannot be read");
        }
    }

    /**
     * This cast is valid because the constructor always sets a TokenCredentials store.
     */
    public void closePKCS11LibraryConnection() throws UserFatalException
    {
        ((TokenCredentials)this.store).closeToken();
    }

    public String getType() {
        return "SingleLoginReader";
    }

    /**
     * Creates a single-login reader.
     *
     * @param applicationPath  The fully qualified path name of the application file.
     * @param entrustIniFile   The fully qualified Entrust ini file name.
     * @param etHardwareFile   An optional file name; may be null.
     *
     * @exception IllegalArgumentException Invalid argument specified.
     *
     */
    public SingleLoginReader(String applicationPath, String entrustIniFile, String etHardwareFile) throws UserFatalException
    {
        if (applicationPath == null) {
            throw new IllegalArgumentException("'applicationPath' cannot be null");
        }
        if (entrustIniFile == null) {
            throw new IllegalArgumentException("'entrustIniFile' cannot be null");
        }

        // Each IOException is rewrapped as an IllegalArgumentException whose message names the
        // failing parameter.
        try {
            checkFile(applicationPath);
        }
        catch (Exception exception) {
            throw new IllegalArgumentException("'applicationPath' - " + exception.getMessage());
        }

        try {
            checkFile(entrustIniFile);
        }
        catch (Exception exception) {
            throw new IllegalArgumentException("'entrustIniFile' - " + exception.getMessage());
        }

        try {
            // The hardware file is optional and is checked only when one is given.
            if (etHardwareFile != null) {
                checkFile(etHardwareFile);
            }
        }
        catch (Exception exception) {
            throw new IllegalArgumentException("'etHardwareFile' - " + exception.getMessage());
        }

        // Provider setup and token creation happen only after every path has passed its checks.
        Initializer.getInstance().setProviders(1);
        this.store = new TokenCredentials(applicationPath, entrustIniFile, etHardwareFile);
    }

}
