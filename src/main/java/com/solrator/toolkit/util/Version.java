/*
 * Holds the toolkit's product name and version strings and a snapshot of JVM and operating system
 * properties, all fixed in the static block when the class loads. The getters only format that
 * snapshot into readable text and skip empty values. getInfo joins their results into the report
 * that main prints.
 */
package com.solrator.toolkit.util;

import java.util.Properties;

public final class Version {

  /**
   * Concatenated as a double, so it prints as 9.0; with PATCH_NUMBER 0, PRODUCT_VERSION becomes
   * 9.0.0.
   */
  public static final double VERSION_NUMBER = new Double(9.0);
  public static final short PATCH_NUMBER = Short.parseShort("0");
  public static final String VERSION;
  public static final String SHORT_VERSION;
  public static final String PRODUCT_VERSION;
  public static final String PRODUCT_NAME;
  public static final String PRODUCT_NAME_PREFIX = new String("Entrust Security Toolkit");
  public static final String PRODUCT_NAME_SUFFIX = new String("for Java");
  /**
   * Not final, but VERSION reads it only once, in the static block, so changing it later leaves
   * VERSION unchanged.
   */
  public static String RELEASE_NAME = " (non-FIPS) ";
  public static final String JAVA_ENV_INFO;

  public static final boolean JAVA_14_API_AVAILABLE;

  public static final boolean JAVA_15_API_AVAILABLE;

  public static final boolean JAVA_17_API_AVAILABLE;

  private static final Properties systemProperties;

  static {
    // Example: PRODUCT_NAME is the prefix, then 9.0, then the suffix, with single spaces between
    // them; VERSION then appends RELEASE_NAME, which carries its own surrounding spaces.
    PRODUCT_NAME = PRODUCT_NAME_PREFIX + " " + VERSION_NUMBER + " " + PRODUCT_NAME_SUFFIX;
    VERSION = new String(PRODUCT_NAME + RELEASE_NAME);
    PRODUCT_VERSION = new String(VERSION_NUMBER + "." + PATCH_NUMBER);
    SHORT_VERSION = new String("Entrust JTK " + PRODUCT_VERSION);

    try {
      // The 1.4 and 1.5 flags are always true here; only the 1.7 flag is probed, by looking up the
      // GCMParameterSpec class.
      JAVA_14_API_AVAILABLE = true;
      JAVA_15_API_AVAILABLE = true;
      boolean gcmAvailable;
      try {
        Class.forName("javax.crypto.spec.GCMParameterSpec");
        gcmAvailable = true;
      } catch (ClassNotFoundException e) {
        gcmAvailable = false;
      }
      JAVA_17_API_AVAILABLE = gcmAvailable;
    } catch (NoClassDefFoundError e) {
      throw (NoClassDefFoundError)(new NoClassDefFoundError(VERSION + " requires J2SE version 5 (1.5) or later").initCause(e));
    }

    // Each value is read once here. readSystemProperty turns a missing key or a denied read into
    // an empty string, so the getters never get null for these keys and can safely test with
    // equals("").
    systemProperties = new Properties();
    systemProperties.put("java.vendor", readSystemProperty("java.vendor"));
    systemProperties.put("java.vm.vendor", readSystemProperty("java.vm.vendor"));
    systemProperties.put("java.vm.name", readSystemProperty("java.vm.name"));
    systemProperties.put("java.vm.version", readSystemProperty("java.vm.version"));

    systemProperties.put("os.name", readSystemProperty("os.name"));
    systemProperties.put("os.version", readSystemProperty("os.version"));
    systemProperties.put("os.arch", readSystemProperty("os.arch"));

    systemProperties.put("java.runtime.name", readSystemProperty("java.runtime.name"));
    systemProperties.put("java.runtime.version", readSystemProperty("java.runtime.version"));
    systemProperties.put("java.home", readSystemProperty("java.home"));
    systemProperties.put("java.vm.info", readSystemProperty("java.vm.info"));
    // Must stay after the puts above, because getJavaRuntimeInfo reads systemProperties and would
    // throw a NullPointerException on a key that has not been stored yet.
    JAVA_ENV_INFO = getJavaRuntimeInfo();
  }

  private static String readSystemProperty(String key) {
    try {
      return System.getProperty(key, "");
    } catch (SecurityException e) {
      return "";
    }
  }

  public static String getToolkitInfo() {
    return VERSION;
  }

  /**
   * Joins vendor, runtime name and runtime version, each followed by a space, and then adds
   * java.home in parentheses, leaving out empty values; if every value is empty the result is an
   * empty string.
   */
  public static String getJavaRuntimeInfo() {
    StringBuffer info = new StringBuffer();

    if (!systemProperties.getProperty("java.vendor").equals("")) {
      info.append(systemProperties.getProperty("java.vendor"));
      info.append(" ");
    }

    if (!systemProperties.getProperty("java.runtime.name").equals("")) {
      info.append(systemProperties.getProperty("java.runtime.name"));
      info.append(" ");
    }

    if (!systemProperties.getProperty("java.runtime.version").equals("")) {
      info.append(systemProperties.getProperty("java.runtime.version"));
      info.append(" ");
    }

    if (!systemProperties.getProperty("java.home").equals("")) {
      info.append("(");
      info.append(systemProperties.getProperty("java.home"));
      info.append(")");
    }

    return info.toString();
  }

  public static String getJavaVirtualMachineInfo() {
    StringBuffer info = new StringBuffer();

    if (!systemProperties.getProperty("java.vm.vendor").equals("")) {
      info.append(systemProperties.getProperty("java.vm.vendor"));
      info.append(" ");
    }

    if (!systemProperties.getProperty("java.vm.name").equals("")) {
      info.append(systemProperties.getProperty("java.vm.name"));
      info.append(" ");
    }

    if (!systemProperties.getProperty("java.vm.version").equals("")) {
      info.append(systemProperties.getProperty("java.vm.version"));
      info.append(" ");
    }

    if (!systemProperties.getProperty("java.vm.info").equals("")) {
      info.append("(");
      info.append(systemProperties.getProperty("java.vm.info"));
      info.append(")");
    }

    return info.toString();
  }

  public static String getOperatingSystemInfo() {
    StringBuffer info = new StringBuffer();

    if (!systemProperties.getProperty("os.name").equals("")) {
      info.append(systemProperties.getProperty("os.name"));
      info.append(" ");
    }

    if (!systemProperties.getProperty("os.version").equals("")) {
      info.append(systemProperties.getProperty("os.version"));
      info.append(" ");
    }

    if (!systemProperties.getProperty("os.arch").equals("")) {
      info.append("(");
      info.append(systemProperties.getProperty("os.arch"));
      info.append(")");
    }

    return info.toString();
  }

  public static String getInfo() {
    return "Java Toolkit:         " + getToolkitInfo() + "\n" +
        "Java Runtime:         " + getJavaRuntimeInfo() + "\n" +
        "Java Virtual Machine: " + getJavaVirtualMachineInfo() + "\n" +
        "Operating System:     " + getOperatingSystemInfo() + "\n";
  }

  /**
   * Prints the four labelled lines built by getInfo.
   */
  public static void main(String[] args) {
    System.out.print(getInfo());
  }
}
