/*
 * Puts Bob's credentials on a fresh SoftHSM token through TokenInitializer, then logs in through
 * SingleLoginReader, which gets password and profile from the login agent. The agent is steered by
 * a properties file in the temp directory, and it records its calls in a log there. The test
 * checks three things in turn: a library named in the application's ini, a library found only
 * through the shared ini, and the agent cancelling. The first connection is closed before the
 * reader opens its own.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.SoftHsm;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: single login, the user's token identity found and opened with what the login agent hands over. */
class SingleLoginTest {

    @TempDir
    Path dir;

    @Test
    void logsInWithWhatTheAgentHandsOver() throws Exception {
        PKCS11LibraryConnection connection = new PKCS11LibraryConnection(SoftHsm.module());
        JNIPKCS11 p11 = connection.getJNIPKCS11();
        long free = -1;
        // Keeps the last uninitialised slot found. If none is found, free stays -1 and is passed
        // on as it is.
        for (long slot : p11.getSlotList(true).getSlotIDs())
            if (!p11.getTokenInfo(slot).isFlagSet(com.solrator.toolkit.pkcs11.TokenInfo.CKF_TOKEN_INITIALIZED)) free = slot;
        // The initializer gets the SO PIN, the token label, the temp directory and the name "bob".
        // The agent properties below point at bob.tkn in that same directory.
        User imported = TokenCredentialsTest.importedUser(new NativeTestPki(), new TokenInitializer(free, connection,
                new SecureStringBuffer(SoftHsm.SO_PIN), "single-login", dir.toString(), "bob"));
        Certificate verification = imported.getVerificationCertificate();
        imported.logout();
        connection.closeConnection();

        // The application's ini names the PKCS#11 module under the NT library key.
        Path ini = Files.writeString(dir.resolve("settings.ini"), "[Entrust Settings]\nCryptokiV2LibraryNT=" + SoftHsm.module() + "\n");
        Path app = Files.writeString(dir.resolve("app.bin"), "application");
        // Set before the agent files are written and read, so the login agent's properties and log
        // are taken from this test's directory.
        System.setProperty("native.standin.dir", dir.toString());
        // The agent answers with this password and the bob.tkn path, built from the canonical form
        // of the temp directory, and offline mode.
        Files.writeString(dir.resolve("eli-agent.properties"), "password=" + TokenCredentialsTest.PWD + "\nprofileName="
                + new File(dir.toFile().getCanonicalFile(), "bob.tkn").getAbsolutePath() + "\noffline=true\n");

        SingleLoginReader reader = new SingleLoginReader(app.toString(), ini.toString(), null);
        User user = new User();
        // The password passed here is not what opens the token; the agent's password is.
        user.login(reader, new SecureStringBuffer("unused"));
        assertArrayEquals(verification.getEncoded(), user.getVerificationCertificate().getEncoded());
        user.logout();
        reader.closePKCS11LibraryConnection();
        // The agent records exactly one login and one logout. The log is read only after the user
        // logs out and the reader's library connection is closed.
        assertEquals("login\nlogout\n", Files.readString(dir.resolve("eli-agent.log")));

        // the library named only by the shared ini's NT entry is tried
        Path shared = Files.writeString(dir.resolve("shared.ini"), "[CryptokiLibraries]\nVendorLibraryNT=" + SoftHsm.module() + "\n");
        // The application ini is empty, so a library can only come from the shared ini passed as
        // the third argument.
        SingleLoginReader viaShared = new SingleLoginReader(app.toString(), Files.writeString(dir.resolve("none.ini"), "").toString(), shared.toString());
        new User().login(viaShared, new SecureStringBuffer("unused"));
        viaShared.closePKCS11LibraryConnection();

        // When the agent reports a cancel, login must fail with UserFatalException rather than
        // report a bad password.
        Files.writeString(dir.resolve("eli-agent.properties"), "cancel=true\n");
        assertThrows(com.solrator.toolkit.exceptions.UserFatalException.class,
                () -> new User().login(new SingleLoginReader(app.toString(), ini.toString(), null), new SecureStringBuffer("unused")));
    }
}
