package com.solrator.toolkit.credentials;

import java.util.Collection;
import java.util.Iterator;

/**
 * Read-only view over an identity collection. Callers of GenericIdentities can walk it but cannot
 * remove identities through it.
 */
class GenericIdentityIterator implements Iterator<GenericIdentity> {

    private Iterator<GenericIdentity> iterator;

    GenericIdentityIterator(Collection<GenericIdentity> identities) {
        // identities must not be null. The iterator is taken once, here, and is never refreshed.
        iterator = identities.iterator();
    }

    /**
     * Returns <tt>true</tt> if the iteration has more elements. (In other words, returns <tt>true</tt> if <tt>next</tt> would
     * return an element rather than throwing an exception.)
     *
     * @return <tt>true</tt> if the iterator has more elements.
     */
    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    /**
     * Returns the next element in the interation.
     *
     * @return the next element in the iteration.
     * @throws java.util.NoSuchElementException iteration has no more elements.
     */
    @Override
    public GenericIdentity next() {
        return iterator.next();
    }

    /**
     * Removal is not supported by this Iterator.
     *
     * @throws UnsupportedOperationException
     * remove operation is not supported by this Iterator.
     */
    @Override
    public void remove() {
        // Always throws, whatever the iteration state.
        throw new UnsupportedOperationException("remove not supported for Genericdentities");
    }
}
