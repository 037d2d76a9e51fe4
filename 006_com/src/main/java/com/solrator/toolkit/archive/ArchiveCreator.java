package com.solrator.toolkit.archive;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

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
 * A class for writing a FileProtect file archive.
 *
 * <p>The archive format is simply a way of packaging together a file and header data
 * related to the PEM data for that file.</p>
 */
public class ArchiveCreator {

    // the user to use when creating the PEM information
    private User user                      = null;

    // the options that will apply to the contained file
    private PemOptions options             = null;

    // the stream to write the archive to
    private OutputStream output;

    // source of the file to protect
    private FileInputStream fileInput      = null;
    // output stream used to write PEM outputStream.
    private PemOutputStream pemOutput      = null;
    // temporary storage
    private OutputStream storage           = null;
    // stream for writing out the pem header to, buffered until the end
    private ByteArrayOutputStream headerBuffer   = null;

    // info about the fileProtect archive itself and the file which is going into it.
    private ArchiveInfo archiveInfo = new ArchiveInfo();
    private FileInfo fileInfo = new FileInfo();

    // checksum of data run so far
    private int dataChecksum    = 0;
    /**
     * Must be built with the same value as the Checksum in ArchiveInputStream, or the data
     * checksum written here will not match on read.
     */
    private Checksum checksumCalculator = new Checksum(33796);

    /**
     * bytesProcessed counts bytes fed to the PEM stream. totalLength is the file length taken at
     * construction and decides when process() finishes.
     */
    private int bytesProcessed = 0;
    private int totalLength = 0;

    // size of each chunk read from the file
    private final static int expectedDataLength = 8192;


    // has this been aborted yet.
    private boolean aborted = false;

    // has the archive been written out yet.
    private boolean finished = false;



    /**
     *
     * @param user
     * @param fileToSecure
     * @param options
     * @param output   Output stream to write the archive to
     * @throws com.solrator.toolkit.exceptions.UserNotLoggedInException
     * @throws com.solrator.toolkit.exceptions.ArchiveException
     * @throws java.io.FileNotFoundException   File that needs to be processed could not be found
     */
    public ArchiveCreator(User user, File fileToSecure, PemOptions options, OutputStream output)
            throws ArchiveException, UserNotLoggedInException, FileNotFoundException {

        // Passing null large-file options keeps all intermediate storage in memory.
        this(user, fileToSecure, options, null, output);
    }


    /**
     *
     * @param user
     * @param fileToSecure
     * @param options
     * @param largeFileOptions
     * @throws com.solrator.toolkit.exceptions.UserNotLoggedInException
     * @param output   Output stream to write the PEM protected file to
     * @throws com.solrator.toolkit.exceptions.ArchiveException
     * @throws java.io.FileNotFoundException   File to process could not be found
     */
    public ArchiveCreator(User user, File fileToSecure, PemOptions options, LargeFileOptions largeFileOptions,
                                                                    OutputStream output)
               throws ArchiveException, UserNotLoggedInException, FileNotFoundException {
        this.output = output;

        // verify the settings on the pem options are valid
        validateOptions(options);

        if (fileToSecure.length() > Integer.MAX_VALUE) {
            throw new ArchiveException("Archive format cannot hold files 2GB in size or larger");
        }

        // set-up the various input and output streams.
        this.user = user;

        // without large file options everything is kept in memory
        if(largeFileOptions == null)
            storage = new ByteArrayOutputStream(128 << 10);
        else
            storage = new SpillingOutputStream(largeFileOptions.getMemorySizeMB(),
                                          largeFileOptions.getStorageFileSizeMB(),
                                          largeFileOptions.getStorageDirectory(),
                                          largeFileOptions.getStorageFilePrefix(),
                                          largeFileOptions.getStorageFileSuffix());
        // The PEM header is buffered apart from the body because the file section writes it before
        // the body. It is only known once all data is processed. The initial capacity 16 << 10 is
        // 16384 bytes.
        headerBuffer = new ByteArrayOutputStream(16 << 10);
        // create the buffered pem stream
        pemOutput = new PemOutputStream(user, options, storage, headerBuffer);

        // Throws FileNotFoundException here if the file is missing, after the PEM stream has
        // already been set up.
        fileInput = new FileInputStream(fileToSecure);

        // assemble the info that will be embedded in the archive about the file
        // start with the file entry
        FileEntry fileEntry = new FileEntry();
        fileEntry.setFileName(fileToSecure.getName());
        // The length is narrowed to int. It becomes totalLength, so it is the number of bytes
        // process() reads.
        fileEntry.setFileLength((int) fileToSecure.length());

        // Code types are 2 for signed and encrypted, 0 for signed only, and 1 for encrypted only.
        // validateOptions guarantees at least one is set, so one branch always applies.
        if (this.options.isSigned() && this.options.isEncrypted()) {
            // signed and encrypted
            fileEntry.setCodeType(2);
        } else {
            if (this.options.isSigned()) {
                // signed
                fileEntry.setCodeType(0);
            } else if (this.options.isEncrypted()) {
                // encrypted
                fileEntry.setCodeType(1);
            }
        }

        // and then add the file entry info into archiveEntry

        archiveInfo.addFileEntry(fileEntry);

        fileInfo.setFile(fileToSecure);

        // ArchiveInputStream treats only encoding 1 as Base64. Any other value is read as binary.
        if (this.options.isBase64Encoded()) {
            // pem-format, indicate base64encoding
            fileInfo.setEncoding(1);
        } else {
            // !pem-format, indicate binary encoding
            fileInfo.setEncoding(0);
        }

        // Reading stops at the length recorded in the archive entry, so the data written matches
        // what the reader expects.
        totalLength = fileEntry.getFileLength();
    }


