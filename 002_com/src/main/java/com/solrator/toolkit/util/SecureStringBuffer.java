package com.solrator.toolkit.util;

import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 *  This class wraps a <code>SecureByteArray</code>, allowing input/output using <code>
 *  char[]</code>.  Its sensitivity level is retrieved from the internal <code>SecureByteArray</code>.
 */
public class SecureStringBuffer implements Cloneable, Serializable {
	
	/** Base sensitivity level */
	public static final int BASE = 0;

	/** Medium sensitivity level */
	public static final int MEDIUM = 1;

	/** High sensitivity level; objects with this level cannot be serialized */
	public static final int HIGH = 2;
	
	/** The SecureByteArray containing the underlying sensitive bytes */
	private SecureByteArray sensitiveBytes;
	



	/**
	 * The <code>SecureStringBuffer()</code> constructor creates a
	 * <code>SecureStringBuffer</code> holding the given characters
	 * and a sensitivity level of <code>BASE</code>.
	 */
	public SecureStringBuffer(char[] ca) {
		this(ca, BASE);
	}


	/**
	 * The <code>SecureStringBuffer()</code> constructor creates a
	 * <code>SecureStringBuffer</code> holding the given characters
	 * and the specified sensitivity level.
	 * @param ca input array of characters
	 * @param sensitivityLevel sensitivity level of this input's representation in memory
	 */
	public SecureStringBuffer(char[] ca, int sensitivityLevel) {
		
		// sensitiveBytes stays null if a check below throws.
		sensitiveBytes = null;
		
		if(ca == null) {
			throw new IllegalArgumentException("'ca' cannot be null");
		}
			
		// charsToBytes zeroes ca, so the caller's array is blank once this constructor returns.
		byte[] byteArray = charsToBytes(ca);
		// The stored form is two bytes per char, high byte first, whatever the character encoding.
		sensitiveBytes = new SecureByteArray(byteArray, sensitivityLevel);

	}


	/**
	 * The <code>SecureStringBuffer()</code> constructor creates a
	 * <code>SecureStringBuffer</code> holding the characters available from the
	 * input stream and a sensitivity level of <code>BASE</code>.
	 */
	public SecureStringBuffer(InputStream is) throws IOException {
		
		sensitiveBytes = null;
		
		if(is == null) {
			throw new IllegalArgumentException("'is' cannot be null");
		}
			
		byte[] totalByteArray = new byte[0];
			
		// Reading stops as soon as available() reports 0. The stream is not read beyond that point
		// and is not closed here.
		while(is.available() > 0) {
		
		  byte[] byteArray = new byte[is.available()];
			
		  int bytesRead = is.read(byteArray);
		  if(bytesRead < 0) {
			  break;
		  }
		  if(bytesRead < byteArray.length) {
			  byte[] readBytes = new byte[bytesRead];
			  System.arraycopy(byteArray, 0, readBytes, 0, bytesRead);
			  byteArray = readBytes;
		  }
			
			
		  // just dump the input into a byte array
			totalByteArray = SecureUtils.append(totalByteArray, byteArray);
		}
			
		// Bytes are decoded with the platform default charset before being stored as two-byte
		// pairs.
		String inputStringStuff = new String(totalByteArray);
		char[] inputStreamCharArray = inputStringStuff.toCharArray();
		byte[] inputStreamByteArray = charsToBytes(inputStreamCharArray);

		sensitiveBytes = new SecureByteArray(inputStreamByteArray, BASE);
		
	}


	/**
	 * Creates a new <code>SecureStringBuffer</code> copy of the specified object.
	 * @param ssb the <code>SecureStringBuffer</code> to copy from
	 */
	public SecureStringBuffer(SecureStringBuffer ssb) {
		
		sensitiveBytes = null;
		
		if(ssb == null) {
			throw new IllegalArgumentException("'ssb' cannot be null");
		}
			
		// toCharArray hands back a fresh array, which charsToBytes then zeroes; the source object
		// is left as it was.
		char[] charArray = ssb.toCharArray(); // pull out a char array from the source...
		byte[] byteArray = charsToBytes(charArray); // store the byte array...

		// The copy carries the source's sensitivity level.
		sensitiveBytes = new SecureByteArray(byteArray, ssb.getSensitivity());
		

	}




