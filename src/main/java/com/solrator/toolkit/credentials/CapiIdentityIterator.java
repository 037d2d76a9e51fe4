package com.solrator.toolkit.credentials;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class allows iterating over identities.
 * 
 */
class CapiIdentityIterator implements Iterator<CapiIdentity>
{
    /**
     * This is a read-only wrapper over the given collection's iterator.
     */
    private Iterator<CapiIdentity> delegate;
    
    CapiIdentityIterator(Collection<CapiIdentity> values)
    {
        delegate = values.iterator();
    }
    
    public boolean hasNext()
    {
        return delegate.hasNext();
    }
    
    public CapiIdentity next()
    {
        return delegate.next();
    }
    
    /**
     * remove always throws, so callers cannot remove identities from the underlying collection
     * through this iterator.
     */
    public void remove()
    {
        /*
         * During iteration do not allow removal of CAPI identities. 
         */
        throw new UnsupportedOperationException("remove not supported for CapiIdentities");
    }
}