    /*********************************************************************************************
     * Private Methods
     */

    /**
     * Verifies the options selected meet the requirements of the archive format, and then stores
     * them in this.options
     * @param options   The options to use for protecting the file
     * @throws com.solrator.toolkit.exceptions.ArchiveException Selected options are invalid in the context of an archive file
     */
    private void validateOptions(PemOptions options) throws ArchiveException {

        // the file must be encrypted, signed, or both
        if (!options.isEncrypted() && !options.isSigned()) {
            // Thrown before any option is stored, so a rejected call leaves this.options unset.
            throw new ArchiveException("Bad options, at least one of encrypted or signed must be set");
        }

        // A new PemOptions built from the caller's is stored, rather than the caller's object.
        this.options = new PemOptions(options);

    }

    /**
     * Adds the recipients that can be encrypted for and that validate against the user's
     * certificate store.
     *
     * @param certificates
     * @return the certificates that were not added
     */

    public X509Certificate[] addRecipients(X509Certificate[] certificates) {

        // After abort nothing is added, and every certificate comes back as not added.
        if (true == aborted) return certificates;

        List filteredCertificates = new ArrayList(certificates.length);
        List certificatesToAdd = new ArrayList(certificates.length);

        for (int i = 0; i < certificates.length; i++) {
            // The key usage is null when the certificate has no key usage extension. Such
            // certificates go on to store validation.
            boolean[] ku = certificates[i].getKeyUsage();
            // bits 2, 3 and 4 are key encipherment, data encipherment and key agreement

            if(ku != null && !ku[2] && !ku[3] && !ku[4]) {
                // key usage is present but does not permit encryption
                filteredCertificates.add(certificates[i]);
            } else {
                try {
                    // Any exception from validation counts as failure and puts the certificate in
                    // the returned list.
                    user.getCertificateStore().validate(certificates[i]);

                    // the certificate validated, pass it on to the pem output stream
                    certificatesToAdd.add(certificates[i]);
                } catch (Exception e) {
                    // the certificate did not validate
                    filteredCertificates.add(certificates[i]);
                }
            }
        } // end for loop

        // Called even when no certificate passed, in which case an empty array is passed on.
        pemOutput.addRecipients((X509Certificate[]) certificatesToAdd.toArray(new X509Certificate[certificatesToAdd.size()]));


        return (X509Certificate[]) filteredCertificates.toArray(new X509Certificate[filteredCertificates.size()]);
    }

    /**
     *
     * @param certificates
     * @throws com.solrator.toolkit.exceptions.ArchiveException
     */
    public void addTrustedRecipients(X509Certificate[] certificates) throws ArchiveException {

        // After abort the call is silently ignored.
        if (true == aborted) return;

        // The user must be allowed to encrypt for arbitrary certificates.
        if (false == user.getClientSettings().getPermitPAB()) {
            // Thrown before any certificate is examined.
            throw new ArchiveException("User is not allowed to encrypt for arbitrary certificates.");
        }

        List certificatesToAdd = new ArrayList(certificates.length);

        for (int i = 0; i < certificates.length; i++) {
            // Unlike addRecipients, no store validation is done here.
            boolean[] ku = certificates[i].getKeyUsage();
            // if there is key usage info in the certificate, make sure it includes encryption
            // (bits 2, 3 and 4 are key encipherment, data encipherment and key agreement)
            if(ku == null || ku[2] || ku[3] || ku[4]) {
                // Certificates whose key usage excludes all three encryption bits are dropped
                // without being reported back.
                certificatesToAdd.add(certificates[i]);
            }
        }

        pemOutput.addRecipients((X509Certificate[]) certificatesToAdd.toArray(new X509Certificate[certificatesToAdd.size()]));
    }

