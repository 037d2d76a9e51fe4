package com.solrator.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * This class is intended for encoding/decoding data to/from an array of bytes.  This provides a number of utility
 * methods for reading/writing byte arrays from/to streams.
 * </p><p>
 * It includes a way to read data from a stream whose length is determined by leading length bytes in the stream.
 * A number of utility methods for extracting specified number of bytes from a stream is included.
 * </p><p>
 * This also includes a utility to write the data, prepending the necessary bytes of data length, followed by the actual data.
 * </p>
 */
public class ByteStreamSerializer {

	/**
	 * The maximum amount of bytes that can be read using the length-dependant read methods, 2^24 -1
	 */
	public static final int MAXREADLIMIT = 0xFFFFFF;

	/**
	 * <p>
	 * Read a byte array with definite length from an inputStream.  This assumes the length of the data
	 * to read is known in advance.  The length is checked against MAXREADLIMIT.  The
	 * use of this method does not require use of the other methods in this class, this can be used independently.
	 * </p><p>
	 * If the stream closes before the given length of bytes is read, an IOException is thrown.
	 * </p>
	 * @param inputStream The inputStream to read data from.
	 * @param length The number of bytes to read.  This length must be known in advance.
	 * @return The data read from the inputStream.  This is will never be more than the number of bytes
	 * specified by length.
	 * @throws IOException This is thrown if the inputStream is closed before all bytes are read or if any errors occur.
	 */
	public static byte[] readDefiniteLength(
			InputStream inputStream, 
			int length) throws IOException {
		// The default limit is MAXREADLIMIT, 16777215 bytes (three length bytes' worth).
		return readDefiniteLengthFromStream(inputStream, length, MAXREADLIMIT);
	}

	/**
	 * This method is the same as @see #readDefiniteLength(InputStream, int) except that this includes
	 * checking for a given maximum allowed length.
	 * @param inputStream The inputStream to read from.
	 * @param length The number of bytes to read.  The data is assumed to the length of this number of bytes.
	 * @param maxAllowedLength The maximum allowed size of the data.  If the length to read 
	 * is longer than this value, an IOException is thrown.
	 * @return The byte array that was read from the inputStream.
	 * @throws IOException If the length is longer than the allowed length, also if all bytes are not able to be read.
	 */
	public static byte[] readDefiniteLengthFromStream(
			InputStream inputStream,
			int length, 
			int maxAllowedLength) throws IOException {
		// The limit is checked before allocating, so an oversized length never allocates its
		// buffer.
		if (length > maxAllowedLength) {
			throw new IOException(
					"The specified data length of "+length+" is too large.");
		}

		try {
			byte [] data = new byte[length];
			int numRead = 0;
			// keep reading until the buffer is full or the stream ends
			while (numRead < length) {
				int count = inputStream.read(data, numRead, length - numRead);
				if (count < 0) {
					break;
				}
				numRead += count;
			}
			if (numRead<length) {
				throw new IOException("There was not enough data read for the requested data length "+length+", only received "+numRead);
			}
			return data;
		} catch(IOException e) {
			// Also wraps the short-read exception above, so that message arrives with this prefix.
			throw new IOException("Error while reading fixed-length buffer: "+e.getMessage());
		}
	}

	/**
	 * This method is used to read a set number of bytes and assign to a long value.  This will return
	 * when either the specified number of bytes are fully read, or if there is an exception.
	 * @param inputStream The stream to read bytes from.
	 * @param numberOfBytes The number of bytes to read.
	 * @return The value of the number read from the inputStream.
	 * @throws IOException If the inputStream closes, if an error occurs, or if the number of bytes requested is negative or 
	 * greater than 8.
	 */
	public static long readLongValue(
			InputStream inputStream,
			int numberOfBytes) throws IOException {
		long returnValue = 0;
		try {
			// Zero bytes is allowed and returns 0 without touching the stream, matching the
			// zero-length field written for a maxFieldSize of 0.
			if (numberOfBytes < 0) {
				throw new IOException("Cannot read negative numbers, must be a positive integer from 1..8");
			}
			else if (numberOfBytes > 8) {
				throw new IOException("Cannot read more than 8 bytes into a Long value.");
			}

			for(int i=0; i<numberOfBytes; i++) {
				int nextVal = inputStream.read();
				if (nextVal < 0) {
					throw new IOException("The end of stream was hit before reading "+numberOfBytes+" bytes, only read "+i);
				}
				// The bytes are big-endian, and read() yields 0..255, so the OR never
				// sign-extends. For example, bytes 0x01 0x2C give 300.
				returnValue = (returnValue << 8L) | nextVal;
			}

		} catch(IOException e) {
			throw new IOException("IO Error when reading number: "+e.getMessage()); 
		}

		return returnValue;
	}

