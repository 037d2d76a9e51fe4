package com.solrator.toolkit.archive;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.exceptions.CertificationException;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * This stream-oriented class is responsible for reading and parsing an archive
 * file and returning the unprotected data of the single file it contains.
 * </p>
 * 
 */
public class ArchiveInputStream extends FilterInputStream {
	private KeyAndCertificateSource keySource = null;

	private PemInputStream pemStream = null;

	private boolean closed = false;

	private boolean archiveHeaderRead = false;

	private boolean fileInfoRead = false;

	private boolean headerRead = false;

	private Archive archiveInfo = null;

	private FileInfo fileInfo = null;

	private PemParsedHeader parsedHeader = null;

	private ArchiveResults results = null;

	/**
	 * This is the second numeric field of the file section and is used only in the header checksum
	 * test.
	 */
	private int fileLength = 0;

	/**
	 * This is the byte count handed to PemParsedHeader for the PEM header.
	 */
	private int headerLength = 0;

	private int protectedLength = 0;

	/* the total number of bytes we are going to read */
	private int totalLength = 0;

	/* number of bytes read */
	private int bytesRead = 0;

	/* the checksum read off the file */
	private int expectedLength = 0;

	/* the checksum we calculate from the data */
	private int checksumValue = 0;

	/**
	 * This must use the same argument as ArchiveCreator's Crc16 for the comparison in close() to
	 * hold.
	 */
	private Crc16 checksum = new Crc16(33796);

	/* makes sure the GraphicString ASN.1 type is registered */
	static {
		// Creating an instance runs GraphicString's static block, which registers the type for
		// decoding before any archive info is read.
		new GraphicString();
	}

	/* ensure the stream is valid for use */
	private void ensureOpen() throws IOException {
		if ((in == null) || closed) {
			throw new IOException(
					"Cannot perform stream operations, stream has been closed.");
		}
	}

	/* skipping is not supported */
	public long skip(long n) {
		// Skipped bytes would bypass the byte count and the CRC, so nothing is skipped.
		return 0;
	}

	/**
	 * <p>
	 * Returns 1 if the underlying stream has data available while we are open.
	 * </p>
	 * 
	 * @return 0 or 1
	 */
	public int available() throws IOException {
		if ((in == null) || closed) {
			return 0;
		}
		// Protected input does not map one-to-one to returned bytes, so only the presence of data
		// is reported, never a count.
		int read = in.available();
		// ignore null reads
		if (read > 0) {
			return 1;
		}

		return 0;
	}

	/**
	 * <p>
	 * This class does not support mark and reset.
	 * </p>
	 * 
	 */
	public boolean markSupported() {
		return false;
	}

	public synchronized void mark(int readlimit) {

	}

	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	public void close() throws IOException {
		if (closed)
			return;

		if (pemStream != null) {
			pemStream.close();
		}
		in.close();

		closed = true;

		// Results are built only here, so getArchiveResults() throws until the stream is closed,
		// either by the caller or by read() at the end of data.
		results = new ArchiveResults();

		// For signed archives neither side updates the CRC, so both values stay 0 and this is
		// true.
		results.setCrcOk(checksumValue == expectedLength);

		/* if we don't have a parsed header here then we are failed and will */
		/* only have crc-valid */
		if (null != parsedHeader) {
			results.setOriginatorCertificates(parsedHeader
					.getOriginatorCertificate(), parsedHeader
					.getVerificationCertificate());

			results.setArchiveOptions(parsedHeader.getOptions());
		}
		/*
		 * validate both the verification and originator certificate (to make
		 * sure we aren't decrypting for some disabled user)
		 */
		CertificationException encryptException = null;
		CertificationException verificationException = null;

		// Validation failures are stored in the results and never thrown from close().
		try {
			if (null != parsedHeader
					&& null != parsedHeader.getOriginatorCertificate()) {
				keySource.getCertVerifier().validate(
						parsedHeader.getOriginatorCertificate());
			}
		} catch (CertificationException e) {
			encryptException = e;
		}

		try {
			if (null != parsedHeader
					&& null != parsedHeader.getVerificationCertificate()) {
				keySource.getCertVerifier().validate(
						parsedHeader.getVerificationCertificate());

			}
		} catch (CertificationException e) {
			verificationException = e;
		}

		// pemStream is null when the stream is closed before the protected header was read, and
		// then there is no signature result.
		results.setSignatureResults(
				pemStream != null ? pemStream.getSignatureException() : null,
				encryptException, verificationException);

		results.setSignatureValid(pemStream != null && pemStream.isSignatureValid());
	}

