package com.solrator.toolkit.capi;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;

/* 
 * Base class for handles to native Crypto API resources.
 *
 * Open handles are tracked through weak references in per-type collections,
 * so debugInfo() can report handles that were never closed. finalize()
 * closes a handle only as a last resort.
 */
public abstract class CapiHandle 
{

    /**
     * Counts finalizations in which close() still changed the handle, which means no explicit
     * close reached that handle.
     */
    static int finalizeCount = 0;
    static boolean extendedDebugging = false;

    /**
     * Captured only when extendedDebugging was already on at construction. Handles created earlier
     * keep null and print no trace.
     */
    Exception creationTrace = null;

    /**
     * Print out debug messages for all Crypt/CapiHandles.
     * This routine will prints a summary telling how many instances of each handle type are
     * still open.
     *
     * If extendedDebugging set to true (default is false by running
     * CapiHandle.setExtendedDebugging(true) ) creationTraces will be printed for each open
     * handle.
     */
    public static void debugInfo() 
    {
        debugInfo(extendedDebugging);
    }

    public static void debugInfo(boolean extendedDebugging) 
    {

        System.out.println("Number of calls to finalize() that had non-trivial effect: " + finalizeCount);
        if (finalizeCount != 0) 
        {
            System.out.println("finalize() is used as a last resort to free memory.");
            System.out.println("It is not guaranteed to work for CapiHandle instances.");
            System.out.println("The fact that finalize was used to close handles generally");
            System.out.println("represents a programming error.");
        }
        CryptProvider.setLeakCheck(extendedDebugging);
        CryptKey.setLeakCheck(extendedDebugging);
        CryptHash.setLeakCheck(extendedDebugging);
        CertStore.setLeakCheck(extendedDebugging);
        CertContext.setLeakCheck(extendedDebugging);
        CertChainContext.printOpenChains(extendedDebugging);
    }

    static void printOpenHandles(boolean printCreationTrace, Collection handleCollection,
                                 String handleName) 
    {
        synchronized (handleCollection) 
        {
            // The size includes references whose handle was already collected, but the listing
            // skips those. The count can therefore exceed the lines printed.
            System.out.println("Number of " + handleName + "s that have not been closed: "
                               + handleCollection.size());

            System.out.println("Used " + handleName + " handles:");

            Iterator it = handleCollection.iterator();
            while (it.hasNext()) 
            {
                WeakReference ref = (WeakReference) it.next();
                if (ref.get() != null) 
                {
                    CapiHandle capiHandle = (CapiHandle) (ref.get());
                    System.out.println(capiHandle.getHandle());

                    if (printCreationTrace && capiHandle.creationTrace != null) 
                    {
                        capiHandle.creationTrace.printStackTrace(System.out);
                    }
                }
            }
            System.out.println();
        }
    }

    public static void setExtendedDebugging(boolean state) {
        extendedDebugging = state;
    }

    /**
     * Zero handles are never tracked. Weak references let an unclosed handle still be collected
     * and finalized.
     */
    static void register(Collection collection, CapiHandle capiHandle) 
    {
        if (0 != capiHandle.getHandle()) 
        {
            synchronized (collection) 
            {
                collection.add(new WeakReference(capiHandle));
            }
        }
    }

    static void unregister(Collection collection, CapiHandle capiHandle, boolean close) 
    {
        if (0 != capiHandle.getHandle()) 
        {
            synchronized (collection) 
            {
                Iterator it = collection.iterator();
                while (it.hasNext()) 
                {
                    WeakReference ref = (WeakReference) it.next();
                    // Matches by identity, not equals, so another object with the same handle
                    // number is not removed.
                    if (ref.get() == capiHandle) 
                    {
                        it.remove();
                        break;
                    }
                }
            }

            if (close) 
            {
                // Cleared only after the search. A handle zeroed beforehand would make the check
                // above skip the removal.
                capiHandle.clearHandle();
            }
        }
    }

    private transient long handle;

    CapiHandle(long handle) 
    {
        this.handle = handle;
        if (extendedDebugging) 
        {
            creationTrace = new Exception();
        }
    }

    public abstract void close();

    /**
     * Retrieve the handle.
     */
    protected long getHandle() 
    {
        return handle;
    }

    /**
     * clear the handle.
     */
    protected void clearHandle() 
    {
        handle = 0;
    }

    /**
     * Method equals.  Equality is defined by both the class type and the resource handle.
     *
     * @param obj the object to be compared for equality
     * @return boolean indicating if this object is equal to that object
     */
    public boolean equals(Object obj) 
    {
        if (this == obj) 
        {
            return true;
        }
        // Uses getClass rather than instanceof, so handles of different subclasses are never equal
        // even with the same number.
        if (obj == null || (getClass() != obj.getClass())) 
        {
            return false;
        }
        CapiHandle other = (CapiHandle) obj;
        return (this.getHandle() == other.getHandle());
    }

    /**
     * Method hashCode. Simply the handle.
     *
     * @return int hash code for this CapiHandle
     */
    public int hashCode() 
    {
        // Keeps only the low 32 bits of the handle. Equal handles still hash equally.
        return (int) handle;
    }

    protected void finalize() throws Throwable 
    {
        long temp = handle;
        close();
        // A changed handle means close() still had something to free.
        if (temp != handle) 
        {
            // close method is being used as a
            // last resort. This signals an error.
            finalizeCount++;
        }
    }
}