	/**
	 * <p>
	 * Read a byte array whose length is determined by first reading leading length bytes from the inputStream.  
	 * The length read is checked against MAXREADLIMIT.
	 * </p>
	 * @param inputStream The inputStream to read from.
	 * @param length The maximum field size, from which the number of bytes in the length field is computed.
	 * This may not be negative.  Zero indicates that no length bytes are read.  
	 * @return The byte array data read from the stream.
	 * @throws IOException If there is any error reading from the inputStream or if the length read from the serialized data is longer
	 * than MAXREADLIMIT.
	 */
	public static byte[] readIndefiniteLength(
			InputStream inputStream,
			int length) throws IOException {
		return readIndefiniteLength(inputStream, length, MAXREADLIMIT);
	}


	/**
	 * <p>
	 * Read a byte array whose length is determined by first reading leading length bytes from the inputStream.  
	 * This will do a check for the maximum length from the value in the stream, if too long, throw an exception.
	 * </p>
	 * @param inputStream The inputStream to read from.
	 * @param length The maximum field size, from which the number of bytes in the length field is computed.
	 * This may not be negative.  Zero indicates that no length bytes are read.  
	 * @param maxAllowedLength The maximum length to read.
	 * @return The byte array data read from the stream.
	 * @throws IOException If there is any error reading from the inputStream or if the length read from the serialized data is longer
	 * than the given maxAllowedLength.
	 */
	public static byte[] readIndefiniteLength(
			InputStream inputStream,
			int length,
			int maxAllowedLength) throws IOException {
		// The length field's width comes from the size limit, not from the data. It must equal the
		// maxFieldSize the writer passed to writeIndefiniteLength. For example, a limit of 1000
		// means two length bytes are read.
		long dataLen = readLongValue(inputStream, calculateByteLength(length));
		if (dataLen > Integer.MAX_VALUE) {
			throw new IOException("Value read is too long to be used as data: "+dataLen);
		}

		// The length read from the stream is checked against maxAllowedLength before any buffer is
		// allocated.
		return readDefiniteLengthFromStream(inputStream, (int)dataLen, maxAllowedLength);
	}


	/**
	 * This gets the number of bytes needed to encode this value as a positive integer.
	 * @param value The value for which to get the length.
	 * @return The number of bytes used in encoding this long value as a positive integer.  For the 
	 * value zero, no bytes are needed.
	 * @throws IllegalArgumentException If the value is less than zero.
	 */
	public static int calculateByteLength(long value) {
		// Zero needs no bytes, so a zero-size field writes and reads no length bytes at all.
		if (value==0) {
			return 0;
		}
		else if (value <= 0) {
			throw new IllegalArgumentException("Cannot calculate data length for numbers less than 1");
		}
		// This is the bit length of the value rounded up to whole bytes. For example, 255 has its
		// highest bit at 7, giving (7+8)/8 = 1. 256 has it at 8, giving 2. 0xFFFFFF gives (23+8)/8
		// = 3.
		return (Long.numberOfTrailingZeros(Long.highestOneBit(value)) + 8)/8;
	}

