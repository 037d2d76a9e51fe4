package com.solrator.toolkit.security.provider;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Tests begin behind the provider's self-integrity check: the build under test is not signed, so
 * this marks the check as already done (test code only), then installs the providers as a caller
 * would. Registered for every test class (META-INF/services, junit-platform.properties).
 */
public final class IntegrityCheckedForTests implements BeforeAllCallback {

    private static boolean installed;

    public void beforeAll(ExtensionContext context) {
        installProviders();
    }

    public static synchronized void installProviders() {
        if (installed) {
            return;
        }
        try {
            // The JVM's default TLS context is made now, with the JDK's trust manager. Made later by
            // whichever test first asks for it, it would take the toolkit's, which marks every JDK CA a
            // root of trust in the shared certificate graph, and a failed validation retries its chain
            // (and revocation checks) once for each root.
            SSLContext.getDefault();
            Field checked = Initializer.class.getDeclaredField("integrityChecked");
            checked.setAccessible(true);
            checked.setBoolean(null, true);
        } catch (ReflectiveOperationException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        Initializer.getInstance().setProviders();
        installed = true;
    }
}
