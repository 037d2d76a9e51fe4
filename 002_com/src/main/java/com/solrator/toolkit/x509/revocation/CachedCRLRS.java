package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * In-memory CRL store keyed by distribution point GeneralName, each key holding a CRLSet. Map
 * reads and updates happen under the map's monitor; the disabled flag is read without it.
 */
public final class CachedCRLRS extends RevocationStore {

    /**
     * The default duration of a cache entry, which is two hours
     */
    public long DEFAULT_CACHE_ENTRY_LIFETIME = 1000 * 60 /*sec/min*/ * 60 /*min/hr*/* 2 /*hrs*/;

    /**
     * A HashMap containing the CRL cache, which maps Distribution Point Names
     * (GeneralName instances) to Sets of CRL instances
     */
    private Map cache;

    /**
     * The cache entry lifetime
     */
    private long entryLifetime = DEFAULT_CACHE_ENTRY_LIFETIME;

    /**
     * Indicates whether or not the cache is disabled
     */
    private boolean disabled;

    @Override
    String getLogPrefix() {
        return "CachedCRLRS";

    }

    /**
     * Creates a new instance of the CachedCRLRS class
     */
    CachedCRLRS(ValidationInfo clientSettings) {

        // Package-private; 100 is only the initial capacity.
        super(clientSettings);
        cache = new HashMap(100);
    }

    /**
     * Returns all CRLs which have been cached
     *
     * @return All CRLs in the cache as an array of DistPointAndCRL instances
     *         (one per CRL); the array is empty if this cache is empty.
     */
    public DistPointAndCRL[] getCRLs() {
        List crlList = new LinkedList();
        synchronized (cache) {
            Iterator cacheItr = cache.entrySet().iterator();
            while (cacheItr.hasNext()) {

                Map.Entry cacheEntry = (Map.Entry) cacheItr.next();
                GeneralName dname = (GeneralName) cacheEntry.getKey();
                Iterator itr = ((CRLSet) cacheEntry.getValue()).iterator();

                // Each result names a single distribution point, so a CRL stored under several
                // names appears once per name.
                GeneralNames dnames = new GeneralNames(dname);
                while (itr.hasNext()) {
                    InternalX509CRL crl = (InternalX509CRL) itr.next();
                    crlList.add(new DistPointAndCRL(dnames, crl));
                }
            }
        }
        return (DistPointAndCRL[]) crlList.toArray(new DistPointAndCRL[crlList
                .size()]);
    }

    /**
     * Retrieves the lifetime, in milliseconds, of each cache entry
     * <P>
     * The cache entry lifetime default is DEFAULT_CACHE_ENTRY_LIFETIME (this
     * default is two hours).
     *
     * @return The lifetime of each cache entry in milliseconds
     */
    public long getCacheEntryLifetime() {
        return entryLifetime;
    }

    /**
     * Sets the lifetime, in milliseconds, of each cache entry
     * <P>
     * The cache entry lifetime default is DEFAULT_CACHE_ENTRY_LIFETIME (this
     * default is two hours).
     * <P>
     * Setting the cache entry lifetime to a negative amount causes it to be
     * restored to its default value.
     */
    public void setCacheEntryLifetime(long newEntryLifetime) {

        // Zero is kept as given; only negative values fall back to the default.
        if (newEntryLifetime < 0) {
            entryLifetime = DEFAULT_CACHE_ENTRY_LIFETIME;
        } else {
            entryLifetime = newEntryLifetime;
        }
    }

    /**
     * Removes the CRLs associated with the specified distribution point name
     * from this cache
     *
     * @param distPointName The distribution point name for which the CRLs
     *        should be removed from this cache
     */
    public void removeCRLs(GeneralName distPointName) {

        synchronized (cache) {
            cache.remove(distPointName);

            if (LOG.isBasicTraceEnabled()) {
                trace("All CRLs stored under the distribution point name '"
                        + distPointName
                        + "' were removed from the Memory CRL Cache");
            }
        }
    }

    /**
     * Removes all CRLs from this cache
     */
    public void flush() {

        synchronized (cache) {
            cache.clear();

            if (LOG.isBasicTraceEnabled()) {
                trace("The Memory CRL Cache was flushed; all CRLs have been removed");
            }
        }
    }

    /**
     * Enables or disables this memory cache at runtime
     */
    public void setDisabled(boolean status) {
        // Disabling stops lookups and additions but keeps stored CRLs, which are served again
        // after re-enabling.
        disabled = status;
    }

    /**
     * Returns whether this cache is disabled
     */
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    protected String getName() {
        return "Memory CRL Cache revocation store";
    }

    /**
     * The CRL type is not consulted. A disabled cache returns null without touching crlsTarget.
     * Otherwise the first name with a non-empty set has all its CRLs added, and that name is
     * returned.
     */
    @Override
    protected GeneralName getCrlsByType(Collection crlsTarget, CRLType crlType,
            GeneralNames gnames) {
        if (disabled) {
            if (LOG.isBasicTraceEnabled()) {
                LOG.trace("The CRL Memory Cache is disabled; aborting search");
            }
            return null;
        }
        synchronized (cache) {

            Enumeration gnamesEnum = gnames.getNames();
            while (gnamesEnum.hasMoreElements()) {
                GeneralName dname = (GeneralName) gnamesEnum.nextElement();

                CRLSet crls = (CRLSet) cache.get(dname);
                if (crls == null) {
                    continue;
                }

                Iterator crlsEnum = crls.iterator();
                // An empty set does not count as a match, so the next name is tried.
                if (!crlsEnum.hasNext()) {
                    continue;
                }

                while (crlsEnum.hasNext()) {
                    crlsTarget.add(crlsEnum.next());
                }

                return dname;
            }
            return null;
        }
    }

    /**
     * While disabled, the CRL is dropped, not queued.
     */
    void addCRLToCache(GeneralName distPoint, InternalX509CRL crl) {
        if (disabled) {
            return;
        }
        synchronized (cache) {
            CRLSet crlSet = (CRLSet) cache.get(distPoint);
            if (crlSet == null) {
                crlSet = new CRLSet(this, crl);
                cache.put(distPoint, crlSet);
            } else {
                crlSet.add(crl);
            }
        }
    }

    /**
     * Copies every CRL without an expiry check. The archive's map lock is taken inside this
     * cache's lock, so here the two locks nest in that order.
     */
    void copyToArchive(ArchiveCRLCache archiveCRLCache) {
        synchronized (cache) {
            Iterator distPointItr = cache.entrySet().iterator();
            Map.Entry entry;
            InternalX509CRL crl;
            GeneralName dname;
            while (distPointItr.hasNext()) {
                entry = (Map.Entry) distPointItr.next();
                dname = (GeneralName) entry.getKey();
                Iterator crlItr = ((CRLSet) entry.getValue()).iterator();
                while (crlItr.hasNext()) {
                    crl = (InternalX509CRL) crlItr.next();
                    if (LOG.isFineTraceEnabled()) {
                        archiveCRLCache.trace("CRL (" + crl.describe()
                                + ") at DP '" + dname
                                + "' added from Memory CRL Cache");
                    }
                    archiveCRLCache.addCRLToMap(dname, crl);
                }
            }
        }
    }
}
