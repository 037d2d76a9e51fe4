package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Initializer;

import java.io.File;
import java.io.IOException;

/**
 * A reader of Entrust profiles based on the PKCS#11 API.
 * 
 */
public final class SingleLoginReader extends CredentialReader
{

    /**
     * Creates a new single login profile reader.
     * 
     * @param applicationPath the application path; cannot be null.
     * 
     * @param entrustIniFile the file name of the Entrust initialization file;
     * cannot be null.
     * 
     * @param etHardwareFile an optional hardware file; may be null.
     * 
     * @throws IllegalArgumentException if {@code applicationPath} is {@code null} or does not represent
     * a readable file; if {@code entrustIniFile} is {@code null} or does not represent a readable
     * file; if {@code etHardwareFile} is not null and does not represent a readable file.
     * 
     * @throws UserFatalException if the reader could not be created
     * 
     */
    public SingleLoginReader( String applicationPath, String entrustIniFile, String etHardwareFile) throws UserFatalException
    {
        // The null checks come first, so a null argument gets its own message instead of failing
        // inside File.
        if (applicationPath == null) {
            throw new IllegalArgumentException("'applicationPath' cannot be null");
        }
        if (entrustIniFile == null) {
            throw new IllegalArgumentException("'entrustIniFile' cannot be null");
        }
        
        // check application path
        try {
            // The IOException message gets the parameter name as a prefix, for example
            // "'applicationPath' - The file 'x' does not exist".
            checkFileReadable(applicationPath);
        } catch (Exception ex) {
            throw new IllegalArgumentException("'applicationPath' - " + ex.getMessage());
        }
        
        // check initFile
        try {
            checkFileReadable(entrustIniFile);
        } catch (Exception ex) {
            throw new IllegalArgumentException("'entrustIniFile' - " + ex.getMessage());
        }
        
        try {
            // The hardware file is optional and is checked only when one is given.
            if (etHardwareFile != null)
            {
              checkFileReadable(etHardwareFile);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("'etHardwareFile' - " + ex.getMessage());
        }
        
        Initializer.getInstance().setProviders(1);
        
        // The store is created only after all the given paths have passed the readability checks.
        delegate = new SingleLoginCredentialStore( applicationPath, entrustIniFile, etHardwareFile);
    }
    
    /**
     * Returns the type of this credential reader.
     * <p>The type of a credential reader is also the name of the corresponding
     * implementation class.
     * 
     * @return the type of this credential reader.
     */
    public String getType()
    {   return "SingleLoginReader";
    }

    /**
     * Closes the native PKCS#11 library connection.
     * 
     * @throws UserFatalException if the connection could not be closed properly.
     */
    public void closePKCS11LibraryConnection() throws UserFatalException
    {   
        ( (SingleLoginCredentialStore)delegate ).closePKCS11LibraryConnection();
    }          

    /**
     * Checks run in order: existence, then being a normal file, then readability. The first
     * failure decides the message.
     */
    private void checkFileReadable(String fileName) throws IOException {
        File file = new File(fileName);
        
        if (file.exists() == false) {
            throw new IOException("The file '" + fileName + "' does not exist");
        }
        if (file.isFile() == false) {
            throw new IOException("'" + fileName + "' is not a file");
        }
        if (file.canRead() == false) {
            throw new IOException("The file '" + fileName + "' cannot be read");
        }
    }
}
