package com.solrator.toolkit.tracing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * The TraceLogFactory class is a factory for TraceLog instances.
 * 
 * Trace log instances created for a class name are cached, so later calls to
 * getTraceLogInstance(java.lang.String, java.lang.String) with the same class
 * name return the same instance.
 */
public final class TraceLogFactory {

  //
  // Fields
  //

  /** The singleton instance. */
  private static TraceLogFactory instance = new TraceLogFactory();

  /** The logs hashtable. */
  private Hashtable logs = new Hashtable();

  /** The name of the TraceLog class. */
  private String logClassName;

  /** The errors during initialization and set up. */
  private StringWriter errors = new StringWriter();

  static Class stringClass;

  /**
   * stringClass is still null when this initializer runs, so it is loaded here. These are the
   * parameter types used to look up a (String) constructor.
   */
  private static final Class[] stringParamTypes = {stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass
  };

  static Class traceLogClass;

  static Class consoleTraceLogClass;

  /**
   * Parameter types for the no-argument constructor lookup.
   */
  private static final Class[] noParamTypes = {
  };

  //
  // Public methods
  //

  /**
   * Return the singleton instance of this class.
   *
   * @return The singleton instance of this class.
   */
  public static TraceLogFactory getInstance() {
    return instance;
  }

  //
  // Private constructors
  //

  /**
   * Private constructor.
   */
  private TraceLogFactory() {
    super();
  }

  //
  // Public methods
  //

  /**
   * Enable trace for a class.
   *
   * @param className The class name.
   * @param traceLogName The trace sink name.
   * @param traceLevel The trace level.
   */
  public synchronized void enableTracingForClass(String className, String traceLogName, TraceLevel traceLevel) {
    // NONE needs no new instance; the shared NoOpTraceLog is registered instead.
    if (traceLevel == TraceLevel.NONE) {
      enableTracingForClass(className, NoOpTraceLog.getInstance(), traceLevel);
    } else {
      try {
        // Failures are not thrown. They are appended to errors (see creationErrors()), and any
        // earlier entry for className stays in place.
        enableTracingForClass(className, createTraceLog(traceLogName, traceLevel), traceLevel);
      } catch (Throwable e) {
        // Produce records for troubleshooting.
        this.errors.write("Failed to enable tracing for class " + className
            + ": ");
        // A new PrintWriter over the same StringWriter each time. The flush makes sure the stack
        // trace reaches it.
        PrintWriter pw = new PrintWriter(this.errors);
        e.printStackTrace(pw);
        pw.flush();
      }
    }
  }

  /**
   * Enable trace for a class.
   *
   * @param className The class name.
   * @param traceLog The trace sink for the class.
   * @param traceLevel The trace level.
   */
  public synchronized void enableTracingForClass(String className, TraceLog traceLog, TraceLevel traceLevel) {
    if ((className == null) || (traceLevel == null) || (traceLog == null)) {
      throw new IllegalArgumentException("No argument can be null");
    }
    // The given log's own level is overwritten with traceLevel. NoOpTraceLog ignores this.
    traceLog.setTraceLevel(traceLevel);
    // Class and package names share one table, so a class entry and a package entry with the same
    // string replace each other.
    this.logs.put(className, traceLog);
  }

  /**
   * Enable trace for a package.
   *
   * @param packageName The package name.
   * @param traceLogName The trace sink name.
   * @param traceLevel The trace level.
   */
  public synchronized void enableTracingForPackage(String packageName, String traceLogName, TraceLevel traceLevel) {
    if (traceLevel == TraceLevel.NONE) {
      enableTracingForPackage(packageName, NoOpTraceLog.getInstance(), traceLevel);
    } else {
      try {
        enableTracingForPackage(packageName, createTraceLog(traceLogName, traceLevel), traceLevel);
      } catch (Throwable e) {
        // Produce records for troubleshooting.
        this.errors.write("Failed to enable tracing for package " + packageName + ": ");
        PrintWriter pw = new PrintWriter(this.errors);
        e.printStackTrace(pw);
        pw.flush();
      }
    }
  }

  /**
   * Enable trace for a package.
   *
   * @param packageName The package name.
   * @param traceLog The trace sink for the classes in the package.
   * @param traceLevel The trace level.
   */
  public synchronized void enableTracingForPackage(String packageName, TraceLog traceLog, TraceLevel traceLevel) {
    if ((packageName == null) || (traceLevel == null) || (traceLog == null)) {
      throw new IllegalArgumentException("No argument can be null");
    }
    traceLog.setTraceLevel(traceLevel);
    // Only the immediate package of a class is checked on lookup. "com.a" covers "com.a.B" but not
    // "com.a.b.C".
    this.logs.put(packageName, traceLog);
  }

