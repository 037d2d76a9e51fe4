package com.solrator.toolkit.util;

import java.io.OutputStream;

/**
 * Byte sink whose old buffers are wiped on growth and on reset. SecureByteArray reads buf and
 * count directly.
 */
public class SecureByteArrayOutputStream extends OutputStream {

    /**
     * Only the bytes from 0 up to count are data. Anything beyond count is stale or zero.
     */
    protected byte[] buf;
    protected int count;

    /**
     * Constructs an object to write to an internal byte array buffer that
     * automatically grows.
     */
    public SecureByteArrayOutputStream() {
        this(32);
    }

    /**
     * Constructs an object to write to an internal byte array of the specified
     * size that automatically grows.
     *
     * @param size the initial size of the buffer.
     */
    public SecureByteArrayOutputStream(final int size) {

        if (size < 0) {
            throw new IllegalArgumentException("Initial buffer size connot be negative: " + size);
        }

        // A size of 0 is allowed. The first write grows the buffer to exactly the bytes needed.
        buf = new byte[size];
    }

    /**
     * Close the stream.
     * Does nothing as this class can still be used after close.
     */
    public void close() { }

    /**
     * Resets this ByteArrayOutputStream by setting the internal index to zero
     * and wiping the buffer.
     */
    public synchronized void reset() {

        // Capacity is kept. The whole buffer is wiped, not just the first count bytes.
        count = 0;

        SecureUtils.wipe(buf);
    }

    /**
     * Returns the number of bytes in the buffer.
     */
    public int size() {
        return count;
    }

    /**
     * Returns a byte array that contains the buffer.
     *
     * @return byte array containing the contents of the buffer.
     */
    public synchronized byte[] toByteArray() {

        final byte[] ba = new byte[count];

        if (buf != null) {
            System.arraycopy(buf, 0, ba, 0, count);
        }

        return ba;
    }

    /**
     * Returns a SecureByteArray that contains the buffer.
     * <p>Obtains the byte array using {@link #toByteArray} then constructs a secured byte array using {@link  #toSecureByteArray(int)} with {@link SecureByteArray#BASE}.</p>
     * 
     * @return the contents of the buffer secured by a SecureByteArray.
     */
    public synchronized SecureByteArray toSecureByteArray() {
        return toSecureByteArray(SecureByteArray.BASE);
    }

    /**
     * Returns a SecureByteArray that contains the buffer.
     * <p>Obtains the byte array using {@link #toByteArray} then constructs a secured byte array using {@link  SecureByteArray#SecureByteArray(byte[], int)} based on the specified level of sensitivity.</p>
     *
     * @param sensitivity the level of sensitivity to apply.
     * @return the contents of the buffer secured by a SecureByteArray.
     */
    public synchronized SecureByteArray toSecureByteArray(final int sensitivity) {
        // The copy from toByteArray is wiped by SecureByteArray. This stream's own buffer is
        // untouched.
        return new SecureByteArray(toByteArray(), sensitivity);
    }

    /**
     * Write the specified byte array to the stream.
     * <p>For a null 'input' value, <code>write(null, 0, 0)</code> will be
     * invoked, and the request ignored.
     *
     * @param buffer array of byte value's to write (input).
     */
    public synchronized void write(final byte[] buffer) {

        if (buffer == null) {
            // A null array is silently ignored.
            write(null, 0, 0);
        } else {
            write(buffer, 0, buffer.length);
        }
    }

    /**
     * Writes 'len' bytes from the specified byte array starting at offset
     * 'ofs' to the stream.
     * <p>If the value of 'len' equals zero, no bytes will be copied.
     * <p>For a null 'buffer' value, no bytes will be copied.
     *
     * @param buffer array of byte values to write (input).
     * @param ofs    offset within the array that copying occurs (input).
     * @param len    number of bytes to write (input).
     * @throws IndexOutOfBoundsException if the starting or ending array indices
     *                                   are negative, exceed the array bounds, or are out of sequence.
     */
    public synchronized void write(final byte[] buffer, final int ofs, final int len) {

        if (buffer == null) {
            return;
        } else if (ofs < 0 || ofs > buffer.length || len < 0
                || ofs + len > buffer.length || ofs + len < 0) {
            // ofs + len < 0 catches int overflow. For example, ofs 10 with len Integer.MAX_VALUE
            // wraps negative.
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        final int newCount = count + len;

        // Growth doubles, or grows to exactly newCount when doubling is too small. For example,
        // capacity 32, count 30 and len 100 give max(64, 130) = 130.
        if (newCount > buf.length) {

            // create new larger buffer
            final byte newbuf[] = new byte[Math.max(buf.length << 1, newCount)];

            // copy and wipe old buffer, swap buffers
            System.arraycopy(buf, 0, newbuf, 0, count);
            // Wiped only after the copy, so no stale plain copy is left behind for the garbage
            // collector.
            SecureUtils.wipe(buf);
            buf = newbuf;
        }

        // copy contents into buffer
        System.arraycopy(buffer, ofs, buf, count, len);

        // update index
        count = newCount;
    }

    /**
     * Writes the specified byte to the stream.
     *
     * @param b byte value to write to stream (input).
     */
    public synchronized void write(final int b) {

        final int newCount = count + 1;

        if (newCount > buf.length) {

            // create new larger buffer
            final byte newbuf[] = new byte[Math.max(buf.length << 1, newCount)];

            // copy and wipe old buffer, swap buffers
            System.arraycopy(buf, 0, newbuf, 0, count);
            SecureUtils.wipe(buf);
            buf = newbuf;
        }

        // copy contents into buffer
        buf[count] = (byte)b;

        // update index
        count = newCount;
    }

}
