package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.util.LdapURL;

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

public class JNDIDirectory implements LdapDirectory
{
	/**
	 * Shared by all instances and read only to refuse timed searches over maxConcurrentSearches.
	 */
	static int activeSearches = 0;

	static TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.JNDIDirectory", "JNDIDirectory");

	public static final String LDAP_VERSION_2 = "2";
	public static final String LDAP_VERSION_3 = "3";
	private static final String BINARY_SUFFIX = ";binary";
	private static final int SUBTREE_SCOPE = 2;
	private static final int ONELEVEL_SCOPE = 1;
	private static final String ASN_PREFIX = "{ASN}";
	private static final String LDAP_SCHEME_PREFIX = "ldap://";
	private static final String LDAPS_SCHEME_PREFIX = "ldaps://";
	/**
	 * Caps only the entries followReferral adds; attachReferredDirectory adds without a limit.
	 */
	private static final int MAX_REFERRED_DIRECTORIES = 100;

	// Host information
	private String url = null;
	private String ldapVersion = LDAP_VERSION_3;

	// Connection handles
	private DirContext context = null;
	/**
	 * Remembers a caller-owned context so that close() and reconnects never close it.
	 */
	private DirContext suppliedContext = null;

	// Authentication
	private Hashtable environment = null;
	private String principal = null;
	private String credentials = null;
	private SecureStringBuffer password = null;

	// Miscellaneous
	private Vector binaryAttributes = new Vector();
	private boolean attributeDefaultsSet = false;
	private int connectionTimeout = 0; // Zero (milli-seconds), means infinite
	private int soConnectionTimeout = 0;
	private int searchTimeout = 0; // Zero (milli-seconds), means no timeout
	/**
	 * Static, so the limit covers every instance. Values of zero or below mean no limit, since the
	 * check is "> 0".
	 */
	private static int maxConcurrentSearches = 0;

	/**
	 * Keyed by the URL string of each referred directory.
	 */
	private Hashtable referredDirectories = new Hashtable(); // <String,JNDIDirectory>

	/**
	 * Null until the first connect. Before then, lookups never hit the miss-cache and misses are
	 * not recorded.
	 */
	private Map missCache = null;

	// Default is 60 seconds
	long defaultCacheTimeout = 60 * 1000;

	// SSL
	private String host = null;
	private int port = 389;
	private LDAPSConfig sslConfig = new LDAPSConfig();;

	// How connections are made when not over LDAPS (e.g. a Kerberos bind, the SMProxy)
	private AuthenticationType authenticationType = null;

	// Miss-cache
	long missCacheTimeout = 60 * 1000;

	/**
	 * Constructs a new <CODE>JNDIDirectory</CODE> from given host and port.
	 * <p>
	 * 
	 * @param hostName
	 *            The DNS-resolvable or IP address string of the host to connect to.
	 * 
	 * @param portNumber
	 *            The LDAP port number.
	 */
	public JNDIDirectory(String hostName, int portNumber)
	{
		host = hostName;
		port = portNumber;
		sslConfig.directory = this;
		url = getURL();
	}

	/**
	 * Constructs a new <CODE>JNDIDirectory</CODE> from given LDAP URL.
	 * <p>
	 * 
	 * @param urlString
	 *            A JNDI service provider-specific URL string.
	 * 
	 * @throws javax.naming.NamingException
	 *             if the given LDAP URL was invalid
	 * 
	 */
	public JNDIDirectory(String urlString) throws NamingException
	{
		try
		{
			// Parsing only validates the URL and extracts host and port; the string itself is kept
			// verbatim.
			LdapURL tempUrl = new LdapURL(urlString);
			host = tempUrl.getHost();
			port = tempUrl.getPort();
			url = urlString;
		}
		catch (Throwable e)
		{
			throw new NamingException("Invalid LDAP URL \"" + urlString + "\": " + e.toString());
		}
		sslConfig.directory = this;
		// The scheme comparison ignores case; an ldaps URL switches SSL on for this directory.
		if (LDAPS_SCHEME_PREFIX.equalsIgnoreCase(urlString.substring(0, LDAPS_SCHEME_PREFIX.length())))
		{
			sslConfig.setSSLEnabled(true);

		}

	}

	/**
	 * Constructs a new <CODE>JNDIDirectory</CODE> from an existing directory context.
	 * <p>
	 * 
	 * @param context
	 *            An existing directory context, which is not closed by this directory.
	 */
	public JNDIDirectory(DirContext context)
	{
		// The context counts as already connected. Its URL stays null, so a reconnect needs the
		// environment copied from this context.
		this.context = context;
		this.suppliedContext = context;
		sslConfig.directory = this;
	}

	/**
	 * A directory on the given host and port, reached over LDAPS when an LDAPS configuration is
	 * given (null for plain LDAP).
	 */
	public static JNDIDirectory getInstance(String hostName, int portNumber, LDAPSConfig config)
	{
		JNDIDirectory directory = new JNDIDirectory(hostName, portNumber);
		if (config != null)
		{
			directory.setLDAPSConfig(config);
		}
		return directory;
	}

	/**
	 * A directory at the given URL: an LDAP URL, or an http URL of an SMProxy through which the
	 * directory is reached.
	 */
	public static JNDIDirectory getInstance(String urlString)
		throws NamingException, java.net.MalformedURLException, com.solrator.toolkit.smproxy.SMProxyException
	{
		if (urlString.regionMatches(true, 0, "http", 0, 4))
		{
			return new SMProxyDirectory(new java.net.URL(urlString));
		}
		return new JNDIDirectory(urlString);
	}

	/**
	 * 
	 * Returns the LDAP URL that this directory object is using.
	 * 
	 * @return String
	 */
	public String getURL()
	{
		sslConfig.directory = this;
		if (host == null)
		{
			return (sslConfig.getSSLEnabled() ? LDAPS_SCHEME_PREFIX : LDAP_SCHEME_PREFIX) + host + ':' + String.valueOf(port);
		}
		if (sslConfig.getSSLEnabled())
		{
			this.url = LDAPS_SCHEME_PREFIX + host + ':' + String.valueOf(port);
		}
		else
		{
			this.url = LDAP_SCHEME_PREFIX + host + ':' + String.valueOf(port);
		}
		return url;
	}

