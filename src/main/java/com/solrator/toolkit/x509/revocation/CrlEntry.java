package com.solrator.toolkit.x509.revocation;

/**
 * A wrapper class for a CRL to add a memory timestamp to it for enabling memory cache lifetime limits.
 */
final class CrlEntry
  {
    private InternalX509CRL crl;
    private long timestamp;

    CrlEntry(CachedCRLRS outer, InternalX509CRL crl)
      {
        this.crl = crl;

        // The cache lifetime is measured from this insertion time, not from the CRL's own
        // thisUpdate.
        this.timestamp = System.currentTimeMillis();
      }

    InternalX509CRL getCrl() { return crl; }

    long getTimestamp() { return timestamp; }
  }
