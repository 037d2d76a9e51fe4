/*
 * Tracks which native CAPI handles are still open so that leaks can be reported. Each subclass
 * owns a static collection of weak references; its constructor calls registerHandle, and its close
 * path calls unregisterHandle. debugInfo asks every subclass to report, and each report goes
 * through dumpOpenHandles. Weak references let a wrapper that was never closed still be garbage
 * collected. Creation stack traces exist only for handles built while extended debugging was on.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.credentials.Handle;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;

/**
 * This is a simple Java wrapper class to encapsulate a native (C/C++ based)
 * CAPI related handle.
 */
public abstract class CapiHandle extends Handle
{
    static int finalizeCount = 0;
    static boolean extendedDebugging = false;

    // Stack trace recorded at construction when extended debugging is enabled
    Exception creationTrace = null;


    /**
     * Prints debugging information about CAPI handles to System.out, using the
     * current extended debugging setting.
     */
    public static void debugInfo()
    {
        // Reuses the flag set through setExtendedDebugging, so traces print only when they were
        // being recorded.
        debugInfo(extendedDebugging);
    }    

    
    /**
     * Prints debugging information about CAPI handles to System.out.
     *
     * @param dumpOpenHandles whether the recorded creation stack traces of open handles are printed
     */
    public static void debugInfo(boolean dumpOpenHandles)
    {
        System.out.println("Number of calls to finalize() that had non-trivial effect: " + finalizeCount);

        if (finalizeCount != 0)
        {
            System.out.println("finalize() is used as a last resort to free memory.");
            System.out.println("It is not guaranteed to work for CapiHandle instances.");
            System.out.println("The fact that finalize was used to close handles generally");
            System.out.println("represents a programming error.");
        }

        CryptProvider.reportOpenHandles(dumpOpenHandles);
        CryptKey.reportOpenHandles(dumpOpenHandles);
        CryptHash.reportOpenHandles(dumpOpenHandles);
        CertStore.reportOpenHandles(dumpOpenHandles);
        CertContext.reportOpenHandles(dumpOpenHandles);
        CertChainContext.reportOpenHandles(dumpOpenHandles);
    }
    
    /**
     * Locks the same collection monitor as registerHandle and unregisterHandle, so iteration
     * cannot race with a concurrent add or remove.
     */
    static void dumpOpenHandles(boolean dumpOpenHandles, Collection<Reference<CapiHandle>> openHandles, String handleName)
    {
        synchronized (openHandles)
        {
            // The size includes references whose handles were already collected, so it can exceed
            // the number of handles printed below.
            System.out.println("Number of " + handleName + "s that have not been closed: " + openHandles.size());

            System.out.println("Used " + handleName + " handles:");
            
            Iterator<Reference<CapiHandle>> iter = openHandles.iterator();
            
            while (iter.hasNext())
            {
                // A null referent means the wrapper was collected without being unregistered, and
                // it is skipped.
                CapiHandle handle = iter.next().get();
                
                if (handle != null)
                {
                    System.out.println(handle.getHandle());
                    
                    if (dumpOpenHandles)
                    {
                        if (handle.creationTrace != null)
                        {
                            handle.creationTrace.printStackTrace(System.out);
                        }
                    }
                }
            }

            System.out.println();
        }
    }

    /**
     * Specifies whether when handles are created their creation stack trace is recorded.
     */
    public static void setExtendedDebugging(boolean extDebugEnabled)
    {
        extendedDebugging = extDebugEnabled;
    }


    static void registerHandle(Collection<Reference<CapiHandle>> openHandles, CapiHandle handle)
    {
        // A zero native value is treated as no handle, so it is never tracked.
        if (0 != handle.getHandle())
        {
            synchronized (openHandles)
            {
                // WeakReference compares by identity, so the entry can later be found only by
                // walking the set and checking referents, as unregisterHandle does.
                openHandles.add(new WeakReference<CapiHandle>(handle));
            }
        }
    }


    /**
     * Passing nullHandle as false leaves clearing to the caller; CertContext.clearHandle does this
     * and then clears through super itself.
     */
    static void unregisterHandle(Collection<Reference<CapiHandle>> openHandles, CapiHandle handle, boolean nullHandle)
    {
        if (0 != handle.getHandle())
        {
            synchronized (openHandles)
            {
                Iterator<Reference<CapiHandle>> iter = openHandles.iterator();
                
                while (iter.hasNext())
                {
                    CapiHandle currentHandle = iter.next().get();
                
                    // Matches by object identity, so two wrappers with the same native value are
                    // separate entries; only the first match is removed.
                    if (currentHandle == handle)
                    {
                        iter.remove();
                        break;
                    }
                }
            }
    
            if (nullHandle)
            {
                // Runs only after removal, because clearing first would make the zero check above
                // skip unregistering.
                handle.clearHandle();
            }
        }
    }
    
    
    CapiHandle(long handle)
    {
        m_handle = handle; 
        
        // Read at construction, so changing the flag later does not add or drop traces on existing
        // handles.
        if (extendedDebugging)
        {
            this.creationTrace = new Exception();
        }
    }

    
    /**
     * Compares two CapiHandles for equality
     *
     * @param obj a CapiHandle to compare with this one
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        else if (obj == null || this.getClass() != obj.getClass())
        {
            return false;
        }
        // Two distinct wrappers are equal when they have the same concrete class and the same
        // native value.
        return this.getHandle() == ((CapiHandle)obj).getHandle();
    }
}
