package com.solrator.toolkit.archive;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A wrapper output stream which first stores data in memory
 * but which uses the disk file system to store data once the size limit is
 * exceeded.
 */
class FileBackedOutputStream
        extends java.io.OutputStream {

    /**
     * Cosntructor wich intializes the storage algorithm.
     *
     * @param memoryLimit The maximum size in megabytes of the in memory
     *                    portion of the storage.
     * @param fileStorageLimit The size in megabytes of each temporary
     *                         storage file on disk.
     * @param directory used by the disk file storage;
     *                  <code>null</code> if the default temporary file
     *                  storage directory should be used.
     * @param filePrefix the prefix used during file creation on disk.
     * @param fileSuffix an arbitrary suffix to be included in temporary
     *                   file names on disk.
     */
    FileBackedOutputStream(int memoryLimit,
            final int fileStorageLimit,
            final File directory, final String filePrefix, final String fileSuffix) {

        // Limits are megabytes shifted left by 20 bits. 2047 << 20 is 2,146,435,072 and still fits
        // an int, while 2048 << 20 would overflow to a negative size.
        if (memoryLimit > 2047) {
            // The largest possible array that can be addressed in memory is
            // nominally an array of bytes whose size cannot exceed the largest
            // number that can be represented with a signed integer.
            throw new IllegalArgumentException(
                    "Memory storage size is too large; maximum addressable " +
                            "memory size exceeded");
        }
        if (memoryLimit < 0) {
            // We do not threat negative values as an error condition;
            // instead we set the limit to zero, thereby forcing the storage
            // to write to the disk file system from the outset.
            memoryLimit = 0;
        }
        // The cast to long happens before shifting so large file limits do not overflow; for
        // example, 4096 gives 4,294,967,296 bytes.
        if (fileStorageLimit < 1) {
            // Treat any illogical values as an error condition
            throw new IllegalArgumentException(
                    "The size limit of the temporary storage files must be " +
                            "at least 1 MB");
        } else {
            // Convert the size of each storage file from megabytes to bytes
            this._threshold = (long) fileStorageLimit << 20;
        }
        if (directory != null) {
            if (!directory.isDirectory()) {
                throw new IllegalArgumentException("The directory where " +
                        "temporary storage files will be written  '" +
                        directory.getAbsolutePath() +
                        "' must represent a directory that exists on the system");
            } else if (!directory.canRead() || !directory.canWrite()) {
                throw new IllegalArgumentException("The directory where " +
                        "temporary storage files will be written  '" +
                        directory.getAbsolutePath() + "' " +
                        "must permit read and write operations");
            } else {
                this._directory = directory;
            }
        } // end if
        // File.createTempFile rejects prefixes shorter than three characters. Checking here fails
        // at construction instead of at the first switch to disk.
        if (filePrefix == null) {
            // The prefix must otherwise be at least three characters long
            throw new IllegalArgumentException("The storage file prefix " +
                    "cannot be null");
        }
        if (filePrefix.length() < 3) {
            throw new IllegalArgumentException("The storage file prefix " +
                    "must be at lease three characters long");
        } else {
            this._prefix = filePrefix;
        }
        // A null suffix is passed on to createTempFile, which then uses ".tmp".
        this._suffix = fileSuffix;
        // Maintain the storage files as a simple list.
        this._files = new LinkedList();
        // Now we create an output stream which stores everything in memory
        // from the outset
        final int amountOfMemory = memoryLimit << 20;
        // ByteArrayOutputStream allocates its whole buffer at once, so the full memory limit is
        // reserved here; a limit of 64 gives a 67,108,864 byte array. With a limit of 0, the first
        // write goes straight to a file.
        this._memoryStream = new MemoryOutputStream(this, amountOfMemory);
        this._currentStream = this._memoryStream;
        this._remaining = amountOfMemory;
        return;
    }

    /**
     * Re-links <code>this</code> to write recorded data to a temporary file
     * on disk instead of the memory buffer.
     *
     * @throws IOException if an error occurs creating the
     *                     file to be backed by <code>this</code>.
     */
    private void switchToFile()
            throws java.io.IOException {
        // Test for the switching has already been done prior to the call
        try
        {
            // Close the current stream
            this._currentStream.close();
        } catch (final java.io.IOException ex) {
            throw new java.io.IOException("Unable to close the internal " +
                    "output stream currently being written to: " + ex.toString());
        }
        // Now we disconnect from the current stream
        this._currentStream = null;
        // Now we create a fresh disk file to buffer the data
        java.io.File temporaryFile = null;
        // Closing a ByteArrayOutputStream has no effect, so in-memory data stays readable. Closing
        // a previous file stream flushes its buffered bytes before the next file is opened. If
        // creation fails, _currentStream stays null and later writes report the stream as closed.
        try {
            // A null _directory makes createTempFile use the default temporary directory.
            temporaryFile = File.createTempFile(
                    _prefix,
                    _suffix,
                    _directory);
            // We always set temporary files to be deleted upon the termination
            // of the virtual machine.
            temporaryFile.deleteOnExit();
            this._currentStream = new java.io.BufferedOutputStream(
                    new java.io.FileOutputStream(temporaryFile), BUFFER_SIZE);
        } catch (final java.io.IOException ex) {
            throw new java.io.IOException("Unable to create temporary storage " +
                    "file: " + ex.toString());
        }
        // Uppdate bouoking data
        this._remaining = _threshold;
        // Each new file gets the full per-file limit. Files are listed in creation order, which is
        // the order the reader replays them.
        this._files.add(temporaryFile);
    }

    /**
     * Get the number of bytes contained in the file backed output stream
     * as written by last user call to one of the <code>write()</code>
     * methods.
     *
     * @return a <code>long</code> representing the number
     *         of bytes in the output stream.
     */
    long getByteCount() {
        return _byteCount;
    }

    /**
     * @return an <code>Iterator</code> of the temporary files created
     *         thus far by <code>this</code>.
     */
    Iterator getFileIterator() {
        return this._files.iterator();
    }

    /**
     * Returns the in memory portion of the stored byte sequence held
     * by <code>this</code> as an input stream.
     *
     * @return a <code>ByteArrayInputStream</code> the
     *         in memory portion of the stored data.
     */
    java.io.ByteArrayInputStream getMemoryInputStream() {
        // The input stream shares the memory buffer without copying and ends at the current size,
        // so bytes written to memory later are not seen.
        return new java.io.ByteArrayInputStream(
                this._memoryStream.getBuffer(),
                0,
                this._memoryStream.size());
    }

    /**
     * Closes <code>this</code> output stream and releases any system
     * resources associated with the sream.
     *
     * @throws IOException if an error occurred whilst
     *                     closing the internal stream.
     */
    public void close()
            throws java.io.IOException {
        // We close the internal stream, whether this is the in memory one
        // or one of the disk files.
        if (this._currentStream == null) {
            return;
        }
        this._currentStream.close();
        // Make sure that the user cannot reference the closed stream again.
        this._currentStream = null;
        // Temporary files are left on disk here. FileBackedInputStream deletes them as it reads
        // them or when it is closed.
        return;
    } // close

    /**
     * Forces all data held in the internal buffer of
     * the internal stream to be immediately written to the
     * output stream.
     *
     * @throws IOException if an error occurs
     *                     whilst attempting to flush.
     */
    public void flush()
            throws java.io.IOException {
        // Flush the stream currently being written to
        if (this._currentStream != null) {
            this._currentStream.flush();
        }
    }

    /**
     * Writes <code>length</code> bytes from the specified byte array,
     * starting at <code>offset</code>, to <code>this</code> output stream.
     *
     * @param b The bytes to write out to the backing store
     *          for <code>this</code> stream.
     * @param off specifies the start offset into <code>b</code>.
     * @param len specifies the number of bytes to store
     *            for <code>this</code> stream.
     *
     * @throws IOException if an error occurs whilst writing
     *                     out data to <code>this</code> stream.
     */
    public void write(final byte[] b, final int off, final int len)
            throws IOException {
        // Make sure that the backing store has been allocated
        if (this._currentStream == null) {
            throw new java.io.IOException("This output stream is closed; it cannot " +
                    "perform output operations");
        }
        // Make sure that there is storage available in the current backing store
        else if (this._remaining == 0) {
            // At this point we switch to file based buffering
            switchToFile();
        }
        // If we come in here, there is some space left in first instance in memory
        // or in the current backing file
        if (len <= this._remaining) {
            // Write out bytes from the byte array to the backing store
            this._currentStream.write(b, off, len);
            // _byteCount totals bytes across memory and all files.
            this._byteCount += len;
            this._remaining -= len;
        }
        // When the if submerges we encounter the case where the data
        // supplied to <code>this</code> cannot be written to the current
        // in memory buffer or backing file, and so storage has to be acquired
        // from the next backing file on persistent storage.
        else {
            // Since all of the data that can be stored in the current backin
            // file has been stored, we add this amount to the counter
            this._currentStream.write(b, off, (int) this._remaining);
            // In this branch _remaining is smaller than len, so the int casts below cannot
            // overflow.
            this._byteCount += this._remaining;
            // Now we update the parameters of the write operation to reflect
            // the write operation just processed
            final int newOffset = (int) (off + this._remaining);
            final int newLength = (int) (len - this._remaining);
            // Then isue the same call again to get yet another backing file
            this._remaining = 0;
            // Setting _remaining to 0 makes the recursive call open a new file, and each level
            // fills one store. For example, with a 1 MB file limit, a 2.5 MB write starting with
            // 1,048,576 bytes free lands as 1,048,576, 1,048,576 and 524,288 bytes across three
            // stores. Recursion depth grows with the number of files one call spans.
            write(b, newOffset, newLength);
        }
    }

    /**
     * Writes <code>b.length</code> bytes to the
     * backing store for <code>this</code> stream.
     *
     * @param b The bytes to write out to the backing store
     *          for <code>this</code> stream.
     *
     * @throws IOException if an error occurs whilst writing
     *                     out data to <code>this</code> stream.
     */
    public void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Writes the specified <code>byte</code> to
     * <code>this</code> output stream.
     *
     * @param b The byte to write out.
     *
     * @throws IOException if an error occurs whilst
     *                     writing out data to <code>this</code> stream.
     */
    public void write(final int b) throws IOException {
        // Make sure that the backing store has been allocated
        if (this._currentStream == null) {
            throw new java.io.IOException("This output stream is closed; " +
                    "it cannot perform output operations");
        }
        // Make sure that there is storage available in the current backing store
        else if (this._remaining == 0) {
            // At this point we switch to backing file
            switchToFile();
        }
        // Write the byte to the backing store
        this._currentStream.write(b);
        // One byte is counted and one byte of the current store is used up, matching the array
        // write.
        this._byteCount++;
        this._remaining--;
    }

    /**
     * A list of the temporary files which have been created thus far by
     * <code>this</code>.
     */
    private List _files;

    /**
     * The stream which is used to write the current backing store,
     * whether this is a <code>MemoryOutputStream</code> or an
     * <code>OutputStream</code>.
     */
    private java.io.OutputStream _currentStream;

    /**
     * The size (in bytes) of each temporary storage file on disk.
     */
    private long _threshold;

    /**
     * The size (in bytes) of the remainder which is available to
     * hold data.
     */
    private long _remaining;

    /** The memory stream. */
    private MemoryOutputStream _memoryStream;

    /** The number of bytes which currently reside in <code>this</code>. */
    private long _byteCount;

    /** A prefix for temporary storage files created on disk. */
    private String _prefix;

    /** An optional suffix for temporary storage files created on disk. */
    private String _suffix;

    /**
     * An optional directory which denotes the location of temporary
     * storage files created on disk; if <code>null</code> then the default
     * temporary file directory is used.
     */
    private File _directory;

    /** The default size of the internal buffers. */
    public static final int BUFFER_SIZE = 8192;

} // end class FileBackedOutputStream
