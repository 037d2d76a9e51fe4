/*
 * Unpacks the archive layout that ArchiveCreator writes and streams back the plain bytes of the
 * one file it holds. Parsing runs in three lazy stages in a fixed order: archive header, file
 * header, then PEM header. Each stage is guarded by a flag and first forces the stage before it,
 * so the getters or the first read parse only as much as they need. Lengths and checksums from the
 * headers are kept in fields. The parsed PEM header and a length-limited view of the rest of the
 * input then feed a PemInputStream that read() draws from. close() builds the ArchiveResults that
 * getArchiveResults() returns.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.exceptions.CertificationException;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class for reading from a FileProtect file archive entry.
 * <p/>
 * <p>The archive format is simply a way of packaging together a file and header data
 * related to the PEM data for that file.</p>
 */
public class ArchiveInputStream extends FilterInputStream {


    // the source of keys and certificates to use when processing the PEM information
    private KeyAndCertificateSource keySource = null;
    // related class to contain the parsed header information
    private PemParsedHeader parsedHeader = null;
    // stream the protected file data is read from
    private PemInputStream pemStream = null;

    // has this been closed yet.
    private boolean closed        = false;


    /**
     * Stage flags, each set only at the end of its parser after every check in that stage has
     * passed.
     */
    private boolean archiveHeaderRead = false;
    private boolean fileHeaderRead    = false;
    private boolean pemHeaderRead     = false;


    // use this utility to fetch the results when done
    private ArchiveResults results;


    // info about the fileProtect archive itself and the file which is contained in it.
    private ArchiveInfo archiveInfo = null;
    private FileInfo    fileInfo    = null;

    // lengths read from the headers
    private int headerOffset       = 0;
    /**
     * Length of the PEM header section, taken from the file header and handed to PemParsedHeader.
     * headerOffset is used only in the length test.
     */
    private int encodedLength      = 0;
    /**
     * Length of the protected data that follows the header end marker; it bounds the
     * LimitedInputStream.
     */
    private int pemLength          = 0;
    /**
     * Plain length from the archive's single file entry; read() stops at exactly this count.
     */
    private int fileLength         = 0;
    /**
     * Plain bytes returned so far; it never exceeds fileLength because read() caps each request.
     */
    private int bytesRead = 0;
    // data checksum recorded in the file header
    private int protectedLength     = 0;

    // checksum of data read so far
    private int computedChecksum  = 0;
    /**
     * The seed equals the one ArchiveCreator uses, so the running checksums on both sides can
     * match.
     */
    private Checksum checksumCalculator = new Checksum(33796);


    static {
        // makes sure the GraphicString ASN.1 type is registered
        new GraphicString();
    }



    /**
     * Constructor
     *
     * @param keySource   The source of keys and certificates used when decoding the PEM information
     * @param inputStream The stream to read the archive from
     */
    public ArchiveInputStream(KeyAndCertificateSource keySource,
                              InputStream inputStream) {
        super(inputStream);

        // No input is consumed here; all parsing waits for the first getter or read.
        this.keySource = keySource;
    }


    /*********************************************************************************************
     * The following methods give access to information in the archive without having to actually
     * process the archive.
     */

    /**
     * Gets the file name which is included in the archive.
     *
     * @return A String representing the file name
     */
    public String getIncludedFileName() throws IOException, ArchiveException {
        // Parses only the archive header, so the name is available without touching the PEM data.
        if (!archiveHeaderRead) {
            readArchiveHeader();
        }

        // Index 0 always exists here because readArchiveHeader throws unless there is exactly one
        // entry.
        return archiveInfo.getFileEntries()[0].getFileName();

    }

    /**
     * Returns the options which that the file was created with
     *
     * @return The options used to create the file
     */
    public PemOptions getFileProtectionOptions() throws IOException, ArchiveException {
        // Forces all three header stages, which also builds the PemInputStream, but reads no file
        // data.
        if (!pemHeaderRead) {
            readPemHeader();
        }

        return parsedHeader.getOptions();
    }

    /*********************************************************************************************
     * Private Methods
     */


