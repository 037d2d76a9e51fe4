/*
 * Reads certificates, CRLs and other attributes from an LDAP directory through JNDI, with
 * connection and search timeouts, reconnection, referral following and a negative cache. connect()
 * builds the base context on a DirectoryConnector thread. getAttr() and both Search() methods work
 * on a per-call copy of that context; after a connection failure they drop the base context and
 * rebuild it once, and they follow referrals using credentials borrowed from directories
 * registered with attachReferredDirectory(), keyed by resolved address and port. When a search
 * timeout is set, each operation runs on a daemon thread in JNDIDirectoryTimeoutController, and a
 * static count of timed-out operations that are still running can refuse new ones. getAttr(), both
 * Search() methods and connect() are synchronized on the instance, so one directory object serves
 * one request at a time.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;
import com.sun.jndi.ldap.LdapURL;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

public class JNDIDirectory
  implements LdapDirectory
{
  private String url = null;
  private static final String LDAP_URL_PREFIX = "ldap://";
  private static final String ASN_PREFIX = "{ASN}";
  private static final int ONE_LEVEL_SCOPE = 1;
  private static final int SUBTREE_SCOPE = 2;
  private static final String BINARY_OPTION = ";binary";
  private DirContext context;
  private DirContext initialContext;
  /**
   * Copy of the base context's environment, taken when a context built without a URL is dropped
   * after a failure; connect() hands it to DirectoryConnector together with url, and it lets
   * reconnection go ahead when url is null.
   */
  private Hashtable savedEnvironment;
  private String principal;
  private String authentication;
  private SecureStringBuffer credentials;
  private String ldapVersion;
  /**
   * Attribute names that are requested with the ";binary" option first; filled by
   * addBinaryAttributes() and adjusted by getAttr() according to which form of the name returned
   * values.
   */
  private Vector binaryAttributes;
  private boolean binaryAttributesAdded;
  private int connectionTimeout;
  private int searchTimeout;
  /**
   * Number of operations whose caller gave up waiting but whose worker thread is still running;
   * shared by all instances and changed only through the two synchronized static methods below.
   */
  private static volatile int activeSearches = 0;
  /**
   * Limit on activeSearches checked before each timed operation; 0 or less disables the check.
   */
  private static int maxConcurrentSearches;
  /**
   * Directories attached with attachReferredDirectory(), keyed by the "address:port" strings that
   * ReferredDirectoryKey builds.
   */
  private Hashtable referredDirectories;
  /**
   * Negative cache mapping "dn::attribute" to the time of the last miss; null until connect()
   * runs, and replaced by an empty map on every connect().
   */
  private Map missCache;
  long defaultTimeoutMillis;
  /**
   * Age in milliseconds after which a miss-cache entry stops suppressing lookups; both
   * constructors set 60000.
   */
  long missCacheTimeoutMillis;
  public static final String LDAP_VERSION_3 = "3";
  public static final String LDAP_VERSION_2 = "2";
  static TraceLog log;

  static
  {
    log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.JNDIDirectory","JNDIDirectory");
    maxConcurrentSearches = 0;
  }

  /**
   * Called by a timeout worker that finishes after its caller has already given up on it.
   */
  static synchronized int decrementActiveSearches()
  {
    return --activeSearches;
  }

  /**
   * Called by a caller that gives up waiting while its worker is still running.
   */
  static synchronized int incrementActiveSearches()
  {
    return ++activeSearches;
  }

  /**
   * Returns a separate context for one operation, so the caller can close it in a finally block
   * without closing this.context. LdapContext.newInstance keeps the same request controls; any
   * other context, or a ClassCastException from the cast, falls back to lookup(""), which yields a
   * new context for the same name.
   */
  private DirContext copyContext()
    throws NamingException
  {
    if ((this.context instanceof LdapContext))
      try
      {
        LdapContext ldapBase = (LdapContext)this.context;
        return (DirContext)ldapBase.newInstance(ldapBase.getRequestControls());
      } catch (ClassCastException e) {
      }
    return (DirContext)this.context.lookup("");
  }

  /**
   * Stores the current time under "dn::attribute"; does nothing before the first connect(), while
   * missCache is still null.
   */
  private void recordMissedAttribute(String distinguishedName, String attributeName) {
    String key = distinguishedName + "::" + attributeName;
    if (this.missCache != null) {
      this.missCache.put(key, new Long(System.currentTimeMillis()));
    }
  }

  /**
   * Returns false while a miss for this pair is younger than missCacheTimeoutMillis. With the
   * default 60000, a miss recorded at time 1000 blocks a check at 50000 (age 49000). At 62000 the
   * age of 61000 is past the limit, so the entry is removed and true is returned.
   */
  private boolean isNotMissCached(String distinguishedName, String attributeName)
  {
    String key = distinguishedName + "::" + attributeName;
    if (this.missCache != null) {
      Long attributeMissMilliseconds = (Long)this.missCache.get(key);
      if (attributeMissMilliseconds != null)
      {
        if (System.currentTimeMillis() - attributeMissMilliseconds.longValue() > this.missCacheTimeoutMillis)
        {
          this.missCache.remove(key);
        }
        else return false;

      }

    }

    return true;
  }

  /**
   * Dumps each value to its own file in the working directory for finer-level tracing; the suffix
   * follows the attribute name, and any error is ignored. Two certificateRevocationList values for
   * "cn=CA" go to certificateRevocationList_cn=CA_[0].crl and
   * certificateRevocationList_cn=CA_[1].crl, while a single value gets no index.
   */
  private void writeAttributeFiles(byte[][] attrValues, String attrName, String distinguishedName) {
    try {
      String suffix = ".ber";
      if ((attrName.equalsIgnoreCase("certificateRevocationList")) || (attrName.equalsIgnoreCase("authorityRevocationList")))
      {
        suffix = ".crl";
      } else {
        if ((attrName.equalsIgnoreCase("userCertificate")) || (attrName.equalsIgnoreCase("caCertificate")))
        {
          suffix = ".cer";
        }
      }
      for (int i = 0; i < attrValues.length; i++) {
        String name = attrName + "_" + distinguishedName + (attrValues.length > 1 ? "_[" + i + "]" : "") + suffix;
        FileOutputStream fis = new FileOutputStream(name);
        try {
          fis.write(attrValues[i]);
        } finally {
          fis.close();
        }
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Maps a host name to its IP address text, so different names for one host yield the same
   * referral key; returns null when the name does not resolve.
   */
  private static synchronized String resolveHostAddress(String hostname)
  {
    try {
      return InetAddress.getByName(hostname).getHostAddress();
    } catch (UnknownHostException ex) {
    }
    return null;
  }

  /**
   * Builds an "address:port" key from an LDAP URL, using 389, the standard LDAP port, when the URL
   * gives none and getPort() returns -1. Returns null when the URL cannot be parsed or its host
   * does not resolve.
   */
  private synchronized ReferredDirectoryKey keyFromUrl(String url)
  {
    LdapURL ldapUrl = null;
    try {
      ldapUrl = new LdapURL(url);
    } catch (NamingException ex) {
      log.trace("Cannot construct a 'com.sun.jndi.ldap.LdapURL' from: \"" + url + "\"", ex, TraceLevel.FINE);
      return null;
    }

    int port = ldapUrl.getPort();
    String host = resolveHostAddress(ldapUrl.getHost());
    if (host == null) {
      log.trace("No host was found to follow the referral to \"" + host + "\"", TraceLevel.FINE);
      return null;
    }
    return new ReferredDirectoryKey(host, port == -1 ? 389 : port);
  }

  private synchronized ReferredDirectoryKey keyForDirectory(JNDIDirectory dir)
  {
    return keyFromUrl(dir.getURL());
  }

  private synchronized ReferredDirectoryKey keyFromReferral(String referral) {
    int prefixLen = "ldap://".length();
    String trimmed = referral.trim();

    if (!"ldap://".equalsIgnoreCase(trimmed.substring(0, prefixLen))) {
      return new ReferredDirectoryKey();
    }
    return keyFromUrl(trimmed);
  }

  /**
   * Prepares the referral environment. When a directory is attached under the key and has a
   * context, its principal, credentials and authentication type are copied in; each of the three
   * that is absent or empty is removed instead, so the map holds only values from the matched
   * directory. Returns whether an attached directory was found, which decides whether the caller
   * follows or skips the referral.
   */
  private boolean copyReferralCredentials(ReferredDirectoryKey key, Map environmentMapping)
    throws NamingException
  {
    String principal = null;
    String credentials = null;
    String authentication = null;

    ReferredDirectory referredDir = null;
    if (key != null) {
      String keyStr = key.getKey();
      if (keyStr != null) {
        referredDir = (ReferredDirectory)this.referredDirectories.get(keyStr);
      }
      else {
        log.trace("A referred Directory not found !", TraceLevel.FINE);
      }
    }
    if (referredDir != null) {
      JNDIDirectory dir = JNDIDirectory.ReferredDirectory.directoryOf(referredDir);
      if ((dir != null) && (dir.context != null)) {
        Hashtable env = dir.context.getEnvironment();

        principal = (String)env.get("java.naming.security.principal");
        credentials = (String)env.get("java.naming.security.credentials");
        authentication = (String)env.get("java.naming.security.authentication");
      }
    }

    if ((principal != null) && (principal.length() != 0)) {
      environmentMapping.put("java.naming.security.principal", principal);
    }
    else
    {
      environmentMapping.remove("java.naming.security.principal");
    }

    if ((credentials != null) && (credentials.length() != 0)) {
      environmentMapping.put("java.naming.security.credentials", credentials);
    }
    else
    {
      environmentMapping.remove("java.naming.security.credentials");
    }

    if ((authentication != null) && (authentication.length() != 0)) {
      environmentMapping.put("java.naming.security.authentication", authentication);
    }
    else
    {
      environmentMapping.remove("java.naming.security.authentication");
    }

    return referredDir != null;
  }

  /**
   * Runs once per instance, from connect(). For version "3" it registers the certificate and CRL
   * attributes that are requested with ";binary" first; for other versions it adds nothing but
   * still marks the work as done.
   */
  private void addBinaryAttributes(String ldapVersion) {
    if (this.binaryAttributesAdded) return;
    if (ldapVersion.equals("3")) {
      this.binaryAttributes.addElement("userCertificate");
      this.binaryAttributes.addElement("crossCertificatePair");
      this.binaryAttributes.addElement("caCertificate");
      this.binaryAttributes.addElement("cACertificate");
      this.binaryAttributes.addElement("certificateRevocationList");
      this.binaryAttributes.addElement("authorityRevocationList");
      this.binaryAttributes.addElement("entrustRoamFileEncInfo");
      this.binaryAttributes.addElement("entrustRoamingProfile");
    }

    this.binaryAttributesAdded = true;
  }

  /**
   * Drops the "{ASN}" marker, passes the rest to ByteArray.fromHexString and returns the resulting
   * bytes.
   */
  private static byte[] decodeAsnValue(String asnString) {
    ByteArray decoded = new ByteArray();
    decoded.fromHexString(asnString.substring("{ASN}".length()));
    return decoded.getArray();
  }

  /**
   * Gathers the values of every attribute whose ID matches the name, ignoring case, into one flat
   * array; returns null when attrs is null or nothing matched.
   */
  private byte[][] getAttributeValues(Attributes attrs, String attributeName)
    throws NamingException
  {
    Vector attrValues = new Vector();

    if (attrs == null) {
      return null;
    }

    NamingEnumeration e = attrs.getAll();
    while (e.hasMoreElements()) {
      Attribute attr = (Attribute)e.next();
      if (attr.getID().equalsIgnoreCase(attributeName)) {
        Enumeration values = attr.getAll();
        while (values.hasMoreElements()) {
          Object value = values.nextElement();
          // Binary values are DER-decoded. An OCTET STRING wrapper is removed, and anything else
          // is kept as given unless its ASCII text carries the "{ASN}" marker. Bytes that fail to
          // decode are kept unchanged.
          if ((value instanceof byte[]))
          {
            byte[] encoded = null;

            encoded = (byte[])value;

            try
            {
              ASN1Object asn1Value = DerCoder.decode(encoded);
              if (asn1Value.isA(ASN.OCTET_STRING)) {
                OCTET_STRING octetStrValue = (OCTET_STRING)asn1Value;
                attrValues.addElement(octetStrValue.getWholeValue());
              }
              else {
                String valueStr = Util.toASCIIString((byte[])value);
                if (valueStr.startsWith("{ASN}"))
                {
                  byte[] decoded = decodeAsnValue(valueStr);
                  attrValues.addElement(decoded);
                }
                else
                {
                  attrValues.addElement((byte[])value);
                }
              }
            } catch (Exception ex) {
              attrValues.addElement((byte[])value);
            }
          }
          else if ((value instanceof String)) {
            String valueStr = (String)value;
            attrValues.addElement(valueStr.startsWith("{ASN}") ? decodeAsnValue(valueStr) : Util.toASCIIBytes(valueStr));
          }
        }
      }
    }

    if (attrValues.size() == 0) {
      return null;
    }
    byte[][] result = new byte[attrValues.size()][];
    for (int i = 0; i < attrValues.size(); i++) {
      result[i] = ((byte[])(byte[])attrValues.elementAt(i));
    }
    return result;
  }

  public void setClientCredentials(X509Certificate clientCert, X509Certificate clientCA, PrivateKey clientKey)
  {
  }

  /**
   * Reads certificateRevocationList, or authorityRevocationList when getCA is true, and parses
   * each value as an X509CRL; any exception from that constructor ends the call. Returns null for
   * a null name or when getAttr() finds nothing.
   */
  public X509CRL[] getCRLs(String distinguishedName, boolean getCA)
    throws CRLException, NamingException
  {
    if (distinguishedName == null) {
      return null;
    }
    String attributeName = "certificateRevocationList";
    if (getCA) {
      attributeName = "authorityRevocationList";
    }
    byte[][] crls = getAttr(distinguishedName, attributeName);
    if (crls == null) {
      return null;
    }
    X509CRL[] result = new X509CRL[crls.length];
    for (int i = 0; i < crls.length; i++) {
      result[i] = new X509CRL(crls[i]);
    }
    return result;
  }

  /**
   * Returns the values of one attribute of one entry, or null when none are found. Misses are
   * cached per name and attribute, a connection failure gets one retry on a fresh connection, and
   * the attribute is tried both with and without ";binary". A NamingException reaches the caller
   * only when no lookup completed in either pass.
   */
  public synchronized byte[][] getAttr(String distinguishedName, String attributeName)
    throws NamingException
  {
    if (!isNotMissCached(distinguishedName, attributeName)) {
      if (log.isFineTraceEnabled()) {
        log.trace("Attribute  \"" + attributeName + "\" at \"" + distinguishedName + "\" was found in the miss-cache", TraceLevel.FINE);
      }

      return null;
    }

    NamingException exception = null;
    boolean binaryName = false;
    boolean noLookupCompleted = true;
    boolean referralFollowed = false;

    DirContext contextToClose = null;

    Attributes attrs = null;

    // Reused as the one-element returning-attributes array for getAttributes().
    String[] attributes = new String[1];
    // the second pass retries with the ";binary" option toggled
    for (int loop = 0; loop < 2; loop++) {
      String originalAttributeName = attributeName;
      String actualAttributeName;
      // Example for userCertificate under LDAP v3, which addBinaryAttributes() registered: pass 0
      // asks for "userCertificate;binary". If that yields nothing, pass 1 asks for
      // "userCertificate", and a hit there removes the name from binaryAttributes so later calls
      // start with the plain form.
      if (loop == 0)
        binaryName = this.binaryAttributes.contains(attributeName);
      else {
        binaryName = !binaryName;
      }

      if (binaryName) {
        actualAttributeName = attributeName + ";binary";
      }
      else {
        actualAttributeName = attributeName;
      }

      attributes[0] = actualAttributeName;
      try
      {
        if (log.isFineTraceEnabled()) {
          log.trace("Searching for  \"" + actualAttributeName + "\" at \"" + distinguishedName + "\".", TraceLevel.FINE);
        }

        int i;
        int loopCount;
        // Pass 0 may connect twice, a first try and one reconnect; pass 1 gets a single try.
        if (loop == 0) {
          loopCount = 2;
        }
        else {
          loopCount = 1;
        }

        // on the first pass a failed connection is dropped and reconnected once
        for (i = 0; i < loopCount; i++) {
          NamingException connectionFailure = null;
          try
          {
            // With no base context and nothing to rebuild it from (no URL and no saved
            // environment) there is nothing to query, so null is returned without touching the
            // miss cache.
            if (this.context == null) {
              if ((this.url != null) || (this.savedEnvironment != null)) {
                if (log.isFineTraceEnabled()) {
                  log.trace("Trying to " + (i == 0 ? "connect" : "reconnect") + " to Directory...", TraceLevel.FINE);
                }

                connect();
              }
              else {
                return null;
              }
            }
            // The quotes keep the DN as one component of a JNDI composite name, so characters such
            // as '/' inside it are not read as separators.
            String quotedName = "\"" + distinguishedName + "\"";
            DirContext currentContext = copyContext();
            // Tracks whichever context is current, so the finally block closes either the copy or
            // the last referral context.
            contextToClose = currentContext;
            referralFollowed = false;
            Hashtable env = currentContext.getEnvironment();
            boolean followReferral = true;
            while (followReferral) {
              try {
                if (this.searchTimeout == 0)
                  attrs = currentContext.getAttributes(quotedName, attributes);
                else {
                  // Refuses a new timed lookup while maxConcurrentSearches timed-out operations
                  // are still running. With a limit of 3 and three workers still running, this
                  // throws CommunicationException, which the retry logic below handles as a
                  // connection failure.
                  if ((maxConcurrentSearches > 0) && (activeSearches >= maxConcurrentSearches)) {
                    throw new CommunicationException("Too many concurrent searches. maxConcurrentSearches=" + maxConcurrentSearches);
                  }

                  JNDIDirectoryTimeoutController tc = new JNDIDirectoryTimeoutController(currentContext, this.searchTimeout, this.url);

                  attrs = tc.getAttributesWithTimeout(quotedName, attributes);
                }
                followReferral = false;
              }
              catch (ReferralException refEx)
              {
                // When no attached directory matches, skipReferral() advances to the next
                // referral; if one remains, a context for it is still opened, with the credential
                // entries removed from env.
                if (!copyReferralCredentials(keyFromReferral((String)refEx.getReferralInfo()), env))
                {
                  followReferral = refEx.skipReferral();
                }
                // Opens the referral context, closes the one it replaces and repeats the lookup on
                // the new context. If opening fails, the next referral is tried, and when none
                // remain the loop ends without a result from the referral.
                while (followReferral) {
                  try {
                    DirContext previousContext = contextToClose;
                    currentContext = (DirContext)refEx.getReferralContext(env);
                    contextToClose = currentContext;
                    previousContext.close();
                    // Marks that the current context came from a referral, so a later connection
                    // failure does not drop the base context.
                    referralFollowed = true;
                    break;
                  } catch (NamingException ne) {
                    log.trace("Referral failed", ne);
                    followReferral = refEx.skipReferral();
                  }
                }
              }
            }
          } catch (CommunicationException ce) {
            connectionFailure = ce;
          } catch (ServiceUnavailableException ce) {
            connectionFailure = ce;
          } catch (TimeLimitExceededException ce) {
            connectionFailure = ce;
          }
          finally
          {
            // Closes the per-call context whether or not the lookup succeeded.
            if (contextToClose != null) {
              contextToClose.close();
              contextToClose = null;
            }
            else if (log.isFineTraceEnabled())
            {
              log.trace("Looked-up DirContext is null !", TraceLevel.FINE);
            }

            // After a connection failure on the base server, the base context is dropped so the
            // next try reconnects. When there is no URL, its environment is saved first, and a
            // context passed to the constructor is set aside without being closed.
            if ((connectionFailure != null) && (this.context != null) && (!referralFollowed))
            {
              if (this.url == null)
              {
                this.savedEnvironment = new Hashtable(this.context.getEnvironment());
              }

              if (this.context != this.initialContext) {
                this.context.close();
              }

              this.context = null;
            }

          }

          // Success leaves the retry loop; on the last allowed try the failure is rethrown and
          // recorded by the outer catch.
          if (connectionFailure == null) {
            break;
          }

          if (i + 1 == loopCount) {
            throw connectionFailure;
          }
        }

        // Values are matched against the name actually requested, including any ";binary" option.
        byte[][] attrValues = getAttributeValues(attrs, actualAttributeName);
        noLookupCompleted = false;
        if (attrValues != null) {
          if (log.isFineTraceEnabled()) {
            log.trace("Found " + attrValues.length + " " + originalAttributeName, TraceLevel.FINE);
            if (log.isFinerTraceEnabled()) {
              writeAttributeFiles(attrValues, originalAttributeName, distinguishedName);

            }

          }

          // Only the fallback pass changes binaryAttributes, recording which form of the name
          // worked so the next call starts with it.
          if (loop == 1)
          {
            if (binaryName)
            {
              this.binaryAttributes.addElement(originalAttributeName);
            }
            else {
              this.binaryAttributes.removeElement(originalAttributeName);
            }
          }

          return attrValues;
        }

      }
      catch (NamingException ne)
      {
        exception = ne;
      }

      log.trace("Failed to find \"" + actualAttributeName + "\"" + " at \"" + distinguishedName + "\"" + "." + "");

      // Timeouts and communication failures skip the second pass; other errors, and empty results,
      // go on to try the other form of the name.
      if (((exception instanceof TimeLimitExceededException)) || ((exception instanceof CommunicationException)))
      {
        break;
      }

    }

    // Both empty results and failures are recorded, so for missCacheTimeoutMillis repeated calls
    // for the pair return null at once.
    recordMissedAttribute(distinguishedName, attributeName);

    // If neither pass reached result processing, the last exception is rethrown; otherwise an
    // empty result is reported as null.
    if (noLookupCompleted) {
      log.trace("JNDIDirectory.getAttr() throwing exception", exception);
      throw exception;
    }

    return null;
  }

  /**
   * Runs the filter search and merges the named attribute from every result into one array, taking
   * the ";binary" form for any result that has no plain values. Returns null when no result
   * carries the attribute.
   */
  public synchronized byte[][] Search(String directoryName, String filter, String resultAttrName)
    throws NamingException
  {
    NamingEnumeration result = Search(directoryName, filter);
    String attributeName = resultAttrName;

    Vector attrValues = new Vector();

    while ((result != null) && (result.hasMore())) {
      SearchResult sr = (SearchResult)result.next();
      Attributes attrs = sr.getAttributes();
      if (attrs != null) {
        byte[][] values = getAttributeValues(attrs, attributeName);
        if (values == null)
        {
          values = getAttributeValues(attrs, attributeName + ";binary");
        }

        if (values != null) {
          for (int i = 0; i < values.length; i++) {
            attrValues.addElement(values[i]);
          }

        }

      }

    }

    if (!attrValues.isEmpty()) {
      byte[][] result2D = new byte[attrValues.size()][];
      for (int i = 0; i < attrValues.size(); i++) {
        result2D[i] = ((byte[])(byte[])attrValues.elementAt(i));
      }
      return result2D;
    }
    return null;
  }

  /**
   * Searches the whole subtree under directoryName, connecting first if needed, and returns the
   * results buffered in memory. A failed try other than a size or time limit triggers one
   * reconnect and a second try; after that the last problem is rethrown.
   */
  public synchronized NamingEnumeration Search(String directoryName, String filter)
    throws NamingException
  {
    NamingEnumeration result = null;
    Vector searchResults = new Vector();

    // Both arguments must be non-null; leading and trailing blanks are removed.
    directoryName = directoryName.trim();
    filter = filter.trim();

    if (this.context == null) {
      if ((this.url != null) || (this.savedEnvironment != null)) {
        try {
          this.context = connect();
        } catch (NamingException e) {
          throw new NamingException("Failed to connect to principal Directory at \"" + this.url + "\" - " + e);
        }
      }

      else {
        return null;
      }

    }

    SearchControls searchControls = new SearchControls();
    // Scope 2 is SearchControls.SUBTREE_SCOPE; returning attributes of null asks for all
    // attributes.
    searchControls.setSearchScope(2);

    searchControls.setReturningObjFlag(true);
    searchControls.setReturningAttributes(null);

    NamingException problem = null;
    for (int us = 0; us < 2; us++) {
      DirContext contextToClose = null;
      try {
        contextToClose = copyContext();
        Hashtable env = contextToClose.getEnvironment();
        boolean followReferral = true;
        while (followReferral) {
          try {
            if (this.searchTimeout == 0) {
              result = contextToClose.search(directoryName, filter, searchControls);
            } else {
              if ((maxConcurrentSearches > 0) && (activeSearches >= maxConcurrentSearches)) {
                throw new CommunicationException("Too many concurrent searches. maxConcurrentSearches=" + maxConcurrentSearches);
              }

              JNDIDirectoryTimeoutController tc = new JNDIDirectoryTimeoutController(contextToClose, this.searchTimeout, this.url);

              result = tc.searchWithTimeout(directoryName, filter, searchControls);
            }

            // Results are drained here, while the per-call context is still open, because the
            // finally block closes that context before the caller reads them.
            while (result.hasMore()) {
              searchResults.addElement((SearchResult)result.next());
            }

            followReferral = false;
          }
          catch (ReferralException refEx)
          {
            // Referral handling matches getAttr(): credentials come from an attached directory,
            // and referrals with no matching directory are skipped.
            if (!copyReferralCredentials(keyFromReferral((String)refEx.getReferralInfo()), env))
            {
              followReferral = refEx.skipReferral();
            }
            while (followReferral) {
              try {
                DirContext previousContext = contextToClose;
                contextToClose = (DirContext)refEx.getReferralContext(env);
                previousContext.close();
                break;
              } catch (NamingException ne) {
                log.trace("Referral failed", ne);
                followReferral = refEx.skipReferral();
              }
            }
          }
        }
        return new VectorNamingEnumeration(searchResults);
      } catch (TimeLimitExceededException e) { problem = e;
      } catch (NamingException e) {
        problem = e;
      }
      finally {
        if (contextToClose != null) {
          contextToClose.close();
        }
      }

      // Size and time limits are not retried; they are rethrown unchanged.
      if ((problem instanceof SizeLimitExceededException) || (problem instanceof TimeLimitExceededException))
      {
        break;
      }
      // Any other failure replaces the base context with a new connection before the second try,
      // saving its environment first when there is no URL.
      if (this.url == null) {
        this.savedEnvironment = new Hashtable(this.context.getEnvironment());
      }
      if (((this.url != null) || (this.savedEnvironment != null)) && (us + 1 != 2))
      {
        if (this.context != this.initialContext) {
          this.context.close();
        }
        this.context = null;
        connect();
      }
    }

    throw problem;
  }

  /**
   * Validates the URL syntax, clears the miss cache and opens the base context on a
   * DirectoryConnector thread, waiting up to connectionTimeout milliseconds; with 0, Thread.join
   * waits without limit. If the connector is still running after the wait, the call fails with the
   * connector's recorded exception or a timeout. The negotiated LDAP version then replaces
   * ldapVersion and selects the binary attribute names.
   */
  public synchronized DirContext connect()
    throws NamingException
  {
    if (this.url != null) {
      try {
        new LdapURL(this.url);
      }
      catch (Throwable t) {
        throw new NamingException("Invalid LDAP URL \"" + this.url + "\": " + t.toString());
      }
    }

    this.missCache = new HashMap();

    DirectoryConnector connector = new DirectoryConnector(this.url, this.savedEnvironment, this.principal, this.authentication, this.credentials, this.ldapVersion);

    connector.start();
    try
    {
      connector.join(this.connectionTimeout);
    }
    catch (InterruptedException ie) {
      // Keeps the interrupt status for the caller; the isAlive() check below still decides the
      // outcome.
      Thread.currentThread().interrupt();
    }
    if (connector.isAlive()) {
      if (connector.exceptionOccured()) {
        throw connector.getException();
      }

      throw new NamingException("Connecting to directory timed out: \"" + this.url + "\"");
    }

    this.context = connector.getInitialDirContext();
    this.ldapVersion = connector.getLdapVersion();

    // A connector that finished without a context reports its failure here.
    if (this.context == null) {
      throw connector.getException();
    }
    addBinaryAttributes(this.ldapVersion);

    log.trace("Connected to \"" + this.url + "\"" + " by LDAP V" + this.ldapVersion, TraceLevel.FINE);

    return this.context;
  }

  public int getConnectionTimeout()
  {
    return this.connectionTimeout;
  }
  /**
   * Milliseconds that connect() waits; 0 means no limit, and negative values are rejected.
   */
  public void setConnectionTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("The Directory connection timeout cannot be a set to a negative number");
    }

    this.connectionTimeout = timeout;
  }

  /**
   * Applies to every instance, because both the limit and the counter are static.
   */
  public static void setMaxConcurrentSearches(int searches)
  {
    maxConcurrentSearches = searches;
  }

  public int getSearchTimeout()
  {
    return this.searchTimeout;
  }
  /**
   * Milliseconds a lookup may take; 0 runs lookups on the calling thread without a timeout
   * controller.
   */
  public void setSearchTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("The Directory search timeout cannot be a set to a negative number");
    }

    this.searchTimeout = timeout;
  }

  /**
   * Reports whether a base context exists, trying once to connect when there is a URL or a saved
   * environment; connection errors are logged and yield false.
   */
  public synchronized boolean isAvailable()
  {
    if (this.context != null)
    {
      return true;
    }if ((this.url != null) || (this.savedEnvironment != null)) {
      try {
        connect();
      } catch (NamingException e) {
        log.trace("Connect failed", e);
        return false;
      }
      if (this.context != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Closes the contexts of attached directories, then the base context unless it is the one given
   * to the constructor. The base context is cleared, so a later lookup needs a new connect().
   */
  public synchronized void close() throws NamingException
  {
    Enumeration e = this.referredDirectories.elements();
    DirContext ctx = null;
    while (e.hasMoreElements()) {
      JNDIDirectory referredDir = JNDIDirectory.ReferredDirectory.directoryOf((ReferredDirectory)e.nextElement());
      ctx = referredDir.context;
      if (ctx != null) {
        ctx.close();
        ctx = null;
      }
    }
    if (this.context != null) {
      if (this.context != this.initialContext) {
        this.context.close();
      }
      this.context = null;
    }
  }

  /**
   * Registers another directory whose credentials are lent to referrals that point at its host and
   * port. A directory with this one's URL (ignoring case) is ignored; otherwise it must have a
   * URL, be reachable and resolve to an address. A later directory with the same key replaces the
   * earlier one.
   */
  public synchronized void attachReferredDirectory(JNDIDirectory referredDir)
    throws NamingException
  {
    if (referredDir == null) {
      throw new NamingException("No JNDIDirectory was provided.");
    }

    if (referredDir.getURL() == null) {
      throw new NamingException("The Directory to be attached has no URL.");
    }

    if (referredDir.getURL().equalsIgnoreCase(this.url))
    {
      return;
    }

    if (!referredDir.isAvailable()) {
      throw new NamingException("The Directory to be attached was not available !");
    }

    ReferredDirectoryKey referredKey = keyForDirectory(referredDir);
    if ((referredKey == null) || (referredKey.getKey() == null)) {
      throw new NamingException("The host of the Directory to be attached could not be resolved.");
    }
    String key = referredKey.getKey();
    this.referredDirectories.put(key, new ReferredDirectory(referredDir));
  }

  /**
   * Wipes the credential buffer before dropping it; the change takes effect on the next connect().
   */
  public synchronized void resetAuthentication()
  {
    if (this.credentials != null) {
      this.credentials.wipe();
    }
    this.principal = null;
    this.authentication = null;
    this.credentials = null;
  }

  /**
   * Stores a new SecureStringBuffer built from the argument rather than the caller's instance,
   * after resetAuthentication() has wiped any earlier one; a null argument leaves no credentials
   * set.
   */
  public void setAuthentication(String principal, String authentication, SecureStringBuffer credentials)
  {
    resetAuthentication();
    this.principal = principal;
    this.authentication = authentication;
    if (credentials != null) {
      this.credentials = new SecureStringBuffer(credentials);
    }
  }

  /**
   * Only "2" and "3" are accepted; connect() overwrites the value with the version the connector
   * reports.
   */
  public void setLdapVersion(String ldapVersion)
    throws NamingException
  {
    if (ldapVersion == null) {
      throw new NamingException("No LDAP version was provided.");
    }
    if ((!ldapVersion.equals("2")) && (!ldapVersion.equals("3")))
    {
      throw new NamingException("Invalid LDAP version!");
    }
    this.ldapVersion = ldapVersion;
  }

  public String getLdapVersion() {
    return this.ldapVersion;
  }

  public String getURL()
  {
    return this.url;
  }

  /**
   * Wraps an existing context. It is kept as initialContext, so close() and the failure handling
   * never close it; with no URL, reconnecting depends on the environment saved from it after a
   * failure.
   */
  public JNDIDirectory(DirContext context)
  {
    this.ldapVersion = "3";

    this.context = null;
    this.initialContext = null;
    this.savedEnvironment = null;
    this.principal = null;
    this.authentication = null;
    this.credentials = null;
    this.binaryAttributes = new Vector();
    this.binaryAttributesAdded = false;
    this.connectionTimeout = 0;
    this.searchTimeout = 0;
    this.referredDirectories = new Hashtable();

    this.defaultTimeoutMillis = 60000L;

    this.missCacheTimeoutMillis = 60000L;
    this.context = context;
    this.initialContext = context;
  }

  public JNDIDirectory(String host, int port) {
    this.ldapVersion = "3";

    this.context = null;
    this.initialContext = null;
    this.savedEnvironment = null;
    this.principal = null;
    this.authentication = null;
    this.credentials = null;
    this.binaryAttributes = new Vector();
    this.binaryAttributesAdded = false;
    this.connectionTimeout = 0;
    this.searchTimeout = 0;
    this.referredDirectories = new Hashtable();

    this.defaultTimeoutMillis = 60000L;

    this.missCacheTimeoutMillis = 60000L;
    this.url = new StringBuffer().append("ldap://").append(host).append(":").append(String.valueOf(port)).toString();
  }

  /**
   * Identifies a server by resolved address and port; the key is null when the host is missing or
   * empty, or when the key is built with no arguments.
   */
  class ReferredDirectoryKey
  {
    private String key;

    String getKey()
    {
      return this.key;
    }
    ReferredDirectoryKey(String host, int port) { this.key = null;

      if ((host != null) && (host.length() != 0)) {
        this.key = new String(host + ":" + Integer.toString(port));
      }
      else
        return;
    }

    ReferredDirectoryKey()
    {
      this.key = null; } 
  }

  /**
   * Holder for an attached directory stored in referredDirectories.
   */
  class ReferredDirectory {
	private JNDIDirectory directory;

	static JNDIDirectory directoryOf(ReferredDirectory ref)
	{
		return ref.getDirectory();
	}

	private JNDIDirectory getDirectory() {
		return this.directory;
	}
	    ReferredDirectory(JNDIDirectory dir)
	{
	  this.directory = null;
	    this.directory = dir;
	  }
  }

  /**
   * Runs one search or getAttributes call on a daemon thread, so the caller can stop waiting after
   * timeoutMillis. getAttr() and Search() create one per call; the calling method sets the
   * operation fields and reads the worker's result or failure back after join.
   */
  class JNDIDirectoryTimeoutController implements Runnable {
	private String url;
	long runCount;
	private DirContext context;
	  private long timeoutMillis;
	  /**
	   * -1 until a call sets SEARCH (0) or GETATTRIBUTES (1).
	   */
	  private int operation;
    private NamingException failure;
    private String attributeName;
    private String[] attributeNames;
    private Attributes attributes;
    private String searchName;
    private String filter;
    private SearchControls searchControls;
    private NamingEnumeration result;
    private final int retryCount;
    private final int priority;
    /**
     * Guarded by the instance lock; together they make every increment of activeSearches for a
     * timed-out operation be matched by exactly one decrement when its worker finishes.
     */
    private boolean finished;
    private boolean timedOut;
    final static int SEARCH = 0;
    final static int GETATTRIBUTES = 1;

	  /**
	   * Executes the chosen operation on the worker thread and stores its result or failure;
	   * runtime errors are wrapped in a NamingException, so the caller rethrows every failure the
	   * same way.
	   */
	  public void run()
	  {
	    JNDIDirectory.log.trace("JNDIDirectoryTimeoutController run() starting:" + ++this.runCount + " Operation: " + this.operation + " on " + this.url, TraceLevel.FINER);    	

	    try
	    {
	      if (this.context == null) {
	        throw new NamingException("Cannot perform a search operation on a closed Directory context !");
	      }        

	      if (this.operation == 1) {
	          this.attributes = this.context.getAttributes(this.attributeName, this.attributeNames);
	      }
	      else
	      {
	        if (this.operation != 0) {
	          return;
	        }
	        this.result = this.context.search(this.searchName, this.filter, this.searchControls);
	      }
	    } catch (NamingException e)
	    {
	      this.failure = e;
	    }
	    catch (RuntimeException e)
	    {
	      this.failure = new NamingException(e.toString());
	    }

	    // Runs after both success and a caught failure. The decrement pairs with the increment a
	    // caller makes when it gives up waiting, so activeSearches counts timed-out operations that
	    // are still running.
	    synchronized (this) {
	      this.finished = true;
	      if (this.timedOut) {
	        JNDIDirectory.decrementActiveSearches();
	      }
	    }
	    
	    JNDIDirectory.log.trace("JNDIDirectoryTimeoutController run() done:" + this.runCount + " Operation: " + this.operation + " on " + this.url, TraceLevel.FINER);    	
	  }

      /**
       * Starts the worker and waits up to timeoutMillis. A stored failure is rethrown and a result
       * is returned; otherwise TimeLimitExceededException is thrown, after the worker is counted
       * in activeSearches if it is still running. An interrupted wait interrupts the worker.
       */
      NamingEnumeration searchWithTimeout(String name, String filter, SearchControls control)
                                            throws NamingException
    {
	    this.operation = SEARCH;
	    this.searchName = name;

	    this.filter = filter;
	    this.searchControls = control;

	    // A daemon thread, so a lookup that never returns does not keep the JVM alive.
	    Thread s = new Thread(this);
	    s.setDaemon(true);

	    s.start();
	    try {
	      s.join(this.timeoutMillis);
	    } catch (InterruptedException ee) {
	      s.interrupt();
	    }
	    if (this.failure != null) {
	      throw this.failure;
	    }
	    if (this.result != null) {
	      return this.result;
	    }
	    synchronized (this) {
	      if (!this.finished) {
	        this.timedOut = true;
	        JNDIDirectory.incrementActiveSearches();
	      }
	    }
	    throw new TimeLimitExceededException("Time out on response requested by " + this.url + " Timeout = " + this.timeoutMillis + " milliseconds");
	  }

	  /**
	   * Same flow as searchWithTimeout(), applied to the attributes of a single entry.
	   */
	  Attributes getAttributesWithTimeout(String attrName, String[] attrNames)
	    throws NamingException
	  {
	    this.operation = GETATTRIBUTES;
	    this.attributeName = attrName;
	    this.attributeNames = attrNames;

	    Thread s = new Thread(this);
	    s.setDaemon(true);

	    s.start();
	    try {
	      s.join(this.timeoutMillis);
	    } catch (InterruptedException e) {
	      s.interrupt();
	    }

	    if (this.failure != null) {
	      throw this.failure;
	    }
	    if (this.attributes != null) {
	      return this.attributes;
	    }
	    synchronized (this) {
	      if (!this.finished) {
	        this.timedOut = true;
	        JNDIDirectory.incrementActiveSearches();
	      }
	    }
	    throw new TimeLimitExceededException("Time out on response requested by " + this.url + " Timeout = " + this.timeoutMillis + " milliseconds");
	  }

	  /**
	   * The controller uses the context but does not close it; the caller closes it.
	   */
	  JNDIDirectoryTimeoutController(DirContext context, long timeoutMillis, String ur)
	    throws NamingException
	  {
	    this.url = null;

	    this.runCount = 0L;

	    this.context = null;
	    this.timeoutMillis = 0L;
	    this.operation = -1;
	    this.failure = null;

	    this.attributeName = null;
	    this.attributeNames = null;
	    this.attributes = null;

	    this.searchName = null;
	    this.filter = null;
	    this.searchControls = null;
	    this.result = null;

	    this.retryCount = 0;
	    this.priority = 1;
	    this.context = context;

	    this.timeoutMillis = timeoutMillis;
	    this.url = ur;
	  }
  }
}
