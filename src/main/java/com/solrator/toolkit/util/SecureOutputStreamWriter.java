package com.solrator.toolkit.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * An OutputStreamWriter carries information about the secure encoding name and
 * converts the data written by the stream into byte values securely.
 */
public class SecureOutputStreamWriter extends Writer {

    /**
     * Encoded bytes collect here until a write would fill the buffer or flush is called.
     */
    private static final int BUFFER_SIZE = 8192;

    private OutputStream out;
    private String encoding;
    private byte[] buffer;
    private int bufferedCount;

    {
        out = null;
        buffer = null;
        bufferedCount = 0;
        encoding = null;
    }

    /**
     * Constructs an OutputStreamWriter from an OutputStream and the default encoding.
     *
     * @param aStream output stream encapsulated by this OutputStreamWriter.
     * <p>Note, if aStream is null there will be a NullPointerException.</p>
     */
    public SecureOutputStreamWriter(OutputStream aStream) {
        // The stream becomes the Writer's lock, so a null stream fails here with
        // NullPointerException.
        super(aStream);

        out = aStream;
        buffer = new byte[BUFFER_SIZE];
        bufferedCount = 0;
        encoding = null;

        // Takes the platform default encoding. The reader is left open because closing it would
        // close System.in.
        final InputStreamReader converter = new InputStreamReader(System.in);
        encoding = converter.getEncoding();
    }

    /**
     * Constructs an OutputStreamWriter from an OutputStream and the named
     * encoding.
     *
     * @param aStream   output stream encapsulated by this OutputStreamWriter.
     *                  <p>Note, if aStream is null there will be a NullPointerException.</p>
     * @param subSetEnc encoding of the output stream.
     * @throws UnsupportedEncodingException If the named encoding is not supported
     */
    public SecureOutputStreamWriter(OutputStream aStream, String subSetEnc)
            throws UnsupportedEncodingException {

        this(aStream);

        if (subSetEnc != null) {

            // throws an UnsupportedEncodingException if the value is not supported
            " ".getBytes(subSetEnc);
            encoding = subSetEnc;
        }
    }

    /**
     * Closes the stream, flushing it first.  Once a stream has been closed,
     * further write() or flush() invocations will cause an IOException to be
     * thrown.  Closing a previously-closed stream has no effect.
     */
    public void close() throws IOException {

        synchronized (lock) {
            // Makes repeated closes harmless. Later writes and flushes fail in ensureOpen.
            if (out == null)
                return;
            // Buffered bytes must reach the stream before it is closed.
            try {
                flush();
            } finally {
                SecureUtils.wipe(buffer);
                out.close();
                out = null;
                buffer = null;
            }
        }
    }

    /**
     * Flushes the stream.
     */
    public void flush() throws IOException {

        synchronized (lock) {
            ensureOpen();
            if (bufferedCount > 0) {
                out.write(buffer, 0, bufferedCount);
                SecureUtils.wipe(buffer);
                bufferedCount = 0;
            }
            out.flush();
        }
    }

    /**
     * Returns the character encoding used by this writer.
     *
     * @return A String specifying the character encoding.
     */
    public String getEncoding() {

        synchronized (lock) {
            return encoding;
        }
    }

    /**
     * Writes a single character.
     *
     * @param chr character to be written (input).
     * @throws IOException if the OutputStreamWriter is closed.
     */
    public void write(final char chr) throws IOException {

        final char[] cha = new char[1];

        cha[0] = chr;

        write(cha, 0, 1);
    }

    /**
     * Writes a portion of the char array to the OutputStreamWriter; this
     * routine will always create a copy of the requested array component.
     * <p>If the length parameter is 0, this method will exit gracefully
     * without copying any bytes.</p>
     * <p>If the parameter 'chars' is null, this method will exit gracefully
     * without copying any bytes.</p>
     *
     * @param chars char array to write (input). Note: The underlying array
     *              is 'cloned' and the local copy is secured. This method wipes
     *              the local copy before exiting.
     * @param ofs   offset within the array that copying occurs (input).
     * @param len   number of characters to write (input).
     * @throws IOException               if the OutputStreamWriter is closed.
     * @throws IndexOutOfBoundsException if the starting or ending array indices
     *                                   are negative, exceed the array bounds, or are out of sequence.
     */
    public void write(final char[] chars, final int ofs, final int len) throws IOException {

        synchronized (lock) {

            // Runs before the argument checks, so on a closed writer even a null array throws.
            ensureOpen();

            byte[] ba = null;

            if (chars == null) {
                return;
            } else if (ofs < 0 || ofs > chars.length || len < 0
                              || ofs + len > chars.length || ofs + len < 0) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }

            // The whole array is cloned, then only the chars from ofs for len are encoded.
            ba = SecureUtils.charToByte((char[])chars.clone(), encoding, ofs, len);

            // The comparison is strict, so bytes that would exactly fill the buffer take the flush
            // path. For example, with 8000 buffered, 192 bytes go directly.
            if (ba.length < buffer.length - bufferedCount) {

                // Room remaining in buffer, so write directly
                System.arraycopy(ba, 0, buffer, bufferedCount, ba.length);

                SecureUtils.wipe(ba);

                bufferedCount += ba.length;

                ba = null;

            } else {

                // Flush buffer and write bytes directly to its destination
                out.write(buffer, 0, bufferedCount);
                out.write(ba);

                SecureUtils.wipe(ba);
                // Wiped once its bytes have been handed to the stream, before bufferedCount is
                // reset.
                SecureUtils.wipe(buffer);

                ba = null;

                bufferedCount = 0;
            }
        }
    }

    /**
     * This method is not supported.
     * @param str A String of data to write
     * @throws RuntimeException every invocation.
     */
    public void write(final String str) throws IOException {
        // Writer.append with a CharSequence calls write(String), so append also throws.
        throw new RuntimeException("This method is not supported");
    }

    // Check to make sure that the stream has not been closed

    private void ensureOpen() throws IOException {
        if (out == null)
            throw new IOException("The OutputStream is closed");
    }

}