    private void readArchiveHeader() throws IOException {

        checkOpen();

        // expectLine skips CR and LF before and inside the marker, so the line break left by the
        // previous marker is absorbed here.
        if (!expectLine("[ENTRUST ARCHIVE START]")) {
            throw new ArchiveException("Bad archive header");
        }

        // Nothing separates the version tag from the fields that follow, so those fields are read
        // raw, without CR/LF skipping.
        if (!expectLine("NTFAaa")) {
            throw new ArchiveException("Bad archive version information");
        }


        byte[] encodedLengthComplement = new byte[8];
        byte[] encodedChecksum = new byte[8];

        byte[] encodedInfoLength = new byte[8];

        // Field order is length complement, length, checksum, which is the order ArchiveCreator
        // writes them in. The || chain stops at the first short read.
        if ((readBytes(encodedLengthComplement, encodedLengthComplement.length, false) !=
          encodedLengthComplement.length) ||

          (readBytes(encodedInfoLength, encodedInfoLength.length, false) !=
            encodedInfoLength.length) ||

          (readBytes(encodedChecksum, encodedChecksum.length, false) !=
            encodedChecksum.length)) {

            throw new ArchiveException("Could not read archive header");
        }

        byte[] decodedLengthComplementBytes = iaik.utils.Util.Base64Decode(encodedLengthComplement);
        byte[] decodedChecksumBytes = iaik.utils.Util.Base64Decode(encodedChecksum);
        byte[] decodedInfoLengthBytes = iaik.utils.Util.Base64Decode(encodedInfoLength);

        int lengthComplement = IntCodec.toInt(decodedLengthComplementBytes);
        int checksum = IntCodec.toInt(decodedChecksumBytes);
        int infoLength = IntCodec.toInt(decodedInfoLengthBytes);

        // A length of 120 must come with ~120 (-121); otherwise the header is rejected before any
        // info bytes are read.
        if (lengthComplement != ~infoLength) {
            throw new ArchiveException("Bad checksum in archive header, archive is corrupt");
        }

        // Reads the Base64 text of the DER archive info and drops the CR/LF pairs before it. The
        // result is shorter than asked if the stream ends.
        byte[] inputBytes = readCollapsedBytes(infoLength);

        if (infoLength < 0 || inputBytes.length != infoLength) {
            throw new ArchiveException("Bad archive info encoded in header");
        }

        // The checksum covers the Base64 text as stored, so it is checked before decoding.
        if (checksum != IntCodec.checksum(inputBytes)) {
            throw new ArchiveException("Bad archive info encoded in header, checksum incorrect");
        }


        inputBytes = iaik.utils.Util.Base64Decode(inputBytes);

        try {
            archiveInfo = new ArchiveInfo();
            archiveInfo.decode(iaik.asn1.DerCoder.decode(inputBytes));
        } catch (iaik.asn1.CodingException ce) {
            throw new ArchiveException("Badly encoded archive info in header", ce);
        }

        // exactly one contained file is supported
        FileEntry[] fileEntries = archiveInfo.getFileEntries();

        // Exactly one entry is accepted; its length becomes the number of plain bytes read() will
        // deliver.
        if (fileEntries.length > 1) {
            throw new ArchiveException("Archive includes multiple files, not supported by this toolkit");
        } else if (fileEntries.length == 0) {
            throw new ArchiveException("Archive does not include any files!");
        }

        fileLength = fileEntries[0].getFileLength();

        archiveHeaderRead = true;

    }


