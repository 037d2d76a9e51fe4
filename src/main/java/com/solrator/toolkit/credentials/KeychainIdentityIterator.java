/*
 * Walks a collection of keychain identities by delegating to that collection's own iterator.
 * Removal is refused, so callers cannot change the collection through this iterator.
 */
package com.solrator.toolkit.credentials;

import java.util.Collection;
import java.util.Iterator;

/**
 * Implementation of Iterator for a KeychainIdentity
 *
 */
class KeychainIdentityIterator implements Iterator<KeychainIdentity> {

    private Iterator<KeychainIdentity> iterator;

    KeychainIdentityIterator(Collection<KeychainIdentity> identities){
        this.iterator = identities.iterator();
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public KeychainIdentity next() {
        return iterator.next();
    }

    /**
     * Always throws, whatever the underlying collection supports.
     */
    public void remove() {
        throw new UnsupportedOperationException("remove not supported for KeychainIdentities");
    }
}
