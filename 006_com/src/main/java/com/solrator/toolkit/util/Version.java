package com.solrator.toolkit.util;

import java.nio.Buffer;
import java.security.AccessController;

/**
 * This class includes the version number of the toolkit and information
 * about the Java environment.
 */
public final class Version
{
    /**
     * The current version number
     */
    public static final double VERSION_NUMBER = 7.2;

    /**
     * The current version string
     */
    public static final String VERSION = new String
            ("Entrust Authority(TM) Security Toolkit for the Java(R) Platform version " + Version.VERSION_NUMBER + " SP1 patch 160686");

	/**
	 * Indicates whether the J2SE version 1.4 API is available for use.
	 */
	public static final boolean JAVA_14_API_AVAILABLE;

	/**
	 * Indicates whether the J2SE version 1.5 API is available for use.
	 */
	public static boolean JAVA_15_API_AVAILABLE;

	/**
	 * Checks which J2SE APIs are available. Creating a java.nio.Buffer
	 * array fails on JVMs older than 1.4; the 1.5 check is done by a
	 * privileged class lookup.
	 */
	static {
		// Creating a Buffer array forces java.nio.Buffer to be resolved. Where it is missing, the
		// rethrown NoClassDefFoundError fails class initialisation, so neither Version nor any
		// code using it can load.
		try {
			if (new Buffer[0] != null) {
				// only forces loading of the 1.4 class
			}
			JAVA_14_API_AVAILABLE = true;
		} catch (NoClassDefFoundError e) {
			// VERSION is declared above this block, so it is already set when this message is
			// built.
			throw new NoClassDefFoundError
			(VERSION + " requires J2SE version 1.4 or later: " + e.toString());
		}
		// Any exception from the privileged lookup leaves the flag false. The finally block
		// assigns it exactly once.
		boolean tmp = false;
		Class foo = null;
		try {
			foo = (Class) AccessController
					.doPrivileged(new ClassLoadAction());
			tmp = foo != null;
		} catch (Exception e) {
			/* do nothing */
		} finally {
			JAVA_15_API_AVAILABLE = tmp;
		}
	}

    /**
     * Java environment information (derived from system properties)
     */
    public static final String JAVA_ENV_INFO;

    static
    {
        String envInfo;
        try
        {
            // A missing property is appended as "null".
            envInfo = new StringBuffer()
                    .append(System.getProperty("java.vendor"))
                    .append(" ")
                    .append(System.getProperty("java.runtime.name"))
                    .append(" ")
                    .append(System.getProperty("java.runtime.version"))
                    .append(" - ")
                    .append(System.getProperty("java.home"))
                    .toString();
        }
        catch (SecurityException se)
        {
            // A security manager may refuse property access. The text then says why instead of
            // class loading failing.
            envInfo = new StringBuffer()
                    .append("Java environment information not available: ")
                    .append(se.toString())
                    .toString();
        }
        JAVA_ENV_INFO = envInfo;
    }

    /**
     * The main method for this class.
     *
     * @param   args the array of arguments passed to this method.
     */
    public static void main(String[] args)
    {
        System.out.println(VERSION);
        System.out.println(JAVA_ENV_INFO);
    }
}
