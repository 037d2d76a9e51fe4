package com.solrator.toolkit.archive;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p> This stream-oriented class is responsible for encoding, signing and/or encrypting 
 * a single file. <b>WARNING</b>: this class must be used according to strict operating
 * principles while creating an archive for the file to be valid. Namely:
 * <ol>
 * <li>After the ArchiveCreator is instantiated call any required <code>addRecipients</code>
 * calls. 
 * <li>call process() repeated until 
 * it returns -1.
 * <li>Make sure to call abort() if the file is not successfully generated.
 * </ol>
 * If any of these rules are not followed the resulting archive may not be readable by
 * the receiver.
 * </p>
 */
public class ArchiveCreator {
	/* a reference to the user */
	private User user = null;

	/* the PEM options of the protection we are applying to the archive */
	private PemOptions pemOptions = null;

	/* the stream on which we use to write the protected form data to */
	private OutputStream outputStream;

	/* the stream from which we read the data to protect */
	private FileInputStream sourceStream = null;

	/* the PEM wrapper used to protect file data */
	private PemOutputStream pemStream = null;

	/* where the protected data written by the PEM stream is stored */
	private OutputStream dataStream = null;

	/* where the PEM headers are stored */
	private ByteArrayOutputStream headerBuffer = null;

	/* our archive structure, listing the protected files */
	private Archive archiveInfo = new Archive();

	private FileInfo fileInfo = new FileInfo();

	/* the checksum we calculate over the unprotected data */
	private int checksumValue = 0;

	/**
	 * The reader builds its Crc16 with the same argument, and the two must change together for its
	 * comparison to hold.
	 */
	private Crc16 checksum = new Crc16(33796);

	/* number of bytes of the source file processed so far */
	private int processedLength = 0;

	/**
	 * This is the source size taken at construction. process() finishes once this many bytes have
	 * been read.
	 */
	private int totalLength = 0;

	/** a flag indicating an aborted process */
	private boolean aborted = false;

	/** set once the archive has been written out */
	private boolean finished = false;

	/**
	 * <p> Adds trusted recipients from the list of trusted certificates. We
	 * accept those that may be used for encryption or key agreement (or where
	 * key usage is not defined). The user must be permitted to encrypt for
	 * arbitrary certificates (PAB).
	 * </p>
	 */
	public void addTrustedRecipients(X509Certificate[] certificates)
			throws ArchiveException {
		// After abort() the PEM stream is no longer usable, so this returns without adding
		// anything.
		if (true == aborted) {
			return;
		}
		// The permission is checked before filtering, so even an empty array throws for a user
		// without PAB permission.
		if (false == user.getClientSettings().getPermitPAB()) {
			throw new ArchiveException(
					"User is not allowed to encrypt for arbitrary certificates.");
		}

		List list = new ArrayList(certificates.length);
		for (int i = 0; i < certificates.length; i++) {
			boolean[] keyUsage = certificates[i].getKeyUsage();
			// X.509 key usage bits 2, 3 and 4 are keyEncipherment, dataEncipherment and
			// keyAgreement. A certificate without the extension is accepted, and one that fails
			// the test is dropped without being reported.
			if ((keyUsage == null) || keyUsage[2] || keyUsage[3]
					|| keyUsage[4]) {
				list.add(certificates[i]);
			}
		}
		// Unlike addRecipients, these certificates are not validated against the certificate
		// store.
		pemStream.addRecipients((X509Certificate[]) list
				.toArray(new X509Certificate[list.size()]));
	}

	/**
	 * <p>
	 * Adds the list of certificates to the list of recipients to encrypt for,
	 * if they may be used for encryption or key agreement and validate
	 * against the user's certificate store.
	 * </p>
	 * 
	 * @param certificates
	 *            the certificates to add
	 * @return the list of certificates that failed to be added
	 */
	public X509Certificate[] addRecipients(X509Certificate[] certificates) {
		if (true == aborted) {
			// Nothing is added after abort, so every certificate is reported as rejected.
			return certificates;
		}
		List extra = new ArrayList(certificates.length);
		List valid = new ArrayList(certificates.length);

		for (int i = 0; i < certificates.length; i++) {
			boolean[] keyUsage = certificates[i].getKeyUsage();
			if ((keyUsage == null) || keyUsage[2] || keyUsage[3]
					|| keyUsage[4]) {
				try {
					// Any exception, not only a certification error, puts the certificate in the
					// rejected list.
					user.getCertificateStore().validate(certificates[i]);
					valid.add(certificates[i]);
				} catch (Exception e) {
					extra.add(certificates[i]);
				}
			} else {
				extra.add(certificates[i]);
			}
		}
		pemStream.addRecipients((X509Certificate[]) valid
				.toArray(new X509Certificate[valid.size()]));
		return (X509Certificate[]) extra.toArray(new X509Certificate[extra
				.size()]);

	}

