package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * provides a cache for certificate chains that have been built
 */
class CertificateChainCache
{

  private static TraceLog log = TraceLogFactory.getInstance()
      .getTraceLogInstance("com.solrator.toolkit.x509.certstore.b", "CertificateChains");

  /*
   * Map of chains indexed by their ultratrusted certificates
   */
  private Hashtable chains = new Hashtable(5, (float) .75);

  /**
   * Static, so disable() reaches every instance. Each instance clears its chains once for every
   * disable() call it has not yet seen.
   */
  private static boolean disabled = false;

  private static volatile int disableGeneration = 0;

  private int clearedGeneration = disableGeneration;

  /**
   * get chain for the specified user certificate
   *
   * @param  userCert  user certificate
   */
  synchronized X509Certificate[] getChain(X509Certificate userCert)
  {
    if (clearedGeneration != disableGeneration)
    {
      clearChains();
      return null;
    }
    Object anchor = anchorFor(userCert);
    return anchor == null ? null : (X509Certificate[]) chains.get(anchor);
  }//getChain

  /**
   * put specified chain in cache; if cache already holds a chain
   * for the same ultratrusted cert, the _shorter_ of the two chains
   * is kept.
   *
   * @param  cacheChain A PKIX-compliant cert chain whose last certificate
   *      is the ultratrusted cert
   */
  synchronized void putChain(X509Certificate[] cacheChain)
  {
    if (clearedGeneration != disableGeneration)
    {
      clearChains();
      return;
    }
    // Chains are keyed by their last certificate. An empty array throws
    // ArrayIndexOutOfBoundsException here.
    final X509Certificate ultratrusted = cacheChain[cacheChain.length - 1];
    X509Certificate[] currChain = (X509Certificate[]) chains.get(ultratrusted);
    // cache the chain only if:
    // - we don't have a chain for this ultratrusted cert already
    //     - or -
    // - the existing chain for the ultratrusted cert is longer than the
    // new one...
    if (currChain == null || currChain.length > cacheChain.length)
    {
      chains.put(ultratrusted, cacheChain);
    }//if
    // else discard because it's the same or longer
  }

  /**
   * remove chain for specified user cert, if any
   *
   * @param  userCert  user certificate
   */
  synchronized void removeChain(X509Certificate userCert)
  {
    if (clearedGeneration != disableGeneration)
    {
      clearChains();
      return;
    }
    // Needed because Hashtable.remove(null) throws NullPointerException.
    if (userCert == null)
    {
      return;
    }
    Object anchor;
    while ((anchor = anchorFor(userCert)) != null)
    {
      chains.remove(anchor);
    }
  }

  private Object anchorFor(X509Certificate userCert)
  {
    for (Iterator it = chains.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      X509Certificate[] chain = (X509Certificate[]) entry.getValue();
      if (chain.length > 0 && chain[0].equals(userCert))
      {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * clear all chains from cache
   */
  private synchronized void clearChains()
  {
    log.trace("Clearing " + chains.size() + " chains.", TraceLevel.FINE);
    clearedGeneration = disableGeneration;
    chains.clear();
  }

  /**
   * Static synchronized locks the class object, not an instance, so it does not exclude the
   * instance methods.
   */
  static synchronized void disable()
  {
    disabled = true;
    disableGeneration++;
  }

  synchronized boolean isEmpty()
  {
    if (clearedGeneration != disableGeneration)
    {
      clearChains();
      return true;
    }
    return chains.isEmpty();
  }

  /**
   * trace cert chain
   */
  static synchronized void traceChain(X509Certificate[] cacheChain, TraceLog logging)
  {
    if (cacheChain == null)
    {
      return;
    }
    final int length = cacheChain.length;
    if (length < 1)
    {
      return;
    }
    for (int i = 0; i < length; i++)
    {
      X509Certificate cert = cacheChain[i];
      // Each entry except the last gets an arrow toward the next. Three certificates log
      // "[0]:[..]==>", "[1]:[..]==>", "[2]:[..]".
      if (i < length - 1)
      {
        logging.trace("[" + i + "]:[" + CertificateNode.describe(cert) + "]==>");
      }
      else
      {
        logging.trace("[" + i + "]:[" + CertificateNode.describe(cert) + "]");
      }
    }
    logging.trace("");
  }
}
