package com.solrator.toolkit.tracing;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The OutputStreamTraceLog class formats trace / log messages and writes them to a java.io.OutputStream object.
 */
public class OutputStreamTraceLog extends TraceLog {

  //
  // Fields
  //

  /** The lock object to synchronize on. */
  private Object lock = getClass();

  /** The PrintWriter where tracing information is sent to. */
  private PrintWriter writer;

  //
  // Public constructors
  //

  /**
   * Public constructor.
   *
   * @param traceLogName A trace sink name. A convenience string used to
   *                     distinguish between trace sinks. This string is provided
   *                     to users when an instance of this class is created (using
   *                     the TraceLogFactory.getTraceLogInstance(java.lang.String,
   *                     java.lang.String) method for example).
   */
  public OutputStreamTraceLog(String traceLogName) {
    // No writer until setStream is called, so every trace call before that writes nothing.
    super(traceLogName);
  }

  //
  // Public methods
  //

  /**
   * Sets the stream to write trace to.
   *
   * @param stream The stream to write trace to or <code>null</code> if trace should not be sent to a stream.
   */
  public void setStream(OutputStream stream) {
    // A null stream turns output off. Each trace method checks writer for null inside the lock and
    // then writes nothing.
    synchronized (this.lock) {
      if (stream == null) {
        this.writer = null;
        this.lock = getClass();
      } else {
        // No autoflush; each record is flushed explicitly once it is complete. A replaced writer is
        // not flushed or closed here.
        this.writer = new PrintWriter(stream);
      }
    }
  }

  /*
   * From TraceLog.
   */
  public void trace(Object message) {
    // Messages without a level are treated as BASIC.
    trace(message, null, TraceLevel.BASIC);
  }

  /*
   * From TraceLog.
   */
  public void trace(Object message, Throwable e) {
    trace(message, e, TraceLevel.BASIC);
  }

  /*
   * From TraceLog.
   */
  public void trace(Object message, TraceLevel level) {
    trace(message, null, level);
  }

  /*
   * From TraceLog.
   */
  public void trace(Object message, Throwable e, TraceLevel level) {
    // lock starts as the Class object, which all instances of the same class share. Records from
    // different instances on one stream therefore do not interleave.
    synchronized (this.lock) {
      // A NONE message is never written, whatever the configured level. Otherwise it is written
      // only when getTraceLevel().isFinerThan(level) holds.
      if ((level != TraceLevel.NONE) && getTraceLevel().isFinerThan(level)) {
        if (this.writer != null) {
          // A null log name means no "name: " prefix.
          if (getTraceLogName() != null) {
            this.writer.print(getTraceLogName());
            this.writer.print(": ");
          }
          this.writer.println(message);
          if (e != null) {
            // The stack trace goes to the same writer inside the lock, so it stays directly after
            // its message.
            e.printStackTrace(this.writer);
          }
          this.writer.flush();
        }
      }
    }
  }

  /*
   * From TraceLog.
   */
  public void entering(String className, String methodName) {
    synchronized (this.lock) {
      // Entry and exit records use the fixed FINER threshold instead of a caller-supplied level.
      if (getTraceLevel().isFinerThan(TraceLevel.FINER) && (this.writer != null)) {
        if (getTraceLogName() != null) {
          this.writer.print(getTraceLogName());
          this.writer.print(": ");
        }
        // A null className drops the "Class ... " part. A null methodName prints as "null".
        if (className != null) {
          this.writer.print("Class " + className + " ");
        }
        this.writer.println("entering method " + methodName);
        this.writer.flush();
      }
    }
  }

  /*
   * From TraceLog.
   */
  public void entering(String className, String methodName, Object parameter) {
    synchronized (this.lock) {
      if (getTraceLevel().isFinerThan(TraceLevel.FINER) && (this.writer != null)) {
        if (getTraceLogName() != null) {
          this.writer.print(getTraceLogName());
          this.writer.print(": ");
        }
        if (className != null) {
          this.writer.print("Class " + className + " ");
        }
        this.writer.println("entering method " + methodName + " parameter=" + parameter);
        this.writer.flush();
      }
    }
  }

  /*
   * From TraceLog.
   */
  public void entering(String className, String methodName, Object[] parameters) {
    synchronized (this.lock) {
      if (getTraceLevel().isFinerThan(TraceLevel.FINER) && (this.writer != null)) {
        if (getTraceLogName() != null) {
          this.writer.print(getTraceLogName());
          this.writer.print(": ");
        }
        if (className != null) {
          this.writer.print("Class " + className + " ");
        }
        this.writer.println("entering method " + methodName);
        // A null array prints only the entry line. Otherwise each element goes on its own line,
        // indexed from 0: two parameters give "  Parameter 0: ..." and "  Parameter 1: ...".
        if (parameters != null) {
          for (int i = 0; i < parameters.length; i++) {
            this.writer.print("  Parameter " + i + ": ");
            this.writer.println(parameters[i]);
          }
        }
        this.writer.flush();
      }
    }
  }

  /*
   * From TraceLog.
   */
  public void exiting(String className, String methodName) {
    synchronized (this.lock) {
      if (getTraceLevel().isFinerThan(TraceLevel.FINER) && (this.writer != null)) {
        if (getTraceLogName() != null) {
          this.writer.print(getTraceLogName());
          this.writer.print(": ");
        }
        if (className != null) {
          this.writer.print("Class " + className + " ");
        }
        this.writer.println("exiting method " + methodName);
        this.writer.flush();
      }
    }
  }

  /*
   * From TraceLog.
   */
  public void exiting(String className, String methodName, Object result) {
    synchronized (this.lock) {
      if (getTraceLevel().isFinerThan(TraceLevel.FINER) && (this.writer != null)) {
        if (getTraceLogName() != null) {
          this.writer.print(getTraceLogName());
          this.writer.print(": ");
        }
        if (className != null) {
          this.writer.print("Class " + className + " ");
        }
        this.writer.println("exiting method " + methodName + ", result=" + result);
        this.writer.flush();
      }
    }
  }

}