	/**
	 * The <code>SecureStringBuffer(StringBuffer)</code> constructor creates a <code>SecureStringBuffer</code> holding
	 * the contents of the given <code>StringBuffer</code>, which is wiped afterwards. This constructor
	 * uses the initial sensitivity level of <code>BASE</code>.
	 */
	public SecureStringBuffer(StringBuffer sb) {
		this(sb, BASE);
	}


	/**
	 * The <code>SecureStringBuffer()</code> constructor creates a
	 * <code>SecureStringBuffer</code> holding the contents of the given <code>StringBuffer</code>,
	 * which is wiped afterwards, and the specified sensitivity level.
	 */
	public SecureStringBuffer(StringBuffer sb, int sensitivityLevel) {
		
		sensitiveBytes = null;
		
		if(sb == null) {
			throw new IllegalArgumentException("'sb' cannot be null");
		}
			
		int len = sb.length();

		char[] defensiveCharArray = new char[len];

		// For an empty StringBuffer getChars is skipped and a zero-length array is stored.
		if(len > 0) {
			sb.getChars(0, len, defensiveCharArray, 0);
		}
		
		byte[] byteArray = charsToBytes(defensiveCharArray);
		sensitiveBytes = new SecureByteArray(byteArray, sensitivityLevel);

		// The caller's StringBuffer is wiped only after its chars have been copied and stored.
		SecureUtils.wipe(sb);

	}


	/**
	 * The <code>SecureStringBuffer()</code> constructor creates a
	 * <code>SecureStringBuffer</code> holding the characters of the given string
	 * and a sensitivity level of <code>BASE</code>.
	 */
	public SecureStringBuffer(String s) {
		
		sensitiveBytes = null;
		
		if(s == null) {
			throw new IllegalArgumentException("'s' cannot be null");
		}
			
		byte[] byteArray = charsToBytes(s.toCharArray());
		
		sensitiveBytes = new SecureByteArray(byteArray, BASE);

	}


	/**
	 * Creates a new <code>SecureStringBuffer</code> copy of this object.
	 * @return the cloned <code>SecureStringBuffer</code> object
	 */
	public Object clone() {
		
		// Built through the copy constructor, so the clone gets its own SecureByteArray instead of
		// sharing the reference that a field-by-field clone would copy.
		SecureStringBuffer clonedObject = new SecureStringBuffer(this);
		return clonedObject;

	}


	/**
	 * Returns the sensitivity level.
	 * @return the sensitivity level
	 */
	public int getSensitivity() {

		return sensitiveBytes.getSensitivity();

	}


	/**
	 * Returns a <code>StringBuffer</code> from the input <code>SecureStringBuffer</code>.
	 * @return new <code>StringBuffer</code> constructed from the
	 * <code>SecureStringBuffer</code>
	 */
	public StringBuffer getStringBuffer() {

		StringBuffer sb = new StringBuffer();
		char[] ca = toCharArray();
		sb.append(ca);

		// The temporary char array is zeroed. The returned StringBuffer still holds the chars, and
		// wiping it is up to the caller.
		SecureUtils.wipe(ca);

		return sb;

	}


	/**
	 * Returns a new <code>StringBuffer</code> object constructed from this <code>
	 * SecureStringBuffer</code>.
	 * @return new <code>StringBuffer</code> containing a copy of the sensitive buffer
	 */
	public StringBuffer toStringBuffer() {

		return getStringBuffer();

	}


	/**
	 * Returns a <code>byte</code> array containing the characters in the <code>
	 * SecureStringBuffer</code>.
	 * @return <code>byte</code> array containing a copy of the sensitive buffer
	 */
	public byte[] toByteArray() {
 
		char[] ca = toCharArray();
		byte[] ba = new byte[0];
		if(ca.length > 0) {
			// charToByte uses the platform default encoding and zeroes ca.
			ba = SecureUtils.charToByte(ca);
		}
		return ba;

	}




