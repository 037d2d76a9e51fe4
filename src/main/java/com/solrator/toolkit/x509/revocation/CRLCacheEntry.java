package com.solrator.toolkit.x509.revocation;

/**
 * An entry in the memory CRL cache.
 */
final class CRLCacheEntry {

	private InternalX509CRL crl;
	
	private long cachedAt;
	
	private final CachedCRLRS owner;
	
	/**
	 * Constructor
	 */
	CRLCacheEntry(final CachedCRLRS anOwner, final InternalX509CRL crl) {
		owner = anOwner;
		this.crl = crl;
		// The time is taken at construction, so a replaced CRL gets a new entry and a fresh
		// lifetime.
		this.cachedAt = System.currentTimeMillis();
	}
	
	/**
	 * @return the crl
	 */
	InternalX509CRL getCrl() {
		return crl;
	}
	
	/**
	 * @return the cachedAt
	 */
	long getCachedAt() {
		return cachedAt;
	}

}