    /**
     *           Sets whether OAEP is used
     *
     * @param value
     */
    public void useOAEP(boolean value) {
        pemOutput.useOAEP(value);
    }


    /**
     * Keeps processing incremental pieces of the file
     * @return      1   If another call to <code>process()</code> is required,
     *              -1 if no more processing is required
     * @throws java.io.IOException
     * @throws com.solrator.toolkit.exceptions.ArchiveException
     */
    public int process() throws IOException, ArchiveException {
        // After abort, process() throws rather than returning -1, so a caller's loop ends with an
        // exception.
        if (true == aborted) {
            throw new ArchiveException("Processing was aborted, cannot continue");
        }

        // check if we have finished the processing already, so this can be called in a loop
        if (bytesProcessed == totalLength) {
            if (!finished) finishArchive();
            return -1;
        }

        // Reads at most 8192 bytes per call. A short read is accepted and counted as it comes.
        byte[] dataIn = new byte[expectedDataLength];
        int bytesRead = fileInput.read(dataIn);

        // End of stream before totalLength is reached means the file holds fewer bytes than at
        // construction.
        if(bytesRead < 0) {
            throw new ArchiveException("Could not read all file to protect");
        }

        // run the checksum
        if(!options.isSigned()) {
            // The data checksum is kept only for unsigned content. Signed archives write 0, and
            // the reader follows the same rule.
            dataChecksum = checksumCalculator.update(dataChecksum, dataIn, 0, bytesRead);
        }

        pemOutput.write(dataIn, 0, bytesRead);
        dataIn = null;

        bytesProcessed += bytesRead;

        // Uses >= so processing ends on the chunk that reaches the recorded length. All bytes of
        // that chunk are still written.
        if(bytesProcessed >= totalLength) {
            finishArchive();
            return -1;
        }

        return 1;
    }

    /**
     * Aborts the archive creation processing.
     */
    public void abort() {

        // abort() is idempotent; a second call does nothing.
        if (aborted) return;

        user = null;
        options = null;

        // Close failures are ignored so that abort always ends in the aborted state.
        try { output.close(); } catch (java.io.IOException ioe) { }
        try { fileInput.close(); } catch (java.io.IOException ioe) { }
        try { 
            storage.close();
            headerBuffer.close();
        } catch (java.io.IOException ioe) { }

        output      = null;
        fileInput   = null;
        storage     = null;
        headerBuffer = null;

        // From here on addRecipients returns its input, addTrustedRecipients does nothing and
        // process() throws.
        aborted = true;

    }


    private void finishArchive() throws IOException, ArchiveException {
        finished = true;

        // Closing the PEM stream first flushes all protected data and the header into storage and
        // headerBuffer. Their sizes are read after this.
        pemOutput.close();
        fileInput.close();

        try {
            // The archive header must come before the file section. The output stream is closed
            // here and owned by this class from then on.
            writeArchiveHeader();
            writeFileSection();
            output.close();
        } catch (iaik.asn1.CodingException ce) {
            throw new ArchiveException("Error encoding Archive header", ce);
        }

    }

    private void writeArchiveHeader() throws IOException, iaik.asn1.CodingException{

        // write the header string
        output.write(iaik.utils.Util.toASCIIBytes("[ENTRUST ARCHIVE START]\r\n"));
        // Must match the version line ArchiveInputStream expects exactly.
        output.write(iaik.utils.Util.toASCIIBytes("NTFAaa"));

        // The info is DER encoded and then Base64 encoded. The length and checksum cover the
        // Base64 text, which is what the reader checks.
        byte[] outputValue = iaik.asn1.DerCoder.encode(archiveInfo.toASN1Object());
        outputValue = iaik.utils.Util.Base64Encode(outputValue);

        // compute the integers from this value
        int[] length = new int[1];
        // Returns the checksum and stores the length in length[0].
        int checksum = IntCodec.checksumAndLength(outputValue, length);
        byte[] encodedLength = iaik.utils.Util.Base64Encode(IntCodec.toBytes(~length[0]));
        byte[] encodedChecksum = iaik.utils.Util.Base64Encode(IntCodec.toBytes(checksum));
        byte[] encodedChecksum2 = iaik.utils.Util.Base64Encode(IntCodec.toBytes(length[0]));

        // The order is complemented length, then length, then checksum. The reader reads the three
        // 8-byte fields in this order, so encodedChecksum2 holds the length.
        output.write(encodedLength);
        output.write(encodedChecksum2);
        output.write(encodedChecksum);

        // The reader skips CR and LF while reading the info, so these line breaks are not counted
        // in the length.
        output.write(iaik.utils.Util.toASCIIBytes("\r\n\r\n"));
        output.write(outputValue);
        output.write(iaik.utils.Util.toASCIIBytes("\r\n"));
    }

