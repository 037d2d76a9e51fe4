package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: unattended login, the profile password bound to this machine through the machine-binding library. */
class UalBindingTest {

    @TempDir
    Path dir;

    @Test
    void boundPasswordLogsTheUserInOnThisMachine() throws Exception {
        String profile = dir.resolve("carol.epf").toString();
        User imported = TokenCredentialsTest.importedUser(new NativeTestPki(), new FilenameProfileWriter(profile, "pbeWithSHA256AndAES-CBC", 0));
        Certificate verification = imported.getVerificationCertificate();
        ByteArrayOutputStream ual = new ByteArrayOutputStream();
        new UALCreator(imported, new SecureStringBuffer(TokenCredentialsTest.PWD)).bind(ual);
        imported.logout();
        assertFalse(new String(ual.toByteArray(), StandardCharsets.ISO_8859_1).contains(TokenCredentialsTest.PWD));

        User user = new User();
        user.login(new UALCredentialReader(new FileInputStream(profile), new ByteArrayInputStream(ual.toByteArray())), null);
        assertArrayEquals(verification.getEncoded(), user.getVerificationCertificate().getEncoded());
        user.logout();
    }
}
