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
import javax.naming.Context;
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

/**
 * <p>LDAP directory access based on JNDI.</p>
 *
 * <p>A DirContext provided as a constructor parameter is used by this
 * directory and is not closed by it. If the connection is lost, call
 * isAvailable() or a search operation to reconnect.</p>
 */
public class JNDIDirectory implements LdapDirectory {

    /**
     * Shared by all instances and compared with maxConcurrentSearches before each timed search.
     */
    static int concurrentSearches = 0;

    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.JNDIDirectory", "JNDIDirectory");

    public static final String LDAP_VERSION_2 = "2";
    public static final String LDAP_VERSION_3 = "3";

    private final static String binarySuffix = ";binary";
    private final static int maxSearchRetries = 2;
    private final static int defaultRetries = 1;
    private final static String ASN_PREFIX = "{ASN}";
    private final static String LDAP_PREFIX = "ldap://";
    private final static String LDAPS_PREFIX = "ldaps://";
    private final static int MAX_CACHED_REFERRALS = 100;

    private String url = null;
    private String ldapVersion = LDAP_VERSION_3;
    private DirContext context = null;
    private DirContext providedContext = null;

    private java.util.Hashtable environment = null;

    private String principal = null;
    private String password = null;
    private SecureStringBuffer secureCredentials = null;


    /**
     * The list of attributes the should be retrieved using the binary options.
     */
    private Vector binaryAttributes = new Vector();
    private boolean binaryDefaultsLoaded = false;

    /**
     * The Directory timeouts in milliseconds. Default is 0.
     */
    private int connectionTimeout = 0;
    private int soConnectionTimeout = 0;
    private int searchTimeout = 0;
    private static int maxConcurrentSearches = 0;

    /**
     * The Directories used to follow referrals indexed by URLs
     */
    private Hashtable referredDirectories = new Hashtable();

    /**
     * Null until the first connect; each connect replaces it with an empty map.
     */
    private Map missCache;
    long defaultTimeoutMillis = 60000; // defaults to 1 minute
    private String host = null;
    private int port = 389;

    private LDAPSConfig ldapsConfig = new LDAPSConfig();
    /**
     * One minute; entries older than this are retried.
     */
    long missCacheTimeoutMillis = 60000;

    /**
     * <p>Constructor.  Only requires a hostname and port number.</p>
     *
     * @param hostname The LDAP host name.
     * @param ldapsPort The LDAP port number.
     */
    public JNDIDirectory(String hostname, int ldapsPort) {
        this.host = hostname;
        this.port = ldapsPort;
        ldapsConfig.directory = this;
        // Built after host and port are set, using the default SSL configuration.
        this.url = getURL();
    }

    /**
     * <p>Constructor.  Only requires the host and port information
     * to be provided as an LDAP URL.</p>
     *
     * @param directoryURL The URL to the directory.
     * @throws NamingException Invalid URL.
     */
    public JNDIDirectory(String directoryURL) throws NamingException{

        try {
            LdapURL l;
            l = new LdapURL(directoryURL);
            this.host = l.getHost();
            this.port = l.getPort();
            // The URL is kept exactly as given until getURL rebuilds it.
            this.url = directoryURL;
        }
        catch(Throwable t) {
            throw new NamingException("Invalid LDAP URL \"" + directoryURL + "\": " + t.toString());
        }
        ldapsConfig.directory = this;
        // LDAPS is chosen by a case-insensitive prefix check. Other URLs leave SSL as the default
        // configuration sets it.
        if (LDAPS_PREFIX.equalsIgnoreCase(directoryURL.substring(0, LDAPS_PREFIX.length()))) {
            ldapsConfig.setSSLEnabled(true);
        }
    }

    /**
     * <p>Constructor.  Provide the context to be used by the
     * directory.</p>
     *
     * @param context The context already configured.
     */
    public JNDIDirectory(DirContext context) {
        // No URL is set. Reconnecting relies on the environment copied from this context when a
        // lookup fails.
        this.context = context;
        this.providedContext = context;
        ldapsConfig.directory = this;
    }

    public String getURL() {
        ldapsConfig.directory = this;
        String builtUrl;
        if (ldapsConfig.getSSLEnabled()) {
            builtUrl = LDAPS_PREFIX + host+":"+String.valueOf(port);
        } else {
            builtUrl = LDAP_PREFIX + host+":"+String.valueOf(port);
        }
        // A directory built from a DirContext has no host and keeps its url unset.
        if (host != null) {
            url = builtUrl;
        }
        return builtUrl;
    }

    /**
     * <p>Get the current LDAP protocol version.</p>
     *
     * @return The LDAP protocol version.
     */
    public String getLdapVersion() {
        return ldapVersion;
    }

    /**
     * Set the current LDAP protocol version (accepts 2 or 3 only).
     *
     * @param ldapVer The LDAP version to be used.
     * @throws NamingException Invalid version.
     */
    public void setLdapVersion(String ldapVer) throws NamingException {

        if (null == ldapVer) {
            throw new NamingException("No LDAP version was provided.");
        }
        else if (false == ldapVer.equals(LDAP_VERSION_2) &&
                 false == ldapVer.equals(LDAP_VERSION_3)) {
            throw new NamingException("Invalid LDAP version!");
        }

        // connect() later replaces this with the version reported by the connector.
        this.ldapVersion = ldapVer;

        return;
    }

