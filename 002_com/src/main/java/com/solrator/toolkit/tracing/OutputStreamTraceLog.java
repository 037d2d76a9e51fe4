/*
 * Writes trace messages as text to a caller-supplied output stream, wrapped in a PrintWriter.
 * Nothing is written until setStream receives a non-null stream, and passing null turns output off
 * again. Each trace, entering and exiting call holds the same monitor while it checks the
 * configured level, prints the optional "logName: " prefix and the message, then flushes. The
 * monitor is always the runtime class object, so all instances of one class take turns writing.
 */
package com.solrator.toolkit.tracing;

import java.io.OutputStream;
import java.io.PrintWriter;

public class OutputStreamTraceLog extends TraceLog {

	/* monitor guarding the writer; reset to the class object when the stream is cleared */
	private Object lock = this.getClass();
	private PrintWriter printWriter;

	public OutputStreamTraceLog(String logName) {
		super(logName);
	}

	public void setStream(OutputStream out) {
		synchronized (this.lock) {
			if (out == null) {
				// Only the reference is dropped; this code does not close or flush the previous
				// stream.
				this.printWriter = null;
				this.lock = this.getClass();
			} else
				this.printWriter = new PrintWriter(out);
		}
	}

	public void trace(Object obj) {
		// Messages without an explicit level are traced at BASIC.
		trace(obj, null, TraceLevel.BASIC);
	}

	public void trace(Object obj, Throwable e) {
		trace(obj, e, TraceLevel.BASIC);
	}

	public void trace(Object obj, TraceLevel level) {
		trace(obj, null, level);
	}

	public void trace(Object obj, Throwable e, TraceLevel level) {
		synchronized (this.lock) {
			// A message marked NONE is never written, whatever the configured level.
			if (level == TraceLevel.NONE)
				return;
			// Output needs both a configured level that is finer than the message level and a
			// stream set through setStream.
			if (getTraceLevel().isFinerThan(level)
					&& this.printWriter != null) {
				if (getTraceLogName() != null) {
					this.printWriter.print(getTraceLogName());
					this.printWriter.print(": ");
				}
				// A null message prints as "null", since println(Object) goes through
				// String.valueOf.
				this.printWriter.println(obj);
				if (e != null)
					e.printStackTrace(this.printWriter);
				// The writer has no autoflush, so each message is flushed right away to reach the
				// stream.
				this.printWriter.flush();
			}
		}
	}

	public void entering(String className, String methodName) {
		synchronized (this.lock) {
			// Method entry and exit tracing shows only when the configured level is finer than
			// FINER.
			if (getTraceLevel().isFinerThan(TraceLevel.FINER)
					&& this.printWriter != null) {
				if (getTraceLogName() != null) {
					this.printWriter.print(getTraceLogName());
					this.printWriter.print(": ");
				}
				if (className != null) {
					this.printWriter.print("Class " + className + " ");
				}
				this.printWriter.println("entering method " + methodName);
				this.printWriter.flush();
			}
		}
	}

	public void entering(String className, String methodName, Object param) {
		synchronized (this.lock) {
			if (getTraceLevel().isFinerThan(TraceLevel.FINER)
					&& this.printWriter != null) {
				if (getTraceLogName() != null) {
					this.printWriter.print(getTraceLogName());
					this.printWriter.print(": ");
				}
				if (className != null) {
					this.printWriter.print("Class " + className + " ");
				}
				this.printWriter.println("entering method " + methodName
						+ " parameter=" + param);
				this.printWriter.flush();
			}
		}
	}

	public void entering(String className, String methodName, Object params[]) {
		synchronized (this.lock) {
			if (getTraceLevel().isFinerThan(TraceLevel.FINER)
					&& this.printWriter != null) {
				if (getTraceLogName() != null) {
					this.printWriter.print(getTraceLogName());
					this.printWriter.print(": ");
				}
				if (className != null) {
					this.printWriter.print("Class " + className + " ");
				}
				this.printWriter.println("entering method " + methodName);
				if (params != null) {
					// Each parameter goes on its own indented line; two parameters give "
					// Parameter 0: ..." and "  Parameter 1: ...". A null array adds no lines.
					for (int i = 0; i < params.length; i++) {
						this.printWriter.print("  Parameter " + i + ": ");
						this.printWriter.println(params[i]);
					}
				}
				this.printWriter.flush();
			}
		}
	}

	public void exiting(String className, String methodName) {
		synchronized (this.lock) {
			if (getTraceLevel().isFinerThan(TraceLevel.FINER)
					&& this.printWriter != null) {
				if (getTraceLogName() != null) {
					this.printWriter.print(getTraceLogName());
					this.printWriter.print(": ");
				}
				if (className != null) {
					this.printWriter.print("Class " + className + " ");
				}
				this.printWriter.println("exiting method " + methodName);
				this.printWriter.flush();
			}
		}
	}

	public void exiting(String className, String methodName, Object result) {
		synchronized (this.lock) {
			if (getTraceLevel().isFinerThan(TraceLevel.FINER)
					&& this.printWriter != null) {
				if (getTraceLogName() != null) {
					this.printWriter.print(getTraceLogName());
					this.printWriter.print(": ");
				}
				if (className != null) {
					this.printWriter.print("Class " + className + " ");
				}
				this.printWriter.println("exiting method " + methodName
						+ ", result=" + result);
				this.printWriter.flush();
			}
		}
	}
}
