package com.solrator.toolkit.credentials;

/*
    Defines a basic handle class:

        - closing via java garbage collection
        - simple equality by handle value
        - hash-code function allowing Handle's to be part 
            of a hash table.
*/

public abstract class Handle {

    /**
     * Called by java garbage collection; closes the handle.
     */
	@Override
    public void finalize() throws Throwable
    {
        // The value is saved before close() so the check below can tell whether close() cleared
        // it.
        long originalHandle = m_handle;

        try
        { 
            /*
             * close() is expected to clear the handle; count the
             * finalizations in which it did.
             */
            close();

            if (originalHandle != m_handle)
            {
                // The counter is static, so it totals finalizations across every Handle subclass.
                finalizedCount += 1;
            }
            
            
        }
        finally
        {

        }
    }



    /**
     * Closes the handle. 
     */
    public abstract void close();

    static int finalizedCount = 0;
    static boolean closeFlag = false;

	public long getHandle() {
		return m_handle;
	}

    /**
     * Clears the handle.
     */
    public void clearHandle()
    {
        // Zero is the cleared value.
        m_handle = 0;
    }

    protected transient long m_handle;

    Exception closeException = null;

	@Override
    public boolean equals(Object obj) {

    	if (this == obj) {
    		return true;
    	}

    	// Equality needs the same runtime class as well as the same handle value.
    	if (obj == null || getClass() != obj.getClass()) {
    		return false;
    	}

        long thisHandle = this.getHandle();
        long thatHandle = ((Handle)obj).getHandle();

        return (thisHandle == thatHandle);
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits. Equal handles still give equal hashes, as equals
        // requires.
        return (int)this.m_handle;
    }

}