    private void writeFileSection() throws iaik.asn1.CodingException, IOException {

        output.write(iaik.utils.Util.toASCIIBytes("[ENTRUST FILE START]\r\n"));
        // The file section version. The reader rejects anything other than "ac".
        output.write(iaik.utils.Util.toASCIIBytes("ac"));

        byte[] headerBytes = headerBuffer.toByteArray();
        byte[] storageDumpBytes = null;
        int fileSize = 0;

        if (storage instanceof ByteArrayOutputStream) {
            storageDumpBytes = ((ByteArrayOutputStream) storage).toByteArray();
            // Line breaks added by the Base64 encoding are not counted in the stored size.
            fileSize = storageDumpBytes.length
              - pemOutput.countCRLFBytesWrittenDuringBase64Encoding();
        } else {
            long returnedFileSize = ((SpillingOutputStream)storage).getBytesWritten();
            // Sizes up to 0xFFFFFFFF (4294967295) pass. The value is then narrowed to 32 bits for
            // the header field.
            if(returnedFileSize > 0xFFFFFFFFL) {
                throw new IOException("Archive format is incapable of supporting files 4GB in size or larger");
            }

            fileSize = (int) returnedFileSize
              - pemOutput.countCRLFBytesWrittenDuringBase64Encoding();
        }

        int checksum = 0;
        int headerLength = headerBytes.length;

        int[] fileInfoLength = new int[1];
        byte[] outputFileInfo = iaik.asn1.DerCoder.encode(fileInfo.toASN1Object());
        outputFileInfo = iaik.utils.Util.Base64Encode(outputFileInfo);
        // The checksum and length cover the Base64 form of the file info.
        checksum = IntCodec.checksumAndLength(outputFileInfo, fileInfoLength);

        /*
         * The first value written is the complement of the summed lengths,
         * used as a simple check that the lengths are not corrupted.
         */

        int fileProtectLength = 20 + headerLength + fileInfoLength[0] + fileSize;
        // The reader checks the complement of this against the sum of the offset field and the
        // three length fields, so it must stay fileProtectLength plus those same three. Example:
        // header 100, info 40 and size 1000 give 1160 and then 2300.
        int secondProtectLength = fileProtectLength + headerLength + fileInfoLength[0] + fileSize;

        byte[] encodedSegmentLengthTest  = iaik.utils.Util.Base64Encode(IntCodec.toBytes(~secondProtectLength));
        byte[] encodedFileProtectLength  = iaik.utils.Util.Base64Encode(IntCodec.toBytes(fileProtectLength));
        byte[] encodedChecksum  = iaik.utils.Util.Base64Encode(IntCodec.toBytes(checksum));
        byte[] encodedDataChecksum  = iaik.utils.Util.Base64Encode(IntCodec.toBytes(dataChecksum));
        byte[] encodedHeaderLength  = iaik.utils.Util.Base64Encode(IntCodec.toBytes(headerLength));
        byte[] encodedFileInfoLength = iaik.utils.Util.Base64Encode(IntCodec.toBytes(fileInfoLength[0]));
        byte[] encodedFileSize = iaik.utils.Util.Base64Encode(IntCodec.toBytes(fileSize));

        // The field order must match readFileHeader: test value, offset, header length, info
        // length, size, info checksum, data checksum.
        output.write(encodedSegmentLengthTest);
        output.write(encodedFileProtectLength);
        output.write(encodedHeaderLength);
        output.write(encodedFileInfoLength);
        output.write(encodedFileSize);
        output.write(encodedChecksum);
        output.write(encodedDataChecksum);

        output.write(iaik.utils.Util.toASCIIBytes("\r\n\r\n"));
        output.write(outputFileInfo);
        output.write(iaik.utils.Util.toASCIIBytes("\r\n"));

        // The reader parses headerLength bytes after this marker as the PEM header.
        output.write(iaik.utils.Util.toASCIIBytes("[ENTRUST HEADER START]\r\n"));

        output.write(headerBytes);
        output.write(iaik.utils.Util.toASCIIBytes("[ENTRUST HEADER END]\r\n"));

        if (storageDumpBytes != null) {
            output.write(storageDumpBytes);
        } else {
            // storage dump was saved to a temporary storage file(s); copy these to the destination stream

            byte[] buffer = new byte[16384];
            // Spilled data is copied back in 16384-byte chunks until the storage stream ends.
            StorageInputStream storageInput = new StorageInputStream((SpillingOutputStream)storage);

            int byteCount = 0;
            while ((byteCount = storageInput.read(buffer)) != -1)
              output.write(buffer, 0, byteCount);
        }

        output.write(iaik.utils.Util.toASCIIBytes("\r\n[ENTRUST FILE END]\r\n"));

    }
}
