package com.solrator.toolkit.x509.revocation;

import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A list of entries in the memory CRL cache.
 */
final class CRLEntryList {

	/**
	 * Holds CRLCacheEntry objects, at most one per issuer DN, delta base number and issuing
	 * distribution point.
	 */
	private Collection crlEntries;
	
	private final CachedCRLRS owner;
	
	/**
	 * Constructor
	 */
	CRLEntryList(final CachedCRLRS anOwner, final InternalX509CRL crl) {
		// A list is created with its first entry, so it is never empty at construction.
		owner = anOwner;
		crlEntries = new LinkedList();
		CRLCacheEntry anEntry = new CRLCacheEntry(owner, crl);
		crlEntries.add(anEntry);
	}
	
	
	/**
	 * Return an iterator over all entries in the list.
	 */
	Iterator iterator() {
		// The wrapper skips expired entries and removes them from this list. size() still counts
		// expired entries that have not been iterated past.
		return new CRLEntryIterator(owner, this.crlEntries.iterator());
	}
	
	int size() {
		return this.crlEntries.size();
	}

	void add(final InternalX509CRL crl) {
		boolean added = false;
		for(Iterator iter = this.crlEntries.iterator(); iter.hasNext();) {
			CRLCacheEntry entry = (CRLCacheEntry) iter.next();
			// Two CRLs match when they share the issuer DN, the delta base CRL number and the
			// issuing distribution point.
			if(this.matchesCrl(crl, entry.getCrl())) {
				// Can't have two matching CRLs - keep the newer one
				added = true;
				// Only a strictly later thisUpdate replaces an entry. An equal or older CRL is
				// dropped, and the existing entry keeps its cache time.
				if(crl.getThisUpdate().after(entry.getCrl().getThisUpdate())) {
					// Replace the old CRL with the new
					iter.remove();
					CRLCacheEntry anEntry = new CRLCacheEntry(owner, crl);
					// Adding through the collection while the iterator is live works only because
					// the loop breaks right after.
					crlEntries.add(anEntry);
				}
				break;
			}
		}
		if(!added) {
			// Need to add this new CRL
			CRLCacheEntry anEntry = new CRLCacheEntry(owner, crl);
			crlEntries.add(anEntry);		
		}
	}
	
	
	/**
	 * Compare two CRLs for the sake of collapsing them to one value.
	 */
	private boolean matchesCrl(final InternalX509CRL crlA, final InternalX509CRL crlB) {
		return crlA.getIssuerDN().equals(crlB.getIssuerDN())
		&& sameDeltaIndicator(crlA.getDeltaCRLIndicator(), crlB.getDeltaCRLIndicator())
		&& sameDistributionPoint(crlA.getIssuingDistributionPoint(), crlB.getIssuingDistributionPoint());			 
	}
	
	
	private final boolean sameDistributionPoint(IssuingDistributionPoint ipA, IssuingDistributionPoint ipB) {
		// Two absent extensions count as the same.
		if(ipA == ipB) return true;
		if(ipA==null || ipB==null) return false;
		return ipA.equals(ipB);
		
	}
	
	
	private final boolean sameDeltaIndicator(DeltaCRLIndicator diA, DeltaCRLIndicator diB) {
		if(diA == diB) return true;
		if(diA==null || diB==null) return false;
		// Delta CRLs are compared only by base CRL number, and two full CRLs, both without the
		// indicator, always match here.
		return diA.getBaseCRLNumber().equals(diB.getBaseCRLNumber());		
	}
	
}
