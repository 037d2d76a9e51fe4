package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Initializer;

import java.io.File;
import java.io.IOException;

/**
 * <code>SingleLoginReader</code> can be used by applications to access Entrust
 * credentials through a PKCS#11 library connection, given the application
 * path, the Entrust INI file and an optional hardware file. The connection
 * can be closed with <code>closePKCS11LibraryConnection</code>.
 */
public final class SingleLoginReader extends CredentialReader {
	
	public SingleLoginReader(String applicationPath,
							 String entrustIniFile,
							 String hardwareFile)
		throws UserFatalException
	{
		// Validate constructor parameters.  Note that the <code>hardwareFile</code>
		// parameter can be null.
		if (applicationPath == null) {
			throw new IllegalArgumentException("'applicationPath' cannot be null");
		} else if (entrustIniFile == null) {
			throw new IllegalArgumentException("'entrustIniFile' cannot be null");
		}
		try {
			// Each IOException is rethrown as IllegalArgumentException, prefixed with the argument
			// name, e.g. "'entrustIniFile' - The file 'x.ini' does not exist".
			validateFile(applicationPath);
		} catch (Exception e) {
			throw new IllegalArgumentException("'applicationPath' - " + e.getMessage());
		}
		try {
			validateFile(entrustIniFile);
		} catch (Exception e) {
			throw new IllegalArgumentException("'entrustIniFile' - " + e.getMessage());
		}
		try {
			if (hardwareFile != null) {
				validateFile(hardwareFile);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("'etHardwareFile' - " + e.getMessage());
		}
	
		// Ensure the toolkit providers are installed.
		Initializer i = Initializer.getInstance();
		i.setProviders();
	
		// Initialize the delegate credential reader.
		SingleLoginReader2 delegate =
			new SingleLoginReader2(applicationPath, entrustIniFile, hardwareFile);
		// The delegate is always a SingleLoginReader2, which the cast in
		// closePKCS11LibraryConnection relies on.
		verifier = delegate;
	}
	
	public String getType() {
		return "SingleLoginReader";
	}

	/**
	 * Method to close the connection with the PKCS#11 library being used
	 * by this <code>SingleLoginReader</code> object.
	 * @throws UserFatalException Thrown by the underlying PKCS#11 library when
	 * trying to close the connection.
	 */
	public void closePKCS11LibraryConnection() throws UserFatalException {
		((SingleLoginReader2)verifier).logout();
	}

	/**
	 * Local utility method to ensure the specified filename corresponds
	 * to a valid file in the file system.
	 * @param aFilename  The full filename of the file to be validate.
	 * @throws IOException  If the specified filename does not refer
	 * to a valid, readable, file in the file system.
	 */
	private void validateFile(String aFilename) throws IOException {
		// The checks run in order: the path must exist, must be a regular file (so a directory is
		// rejected), and must be readable. The first failure wins.
		File f = new File(aFilename);
		if (!f.exists()) {
			throw new IOException("The file '" + aFilename + "' does not exist");
		}
		if (!f.isFile()) {
			throw new IOException("'" + aFilename + "' is not a file");
		}
		if (!f.canRead()) {
			throw new IOException("The file '" + aFilename + "' cannot be read");
		}
	}

}
