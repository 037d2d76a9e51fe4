package com.solrator.toolkit.archive;

/**
 * An extension of the <code>ByteArrayOutputStream</code> class which makes the
 * <code>buf</code> member of <code>ByteArrayOutputStream</code> accessible.
 * 
 * @see java.io.ByteArrayOutputStream
 */
class MemoryOutputStream
        extends java.io.ByteArrayOutputStream {

    /**
     * Creates a <code>MemoryOutputStream</code> with the specified
     * initial buffer size.
     *
     * @param size an <code>int</code> specifying
     *             the initial in memory size of the output stream.
     */
    MemoryOutputStream(
            final FileBackedOutputStream owner,
            final int size) {
        super(size);
        _owner = owner;
    }

    /**
     * Returns the contents of this output stream as an in memory
     * buffer.
     *
     * @return a <code>byte</code> buffer holding
     *         output data written to the stream.
     */
    byte[] getBuffer() {
        // Returns the live internal array, not a copy, and only the first size() bytes are valid.
        // The owner sizes the array to its whole memory limit and never writes past it, so the
        // array is not reallocated.
        return buf;
    }

    /**
     * A reference to the file backed output stream which holds
     * the current instance of this class.
     */
    private final FileBackedOutputStream _owner;

} // MemoryOutputStream
