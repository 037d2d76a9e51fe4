package com.solrator.toolkit.security.crypto.random;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Utility class for privileged access to the file system.
 */
class TempFileOpener implements PrivilegedExceptionAction {
	
	/**
	 * The collector that receives the created temporary file.
	 */
	final FileTimingEntropyCollector collector;
	
	/**
	 * Construct a new opener that creates a temporary file for the collector.
	 * @param collector the collector that receives the created temporary file
	 * @throws IOException <b>ignored</b> -- required for declared
	 * exceptions in signature for Java API
	 */
	TempFileOpener( FileTimingEntropyCollector collector )
	throws IOException {
		this.collector = collector;
	}

	/**
	 * Create the temporary file, trying successive names until one
	 * does not already exist, and returning a {@link FileOutputStream}
	 * that can be written to.
	 * @return a {@link FileOutputStream} for the open temporary file
	 * @throws IOException if the temporary file cannot be opened
	 */
	public FileOutputStream openTempFile() throws IOException {

		String tempDir = System.getProperty("java.io.tmpdir");
		// A separator is added only when the temp directory path does not already end in one, so
		// names never get a doubled separator.
		if (  !( tempDir.endsWith("/") || tempDir.endsWith("\\") ) )
		{
			tempDir += System.getProperty("file.separator");
		}
		long suffix = System.nanoTime();
		// The mask keeps the starting suffix between 0 and 0xEFFFF (983039), varying with the
		// clock so separate callers seldom start on the same name.
		suffix = suffix & 0x000EFFFF;
		// The chosen file is recorded on the collector, so the collector holds the path behind the
		// returned stream.
		collector.tempFile = new File(tempDir + "jt" + suffix + ".tmp"); 

		// createNewFile creates atomically and returns false if the name exists, so the suffix is
		// stepped until a fresh name is won. An unwritable directory throws IOException instead.
		while ( !collector.tempFile.createNewFile() ) {
			suffix += 1;
			collector.tempFile = new File(tempDir + "jt" + suffix + ".tmp");			
		}

		// The stream is returned open; the caller owns it and must close it.
		return new FileOutputStream( collector.tempFile );
	}

	/**
	 * Get the {@link FileOutputStream} that can be written to -- implementation
	 * of the {@link PrivilegedExceptionAction#run()} method.
	 * @return a {@link FileOutputStream} for the open temporary file
	 * @throws Exception if the temporary file cannot be created or opened
	 */
	public Object run() throws Exception {
		return openTempFile();
	}

}
