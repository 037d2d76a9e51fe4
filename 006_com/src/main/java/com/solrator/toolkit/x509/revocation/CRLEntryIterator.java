package com.solrator.toolkit.x509.revocation;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over CRLs in the memory CRL cache.
 */
final class CRLEntryIterator implements Iterator {

	private final CachedCRLRS owner;
	
	private Iterator underlying;
	
	/**
	 * A single look-ahead element. Null means the next element has not been fetched yet.
	 */
	private InternalX509CRL nextEntry;
	
	
	/**
	 * Constructor
	 */
	CRLEntryIterator(final CachedCRLRS anOwner, final Iterator aIterator) {
		owner = anOwner;
		underlying = aIterator;
	}

	
	/**
	 * @return True if there are more elements in the iteration.
	 */
	public boolean hasNext() {
		// hasNext() can remove expired entries from the cache as a side effect.
		if(nextEntry == null) {
			this.advance();
		}
		return nextEntry != null;	
	}


	/**
	 * @return The next element in the iteration.  The returned
	 * element will be an <code>InternalX509CRL</code>.
	 */
	public Object next() {
		if (nextEntry == null) {
			this.advance();
		}
		
		if (nextEntry == null) {
			throw new NoSuchElementException(
				"The iteration does not contain any more elements");
		}

		InternalX509CRL entry = nextEntry;
		// Clearing the element makes the next call advance again.
		nextEntry = null;
		return entry;
	}


	/**
	 * Not Supported.
	 */ 
	public void remove() {
		throw new UnsupportedOperationException(
			"remove() is not supported by this Iterator implementation");
	}
	
	
	/**
	 * Moves to the next element in the underlying iterator.  Expired
	 * elements will automatically be removed from the cache.
	 */
	private void advance() {
		nextEntry = null;
		
		while(this.underlying.hasNext()) {
			final CRLCacheEntry entry = (CRLCacheEntry)this.underlying.next();
			final InternalX509CRL crl = entry.getCrl();
			// An entry expires once cachedAt plus the lifetime is earlier than now. For example,
			// an entry cached at 1000 ms with a 300000 ms lifetime is removed after 301000 ms.
			// Removal goes through the underlying iterator, so the cached list shrinks in place.
			if(entry.getCachedAt() + owner.getCacheEntryLifetime() < System.currentTimeMillis()) {
				this.underlying.remove();
				if(RevocationStore.LOG.isFinerTraceEnabled()) {
					owner.traceMessage("Automatic removal of CRL '" + crl.describe() + "' from Memory CRL Cache occurred; cache entry lifeime was exceeded");
				}
			} 
			else {
			    /*
			     * Allow also the 'grace period' after a CRL's 'nextUpdate' time has passed.
			     */
			    final Date nextUpdate = crl.getNextUpdate();
			    // A CRL without nextUpdate never expires by this rule. Otherwise it stays until
			    // nextUpdate plus the grace period.
			    if(nextUpdate == null || (nextUpdate.getTime() + CollectionRS.getCrlGracePeriod(owner.m_validationInfo) >= System.currentTimeMillis())) {
			        nextEntry = crl;
			        return;
			    } else {
			        this.underlying.remove();
                    if(RevocationStore.LOG.isFinerTraceEnabled()) {
                        owner.traceMessage("Automatic removal of CRL '" + crl.describe() + "' from Memory CRL Cache occurred; CRL 'nextUpdate' time was passed (considering CRL grace period)");
                    }		
			    }
			}
		}
	}
	
}