    /**
     * The archive header must come first so that the stream is positioned just after the archive
     * info.
     */
    private void readFileHeader() throws IOException {

        if (!archiveHeaderRead) {
            readArchiveHeader();
        }

        checkOpen();

        if (!expectLine("[ENTRUST FILE START]")) {
            throw new ArchiveException("Bad file header in archive");
        }

        byte[] fileHeaderVersion = new byte[2];


        // Reading the tag with CR/LF skipping also consumes the line break after the file start
        // marker. Any tag other than "ac" is rejected.
        if (readBytes(fileHeaderVersion, fileHeaderVersion.length, true) !=
          fileHeaderVersion.length
          || (char) fileHeaderVersion[0] != 'a' || (char) fileHeaderVersion[1] != 'c') {
            throw new ArchiveException("Unsupported archive version encountered: " + (char) fileHeaderVersion[0] +
                                                                                 (char) fileHeaderVersion[1] +
                                                                                 ", only supported version is ac");
        }

        byte[] encodedLengthTest = new byte[8];
        byte[] encodedHeaderOffset = new byte[8];
        byte[] encodedHeaderLength = new byte[8];
        byte[] encodedFileInfoLength = new byte[8];
        byte[] encodedPemLength = new byte[8];
        byte[] encodedChecksum = new byte[8];
        byte[] encodedDataChecksum = new byte[8];


        // Seven 8-byte Base64 fields in ArchiveCreator's order: length test, header offset, header
        // length, file info length, protected data length, info checksum, data checksum.
        if ((readBytes(encodedLengthTest, encodedLengthTest.length, false) !=
          encodedLengthTest.length) ||

          (readBytes(encodedHeaderOffset, encodedHeaderOffset.length, false) !=
            encodedHeaderOffset.length) ||

          (readBytes(encodedHeaderLength, encodedHeaderLength.length, false) !=
            encodedHeaderLength.length) ||

          (readBytes(encodedFileInfoLength, encodedFileInfoLength.length, false) !=
            encodedFileInfoLength.length) ||

          (readBytes(encodedPemLength, encodedPemLength.length, false) !=
            encodedPemLength.length) ||

          (readBytes(encodedChecksum, encodedChecksum.length, false) !=
            encodedChecksum.length) ||

          (readBytes(encodedDataChecksum, encodedDataChecksum.length, false) !=
            encodedDataChecksum.length)) {

            throw new ArchiveException("Could not read file header");
        }

        byte[] decodedLengthTest = iaik.utils.Util.Base64Decode(encodedLengthTest);
        byte[] decodedHeaderOffset = iaik.utils.Util.Base64Decode(encodedHeaderOffset);
        byte[] decodedHeaderLength = iaik.utils.Util.Base64Decode(encodedHeaderLength);
        byte[] decodedFileInfoLength = iaik.utils.Util.Base64Decode(encodedFileInfoLength);
        byte[] decodedPemLength = iaik.utils.Util.Base64Decode(encodedPemLength);
        byte[] decodedChecksum = iaik.utils.Util.Base64Decode(encodedChecksum);
        byte[] decodedDataChecksum = iaik.utils.Util.Base64Decode(encodedDataChecksum);


        int lengthTest = IntCodec.toInt(decodedLengthTest);
        headerOffset   = IntCodec.toInt(decodedHeaderOffset);
        encodedLength  = IntCodec.toInt(decodedHeaderLength);
        int fileInfoLength = IntCodec.toInt(decodedFileInfoLength);
        pemLength      = IntCodec.toInt(decodedPemLength);

        int checksum = IntCodec.toInt(decodedChecksum);
        protectedLength     = IntCodec.toInt(decodedDataChecksum);

        // Matches the writer's doubled sum. With header 500, info 200 and data 300, the offset is
        // 20+500+200+300 = 1020 and the test value must be ~(1020+500+200+300) = ~2020.
        if (lengthTest != ~(headerOffset + encodedLength + fileInfoLength + pemLength)) {
            throw new ArchiveException("Bad checksum in file header, archive is corrupt");
        }


        // Same pattern as for the archive info: the Base64 text is checked against its length and
        // checksum before DER decoding.
        byte[] inputBytes = readCollapsedBytes(fileInfoLength);

        if (fileInfoLength < 0 || inputBytes.length != fileInfoLength) {
            throw new ArchiveException("Bad file info encoded in header");
        }

        if (checksum != IntCodec.checksum(inputBytes)) {
            throw new ArchiveException("Bad file info encoded in header, checksum incorrect");
        }


        inputBytes = iaik.utils.Util.Base64Decode(inputBytes);

        try {
            fileInfo = new FileInfo();
            fileInfo.decode(iaik.asn1.DerCoder.decode(inputBytes));
        } catch (iaik.asn1.CodingException ce) {
            throw new ArchiveException("Badly encoded file info in header", ce);
        }

        fileHeaderRead = true;

    }