	public int read() throws IOException {
		ensureOpen();

		if (!headerRead)
			readProtectedHeader();

		// make sure we don't read too much
		if (bytesRead == totalLength) {
			// we are done, close out our stream
			close();
			return -1;
		}

		int read = pemStream.read();
		if (read >= 0) {
			bytesRead++;

			/*
			 * the checksum only covers data that is not signed
			 */
			PemOptions options = parsedHeader.getOptions();
			if (false == options.isSigned()) {
				checksumValue = checksum.updateByte(checksumValue, (byte) read);
			}
		} else {
			// The PEM stream ended before totalLength bytes, the size recorded in the archive
			// section.
			throw new ArchiveException(
					"Archive is corrupt, too few bytes in protected data");
		}
		return read;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		ensureOpen();

		if (!headerRead)
			readProtectedHeader();

		// make sure we don't read too much
		if (bytesRead == totalLength) {
			// Unlike read(), this does not close the stream, so the caller must call close() to
			// get results.
			return -1;
		}

		int read = pemStream.read(b, off, Math.min(len, totalLength - bytesRead));

		if (read >= 0) {
			bytesRead += read;

			PemOptions options = parsedHeader.getOptions();

			if (false == options.isSigned()) {
				checksumValue = checksum.updateBytes(checksumValue, b, off, read);
			}
		} else {
			throw new ArchiveException(
					"Archive is corrupt, too few bytes in protected data");
		}
		return read;
	}

	/**
	 * Returns fewer than length bytes only at end of stream. With stripEOLs, CR and LF are skipped
	 * and not counted.
	 */
	private int readPemBytes(byte[] buffer, int length, boolean stripEOLs)
			throws IOException {
		int count = 0;
		int b = 0;
		while (count < length) {
			b = in.read();
			if (b == -1)
				break;

			if (stripEOLs) {
				char c = (char) b;
				if (c == '\r' || c == '\n')
					continue;
			}

			buffer[count] = (byte) b;
			count++;
		}
		return count;
	}