	/**
	 * Returns the LDAP version number used by this directory object.
	 */
	public String getLdapVersion()
	{
		return this.ldapVersion;
	}

	/**
	 * Sets the LDAP version number used by this directory object.
	 * 
	 * @param version
	 *            the LDAP version number used by this directory object.
	 * 
	 * @throws javax.naming.NamingException
	 *             if the given LDAP version is not supported.
	 */
	public void setLdapVersion(String version) throws NamingException
	{
		if (null == version)
		{
			throw new NamingException("No LDAP version was provided.");
		}
		// Only "2" and "3" are accepted, and connect() may later replace the value with the
		// negotiated version.
		if ((!version.equals(LDAP_VERSION_2)) && (!version.equals(LDAP_VERSION_3)))
		{
			throw new NamingException("Invalid LDAP version!");
		}
		this.ldapVersion = version;
	}

	/**
	 * Sets the LDAP authentication information used when connecting.
	 * <p>
	 * Any previously set authentication information is wiped first.
	 * <p>
	 */
	public void setAuthentication(String principal, String credentials, SecureStringBuffer password)
	{
		resetAuthentication();
		this.principal = principal;
		this.credentials = credentials;
		if (password != null)
		{
			this.password = new SecureStringBuffer(password);
		}
	}

	/**
	 * Connects with the given authentication type (e.g. a Kerberos bind) from the next connection
	 * on; null returns to the simple bind. An LDAPS configuration with SSL enabled takes precedence.
	 */
	public void setAuthentication(AuthenticationType authentication)
	{
		this.authenticationType = authentication;
	}

	/**
	 * Sets the LDAP SSL configuration of this directory object. A <code>null</code> argument is ignored.
	 * <p>
	 * 
	 * @param config
	 *            an <code>LDAPSConfig<code> object.
	 */
	public void setLDAPSConfig(LDAPSConfig config)
	{
		if (null != config)
		{
			// The URL is rebuilt so its scheme follows the new SSL setting.
			sslConfig = config;
			sslConfig.directory = this;
			url = this.getURL();
		}
	}

	/**
	 * Returns the <CODE>com.solrator.toolkit.x509.directory.LDAPSConfig</CODE> that is configured against this directory object.
	 */
	public LDAPSConfig getLDAPSConfig()
	{
		return this.sslConfig;
	}

	/**
	 * Wipes out all LDAP authentication information, including the involved <code>SecureStringBuffer</code> object, if any.
	 * <p>
	 */
	public synchronized void resetAuthentication()
	{
		// Just to feel secure -
		if (null != this.password)
		{
			this.password.wipe();
		}
		principal = null;
		credentials = null;
		password = null;
	}

	/**
	 * Attaches an existing JNDIDirectory to this directory which is willing to follow and be used when a referral occurs.
	 */
	public synchronized void attachReferredDirectory(JNDIDirectory referredDirectory) throws NamingException
	{
		if (null == referredDirectory)
		{
			throw new NamingException("No JNDIDirectory was provided.");
		}
		// Attaching a directory whose URL equals this one's, ignoring case, does nothing.
		if (referredDirectory.getURL().equalsIgnoreCase(this.url))
		{
			return;
		}
		// isAvailable() may connect the attached directory; one that cannot connect is refused.
		if (!referredDirectory.isAvailable())
		{
			throw new NamingException("The Directory to be attached was not available !");
		}

		String urlString = referredDirectory.getURL();
		// Replaces any directory attached earlier under the same URL.
		this.referredDirectories.put(urlString, referredDirectory);
	}

	/**
	 * Closes this directory and, if cached, any of the directory objects that can be referred to from this directory.
	 */
	public synchronized void close() throws NamingException
	{

		{

			// Referred directories stay in the map after close; only their connections are closed.
			for (Enumeration e = referredDirectories.elements(); e.hasMoreElements();)
			{
				JNDIDirectory d = (JNDIDirectory) e.nextElement();
				DirContext c = d.context;
				if (c != null)
				{
					c.close();
					d.context = null;
				}
			}
		}
		if (context != null)
		{
			// A caller-supplied context is left open for its owner.
			if (context != this.suppliedContext)
			{
				context.close();
			}
			context = null;
		}
	}

