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
 * Establishes a connection to an LDAP directory in a separate thread
 */
public class DirectoryConnector extends Thread
{

  static TraceLog log = TraceLogFactory.getInstance()
      .getTraceLogInstance(DirectoryConnector.class.getName(), "DirectoryConnector");

  /**
   * One attempt per LDAP version: the configured version first, then the other one.
   */
  private static final int MAX_ATTEMPTS = 2;
  private static final String REFERRAL = "throw";

  private InitialDirContext context = null;
  /**
   * Slot i holds the failure of attempt i. It is reset on success so an earlier failure is not
   * reported once connected.
   */
  private NamingException[] errors = new NamingException[MAX_ATTEMPTS];
  private String url = null;
  /**
   * Kept at 3 when the constructor receives a null version.
   */
  private String ldapVersion = "3";
  private Hashtable environment;
  private String authMechanism = null;
  private String principal = null;
  private SecureStringBuffer credentials = null;
  private AuthenticationType authentication = null;

  private int connectTimeout;
  private int readTimeout;

  DirectoryConnector(String url, Hashtable env,
      String authMechanism, String principal, SecureStringBuffer credentials,
      String ldapVersion, AuthenticationType authentication, int connect, int read)
  {
    this.url = url;
    environment = env;
    this.authMechanism = authMechanism;
    this.principal = principal;
    this.credentials = credentials;
    if (ldapVersion != null)
    {
      this.ldapVersion = ldapVersion;
    }
    this.authentication = authentication;

    // set the timeout values
    connectTimeout = connect;
    readTimeout = read;
  }

  private static final String certBinaryAttributes =
      "entrustPolicyCertificate " +
          "attributeCertificate " +
          "entrustRoamFileEncInfo " +
          "entrustRoamingEOP " +
          "entrustRoamingPAB " +
          "entrustRoamingProfile " +
          "entrustRoamingPRV " +
          "entrustRoamingRecipList " +
          "entrustRoamingSLA " +
          "entrustRoamingCAPAB " +
          "ccMailAttributes " +
          "msMailAttributes " +
          "qmMailAttributes";

  private static final String crlBinaryAttributes =
      "supportedAlgorithms " +
          "deltaRevocationList";

  private static final String smimeBinaryAttributes =
      "changes " +
          "userSMIMECertificate " +
          "userPKCS12";

  private static final String allBinaryAttributes =
      certBinaryAttributes + " " +
          crlBinaryAttributes + " " +
          smimeBinaryAttributes;

