package com.solrator.toolkit.pkcs11;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The PKCS#11 token of the tests: Debian's SoftHSM v2 module, with its tokens in a fresh temporary
 * folder named by the configuration file that surefire's SOFTHSM2_CONF points at. Fails (never
 * skips) when softhsm2 is not installed.
 */
public final class SoftHsm {

    public static final String SO_PIN = "so-secret";

    private static final String[] MODULES = {
        "/usr/lib/softhsm/libsofthsm2.so", "/usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so" };

    private static String module;

    private SoftHsm() {
    }

    /** Path of the SoftHSM module; on first use, points its configuration at an empty token folder. */
    public static synchronized String module() throws Exception {
        if (module == null) {
            String found = null;
            for (String m : MODULES)
                if (new File(m).isFile()) found = m;
            if (found == null)
                fail("softhsm2 is not installed (apt-get install softhsm2): the PKCS#11 tests need its module " + MODULES[0]);
            String conf = System.getenv("SOFTHSM2_CONF");
            if (conf == null)
                fail("SOFTHSM2_CONF is not set; run the tests through Maven (surefire sets it)");
            Path tokens = Files.createTempDirectory("softhsm-tokens");
            tokens.toFile().deleteOnExit();
            Files.writeString(Path.of(conf), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
            module = found;
        }
        return module;
    }

    /** Initialises the first free token with the label and user PIN given and returns its slot. */
    public static long newToken(JNIPKCS11 p11, String label, String userPin) throws Exception {
        long free = -1;
        for (long slot : p11.getSlotList(true).getSlotIDs())
            if (!p11.getTokenInfo(slot).isFlagSet(TokenInfo.CKF_TOKEN_INITIALIZED)) free = slot;
        p11.initToken(free, SO_PIN, label);
        long slot = slotOf(p11, label);
        long session = p11.openSession(slot, true);
        p11.login(session, JNIPKCS11.CKU_SO, SO_PIN);
        p11.initPin(session, userPin);
        p11.logout(session);
        p11.closeSession(session);
        return slot;
    }

    /** The slot of the token with the label given (SoftHSM renumbers a slot once its token is initialised). */
    public static long slotOf(JNIPKCS11 p11, String label) throws Exception {
        for (long slot : p11.getSlotList(true).getSlotIDs())
            if (label.equals(p11.getTokenInfo(slot).getLabel())) return slot;
        throw new IllegalStateException("No token labelled " + label);
    }
}
