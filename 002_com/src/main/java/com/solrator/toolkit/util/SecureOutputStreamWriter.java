package com.solrator.toolkit.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 *  This class implements the <code>java.io.Writer</code> interface for secure character stream output. 
 */
public class SecureOutputStreamWriter extends Writer { 
	
	/**
	 * Up to 8192 bytes of encoded output are held before anything reaches the stream.
	 */
	private static final int bufferSize = 4096 * 2;
	
	private String encoding;
	private OutputStream out;
	private byte[] buffer;
	private int count; // the number of bytes currently stored in buffer.


	/**
	 * Creates a new <CODE>SecureOutputStreamWriter</CODE> that writes characters to
	 * <CODE>out</CODE> using the system encoding. The buffer size is set to
	 * 8192 bytes.
	 *
	 * @param out The output stream to write characters to.
	 */
	public SecureOutputStreamWriter(OutputStream out) {
		// The stream itself becomes the Writer lock, so every synchronized(lock) block here
		// synchronizes on out. A null stream makes the Writer constructor throw
		// NullPointerException.
		super(out);

		this.out = out;
		this.buffer = new byte[bufferSize];
		this.count = 0;

		// use the default System encoding.
		this.encoding = null;
		// The default encoding name is read from a reader on System.in, which reports the JVM
		// default charset. The reader is not closed, since closing it would close System.in.
		InputStreamReader isReader = new InputStreamReader(System.in);
		encoding = isReader.getEncoding();
	}


	/**
	 * Creates a new <CODE>SecureOutputStreamWriter</CODE> that writes characters to
	 * <CODE>out</CODE> using the <CODE>encoding</CODE>. The buffer size is set to
	 * 8192 bytes.
	 *
	 * @param out The output stream to write characters to.
	 * @param encoding The encoding to use in this writer.
	 * @exception UnsupportedEncodingException If the encoding is unsupported by this VM.
	 */
	public SecureOutputStreamWriter(OutputStream out, String encoding) throws UnsupportedEncodingException {
	
		this(out);
		// A null encoding keeps the default found by this(out).
		if(encoding != null) {
			// want this to throw if the "encoding" is invalid.
			" ".getBytes(encoding);
			// The field changes only after the trial conversion succeeded. An unsupported name
			// leaves the constructor by exception, so such a writer is never returned.
			this.encoding = encoding;
		}
	}

	
	/**
	 * Closes the stream, writing any buffered output first. This stream must be
	 * closed to ensure that no further security-sensitive data is output.
	 * 
	 * @exception IOException throws an IOException in the underlying write or close method
	 */
	public void close() throws IOException {	
		
		synchronized(lock) {

			// Closing twice is a no-op; out == null is the closed marker that ensureOpen checks.
			if(out == null) {
				return;
			}

			// Buffered bytes go out before the stream closes. Once the references are dropped,
			// later writes fail in ensureOpen.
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
	 * Flushes the output stream, writing any buffered output to the underlying
	 * stream.
	 * 
	 * @exception IOException throws an IOException in the underlying flush method
	 */
	public void flush() throws IOException {
		synchronized(lock) {
			ensureOpen();

			if(count > 0) {
				
				out.write(buffer, 0, count);
				SecureUtils.wipe(buffer);
				count = 0;
			}

			out.flush();
		}
	}


	/**
	 * Returns the name of the character encoding.
	 *
	 * @return Either the canonical name of the character encoding or <CODE>null</CODE>
	 *			if no encoding has yet been set.
	 */
	public String getEncoding() {
		synchronized (lock) {
			return this.encoding;
		}
	}




	/**
	 * Writes a single character.
	 *
	 * @param ch a char to be written.
	 * @exception IOException throws an IOException in the underlying write method
	 */
	public void write(char ch) throws IOException {

		// Goes through the array path so a single char is encoded and buffered like any other.
		char[] buf = new char[1];
		buf[0] = ch;
		write(buf, 0, 1);
	}


	/**
	 * Writes the contents of <code>buf</code>. The characters are converted to
	 * bytes using the encoding that was specified in the constructor of this
	 *  <code>SecureOutputStreamWriter</code>
	 * 	
	 * @param buf Array of characters to write.
	 * @param off Offset from which to start writing characters.
	 * @param len Number of characters to write.
	 * @exception IOException throws an IOException in the underlying write method
	 */
	public void write(char[] buf, int off, int len) throws IOException {
		synchronized(lock) { 

			ensureOpen();

			if(buf == null) {
				return;
			} else if((off < 0) || (off > buf.length) || (len < 0) || ((off + len) > buf.length) || ((off + len) < 0)) {
				throw new IndexOutOfBoundsException();
			} else if(len == 0) {
				return;
			}

			// charToByte zeroes the whole array it receives, so it works on a clone and the
			// caller's chars stay intact.
			char[] ch = (char[])buf.clone();
			byte[] bytes = SecureUtils.charToByte(ch, encoding, off, len);
			// This is a strict less-than, so a chunk that would exactly fill the remaining space
			// takes the direct path. Example: with count 8000, 192 bytes are left; a 192-byte
			// chunk is written straight after the 8000 buffered bytes.
			if(bytes.length < this.buffer.length - this.count) {
				System.arraycopy(bytes, 0, this.buffer, this.count, bytes.length);
				SecureUtils.wipe(bytes);
				count = count + bytes.length;
			} else {
				
				// Buffered bytes must precede the new chunk so output keeps the order of the
				// writes.
				out.write(buffer, 0, count);// first flush whatever was in the buffer
				out.write(bytes);// then write the data that does not fit in the buffer
				
				SecureUtils.wipe(bytes);
				// The chunk and the old buffer contents are both zeroed after the direct write,
				// and count restarts at 0.
				SecureUtils.wipe(buffer);
				count = 0;
			}
		}
	}


	/**
	 * Writes a string.
	 *
	 * @param str String to write.
	 */
	public void write(String str) throws IOException {
		// Strings are refused with an unchecked exception; callers pass char arrays instead.
		throw new RuntimeException("This method is not supported");
	}


	/**
	 * Checks to make sure that the stream has not been closed 
	 *
	 */
	private void ensureOpen() throws IOException {
		if(out == null) {
			throw new IOException("The OutputStream is closed");
		}
	}
}
