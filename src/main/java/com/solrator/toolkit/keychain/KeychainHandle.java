package com.solrator.toolkit.keychain;

import com.solrator.toolkit.credentials.Handle;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;

/**
 * A KeyChain "Handle" is a reference to a piece of protected memory
 * containing a key or keyChain.
 */

public abstract class KeychainHandle
        extends Handle
{

    /**
     * number of calls to finalize() that had a non-trivial effect
     */
    static int nonTrivialFinalizeCount = 0;

    static boolean extendedDebugging = false;

    Exception creationTrace = null;

    public static void debugInfo() {
        debugInfo(extendedDebugging);
    }

    public static void debugInfo( boolean printStacktrace ) {
        System.out.println( "Number of calls to finalize() that had non-trivial effect: " + nonTrivialFinalizeCount );
        if( nonTrivialFinalizeCount != 0 ) {
            System.out.println( "finalize() is used as a last resort to free memory." );
            System.out.println( "It is not guaranteed to work for KeyChainHandle instances." );
            System.out.println( "The fact that finalize was used to close handles generally" );
            System.out.println( "represents a programming error." );
        }
    }


    static void dumpHandles( boolean printStackTrace, Collection<Reference<KeychainHandle>> collection, String label ) {
        synchronized( collection ) {
            System.out.println("Number of " + label  + "s that have not been closed: " + collection.size() );
            System.out.println("Used " + label + " handles:" );

            for( Reference<KeychainHandle> reference : collection ) {
                KeychainHandle handle = reference.get();
                if(null != handle) {
                    System.out.println( handle.getHandle() );
                    if( printStackTrace && null != handle.creationTrace ) {
                        handle.creationTrace.printStackTrace(System.out);
                    }
                }
            }
            System.out.println();
        }
    }

    /** During debugging, stack traces can be recorded for any handles that
      exist when using this flag. */
    public static void setExtendedDebugging(boolean newValue) {
        extendedDebugging = newValue;
    }

    static void trackHandle( Collection<Reference<KeychainHandle>> collection, KeychainHandle handle ) {
        if( 0L!=handle.getHandle() ) {
            synchronized( collection ) {
                //Must use a weak reference to avoid keeping garbage collectable handles alive
                collection.add(new WeakReference<KeychainHandle>(handle));
            }
        }
    }

    /**
     * stops tracking an open handle and, if requested, clears it
     * @param collection the tracked handles
     * @param handle the handle to remove
     * @param override whether the handle is cleared as well
     */
    static void untrackHandle( Collection<Reference<KeychainHandle>> collection, KeychainHandle handle, boolean override ) {
        if( 0L!=handle.getHandle() ) {
            synchronized( collection ) {
                for(Iterator<Reference<KeychainHandle>> it=collection.iterator() ; it.hasNext() ; ) {
                    Reference<KeychainHandle> reference = it.next();
                    if( reference.get() == handle ) {
                        it.remove();
                        break;
                    }
                }
            }
            if( override ) {
                handle.clearHandle();
            }
        }
    }


    KeychainHandle( long handle ) {
        m_handle = handle;
        if( extendedDebugging ) {
            creationTrace = new Exception();
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return getHandle() == ((Handle)obj).getHandle();
    }
}