	/**
	 * Returns a <code>byte</code> array containing the characters in the <code>SecureStringBuffer</code>,
	 * using an ASCII compatible encoding.
	 *
	 * @return <code>byte</code> array containing a copy of the sensitive buffer
	 * @exception RuntimeException if an ASCII compatible encoding is not supported by this Java environment
	 */
	public byte[] toASCIIByteArray() {
		try {
			return toByteArray(Util.getASCIIEncoding());
		} catch(UnsupportedEncodingException uee) {
			throw new RuntimeException("ASCII compatible character encoding is not supported: " + uee.toString());
		}
	}



	/**
	 * Returns a <code>byte</code> array containing the characters in the <code>SecureStringBuffer</code>,
	 * using the UTF-8 encoding.
	 *
	 * @return <code>byte</code> array containing a copy of the sensitive buffer
	 * @exception RuntimeException if the required UTF-8 encoding is not supported by this Java environment
	 */
	public byte[] toUTF8ByteArray() {
		return toEncodedBytes("UTF-8");
	}

	

	/**
	 * Returns a <code>byte</code> array containing the characters in the <code>SecureStringBuffer</code>,
	 * using the US-ASCII encoding.
	 *
	 * @return <code>byte</code> array containing a copy of the sensitive buffer
	 * @exception RuntimeException if the required US-ASCII encoding is not supported by this Java environment
	 */
	public byte[] toUSASCIIByteArray() {
		return toEncodedBytes("US-ASCII");
	}

	

	/**
	 * Returns a <code>byte</code> array containing the characters in the <code>SecureStringBuffer</code>,
	 * using the ISO-8859-1 encoding.
	 *
	 * @return <code>byte</code> array containing a copy of the sensitive buffer
	 * @exception RuntimeException if the required ISO-8859-1 encoding is not supported by this Java environment
	 */
	public byte[] toISO88591ByteArray() {
		return toEncodedBytes("ISO-8859-1");
	}



	/**
	 * Returns a <code>byte</code> array containing the characters in the <code>SecureStringBuffer</code>
	 * with the specified encoding.
	 *
	 * @param encoding the name of a supported character encoding
	 * @return <code>byte</code> array containing a copy of the sensitive buffer
	 * @exception RuntimeException if the required encoding is not supported by this Java environment
	 * @see java.lang.String	for a discussion of supported encodings
	 */
	private byte[] toEncodedBytes(String encoding) {
		try {
			return toByteArray(encoding);
		} catch(UnsupportedEncodingException uee) {
			// The checked exception becomes an unchecked one, so the fixed-encoding helpers need
			// no throws clause.
			throw new RuntimeException("The '" + encoding + "' character encoding is not supported by this JVM; Sun states that any implementation of the Java 2 platform, Standard Edition, v. 1.3 or higher is required to support this encoding");
		}

	}


	/**
	 * Returns a <code>byte</code> array containing the characters in the <code>
	 * SecureStringBuffer</code> with the specified encoding.
	 * @return <code>byte</code> array containing a copy of the sensitive 
	 * buffer using the specified encoding
	 * @exception UnsupportedEncodingException if the encoding is unsupported by this VM.
	 */
	public byte[] toByteArray(String encoding) throws UnsupportedEncodingException {
 
		char[] ca = toCharArray();
		byte[] ba = new byte[0];
		if(ca.length > 0) {
			ba = SecureUtils.charToByte(ca, encoding);
		}
		return ba;

	}


	/**
	 * Returns a <code>char</code> array containing the characters in the <code>
	 * SecureStringBuffer</code>.
	 * @return <code>char</code> array containing a copy of the sensitive buffer
	 */
	public char[] toCharArray() {

		// bytesToChars zeroes the array it is given.
		byte[] ba = sensitiveBytes.getByteArray();
		char[] ca = new char[0];
		// An empty store yields a zero-length array.
		if(ba.length > 0) {
			ca = bytesToChars(ba);
		}
		return ca;

	}


