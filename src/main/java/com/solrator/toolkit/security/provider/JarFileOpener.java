/*
 * Privileged action that opens a jar URL connection and returns its JarFile, with JAR caching
 * chosen by the com.solrator.toolkit.security.provider.jarcaching system property.
 */
package com.solrator.toolkit.security.provider;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class JarFileOpener implements PrivilegedExceptionAction {

    final URL jarUrl;

    JarFileOpener(URL jarUrl) throws IOException {

	this.jarUrl = jarUrl; }

    public Object run() throws IOException {

	// The cast needs a URL whose connection is a JarURLConnection, such as a jar: URL; any other
	// kind throws ClassCastException.
	JarURLConnection conn = (JarURLConnection)jarUrl.openConnection();
                

        String caching = System.getProperty("com.solrator.toolkit.security.provider.jarcaching");

        if(caching != null && caching.equalsIgnoreCase("true")) {

	    conn.setUseCaches(true);
            // Unlike setUseCaches, this changes the JVM-wide default for URLConnections created
            // later.
            conn.setDefaultUseCaches(true);
            if(Initializer.logger.isFineTraceEnabled()) 
                Initializer.logger.trace("Allow using cached jars.");
        }
        else {
        
            conn.setUseCaches(false);
            if(Initializer.logger.isFineTraceEnabled()) 
                Initializer.logger.trace("Do not allow using cached jars.");
        }
        
        return conn.getJarFile();
    }
}
