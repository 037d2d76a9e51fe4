package com.solrator.toolkit.tracing;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * <p/>
 * This class is used to obtain instances of TraceLog.
 */
public final class TraceLogFactory {
    private static TraceLogFactory instance = new TraceLogFactory();    

    private static final Class[] stringArgTypes = new Class[] { String.class };
    private static final Class[] noArgTypes = new Class[0];
    

    private Hashtable logs = new Hashtable();
    private String logClassName;
    private StringWriter errors = new StringWriter();
    
    private static String traceFileName = null;
    private static FileOutputStream traceStream = null;

    static { 
      try {
	  // get the trace filename, if set.  
	         traceFileName = System.getProperty("com.solrator.toolkit.trace.filename");
	} catch(RuntimeException ex) {} // if reading the property is not allowed,
	    // keep traceFileName as null and continue. 
	    // The outputstream trace log class will not be used, but the 
	    // console trace is used by default.
    if(traceFileName != null) {
         // FileOutputStream creates or truncates the named file. On failure the stack trace goes
         // to standard error and traceStream stays null, so resolveLogClassName falls back to
         // ConsoleTraceLog. This one stream is shared by every OutputStreamTraceLog the factory
         // creates.
         try {
	    traceStream = new FileOutputStream(traceFileName);
	} catch(FileNotFoundException ex) {
	    ex.printStackTrace();
	}
    }
    } 


    /**
     * Returns the single instance of TraceLogFactory.
     */
    public static TraceLogFactory getInstance() {
        return instance;
    }


    private TraceLogFactory() {
    }
    

    /**
     * Enables tracing for a fully qualified class name.
     *
     * @param className a fully qualified class name.
     * @param logClassName a TraceLog implementation fully qualified class name.
     * @param level trace level.
     */
    public synchronized void enableTracingForClass(String className, String logClassName, TraceLevel level) {
        // NONE never loads a class; the shared no-op log is registered instead. The second
        // argument is passed to createTraceLog as the constructor's String argument, while the
        // class itself comes from resolveLogClassName.
        if (level == TraceLevel.NONE) {
            enableTracingForClass(className, NoOpTraceLog.getInstance(), level);
        }
        else {
            try {
                enableTracingForClass(className, createTraceLog(logClassName, level), level);
            }
            catch (Throwable t) {
                // Failures are not thrown. They are appended to errors and reported by
                // creationErrors, and any earlier mapping for className is kept.
                errors.write("Failed to enable tracing for class " + className + ": ");
                PrintWriter pw = new PrintWriter(errors);
                t.printStackTrace(pw);
                pw.flush();
            }
        }
    }


    /**
     * Enables tracing for a fully qualified class name.
     *
     * @param className a fully qualified class name.
     * @param log a TraceLog instance.
     * @param level trace level.
     */
    public synchronized void enableTracingForClass(String className, TraceLog log, TraceLevel level) {
        if (className == null || level == null || log == null) {
            throw new IllegalArgumentException("No argument can be null");
        }
        // The level is set on the log instance itself, so an instance registered under several
        // names carries the last level given.
        log.setTraceLevel(level);
        // Replaces any earlier entry for the same name. Class and package entries share one table.
        logs.put(className, log);
    }


    /**
     * Enables tracing for any class belonging to the specified package name.
     *
     * @param packageName a package name (note: generally don't terminate this with a period).
     * @param logClassName a TraceLog implementation fully qualified class name.
     * @param level trace level.
     */
    public synchronized void enableTracingForPackage(String packageName, String logClassName, TraceLevel level) {
        // Same rules as enableTracingForClass. The package name is a plain key, matched only as
        // the exact prefix before a class name's last dot in getTraceLogInstance.
        if (level == TraceLevel.NONE) {
            enableTracingForPackage(packageName, NoOpTraceLog.getInstance(), level);
        }
        else {
            try {
                enableTracingForPackage(packageName, createTraceLog(logClassName, level), level);
            }
            catch (Throwable t) {
                errors.write("Failed to enable tracing for package " + packageName + ": ");
                PrintWriter pw = new PrintWriter(errors);
                t.printStackTrace(pw);
                pw.flush();
            }
        }
    }