	public void useOAEP(boolean useOAEP) {
		pemStream.useOAEP(useOAEP);
	}

	/**
	 * <p>
	 * Finishes the archive by writing its sections and closing the streams.
	 * </p>
	 * 
	 * @exception ArchiveException
	 *                if the archive header cannot be encoded
	 */
	private void finishArchive() throws ArchiveException, IOException {
		finished = true;
	
		// close our pem stream
		pemStream.close();

		sourceStream.close();

		try {
			// The archive section must come before the file section, because ArchiveInputStream
			// reads them in this order. Both run only after the PEM stream is closed, since they
			// read the final contents and sizes of dataStream and headerBuffer.
			writeArchiveSection();

			writeFileSection();
			// close all streams
			outputStream.close();

		} catch (CodingException e) {
			throw new ArchiveException("Error encoding Archive header", e);
		}
	}

	/**
	 * Layout: start marker, version tag, then three 8-character Base64 fields (~length, length,
	 * checksum of the Base64 archive info), a blank line, and the Base64 archive info itself.
	 */
	private void writeArchiveSection() throws CodingException, IOException {
		outputStream.write(Util
				.toASCIIBytes("[ENTRUST ARCHIVE START]\r\n"));
		// Version tag; ArchiveInputStream rejects anything else.
		outputStream.write(Util
				.toASCIIBytes("NTFAaa"));

		byte[] asnData = DerCoder.encode(archiveInfo.toASN1Object());
		byte[] base64Data = Util.Base64Encode(asnData);
		int[] archiveHeaderLength = new int[1];
		int archiveChecksum = Base64Checksum.checksumCounting(base64Data,
				archiveHeaderLength);
		// The complement lets the reader check the length field: a length of 100 is paired with
		// -101.
		int archiveHeaderLengthChecksum = ~archiveHeaderLength[0];
		byte[] archiveHeaderLengthChecksumBytes = Base64Checksum
				.intToBytes(archiveHeaderLengthChecksum);
		byte[] archiveHeaderLengthBytes = Base64Checksum
				.intToBytes(archiveHeaderLength[0]);
		byte[] archiveHeaderChecksumBytes = Base64Checksum
				.intToBytes(archiveChecksum);

		archiveHeaderLengthChecksumBytes = Util
				.Base64Encode(archiveHeaderLengthChecksumBytes);
		archiveHeaderLengthBytes = Util.Base64Encode(archiveHeaderLengthBytes);
		archiveHeaderChecksumBytes = Util
				.Base64Encode(archiveHeaderChecksumBytes);

		// Order matters: the reader takes three consecutive 8-character fields with no separators
		// between them.
		outputStream.write(archiveHeaderLengthChecksumBytes);
		outputStream.write(archiveHeaderLengthBytes);
		outputStream.write(archiveHeaderChecksumBytes);
		outputStream.write(Util
				.toASCIIBytes("\r\n\r\n"));

		outputStream.write(base64Data);

		outputStream.write(Util
				.toASCIIBytes("\r\n"));

	}