    /**
     * Runs after both earlier stages, so encodedLength, pemLength and fileInfo are set before the
     * PEM header is parsed.
     */
    private void readPemHeader() throws IOException {

        if (!fileHeaderRead) {
            readFileHeader();
        }

        checkOpen();


        if (!expectLine("[ENTRUST HEADER START]")) {
            throw new ArchiveException("Bad PEM header in archive");
        }

        // The parser reads from the underlying stream using the header length from the file
        // header; the end marker is expected right after what it consumes.
        parsedHeader = new PemParsedHeader(in, encodedLength);
        parsedHeader.parse();

        boolean isBase64Encoded = false;
        // ArchiveCreator writes encoding 1 for Base64 output and 0 for binary; only 1 turns Base64
        // handling on.
        if (fileInfo.getEncoding() == 1) {
            isBase64Encoded = true;
        }
        parsedHeader.setBase64Encoded(isBase64Encoded);


        // expectLine stops after the marker's last character, so the two extra reads consume the
        // CR LF the writer puts before the protected data. End of stream at either read means a
        // truncated archive.
        if (!expectLine("[ENTRUST HEADER END]") ||
          in.read() == -1 || in.read() == -1) {

            throw new ArchiveException("Bad PEM header in archive");
        }

        // limit the protected data to the length given in the file header
        LimitedInputStream limitedStream = new LimitedInputStream(in, pemLength, isBase64Encoded);
        // now set-up the PEM input stream, passing in the parsed header
        pemStream = new PemInputStream(keySource, limitedStream);
        // The already parsed header is passed in directly, so the limited stream carries only
        // protected data.
        pemStream.setHeader(parsedHeader);

        pemHeaderRead = true;
    }


    /**
     * Compares the prefix byte by byte, skipping CR and LF wherever they occur. It returns false
     * at the first differing byte, which has then already been consumed.
     */
    private boolean expectLine(String linePrefix) throws IOException {

        byte[] expectedBytes = iaik.utils.Util.toASCIIBytes(linePrefix);
        int i = 0;
        byte nextByte;

        while (i < expectedBytes.length) {
            nextByte = (byte) in.read();

            // CR and LF characters are skipped
            if ((char) nextByte == '\r' || (char) nextByte == '\n') {
                continue;
            }

            if (nextByte != expectedBytes[i]) {
                return false;
            }

            i++;
        }

        return true;
    }

    /**
     * Reads up to length bytes, skipping CR and LF characters, growing the buffer
     * only as data actually arrives.
     *
     * @param length the number of bytes wanted
     * @return the bytes read, possibly fewer than requested
     * @throws java.io.IOException
     */
    private byte[] readCollapsedBytes(int length) throws IOException {
        // Caps the buffer at 8192 bytes, so a huge length from a corrupt header causes no large
        // allocation up front. A negative length gives an empty result, which the callers then
        // reject.
        int chunkSize = Math.max(0, Math.min(length, 8192));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;

        // For a length of 20000 this reads 8192, then 8192, then 3616 bytes. A short chunk means
        // end of stream and ends the loop early.
        while (remaining > 0) {
            int wanted = Math.min(remaining, chunk.length);
            int n = readBytes(chunk, wanted, true);
            buffer.write(chunk, 0, n);
            if (n < wanted) {
                break;
            }
            remaining -= n;
        }

        return buffer.toByteArray();
    }

    /**
     * @param b
     * @param length
     * @param collapseCRLF
     * @return the number of bytes stored
     * @throws java.io.IOException
     */
    private int readBytes(byte[] b, int length, boolean collapseCRLF) throws IOException {
        // With collapseCRLF set, CR and LF bytes are consumed but neither stored nor counted. The
        // return value is below length only when the stream ends.
        int i = 0;
        int byteRead = 0;

        while (i < length && (byteRead = in.read()) != -1) {

            if (collapseCRLF) {
                // CR and LF characters are skipped
                if ((char) byteRead == '\r' || (char) byteRead == '\n') {
                    continue;
                }
            }

            b[i] = (byte) byteRead;

            i++;
        }

        return i;
    }


