/*
 * Privileged action that opens the given file for reading and returns the stream, or returns null
 * when the file is missing or unreadable, for a caller to run through
 * AccessController.doPrivileged.
 */
package com.solrator.toolkit.security.crypto.random;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivilegedExceptionAction;

class RandomFileOpener implements PrivilegedExceptionAction
{
    RandomFileOpener( DeviceEntropySource owningBuffer, File f ) throws FileNotFoundException
    {
	this.owner = owningBuffer;
	this.file = f;
    }

    public Object run() throws Exception
    {
	if( file.exists() && file.canRead() )
	{
	    return new FileInputStream(file);	
	}
	return null;
    }

    private final File file;
    private final DeviceEntropySource owner;
}