	/**
	 * 
	 * Returns true if and only if this directory is available.
	 * <p>
	 * When the directory currently exists a valid connection, returns true; otherwise, the directory is tried to connect. In case of success to connect,
	 * returns true and creates a cached connection object; otherwise, returns false.
	 * 
	 * @return boolean
	 */
	public synchronized boolean isAvailable()
	{
		if (context != null)
		{
			return true;
		}

		// No URL and no saved environment means there is nothing to connect with.
		if (url == null && environment == null)
		{
			return false;
		}

		try
		{
			// Connection failures are traced and reported as false, never thrown.
			connect();
		}
		catch (NamingException ignore)
		{
			LOG.trace("Connect failed", ignore);
			return false;
		}

		// If we were able to connect(), fine. Otherwise, it's a failure.
		if (context != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Indicates how many milli-seconds the user is willing to wait for the search operation on the directory to be complete. A user might want to set a
	 * small timeout if he wants to access the directory fast.
	 * <p>
	 * A zero value means waits indefinitely (This is the default).
	 * <p>
	 * Note that the search timeout is not relevant to initial connection timeout (set via <code>setConnectionTimeout(int)</code>
	 * <p>
	 * 
	 * @param timeout
	 *            the number of milli-seconds to wait. An argument of zero means to wait indefinitely.
	 * 
	 * @exception java.lang.IllegalArgumentException
	 *                if a negative argument is supplied
	 * 
	 * @see #getSearchTimeout
	 */
	public void setSearchTimeout(int timeout)
	{
		if (timeout < 0)
		{
			throw new IllegalArgumentException("The Directory search timeout cannot be a set to a negative number");
		}
		this.searchTimeout = timeout;
	}

	/**
	 * Returns the number of milli-seconds the user will wait for the search operation to terminate on the directory.
	 * <p>
	 * A zero value means waits indefinitely (This is the default).
	 * <p>
	 * Note that the search timeout is not associated with the connection timeout (set via <code>setConnectionTimeout(int)</code>).
	 * <p>
	 * 
	 * 
	 * @return the number of milli-seconds to wait. A zero means to wait indefinitely.
	 * 
	 * @see #setSearchTimeout
	 */
	public int getSearchTimeout()
	{
		return searchTimeout;
	}

	/**
	 * Sets the maximum number of concurrent searches, through the SDK, that will be allowed. Zero (the default) means that there is no restriction. Note
	 * that this number concerns only the searches through the SDK; it has nothing to do with the number of connections (imposed by the LDAP server for
	 * example).
	 * <p>
	 * Searches over the limit will throw a <code>CommunicationException</code>.
	 * <p>
	 * This setting only applies to searches with a search timeout set.
	 * <p>
	 * This setting is global, and so it applies to all searches, through any LDAP server.
	 * <p>
	 */
	public static void setMaxConcurrentSearches(int max)
	{
		maxConcurrentSearches = max;
	}

	/**
	 * Indicates how many milli-seconds the user is willing to wait for the connection to the directory to be established. A user might want to set a timeout
	 * because he really doesn't know which directory he is connecting to.
	 * <p>
	 * A zero value means waits indefinitely (This is the default). If the time spent to connect exceeds this timeout, a
	 * <code>javax.naming.NamingException</code> will be thrown out.
	 * <p>
	 * Note that this connection timeout is not relevant to the <code>getAttr()</code> or <code>search()</code> timeouts (set via
	 * <code>setSearchTimeout()</code>.
	 * <p>
	 * Precondition: argument is non-negative.
	 * <p>
	 * 
	 * @param timeout
	 *            the number of milli-seconds to wait. An argument of zero means to wait indefinitely.
	 * 
	 * @exception java.lang.IllegalArgumentException
	 *                if a negative argument is supplied
	 * 
	 * @see #getConnectionTimeout
	 */
	public void setConnectionTimeout(int timeout)
	{
		if (timeout < 0)
		{
			throw new IllegalArgumentException("The Directory connection timeout cannot be a set to a negative number");
		}
		connectionTimeout = timeout;
	}

	/**
	 * Sets the number of milli-seconds passed to the directory connector as socket connection timeout.
	 * <p>
	 * Precondition: argument is non-negative.
	 * <p>
	 * 
	 * @param timeout
	 *            the number of milli-seconds to wait.
	 * 
	 * @exception java.lang.IllegalArgumentException
	 *                if a negative argument is supplied
	 * 
	 * @see #getSoConnectionTimeout
	 */
	public void setSoConnectionTimeout(int timeout)
	{
		if (timeout < 0)
		{
			throw new IllegalArgumentException("The Directory connection timeout cannot be a set to a negative number");
		}
		this.soConnectionTimeout = timeout;
	}

	/**
	 * Returns the number of milli-seconds passed to the directory connector as socket connection timeout.
	 * <p>
	 * 
	 * @return the number of milli-seconds to wait.
	 * 
	 * @see #setSoConnectionTimeout
	 */
	public int getSoConnectionTimeout()
	{
		return this.soConnectionTimeout;
	}

	/**
	 * Returns the number of milli-seconds used by the user as a waiting timeout for the connection to the directory to be established. If this timeout is
	 * not set, zero is returned, which means 'waits indefinitly'. Default is zero.
	 * <p>
	 * 
	 * @return the number of milli-seconds to wait. A zero means to wait indefinitely.
	 * 
	 * @see #setConnectionTimeout
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * 
	 * Connects to an LDAP Directory and returns a handle to back-end DirContext.
	 * <p>
	 * 
	 * 
	 * @return javax.naming.directory.DirContext
	 * 
	 * @exception javax.naming.NamingException
	 *                the url is invalid, or unable to connect
	 */
	public synchronized DirContext connect() throws NamingException
	{

		// Validate the configured URL
		if (null != url)
		{
			try
			{
				new LdapURL(url);
			}
			catch (Throwable e)
			{
				throw new NamingException("Invalid LDAP URL \"" + url + "\": " + e.toString());
			}
		}
		// Reset the miss-cache
		missCache = new HashMap();

		// Start a thread that will connect to the target server and wait for it
		// no longer than the configured connection timeout.

		ConnectionEnvironment sfEnv = authenticationType;
		if (sslConfig.getSSLEnabled())
		{

			sfEnv = new SocketFactoryEnvironment(sslConfig.getSSLSocketFactory());

		}

		DirectoryConnector dc = new DirectoryConnector(url, environment, principal, credentials, password, ldapVersion, sfEnv, soConnectionTimeout);

		// Connecting runs on its own thread so that join() can bound the wait by
		// connectionTimeout; zero waits indefinitely.
		dc.start();

		try
		{
			// An interrupt ends the wait early. The isAlive check below then reports it the same
			// way as a timeout, and the interrupt stays set for the caller.
			dc.join(connectionTimeout); // Zero means wait indefinitely
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
		}

		// If this is still alive, it usually means that we have timed out.
		if (dc.isAlive())
		{
			final DirectoryConnector lateConnector = dc;
			Thread closer = new Thread()
			{
				public void run()
				{
					try
					{
						lateConnector.join();
						DirContext lateContext = lateConnector.getInitialDirContext();
						if (lateContext != null)
						{
							lateContext.close();
						}
					}
					catch (InterruptedException ie)
					{
					}
					catch (NamingException ne)
					{
					}
				}
			};
			closer.setDaemon(true);
			closer.start();
			if (dc.exceptionOccured() == true)
			{
				throw dc.getException();
			}
			else
			{
				throw new NamingException("Connecting to directory timed out: \"" + url + "\"");
			}
		}

		context = dc.getInitialDirContext();
		// The configured version is replaced by the version the connector settled on.
		ldapVersion = dc.getLdapVersion();

		// The thread finished but produced no context, so its recorded exception is thrown.
		if (null == context)
		{
			throw dc.getException();
		}

		// Binary-attribute defaults are applied once per instance, on the first successful
		// connect.
		addBinaryAttributes(ldapVersion);

		LOG.trace("Connected to \"" + url + "\" by LDAP V" + ldapVersion, TraceLevel.FINE);
		return context;
	}

	/**
	 * Performs a subtree-scoped search and returns the search results.
	 * <p>
	 * Each element of the enumeration is of type <code>javax.naming.directory.SearchResult</code>. Returns <code>null</code> if no connection can be
	 * configured.
	 * <p>
	 * 
	 * @param dn
	 *            The name of the context to search.
	 * @param filter
	 *            An RFC-2254 filter expression (use '*' to find all objects).
	 * 
	 * @return NamingEnumeration
	 * 
	 * @exception javax.naming.NamingException
	 */
	public synchronized NamingEnumeration Search(String dn, String filter) throws NamingException
	{
		Vector results = new Vector();
		SearchControls constraints = new SearchControls();
		int scope = SUBTREE_SCOPE;
		dn = dn.trim();
		filter = filter.trim();

		// Work off the principal context
		DirContext lookedupCtx = null;

		// Forward referral possibility
		Hashtable ldapCtxEnv = null;

		// We will make two attempts to run the search; the second one after a reconnect.
		NamingException namingException = null;

		// The connection is made lazily. Null is returned when there is nothing to connect with.
		if (context == null)
		{
			if (url == null && environment == null)
			{
				return null;
			}
			try
			{
				context = connect();
			} // Throws exception if fails
			catch (NamingException ne)
			{
				throw new NamingException("Failed to connect to principal Directory at \"" + url + "\" - " + ne);
			}
		}

		constraints.setSearchScope(scope); // SUBTREE here = whole DIT
		constraints.setReturningObjFlag(true);
		constraints.setReturningAttributes(null); // Return all attributes
		NamingEnumeration jndiResults = null;

		for (int pass = 0; pass < 2; ++pass)
		{
			lookedupCtx = null;
			results.removeAllElements();

			try
			{
				// Each pass searches on a fresh context derived from the cached one and closes it
				// in finally. The cached context stays open across calls.
				lookedupCtx = this.newContextInstance();
				// Referral contexts are built from this environment; followReferral rewrites it in
				// place with the target's credentials and socket factory.
				ldapCtxEnv = lookedupCtx.getEnvironment();

				boolean searchAgain = true;
				do
				{
					try
					{
						if (searchTimeout == 0)
						{
							jndiResults = lookedupCtx.search(dn, filter, constraints);
						}
						else
						{
							// Timed searches.

							if (maxConcurrentSearches > 0 && activeSearches >= maxConcurrentSearches)
							{
								throw new CommunicationException("Too many concurrent searches. maxConcurrentSearches=" + maxConcurrentSearches);
							}

							TimedDirectoryOperation tdo = new TimedDirectoryOperation(this, lookedupCtx, searchTimeout, url);
							jndiResults = tdo.search(dn, filter, constraints);

						}
						// All results are drained into memory here. The returned enumeration
						// therefore stays usable after lookedupCtx is closed.
						while (jndiResults.hasMore())
						{
							results.addElement((SearchResult) jndiResults.next());
						}
						searchAgain = false;
					}

					catch (ReferralException ref)
					{
						Object urlAsJavaObject = ref.getReferralInfo();
						String referralUrl = (String) urlAsJavaObject;
						LOG.trace("Referral found '" + referralUrl + "'");

						// Check if we can follow the referral
						ServerAddress rt_location = parseReferral(referralUrl); // Returns 'null' if we can't follow referrals
						JNDIDirectory rt_directory = followReferral(rt_location, ldapCtxEnv);

						if (rt_directory == null)
						{
							// If we can't follow no more, then we don't want to retry the search.
							searchAgain = ref.skipReferral();
						}

						// Each pass takes a context for the current referral. When that fails,
						// skipReferral moves to the next referral, and the loop ends when none
						// remain.
						while (searchAgain)
						{
							try
							{
								DirContext referralCtx = (DirContext) ref.getReferralContext(ldapCtxEnv);
								lookedupCtx.close();
								lookedupCtx = referralCtx;
								break; // Break this inner loop. (outer loop searches again)
							}

							catch (NamingException n)
							{
								LOG.trace("Referral failed", n);
								searchAgain = ref.skipReferral(); // Try again if there is a problem.
							}
						}

					}

				}
				while (searchAgain);

				return new NamingEnumerationAdapter(results);

			}

			// Treat time outs the same as size outs. Both cases
			// indicate the search timed out before a result was obtained.
			catch (TimeLimitExceededException e)
			{
				namingException = e;
			}
			catch (NamingException e)
			{
				namingException = e;
			}
			finally
			{
				if (lookedupCtx != null)
				{
					lookedupCtx.close();
					lookedupCtx = null;
				}
			}

			// Size and time limits are thrown at once, because a reconnect would not change them.
			if (namingException instanceof SizeLimitExceededException || namingException instanceof TimeLimitExceededException)
			{

				throw namingException;
			}

			// In this case we have a non size-related or time-related naming exception.
			// We will attempt to reconnect, because we might have an existing connection that has gone
			// bad. Socket INET errors also are often re-established by just trying again.

			if (url == null)
			{
				environment = new Hashtable(context.getEnvironment());
			}

			// A reconnect happens only between the two passes. After the second failure the last
			// exception is thrown.
			if ((url != null || environment != null) && pass + 1 != 2)
			{
				if (context != this.suppliedContext)
				{
					context.close();
				}
				context = null;
				connect();
			}

		}

		throw namingException;

	}

	/**
	 * Performs a subtree-scoped search and returns the values of the attribute <code>asn1Type</code> of all search results.
	 * <p>
	 * If a result has no such attribute, its binary variant (with suffix ";binary") is looked for. In case of error in decoding attribute values, the raw
	 * values are returned. Returns <code>null</code> if no values were found.
	 * <p>
	 * 
	 */
	public synchronized byte[][] Search(String dn, String filter, String asn1Type) throws NamingException
	{

		// Search returns null when there is no URL or environment to connect with; the loop then
		// yields null.
		NamingEnumeration namingEnum = this.Search(dn, filter);

		Vector retval = new Vector(); // Temp var

		while (namingEnum != null && namingEnum.hasMore())
		{
			SearchResult sr = (SearchResult) namingEnum.next();
			Attributes entryAttrs = sr.getAttributes();
			if (entryAttrs != null)
			{
				byte[][] valueArr = getAttributeValues(entryAttrs, asn1Type);
				// The ";binary" name is tried only for entries where the plain name yields no
				// values.
				if (valueArr == null)
				{
					// the 'binary' thing
					valueArr = getAttributeValues(entryAttrs, asn1Type + BINARY_SUFFIX);
				}

				if (valueArr != null)
				{
					for (int i = 0; i < valueArr.length; i++)
					{
						retval.addElement(valueArr[i]);
					}
				}
			}
		}

		// An empty result is returned as null, never as a zero-length array.
		if (!retval.isEmpty())
		{
			byte[][] binaryvalues = new byte[retval.size()][];
			for (int i = 0; i < retval.size(); i++)
			{
				binaryvalues[i] = (byte[]) retval.elementAt(i);
			}
			return binaryvalues;
		}
		else
		{
			return (byte[][]) null;

		}

	}

	/**
	 * Returns the attribute values of type <code>attrName</code> at the supplied Directory tree location.
	 * <p>
	 * The result is a 2-dim byte array since every DN may correspond to many attributes, each of them having possibly many values (multi-value attributes).
	 * In case of error in decoding attributes, the departing attributes is returned in byte[][] format.
	 * <p>
	 * For optimization concerns, sometimes the target directory does not recognize the looked up DN or attribute type: in this case, the "miss attempt" is
	 * reported in a "missCache" where we keep information like (DN, attrType, lastLookupTime).
	 * <p>
	 * The 'miss cache timeout' value indicates for how large a time period the Directory/Type will be added by the "miss". Default is 60 seconds.
	 * <p>
	 * 
	 */
	public synchronized byte[][] getAttr(String dn, String attrName) throws NamingException
	{

		// A recent miss returns null without contacting the directory.
		if (!isNotMissCached(dn, attrName))
		{
			if (LOG.isFineTraceEnabled())
			{
				LOG.trace("Attribute  \"" + attrName + "\" at \"" + dn + "\" was found in the miss-cache", TraceLevel.FINE);
			}
			return null;
		}

		Attributes attrs = null;
		NamingException savedException = null;
		String attrBinaryVar;
		boolean binary = false;
		String[] attrIds = new String[1];

		// Stays true until a lookup completed without exception
		boolean lookupFailed = true;

		// Dont dare to create new context's if floating exceptions
		// may occur
		boolean floatingExceptionsOccured = false;

		// Work off the principal context
		DirContext lookedupCtx = null;

		// Each pass tries a different form of the name. Pass 0 uses the form remembered in
		// binaryAttributes and pass 1 the other one. For "userCertificate" after a v3 connect,
		// pass 0 asks for "userCertificate;binary" and pass 1 for "userCertificate".
		for (int pass = 0; pass < 2; ++pass)
		{
			// First pass uses knowledge if attribute name is binary.
			// Second pass uses negation of knowledge to find attribute.
			attrBinaryVar = attrName;
			// On pass 1, binary still holds pass 0's value, so negating it flips to the other
			// form.
			binary = (pass == 0 ? binaryAttributes.contains(attrName) : !binary);
			if (binary)
			{
				attrBinaryVar = attrName + BINARY_SUFFIX;
			}

			attrIds[0] = attrBinaryVar;

			try
			{

				if (LOG.isFineTraceEnabled())
				{
					LOG.trace("Searching for  \"" + attrBinaryVar + "\" at \"" + dn + "\".", TraceLevel.FINE);
				}

				// Only pass 0 gets a second attempt, which reconnects if the first attempt dropped
				// the cached connection.
				int attempts = 1;

				if (pass == 0)
				{
					attempts = 2; // try twice on the first pass
				}

				for (int j = 0; j < attempts; ++j)
				{

					NamingException namingException = null;

					try
					{
						// connect() throws exception if fails
						if (context == null)
						{
							// With nothing to connect with, null is returned and no miss is
							// recorded.
							if (url == null && environment == null)
							{
								return null;
							}
							if (LOG.isFineTraceEnabled())
							{
								LOG.trace("Trying to " + (j == 0 ? "connect" : "reconnect") + " to Directory...", TraceLevel.FINE);
							}
							context = connect(); // Throws exception if fails
						}

						// The DN is passed in double quotes so that JNDI's composite-name parsing
						// reads it as one component. Without the quotes, a '/' inside the DN would
						// be taken as a name separator.
						String trimmedDNString = '"' + dn + '"';

						lookedupCtx = this.newContextInstance();

						// Set true once a referral context replaces lookedupCtx, so its failures
						// do not close the cached connection.
						floatingExceptionsOccured = false;

						// Forward referral possibility
						Hashtable ldapCtxEnv = lookedupCtx.getEnvironment();

						boolean retryCall = true;
						while (retryCall)
						{
							try
							{
								if (searchTimeout == 0)
								{
									attrs = lookedupCtx.getAttributes(trimmedDNString, attrIds);
								}
								else
								{
									// //// Timed getAttr().

									if (maxConcurrentSearches > 0 && activeSearches >= maxConcurrentSearches)
									{
										throw new CommunicationException("Too many concurrent searches. maxConcurrentSearches=" + maxConcurrentSearches);
									}

									TimedDirectoryOperation tdo = new TimedDirectoryOperation(this, lookedupCtx, searchTimeout, url);
									attrs = tdo.getAttributes(trimmedDNString, attrIds);

								}

								retryCall = false;
							}

							catch (ReferralException ref)
							{
								Object urlAsJavaObject = ref.getReferralInfo();
								String referralUrl = (String) urlAsJavaObject;

								LOG.trace("Referral found '" + referralUrl + "'");

								// Check if we can follow the referral
								ServerAddress rt_location = parseReferral(referralUrl); // Returns 'null' if we cant follow referrals
								JNDIDirectory rt_directory = followReferral(rt_location, ldapCtxEnv);

								if (rt_directory == null)
								{
									// If we can't follow no more, then we don't want to retry the search.
									retryCall = ref.skipReferral();
								}

								while (retryCall)
								{
									try
									{
										DirContext referralCtx = (DirContext) ref.getReferralContext(ldapCtxEnv);
										lookedupCtx.close();
										lookedupCtx = referralCtx;
										floatingExceptionsOccured = true;
										break; // Break this inner loop. (outer loop searches again)
									}

									catch (NamingException n)
									{
										LOG.trace("Referral failed", n);
										retryCall = ref.skipReferral(); // Try again if there is a problem.
									}

								}

							}

						} // Forward referral possibility

						break; // Inner loop no more performed
					} // Try blocks of code which might fail due to Directory connection...

					// ///////////////////////////////////////////////////////////// Begin JNDI catch blocks
					catch (CommunicationException sue)
					{
						namingException = sue;
						// We can attempt to reconnect, if we've got our hands on an open socket
					}

					catch (ServiceUnavailableException sue)
					{
						namingException = sue;
						// We can attempt to reconnect, if we've got our hands on an open socket
					}

					catch (TimeLimitExceededException tee)
					{
						namingException = tee;
						// We can attempt to reconnect, if we've got our hands on an open socket
					}

					catch (NamingException n)
					{
						// Such namingExceptions are purely relative to valid socket connections:
						// there will be no chance to reconnect after a call to lookedupCtx.getAttributes(dn, attrs);
						throw n;
					}
					// ///////////////////////////////////////////////////////////// End JNDI catch blocks

					finally
					{
						if (lookedupCtx != null)
						{
							lookedupCtx.close();
							lookedupCtx = null;
						}
						else
						{
							if (LOG.isFineTraceEnabled())
							{
								LOG.trace("Looked-up DirContext is null !", TraceLevel.FINE);
							}
						}

						// The cached connection is dropped only for the three error kinds caught
						// above. It is kept when the failure came from a referral context, because
						// that context does not share the cached connection.
						if (namingException != null)
						{
							// Do not drop the connection if the failure came from a referral context
							if (context != null && floatingExceptionsOccured == false)
							{

								// A caller-supplied context has no URL. Copying its environment
								// lets connect() rebuild an equivalent connection later.
								if (url == null)
								{
									// Store the cached environment parameters
									environment = new Hashtable(context.getEnvironment());
								}

								// Close Directory connection, unless it was constructed externally
								if (context != this.suppliedContext)
								{
									context.close();
								}

								// Setting context = null ensures we don't try to use an invalid connection
								context = null;

							}

						}

					}

					// Give up after the last attempt
					if (j + 1 == attempts)
					{
						throw namingException;
					}

				} // Close inner loop

				// attrs can be null when every referral was skipped; data is then null and the
				// next pass runs.
				byte[][] data = getAttributeValues(attrs, attrBinaryVar); // Either of type String or byte[]
				// A lookup that completes without finding the attribute is a plain miss. It ends
				// with a null return, not an exception.
				lookupFailed = false;

				// If we were searching for the binary attribute and
				// we found it, then set the flag so we don't have to
				// try both types on the next search.
				if (data != null)
				{

					if (LOG.isFineTraceEnabled())
					{
						LOG.trace("Found " + data.length + " " + attrName, TraceLevel.FINE);

						if (LOG.isFinerTraceEnabled())
						{
							// This call is just for debugging purposes
							this.saveValuesToFiles(data, attrName, dn);
						}
					}

					// binaryAttributes changes only when pass 1 succeeds, that is when the
					// remembered form was wrong. Later calls then try the right form first.
					if (pass == 1)
					{
						if (binary)
						{
							binaryAttributes.addElement(attrName);
						}
						else
						{
							binaryAttributes.removeElement(attrName);
						}
					}

					return data;

				}

			} // Catch blocks of outer method

			catch (NamingException n)
			{
				savedException = n;
			}

			LOG.trace("Failed to find \"" + attrBinaryVar + "\" at \"" + dn + "\".");

			// A bit redundant...
			if (savedException instanceof TimeLimitExceededException || savedException instanceof CommunicationException)
			{
				break;
			}

		} // Close outer loop

		// Record the miss in the miss-cache
		if (!(savedException instanceof CommunicationException || savedException instanceof ServiceUnavailableException || savedException instanceof TimeLimitExceededException))
		{
			addToMissCache(dn, attrName);
		}

		if (lookupFailed)
		{
			LOG.trace("JNDIDirectory.getAttr() throwing exception", savedException);
			throw savedException;
		}
		else
		{
			return null;
		}
	}

	/**
	 * 
	 * Gets the CRLs at the provided DN.
	 * <p>
	 * authority == true ? authority revocation lists : certificate revocation lists
	 * 
	 * @param dn
	 * @param authority
	 * @return X509CRL[]
	 * 
	 * @exception java.security.cert.CRLException
	 * @exception javax.naming.NamingException
	 */
	public X509CRL[] getCRLs(String dn, boolean authority) throws NamingException, CRLException
	{

		if (null == dn)
		{
			return null;
		}
		String attrName = authority ? "authorityRevocationList" : "certificateRevocationList";

		byte[][] crlEncodings = this.getAttr(dn, attrName);
		if (null == crlEncodings)
		{
			return null;
		}
		X509CRL[] crls = new X509CRL[crlEncodings.length];

		for (int i = 0; i < crlEncodings.length; i++)
		{
			// A malformed encoding throws CRLException for the whole call, not just for that
			// entry.
			crls[i] = new X509CRL(crlEncodings[i]);
		}

		return crls;
	}

	// Dummy methods
	public void setClientCredentials(X509Certificate clientCert, X509Certificate trusted, PrivateKey pk)

	{

		// Client certificate and key are ignored here; SSL setup comes from LDAPSConfig.
		return;

	}

	// Get the values of a binary attribute
	private byte[][] getAttributeValues(Attributes attrs, String attribute) throws NamingException
	{

		Vector binaryValues = new Vector();

		if (attrs == null)
		{
			return null;
		}

		NamingEnumeration attr_enum = attrs.getAll();

		while (attr_enum.hasMoreElements())
		{
			Attribute attr = (Attribute) attr_enum.next();

			// The ID returned by 'attr.getID()' may differ in case from the requested attribute name,
			// hence the case-insensitive comparison ('equalsIgnoreCase', not 'equals').
			if (attr.getID().equalsIgnoreCase(attribute))
			{
				// Go through all attribute values
				NamingEnumeration value_enum = attr.getAll();
				while (value_enum.hasMoreElements())
				{

					Object value = value_enum.nextElement();

					if (value instanceof byte[])
					{
						Object decoded = null;
						byte[] b = null;
						try
						{

							// Byte values are DER-decoded. An OCTET STRING is unwrapped to its
							// contents, while text starting with "{ASN}" goes through
							// decodeAsnHex. Any other value, and any value that fails to decode,
							// is kept as raw bytes.
							decoded = DerCoder.decode((byte[]) value);

							if (((ASN1Object) decoded).isA(ASN.OCTET_STRING))
							{
								b = (byte[]) ((OCTET_STRING) decoded).getWholeValue();
								binaryValues.addElement(b);
							}
							else
							{

								String valueAsASCII = Util.toASCIIString((byte[]) value);

								if (valueAsASCII.startsWith(ASN_PREFIX))
								{
									binaryValues.addElement(decodeAsnHex(valueAsASCII));
								}
								else
								{
									binaryValues.addElement((byte[]) value);
								}
							}
						}
						catch (Exception e)
						{
							binaryValues.addElement((byte[]) value);
						}
					}
					else if (value instanceof String)
					{

						// String values are returned as their ASCII bytes; values of any other
						// type are dropped.
						binaryValues.addElement(Util.toASCIIBytes((String) value));

					}
					else
					{
						// Do nothing, for there are no means to convert given value to byte[].
					}

				} // NamingEnumeration
			} // attr.getID().equalsIgnoreCase(attribute)

		} // Attributes

		if (binaryValues.size() == 0)
		{
			return null;
		}
		else
		{
			byte[][] binaryvalues = new byte[binaryValues.size()][];
			for (int i = 0; i < binaryValues.size(); i++)
			{
				binaryvalues[i] = (byte[]) binaryValues.elementAt(i);
			}
			return binaryvalues;
		}
	}

	private static byte[] decodeAsnHex(String str)
	{
		ByteArray array = new ByteArray();
		// Only the text after the "{ASN}" prefix is handed to the hex parser.
		array.fromHexString(str.substring(ASN_PREFIX.length()));
		return array.getArray();
	}

	private void addBinaryAttributes(String ldapVersion)
	{
		// Only the first call has any effect. A v2 first connect sets the flag with no defaults,
		// so a later v3 connect adds none.
		if (attributeDefaultsSet)
		{
			return;
		}

		if (ldapVersion.equals(LDAP_VERSION_3))
		{
			binaryAttributes.addElement("userCertificate");
			binaryAttributes.addElement("crossCertificatePair");
			binaryAttributes.addElement("caCertificate");
			// Both spellings are listed because Vector.contains compares names case-sensitively.
			binaryAttributes.addElement("cACertificate");
			binaryAttributes.addElement("certificateRevocationList");
			binaryAttributes.addElement("authorityRevocationList");
			// Roaming attributes are looked up as binary straight away
			binaryAttributes.addElement("entrustRoamFileEncInfo");
			binaryAttributes.addElement("entrustRoamingProfile");
		}

		attributeDefaultsSet = true;
	}

	private JNDIDirectory followReferral(ServerAddress rt_location, Map ldapCtxEnv) throws NamingException
	{

		String userName = null;
		String password = null; // Will hold cleartext
		String authMethod = null;
		JNDIDirectory rt_jndi = null;

		if (rt_location != null)
		{
			// Get a pre-configured JNDIDirectory t follow to
			String trimmed = rt_location.getURL();

			if (trimmed != null)
			{
				rt_jndi = (JNDIDirectory) this.referredDirectories.get(trimmed);
			}

			if (rt_jndi == null)
			{
				LOG.trace("A pre-configured referral Directory was not found; creating one internally", TraceLevel.FINE);

				// A directory created here has no authentication and no connection yet. The
				// credential lookup below therefore finds nothing, and the referral is followed
				// without this directory's principal.
				rt_jndi = new JNDIDirectory(trimmed);
				rt_jndi.setConnectionTimeout(this.getConnectionTimeout());
				rt_jndi.setSearchTimeout(this.getSearchTimeout());

				rt_jndi.getLDAPSConfig().setAllowLDAPSReferrals(this.sslConfig.getAllowLDAPSReferrals());
				// Add the trust certificates
				rt_jndi.getLDAPSConfig().addTrustCerts(this.sslConfig.getTrustCerts());
				try
				{
					rt_jndi.getLDAPSConfig().setSSLSocketFactory(this.sslConfig.getSSLSocketFactory());
				}
				catch (ClassNotFoundException cnfe)
				{

					LOG.trace("Default EntrustSSLSocketFactory will be used ");
				}
				// Past MAX_REFERRED_DIRECTORIES entries, a new referral directory is used for this
				// call only and is not cached.
				if (referredDirectories.size() < MAX_REFERRED_DIRECTORIES)
				{
					referredDirectories.put(trimmed, rt_jndi);
				}
			}
			else
			{
				LOG.trace("A referral Directory was found and will be used", TraceLevel.FINE);
			}

			// Credentials come from the referred directory's live connection, not from this
			// directory.
			if (rt_jndi != null && rt_jndi.context != null)
			{
				Hashtable arbitrEnv = rt_jndi.context.getEnvironment();

				userName = (String) arbitrEnv.get(Context.SECURITY_PRINCIPAL);
				password = (String) arbitrEnv.get(Context.SECURITY_CREDENTIALS);
				authMethod = (String) arbitrEnv.get(Context.SECURITY_AUTHENTICATION);

			}

			// // Propagate SSL configurations ////
			if (rt_jndi.sslConfig.getSSLEnabled() && rt_jndi.sslConfig.getAllowLDAPSReferrals())
			{
				// add parameters from rt_jndi's config
				SocketFactoryEnvironment rt_sfEnv = new SocketFactoryEnvironment(rt_jndi.sslConfig.getSSLSocketFactory());
				Map env4refJNDIDir = rt_sfEnv.getEnvironment();
				// The referred server gets an SSL socket factory only when its directory has SSL
				// enabled and allows LDAPS referrals. In every other case the factory is stripped
				// from the environment.
				ldapCtxEnv.putAll(env4refJNDIDir);
			}
			else
			{
				// remove SSLSocketFactory
				SocketFactoryEnvironment rt_sfEnv = new SocketFactoryEnvironment(rt_jndi.sslConfig.getSSLSocketFactory());
				rt_sfEnv.removeFactory(ldapCtxEnv);

			}

			// Empty or absent values are removed, not left in place. Otherwise the referral would
			// carry this directory's own credentials to the referred server.
			if (userName != null && userName.length() != 0)
			{
				ldapCtxEnv.put(Context.SECURITY_PRINCIPAL, userName);
			}
			else
			{
				ldapCtxEnv.remove(Context.SECURITY_PRINCIPAL);
			}

			if (password != null && password.length() != 0)
			{
				ldapCtxEnv.put(Context.SECURITY_CREDENTIALS, password);
			}
			else
			{
				ldapCtxEnv.remove(Context.SECURITY_CREDENTIALS);
			}

			if (authMethod != null && authMethod.length() != 0)
			{
				ldapCtxEnv.put(Context.SECURITY_AUTHENTICATION, authMethod);
			}
			else
			{
				ldapCtxEnv.remove(Context.SECURITY_AUTHENTICATION);
			}

			return rt_jndi;
		}
		else
		{
			LOG.trace("Cannot create referral directory because invalid URL was found in referral", TraceLevel.FINE);
			return null;
		}
	}

	private synchronized ServerAddress parseReferral(String referral)
	{

		referral = referral.trim();

		return buildReferralTarget(referral);
	}

	private synchronized ServerAddress buildReferralTarget(String referral)
	{

		Object comSunJndiLdapLdapUrl = null;

		try
		{
			comSunJndiLdapLdapUrl = new LdapURL(referral);
		}
		catch (Exception nex)
		{
			LOG.trace("Cannot construct a 'com.sun.jndi.ldap.LdapURL' from: \"" + referral + "\"", nex, TraceLevel.FINE);
			return null;
		}

		int port = ((LdapURL) comSunJndiLdapLdapUrl).getPort();
		String host = ((LdapURL) comSunJndiLdapLdapUrl).getHost();
		String scheme = ((LdapURL) comSunJndiLdapLdapUrl).getScheme();

		// The host is replaced by its IP address text. An unresolvable host yields null, and the
		// referral is not followed.
		host = JNDIDirectory.resolveHostAddress(host);

		if (host == null)
		{
			// The referral host could not be resolved
			LOG.trace("No host was found to follow the referral to \"" + comSunJndiLdapLdapUrl + "\"", TraceLevel.FINE);
			return null;
		}

		if (scheme != null && (scheme.equalsIgnoreCase("ldaps")))
		{
			// A referral URL without a port gets port 636 for ldaps and 389 for ldap.
			return new ServerAddress(this, host, (port == -1 ? 636 : port), scheme);
		}

		if (scheme != null && (scheme.equalsIgnoreCase("ldap")))
		{
			return new ServerAddress(this, host, (port == -1 ? 389 : port), scheme);
		}

		// Schemes other than ldap or ldaps cannot be followed.
		return null; // Not valid ldap scheme
	}

	/**
	 * <p>
	 * Converts the given String (which may be a DNS name) to an IP address (string), if possible.
	 */
	private static synchronized String resolveHostAddress(String ipOrHostname)
	{
		try
		{
			InetAddress inetAddr = InetAddress.getByName(ipOrHostname);
			// Resolve hostname to its IP address
			return inetAddr.getHostAddress();

		}
		catch (UnknownHostException unk)
		{
			return null;
		}
	}

	/**
	 * Used only for debugging purposes.
	 */
	private void saveValuesToFiles(byte[][] binaryValues, String attributeName, String identifier)
	{

		try
		{
			String fileExt = null;
			if (attributeName.equalsIgnoreCase("certificateRevocationList") || attributeName.equalsIgnoreCase("authorityRevocationList"))
			{
				fileExt = ".crl";
			}
			else if (attributeName.equalsIgnoreCase("userCertificate") || attributeName.equalsIgnoreCase("caCertificate"))
			{
				fileExt = ".cer";
			}
			else
			{
				fileExt = ".ber";
			}

			for (int i = 0; i < binaryValues.length; i++)
			{
				// Example: two values of "userCertificate" at "cn=a" are written as
				// "userCertificate_cn=a_[0].cer" and "userCertificate_cn=a_[1].cer". Write errors
				// are ignored.
				String fileName = attributeName + "_" + identifier + (binaryValues.length > 1 ? "_[" + i + "]" : "") + fileExt;
				FileOutputStream fos = new FileOutputStream(fileName);
				try
				{
					fos.write(binaryValues[i]);
				}
				finally
				{
					fos.close();
				}
			}

		}
		catch (Throwable ignore)
		{

		}

	}

	// Just checks if the no-match timeout has not been expired yet
	private boolean isNotMissCached(String dn, String attrType)
	{
		// Keys are "dn::attribute" and compare case-sensitively, so DNs differing only in case are
		// cached separately.
		String dnAttrType = dn + "::" + attrType;
		if (missCache != null)
		{
			// Check if there is time-out for this DN::attType-association
			Long lastFind = (Long) missCache.get(dnAttrType);
			if (lastFind != null)
			{
				// Example: with a miss stored at time 1000 and the default 60000 ms, a check at
				// 61000 is still a miss (60000 <= 60000). At 61001 the entry has expired and is
				// removed.
				if (System.currentTimeMillis() - lastFind.longValue() <= missCacheTimeout)
				{
					return false;
				}
				else
				{
					missCache.remove(dnAttrType);
				}
			}
		}
		return true;
	}

	// NOT synchronized (because the caller method is)
	private void addToMissCache(String dn, String attrType)
	{
		String dnAttrType = dn + "::" + attrType;
		if (missCache != null)
		{
			missCache.put(dnAttrType, new Long(System.currentTimeMillis()));
		}
	}

	private DirContext newContextInstance() throws NamingException
	{

		DirContext retval = null;

		if (context instanceof LdapContext)
		{
			try
			{
				LdapContext lctx = (LdapContext) context;
				// The new instance carries the same request controls, so each operation can be
				// closed without closing the cached context.
				LdapContext lctx_reuse = lctx.newInstance(lctx.getRequestControls());

				retval = (DirContext) lctx_reuse;
			}
			catch (ClassCastException cce)
			{
				// Any DirContext, or an LdapContext whose new instance is not usable as one, falls
				// back to a lookup of the empty name.
				retval = (DirContext) context.lookup("");
			}
		}
		else
		{
			retval = (DirContext) context.lookup("");
		}

		return retval;
	}

}