	/* reads up to length bytes, growing the buffer only as data arrives */
	private byte[] readPemBytes(int length, boolean stripEOLs)
			throws IOException {
		// A negative length from a corrupt field yields an empty array, which then fails the
		// caller's length comparison.
		if (length < 0) {
			return new byte[0];
		}
		// Growing the buffer as bytes arrive keeps a large corrupt length from allocating its full
		// size up front.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(
				length, 8192));
		int count = 0;
		while (count < length) {
			int b = in.read();
			if (b == -1)
				break;

			if (stripEOLs) {
				char c = (char) b;
				if (c == '\r' || c == '\n')
					continue;
			}

			buffer.write(b);
			count++;
		}
		return buffer.toByteArray();
	}

	/* compares the stream against a literal, skipping line breaks */
	private boolean expectLiteral(String literal) throws IOException {
		byte[] searchFor = Util.toASCIIBytes(literal);
		int index = 0;
		while (index < searchFor.length) {
			// At end of stream the -1 from read() becomes a byte that matches no ASCII literal
			// character, so the method returns false instead of looping.
			byte next = (byte) in.read();
			char nextChar = (char) next;
			// Skipping line breaks here also consumes the CRLF that ends the previous line.
			if ((nextChar == '\r') || (nextChar == '\n')) {
				continue;
			}
			if (next != searchFor[index]) {
				return false;
			}
			index++;
		}
		return true;
	}

	/**
	 * <p>
	 * Reads the PEM header of the protected data and prepares the stream for
	 * reading the protected data.
	 * </p>
	 * 
	 * @exception IOException
	 */
	private void readProtectedHeader() throws IOException {
		if (!fileInfoRead)
			readFileSection();

		ensureOpen();
		// make sure we are where we expect
		if (!expectLiteral("[ENTRUST HEADER START]")) {
			throw new ArchiveException("Bad PEM header in archive");
		}
		parsedHeader = new PemParsedHeader(in, headerLength);

		// the file info tells whether the data is base64 encoded; it is
		// applied only after the header has been parsed
		parsedHeader.parse();
		boolean euroBase64 = false;
		if (fileInfo.getEncoding() == 1) {
			euroBase64 = true;
		}
		parsedHeader.setBase64Encoded(euroBase64);

		// The writer puts a CRLF after the end marker; the two reads below consume it, and end of
		// stream there means no protected data follows.
		if (expectLiteral("[ENTRUST HEADER END]")) {
			// good data header, no operations done yet

			if (in.read() == -1 || in.read() == -1) {
				throw new ArchiveException("Bad PEM header in archive");
			}
			/*
			 * the protected data follows the header
			 */

			LimitedInputStream dataStream = new LimitedInputStream(in, protectedLength,
					euroBase64);

			pemStream = new PemInputStream(keySource, dataStream);

			pemStream.setHeader(parsedHeader);
			headerRead = true;
		} else {
			// bad data, header is not EURO form
			throw new ArchiveException("Bad PEM header in archive");
		}
	}

	private void readFileSection() throws IOException {
		if (!archiveHeaderRead)
			readArchiveSection();

		ensureOpen();

		// make sure we are where we expect
		if (!expectLiteral("[ENTRUST FILE START]")) {
			throw new ArchiveException("Bad file header in archive");
			
		}

		byte[] versionProbe = new byte[2];
		// Stripping line breaks here consumes the CRLF after the start marker.
		if (readPemBytes(versionProbe, versionProbe.length, true) != versionProbe.length
				|| ((char) versionProbe[0]) != 'a'
				|| ((char) versionProbe[1]) != 'c') {
			throw new ArchiveException(
					"Unsupported archive version encountered: "
							+ (char) versionProbe[0] + (char) versionProbe[1]
							+ ", only supported version is ac");
		}

		byte[] fileLengthChecksumBytes = new byte[8];
		byte[] fileLengthBytes = new byte[8];
		byte[] headerLengthChecksumBytes = new byte[8];
		byte[] fileInfoLengthBytes = new byte[8];
		byte[] protectedLengthBytes = new byte[8];
		byte[] headerChecksumBytes = new byte[8];
		byte[] expectedLengthBytes = new byte[8];

		// The seven fields are contiguous 8-character Base64 values, read without line-break
		// stripping, in the order ArchiveCreator writes them.
		if ((readPemBytes(fileLengthChecksumBytes, fileLengthChecksumBytes.length, false) != fileLengthChecksumBytes.length)
				|| (readPemBytes(fileLengthBytes, fileLengthBytes.length, false) != fileLengthBytes.length)
				|| (readPemBytes(headerLengthChecksumBytes,
						headerLengthChecksumBytes.length, false) != headerLengthChecksumBytes.length)
				|| (readPemBytes(fileInfoLengthBytes,
						fileInfoLengthBytes.length, false) != fileInfoLengthBytes.length)
				|| (readPemBytes(protectedLengthBytes,
						protectedLengthBytes.length, false) != protectedLengthBytes.length)
				|| (readPemBytes(headerChecksumBytes,
						headerChecksumBytes.length, false) != headerChecksumBytes.length)
				|| (readPemBytes(expectedLengthBytes,
						expectedLengthBytes.length, false) != expectedLengthBytes.length)) {

			throw new ArchiveException("Could not read file header");
		}

		fileLengthChecksumBytes = Util.Base64Decode(fileLengthChecksumBytes);
		fileLengthBytes = Util.Base64Decode(fileLengthBytes);
		headerLengthChecksumBytes = Util.Base64Decode(headerLengthChecksumBytes);
		fileInfoLengthBytes = Util.Base64Decode(fileInfoLengthBytes);
		protectedLengthBytes = Util.Base64Decode(protectedLengthBytes);
		headerChecksumBytes = Util.Base64Decode(headerChecksumBytes);
		expectedLengthBytes = Util.Base64Decode(expectedLengthBytes);

		int fileLengthChecksum = Base64Checksum
				.bytesToInt(fileLengthChecksumBytes);
		fileLength = Base64Checksum.bytesToInt(fileLengthBytes);
		// The third field carries the PEM header length.
		headerLength = Base64Checksum.bytesToInt(headerLengthChecksumBytes);
		int fileInfoLength = Base64Checksum.bytesToInt(fileInfoLengthBytes);
		protectedLength = Base64Checksum.bytesToInt(protectedLengthBytes);
		int headerChecksum = Base64Checksum.bytesToInt(headerChecksumBytes);
		// The last field is the CRC written by ArchiveCreator, compared in close().
		expectedLength = Base64Checksum.bytesToInt(expectedLengthBytes);
		
		// int overflow in this sum wraps the same way on both sides.
		if (fileLengthChecksum != ~(fileLength + headerLength + fileInfoLength + protectedLength)) {
			throw new ArchiveException(
					"Bad checksum in file header, archive is corrupt");
		}
		
		
		// Line breaks are stripped so the count matches the length recorded by the writer.
		byte[] fileInfoBase64Bytes = readPemBytes(fileInfoLength, true);

		if (fileInfoBase64Bytes.length != fileInfoLength) {
			throw new ArchiveException("Bad file info encoded in header");
		}

		if (headerChecksum != Base64Checksum
				.checksum(fileInfoBase64Bytes)) {
			throw new ArchiveException(
					"Bad file info encoded in header, checksum incorrect");
		}

		byte[] fileInfoASNBytes = Util.Base64Decode(fileInfoBase64Bytes);

		try {
			fileInfo = new FileInfo();
			fileInfo.decode(DerCoder.decode(fileInfoASNBytes));
		} catch (CodingException ce) {
			throw new ArchiveException("Badly encoded file info in header", ce);
		}
		fileInfoRead = true;

	}

	/**
	 * <p>
	 * Reads out the header outlining the main archive and gets us ready to
	 * decrypt (or verify signature)
	 * </p>
	 * 
	 */
	private void readArchiveSection() throws IOException {
		ensureOpen();

		// make sure we are where we expect
		if (!expectLiteral("[ENTRUST ARCHIVE START]")) {
			throw new ArchiveException("Bad archive header");
		}
		if (!expectLiteral("NTFAaa")) {
			throw new ArchiveException("Bad archive version information");
		}

		byte[] fileHeaderLengthChecksumBytes = new byte[8];
		byte[] fileHeaderChecksumBytes = new byte[8];
		byte[] fileHeaderLengthBytes = new byte[8];

		// Fields in writer order are ~length, the length of the Base64 archive info, and its
		// checksum. fileHeaderChecksum holds the length and fileHeaderLength the checksum.
		if ((readPemBytes(fileHeaderLengthChecksumBytes,
				fileHeaderLengthChecksumBytes.length, false) != fileHeaderLengthChecksumBytes.length)
				|| (readPemBytes(fileHeaderChecksumBytes,
						fileHeaderChecksumBytes.length, false) != fileHeaderChecksumBytes.length)
				|| (readPemBytes(fileHeaderLengthBytes,
						fileHeaderLengthBytes.length, false) != fileHeaderLengthBytes.length)) {
			throw new ArchiveException("Could not read archive header");
		}

		fileHeaderLengthChecksumBytes = Util
				.Base64Decode(fileHeaderLengthChecksumBytes);
		fileHeaderLengthBytes = Util.Base64Decode(fileHeaderLengthBytes);
		fileHeaderChecksumBytes = Util.Base64Decode(fileHeaderChecksumBytes);

		int fileHeaderLengthChecksum = Base64Checksum
				.bytesToInt(fileHeaderLengthChecksumBytes);
		int fileHeaderLength = Base64Checksum
				.bytesToInt(fileHeaderLengthBytes);
		int fileHeaderChecksum = Base64Checksum
				.bytesToInt(fileHeaderChecksumBytes);

		// Example: a length of 100 must come with a first field of -101.
		if (fileHeaderLengthChecksum != ~fileHeaderChecksum) {
			throw new ArchiveException(
					"Bad checksum in archive header, archive is corrupt");
		}

		byte[] fileHeaderBase64Bytes = readPemBytes(fileHeaderChecksum, true);
		
		if (fileHeaderBase64Bytes.length != fileHeaderChecksum) {
			throw new ArchiveException("Bad archive info encoded in header");
		}

		if (fileHeaderLength != Base64Checksum.checksum(fileHeaderBase64Bytes)) {
			throw new ArchiveException(
					"Bad archive info encoded in header, checksum incorrect");
		}
		byte[] fileHeaderASNBytes = Util.Base64Decode(fileHeaderBase64Bytes);

		try {
			archiveInfo = new Archive();
			archiveInfo.decode(DerCoder.decode(fileHeaderASNBytes));
		} catch (CodingException ce) {
			throw new ArchiveException("Badly encoded archive info in header",
					ce);
		}

		ArchiveFile[] files = archiveInfo.getFiles();
		// Only single-file archives are read; getIncludedFileName depends on exactly one entry.
		if (files.length > 1)
			throw new ArchiveException(
					"Archive includes multiple files, not supported by this toolkit");
		else if (files.length == 0)
			throw new ArchiveException("Archive does not include any files!");

		// The recorded file size bounds how many plaintext bytes read() returns.
		totalLength = files[0].getVersion();

		archiveHeaderRead = true;

	}

	/**
	 * Reads through the archive, file and PEM headers if needed, leaving the stream at the
	 * protected data.
	 */
	public PemOptions getFileProtectionOptions() throws ArchiveException,
			IOException {
		// make sure we have the file info
		if (!headerRead)
			readProtectedHeader();

		return parsedHeader.getOptions();
	}

	/**
	 * Reads only the archive section if needed.
	 */
	public String getIncludedFileName() throws ArchiveException, IOException {
		// make sure we have the data
		if (!archiveHeaderRead)
			readArchiveSection();

		ArchiveFile file = archiveInfo.getFiles()[0];

		return file.getName();
	}

	public ArchiveResults getArchiveResults() throws ArchiveException {
		if (results == null)
			throw new ArchiveException("Results have not yet "
					+ "been calculated, stream must be closed before "
					+ "calling this method.");

		return results;
	}

	/**
	 * <p>
	 * Create an input stream that reads a protected archive
	 * </p>
	 * 
	 * @param keySource
	 *            the key source to use
	 * @param in
	 *            the stream from which to read the protected stream
	 */
	public ArchiveInputStream(KeyAndCertificateSource keySource,
			InputStream in) {
		super(in);
		this.keySource = keySource;
	}
}