	/**
	 * Writes the given value to the outputStream using a specific number of bytes.
	 * @param outputStream The stream to write to.
	 * @param value The value to write to the outputStream, this may not be negative.
	 * @param length The number of bytes used to write the value.  
	 * This may not be negative or more than 8.
	 * @throws IllegalArgumentException If the length is more than 8 or less than 0.
	 * @throws IOException If there is any problem writing to the outputStream.
	 */
	public static void writeLongValue(
			OutputStream outputStream, 
			long value,
			int length) throws IOException {
		// A length of 0 is allowed and writes nothing.
		if (length > 8) {
			throw new IllegalArgumentException("Cannot write a long value as more than 8 bytes");
		}
		else if (length < 0) {
			throw new IllegalArgumentException("Cannot write a long value less than 1 bytes");
		}

		try {
			// Loop over each of the bytes in the length, from highest to lowest ordered byte, 
			//writing those bytes to the outputStream.
			for (int byteNum=length-1; byteNum >-1; byteNum--) {
				int shiftBits = 8*byteNum;
				// Writes the low length bytes, most significant first. Bits above length*8 are
				// dropped, so 300 written with length 1 becomes 0x2C.
				byte byteVal = (byte) ( (value & (0xFFL << shiftBits)) >> shiftBits);
				outputStream.write(byteVal);
			}
		} catch(IOException e) {
			throw new IOException("Error when writing the value: "+value);
		}

	}

	/**
	 * Writes a specific value to the outputStream using the minimal number of bytes required.  This will 
	 * not encode negative values.
	 * @param outputStream the stream to write to.
	 * @param value The value to write to the outputStream.
	 * @throws IllegalArgumentException If the value is negative.
	 * @throws IOException If any errors occur when writing to the outputStream.
	 */
	public static void writeLongValue(OutputStream outputStream, long value) throws IOException {
		// A negative value fails in calculateByteLength with an IllegalArgumentException before
		// anything is written.
		writeLongValue(outputStream, value, calculateByteLength(value));
	}

	/**
	 * <p>
	 * Writes a given byte[] to an outputStream, first writing the length of the data, followed
	 * by the actual data.  The number of bytes needed to write the length of the data corresponds to all the 
	 * necessary bytes needed to write the maxFieldSize.
	 * </p><p>
	 * In the case of dataInput being null, only the length field will be written, and an empty array read back.
	 * </p>
	 * @param outputStream The stream to write the data to.
	 * @param dataInput The byte[] of data to write.
	 * @param maxFieldSize The maximum length of the data.  Length is checked first, if the dataInput 
	 * is too long, no data will be written at all.
	 * @throws IOException If the data is too long or an error occurs while writing to the output stream.
	 */
	public static void writeIndefiniteLength(
			OutputStream outputStream, 
			byte[] dataInput,
			int maxFieldSize) throws IOException {
		if (dataInput == null) {
			dataInput = new byte[0];
		}

		if (dataInput.length <= maxFieldSize) {
			// The length field's width follows maxFieldSize, not the data length, so the reader
			// can know it in advance. For example, maxFieldSize 1000 with 5 bytes of data writes
			// 0x00 0x05 and then the 5 bytes.
			int numBytesNeeded = calculateByteLength(maxFieldSize);
			writeLongValue(outputStream, dataInput.length, numBytesNeeded);
			writeDefiniteLength(outputStream, dataInput);
		}
		else {
			// Nothing has been written when this is thrown, so the stream is left unchanged.
			throw new IOException("The given data length value of "+dataInput.length+" is too long for maxFieldSize of the data which is "+maxFieldSize);
		}
	}


	/**
	 * This method will write the given byte array to the outputStream without first writing
	 * any information on the length of the data.  Users of this method must know (or compute) the length of the data
	 * before writing it. Any errors when writing will be wrapped with an IOException
	 * @param outputStream The stream to write the data to.
	 * @param dataInput The data to write.
	 * @throws IOException If an error occurs while writing to the output stream with message:
	 * "An error occured when writing data to the output stream with length"
	 */
	public static void writeDefiniteLength(
			OutputStream outputStream, 
			byte[] dataInput) throws IOException {
		try {
			outputStream.write(dataInput);
		} catch(IOException e) {
			// The wrapping keeps only the data length. The original message and cause are dropped.
			throw new IOException("An error occured when writing data to the output stream with length "+dataInput.length);
		}
	}
}
