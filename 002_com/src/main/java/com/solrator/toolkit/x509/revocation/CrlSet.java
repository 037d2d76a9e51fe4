package com.solrator.toolkit.x509.revocation;

import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A collection of CRLs that are assumed to have the same params but are not
 * yet known as such.
 */
final class CrlSet
  {
    /**
     * Holds CrlEntry wrappers. When entries arrive only through add(), no two of them satisfy
     * matches().
     */
    private Collection items;
    /**
     * Passed to every entry and iterator so they can read cache lifetime, grace period and
     * tracing.
     */
    private final CachedCRLRS outer;

    CrlSet(CachedCRLRS outer, InternalX509CRL crl)
      {
        this.outer = outer;
        this.items = new LinkedList();

        // A set always starts with one entry, so size() is at least 1 until the iterator evicts
        // entries.
        this.items.add(new CrlEntry(outer, crl));
      }

    Iterator iterator()
      {
        return new CrlIterator(outer, items.iterator());
      }

    int size()
      {
        return items.size();
      }

    void add(InternalX509CRL newCrl)
      {
        for (Iterator it = items.iterator(); it.hasNext();)
          {
            InternalX509CRL existingCrl = ((CrlEntry) it.next()).getCrl();

            // If the new CRL matches an existing one, we replace if, and only if, the new CRL is newer than the existing one
            if (matches(newCrl, existingCrl))
              {
                // If the new CRL is not newer than the existing one, we simply ignore the new CRL
                if (!newCrl.getThisUpdate().after(existingCrl.getThisUpdate()))
                  {
                    // A CRL with an equal thisUpdate is also dropped. The existing entry keeps its
                    // original cache timestamp.
                    return;
                  }

                // if the new CRL is newer than the existing one, we replace the existing one with the new one
                it.remove();
                // The replacement gets a fresh cache timestamp and goes to the end of the list.
                // Returning right away is required, because continuing to iterate after adding
                // would fail on the next it.next().
                items.add(new CrlEntry(outer, newCrl));
                return;
              }
          }

        // For all the existing CRLs in the cache, NONE matches the new CRL; just add it
        items.add(new CrlEntry(outer, newCrl));
      }

    /**
     * Test for "special" equivalence of two CRLs. What this means is if two CRLs do not match exactly, but one can think of them as "part" of the other. For
     * example, to our user, base and delta CRLs don't match because they don't contain identical information, but having <i>either</i> of them is equivalent
     * in that either one will fulfill the need of checking revocation of the certificate.
     */
    private boolean matches(InternalX509CRL crl1, InternalX509CRL crl2)
      {
        // CRLs match when they have the same issuer DN, the same delta status and base number, and
        // the same issuing distribution point. A match is treated as a replacement candidate by
        // add().
        return crl1.getIssuerDN().equals(crl2.getIssuerDN()) && sameDeltaIndicator(crl1.getDeltaIndicator(), crl2.getDeltaIndicator()) && sameDistributionPoint(crl1.getIssuingDistributionPoint(), crl2.getIssuingDistributionPoint());
      }

    /**
     * Compare two Issuing Distribution Point extensions to see whether they are for the same distribution point.
     */
    private final boolean sameDistributionPoint(IssuingDistributionPoint idp1, IssuingDistributionPoint idp2)
      {
        // If an extension failed to parse, its getter returns null, so such a CRL is matched as if
        // it had no IDP.
        if (idp1 == idp2)
          {
            return true; // either same object or both null, so trivially true
          }

        if ((idp1 == null) || (idp2 == null))
          {
            return false; // one of the CRLs is a DP CRL and the other is a non-DP CRL; they don't match
          }

        return idp1.equals(idp2);
      }

    /**
     * Compare two Delta CRL Indicator extensions to see whether they match.
     */
    private final boolean sameDeltaIndicator(DeltaCRLIndicator dci1, DeltaCRLIndicator dci2)
      {
        if (dci1 == dci2)
          {
            return true; // either same object or both null, so trivially true
          }

        if ((dci1 == null) || (dci2 == null))
          {
            return false; // one of the CRLs is a Delta CRL and the other is a non-Delta CRL; they don't match
          }

        // Two deltas match only when they name the same base CRL number. Deltas against different
        // bases are kept side by side.
        return dci1.getBaseCRLNumber().equals(dci2.getBaseCRLNumber());
      }
  }
