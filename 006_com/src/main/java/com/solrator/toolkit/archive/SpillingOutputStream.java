/*
 * Collects written bytes in an in-memory buffer up to a fixed size, then continues into a chain of
 * temporary files, each capped at a size limit. The constructor validates the limits and makes the
 * memory buffer the current target. Every write counts down one shared remaining-space counter,
 * and when it reaches zero rollToTempFile closes the current target and opens a new file.
 * Afterwards toInputStream gives the memory part, tempFileIterator gives the spilled files in
 * creation order, and getBytesWritten gives the total.
 */
package com.solrator.toolkit.archive;

import iaik.utils.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class SpillingOutputStream extends OutputStream
{

    public static final int BUFFER_SIZE = 8192;
    private MemoryOutputStream memoryBuffer;
    private String filePrefix;
    private String fileSuffix;
    private java.io.File tempDirectory;
    private long fileSizeLimit;
    private java.util.List tempFiles;
    /**
     * Space left in the current target: first the memory buffer, then each temp file in turn.
     */
    private long memoryRemaining;
    private OutputStream currentStream;
    private long bytesWritten;

    SpillingOutputStream(int memorySpaceInMB, int fileSizeLimitInMB, File tempDir, String filePrefix, String fileSuffix)
    {
        // 2047 MB is the largest value whose byte count fits in an int: 2047 << 20 =
        // 2,146,435,072, while 2048 << 20 would overflow.
        if(memorySpaceInMB > 2047)
            throw new IllegalArgumentException("Memory storage size is too large; maximum addressable memory size exceeded");
        if(memorySpaceInMB < 0)
            memorySpaceInMB = 0;
        if(fileSizeLimitInMB < 1)
            throw new IllegalArgumentException("The size limit of the temporary storage files must be at least 1 MB");
        fileSizeLimit = fileSizeLimitInMB;
        // The shift runs after widening to long, so the result stays exact; e.g. 4096 MB gives
        // 4,294,967,296 bytes.
        fileSizeLimit <<= 20;
        if(tempDir != null)
        {
            if(!tempDir.isDirectory())
                throw new IllegalArgumentException((new StringBuffer()).append("The directory where temporary storage files will be written  '").append(tempDir.getAbsolutePath()).append("' must represent a directory that exists on the system").toString());
            if(Util.doCheckWritePermission() && (!tempDir.canRead() || !tempDir.canWrite()))
                throw new IllegalArgumentException((new StringBuffer()).append("The directory where temporary storage files will be written  '").append(tempDir.getAbsolutePath()).append("' must permit read and write operations").toString());
            tempDirectory = tempDir;
        }
        if(filePrefix == null)
            throw new IllegalArgumentException("The storage file prefix cannot be null");
        if(filePrefix.length() < 3)
            throw new IllegalArgumentException("The storage file prefix must be at lease three characters long");
        this.filePrefix = filePrefix;
        this.fileSuffix = fileSuffix;
        tempFiles = new LinkedList();
        int memorySpaceInBytes = memorySpaceInMB << 20;
        memoryBuffer = new MemoryOutputStream(this, memorySpaceInBytes);
        currentStream = memoryBuffer;
        // With 0 MB of memory, the first write finds no space left and goes straight to a temp
        // file.
        memoryRemaining = memorySpaceInBytes;
    }

    public void write(int b) throws IOException
    {
        if(currentStream == null)
            throw new IOException("This output stream is closed; it cannot perform output operations");
        // Rolling happens only when a write finds zero space, so a target filled exactly gets no
        // empty successor until more data arrives.
        if(memoryRemaining == 0L)
            rollToTempFile();
        currentStream.write(b);
        bytesWritten++;
        memoryRemaining--;
    }

    public void write(byte b[]) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte data[], int offset, int numBytes) throws IOException
    {
        if(currentStream == null)
            throw new IOException("This output stream is closed; it cannot perform output operations");
        if(memoryRemaining == 0L)
            rollToTempFile();
        if(numBytes <= memoryRemaining)
        {
            currentStream.write(data, offset, numBytes);
            bytesWritten += numBytes;
            memoryRemaining -= numBytes;
        } else
        {
            // Fills the current target to its limit, then recurses with the rest. E.g. with
            // 1,048,576 bytes left and 1,500,000 to write, 1,048,576 go to memory and 451,424 to a
            // new file. The int cast holds because this branch runs only when memoryRemaining is
            // below numBytes.
            currentStream.write(data, offset, (int)memoryRemaining);
            bytesWritten += memoryRemaining;
            offset = (int)((long)offset + memoryRemaining);
            numBytes = (int)((long)numBytes - memoryRemaining);
            memoryRemaining = 0L;
            write(data, offset, numBytes);
        }
    }

    public void flush()
            throws IOException
    {
        if(currentStream != null)
            currentStream.flush();
    }

    public void close()
            throws IOException
    {
        if(currentStream == null)
            return;
        // Closing the memory buffer has no effect, so its contents stay readable through
        // toInputStream; closing a file target flushes its buffered bytes.
        currentStream.close();
        currentStream = null;
    }

    ByteArrayInputStream toInputStream()
    {
        // Only the in-memory part is returned; bytes spilled to files are reached through
        // tempFileIterator.
        return new ByteArrayInputStream(memoryBuffer.getBuffer(), 0, memoryBuffer.size());
    }

    java.util.Iterator tempFileIterator()
    {
        return tempFiles.iterator();
    }

    long getBytesWritten()
    {
        return bytesWritten;
    }

    private void rollToTempFile() throws IOException
    {
        try
        {
            currentStream.close();
        }
        catch(IOException e)
        {
            throw new IOException((new StringBuffer()).append("Unable to close the internal output stream currently being written to: ").append(e.toString()).toString());
        }
        // If file creation below fails, currentStream stays null and later writes report the
        // stream as closed.
        currentStream = null;
        java.io.File newFile = null;
        try
        {
            // A null directory makes createTempFile use the system default temp directory, and a
            // null suffix yields ".tmp".
            newFile = java.io.File.createTempFile(filePrefix, fileSuffix, tempDirectory);
            newFile.deleteOnExit();
            currentStream = new BufferedOutputStream(new FileOutputStream(newFile), BUFFER_SIZE);
        }
        catch(IOException e)
        {
            throw new IOException((new StringBuffer()).append("Unable to create temporary storage file: ").append(e.toString()).toString());
        }
        memoryRemaining = fileSizeLimit;
        tempFiles.add(newFile);
    }



}