    /**
     * <p>Set the authentication credentials for the directory access.</p>
     *
     * <p>Setting the credentials to NULL will result in anonymous access.</p>
     *
     * @param bindDN The bind DN (principal).
     * @param bindPassword The bind password (credentials).
     * @param bindPasswordExt Credentials as a secure buffer (copied if set).
     */
    public void setAuthentication(String bindDN, String bindPassword,
                                  SecureStringBuffer bindPasswordExt)
    {
        // don't leave crendentials in memory
        resetAuthentication();

        this.principal = bindDN;
        this.password = bindPassword;
        // A copy is kept. A null buffer leaves no secure credentials, because the reset above
        // cleared them.
        if (null != bindPasswordExt) {
            this.secureCredentials = new SecureStringBuffer(bindPasswordExt);
        }
        return;
    }

  /**
   * Sets the LDAP SSL options for this API.
   * @param ldapsConfig an LDAP ssl configuration instance
   */
  public void setLDAPSConfig(LDAPSConfig ldapsConfig) {
      // A null configuration keeps the current one.
      if (ldapsConfig != null) {
          this.ldapsConfig = ldapsConfig;
          // The back-reference is set before getURL, so the URL scheme follows the new SSL
          // setting.
          this.ldapsConfig.directory = this;
          getURL();
      }
  }

    /**
     * Gets the LDAP SSL options for this API. This method will never return
     * a null.
     * @return LDAPS related options for this API
     */
    public LDAPSConfig getLDAPSConfig() {
      return ldapsConfig;
    }

    /**
     * Resets the authentication details and wipes the stored secure credentials.
     */
     public synchronized void resetAuthentication() {
         if (secureCredentials != null) {
             secureCredentials.wipe();
         }
        principal = null;
        password = null;
        secureCredentials = null;
    }

  /**
   * Attaches a directory to be used when following referrals to its URL.
   * A directory with the same URL as this one is ignored; the directory
   * to attach must be available.
   * @param additionalDirectory a referral directory
   * @exception NamingException a naming exception is encountered
   */
  public synchronized void attachReferredDirectory(JNDIDirectory  additionalDirectory) throws NamingException {
      if (null == additionalDirectory) {
          throw new NamingException("No JNDIDirectory was provided.");
      }

      String urlToAdd = additionalDirectory.getURL();
      // The comparison is case-insensitive, against this directory's current url.
      if (urlToAdd.equalsIgnoreCase(this.url)) {
          return;
      }
      // isAvailable connects the directory to be attached if it has no context yet.
      if (additionalDirectory.isAvailable() == false) {
          throw new NamingException("The Directory to be attached was not available !");
      }

      this.referredDirectories.put(urlToAdd, additionalDirectory);

      return;
  }

    /**
     * <p>Close directory's connection.  To be called by end user when
     * they have finished using the directory.</p>
     *
     * @throws NamingException Close did not work properly.
     */
  public synchronized void close() throws NamingException {

      java.util.Enumeration enu = referredDirectories.elements();
      while (enu.hasMoreElements()) {
          // This closes the contexts of every referral directory, whether attached or created
          // while following a referral.
          DirContext ct = ((JNDIDirectory) enu.nextElement()).context;
          if (ct != null) {
              ct.close();
              ct = null;
          }
      }

      if (this.context != null) {
          // A provided context belongs to the caller; it is released here without being closed.
          if (this.context != this.providedContext) {
              this.context.close();
          }
          this.context = null;
      }

      return;
  }

  /**
   * Call this method to determine whether a directory is
   * available for a JNDIDirectory object. The method attempts to
   * connect to the default directory.
   * @return true if connected, false otherwise
   */
  public synchronized boolean isAvailable() {

      // 1. If we already have a valid 'DirContext', leave.
      if (this.context != null) {
          return(true);
      }

      // 2. If we don't, try to see if we can connect using the our default settings.
      if ((this.url != null) || (this.environment != null)) {

          try {
              this.connect();
          }
          catch(NamingException nE) {
              log.trace("Connect failed", nE);
              return(false);
          }

          // 3. If we have a 'DirContext', things have worked on connect.
          if (this.context != null) {
              return(true);
          }
      }

      // 4. If we have reached here, we are not connected.
      return(false);
  }

    /**
     * Sets the search operation timeout in milliseconds (0 = never timeout).
     *
     * @param timeout The directory search operation timeout.
     */
    public void setSearchTimeout(int timeout){
        if (timeout < 0){
            throw new IllegalArgumentException("The Directory search timeout cannot be a set to a negative number");
        }
        this.searchTimeout = timeout;

        return;
    }

    /**
     * <p>Get the search timeout.</p>
     *
     * @return The directory search timeout.
     */
    public int getSearchTimeout(){
        return this.searchTimeout;
    }

    /**
     * Sets the maximum number of concurrent searches with a timeout set.
     * @param maxConcurrentSearches zero indicate no limit
     */
    public static void setMaxConcurrentSearches(int maxConcurrentSearches) {
        // This is static and applies to every JNDIDirectory. Zero or a negative value means no
        // limit.
        JNDIDirectory.maxConcurrentSearches = maxConcurrentSearches;
    }

    /**
     * Set Directory connect timeout
     * @param timeout int timeout (milliseconds)
     */
    public void setConnectionTimeout(int timeout){
        if (timeout < 0){
            throw new IllegalArgumentException("The Directory connection timeout cannot be a set to a negative number");
        }
        this.connectionTimeout = timeout;

        return;
    }

    /**
     * Set SO connect timeout, passed on to the directory connector.
     * @param timeout int timeout (milliseconds)
     */
    public void setSoConnectionTimeout(int timeout){
        if (timeout < 0){
            throw new IllegalArgumentException("The Directory connection timeout cannot be a set to a negative number");
        }
        this.soConnectionTimeout = timeout;

        return;
    }

    public int getSoConnectionTimeout() {
        return soConnectionTimeout;
    }

    /**
     * Get Directory connect timeout
     * @return int timeout (milliseconds)
     */
    public int getConnectionTimeout(){
        return this.connectionTimeout;
    }

