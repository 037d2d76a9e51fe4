/*
 * Gathers byte buffers and an entropy estimate from a source that runs on its own thread, then
 * mixes them into a message digest when the collector asks. Every access locks the list, because
 * the source thread may still be adding buffers while feedDigest reads them after a join timeout.
 */
package com.solrator.toolkit.security.crypto.random;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * Internal class.  Base class used to provide a consistent way to check for entropy sources.
 */

abstract class EntropySource implements Runnable
{
    private ArrayList buffers = new ArrayList();

    private int totalLength;

    void addBytes(byte[] bytes, int entropy)
    {
        synchronized(buffers)
	{
	    buffers.add(bytes);
	    // Only addBytes raises the estimate; strings are mixed in but count as zero bits.
	    totalLength += entropy;
        }
    }

    void addString(String string)
    {
	synchronized(buffers)
	{
	    if(string!=null)
		buffers.add(string.getBytes());
        }
    }

    int feedDigest(MessageDigest digest)
    {
	synchronized(buffers)
	{
            Iterator buffersIterator = buffers.iterator();
            while(buffersIterator.hasNext())
    	    {
	    	Object buffer = buffersIterator.next();
		if(buffer==null)
        	    continue;
		try
	    	{
			SeedGenerator.addBytes(digest, (byte[])buffer);
	    	}
	    	catch(ClassCastException cce)
	    	{
		  	SeedGenerator.addObject(digest, buffer);
    	    	}
        }
	return totalLength;
    }
}
}
