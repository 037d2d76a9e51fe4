package com.solrator.toolkit.keychain;

import com.solrator.toolkit.credentials.Handle;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;

/**
 * This is the superclass of all Keychain Handles that are closable.
 * <p/>
 * The pattern used to manage the creation and closing of a KeychainHandle is
 * simple.
 * <p/>
 * When it is created, a WeakReference to it is placed in a Collection. When
 * closed, it is removed from the Collection.
 * <p/>
 * Thus, the size of the collection indicates how many open handles there are.
 * These handles show up in the collection if they are used, but never closed.
 * <p/>
 * Note: This just emphasizes the vital importance of calling close() on all
 * Handles.
 * <p/>
 * With extended debugging enabled, the call stack at creation is recorded for
 * each handle so that the origin of handles that are never closed can be
 * reported.
 */

public abstract class KeychainHandle extends Handle {

  /**
   * Reported by debugInfo. A non-zero count means handles were closed by finalization instead of
   * close().
   */
  static int  finalizeCount      = 0;
  /**
   * Read only in the constructor. Turning it on affects only handles created afterwards.
   */
  static boolean extendedDebugging = false;

  /**
   * Use this method to print out information about finalize() being used to
   * close handles that have not been closed with close().
   */
  public static void debugInfo() {
    debugInfo(extendedDebugging);
  }

  /**
   * Use this method to print out information about finalize() being used to
   * close handles that have not been closed with close().
   * 
   * @param extended
   *          Unused.
   */
  public static void debugInfo(boolean extended) {

    // The extended argument is ignored, so both overloads print the same output.
    System.out.println("Number of calls to finalize() that had non-trivial effect: " + finalizeCount);
    if (finalizeCount != 0) {
      System.out.println("finalize() is used as a last resort to free memory.");
      System.out.println("It is not guaranteed to work for KeyChainHandle instances.");
      System.out.println("The fact that finalize was used to close handles generally");
      System.out.println("represents a programming error.");
    }
  }

  /**
   * Non-null only for handles created while extendedDebugging was true. It holds the creation call
   * stack that reportOpenHandles prints.
   */
  Exception creationStackTrace = null;

  /**
   * Report open handles
   * <p/>
   * Report the number of open handles and, optionally, where they were opened.
   * <p/>
   * To report where they were opened, call {@link #setExtendedDebugging} with
   * "true" early in the program execution.
   * 
   * @param printStackTraces
   *          Boolean that specifies whether printing is performed with stack
   *          dumps.
   * @param handles
   *          The set of handles.
   * @param handleName
   *          The name of the handle.
   */
  static void reportOpenHandles(
    boolean printStackTraces,
    Collection<Reference<KeychainHandle>> handles,
    String handleName
  ) {
    // Locks on the collection itself, the same lock register and unregister take. Iteration
    // therefore does not overlap their changes.
    synchronized (handles) {
      System.out.println("Number of " + handleName + "s that have not been closed: " + handles.size());
      System.out.println("Used " + handleName + " handles:");
      for (Reference<KeychainHandle> handleReference : handles) {
        // The referent may already have been collected. Cleared references still count in size()
        // but are skipped here, so the printed count can exceed the number of handles listed.
        KeychainHandle handle = handleReference.get();
        if (handle != null) {
          System.out.println(handle.getHandle());
          if (printStackTraces && handle.creationStackTrace != null)
            handle.creationStackTrace.printStackTrace(System.out);
        }
      }
      System.out.println();
    }
  }

  /**
   * Enables or disables recording of the call stack when handles are created.
   * 
   * @param extendedDebugging
   *          Boolean that specifies whether creation stack traces are
   *          recorded.
   */
  public static void setExtendedDebugging(boolean extendedDebugging) {
    KeychainHandle.extendedDebugging = extendedDebugging;
  }

  /**
   * register handle
   * <p/>
   * This method is used to register handles of the specified type.
   * 
   * @param handles
   *          The set of handles.
   * @param handle
   *          The handle to register.
   */
  static void register(Collection<Reference<KeychainHandle>> handles, KeychainHandle handle) {
    // A handle value of 0 means there is no native handle. Such handles are never added to the
    // collection.
    if (0 != handle.getHandle()) {
      synchronized (handles) {
        handles.add(new WeakReference<KeychainHandle>(handle));
      }
    }
  }

  /**
   * deregister handle
   * <p/>
   * This method is used to deregister handles of the specified type.
   * 
   * @param handles
   *          The set of handles.
   * @param handle
   *          The handle to deregister.
   * @param clear
   *          Boolean that specifies whether to clear the handle, or not.
   */
  static void unregister(Collection<Reference<KeychainHandle>> handles, KeychainHandle handle, boolean clear) {
    if (0 != handle.getHandle()) {
      synchronized (handles) {
        Iterator<Reference<KeychainHandle>> i = handles.iterator();
        while (i.hasNext()) {
          Reference<KeychainHandle> handleReference = i.next();
          // Compares by identity, not equals. Another object with the same handle value is not
          // removed, and only the first match is removed.
          if (handleReference.get() == handle) {
            i.remove();
            break;
          }
        }
      }
      // Runs outside the lock, after the entry is removed, and only when the handle was non-zero.
      if (clear)
        handle.clearHandle();
    }
  }

  KeychainHandle(long handle) {
    // Must be set before a subclass calls register, because register skips a zero handle.
    this.m_handle = handle;
    if (extendedDebugging) {
      creationStackTrace = new Exception();
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    // Equal only when both objects have the same runtime class and the same handle value.
    return getHandle() == ((Handle) obj).getHandle();
  }
  
}
