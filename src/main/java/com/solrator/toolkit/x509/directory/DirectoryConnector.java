package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.InitialLdapContext;

/**
 * This class handles connecting to a directory.
 */
public class DirectoryConnector extends Thread
{
    /**
     * The connection is made in run() on this thread. The getters report its outcome only after
     * run() has finished.
     */
    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.DirectoryConnector", "DirectoryConnector");

    /**
     * One attempt per LDAP version: the first uses the requested version and the second uses the
     * other one.
     */
    private static final int MAX_ATTEMPTS = 2;
    /**
     * With "throw", JNDI raises ReferralException on a referral instead of following it.
     */
    private static final String REFERRAL_POLICY = "throw";

    private InitialDirContext context = null;
    private boolean failed = false;
    private NamingException exception = null;
    private String url = null;
    private String ldapVersion = "3";
    private Hashtable environment = null;
    private String authentication = null;
    private String principal = null;
    private SecureStringBuffer credentials = null;
    private ConnectionEnvironment options = null;

    private int connectTimeout;

    // The list of attributes to be returned as "binary options".

    private static final String CERTIFICATE_ATTRIBUTE_NAMES = "entrustPolicyCertificate attributeCertificate entrustRoamFileEncInfo entrustRoamingEOP entrustRoamingPAB entrustRoamingProfile entrustRoamingPRV entrustRoamingRecipList entrustRoamingSLA entrustRoamingCAPAB ccMailAttributes msMailAttributes qmMailAttributes";
    private static final String CERTIFICATE_LIST_ATTRIBUTE_NAMES = "supportedAlgorithms deltaRevocationList";
    private static final String OTHER_BINARY_ATTRIBUTE_NAMES = "changes userSMIMECertificate userPKCS12";
    /**
     * JNDI returns the attributes in this space-separated list as byte[]. Any attribute not named
     * here comes back as a decoded String.
     */
    private static final String BINARY_ATTRIBUTE_NAMES = CERTIFICATE_ATTRIBUTE_NAMES + " " + CERTIFICATE_LIST_ATTRIBUTE_NAMES + " " + OTHER_BINARY_ATTRIBUTE_NAMES;

    // Create a connection to the directory.

    /**
     * Create a new directory connector object.
     *
     * @param url the URL of the directory to connect to
     * @param environment The environment parameters which will allow the user to connect.
     * @param authentication the authentication mechanism
     * @param principal the name to bind to the dir
     * @param credentials the password for the principal
     * @param ldapVersion the LDAP version
     */
    DirectoryConnector(String url, Hashtable environment, String authentication, String principal, SecureStringBuffer credentials, String ldapVersion, ConnectionEnvironment options, int connectTimeout)
    {
        this.url             = url;
        this.environment     = environment;
        this.authentication  = authentication;
        this.principal       = principal;
        this.credentials     = credentials;
        if (ldapVersion != null)
        {
            this.ldapVersion = ldapVersion;
        }
        this.options = options;
        this.connectTimeout = connectTimeout;
    }

    public void run(){
        //Check the connection parameters. If environment object is not supplied then set the parameters
        //Otherwise use the parameters indicated in the environment parameter
        Hashtable env;
        // A caller-supplied environment is used exactly as given. No defaults, extra options or
        // version are added to it.
        if (environment == null)
        {
            env = new Hashtable(5, 0.75f);

            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, url);
            if (connectTimeout > 0){
                // The value is in milliseconds. Zero or a negative value leaves the provider's
                // default timeout.
                env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connectTimeout));
            }
            env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTE_NAMES );
            // Credentials are added only together with a principal, and must then be non-null.
            if (principal != null)
            {
                env.put(Context.SECURITY_AUTHENTICATION, authentication);
                env.put(Context.SECURITY_PRINCIPAL, principal);
                env.put(Context.SECURITY_CREDENTIALS, credentials.toString());
            }
            env.put(Context.REFERRAL,REFERRAL_POLICY);
            if ( options != null ){
                Map extraOptions = options.getEnvironment();
                // Applied last, so an extra option overrides any default set above.
                env.putAll(extraOptions);
            }
        }else{
            env = environment;

        }
        // authentication and connection
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++)
        {
            // This is an identity check. The version key is written only into the table built
            // here, so it follows each version switch and never touches the caller's table.
            if (env != environment){

                env.put("java.naming.ldap.version", ldapVersion);
            }
                if( traceLog.isFinestTraceEnabled() )
                    traceLog.trace("Attempting connection: " + url + " by LDAP V" + ldapVersion, TraceLevel.FINEST);

                // Reset the connection variables.
                failed = false;
                // Reset on every attempt so that failed and exception describe only the last
                // attempt.
                exception = null;

                try
                {
                    // Any value other than "3" gets a plain InitialDirContext. After a failure,
                    // "2" becomes "3" and anything else becomes "2". Starting at "3", two failures
                    // leave ldapVersion at "3" again.
                    if (ldapVersion.equals("3"))
                    {
                        context = new InitialLdapContext(env, null); // 2nd parm is always null
                    }
                    else
                    {
                        context = new InitialDirContext(env);
                    }

                    // On success ldapVersion keeps the version that connected, and getLdapVersion
                    // reports it.
                    break;
                }
                catch (NamingException e)
                {
                    failed = true;
                    exception = e;
                    // Switch the LDAP version for the next attempt.
                    ldapVersion = ldapVersion.equals("2") ? "3" : "2";
                }

        }
    }

    /**
     * Gets the InitialDirContext object.
     * @return the InitialDirContext object
     */
    public InitialDirContext getInitialDirContext()
    {
        return context;
    }

    /**
     * Gets ldapVersion.
     * @return a String representing the LDAP version
     */
    public String getLdapVersion()
    {
        return ldapVersion;
    }

    /**
     * Determines if an exception occurred during the directory connection.
     *
     * @return whether or not an exception occured
     */
    public boolean exceptionOccured()
    {
        return failed;
    }

    /**
     * Gets the special exception message.
     * @return the error message
     */
    public String getExceptionMessage()
    {
        // Null when the last attempt succeeded.
        return (failed ? exception.getMessage() : null);
    }

    /**
     * Gets the NamingException.
     * @return the NamingException
     */
    public NamingException getException()
    {
        return (exception);
    }
}