  /**
   * Get an instance of a TraceLog subclass.
   *
   * @param className The name of the class determining where the log sink instance will send trace information to.
   * @param traceLogName A convenience name to *describe* the log sink.
   *
   * @return An instance of a TraceLog subclass.
   */
  public synchronized TraceLog getTraceLogInstance(String className, String traceLogName) {
    // Try and see if we have a trace sink defined for the specified class.
    TraceLog traceLog = (TraceLog) this.logs.get(className);
    // An exact entry wins, including logs cached by earlier calls. A null className makes
    // Hashtable throw NullPointerException.
    if (traceLog != null) {
      return traceLog;
    }

    TraceLevel traceLevel = getConfiguredTraceLevel(className);

    // See if we have a log sink defined for the package of the class.
    // This is where the trace sink for a package is really defined.
    int dotIndex = className.lastIndexOf('.');
    // A name with no dot, or a leading dot only, skips the package lookup.
    if (dotIndex > 0) {
      String sp = className.substring(0, dotIndex);
      TraceLog superPackageTraceLog = (TraceLog) this.logs.get(sp);
      if (superPackageTraceLog != null) {
        // The package log is used only if its level is finer than the level configured for the
        // class. It is not cached under the class name, so this check repeats on every call.
        if (superPackageTraceLog.getTraceLevel().isFinerThan(traceLevel)) {
          return superPackageTraceLog;
        }
      }
    }

    // Ok, we cannot find a trace sink for that class, let's define one.
    try {
      // When the configured level is NONE, this caches the NoOpTraceLog singleton. Later property
      // changes are then ignored until reset().
      traceLog = createTraceLog(traceLogName, traceLevel);
      this.logs.put(className, traceLog);
      return traceLog;
    } catch (Throwable e) {
      // Produce records for troubleshooting.
      this.errors.write("Failed to create a TraceLog instance for " + className
          + ": ");
      PrintWriter pw = new PrintWriter(this.errors);
      e.printStackTrace(pw);
      pw.flush();

      // Not cached, so the next call retries creation and appends another error.
      return NoOpTraceLog.getInstance();
    }
  }

  /**
   * Sets the default TraceLog subclass to use.
   *
   * @param logClass The default TraceLog subclass to use.
   */
  public synchronized void setTraceLogClass(Class logClass) {
    // A null class, TraceLog itself and classes that are not TraceLog subclasses are all ignored
    // silently. Only the name is kept; it is loaded again in createTraceLog.
    if (logClass == null) {
      return;
    }
    if (logClass == (traceLogClass == null ? (traceLogClass = loadClass("com.solrator.toolkit.tracing.TraceLog")) : traceLogClass)) {
      return;
    }
    if ((traceLogClass == null ? (traceLogClass = loadClass("com.solrator.toolkit.tracing.TraceLog")) : traceLogClass).isAssignableFrom(logClass)) {
      this.logClassName = logClass.getName();
    }
  }

  /**
   * Resets the TraceLogFactory object to its originally created state.
   * After having made a call to this method, all tracing enabled earlier through
   * enableTracingForClass and enableTracingForPackage is discarded.
   */
  public synchronized void reset() {
    // The system property is read again on the next creation, because logClassName is cleared.
    this.errors = new StringWriter();
    this.logs.clear();
    this.logClassName = null;
  }

  /**
   * Returns the list of problems encoutered in creating a trace log instance.
   *
   * @return The list of problems encoutered in creating a trace log instance. Returns an empty string if creation of all trace log instances happened as expected.
   */
  public synchronized String creationErrors() {
    return this.errors.toString();
  }

  //
  // Private methods
  //