	/**
	 * Layout: start marker, version tag, seven 8-character Base64 fields, a blank line, the Base64
	 * file info, the PEM header between its own markers, then the protected data and the end
	 * marker.
	 */
	private void writeFileSection() throws IOException, CodingException {
		outputStream.write(Util
				.toASCIIBytes("[ENTRUST FILE START]\r\n"));
		outputStream.write(Util
				.toASCIIBytes("ac"));

		byte[] header = headerBuffer.toByteArray();
		byte[] data = null;
		int protectedLength = 0;
		if (dataStream instanceof ByteArrayOutputStream) {
			data = ((ByteArrayOutputStream) dataStream).toByteArray();
			
			// we don't count the number of carriage returns
			protectedLength = data.length - pemStream.countCRLFBytesWrittenDuringBase64Encoding();
		} else {
			long dataLength = ((FileBackedOutputStream) dataStream)
					.getByteCount();
			// Lengths are recorded as 32-bit values, so a larger count cannot be written.
			if (dataLength > 0xffffffffL)
				throw new IOException(
						"Archive format is incapable of supporting files 4GB in size or larger");
			protectedLength = (int) dataLength - pemStream.countCRLFBytesWrittenDuringBase64Encoding();
		}
		int headerLength = header.length;
		int[] fileInfoLength = new int[1];
		byte[] base64Data = Util.Base64Encode(DerCoder.encode(fileInfo
				.toASN1Object()));
		int fileInfoChecksum = Base64Checksum.checksumCounting(base64Data,
				fileInfoLength);
		// The reader takes this value as fileLength and uses it only in the header checksum test.
		int contentLength = 20 + headerLength
				+ fileInfoLength[0] + protectedLength;
		// The reader recomputes ~(second field + headerLength + fileInfoLength + protectedLength)
		// and compares it with this first field. Example: headerLength 100, fileInfoLength 60 and
		// protectedLength 120 give contentLength 300, a sum of 580, and a field of ~580 = -581.
		int fileLength = ~(contentLength + headerLength + fileInfoLength[0] + protectedLength);
		byte[] fileChecksumBytes = Util.Base64Encode(Base64Checksum
				.intToBytes(fileLength));
		byte[] fileInfoLengthChecksumBytes = Util.Base64Encode(Base64Checksum
				.intToBytes(contentLength));
		byte[] fileInfoChecksumBytes = Util.Base64Encode(Base64Checksum
				.intToBytes(fileInfoChecksum));
		byte[] fileInfoLengthBytes = Util.Base64Encode(Base64Checksum
				.intToBytes(fileInfoLength[0]));
		byte[] protectedLengthBytes = Util.Base64Encode(Base64Checksum
				.intToBytes(protectedLength));
		// This stays 0 for signed archives, because process() skips the CRC then.
		byte[] protectedChecksumBytes = Util.Base64Encode(Base64Checksum
				.intToBytes(this.checksumValue));
		byte[] headerLengthBytes = Util.Base64Encode(Base64Checksum
				.intToBytes(headerLength));
		
		// This order is what ArchiveInputStream.readFileSection expects: checksum, content length,
		// header length, file info length, protected length, file info checksum, CRC.
		outputStream.write(fileChecksumBytes);
		outputStream.write(fileInfoLengthChecksumBytes);
		outputStream.write(headerLengthBytes);
		
		outputStream.write(fileInfoLengthBytes);
		outputStream.write(protectedLengthBytes);
		outputStream.write(fileInfoChecksumBytes);
		outputStream.write(protectedChecksumBytes);

		outputStream.write(Util
				.toASCIIBytes("\r\n\r\n"));
		
		outputStream.write(base64Data);
		
		outputStream.write(Util
				.toASCIIBytes("\r\n"));

		outputStream.write(Util
				.toASCIIBytes("[ENTRUST HEADER START]\r\n"));
		

		// write header as is
		outputStream.write(header);
		
		outputStream.write(Util
				.toASCIIBytes("[ENTRUST HEADER END]\r\n"));
		if (data == null) {
			// our data will not fit in memory, copy it over
			byte[] buffer = new byte[16384];
			int index = 0;
			FileBackedInputStream fis = new FileBackedInputStream(
					(FileBackedOutputStream) dataStream);
			try {
				while ((index = fis.read(buffer)) != -1) {
					outputStream.write(buffer, 0, index);
				}
			} finally {
				fis.close();
			}
		} else {
			// we have the data in memory, its one large write
			outputStream.write(data);
		}
		
		// write closing boundary
		outputStream.write(Util
				.toASCIIBytes("\r\n[ENTRUST FILE END]\r\n"));
	}

	/**
	 * <p>
	 * Reads the next block of the source file and hands it off to the PEM
	 * wrapper; once the end of the file is reached the archive is finished
	 * and its streams are closed.
	 * </p>
	 * 
	 * @return an integer which is > 0 if there is still data to process
	 * @exception ArchiveException
	 */
	public int process() throws ArchiveException, IOException {
		if (true == aborted) {
			throw new ArchiveException(
					"Processing was aborted, cannot continue");
		}

		if (processedLength == totalLength) {
			// An empty source has no blocks to read, so the archive is finished here.
			if (totalLength == 0 && !finished)
				finishArchive();
			return -1;
		}

		// this may block, we should be running in a thread
		byte[] buffer = new byte[8192];
		int read = sourceStream.read(buffer);
		// Hitting end of file before totalLength bytes means the file is shorter than its recorded
		// size.
		if (read < 0)
			throw new ArchiveException("Could not read all file to protect");

		if (false == pemOptions.isSigned()) {
			// The CRC covers plaintext only for unsigned archives, matching what
			// ArchiveInputStream does.
			checksumValue = checksum.updateBytes(checksumValue, buffer, 0, read);
		}
		
		// write out
		pemStream.write(buffer, 0, read);

		// bump the counter
		processedLength += read;

		// clean up buffer
		buffer = null;

		// check the limits
		if (processedLength >= totalLength) {
			// Reaching the recorded size writes both sections and closes every stream, including
			// the caller's outputStream.
			finishArchive();
			return -1;
		}
		return 1;
	}

