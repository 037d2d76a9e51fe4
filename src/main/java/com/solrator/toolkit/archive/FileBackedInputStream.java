package com.solrator.toolkit.archive;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads data from a storage space managed by an instance of <code>
 * {@link com.solrator.toolkit.archive.FileBackedOutputStream}</code>.
 */
class FileBackedInputStream
        extends java.io.InputStream {

    /**
     * Constructs a new file backed input stream which reads data from
     * the specified output stream.
     *
     * @param outgoing a <code>FileBackedOutputStream</code> which provides
     *                 access to the underlying data store used by
     *                 <code>this</code> stream.
     */
    FileBackedInputStream(final FileBackedOutputStream outgoing) {

        // Data is read from the memory portion first, then from each temporary file in creation
        // order. The file iterator is taken now, so the output stream must not create further
        // files afterwards; LinkedList iterators fail on the next step after such a change.
        if (outgoing == null) {
            throw new IllegalArgumentException("A file backed output " +
                    "stream must be supplied when creating a file backed " +
                    "input stream");
        } else {
            // Create properties for the backing store to be used
            this.files = outgoing.getFileIterator();
            this.currentStream = outgoing.getMemoryInputStream();
        }
        return;
    }

    /**
     * Release the current file and advance to the next.
     */
    private void advance()
            throws java.io.IOException {
        try
        {
            // Close the file noted as "current"
            this.currentStream.close();
        } catch (final java.io.IOException ex) {
            throw new java.io.IOException("Unable to close the internal " +
                    "input stream currently being read from: "
                    + ex.toString());
        }
        this.currentStream = null;
        // Each file is deleted once fully read, so its data cannot be read twice. A second reader
        // over the same output finds the file gone.
        if (this.currentFile != null) {
            if (!this.currentFile.delete()) {
                throw new java.io.IOException(
                        "Unable to delete temporary storage file '" +
                                this.currentFile.getAbsolutePath() + "' " +
                                "following data extraction");
            }
        }
        this.currentFile = null;
        // With no further file, currentStream stays null and later reads return -1.
        if (this.files.hasNext()) {
            this.currentFile = (File) this.files.next();
            try {
                this.currentStream =
                        new java.io.BufferedInputStream(
                                new java.io.FileInputStream(this.currentFile), BUFFER_SIZE);
            } catch (final java.io.FileNotFoundException ex) {
                throw new java.io.FileNotFoundException("Unable to read from " +
                        "temporary storage file '" +
                        this.currentFile.getAbsolutePath() + "'; data may have " +
                        "already been extracted from the file backed output " +
                        "stream: " + ex.toString());
            }
        }
    } // advance

    /**
     * Closes <code>this</code> input stream and releases any system
     * resources associated with the sream.
     *
     * @throws IOException if an error occurred whilst
     *                     closing the internal streams.
     */
    public void close()
            throws java.io.IOException {
        // Close the internal stream
        if (this.currentStream != null) {
            this.currentStream.close();
        }
        // Null ourselves so we'll know we are closed
        this.currentStream = null;
        // Closing deletes the current file and every unread file, so unread data is lost. A failed
        // delete stops with an IOException and leaves the remaining files on disk.
        if (this.currentFile != null) {
            if (!this.currentFile.delete()) {
                throw new java.io.IOException(
                        "Unable to delete temporary storage file '" +
                                this.currentFile.getAbsolutePath() + "' " +
                                "following data extraction");
            }
        }
        this.currentFile = null;
        // Release all subsequent files as well.
        while (this.files.hasNext()) {
            final java.io.File file = (java.io.File) files.next();
            if (!file.delete()) {
                throw new java.io.IOException(
                        "Unable to delete temporary storage file '" +
                                file.getAbsolutePath() + "' " +
                                "following data extraction");
            }
        }
        return;
    } // close

    /**
     * Reads up to <code>length</code> bytes from <code>this</code> input
     * stream into the supplied byte array.
     *
     * @param buffer the array receiving the data.
     * @param offset index within <code>buffer</code> at which
     *               to begin writing data.
     * @param length the number of bytes to write into
     *               <code>buffer</code>.
     *
     * @throws IOException if an error occurs whilst reading
     *                     from the input stream.
     */
    public int read(final byte[] buffer,final int offset,final int length)
            throws java.io.IOException {
        if (this.currentStream == null) {
            return -1;
        } else {
            // Read the required amount from the stream.
            int returnValue = this.currentStream.read(buffer, offset, length);
            // An exhausted store, including an empty file, moves on to the next file and the read
            // is retried there. After the last store, the stream closes itself, deleting its
            // files, and returns -1.
            if (returnValue == -1) {
                // The current stream has been exhausted. First we test to see 
                // if there is another one to be used.
                if (this.files.hasNext()) {
                    // Switch to the next file in the sequence
                    advance();
                    // Continue reading
                    returnValue = read(buffer, offset, length);
                }
                else {
                    // Close ourselves
                    close();
                }
            }
            return returnValue;
        }
    } // read

    /**
     * Reads up to <code>buffer.length</code> bytes from <code>this</code>
     * input stream into the supplied byte array.
     *
     * @param buffer the array receiving the data.
     *
     * @throws IOException if an error occurs whilst reading
     *                     from the input stream.
     */
    public int read(final byte[] buffer) throws java.io.IOException {
        return read(buffer, 0, buffer.length);
    } // read

    /**
     * Reads and returns a sinlge byte from the input stream.
     *
     * @return an <code>int</code> representing the next byte of data
     *         from the input stream.
     *
     * @throws IOException if an error occurs whilst
     *                     attempting to read data from the input stream.
     */
    public int read() throws java.io.IOException {
        if (this.currentStream == null) {
            return -1;
        } else {
            // Read and return a single byte from the current input stream
            int returnValue = this.currentStream.read();
            // End-of-store handling matches the array read, one byte at a time.
            if (returnValue == -1) {
                // There is still data to be read since this is not the last
                // stream
                if (this.files.hasNext()) {
                    // Switch to the next file in the sequence
                    advance();
                    // Continue reading from the next file in the sequence
                    returnValue = read();
                } else {
                    // Close ourselves
                    close();
                }
            }
            return returnValue;
        }
    } // read

    /**
     * An iterator over the temporary files which
     * have been created thus far by the output stream.
     */
    private Iterator files;

    /**
     * The <code>File</code> which is currently being used to construct
     * the backing stream for <code>this</code>; <code>null</code> initially.
     */
    private File currentFile;

    /**
     * The stream which is used to read from the current backing source,
     * whether this is a byte stream or a <code>File</code>.
     */
    private java.io.InputStream currentStream;

    /** The default size for internal memory. */
    private static final int BUFFER_SIZE = 8192;

} // end class FileBackedInputStream