  @Override
  public void run()
  {
    int loopCount;
    Hashtable env;

    // A caller-supplied environment is used as given: no version, timeouts, binary attributes or
    // credentials are added to it.
    if (environment == null)
    {
      env = new Hashtable(5, 0.75f);
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, url);

      // Only set the read and connect timeouts if they need to be set.
      if (connectTimeout > 0)
      {
        // JNDI reads these as millisecond strings. A value of 0 or less leaves the provider's own
        // default in place.
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connectTimeout));
      }

      if (readTimeout > 0)
      {
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(readTimeout));
      }

      // The attributes listed here come back as byte[] instead of String, so certificate and CRL
      // data is not decoded as text.
      env.put("java.naming.ldap.attributes.binary", allBinaryAttributes);

      if (principal != null)
      {
        env.put(Context.SECURITY_AUTHENTICATION, authMechanism);
        env.put(Context.SECURITY_PRINCIPAL, principal);
        // Credentials must be non-null whenever a principal is given, or this throws
        // NullPointerException.
        env.put(Context.SECURITY_CREDENTIALS, credentials.toString());
      }
      // "throw" makes referrals raise ReferralException instead of being followed.
      env.put(Context.REFERRAL, REFERRAL);

      if (authentication != null)
      {
        // Entries from the authentication type go in last and override any key set above, such as
        // the authentication mechanism.
        env.putAll(authentication.getEnvironment());
      }
    }
    else
    {
      env = environment;
    }

    // Loops and tries different ldapVersions, if needed
    for (loopCount = 0; loopCount < MAX_ATTEMPTS; loopCount++)
    {
      // The version is written on every pass, so the second attempt uses the swapped value.
      if (env != environment)
      {
        env.put("java.naming.ldap.version", ldapVersion);
      }

      //Issues a trace statement describing the environment settings, without the credentials.
      Hashtable tracedEnv = (Hashtable) env.clone();
      tracedEnv.remove(Context.SECURITY_CREDENTIALS);
      log.trace("Environment settings: \n" + tracedEnv.toString());

      //Issues a trace statement with the socket factory
      String fact = (String) env.get("java.naming.ldap.factory.socket");
      log.trace("Socket factory: " + env.get("java.naming.ldap.factory.socket"));

      // trace how the connection will be attempted
      if (log.isFinestTraceEnabled())
      {
        if (fact != null && fact.length() >= 1)
        {
          if (fact.contains("SMProxy"))
          {
            // issue a trace stating that the proxy method will be used
            log.trace("Attempting connection via SMProxy by LDAP V" +
                ldapVersion + " using " + fact, TraceLevel.FINEST);
          }
          else
          {
            // issue a trace stating the socket factory that will be used
            log.trace("Attempting connection: " + url +
                " by LDAP V" + ldapVersion + " using " + fact, TraceLevel.FINEST);
          }
        }//if
        else
        {
          // check to see if a valid authentication was used
          String auth = (String) env.get(Context.SECURITY_AUTHENTICATION);
          if ((null == auth) || (auth.equals("none")) || (auth.equals("simple")))
          {
            // do nothing, authentication OK
          }//if
          else
          {
            log.trace("Invalid socket factory: " + fact, TraceLevel.FINEST);
          }//else
        } //else
      }// if trace enabled

      try
      {
        // Only the exact string "3" gets an LdapContext, with no request controls. Any other value
        // uses a plain InitialDirContext.
        if (ldapVersion.equals("3"))
        {
          context = new InitialLdapContext(env, null);
        }
        else
        {
          context = new InitialDirContext(env);
        }
        errors = new NamingException[MAX_ATTEMPTS];
        // success!!!
        break;
      }
      catch (NamingException e)
      {
        log.trace("Attempt " + loopCount + " failed", e);
        errors[loopCount] = e;

        // Any value other than "2" becomes "2". Starting at "3", two failures go "3" -> "2" ->
        // "3", so after both fail getLdapVersion returns the starting value. After a success it
        // returns the version that connected.
        ldapVersion = ldapVersion.equals("2") ? "3" : "2"; // Swap LDAP versions
      }
    }
  }

  /**
   * Returns the initial context which was established by {@link
   * javax.naming.directory.InitialDirContext#InitialDirContext} during the
   * creation of this connector.
   *
   * @return The directory context instance created for communicating with the
   * server. Returns null when no successful connection has been established.
   */
  public InitialDirContext getInitialDirContext()
  {
    // Meaningful only after run() has completed. It is null if both attempts failed.
    return context;
  }

  /**
   * Returns the LDAP version which was used for communication with the
   * directory server. The value can be 2 or 3.
   *
   * @return The version of LDAP protocol which was used for the directory
   * server communication.
   */
  public String getLdapVersion()
  {
    return ldapVersion;
  }

  /**
   * Determines if an exception occured during the initialization of an {@link
   * InitialDirContext} within this class.
   *
   * @return true if an exception occured during the initialization of an
   * {@link com.sun.jndi.ldap.LdapCtx}, otherwise false.
   */
  public boolean exceptionOccured()
  {
    return null != getException() ? true : false;
  }

  /**
   * Returns the brief description string for all exceptions which were
   * thrown during the initialization of an {@link com.sun.jndi.ldap.LdapCtx}
   * within this class.
   *
   * @return The exception message, which gives information about exceptions
   * that occured during the initialization of an {@link
   * com.sun.jndi.ldap.LdapCtx} instance, and which have to be tolerated,
   * means exceptions that have to be caught explicitly within this class.
   * Returns null when no exception occured during the initialization of an
   * {@link com.sun.jndi.ldap.LdapCtx} instance.
   */
  public String getExceptionMessage()
  {
    NamingException nEx = getException();
    return null != nEx ? nEx.getMessage() : null;
  }

  /**
   * Returns the exception description string for all exceptions which were
   * thrown during the initialization of an {@link com.sun.jndi.ldap.LdapCtx}
   * within this class.
   *
   * @return The exception message, which gives information about exceptions
   * that occured during the initialization of an {@link
   * com.sun.jndi.ldap.LdapCtx} instance, and which have to be tolerated,
   * means exceptions that have to be caught explicitly within this class.
   * Returns null when no exception occured during the initialization of an
   * {@link com.sun.jndi.ldap.LdapCtx} instance.
   */
  public NamingException getException()
  {

    int counter = 0;
    // The failures are attached as suppressed exceptions, so this message never carries their
    // text.
    NamingException namingExcep = new NamingException("LDAP connection failed.");

    for (int i = 0; i < MAX_ATTEMPTS; i++)
    {
      if (null != errors[i])
      {
        namingExcep.addSuppressed(errors[i]);
        counter++;
      }//if
    }//for

    // Null when no attempt recorded a failure, including before run() and after a success.
    return (0 == counter) ? null : namingExcep;
  }

}//class ends
