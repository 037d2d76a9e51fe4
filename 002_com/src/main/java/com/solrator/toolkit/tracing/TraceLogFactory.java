package com.solrator.toolkit.tracing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * A factory responsible for:
 * <ol>
 * <li>Allocating a TraceLog implementation to the requesting class
 * using the default configuration or configuration set via the enabling
 * methods.</li>
 * <li>Enabling/disabling package and/or class specific trace through
 * {@link #enableTracingForPackage(String,String,TraceLevel)} and
 * {@link #enableTracingForClass(String,String,TraceLevel)}</li>
 * <li>{@link #setTraceLogClass(Class) Configuring} the TraceLog
 * implementation used for trace output</li>
 * </ol>
 * 
 * The default trace level of a class is read from the
 * <code>&lt;className&gt;.trace</code> or <code>com.solrator.toolkit.trace</code>
 * system property, and is {@link TraceLevel#NONE NONE} otherwise.<br>
 * A class uses the TraceLog configured for its direct package if that log's
 * level is finer than the class's default level.<br>
 * Otherwise a new TraceLog instance is created according to the preference
 * described in {@link #setTraceLogClass(Class) setTraceLogClass}, and cached
 * under the class name.<br>
 */
public final class TraceLogFactory {
	/**
	 * Created eagerly, and the private constructor makes this the only instance.
	 */
	private static TraceLogFactory instance = new TraceLogFactory();

	private static final Class stringArgTypes[] = { String.class };
	private static final Class noArgTypes[] = {};

	private Hashtable traceLogs = new Hashtable();
	private String logClassName;
	/**
	 * Collects the text of every creation failure until reset(). Failures are recorded here
	 * instead of being thrown to callers.
	 */
	private StringWriter errorWriter = new StringWriter();

	public static TraceLogFactory getInstance() {
		return instance;
	}

	private TraceLogFactory() {
	}

	/**
	 * Enables or disables tracing for all TraceLog instances created
	 * for classes within the specified package
	 * 
	 * @param packageName -
	 *            the package name, cannot be <code>null</code>
	 * @param logName -
	 *            the log name used by the TraceLog instance, can be
	 *            <code>null</code> if the level is TraceLevel.NONE
	 * @param level -
	 *            the trace level
	 */
	public synchronized void enableTracingForPackage(String packageName,
			String logName, TraceLevel level) {
		// NONE maps to the shared NoOpTraceLog instead of creating a log.
		if (level == TraceLevel.NONE)
			enableTracingForPackage(packageName, NoOpTraceLog.getInstance(),
					level);
		else
			try {
				enableTracingForPackage(packageName, createTraceLog(logName,
						level), level);
			} catch (Throwable ee) {
				// On failure the earlier mapping for the package, if any, stays in place.
				errorWriter.write("Failed to enable tracing for package "
						+ packageName + ": ");
				PrintWriter pw = new PrintWriter(errorWriter);
				ee.printStackTrace(pw);
				pw.flush();
			}
	}

	/**
	 * Enables or disables tracing for all TraceLog instances created
	 * for classes within the specified package
	 * 
	 * @param packageName -
	 *            the package name, cannot be <code>null</code>
	 * @param traceLog -
	 *            the TraceLog instance, cannot be <code>null</code>
	 * @param level -
	 *            the trace level
	 */
	public synchronized void enableTracingForPackage(String packageName,
			TraceLog traceLog, TraceLevel level) {
		// The given level overrides whatever level the log already had.
		if (packageName != null && level != null && traceLog != null) {
			traceLog.setTraceLevel(level);
			// Package and class entries share one table keyed by name, and a new entry replaces
			// any earlier one with the same key.
			traceLogs.put(packageName, traceLog);
		} else
			throw new IllegalArgumentException("No argument can be null");
	}

	public synchronized void enableTracingForClass(String className,
			String logName, TraceLevel level) {
		if (level == TraceLevel.NONE)
			enableTracingForClass(className, NoOpTraceLog.getInstance(), level);
		else
			try {
				enableTracingForClass(className, createTraceLog(logName, level),
						level);
			} catch (Throwable t) {
				errorWriter.write("Failed to enable tracing for class "
						+ className + ": ");
				PrintWriter pw = new PrintWriter(errorWriter);
				t.printStackTrace(pw);
				pw.flush();
			}
	}

	public synchronized void enableTracingForClass(String className,
			TraceLog log, TraceLevel level) {
		if (className != null && level != null && log != null) {
			log.setTraceLevel(level);
			traceLogs.put(className, log);
		} else
			throw new IllegalArgumentException("No argument can be null");
	}

	/**
	 * Resolution order is an entry under the exact class name, then the entry for the direct
	 * package, then a newly created log. Hashtable rejects null keys, so className must not be
	 * null.
	 */
	public synchronized TraceLog getTraceLogInstance(String className,
			String logName) {
		// an exact hit: configured explicitly or created earlier for this class
		TraceLog traceLog = (TraceLog) traceLogs.get(className);
		if (traceLog != null)
			return traceLog;
		// check the log configured for the enclosing package
		TraceLevel parentLevel = lookupTraceLevel(className);
		// Only the immediate package is consulted, never an enclosing one. A name without a dot,
		// or with its only dot at index 0, skips the package step.
		int dot = className.lastIndexOf('.');
		if (dot > 0) {
			String packageName = className.substring(0, dot);
			TraceLog parentLog = (TraceLog) traceLogs.get(packageName);
			// The package log is shared only if its level is finer than the level the system
			// properties give this class. Otherwise a separate log is built at the property level.
			if (parentLog != null
					&& parentLog.getTraceLevel().isFinerThan(parentLevel))
				return parentLog;
		}
		// a traceLog with the right level simply does not exist
		try {
			traceLog = createTraceLog(logName, parentLevel);
			// Because the new log is cached under the class name, later package configuration no
			// longer affects this class until reset().
			traceLogs.put(className, traceLog);
			return traceLog;
		} catch (Throwable e) {
			// on failure, record the error and return the no-op instance
			errorWriter.write("Failed to create a TraceLog instance for "
					+ className + ": ");
			PrintWriter pw = new PrintWriter(errorWriter);
			e.printStackTrace(pw);
			pw.flush();
			// Failures are not cached, so the next call for this class tries again.
			return NoOpTraceLog.getInstance();
		}
	}

	public synchronized void setTraceLogClass(Class c) {
		// Null, TraceLog itself and non-subclasses are ignored silently. The change affects only
		// logs created afterwards.
		if (c == null || c == TraceLog.class || !TraceLog.class.isAssignableFrom(c))
			return;

		logClassName = c.getName();
	}

	/**
	 * Drops all configured and cached logs, the recorded errors and the chosen log class, so the
	 * next creation reads the logclass system property again.
	 */
	public synchronized void reset() {
		// create a fresh copy
		errorWriter = new StringWriter();
		traceLogs.clear();
		logClassName = null;
	}

	public synchronized String creationErrors() {
		return errorWriter.toString();
	}

	/**
	 * Resolve the to-be-created TraceLog implementation to a certain
	 * subclass according to the following priority:
	 * <ol>
	 * <li>the class configured through {@link #setTraceLogClass(Class)}</li>
	 * <li>The class set in the <code>com.solrator.toolkit.tracing.logclass</code>
	 * system property</li>
	 * <li>{@link ConsoleTraceLog}</li>
	 * </ol>
	 */

	private String resolveLogClassName() {
		// the first criterion matters the most
		if (logClassName != null)
			return logClassName;

		// check system property if this factory was
		// not configured through setTraceLogClass(Class)
		try {
			// The name resolved here is stored in logClassName, so the system property is read at
			// most once until reset().
			if (logClassName == null) {
				String clsName = System
						.getProperty("com.solrator.toolkit.tracing.logclass");
				if (clsName != null) {
					// A class that fails to load is recorded, and one that is not a TraceLog
					// subclass is ignored. In both cases resolution falls through to
					// ConsoleTraceLog.
					Class c = Class.forName(clsName);
					// again make sure the test is defensive
					if (c != TraceLog.class
							&& TraceLog.class.isAssignableFrom(c))
						logClassName = clsName;
				}
			}
		} catch (Throwable t) {
			errorWriter
					.write("Failed to get log class name from system property: ");
			PrintWriter pw = new PrintWriter(errorWriter);
			t.printStackTrace(pw);
			pw.flush();
		}

		if (logClassName == null)
			logClassName = ConsoleTraceLog.class.getName();

		return logClassName;
	}

	private TraceLog createTraceLog(String name, TraceLevel level) {
		// NONE never loads a class. It always yields the shared no-op log.
		if (level == TraceLevel.NONE)
			return NoOpTraceLog.getInstance();

		Constructor ctor = null;
		String logProtocolStr = resolveLogClassName();
		Object[] ctorArgs = null;
		Class logClass = null;

		try {
			logClass = Class.forName(logProtocolStr);
		} catch (ClassNotFoundException e) {
			// Every failure in this method is rethrown as a RuntimeException, and all callers
			// catch it and record it in errorWriter.
			throw new RuntimeException("Could not load trace log class "
					+ logProtocolStr + ": " + e.getMessage());
		}
		// try String constructor first.
		try {
			// A public String constructor receives the log name. With only a public no-arg
			// constructor the name is not passed, and the null argument array is accepted for a
			// constructor with no parameters.
			ctor = logClass.getConstructor(stringArgTypes);
			ctorArgs = new Object[] { name };
		} catch (NoSuchMethodException e) {
			// try default ctor next
			try {
				ctor = logClass.getConstructor(noArgTypes);
			} catch (NoSuchMethodException ee) {
				// give up. cannot create class
				throw new RuntimeException(
						"No appropriate constructor found for "
								+ logProtocolStr);
			}
		}
		try {
			TraceLog traceLog = (TraceLog) ctor.newInstance(ctorArgs);
			traceLog.setTraceLevel(level);
			return traceLog;
		} catch (Exception e) {
			throw new RuntimeException("Could not instantiate "
					+ logProtocolStr + ": " + e.getMessage());
		}
	}

	/**
	 * The per-class property "<className>.trace" wins over "com.solrator.toolkit.trace". Names
	 * match case-insensitively and the digits 1 to 4 must match exactly, so "fine" and "2" both
	 * give FINE. Anything unrecognized, including "0", negatives and unknown words, gives NONE.
	 */
	private TraceLevel lookupTraceLevel(String className) {
        try {
            String lvlValue = System.getProperty(className + ".trace", null);
            if (lvlValue == null) {
                // look for the general form
                lvlValue = System.getProperty("com.solrator.toolkit.trace", null);
            }
            if (lvlValue != null) {
                if (lvlValue.equals("1") || lvlValue.equalsIgnoreCase("TRACE")
                        || lvlValue.equalsIgnoreCase("BASIC")) {
                    return TraceLevel.BASIC;
                }
                if (lvlValue.equals("2") || lvlValue.equalsIgnoreCase("DEBUG")
                        || lvlValue.equalsIgnoreCase("FINE")) {
                    return TraceLevel.FINE;
                }
                if (lvlValue.equals("3") || lvlValue.equalsIgnoreCase("FINER")) {
                    return TraceLevel.FINER;
                }
                if (lvlValue.equals("4") || lvlValue.equalsIgnoreCase("FINEST")) {
                    return TraceLevel.FINEST;
                }

                try {
                    // Only integers above 4 reach this point as levels. For example, "10" gives
                    // FINEST.
                    if (Integer.parseInt(lvlValue) > 4)
                        return TraceLevel.FINEST;
                } catch (NumberFormatException e) {
                }
            }
		} catch (Throwable t) {
			//problems reading the system properties, default to NONE
		}
		return TraceLevel.NONE;
	}

}
