package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * This class is a cache for CRLs keyed using the distribution point name. This cache is used both to store a global cache
 * of CRLs for all revocation checking and as the update mechanism for the Archive CRL cache. CRLs can be forcefully
 * removed from the cache.
 */
public final class CachedCRLRS extends RevocationStore {

  /**
   * Two hours in milliseconds: 60 * 60 * 2 * 1000 = 7,200,000. The first operand is cast to long,
   * so the product is computed in long arithmetic.
   */
  public long DEFAULT_CACHE_ENTRY_LIFETIME = (long) 60 * 60 * 2 * 1000;

  private Map crlCache;

  /**
   * Instance fields initialize in declaration order, so this reads 7,200,000 from the field
   * declared above.
   */
  private long cacheEntryLifetime = DEFAULT_CACHE_ENTRY_LIFETIME;

  private boolean disabled;

  @Override
  String getStoreId() {
    return "CachedCRLRS";
  }

  public CachedCRLRS(ValidationInfo vInfo) {
    super(vInfo);
    crlCache = new HashMap(100);
  }

  /**
   * Returns the list of all cached CRLs along with the distribution point name they were cached under.
   *
   * @return DistPointAndCRL[]
   */
  public DistPointAndCRL[] getCRLs() {
    LinkedList crlList = new LinkedList();
    // Every read and write of the map holds its monitor, because HashMap itself is not
    // synchronized.
    synchronized (crlCache) {
      Set crlMapEntrySet = crlCache.entrySet();
      Iterator crlMapEntrySetI = crlMapEntrySet.iterator();
      while (crlMapEntrySetI.hasNext()) {
        Map.Entry entry = (Map.Entry) crlMapEntrySetI.next();
        GeneralName dpName = (GeneralName) entry.getKey();
        CRLGroup crlGroup = (CRLGroup) entry.getValue();
        Iterator crlGroupI = crlGroup.crlIterator();
        // Each CRL is reported under a GeneralNames holding only the key it was cached under.
        GeneralNames dpGroup = new GeneralNames(dpName);
        while (crlGroupI.hasNext()) {
          crlList.add(new DistPointAndCRL(dpGroup, (CRLHolder) crlGroupI.next()));
        }
      }
    }

    // The array is a snapshot, so later additions or removals do not show in it.
    DistPointAndCRL[] dpAndCrlArray = (DistPointAndCRL[]) crlList.toArray(new DistPointAndCRL[crlList.size()]);

    return dpAndCrlArray;
  }

  /**
   * Returns the duration in milliseconds that CRLs will be kept in the Memory CRL cache from the time they are added.
   * <code>DEFAULT_CACHE_ENTRY_LIFETIME</code> is the default value.
   *
   * @return long
   */
  public long getCacheEntryLifetime() {
    return cacheEntryLifetime;
  }

  /**
   * Sets the duration in milliseconds that CRLs will be kept in the Memory CRL cache from the time they are added.
   * The lifetime cannot be negative. If this value is set to a negative value, the default
   * will be used. <code>DEFAULT_CACHE_ENTRY_LIFETIME</code> is the default value.
   *
   * @param lifetime in milliseconds
   */
  public void setCacheEntryLifetime(long lifetime) {
    // Zero is accepted; only negative values fall back to the default.
    if (lifetime < 0) {
      this.cacheEntryLifetime = DEFAULT_CACHE_ENTRY_LIFETIME;
    }
    else {
      this.cacheEntryLifetime = lifetime;
    }
  }

  /**
   * Removes all the CRLs stored in this cache that were originally associated with the specified distribution point name.
   *
   * @param dpName GeneralName
   */
  public void removeCRLs(GeneralName dpName) {
    synchronized (crlCache) {
      // Removing a name that is not cached does nothing.
      crlCache.remove(dpName);
      if (traceLog.isBasicTraceEnabled()) {
        trace("All CRLs stored under the distribution point name '" + dpName + "' were removed from the Memory CRL Cache");
      }
    }
  }

