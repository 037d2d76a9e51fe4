package com.solrator.toolkit.security.provider;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/**
 * This is a helper class to get a JarFile instance for a given URL.
 *
 */
class JarFileAction implements PrivilegedExceptionAction {

    final URL jarUrl;

    JarFileAction(final URL url) throws IOException {
        super();
        jarUrl = url;
    }

    // Jar caching is enabled only when the system property
    // com.solrator.toolkit.security.provider.jarcaching is set to true.
    public JarFile run() throws IOException {
        // The URL must be a jar: URL, or the cast throws ClassCastException.
        final JarURLConnection conn = (JarURLConnection)jarUrl.openConnection();
        final String jarCaching = System.getProperty("com.solrator.toolkit.security.provider.jarcaching");
        // Caching is on only for the value "true" in any case; unset or any other value disables
        // it.
        if ((jarCaching != null) && jarCaching.equalsIgnoreCase("true")) {
            conn.setUseCaches(true);
            // setDefaultUseCaches changes the default for connections opened later in the JVM, not
            // just this one.
            conn.setDefaultUseCaches(true);
            if (Initializer.traceLog.isFineTraceEnabled()) {
                Initializer.traceLog.trace("Allow using cached jars.");
            }
        }
        else {
            // Only this connection is affected; the JVM-wide default is left unchanged.
            conn.setUseCaches(false);
            if (Initializer.traceLog.isFineTraceEnabled()) {
                Initializer.traceLog.trace("Do not allow using cached jars.");
            }
        }

        final JarFile jarFile = conn.getJarFile();
        return jarFile;
    }
}