    /**
     * Enables tracing for any class belonging to the specified package name.
     *
     * @param packageName a package name (note: generally don't terminate this with a period).
     * @param log a TraceLog instance.
     * @param level trace level.
     */
    public synchronized void enableTracingForPackage(String packageName, TraceLog log, TraceLevel level) {
        if (packageName == null || level == null || log == null) {
            throw new IllegalArgumentException("No argument can be null");
        }
        log.setTraceLevel(level);
        logs.put(packageName, log);
    }


    /**
     * Returns an instance of TraceLog for a named class.
     * The trace level is determined based on the provided class name
     * and the com.solrator.toolkit.trace property. 
     *
     * @param className a fully qualified class name.
     * @return a TraceLog instance for possibly trace or the NoOp log
     *         if tracing is disabled.
     */
    public synchronized TraceLog getTraceLogInstance(String className, String logClassName) {

        // Exact-name entries win, whether enabled explicitly or cached by an earlier call, so the
        // level properties are read only on the first lookup of a class.
        TraceLog log = (TraceLog) logs.get(className);
        if (log != null) {
            return log;
        }

        TraceLevel traceLevel = resolveTraceLevel(className);

        // Only the immediate package is tried, not its ancestors: for a.b.C the key a.b is
        // checked, a is not. A name with no dot, or only a leading one, skips this step.
        int pos = className.lastIndexOf('.');
        if (pos > 0) {
            // Try with a shorter prefix, such as "com.solrator.toolkit"
            String subName = className.substring(0, pos);
            log = (TraceLog) logs.get(subName);
            if (log != null) {
                // The package log is shared only when it is finer than the level resolved from
                // properties. It is not cached under className, so this check repeats on every
                // call.
                if (log.getTraceLevel().isFinerThan(traceLevel)) {
                    return log; // The existing log has a finer level -> use it
                }
            }
        }

        // Otherwise a new log is built and cached under className, so later
        // enableTracingForPackage calls no longer reach this class.
        try {
            log = createTraceLog(logClassName, traceLevel);
            logs.put(className, log);
            return log;
        }
        catch (Throwable t) {
            // The error is recorded and the shared no-op log is returned uncached, so the next
            // call tries again.
            errors.write("Failed to create a TraceLog instance for " + className + ": ");
            PrintWriter pw = new PrintWriter(errors);
            t.printStackTrace(pw);
            pw.flush();
            return NoOpTraceLog.getInstance();
        }

    }


    /**
     * Sets the implementation class of the TraceLog to create. 
     */
    public synchronized void setTraceLogClass(Class traceLogClass) {
        // A null class, the TraceLog type itself or a class not assignable to TraceLog is ignored
        // silently. Logs already cached keep their class; only logs created later use this one.
        if (traceLogClass != null && traceLogClass != TraceLog.class && TraceLog.class.isAssignableFrom(traceLogClass)) {
            logClassName = traceLogClass.getName();
        }
    }

    /**
     * Clears the TraceLog instance cache, the creation errors and the
     * chosen TraceLog class, so that it is resolved again on next use.
     */
    public synchronized void reset() {
        // All enableTracing entries are dropped, and the next created log rereads the logclass
        // property. The trace file stream stays open.
        errors = new StringWriter();
        logs.clear();
        logClassName = null;
    }


    /**
     * Returns a String containing the errors (in the form of stack traces)
     * that occured during the instanciation of TraceLog instances.
     */
    public synchronized String creationErrors() {
        return errors.toString();
    }


    private String resolveLogClassName() {

	// A value chosen here or by setTraceLogClass sticks until reset, so the property is read at
	// most once per reset.
	if(logClassName != null) {return logClassName;} // already set and resolved.

        if (logClassName == null) {
            try {
                // Check if a TraceLog class name was specified via a system property
                String cn = System.getProperty("com.solrator.toolkit.tracing.logclass");
                if (cn != null) {
                    // The named class must load and be a TraceLog subtype other than TraceLog
                    // itself; otherwise the default is used. Load errors are recorded in errors.
                    Class logClass = Class.forName(cn);
		// check if we can assign the class as a TraceLog.
                    if (logClass != TraceLog.class && TraceLog.class.isAssignableFrom(logClass)) {
                        logClassName = cn;
                    }
                }
            }
            catch (Throwable t) {
                errors.write("Failed to get log class name from system property: ");
                PrintWriter pw = new PrintWriter(errors);
                t.printStackTrace(pw);
                pw.flush();
            }
        }

        if (logClassName == null) {
            // ConsoleTraceLog is the default.
	    // If trace filename is set then use OutputStreamTraceLog.
	    logClassName = ConsoleTraceLog.class.getName();
            // OutputStreamTraceLog is chosen only when the static initializer actually opened the
            // trace file.
            if(traceFileName != null && traceStream != null) {
	        logClassName = OutputStreamTraceLog.class.getName();
            }
        }

	return logClassName;
    }


