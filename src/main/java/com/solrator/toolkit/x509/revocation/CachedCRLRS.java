/*
 * Keeps CRLs in memory, grouped by the distribution point name they were fetched from, with one
 * CacheEntry per name in a HashMap. addCRL fills the map. getCrlsByType, getCRLs and
 * exportToArchive read it, and each first prunes expired CRLs through removeExpiredCRLs and drops
 * any group left empty. Each CacheEntry tracks the earliest nextUpdate among its CRLs, so the
 * pruning scan runs only once at least one CRL may have expired. Every method that reads or
 * changes the map first locks the map.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509CRL;

import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class CachedCRLRS extends RevocationStore {

    /**
     * Maps a GeneralName distribution point to its CacheEntry, so a lookup only succeeds when the
     * name's equals and hashCode match the stored key.
     */
    private Map entries = new HashMap();

    /**
     * Uses the entry's cached earliest nextUpdate as a quick test. The CRLs are scanned only when
     * that time, plus the grace period, has passed. Example with a 60000 ms grace period and
     * nextUpdate T: at T+30000 ms, nowMinusGrace is T-30000, which is below T, so nothing happens.
     * At T+60000 ms, nowMinusGrace equals T, so the scan runs.
     */
    private void removeExpiredCRLs(CacheEntry entry, GeneralName dp) {
        Date nextUpdate = entry.getNextUpdate();
        // A null value means no CRL in the entry carries a nextUpdate, so nothing here can expire.
        if (nextUpdate == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long gracePeriodMillis = CollectionRS.getGracePeriodMillis(m_validationInfo);
        long nowMinusGrace = now - gracePeriodMillis;
        if (nowMinusGrace < nextUpdate.getTime()) {
            return;
        }
        if (log.isFineTraceEnabled()) {
            trace(new StringBuffer().append("Removing expired CRLs from cache entry '").append(dp).append("': 'nextUpdate' time has passed (considering CRL grace period) for one or more CRLs in the cache entry").toString());
        }
        // Cleared so the loop can rebuild the minimum from the CRLs that survive; a removed CRL's
        // time must not stay behind and retrigger the scan.
        entry.clearNextUpdate();
        for (Iterator iterator = entry.iterator(); iterator.hasNext(); ) {
            InternalX509CRL crl = (InternalX509CRL)iterator.next();
            Date crlNextUpdate = crl.getNextUpdate();
            // A CRL without nextUpdate is never removed. Each kept CRL feeds the new minimum.
            if (crlNextUpdate == null || nowMinusGrace < crlNextUpdate.getTime()) {
                entry.considerNextUpdate(crlNextUpdate);
                continue;
            }
            iterator.remove();
        }
    }

    /**
     * Copies every unexpired CRL into the archive cache under its distribution point name. Expired
     * CRLs and empty entries are pruned on the way, and the in-memory contents stay in place.
     */
    void exportToArchive(ArchiveCRLCache cache) {
        synchronized (entries) {
            for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext(); ) {
                java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                GeneralName dpName = (GeneralName)entry.getKey();
                CacheEntry cacheEntry = (CacheEntry)entry.getValue();
                removeExpiredCRLs(cacheEntry, dpName);
                if (cacheEntry.getCRLCount() == 0) {
                    // Removing through the iterator keeps the entrySet iteration valid.
                    iterator.remove();
                } else {
                    for (Iterator crlIterator = cacheEntry.iterator(); crlIterator.hasNext();) {
                        InternalX509CRL crl = (InternalX509CRL)crlIterator.next();
                        if (log.isFineTraceEnabled()) {
                            cache.trace(new StringBuffer().append("CRL (").append(crl.describe()).append(") at DP '").append(dpName).append("' added from Memory CRL Cache").toString());
                        }
                        cache.addCRLAt(dpName, crl);
                    }
                }
            }
        }
    }

    /**
     * The first CRL for a name creates the entry. Later CRLs go through CacheEntry.addCRL, which
     * skips duplicates and can lower the entry's nextUpdate.
     */
    void addCRL(GeneralName genName, InternalX509CRL crl) {
        synchronized (entries) {
            CacheEntry entry = (CacheEntry)entries.get(genName);
            if (entry == null) {
                entry = new CacheEntry(crl);
                entries.put(genName, entry);
            } else {
                entry.addCRL(crl);
            }
        }
    }

    /**
     * Tries the distribution point names in order. It returns the first name whose entry still
     * holds CRLs after pruning, having added all of that entry's CRLs to crls. It returns null
     * when no name has any.
     */
    protected GeneralName getCrlsByType(Collection crls, RevocationListKind kind, GeneralNames distPoints) {
        synchronized (entries) {
            Enumeration e = distPoints.getNames();
            do {
                if (!e.hasMoreElements()) {
                    break;
                }
                GeneralName name = (GeneralName)e.nextElement();
                CacheEntry entry = (CacheEntry)entries.get(name);
                if (entry != null) {
                    removeExpiredCRLs(entry, name);
                    if (entry.getCRLCount() == 0) {
                        // An entry emptied by pruning is dropped, so later lookups treat the name
                        // as uncached.
                        entries.remove(name);
                    } else {
                        for (Iterator iterator = entry.iterator(); iterator.hasNext();) {
                            crls.add(iterator.next());
                        }

                        return name;
                    }
                }
            } while (true);
        }

        return null;
    }

    protected String getName() {
        return "Memory CRL Cache revocation store";
    }

    /**
     * Returns a snapshot of every unexpired cached CRL, each paired with its distribution point
     * wrapped in a one-name GeneralNames. The array is empty when nothing is cached.
     */
    public DistPointAndCRL[] getCRLs() {
        LinkedList linkedList = new LinkedList();
        synchronized (entries) {
            for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext(); ) {
                java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                GeneralName dpName = (GeneralName)entry.getKey();
                CacheEntry cacheEntry = (CacheEntry)entry.getValue();
                removeExpiredCRLs(cacheEntry, dpName);
                if (cacheEntry.getCRLCount() == 0) {
                    iterator.remove();
                } else {
                    Iterator contentsIter = cacheEntry.iterator();
                    GeneralNames genNames = new GeneralNames(dpName);
                    while (contentsIter.hasNext()) {
                        DistPointAndCRL dp = new DistPointAndCRL(genNames, (X509CRL)contentsIter.next());
                        linkedList.add(dp);
                    }
                }
            }

        }
        return (DistPointAndCRL[])linkedList.toArray(new DistPointAndCRL[linkedList.size()]);
    }

    CachedCRLRS(ValidationInfo validationInfo) {
        super(validationInfo);
    }

    String getLogPrefix() {
        return "CachedCRLRS";
    }

    /**
     * Holds the CRLs for one distribution point name together with the earliest nextUpdate among
     * them. It is only used while the outer map is locked.
     */
    final class CacheEntry {

        private final CachedCRLRS owner = CachedCRLRS.this;

        /**
         * The earliest nextUpdate among the CRLs that have one, or null when none has.
         */
        private Date nextUpdate;
        private Collection crls;

        /**
         * Replaces the value when it is unset or when the candidate is earlier. A null candidate
         * never replaces a set value: with D set, considerNextUpdate(null) keeps D, and with null
         * set, considerNextUpdate(D) yields D.
         */
        void considerNextUpdate(Date candidate) {
            if (nextUpdate == null || candidate != null && candidate.before(nextUpdate)) {
                nextUpdate = candidate;
            }
        }

        void clearNextUpdate() {
            nextUpdate = null;
        }

        Date getNextUpdate() {
        	return nextUpdate;
        }

        /**
         * Equal CRLs are stored once, so fetching the same CRL again does not grow the list.
         */
        void addCRL(InternalX509CRL crl) {
            if (crls.contains(crl)) {
                return;
            } else {
                crls.add(crl);
                considerNextUpdate(crl.getNextUpdate());
                return;
            }
        }

        int getCRLCount() {
            return crls.size();
        }

        Iterator iterator() {
            return crls.iterator();
        }

        /**
         * Seeds the entry with its first CRL, whose nextUpdate (possibly null) becomes the
         * starting minimum.
         */
        CacheEntry(InternalX509CRL crl) {
            crls = new LinkedList();
            crls.add(crl);
            nextUpdate = crl.getNextUpdate();
        }
    }

}
