package com.solrator.toolkit.util;

import java.io.OutputStream;

/**
 *  This is a secure implementation of the java.io.ByteArrayOutputStream class.  This implementation wipes all internal buffers
 *  immediately to prevent the exposure of security-sensitive data.
 */
public class SecureByteArrayOutputStream extends OutputStream {
	
	/** The byte array containing the secure buffered output data, from offset 0 to offset (count - 1), inclusive */
	protected byte[] buf;

	/** The number of valid byte data in the underlying byte array buffer buf (never larger than buf.length) */
	protected int count;

	
	
	/**
	 * Creates a new secure byte array output stream. The buffer of this stream is initialized with the default buffer
	 * capacity of 32 bytes. The buffer size is increased automatically if more space is needed.
	 */
	public SecureByteArrayOutputStream() {
		// With no argument the buffer starts at 32 bytes and grows on demand.
		this(32);
	}


	/**
	 * Creates a new secure byte array output stream. The buffer of this stream is initialized with the specified initial
	 * buffer capacity <tt>initBuffSize</tt>. The buffer size is increased automatically if more space is needed.
	 * 
	 * @param initBuffSize the initial buffer size
	 */
	public SecureByteArrayOutputStream(int initBuffSize) {
		
		// Zero is accepted. A 0-byte buffer still works because growth takes the larger of double
		// the size and the needed size, and 0 doubled is still 0.
		if(initBuffSize < 0) {
			throw new IllegalArgumentException("Initial buffer size connot be negative: " + initBuffSize);
		}
		
		this.buf = new byte[initBuffSize];
		
	}

	
	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see java.io.OutputStream#close()
	 */
	public void close() {
	}

	
	/**
	 * Resets the count field of this byte array output stream to zero, so that all currently accumulated output in the
	 * output stream is discarded. The byte contents of the byte array are also securely wiped to zero.
	 */
	public synchronized void reset() {
		
		this.count = 0;
		// The whole backing array is zeroed, not just the first count bytes, so nothing written
		// before survives a reset. The array itself is kept for reuse.
		SecureUtils.wipe(this.buf);
		
	}

	
	/**
	 * Returns the current size of the buffer.
	 * 
	 * @return the value of the <tt>count</tt> field, which is the number of valid bytes in this output stream.
	 */
	public int size() { 
		return this.count; 
	}

	
	/**
	 * Creates a newly allocated byte array. Its size is the current size of this output stream and the valid contents of
	 * the buffer have been copied into it.
	 * 
	 * @return the current contents of this output stream, as a byte array.
	 * 
	 * @see java.io.ByteArrayOutputStream#size()
	 */
	public synchronized byte[] toByteArray() {
		
		// The copy has exactly count bytes; bytes beyond count in buf never leave this object.
		byte[] newBuf = new byte[this.count];
		if(this.buf != null) {
			System.arraycopy(this.buf, 0, newBuf, 0, this.count);
		}
		
		return newBuf;
	}


	/**
	 * Creates a newly allocated SecureByteArray using the toByteArray() method.  The new SecureByteArray will have a sensitivity of 0 by default.
	 * 
	 * @return the current contents of this output stream, as a SecureByteArray
	 */
	public synchronized SecureByteArray toSecureByteArray() {
		return toSecureByteArray(0);
		}


	/**
	 * Creates a newly allocated SecureByteArray using the passed in value for sensitivity.
	 * @param sensitivity value to be used as the SecureByteArray's sensitivity.
	 * @return the current contents of this output stream, as a SecureByteArray.
	 */
	public synchronized SecureByteArray toSecureByteArray(int sensitivity) {
		return new SecureByteArray(toByteArray(), sensitivity);
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.OutputStream#write(byte[])
	 */
	public synchronized void write(byte[] b) {

		if(b == null) {
			write(null, 0, 0);
		} else {
			write(b, 0, b.length);
		}
		
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public synchronized void write(byte b[], int off, int len) {
		
		// A null array is ignored rather than rejected, and write(byte[]) relies on this for its
		// null case.
		if(b == null) {
			return;
		} else if((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if(len == 0) {
			return;
		}
		int newcount = this.count + len;
		if(newcount > this.buf.length) {
			// Grow to double the current length or the exact need, whichever is larger. Example:
			// length 32, count 30, writing 10 bytes needs 40, so the new array holds 64; writing
			// 100 needs 130 and gets exactly 130.
			byte[] temp = new byte[Math.max(this.buf.length << 1, newcount)];
			System.arraycopy(this.buf, 0, temp, 0, this.count);
			// The old array is zeroed only after its bytes were copied, so the data does not stay
			// behind in the array being dropped.
			SecureUtils.wipe(this.buf);
			this.buf = temp;
		}
		System.arraycopy(b, off, this.buf, this.count, len);
		// count advances only after the copy, so it never covers bytes that were not written.
		this.count = newcount;
		
	}

	
	/**
	 * Writes the specified byte to this byte array output stream.
	 * 
	 * @param b the byte to be written.
	 */
	public synchronized void write(int b) {
		
		int newcount = this.count + 1;
		if(newcount > this.buf.length) {
			byte[] temp = new byte[Math.max(this.buf.length << 1, newcount)];
			System.arraycopy(this.buf, 0, temp, 0, this.count);
			SecureUtils.wipe(this.buf);
			this.buf = temp;
		}
		
		// The cast keeps the low 8 bits; 0x1FF is stored as 0xFF.
		this.buf[this.count] = (byte)b;
		this.count = newcount;
		
	}

}