    private TraceLog createTraceLog(String logName, TraceLevel level) {

        // NONE returns before any class is resolved or loaded.
        if (level == TraceLevel.NONE) {
            return NoOpTraceLog.getInstance();
        }

	String cn = resolveLogClassName();

// find the requested class and initialize it with constructor.
	Constructor ctor = null; // constructor for the requested class.
	Class logClass;

 	TraceLog newLog; // newly created log;
	Object args[] = null; // constructor arguments.

        try {
            logClass = Class.forName(cn);
        } catch (ClassNotFoundException nfe) {
            throw new RuntimeException("Could not load trace log class " + cn + ": " + nfe.getMessage());
        }

// first try to use constructor with String arg
	try { 
           // A public (String) constructor is preferred and receives logName; a public no-arg
           // constructor is the fallback. getConstructor sees only public constructors.
           ctor = logClass.getConstructor(stringArgTypes);
	   args = new Object[] { logName };
	} catch (NoSuchMethodException e) {
	  try {
// now if there is no String arg, then try to use no arg constructor.
            ctor = logClass.getConstructor(noArgTypes);
	    // Constructor.newInstance accepts a null argument array for a zero-parameter constructor.
	    args = null;
	  } catch(NoSuchMethodException ec) {
            throw new RuntimeException("No appropriate constructor found for " + cn);
	  }
        }

        try {
            // Any failure here, including the cast to TraceLog, is rethrown as a RuntimeException
            // carrying only the message; callers record it in errors.
            newLog = (TraceLog) ctor.newInstance(args);

	    // if the trace filename is set then the log was OutputStreamTraceLog and
	    // set the trace stream.
	    if(traceFileName != null && traceStream != null && (logClassName.equals(OutputStreamTraceLog.class.getName()))) {
	        ((OutputStreamTraceLog)newLog).setStream(traceStream);
	    }
	    // Set after construction, so it overrides any level the constructor chose.
	    newLog.setTraceLevel(level);
	    return newLog;
        }
        catch (Exception e) {
            throw new RuntimeException("Could not instantiate " + cn + ": " + e.getMessage());
        }
    }

   // to resolve the trace level from the systemproperty.
    private TraceLevel resolveTraceLevel(String className) {
        String traceProp;
        try {
            // The per-class property <className>.trace takes precedence over the general one. A
            // SecurityException from either lookup yields NONE.
            traceProp = System.getProperty(className+".trace", null);
	    // fall back to the general trace property.
	    if (traceProp == null) {
		traceProp = System.getProperty("com.solrator.toolkit.trace", null);
	    }
        }
        catch (Throwable t) {
            return TraceLevel.NONE;
        }

        if (traceProp != null) {
            // Names match ignoring case and digits match exactly: 1/TRACE/BASIC, 2/DEBUG/FINE,
            // 3/FINER, 4/FINEST. A value with spaces, such as " 2", ends as NONE.
            if (traceProp.equals("1") || traceProp.equalsIgnoreCase("TRACE") || traceProp.equalsIgnoreCase("BASIC")) {
                return TraceLevel.BASIC;
            }
            if (traceProp.equals("2") || traceProp.equalsIgnoreCase("DEBUG") || traceProp.equalsIgnoreCase("FINE")) {
                return TraceLevel.FINE;
            }
            if (traceProp.equals("3") || traceProp.equalsIgnoreCase("FINER")) {
                return TraceLevel.FINER;
            }
            if (traceProp.equals("4") || traceProp.equalsIgnoreCase("FINEST")) {
                return TraceLevel.FINEST;
            }

            try {
                // Any other integer above 4 means FINEST, for example 9. Zero, negatives and
                // unrecognised words fall through to NONE.
                int n = Integer.parseInt(traceProp);
                if (n > 4) {
                    return TraceLevel.FINEST;
                }
            }
            catch (NumberFormatException nfe) {}
        }

        // Default = no tracing
        return TraceLevel.NONE;
    }


}