	/**
	 * Calling this more than once has no further effect. Close failures are ignored, the caller's
	 * outputStream is closed too, and later process() calls throw.
	 */
	public void abort() {
		if (true == aborted) 
			return;
		
		user = null;
		pemOptions = null;

		// close our streams, assuming flush will do no harm
		try {
			outputStream.close();
		} catch (IOException e) {
		}

		try {
			sourceStream.close();
		} catch (IOException e) {
		}

		try {
			dataStream.close();
			headerBuffer.close();
		} catch (IOException e) {
		}

		outputStream = null;
		sourceStream = null;
		dataStream = null;
		headerBuffer = null;
		
		aborted =  true;
	}
	
	/**
	 * <p>
	 * Initializes our streaming operation given a user, file, PEM options,
	 * encryption and signing operation to perform.
	 * </p>
	 * 
	 * <p>
	 * BE NOTE that putting files in memory can cause a severe resource
	 * bottleneck. 
	 * </p>
	 * 
	 * @param user
	 *            the user we find keys for
	 * @param sourceFile
	 *            the file to protect
	 * @param options
	 *            the PEM options to protect the file with (at least one of
	 *            encrypted or signed must be set)
	 * @param fboOptions
	 *            the FileBackedOutputStream options specifying how large files
	 *            are to be handled (for temporary files)
	 * @param outputStream
	 *            the stream on which the archive is written
	 * @exception FileNotFoundException
	 *                if the source file cannot be opened for input
	 * @exception ArchiveException
	 *                if the options are invalid (neither encrypted nor signed
	 *                set)
	 */
	public ArchiveCreator(User user, File sourceFile, PemOptions options,
			LargeFileOptions fboOptions, OutputStream outputStream)
			throws FileNotFoundException, UserNotLoggedInException,
			ArchiveException {
		this.outputStream = outputStream;
		// Options are validated before any stream is built or the source opened.
		setOptions(options);
		this.user = user;

		if (fboOptions == null) {
			// Without large-file options the whole protected output is held in memory, starting at
			// 128 KB.
			dataStream = new ByteArrayOutputStream(128 * 1024);
		} else {
			dataStream = new FileBackedOutputStream(
					fboOptions.getMemorySizeMB(),
					fboOptions.getStorageFileSizeMB(),
					fboOptions.getStorageDirectory(),
					fboOptions.getStorageFilePrefix(),
					fboOptions.getStorageFileSuffix());
		}
		headerBuffer = new ByteArrayOutputStream(16384);
		pemStream = new PemOutputStream(user, options, 
				dataStream, headerBuffer);
		// The source size is recorded as a signed 32-bit value.
		if (sourceFile.length() > Integer.MAX_VALUE)
			throw new ArchiveException(
					"Archive format is incapable of supporting files 2GB in size or larger");
		// prepare the input stream
		sourceStream = new FileInputStream(sourceFile);

		ArchiveFile protectedFile = new ArchiveFile();
		protectedFile.setName(sourceFile.getName());
		// The file size is stored through setVersion and read back as totalLength on both sides.
		// The int cast bounds it to the int range.
		protectedFile.setVersion((int) sourceFile.length());
		// crypto operation: 2 = signed and encrypted, 0 = signed, 1 = encrypted
		if (pemOptions.isSigned() && pemOptions.isEncrypted()) {
			protectedFile.setCryptoOp(2);
		} else if (pemOptions.isSigned()) {
			protectedFile.setCryptoOp(0);
		} else if (pemOptions.isEncrypted()) {
			protectedFile.setCryptoOp(1);
		}

		archiveInfo.addFile(protectedFile);

		fileInfo.setFile(sourceFile);
		// encoding: 1 = base64, 0 = binary
		if (pemOptions.isBase64Encoded()) {
			fileInfo.setEncoding(1);
		} else {
			fileInfo.setEncoding(0);
		}

		// set the bounds
		totalLength = protectedFile.getVersion();
	}

	public ArchiveCreator(User user, File sourceFile, PemOptions options,
			OutputStream outputStream) throws FileNotFoundException,
			UserNotLoggedInException, ArchiveException {
		this(user, sourceFile, options, /* fbos */null, outputStream);
	}

	private void setOptions(PemOptions options) throws ArchiveException {
		if (!options.isEncrypted() && !options.isSigned()) {
			throw new ArchiveException("Bad options, "
					+ "at least one of encrypted or signed must be set");
		}
		// The creator keeps its own PemOptions instance, built from the caller's.
		pemOptions = new PemOptions(options);
	}
}
