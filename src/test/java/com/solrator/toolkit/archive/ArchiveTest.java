/*
 * Archives files with ArchiveCreator under a CmsPki user and reads them back with
 * ArchiveInputStream through a KeyAndCertificateSource that wraps the same user. Besides the name
 * and content, the first test inspects the archive text itself: the base64 file-info block must
 * hold the file's modification time in UTC, and a byte changed after the header must be refused.
 * Other tests cover an EC signing key, the lower-level PemOutputStream and PemInputStream with
 * OAEP and a separate header stream, and an empty file.
 */
package com.solrator.toolkit.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.CmsPki;
import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Files archived encrypted and signed by a logged-in user, and extracted again. */
class ArchiveTest {
    /**
     * JUnit supplies a fresh temporary directory for the test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void encryptedSignedArchivesExtractWithNameTimestampAndContent() throws Exception {
        User user = new CmsPki().user("Erin");
        KeyAndCertificateSource keys = new KeyAndCertificateSource(user);
        PemOptions options = new PemOptions();
        options.setSigned(true);
        options.setEncrypted(true);
        options.setEncryptionAlgorithm(com.solrator.toolkit.asn1.structures.AlgorithmID.CipherAlgs.id_aes128_CBC, 128);
        // A UTC time with a two-digit year; the file-info block is expected to contain the
        // modification time in this form.
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String name : new String[] {"report.txt", "data.bin"}) {
            File f = dir.resolve(name).toFile();
            // For example, "report.txt content " is 19 characters, so 300 repeats give 5,700
            // bytes.
            byte[] content = (name + " content ").repeat(300).getBytes(StandardCharsets.US_ASCII);
            Files.write(f.toPath(), content);
            // A fixed modification time makes the expected timestamp independent of when the test
            // runs; the assert fails if the file system refuses to set it.
            assertTrue(f.setLastModified(1700000000000L));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ArchiveCreator(user, f, options, out).process();
            byte[] archive = out.toByteArray();

            // ISO-8859-1 maps each byte to exactly one char, so any index found in this string is
            // also a byte offset into archive, which the tampering step below relies on.
            String text = new String(archive, StandardCharsets.ISO_8859_1);
            // The file-info body starts after the first blank line following the file-start marker
            // (CRLF CRLF, hence +4) and ends at the header-start marker.
            int from = text.indexOf("\r\n\r\n", text.indexOf("[ENTRUST FILE START]")) + 4;
            // The MIME decoder skips the line breaks inside the base64 body.
            byte[] fileInfo = Base64.getMimeDecoder().decode(text.substring(from, text.indexOf("[ENTRUST HEADER START]")));
            assertTrue(new String(fileInfo, StandardCharsets.ISO_8859_1).contains(utc.format(f.lastModified())));

            ArchiveInputStream in = new ArchiveInputStream(keys, new ByteArrayInputStream(archive));
            assertEquals(name, in.getIncludedFileName());
            assertArrayEquals(content, in.readAllBytes());
            in.close();
            // The signature result is read only after the content has been fully read and the
            // stream closed.
            assertTrue(in.getArchiveResults().isSignatureValid());

            // The end-of-header marker is 20 characters long, so +40 lands 20 bytes past its end;
            // the byte there is swapped between 'A' and 'B', so it always changes.
            int at = text.indexOf("[ENTRUST HEADER END]") + 40;
            archive[at] = (byte) (archive[at] == 'A' ? 'B' : 'A');
            ArchiveInputStream tampered = new ArchiveInputStream(keys, new ByteArrayInputStream(archive));
            boolean refused;
            try {
                tampered.readAllBytes();
                tampered.close();
                // Tampering counts as refused if reading throws, or if it ends with an invalid
                // signature or a failed CRC check.
                refused = !tampered.getArchiveResults().isSignatureValid() || !tampered.getArchiveResults().isCrcOk();
            } catch (java.io.IOException ex) {
                refused = true;
            }
            assertTrue(refused);
        }
    }

    @Test
    void anArchiveSignedWithAnEcKeyVerifies() throws Exception {
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        // The 256-bit EC pair becomes the signing key, while the encryption key and all
        // certificates still come from the RSA PKI.
        User user = new CmsPki().user("Erin", g.generateKeyPair());
        PemOptions options = new PemOptions();
        options.setSigned(true);
        File f = dir.resolve("ec.txt").toFile();
        Files.write(f.toPath(), "signed with EC".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ArchiveCreator(user, f, options, out).process();

        ArchiveInputStream in = new ArchiveInputStream(new KeyAndCertificateSource(user), new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals("signed with EC".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
        in.close();
        assertTrue(in.getArchiveResults().isSignatureValid());
    }

    @Test
    void aStreamWrittenWithOaepReadsBackWithTheOaepFlag() throws Exception {
        User user = new CmsPki().user("Erin");
        PemOptions options = new PemOptions();
        options.setEncrypted(true);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        PemOutputStream out = new PemOutputStream(user, options, data, header);
        out.useOAEP(true);
        out.write("wrapped with OAEP".getBytes(StandardCharsets.US_ASCII));
        out.close();

        // The header goes in as its own stream together with its byte count.
        PemInputStream in = new PemInputStream(new KeyAndCertificateSource(user), new ByteArrayInputStream(data.toByteArray()),
                true, new ByteArrayInputStream(header.toByteArray()), header.size());
        assertArrayEquals("wrapped with OAEP".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
        in.close();
    }

    @Test
    void anEmptyFileIsArchivedAndExtractsEmpty() throws Exception {
        User user = new CmsPki().user("Erin");
        PemOptions options = new PemOptions();
        options.setSigned(true);
        options.setEncrypted(true);
        File f = dir.resolve("empty.txt").toFile();
        // A zero-length file must still keep its name and extract as zero bytes after signing and
        // encryption.
        Files.write(f.toPath(), new byte[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ArchiveCreator(user, f, options, out).process();

        ArchiveInputStream in = new ArchiveInputStream(new KeyAndCertificateSource(user), new ByteArrayInputStream(out.toByteArray()));
        assertEquals("empty.txt", in.getIncludedFileName());
        assertEquals(0, in.readAllBytes().length);
        in.close();
    }
}