	/**
	 * Returns a <code>SecureByteArray</code> containing the characters in the <code>
	 * SecureStringBuffer</code>, using the platform's default character encoding.
	 * @return <code>SecureByteArray</code> containing a copy of the sensitive
	 * buffer
	 */
	public SecureByteArray toSecureByteArray() {

		return new SecureByteArray(this.toByteArray(), this.getSensitivity());
		
	}

	/*
	 * Returns a <code>SecureByteArray</code> containing the characters in the <code>
	 * SecureStringBuffer</code>, using the specified character encoding.
	 * @return <code>SecureByteArray</code> containing a copy of the sensitive
	 * buffer
	 */
	public SecureByteArray toSecureByteArray(String encoding) throws UnsupportedEncodingException {

		return new SecureByteArray(this.toByteArray(encoding), this.getSensitivity());

	}



	/**
	 * Returns a <code>String</code> constructed from the <code>SecureStringBuffer</code>.
	 * This method is potentially dangerous because it allocates an immutable <code>String</code> in memory
	 * @return String object containing the <code>SecureStringBuffer</code> contents
	 */
	public String toString() {

		StringBuffer sb = getStringBuffer();

		String s = sb.toString();
		// Only the StringBuffer is wiped; the returned String keeps the chars until it is
		// collected.
		SecureUtils.wipe(sb);

		return s;

	}


	/**
	 * Returns whether the object is exactly equal to this <code>
	 * SecureStringBuffer</code>.
	 * @return whether the object is exactly equal to this <code>
	 * SecureStringBuffer</code>
	 */
	public boolean equals(Object obj) {

		SecureStringBuffer thatObject;

		if(this == obj) {
			return true;
		}

		// The classes must match exactly, so a subclass instance never equals a plain one.
		if(obj == null || obj.getClass() != this.getClass()) {
			return false;
		}

		thatObject = (SecureStringBuffer) obj;

		return sensitiveBytes.equals(thatObject.sensitiveBytes);

	}

	/**
	 * Returns a hash code consistent with <code>equals</code>.
	 */
	public int hashCode() {
		return sensitiveBytes.hashCode();
	}


	/**
	 * Wipes the contents of the <code>SecureStringBuffer</code> object.
	 */
	public void wipe() {

		sensitiveBytes.wipe();

	}


	//////////////////////////////////////////////////////////////////////////
	//									//
	//	Internal methods						//
	//									//
	//////////////////////////////////////////////////////////////////////////



	/**
	 * Converts <code>char</code> array to <code>byte</code> array.  It wipes
	 * the input.
	 * @return <code>byte</code> array representation of input
	 */
	private byte[] charsToBytes(char[] ca) {

		byte[] ba = new byte[2 * ca.length];
		for(int cx = 0; cx < ca.length; cx++) {
			ba[2 * cx] = (byte) (ca[cx] >> 8);
			ba[2 * cx + 1] = (byte) ca[cx];
		}
		// The input is always zeroed, including an array that the caller still holds.
		SecureUtils.wipe(ca);

		return ba;

	}


	/**
	 * Converts <code>byte</code> array to <code>char</code> array.  It wipes
	 * the input.
	 * @return <code>char</code> array representation of input
	 */
	private char[] bytesToChars(byte[] ba) {

		// Integer division drops a trailing odd byte.
		char[] ca = new char[ba.length / 2];
		for(int cx = 0; cx < ca.length; cx++) {
			// Masking with 0xff stops sign extension. The byte 0xAC is -84, and without the mask
			// its high bits would overwrite the upper byte.
			ca[cx] = (char) (((ba[2 * cx] & 0xff) << 8) | (ba[2 * cx + 1] & 0xff));
		}
		SecureUtils.wipe(ba);

		return ca;

	}


	/**
	 * Ensures that object is not serialized if its sensitivity level 
	 * is 2 ({@link #HIGH HIGH}).
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		
		// HIGH objects cannot be written at all; BASE and MEDIUM go through default serialization
		// of sensitiveBytes.
		if(getSensitivity() == SecureStringBuffer.HIGH) {
			throw new IOException("Serialization of this "
					+ "SecureStringBuffer is not permitted because its "
					+ "sensitivity is 'HIGH'");
		} else {
			out.defaultWriteObject();
		}
		

	}


}