    /**
     * <p>Called internally by the JNDIDirectory functionalities
     * to connect to the directory, waiting at most the connection
     * timeout.</p>
     *
     * @return The directory context.
     * @throws NamingException Error occurs.
     */
    public synchronized DirContext connect() throws NamingException {
        if (url != null) {
            try {
                // The URL is parsed only to validate it. The connector receives the string.
                LdapURL ldapUrl = new LdapURL(url);
            }
            catch (Throwable t) {
                throw new NamingException("Invalid LDAP URL \"" + url + "\": " + t.toString());
            }
        }
        // Each connect, including reconnects after failures, starts with an empty miss-cache.
        // Before the first connect, missCache is null and misses are not recorded.
        missCache = new HashMap();
        LDAPSEnvironment ldapsEnv = null;
        if (ldapsConfig.getSSLEnabled()) {
            ldapsEnv = new LDAPSEnvironment(ldapsConfig.getSSLSocketFactory());
        }
        DirectoryConnector connector =
                new DirectoryConnector(
                    url, environment, principal, password, secureCredentials, ldapVersion, ldapsEnv,
                    this.soConnectionTimeout);
        // The connector runs on its own thread so the wait can be bounded by connectionTimeout.
        connector.start();
        try {
            // Thread.join(0) waits without limit, so a connection timeout of 0 waits as long as
            // the connector runs. An interrupt ends the wait early; a connector still running is
            // then treated as timed out.
            connector.join(this.connectionTimeout);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        // If the connector is still running after the wait, the timeout has passed, unless it has
        // already recorded an exception.
        if (connector.isAlive()) {
            // still trying to connect
            if (connector.exceptionOccured()) {
                // exception was thrown by connector, get it and re-throw
                throw connector.getException();
            } else {
                // timeout occurred while trying to connect
                throw new NamingException("Connecting to directory timed out: \"" + url + "\"");
            }
        }
        this.context = connector.getInitialDirContext();
        // The version reported by the connector replaces the requested one and decides which
        // binary defaults are loaded.
        ldapVersion = connector.getLdapVersion();
        // The connector finished without a context, so its recorded exception is thrown.
        if (context == null) {
            throw connector.getException();
        }
        initBinaryAttributes(ldapVersion);

        log.trace("Connected to \"" + url +"\" by LDAP V" + ldapVersion, TraceLevel.FINE);

        // No exceptions were produced and valid context is available.
        return this.context;
    }

  /**
   * Given a distinguished name that specifies a base, and a
   * valid LDAP filter that is associated with an LDAP
   * Directory attribute, search for the distinguished name entries,
   * below the base entry, that satisfy the filter.
   * For example, <CODE>search(dn, filter).</CODE> returns all of the distinguished
   * names directly below
   * the dn value that contain the specified attributes. A sample <CODE>dn</CODE> value,
   * using LDAP v 3.0 syntax, is <CODE>"sn=Smith/ou=accounting/o=ABC Corp/c=US"</CODE>.
   * A sample filter is <CODE>"objectclass=*"</CODE>.
   * @param dn a name of attribute to start search
   * @param filter LDAP filter parameter
   * @return an enumeration of <CODE>SearchResult</CODE> instances that satisfy the
   * filter criteria setup
   * @exception NamingException a naming exception is encountered
   */
  public synchronized NamingEnumeration Search(String dn, String filter) throws NamingException {

    Vector results = new Vector();
    dn = dn.trim();
    filter = filter.trim();
    SearchControls srchControls;
    DirContext lookup_context;
    NamingEnumeration answer;
    Hashtable referralContextEnv;

    // If there is no context around, this is the first time we are connecting.
    if (this.context == null) {

        // Not enough information to connect ?
        if ((this.url == null) && (this.environment == null)) {
            // Returns null rather than throwing. This happens, for example, after close() on a
            // directory built from a DirContext.
            return(null);
        }

        try {
            this.context = this.connect();
        }
        catch(NamingException connectE) {
            throw(new NamingException("Failed to connect to principal Directory at \"" + url + "\" - " + connectE));
        }
    }

    // general search without objClass attributes.
    srchControls = new SearchControls();
    srchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    srchControls.setReturningObjFlag(true);
    // Null requests all attributes of each entry.
    srchControls.setReturningAttributes(null);

    NamingException thexp = null;

    for (int attempt = 0; attempt < maxSearchRetries; attempt++) {
        lookup_context = null;
        answer = null;

        try {
            lookup_context = getDirContext();

            referralContextEnv = lookup_context.getEnvironment();

            boolean retry = true;
            while(retry) {
                try {
                    if(searchTimeout == 0) {
                        answer = lookup_context.search(dn, filter, srchControls);
                    } else {
                        // The limit applies only to timed searches. concurrentSearches is compared
                        // here, not changed.
                        if (JNDIDirectory.maxConcurrentSearches > 0 && concurrentSearches >= maxConcurrentSearches) {
                            throw new CommunicationException(
                                    "Too many concurrent searches. maxConcurrentSearches=" +
                                    maxConcurrentSearches);
                        }
                        JNDIDirectoryTimeoutController controller = new JNDIDirectoryTimeoutController(this, lookup_context, searchTimeout, url);
                        answer = controller.search(dn, filter, srchControls);
                    }
                    // All results are read here, before the finally block closes lookup_context.
                    // The caller gets an in-memory SearchResultEnumeration over the Vector.
                    while(answer.hasMore()) {
                        SearchResult sr = (SearchResult)answer.next();
                        results.addElement(sr);
                    }
                    retry = false;
                } catch(ReferralException refE) {
                    // Referrals are tried in turn. skipReferral returns false when none remain,
                    // which ends both loops and returns whatever was collected. A usable referral
                    // context breaks out with retry still true, so the search is rerun against it
                    // and its results are appended.
                    while(retry) {
                        String referralInfo = (String)refE.getReferralInfo();
                        log.trace("Referral found '" + referralInfo + "'");
                        ServerAddress referralTarget = parseReferral(referralInfo);
                        JNDIDirectory referralDirectory = null;
                        // resolveReferral rewrites referralContextEnv (socket factory and
                        // credentials) before getReferralContext uses it.
                        referralDirectory = resolveReferral( referralTarget, referralContextEnv);
                        if (referralDirectory == null) {
                            retry = refE.skipReferral();
                            continue;
                        }
                        try {

                            DirContext referralContext = (DirContext)refE.getReferralContext(referralContextEnv);
                            lookup_context.close();
                            lookup_context = referralContext;
                            break;
                        } catch(NamingException nmgE) {
                            log.trace("Referral failed", nmgE);
                            retry = refE.skipReferral();
                        }
                    }
                }
            }
            return new SearchResultEnumeration(results);
        }
        // The following errors indicate that you need to reopen the connection...
        catch (TimeLimitExceededException e) {
            thexp = e;
        }
        catch (NamingException e) {
            thexp = e;
        }
        finally {
            if (lookup_context != null) {
                lookup_context.close();
                lookup_context = null;
            }
        }

        // Size and time limits are rethrown at once, without reconnecting.
        if (thexp instanceof SizeLimitExceededException
                || thexp instanceof TimeLimitExceededException) {
            break;
        }
        // A directory built from a DirContext has no URL. Its environment is copied so that
        // connect() can build a new context from it.
        if (this.url == null) {
            this.environment = new Hashtable(this.context.getEnvironment());
        }
        // There is no reconnect after the last attempt, since its exception is thrown next.
        if (((this.url != null) || (this.environment != null))
                && ((attempt + 1) != maxSearchRetries)) {
            if (this.context != this.providedContext) {
                this.context.close();
            }
            this.context = this.connect();
        }
    }
    // thexp is always set here, because the loop ends only after a caught exception.
    throw thexp;
}

  /**
   * <p>Use this method when you need attributes based on search information.</p>
     *
   * Given a distinguished name that specifies a base,
   * the name of an attribute that should be contained in the
   * returned search results,
   * and a filter that is associated with an LDAP
   * Directory attribute,
   * perform a search and return an array of
   * the attribute values for all entries that are
   * retrieved. This method is similar to the search method, but it returns
   * only retrieved attribute values and does not return information about
   * the entries to which the attributes belong.
   * @param searchBase a String that specifies a base for search
   * @param filter LDAP filter parameter
   * @param attributes the name of the attribute to be retrieved
   * for each search entry
   * @return a list of attribute values that satisfy the above criteria
   * @exception NamingException a naming exception is encountered
   */
  public synchronized byte[][] Search(String searchBase, String filter,
          String attributes)  throws NamingException {
    NamingEnumeration results;
    Attributes attrEnum;
    byte[][] values;
    Vector collection = new Vector();
    results = Search(searchBase, filter);

    while((results != null) && (results.hasMore() == true)) {
        SearchResult srchRes = (SearchResult)(results.next());
        if ((attrEnum = srchRes.getAttributes()) != null) {
            values = getAttributeValues(attrEnum, attributes);

            // A server may return the attribute ID with the ";binary" option, which the first call
            // does not match.
            if (values == null) {
                values = getAttributeValues(attrEnum, attributes+JNDIDirectory.binarySuffix);
            }
            if (values != null) {
                for(int i = 0; i < values.length; i++) {
                    collection.addElement(values[i]);
                }
            }
        }
    }

    // Null is returned when nothing is found, never an empty array.
    if (!(collection.isEmpty())) {
      values = new byte[collection.size()][];
      for (int i = 0; i < collection.size(); i++) {
            values[i] = (byte[])(collection.elementAt(i));
      }
      return(values);
    } else {
      return(null);
    }
  }

  /**
   * Given a distinguished name that specifies a name for an instance of an LDAP
   * Directory entry, and a string that represents an attribute type (such as
   * <CODE>"cn"</CODE>), search the LDAP Directory entry for values
   * associated w/ the requested attribute.
   * The attribute is first requested with the <CODE>";binary"</CODE> option
   * if it is known to be binary, otherwise without it. If nothing is found,
   * the other form is requested and the form that worked is remembered.
   * @param dn the name of the entry to search
   * @param attributeType the ID of an attribute to search for
   * @return a list of attribute values that satisfy the above criteria
   * @exception NamingException a naming exception is encountered
   */

  // get attribute with a given ID associated with a certain distinguished name
  public synchronized byte[][] getAttr(String dn, String attributeType) throws NamingException {

      // In some cases, not finding a attribute should return null, in other
      // case, an exception should be thrown. This is used to track this state.
      boolean throwExceptionOnFailure = true;

      // The miss-cache is checked before any connection is made.
      if (this.isNotInMissCache(dn, attributeType) == false) {
          if (log.isFineTraceEnabled()) {
              log.trace("Attribute  \"" + attributeType + "\" at \"" + dn + "\" was found in the miss-cache", TraceLevel.FINE);
          }
          return(null);
      }

      NamingException savedNmgE = null;
      boolean tryBinary = false;
      byte[][] values;
      Attributes attrs = null;

      // The attribute is looked up at most twice: once in the form given by
      // the binary attribute list, then in the opposite form. Communication
      // errors and timeouts stop the lookup; the remembered exception is
      // thrown if no lookup completed.
      String[] binaryAttr = new String[1];

      int numberOfAttempts = 0;
      boolean connectionEstablished = false;
      DirContext findAttrContext = null;
      // At most two forms of the attribute are tried per call.
      for (int entryIndex = 0; entryIndex < 2; entryIndex++) {
          String attributeTypeUsed = attributeType;
          // On the first pass the form comes from binaryAttributes; on the second it is the
          // opposite. For "userCertificate" after a v3 connect, the lookups are
          // "userCertificate;binary" and then "userCertificate".
          tryBinary = (entryIndex == 0) ? this.binaryAttributes.contains(attributeType) : ! tryBinary;
          if (tryBinary == true) {
              attributeTypeUsed = attributeType + JNDIDirectory.binarySuffix;
          }
          binaryAttr[0] = attributeTypeUsed;
          try {
              if (log.isFineTraceEnabled()) {
                  log.trace("Searching for  \"" + attributeTypeUsed + "\" at \""+ dn + "\".", TraceLevel.FINE);
              }
              // The first form gets maxSearchRetries (2) attempts, which allows one reconnect. The
              // second form gets defaultRetries (1).
              numberOfAttempts = (entryIndex == 0) ? maxSearchRetries : defaultRetries;
              for (int i = 0; i < numberOfAttempts; i++) {
                  NamingException ldapE = null;
                  try {
                      // Connects on the first call, or after a failure dropped the context.
                      if (this.context == null) {
                          if ((this.url == null) && (this.environment == null)) {
                              // no host to connect to!
                              return(null);
                          }
                          if (log.isFineTraceEnabled()) {
                              log.trace("Trying to " + ((i == 0) ? "connect" : "reconnect") + " to Directory...", TraceLevel.FINE);
                          }
                          this.context = this.connect();
                      }
                      // Quoting the DN keeps JNDI from splitting it as a composite name at
                      // characters such as '/'.
                      String searchBase  = "\"" + dn + "\"";
                       findAttrContext = null;
                       findAttrContext = getDirContext();
                       // This becomes true only when a referral context was obtained. A failure
                       // against the referred server then leaves this.context in place.
                       connectionEstablished = false;

                      Hashtable findAttrCtxEnv = findAttrContext.getEnvironment();
                      boolean retry = true;
                      while (retry) {
                          try {
                              if (searchTimeout == 0) {
                                  attrs = findAttrContext.getAttributes(searchBase, binaryAttr);
                              } else {
                                  if (JNDIDirectory.maxConcurrentSearches > 0 && concurrentSearches >= maxConcurrentSearches) {
                                      throw new CommunicationException(
                                              "Too many concurrent searches. maxConcurrentSearches=" +
                                              maxConcurrentSearches);
                                  }
                                  JNDIDirectoryTimeoutController controller = new JNDIDirectoryTimeoutController(this, findAttrContext, searchTimeout, url);
                                  attrs = controller.getAttributes(searchBase, binaryAttr);
                              }
                              retry = false;
                          } catch(ReferralException refE) {
                              while(retry) {
                                  String referralInfo = (String)refE.getReferralInfo();
                                  log.trace("Referral found '" + referralInfo + "'");
                                  ServerAddress referralTarget = parseReferral(referralInfo);
                                  JNDIDirectory referralDirectory = null;
                                  referralDirectory = resolveReferral(referralTarget, findAttrCtxEnv);
                                  if (referralDirectory == null) {
                                      retry = refE.skipReferral();
                                      continue;
                                  }
                                  try {
                                      DirContext referralContext = (DirContext)refE.getReferralContext(findAttrCtxEnv);
                                      findAttrContext.close();
                                      findAttrContext = referralContext;
                                      connectionEstablished = true;
                                      break;
                                  } catch(NamingException nmgE) {
                                      log.trace("Referral failed", nmgE);
                                      retry = refE.skipReferral();
                                  }
                              }
                          }
                      }
                  }

                  catch (CommunicationException e) {
                      ldapE = e;
                  }
                  catch (ServiceUnavailableException e) {
                      ldapE = e;
                  }
                      catch  (TimeLimitExceededException e) {
                              ldapE = e;
                      }
                  catch (NamingException e) {
                      throw e;
                  }
                  finally {
                      // Each attempt's context is closed here, on success and on failure.
                      if (findAttrContext != null) {
                          findAttrContext.close();
                          findAttrContext = null;
                      } else {
                          if (log.isFineTraceEnabled()) {
                              log.trace("Looked-up DirContext is null !", TraceLevel.FINE);
                          }
                      }
                      // A communication, service or time-limit failure drops this.context, so the
                      // next attempt reconnects at the top of the loop. A provided context is
                      // released but not closed.
                      if (ldapE != null) {
                          // Mark connection 'bad' only if never resolved from referral (i.e. connectionEstablished == false)
                          if((this.context != null) && (connectionEstablished == false)) {
                              if (this.url == null) {
                                  this.environment = new Hashtable(this.context.getEnvironment());
                              }

                              if (this.context != this.providedContext) {
                                  this.context.close();
                              }
                              this.context = null;
                          }
                      }
                  }

                  if (ldapE != null) {
                      // In the case of multiple attempts, remember exception
                      // to be rethrow on last attempt.
                      if ((i + 1) == numberOfAttempts) {
                          throw ldapE;
                      }
                  } else {
                      // the lookup completed
                      break;
                  }
              }

              // no exceptions occured
              values = getAttributeValues(attrs, attributeTypeUsed);
              // a lookup completed, so a final failure returns null
              throwExceptionOnFailure = false;
              if (values != null) {
                  if (log.isFineTraceEnabled()) {
                      log.trace("Found " + values.length + " " + attributeType, TraceLevel.FINE);
                      if (log.isFinerTraceEnabled()) {
                          dumpValues(values, attributeType, dn);
                      }
                  }
                  // Only a success with the second form changes binaryAttributes, so the next call
                  // for this attribute tries the form that worked first.
                  if (entryIndex == 1) {
                      if (tryBinary == true) {
                          this.binaryAttributes.addElement(attributeType);
                      } else {
                          this.binaryAttributes.removeElement(attributeType);
                      }
                  }
                  return(values);
              }
          } catch (NamingException namEx) {
              savedNmgE = namEx;
          }
          log.trace("Failed to find \"" + binaryAttr[0] + "\" at \""+ dn + "\".");
          if ((savedNmgE instanceof TimeLimitExceededException)
                  || (savedNmgE instanceof CommunicationException)) {
              // Do not attempt alternate attribute if there is a timeout or
              // communication problem.
              break;
          }
      }

      // The miss is recorded even when an exception follows. Repeated calls within
      // missCacheTimeoutMillis then return null without contacting the directory.
      addToMissCache(dn, attributeType);
      // throwExceptionOnFailure is cleared once a lookup completes, so savedNmgE is thrown only
      // when neither form completed.
      if (throwExceptionOnFailure) {
          log.trace("JNDIDirectory.getAttr() throwing exception", savedNmgE);
          throw(savedNmgE);
      }

      // A lookup completed without finding values, so return null.
      return(null);
  }

  /**
   * Given a distinguished name that specifies a base, find CRLs originating from
   * the given subject.
   * @param dn a name of CRL issuing subject
   * @param authorityRevocationList true if revocation list is an authority revocation list
   * @return a list of CRLs originating from the given subject
   * @exception NamingException a naming exception is encountered
   * @exception CRLException CRL exception occured
   */
  public X509CRL[] getCRLs(String dn, boolean authorityRevocationList) throws NamingException, CRLException {
      if (null == dn) {
          return(null);
      }

      String crlId = (authorityRevocationList == true) ? "authorityRevocationList" : "certificateRevocationList";
      byte[][] values = getAttr(dn, crlId);
      if (values == null) {
          return(null);
      }
      X509CRL[] crls = new X509CRL[values.length];
      for(int i = 0; i < values.length; i++) {
          // One value that cannot be decoded fails the whole call with CRLException.
          crls[i] = new X509CRL(values[i]);
      }
      return(crls);
  }

    /**
     * <p>Unused.</p>
     */
    public void setClientCredentials(X509Certificate trustcert, X509Certificate intermediate_trustcert, PrivateKey privatekey) {
        return;
    }

    /**
     * Private method.
     * A directory entry may have more than one value associated with an
     * attribute. This method returns an array of the values of the given
     * attribute, each as a byte array.
     * @param attributes the attributes to take the values from
     * @param attributeType the ID of attribute to be retrieved
     * @return a byte array of attribute values fetched from the directory
     * @exception NamingException a naming exception is encountered
     */

    private byte[][] getAttributeValues(Attributes attributes, String attributeType) throws NamingException {

        byte[] value;
        byte[] betterValue;
        String sValue;
        NamingEnumeration enm;
        NamingEnumeration values;
        Attribute attr;
        Vector collection = new Vector();

        // If you have no attributes, don't look for values.
        if (attributes == null) {
            return(null);
        }

        enm = attributes.getAll();

        // Enumerate through attributes.
        while (enm.hasMoreElements()) {

            attr = (Attribute)enm.next();

            if (attr.getID().equalsIgnoreCase(attributeType)) {
                values = attr.getAll();
                while (values.hasMoreElements()) {
                    // Values may be byte arrays or strings.
                    Object o = values.nextElement();
                    if (o instanceof byte[]) {
                        betterValue = null;
                        try {
                            // A DER OCTET STRING is unwrapped to its contents. Other decodable
                            // values are checked for the "{ASN}" hex text form, and anything else
                            // is kept as is.
                            ASN1Object aObj = DerCoder.decode((byte[])o);
                            if (aObj.isA(ASN.OCTET_STRING)) {
                                OCTET_STRING octetString = (OCTET_STRING)aObj;
                                collection.addElement(octetString.getWholeValue());
                            }
                            else {
                                String sVal = Util.toASCIIString((byte[])o);
                                if (sVal.startsWith(ASN_PREFIX)) {
                                    collection.addElement(decodeHexString(sVal));
                                }
                                else {
                                    collection.addElement((byte[])o);
                                }
                            }
                        }
                        catch(Exception e) {
                            // Bytes that fail to decode as DER are kept unchanged.
                            collection.addElement((byte[])o);
                        }

                    } else if (o instanceof String) {
                        sValue = (String)o;
                        // String values are returned as their ASCII bytes.
                        value = Util.toASCIIBytes(sValue);
                        collection.addElement(value);
                    }
                } // while (values.hasMoreElements())
            }
        } // while (enm.hasMoreElements()) {

        // No attributes, return null.
        if (collection.size() == 0) {
            return(null);
        }

        byte[][] retArray = new byte[collection.size()][];
        for (int i = 0; i < collection.size(); i++) {
            retArray[i] = (byte[])collection.elementAt(i);
        }
        return(retArray);
    }

    /**
     * <p>Called by the getAttributeValues method to decode the
     * String representation of an ASN.1 octet string.</p>
     *
     * @param hexString String containing the ASN.1 hex encoding of
     *                  the value to be decoded to a byte[].
     * @return byte[] containing the binary value.
     */
    private static byte[] decodeHexString(String hexString) {
        ByteArray arr = new ByteArray();
        // The "{ASN}" prefix is removed before the hex text is converted.
        arr.fromHexString(hexString.substring(ASN_PREFIX.length()));
        return arr.getArray();
      }

    /**
     * <p>Initialize the list of attributes to be retrieved in
     * binary format.</p>
     *
     * @param ldapVersion The LDAP protocol version in use.
     */
    private void initBinaryAttributes(String ldapVersion) {

        // Defaults are loaded once per instance, on the first successful connect. Reconnects
        // therefore neither duplicate entries nor undo removals learned by getAttr. If that first
        // connect used LDAP v2, no defaults are ever added.
        if (true == this.binaryDefaultsLoaded) {
            return;
        }

        if (ldapVersion.equals(LDAP_VERSION_3)) {
              // fetching certificates and cross certificates
            binaryAttributes.addElement("userCertificate");
            binaryAttributes.addElement("crossCertificatePair");
            // fetching CA certificates
            binaryAttributes.addElement("caCertificate");
            binaryAttributes.addElement("cACertificate");
            // fetching CRLs
            binaryAttributes.addElement("certificateRevocationList");
            binaryAttributes.addElement("authorityRevocationList");
            binaryAttributes.addElement("entrustRoamFileEncInfo");
            binaryAttributes.addElement("entrustRoamingProfile");
        }

        // The flag is set for v2 as well, so a later v3 connect adds nothing.
        this.binaryDefaultsLoaded = true;

        return;
    }

    /**
     * <p>Search for the LDAP URL based on the contents of the
     * referralTarget.  If the URL is found, use it, otherwise
     * create a new directory for it. The environment is updated
     * with the referral directory's socket factory and credentials.</p>
     *
     * @param referralTarget The target to the referral.
     * @param env The environment to update.
     * @return  The referral directory, or null if the target is invalid.
     */
    private JNDIDirectory resolveReferral(ServerAddress referralTarget,
            Map env)
            throws NamingException {
        String userPrincipal = null;
        String userCredentials = null;
        String userAuthentication = null;
        JNDIDirectory referralDirectory = null;

         String targetUrlStr = null;

         if (referralTarget != null) {
            // referralTarget was built from the address returned by resolveHost, not from the host
            // name in the referral.
            targetUrlStr = referralTarget.toUrl();

            if (targetUrlStr != null) {
                 referralDirectory = (JNDIDirectory) this.referredDirectories.get(targetUrlStr);
            }

            if (referralDirectory ==  null) {
                log.trace("A pre-configured referral Directory was not found; creating one internally", TraceLevel.FINE);
                referralDirectory = new JNDIDirectory(targetUrlStr);
                referralDirectory.setConnectionTimeout(this.getConnectionTimeout());
                referralDirectory.setSearchTimeout(this.getSearchTimeout());
                referralDirectory.getLDAPSConfig().setAllowLDAPSReferrals(ldapsConfig.getAllowLDAPSReferrals());
                referralDirectory.getLDAPSConfig().addTrustCerts(ldapsConfig.getTrustCerts());
                try {
                    referralDirectory.getLDAPSConfig().setSSLSocketFactory(ldapsConfig.getSSLSocketFactory());
                } catch(ClassNotFoundException ex) {
                    log.trace("Default EntrustSSLSocketFactory will be used ");
                }
                // At most 100 referral directories are cached. Beyond that, new ones are still
                // used but rebuilt on every referral.
                if (this.referredDirectories.size() < MAX_CACHED_REFERRALS) {
                    this.referredDirectories.put(targetUrlStr, referralDirectory);
                }
            } else {
                log.trace("A referral Directory was found and will be used", TraceLevel.FINE);
            }

            // A newly created referral directory has no context yet. Its credentials are therefore
            // empty, and the code below strips principal, credentials and authentication from env.
            if ((referralDirectory != null) && (referralDirectory.context != null)) {
                Hashtable env2 = referralDirectory.context.getEnvironment();
                userPrincipal = (String)env2.get(Context.SECURITY_PRINCIPAL);
                userCredentials = (String)env2.get(Context.SECURITY_CREDENTIALS);
                userAuthentication = (String)env2.get(Context.SECURITY_AUTHENTICATION);
            }

            // overwrite the user info, because it is not passed on by 'refE.getReferralContext'
            if (referralDirectory.ldapsConfig.getSSLEnabled() && referralDirectory.ldapsConfig.getAllowLDAPSReferrals()) {
                LDAPSEnvironment ldapsEnv =
                        new LDAPSEnvironment(referralDirectory.ldapsConfig.getSSLSocketFactory());
                env.putAll(ldapsEnv.getEnvironment());
            } else {
                LDAPSEnvironment ldapsEnv =
                        new LDAPSEnvironment(referralDirectory.ldapsConfig.getSSLSocketFactory());
                ldapsEnv.removeSocketFactory(env);
            }

            if ((null != userPrincipal) && (userPrincipal.length() != 0)) {
                env.put(Context.SECURITY_PRINCIPAL, userPrincipal);
            } else {
                env.remove(Context.SECURITY_PRINCIPAL);
            }

            if ((null != userCredentials) && (userCredentials.length() != 0)) {
                env.put(Context.SECURITY_CREDENTIALS, userCredentials);
            } else {
                env.remove(Context.SECURITY_CREDENTIALS);
            }

            if ((null != userAuthentication) && (userAuthentication.length() != 0)) {
                env.put(Context.SECURITY_AUTHENTICATION, userAuthentication);
            } else {
                env.remove(Context.SECURITY_AUTHENTICATION);
            }
        } else {
            log.trace("Cannot create referral directory because invalid URL was found in referral", TraceLevel.FINE);
            // Without a target, the security settings are still removed from env. The null return
            // tells the caller to skip this referral.
            env.remove(Context.SECURITY_PRINCIPAL);
            env.remove(Context.SECURITY_CREDENTIALS);
            env.remove(Context.SECURITY_AUTHENTICATION);
            referralDirectory = null;
        }

        return(referralDirectory);
    }

    /**
     * <p>Calls the buildReferralTarget method to extract
     * all the necessary information related to an LDAP URL.</p>
     *
     * @param referral The LDAP URL to parse.
     */
    private synchronized ServerAddress parseReferral(String referral) {
        // Surrounding whitespace is removed before LdapURL parses the referral.
        referral = referral.trim();
        return(buildReferralTarget(referral));
    }

    /**
     * <p>Extracts all the necessary information from an LDAP URL
     * and creates a ServerAddress object.  It also adds default
     * port numbers to the URL if non is provided.</p>
     *
     * @param LdapUrlString String containing LDAP URL.
     */
    private synchronized ServerAddress buildReferralTarget(
            String LdapUrlString) {

        LdapURL ldapUrl = null;
        try {
            ldapUrl = new LdapURL(LdapUrlString);
        } catch (NamingException e) {
            log.trace("Cannot construct a 'com.sun.jndi.ldap.LdapURL' from: \"" + LdapUrlString +"\"", e, TraceLevel.FINE);
            return (null);
        }

        int port = ldapUrl.getPort();
        String host = ldapUrl.getHost();
        String scheme = ldapUrl.getScheme();

        // A host name that does not resolve makes the referral unusable.
        String ipAddr = resolveHost(host);
        if (null == ipAddr) {
            log.trace("No host was found to follow the referral to \"" + ldapUrl + "\"", TraceLevel.FINE);
            return(null);
        }
        if (scheme != null && scheme.equalsIgnoreCase("ldaps")) {
            // Port -1 means the URL named no port, so 636 is used for ldaps and 389 for ldap. Any
            // other scheme returns null and the referral is skipped.
            return (new ServerAddress(this, ipAddr, (port == -1 ? 636 : port), scheme));
        }
        else if (scheme != null && scheme.equalsIgnoreCase("ldap")) {
            return (new ServerAddress(this, ipAddr, (port == -1 ? 389 : port), scheme));
        }
        return (null);
    }

    /**
     * <p>Resolves the hostName to the IP address number.</p>
     *
     * @param hostName The hostname to resolve.
     * @return The IP number.
     */
    private static synchronized String resolveHost(String hostName) {
        String ipAddr = null;
        try {
            InetAddress addr = InetAddress.getByName(hostName);
            ipAddr = addr.getHostAddress();
        } catch(UnknownHostException unHEx) {
            return(null);
        }
        return(ipAddr);
    }

    /**
     * <p>Private method to dump all the values returned
     * from the directory lookup into files.  Called when
     * finer tracing is enabled.</p>
     *
     * @param values The byte array of values to be written to file.
     * @param type The type of value found in the directory. EG: certificate
     * @param dn The DN that the values were found for.  Used for file name.
     */
    private void dumpValues(byte[][] values, String type, String dn) {
        try {
            String extension;
            if (type.equalsIgnoreCase("certificateRevocationList") || type.equalsIgnoreCase("authorityRevocationList")) {
                extension = ".crl";
            } else if(type.equalsIgnoreCase("userCertificate") || type.equalsIgnoreCase("caCertificate")){
                extension = ".cer";
            } else {
                extension = ".ber";
            }
            for(int attrOcc = 0; attrOcc < values.length; attrOcc++) {
                // Example: type "userCertificate", dn "cn=a" with two values writes
                // "userCertificate_cn=a_[0].cer" and "userCertificate_cn=a_[1].cer"; a single
                // value writes "userCertificate_cn=a.cer".
                String fileName = type + "_" + dn
                            + ((values.length > 1) ? ("_[" + attrOcc + "]") : "")
                            + extension;
                FileOutputStream fileOut = new FileOutputStream(fileName);
                try {
                    fileOut.write(values[attrOcc]);
                } finally {
                    fileOut.close();
                }
            }
        } catch(Throwable exc) {
        }
    }

    /**
     * <p>Returns false if the dn and attribute type were recorded in the
     * miss-cache within the miss-cache timeout.</p>
     */
  private boolean isNotInMissCache(String dn, String attributeType){
      boolean isNotInMissCache = true;
      // The key looks like "cn=CA::certificateRevocationList". It is case-sensitive, so "cn=CA"
      // and "CN=CA" are cached separately.
      String entry = dn + "::" + attributeType;
      if (this.missCache != null) {
          Long lookupTime = (Long) this.missCache.get(entry);
          if (lookupTime != null) {
              // Example: an entry stored at 1,000,000 ms is still a miss at 1,060,000 ms
              // (difference 60000 <= 60000). At 1,060,001 ms it is removed and the lookup is
              // retried.
              if ((System.currentTimeMillis() - lookupTime.longValue()) <= missCacheTimeoutMillis) {
                  isNotInMissCache = false;
              // if timed-out, then remove for map as it is likely not
              // used anymore (getAttr is called again)
              } else {
                  this.missCache.remove(entry);
              }
          }
      }
      return (isNotInMissCache);
  }

  /**
   * Adds the given dn and attributeType to the Map containing names and attribute types that should
   * not be looked up anymore.
   */
  private void addToMissCache(String dn, String attributeType) {
      String entry = dn + "::" + attributeType;
      if (this.missCache != null) {
          this.missCache.put(entry, new Long(System.currentTimeMillis()));
      }
  }


  /**
   * <p>Generates a new DirContext for each directory operation.
   * For LdapContext, a new one is made by calling newInstance();
   * for other DirContexts, by calling lookup("").</p>
      *
   * @return new DirContext
   * @throws NamingException Naming problem.
      */
  private DirContext getDirContext() throws NamingException {
      if (this.context instanceof LdapContext) {
          try {
              LdapContext localContext = (LdapContext) this.context;
              // newInstance gives each operation its own context. Callers close it afterwards
              // without closing this.context.
              return (localContext.newInstance(localContext.getRequestControls()));
          } catch(ClassCastException ce) { }
      }
      // For other DirContexts, lookup("") yields a new context for the same name.
      return((DirContext) this.context.lookup(""));
  }

}