  /**
   * Returns the name of the TraceLog subclass to instantiate.
   *
   * @return The name of the TraceLog subclass to instantiate.
   */
  private String getLogClassName() {
    // Once resolved, the name is cached. The property is read only until a name is set or after
    // reset().
    if (this.logClassName != null) {
      return this.logClassName;
    }

    // Get the name of the TraceLog class from system properties.
    if (this.logClassName == null) {
      try {
        String propName = System.getProperty("com.solrator.toolkit.tracing.logclass");
        if (propName != null) {
          // Really check the existence of the class.
          Class cl = Class.forName(propName);
          if (cl != (traceLogClass == null ? (traceLogClass = loadClass("com.solrator.toolkit.tracing.TraceLog")) : traceLogClass)) {
            if ((traceLogClass == null ? (traceLogClass = loadClass("com.solrator.toolkit.tracing.TraceLog")) : traceLogClass).isAssignableFrom(cl)) {
              this.logClassName = propName;
            }
          }
        }
      } catch (Throwable e) {
        // Produce records for troubleshooting.
        this.errors.write("Failed to get log class name from system property: ");
        PrintWriter pw = new PrintWriter(this.errors);
        e.printStackTrace(pw);
        pw.flush();
      }
    }

    if (this.logClassName == null) {
      // Default name.
      this.logClassName = (consoleTraceLogClass == null ? (consoleTraceLogClass = loadClass("com.solrator.toolkit.tracing.ConsoleTraceLog")) : consoleTraceLogClass).getName();
    }

    return this.logClassName;
  }

  /**
   * Create a trace log instance.
   *
   * @param traceLogName A convenience name to describe the trace log.
   * @param traceLevel The trace level below which trace information is
   *                   ignored, equal or above record information.
   *
   * @return A trace log instance.
   */
  private TraceLog createTraceLog(String traceLogName, TraceLevel traceLevel) {
    // No need for a new TraceLog instance if requested level is NONE.
    if (traceLevel == TraceLevel.NONE) {
      return NoOpTraceLog.getInstance();
    }

    String className = getLogClassName();
    Class c;
    try {
      c = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Could not load trace log class " + className
          + ": " + e.getMessage());
    }
    Constructor constructor;
    Object[] initArgs = null;
    /** The TraceLog subclass constructor with a String as parameter. */
    try {
      // The (String) constructor is preferred and receives traceLogName. Otherwise the no-argument
      // constructor is used with null initArgs, which reflection treats as no arguments.
      constructor = c.getConstructor(stringParamTypes);
      initArgs = new Object[] {
        traceLogName
      };
    } catch (NoSuchMethodException e) {
      /** The TraceLog subclass default constructor. */
      try {
        constructor = c.getConstructor(noParamTypes);
      } catch (NoSuchMethodException e1) {
        throw new RuntimeException("No appropriate constructor found for "
            + className);
      }
    }
    try {
      TraceLog t = (TraceLog) constructor.newInstance(initArgs);
      t.setTraceLevel(traceLevel);

      return t;
    } catch (Exception e) {
      throw new RuntimeException("Could not instantiate " + className + ": "
          + e.getMessage());
    }
  }

  /**
   * Get the trace level for a specific class name.
   *
   * @param className The class name whose trace level to get.
   *
   * @return The trace level for a specific class name.
   */
  private TraceLevel getConfiguredTraceLevel(String className) {
    // By default, we do not trace anything.
    TraceLevel level = TraceLevel.NONE;

    // Any failure, e.g. a SecurityException from getProperty, leaves the level at NONE.
    try {
      // The per-class property "<className>.trace" overrides the global
      // "com.solrator.toolkit.trace".
      String levelStr = System.getProperty(className + ".trace", null);
      if (levelStr == null) {
        levelStr = System.getProperty("com.solrator.toolkit.trace", null);
      }
      if (levelStr != null) {
        // Words match case-insensitively; digits match exactly.
        if (levelStr.equals("1") || levelStr.equalsIgnoreCase("TRACE") || levelStr.equalsIgnoreCase("BASIC")) {
          level = TraceLevel.BASIC;
        } else if (levelStr.equals("2") || levelStr.equalsIgnoreCase("DEBUG") || levelStr.equalsIgnoreCase("FINE")) {
          level = TraceLevel.FINE;
        } else if (levelStr.equals("3") || levelStr.equalsIgnoreCase("FINER")) {
          level = TraceLevel.FINER;
        } else if (levelStr.equals("4") || levelStr.equalsIgnoreCase("FINEST")) {
          level = TraceLevel.FINEST;
        } else {
          int i;
          try {
            i = Integer.parseInt(levelStr);
            // Integers above 4 map to FINEST, e.g. "7". "0", negative numbers and unknown words
            // leave NONE.
            if (i > 4) {
              level = TraceLevel.FINEST;
            }
          } catch (NumberFormatException e) {
            // Do nothing.
          }
        }
      }
    } catch (Throwable e) {
      // Do nothing.
    }
    return level;
  }

  /**
   * A ClassNotFoundException becomes an Error. Thrown from the static initializer above, it fails
   * initialization of this class.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
