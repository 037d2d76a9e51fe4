/*
 * Checks that the self-integrity check refuses this unsigned build, both as it runs and when
 * pointed at a generated unsigned JAR. It also checks that the provider modes put the Entrust and
 * IAIK providers first, last, or straight after SUN and SunRsaSign. Both tests change JVM-wide
 * state: the static Initializer.jarUrls list and the global provider order. Each restores that
 * state in a finally block so other test classes still see the original.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

class IntegrityCheckTest {

    /** The check runs for real on this unsigned build and refuses it. */
    @Test
    void unsignedBuildIsRefused() throws Exception {
        // checkIntegrity is called directly here, so the flag the test extension sets does not
        // skip it.
        SecurityException e = assertThrows(SecurityException.class, SelfIntegrityChecker::checkIntegrity);
        assertTrue(e.getMessage().startsWith("Self-Integrity Check FAILED"), e.getMessage());
        // The same check on a packaged, unsigned JAR: it is opened and its signatures are verified.
        File jar = File.createTempFile("toolkit", ".jar");
        jar.deleteOnExit();
        // The manifest holds only Manifest-Version and the JAR gets no signature files, so its
        // class entry has no signer.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // The entry is Entrust's own compiled class, stored under its package path, so the
            // checker meets a real class file.
            out.putNextEntry(new JarEntry("com/solrator/toolkit/security/provider/Entrust.class"));
            out.write(Entrust.class.getResourceAsStream("Entrust.class").readAllBytes());
        }
        // The list is copied before it is cleared, so the finally block can put back the exact
        // original URLs even when an assertion fails.
        List saved = new ArrayList(Initializer.jarUrls);
        Initializer.jarUrls.clear();
        // A jar: URL ending in "!/" names the archive root, making this JAR the only one the check
        // opens.
        Initializer.jarUrls.add(new URL("jar:" + jar.toURI() + "!/"));
        try {
            e = assertThrows(SecurityException.class, SelfIntegrityChecker::checkIntegrity);
            assertTrue(e.getMessage().contains("unsigned class file -- com/solrator/toolkit/security/provider/Entrust.class"), e.getMessage());
        } finally {
            Initializer.jarUrls.clear();
            Initializer.jarUrls.addAll(saved);
        }
    }

    /** Both providers go first, then last, then back after the JDK's own. */
    @Test
    void providerModesPlaceBothProviders() throws Exception {
        Initializer init = Initializer.getInstance();
        try {
            // Security.getProviders returns providers in preference order, so index 0 and 1 are
            // the two most preferred.
            init.setProviders(Initializer.MODE_ENTRUST_FIRST);
            Provider[] p = Security.getProviders();
            assertEquals("Entrust,IAIK", p[0].getName() + "," + p[1].getName());
            init.setProviders(Initializer.MODE_ENTRUST_LAST);
            p = Security.getProviders();
            assertEquals("Entrust,IAIK", p[p.length - 2].getName() + "," + p[p.length - 1].getName());
            assertEquals(Initializer.MODE_ENTRUST_LAST, init.getMode());
        } finally {
            // MODE_NORMAL is restored before the order is checked below, even if an assertion
            // above failed.
            init.setProviders(Initializer.MODE_NORMAL);
        }
        StringBuilder names = new StringBuilder();
        for (Provider q : Security.getProviders()) {
            names.append(q.getName()).append(',');
        }
        // In normal mode the JDK's SUN and SunRsaSign stay ahead, so Entrust lands at index 2 and
        // IAIK at index 3.
        assertTrue(names.toString().startsWith("SUN,SunRsaSign,Entrust,IAIK,"), names.toString());
    }
}