  /**
   * Removes all CRLs from the in-memory cache.
   */
  public void flush() {
    synchronized (crlCache) {
      // The existing map is cleared in place, so every thread keeps locking the same monitor.
      crlCache.clear();
      if (traceLog.isBasicTraceEnabled()) {
        trace("The Memory CRL Cache was flushed; all CRLs have been removed");
      }
    }
  }

  /**
   * Sets whether the search for CRLs in the Memory CRL Cache is disabled.
   *
   * @param disabled boolean
   */
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /**
   * Determines if the search for CRLs in the Memory CRL Cache is currently disabled.
   *
   * @return boolean
   */
  public boolean isDisabled() {
    return disabled;
  }

  @Override
  protected String getName() {
    return "Memory CRL Cache revocation store";
  }

  @Override
  protected GeneralName getCrlsByType(Collection crlList, CRLType crlType, GeneralNames dpNames) {
    // Null means no CRLs were found here.
    if (disabled) {
      if (traceLog.isBasicTraceEnabled()) {
        traceLog.trace("The CRL Memory Cache is disabled; aborting search");
      }
      return null;
    }
    synchronized (crlCache) {
      // Names are tried in order. The first name whose group holds at least one CRL wins, and CRLs
      // under later names are not added.
      Enumeration dpNameListE = dpNames.getNames();
      while (dpNameListE.hasMoreElements()) {
        GeneralName dpName = (GeneralName) dpNameListE.nextElement();
        CRLGroup crlGroup = (CRLGroup) crlCache.get(dpName);
        if (crlGroup == null) {
          continue;
        }
        // Skip groups that hold no CRLs
        Iterator crlGroupI = crlGroup.crlIterator();
        if (!crlGroupI.hasNext()) {
          continue;
        }
        while (crlGroupI.hasNext()) {
          crlList.add(crlGroupI.next());
        }
        return dpName;
      }
      return null;
    }
  }

  /*
   * This method puts the CRL into the list of stored CRLs at the <code>dPName</code> distribution point,
   * adding it to the existing group if one already exists.
   */
  void addCRL(GeneralName dPName, CRLHolder crlHolder) {
    // While disabled, incoming CRLs are dropped, not kept for when the cache is enabled again.
    if (disabled) {
      return;
    }
    synchronized (crlCache) {
      CRLGroup crlGroup = (CRLGroup) crlCache.get(dPName);
      if (crlGroup == null) {
        crlGroup = new CRLGroup(this, crlHolder);
        crlCache.put(dPName, crlGroup);
      }
      else {
        crlGroup.addCRL(crlHolder);
      }
    }
  }

  /**
   * This method copies all CRL entries into the archive cache.
   *
   * @param archiveCache ArchiveCRLCache
   */
  void copyToArchive(ArchiveCRLCache archiveCache) {
    // The cache stays locked while every entry is added to the archive cache.
    synchronized (crlCache) {
      Set crlMapEntrySet = crlCache.entrySet();
      Iterator crlMapEntrySetI = crlMapEntrySet.iterator();
      while (crlMapEntrySetI.hasNext()) {
        Map.Entry entry = (Map.Entry) crlMapEntrySetI.next();
        GeneralName dpName = (GeneralName) entry.getKey();
        CRLGroup crlGroup = (CRLGroup) entry.getValue();
        Iterator crlGroupI = crlGroup.crlIterator();
        CRLHolder crlHolder = null;
        while (crlGroupI.hasNext()) {
          crlHolder = (CRLHolder) crlGroupI.next();
          if (traceLog.isFineTraceEnabled()) {
            archiveCache.trace("CRL (" + crlHolder.getDescription() + ") at DP '" + dpName + "' added from Memory CRL Cache");
          }
          archiveCache.addCRL(dpName, crlHolder);
        }
      }
    }
  }

}