    public int read(byte b[], int off, int len) throws IOException {

        checkOpen();

        if (!pemHeaderRead) {
            readPemHeader();
        }

        if (bytesRead == fileLength) {
            return -1;
        }

        // Each request is capped at the bytes still owed: with fileLength 10000 and 8192 already
        // read, a request for 8192 asks for 1808.
        int numRead = pemStream.read(b, off, Math.min(len, fileLength - bytesRead));

        // The PEM data ending before fileLength bytes means part of the archive is missing.
        if (numRead < 0) {
            throw new ArchiveException("Archive is corrupt, too few bytes in protected data");
        }

        bytesRead += numRead;

        // As in ArchiveCreator, only unsigned archives are checksummed. For signed ones both sides
        // stay at 0 and compare equal in close().
        if (false == parsedHeader.getOptions().isSigned()) {
            computedChecksum = checksumCalculator.update(computedChecksum, b, off, numRead);
        }

        return numRead;
    }


    public int read() throws IOException {

        checkOpen();

        if (!pemHeaderRead) {
            readPemHeader();
        }

        // Reaching the end in single-byte reading closes the stream at once, so the results become
        // available.
        if (bytesRead == fileLength) {
            close();
            return -1;
        }

        int v = pemStream.read();

        if (v < 0) {
            throw new ArchiveException("Archive is corrupt, too few bytes in protected data");
        }

        bytesRead++;

        if (false == parsedHeader.getOptions().isSigned()) {
            computedChecksum = checksumCalculator.updateByte(computedChecksum, (byte) v);
        }

        return v;
    }

    /**
     * A second call returns at once. The first closes both streams and then records the results.
     */
    public void close() throws IOException {

        if (closed == true) {
            return;
        }

        if (pemStream != null) {
            pemStream.close();
        }

        in.close();

        closed = true;

        // set this up.
        this.results = new ArchiveResults();

        // protectedLength holds the data checksum from the file header; computedChecksum is the
        // running value built up by the read calls.
        results.setChecksumValid(computedChecksum == protectedLength);

        if (parsedHeader != null) {
            results.setCertificates(parsedHeader.getOriginatorCertificate(),
                      parsedHeader.getVerificationCertificate());
            results.setOptions(parsedHeader.getOptions());
        }

        // nothing more to report if the headers were never fully read
        if (parsedHeader == null || pemStream == null) {
            return;
        }

        // add the responses from the closure of the pem stream
        CertificationException originatorCertException = null;
        CertificationException signerCertException = null;
        // Each certificate is validated in its own try block, so a failure on the originator does
        // not skip the verification certificate. The caught exceptions are reported in the
        // results, not thrown.
        try {
            if (parsedHeader.getOriginatorCertificate() != null) {
                keySource.getCertVerifier().validate(parsedHeader.getOriginatorCertificate());
            }
        } catch (CertificationException e) {
            originatorCertException = e;
        }
        try {
            if (parsedHeader.getVerificationCertificate() != null) {
                keySource.getCertVerifier().validate(parsedHeader.getVerificationCertificate());
            }
        } catch (CertificationException e) {
            signerCertException = e;
        }
        results.setExceptions(pemStream.getSignatureException(), originatorCertException,
                  signerCertException);

        // The signature state is taken from the PEM stream after it has been closed above.
        results.setSignatureValid(pemStream.isSignatureValid());

    }

    /**
     * mark does nothing and reset always fails, in line with markSupported returning false.
     */
    public synchronized void mark(int readlimit) {
    }

    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Reports only whether the underlying stream has bytes waiting, as 1 or 0, not a count of
     * plain data.
     */
    public int available() throws IOException {
        if (in == null || closed == true) {
            return 0;
        }

        boolean rc = (in.available() > 0) ? true : false;
        return (rc == true) ? 1 : 0;
    }

    public long skip(long n) {
        return 0; // skipping is not supported
    }


    /*********************************************************************************************
     * Private Methods
     */


    private void checkOpen() throws IOException {
        // The header parsers and both read methods call this first, so any use after close fails
        // with an IOException.
        if (in == null || closed == true) {
            throw new IOException("Cannot perform stream operations, stream has been closed.");
        }
    }


    /*********************************************************************************************/

    public ArchiveResults getArchiveResults() throws ArchiveException {
        // Results exist only after close(), including the automatic close at the end of
        // single-byte reading.
        if (this.results == null) {
            throw new ArchiveException("Results have not yet been calculated, stream must be closed before calling this method.");
        }
        return results;
    }

}
