package com.solrator.toolkit.util;

import java.util.Properties;

/**
 * This class reflects the version of the toolkit and reports the available Java APIs
 * and information about the Java runtime.
 */
public final class Version {

	public final static double VERSION_NUMBER = 8.0;

	public final static String VERSION;

	/**  Specifies the product name. */
	public final static String PRODUCT_NAME = new String("Example Security Toolkit for the Java(R) Platform");

	/**  Specifies the product version, which differentiates FIPS and non-FIPS versions. */
	public final static String PRODUCT_VERSION = new String(VERSION_NUMBER + " Patch 207458" + " " + "non-FIPS");

	/**
	 * Flag indicating if the Java 1.4 API is available
	 */
	public static final boolean JAVA_14_API_AVAILABLE;
	
	/**
	 * Flag indicating if the Java 1.5 API is available
	 */
	public static final boolean JAVA_15_API_AVAILABLE;
	
	/**
	 * Flag indicating if the Java 1.7 API is available
	 */
	public static final boolean JAVA_17_API_AVAILABLE;
    
	/** Java runtime information, as returned by getJavaRuntimeInfo() */
    public final static String JAVA_ENV_INFO;
    	
    private static final Properties systemProperties;

    static {
        // PRODUCT_NAME and PRODUCT_VERSION are declared above this block, so their initializers
        // have already run. Static initialization follows textual order.
        VERSION = new String(PRODUCT_NAME + " version " + PRODUCT_VERSION);
        try {
        	 // The blank finals are assigned inside the try. The catch always rethrows, which
        	 // keeps every final definitely assigned.
        	 JAVA_14_API_AVAILABLE = true; 
        	
        	 JAVA_15_API_AVAILABLE = true;

        	 boolean tmp = false;
        	 try {
				// GCMParameterSpec first appeared in Java 7, so loading it serves as the test for
				// the Java 1.7 API.
				Class.forName("javax.crypto.spec.GCMParameterSpec");
				tmp = true;
			} catch (ClassNotFoundException e) {
				tmp = false;
			}
        	 JAVA_17_API_AVAILABLE = tmp;
        }
        catch (NoClassDefFoundError e) {
        	// The NoClassDefFoundError is rethrown with the toolkit version in the message and the
        	// original error kept as the cause.
        	throw (NoClassDefFoundError)
            new NoClassDefFoundError(VERSION + " requires J2SE version 5 (1.5) or later").initCause(e);
		}
    	
        // Values are captured once at class load, so later changes to system properties are not
        // reflected.
        systemProperties = new Properties();
        systemProperties.put("java.vendor", getSystemProperty("java.vendor"));
        systemProperties.put("java.vm.vendor", getSystemProperty("java.vm.vendor"));
        systemProperties.put("java.vm.name", getSystemProperty("java.vm.name"));
        systemProperties.put("java.vm.version", getSystemProperty("java.vm.version"));
        systemProperties.put("os.name", getSystemProperty("os.name"));
        systemProperties.put("os.version", getSystemProperty("os.version"));
        systemProperties.put("os.arch", getSystemProperty("os.arch"));
        systemProperties.put("java.runtime.name", getSystemProperty("java.runtime.name"));
        systemProperties.put("java.runtime.version", getSystemProperty("java.runtime.version"));
        systemProperties.put("java.home", getSystemProperty("java.home"));
        systemProperties.put("java.vm.info", getSystemProperty("java.vm.info"));
        // This must run last in the block, because getJavaRuntimeInfo reads systemProperties.
        JAVA_ENV_INFO = getJavaRuntimeInfo();
    }
	
	/**
	 * Gets a system property, if not possible due to security restrictions then returns <code>""</code>
	 */
	private static String getSystemProperty(String name) {
		try {
			return System.getProperty(name);
		} catch (SecurityException e) {
			// An empty string marks a property that could not be read, and the info methods skip
			// those.
			return "";
		}
	}
	
	/**
	 * Returns the toolkit version
	 */
	public static String getToolkitInfo() {
		return VERSION;
	}
	
	/**
	 * Returns the java.vendor, java.runtime.name, java.runtime.version and java.home system properties
	 */
	public static String getJavaRuntimeInfo() {		
		StringBuffer buf = new StringBuffer();
		// Each present value is followed by a space and the last one goes in parentheses, as in
		// "vendor name version (home)".
		if (!systemProperties.getProperty("java.vendor").equals("")) {
			buf.append(systemProperties.getProperty("java.vendor"));
			buf.append(" ");
		}
		if (!systemProperties.getProperty("java.runtime.name").equals("")) {
			buf.append(systemProperties.getProperty("java.runtime.name"));
			buf.append(" ");
		}
		if (!systemProperties.getProperty("java.runtime.version").equals("")) {
			buf.append(systemProperties.getProperty("java.runtime.version"));
			buf.append(" ");
		}
		if (!systemProperties.getProperty("java.home").equals("")) {
			buf.append("(");
			buf.append(systemProperties.getProperty("java.home"));
			buf.append(")");
		}
		
		return buf.toString();
	}

	/**
	 * Returns the java.vm.vendor, java.vm.name, java.vm.version and java.vm.info system properties
	 */
	public static String getJavaVirtualMachineInfo() {		
		StringBuffer buf = new StringBuffer();
		if (!systemProperties.getProperty("java.vm.vendor").equals("")) {
			buf.append(systemProperties.getProperty("java.vm.vendor"));
			buf.append(" ");
		}
		if (!systemProperties.getProperty("java.vm.name").equals("")) {
			buf.append(systemProperties.getProperty("java.vm.name"));
			buf.append(" ");
		}
				
		if (!systemProperties.getProperty("java.vm.version").equals("")) {
			buf.append(systemProperties.getProperty("java.vm.version"));
			buf.append(" ");
		}
		if (!systemProperties.getProperty("java.vm.info").equals("")) {
			buf.append("(");
			buf.append(systemProperties.getProperty("java.vm.info"));
			buf.append(")");
		}
		return buf.toString();
	}
		
	/**
	 * Returns the os.name, os.version and os.arch system properties
	 */
	public static String getOperatingSystemInfo() {		
		StringBuffer buf = new StringBuffer();
		if (!systemProperties.getProperty("os.name").equals("")) {
			buf.append(systemProperties.getProperty("os.name"));
			buf.append(" ");
		}
		if (!systemProperties.getProperty("os.version").equals("")) {
			buf.append(systemProperties.getProperty("os.version"));
			buf.append(" ");
		}
		if (!systemProperties.getProperty("os.arch").equals("")) {
			buf.append("(");
			buf.append(systemProperties.getProperty("os.arch"));
			buf.append(")");
		}
		return buf.toString();
	}
	
	/**
	 * Returns product version, runtime, virtual machine and OS info
	 */
	public static String getInfo() {
		// Each line is labelled and newline-terminated, so the result can be printed or traced as
		// is.
		StringBuilder buf = new StringBuilder();
		buf.append("Java Toolkit:         ").append(getToolkitInfo()).append("\n");
		buf.append("Java Runtime:         ").append(getJavaRuntimeInfo()).append("\n");
		buf.append("Java Virtual Machine: ").append(getJavaVirtualMachineInfo()).append("\n");
		buf.append("Operating System:     ").append(getOperatingSystemInfo()).append("\n");
		return buf.toString();
	}
	
	/**
	 * Prints product version, runtime, virtual machine and OS info to stdout 
	 */
	public static void main(String[]args)
	{
		System.out.print(getInfo());
	}

}//Version
