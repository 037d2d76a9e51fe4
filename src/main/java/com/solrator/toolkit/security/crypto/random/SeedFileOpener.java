package com.solrator.toolkit.security.crypto.random;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivilegedExceptionAction;

/**
 * Utility class for privileged access to the file system.
 */
class SeedFileOpener implements PrivilegedExceptionAction {
	
	/**
	 * The seed reader that uses this opener.
	 */
	final FileSeedReader reader;
	
	/**
	 * The abstract name pointing to the file to be opened.
	 */
	final File file;
	
	/**
	 * Construct a new seed file opener to locate and open the file.
	 * @param reader the class that reads the file
	 * @param file the abstract name of the file, which may or may not exist
	 * @throws FileNotFoundException <b>ignored</b> -- required for declared
	 * exceptions in signature for Java API
	 */
	SeedFileOpener( FileSeedReader reader, File file )
	throws FileNotFoundException {
		// Only stores references; nothing on disk is touched until run() is called.
		this.reader = reader;
		this.file = file;
	}

	/**
	 * Attempt to open a {@link FileInputStream} on the file.
	 * @return an open {@link FileInputStream}, or <code>null</code>
	 * if the file does not exist or cannot be read
	 */
	public FileInputStream openIfReadable() throws Exception
	{
		// A missing or unreadable file yields null rather than an exception, so callers must test
		// for null. A returned stream is open and owned by the caller.
		if ( file.exists() && file.canRead() )
			return new FileInputStream ( file );
		
		return null;
	}

	/**
	 * Attempt to obtain a {@link FileInputStream}.
	 * This is the implementation of the {@link PrivilegedExceptionAction#run()}
	 * method.
	 * @return the open {@link FileInputStream}, or <code>null</code>
	 * if no such file exists or can be read
	 */
	public Object run() throws Exception
	{
		return openIfReadable();
	}

}
