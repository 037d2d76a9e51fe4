package com.solrator.toolkit.x509.revocation;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator implementation that for an underlying collection of CRL "wrappers" that takes care of ensuring that only valid CRLs are iterated over.
 *
 * <p>
 * This iterator class takes care of:
 * <ul>
 * <li>evicting CRLs from the cache when their lifetime has expired</li>
 * <li>not returning (and evicting) any CRLs that have expired (taking into consideration the CRL grace period)</li>
 * </ul>
 */
final class CrlIterator
    implements Iterator
  {
    /**
     * The iterator over CrlSet's list. Calling remove() on it deletes the entry from the cache
     * itself.
     */
    private Iterator source;

    /* Attributes: */

    /** This is the CRL that has been pulled from the source iterator but hasn't been returned via "next()".  Being able to do this allows us to fake
     * "hasNext()" which allows us to advance to the next valid CRL and abstract out what "valid" means from the caller; validity not only means being
     * in the cache but that it isn't exceeded the "cacheEntryLifetime" or "nextUpdate" and is a candidate for being returned to the caller.
     */
    private InternalX509CRL pending;

    /**
     * Supplies the cache entry lifetime, the validation info for the grace period, and the trace
     * prefix.
     */
    private final CachedCRLRS outer;

    CrlIterator(CachedCRLRS outer, Iterator source)
      {
        this.outer = outer;
        this.source = source;
      }

    /**
     * Gets a flag indicating whether the collection has more elements in it.
     * <P>
     * The main purpose of this method is to test whether there is a next CRL, without advancing the underlying collection to it.  If it is determined that
     * the collection has more intelligible elements, this method does advance the underlying collection to that element and keeps the found element in the
     * "pending" member so that we can return it when "next()" is invoked. 
     *
     * @return true if, and only if, the iteration has more CRL's that are valid to return to the user of this iterator; false if there are no more valid
     *         elements
     */
    public boolean hasNext()
      {
        // hasNext() can evict entries from the cache. Repeated calls do not skip CRLs, because a
        // found CRL stays in pending until next() takes it.
        if (pending == null)
          {
            advance(); // no previously advanced value waiting; let's advance
          }

        // return true if and only if we currently have a "pending" value that is ready to return (remember that advancing over the underlying source may just have
        // moved passed a bunch of invalid items)
        return pending != null;
      }

    public Object next()
      {
        // next() also works without a preceding hasNext(), because it advances on its own.
        if (pending == null)
          {
            advance(); // don't currently have a pending value; let's advance
          }

        // If, after advancing to the next item, there isn't a pending object, then we have definitely exceeded the end.
        if (pending == null)
          {
            throw new NoSuchElementException("The iteration does not contain any more elements");
          }

        InternalX509CRL value = pending;
        // Clearing pending makes the following hasNext()/next() advance the source again.
        pending = null; // consume

        return value;
      }

    public void remove()
      {
        // Entries are removed only by advance(), when they are found to be expired.
        throw new UnsupportedOperationException("remove() is not supported by this Iterator implementation");
      }

    /**
     * Advances the underlying iterator looking for the next valid CRL.
     * <P>
     * Entries found to be invalid along the way are removed from the underlying collection.  Thus "advance" is the brains behind "hasNext" and "next".
     */
    private void advance()
      {
        // Cleared first so that running off the end of the source leaves pending null, which
        // signals exhaustion.
        pending = null;

        // Walk through all of the objects provided by the underlying Iterator
        while (source.hasNext())
          {
            CrlEntry entry = (CrlEntry) source.next();
            // Eviction by cache age is strict. An entry added at 1,000 ms with a lifetime of
            // 600,000 ms is kept at exactly 601,000 and removed after that. The test runs before
            // the nextUpdate test, so an aged entry is dropped even if the CRL is current.
            InternalX509CRL crl = entry.getCrl();

            // If this entry has been in the cache longer than the permitted lifetime of a cache entry, then we have to evict it
            if (entry.getTimestamp() + outer.getCacheEntryLifetime() < System.currentTimeMillis())
              {
                source.remove(); // remove entry from cache, delete from underlying collection (since our iterator was fetched on that collection)

                if (RevocationStore.LOG.isFinerTraceEnabled())
                  {
                    outer.trace("Automatic removal of CRL '" + crl.describe() +
                        "' from Memory CRL Cache occurred; cache entry lifeime was exceeded");
                  }
              }

            // the cache entry has not expired (it is still in that part of the cache's lifetime that it is considered valid), let's see if the CRL itself is expired...
            else
              {
                // Expiry here depends only on the CRL's nextUpdate. thisUpdate is not consulted.
                Date nextUpdate = crl.getNextUpdate();

                // If CRL has no 'nextUpdate' date (i.e. null), accept it by default.
                if (nextUpdate == null)
                  {
                    pending = crl;
                    return;
                  }

                // If CRL is not out of date yet, accept it.
                if ((nextUpdate.getTime() +
                    CollectionRS.getCrlGracePeriod(outer.m_validationInfo)) >=
                    System.currentTimeMillis())
                  {
                    // The grace period is added in milliseconds. For example, with nextUpdate at T
                    // and a grace of 3,600,000, the CRL is returned until the current time passes
                    // T + 3,600,000.
                    pending = crl;
                    return;
                  }
                // The CRL is invalid...

                source.remove(); // remove entry from cache, delete from underlying collection (since our iterator was fetched on that collection)

                if (RevocationStore.LOG.isFinerTraceEnabled())
                  {
                    outer.trace("Automatic removal of CRL '" + crl.describe() +
                        "' from Memory CRL Cache occurred; CRL 'nextUpdate' time was passed (considering CRL grace period)");
                  }
                // Expired CRLs are skipped and removed, so one hasNext() call can evict several
                // entries.
                continue; // next! we might find a good CRL further along in the collection...
              }
          }
      }
  }
