package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.InitialLdapContext;

/**
 * <p>Title: DirectoryConnector.java</p> 
 * <p>Description: Establishes a connect (initial context) to an LDAP server.</p>
 **/
public class DirectoryConnector extends Thread
{
	//tracelog
	static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.DirectoryConnector", "DirectoryConnector");
	
	/** The max number of attempts to connect **/
	private static final int MAX_ATTEMPTS = 2;
	
	/** referral policy **/
	private static final String REFERRAL_POLICY = "throw";
	
	/** context is intially null, and set after run executes **/
	private InitialDirContext context = null;
	
	/** if context creation fails then failed is true **/
	private boolean failed = false;
	
	/** Holds the exception raised by the last failed attempt to create the context **/
	private NamingException lastException = null;
	
	/** the LDAP Server URL **/
	private String  url = null;
	
	/** the LDAP Protocol Version **/
	private String ldapVersion = "3";
	
	/** The environment to use when creating the initial directory context **/
	private Hashtable environment = null;
	
	/** the Authentication Mechanism **/
	private String authMechanism = null;
	
	/** The principal **/
	private String principal = null;
	
	/** Credentials for the connection **/
	private SecureStringBuffer credentials = null;
	
	/** Ldap settings -- this is null by default **/
	private LdapSettings settings = null;
	
	/** The connection timeout for ldap server, only applied when greater than zero */
	private int connectTimeout;
	
	
	//==================
	//
	// Binary Attributes
	//
	//==================
	private static final String certificateAttributeNames = "entrustPolicyCertificate attributeCertificate entrustRoamFileEncInfo " +
													 "entrustRoamingEOP entrustRoamingPAB entrustRoamingProfile entrustRoamingPRV " +
													 "entrustRoamingRecipList entrustRoamingSLA entrustRoamingCAPAB ccMailAttributes " + 
													 "msMailAttributes qmMailAttributes"; 
	private static final String revocationAttributeNames = "supportedAlgorithms deltaRevocationList";	
	private static final String userAttributeNames = "changes userSMIMECertificate userPKCS12";
	
	//contains all the above binary attributes
	private static final String binaryAttributeNames = 
	                                                  certificateAttributeNames + " "
	                                                  + revocationAttributeNames + " "
	                                                  + userAttributeNames;
	
	/**
	 * Constructor for DirectoryConnector object.
	 * 
	 * @param url                the LDAP server URL
	 * @param environment        the Environment to initial the InitialDirContext
	 * @param authMechanism      the Authentication Mechanism
	 * @param principal          the username to authenticate with the LDAP server
	 * @param credentials        the password to authenticate with the LDAP server
	 * @param ldapVersion        the LDAP Protocol Version
	 * @param settings           the LDAP settings to use, may be null.
	 * @param connectTimeout     the connect timeout
	 */
	DirectoryConnector(String url, Hashtable environment,
					   String authMechanism, String principal,
					   SecureStringBuffer credentials, String ldapVersion,
					   LdapSettings settings, int connectTimeout)
	{
		this.url=url;
		this.environment=environment;
		this.authMechanism=authMechanism;
		this.principal=principal;
		this.credentials=credentials;
		// A null version keeps the default "3", so run always has a version to test and switch
		// between.
		if(ldapVersion!=null)
		{
			this.ldapVersion=ldapVersion;
		}
		this.settings = settings;
		
		this.connectTimeout = connectTimeout;
	}
	
	
	/**
	 * Creates the directory context, retrying once with the other LDAP
	 * protocol version if the first attempt fails.
	 */
	public void run()
	{
		Hashtable useEnv=null;
		// A caller-supplied environment is used as is: none of the entries below, including the
		// protocol version, are added to it.
		if(environment==null)
		{
			useEnv=new Hashtable(5, 0.75f);

		    useEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		    useEnv.put(Context.PROVIDER_URL, url);
		    
		    //Set the connection timeout
		    if(connectTimeout > 0)
		    	useEnv.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connectTimeout));

		    // The LDAP provider returns values of these space-separated attributes as byte arrays
		    // instead of strings.
		    useEnv.put("java.naming.ldap.attributes.binary", binaryAttributeNames);
	    	if(principal!=null)
	    	{
			  // When principal is set, credentials must be non-null, because toString is called on
			  // it below.
			  useEnv.put(Context.SECURITY_AUTHENTICATION, authMechanism);
			  useEnv.put(Context.SECURITY_PRINCIPAL, principal);
			  useEnv.put(Context.SECURITY_CREDENTIALS, credentials.toString());
		    }
	    	// With the "throw" policy, a referral raises a ReferralException instead of being
	    	// followed.
	    	useEnv.put(Context.REFERRAL, REFERRAL_POLICY);
	    	
	    	// Entries from settings are added last, so they override any value set above.
	    	if(settings!=null)
	    		useEnv.putAll(settings.getEnvironment());
	    	
		}
		else
		{
			useEnv=environment;
		}
		
		for(int l = 0; l < MAX_ATTEMPTS; l++)
		{
			
			// The version is written only into the environment built here, and on a retry it
			// replaces the value from the previous attempt.
			if(useEnv!=environment)
				useEnv.put("java.naming.ldap.version", ldapVersion);
			
			if (traceLog.isFinestTraceEnabled())
				traceLog.trace("Attempting connection: " + url + " by LDAP V" + ldapVersion, TraceLevel.FINEST);
			
			//Set the exception flags to startup mode
			failed = false;
			// Both flags are reset on each attempt, so a success on the second attempt reports no
			// failure.
			lastException=null;
			try
			{
				// Version "3" uses InitialLdapContext, which supports LDAPv3 controls; any other
				// version uses a plain InitialDirContext.
				if(ldapVersion.equals("3"))
					context = new InitialLdapContext(useEnv, null);
	        	else
	        		context=new InitialDirContext(useEnv);
				break;
			}
			catch (NamingException e)
			{
				failed=true;
				lastException=e;
				// This switches to the other version for the next attempt. For example, "3" fails
				// and becomes "2"; if "2" also fails it becomes "3" again, so after two failures
				// getLdapVersion returns the starting version.
				ldapVersion=ldapVersion.equals("2")?"3":"2";	
			}
			
		}
	}
	
	
	/**
	 * gets the InitialDirContext if successfully created
	 * @return InitialDirContext 
	 *
	 */
	public InitialDirContext getInitialDirContext()
	{
		// This is null until an attempt succeeds and stays null if both attempts fail.
		return context;
	}
	
	/**
	 * Returns the LDAP protocol version
	 * @return String 
	 *
	 */
	public String getLdapVersion()
	{
		return ldapVersion;
	}
	
	/**
	 * Signals that an exception occured while trying to connect
	 * with the Directory
	 * @return boolean  
	 *
	 */
	public boolean exceptionOccured()
	{
		return failed;
	}
	
	/**
	 * gets the exception message, may be null
	 * @return String 
	 *
	 */
	public String getExceptionMessage()
	{
		// lastException is set whenever failed is true, so the message is read from a non-null
		// exception.
		return failed ? lastException.getMessage() : null;
	}
	
	/**
	 * Returns the exception, may be null
	 * @return NamingException 
	 *
	 */
	public NamingException getException()
	{
		return lastException;
	}
}
