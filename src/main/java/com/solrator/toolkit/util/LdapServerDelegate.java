package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;

import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.LDAPListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerRequestHandler;
import com.unboundid.ldap.protocol.AddRequestProtocolOp;
import com.unboundid.ldap.protocol.AddResponseProtocolOp;
import com.unboundid.ldap.protocol.BindRequestProtocolOp;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.CompareRequestProtocolOp;
import com.unboundid.ldap.protocol.CompareResponseProtocolOp;
import com.unboundid.ldap.protocol.DeleteRequestProtocolOp;
import com.unboundid.ldap.protocol.DeleteResponseProtocolOp;
import com.unboundid.ldap.protocol.ExtendedRequestProtocolOp;
import com.unboundid.ldap.protocol.ExtendedResponseProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.ModifyDNRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyDNResponseProtocolOp;
import com.unboundid.ldap.protocol.ModifyRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyResponseProtocolOp;
import com.unboundid.ldap.protocol.SearchRequestProtocolOp;
import com.unboundid.ldap.protocol.SearchResultDoneProtocolOp;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * The LDAP server behind {@link HttpsLdapServer}: a listener on this machine that answers
 * searches for the certificates and CRLs of an entry with what a directory reached over HTTPS
 * (the directory servlet) holds, keeping each answer for a minute.
 * <p>
 * The configuration string holds, separated by blanks, the URL of the directory servlet
 * (<code>https://host:port/path</code>, or <code>http://</code>) and the LDAP URL the server
 * listens at (<code>ldap://host:port</code>; by default <code>ldap://127.0.0.1:389</code>).
 * <p>
 * A search answers its base entry, whatever the scope and filter, with the attributes asked for
 * (all the certificate and CRL attributes when none are named); an entry that has none of them is
 * reported as not there. Other updates and operations are refused. When bind credentials are set
 * (initActiveDirectory), a client must bind with them before it may search.
 * <p>
 * The server is one per application: the state is shared by the class, as the front end calls it.
 */
final class LdapServerDelegate extends LDAPListenerRequestHandler implements Runnable
{
    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.LdapServerDelegate", "LdapServerDelegate");

    /** The attributes a search that names none is answered with. */
    private static final String[] ALL_ATTRIBUTES = {"userCertificate", "cACertificate", "crossCertificatePair",
        "certificateRevocationList", "authorityRevocationList"};

    /** How long, in milliseconds, a fetched answer is kept. */
    private static final long CACHE_TIMEOUT = 60 * 1000;

    private static String servletURL;
    private static String listenHost = "127.0.0.1";
    private static int listenPort = 389;
    private static User user;
    private static LdapDirectory directory;
    private static String bindDN;
    private static SecureStringBuffer bindPassword;
    private static LDAPListener listener;
    /** "dn|attribute" to {time fetched (Long), values (byte[][], or null)}. */
    private static final Map<String, Object[]> cache = new HashMap<String, Object[]>();

    /** Whether the client of this connection has bound with the credentials set. */
    private boolean bound;

    /**
     * Configures the server.
     *
     * @param args the configuration string (see the class description)
     * @param env the logged-in user whose trust and credentials reach the directory
     * @exception IOException the configuration string names no directory servlet or a bad URL
     * @exception UserFatalException the user is not logged in
     */
    LdapServerDelegate(String args, User env) throws IOException, UserFatalException
    {
        if (env == null || !env.isLoggedIn())
        {
            throw new UserFatalException("The HTTPS LDAP server needs a logged-in user");
        }
        configure(args);
        user = env;
    }

    private LdapServerDelegate()
    {
    }

    private static synchronized void configure(String args) throws IOException
    {
        String servlet = null;
        for (StringTokenizer st = new StringTokenizer(args == null ? "" : args); st.hasMoreTokens();)
        {
            String token = st.nextToken();
            if (LdapURL.isLdapURL(token))
            {
                try
                {
                    LdapURL url = new LdapURL(token);
                    listenHost = url.getHost() == null ? listenHost : url.getHost();
                    listenPort = url.getPort();
                }
                catch (Exception e)
                {
                    throw new MalformedURLException("Invalid LDAP URL '" + token + "': " + e.getMessage());
                }
            }
            else
            {
                new URL(token);
                servlet = token;
            }
        }
        if (servlet == null)
        {
            throw new MalformedURLException("No directory servlet URL in '" + args + "'");
        }
        servletURL = servlet;
    }

    /**
     * Prints the configuration to the standard output.
     */
    static synchronized void printConfiguration() throws IOException
    {
        System.out.println("LDAP server:       ldap://" + listenHost + ":" + listenPort + (listener != null ? " (connected)" : ""));
        System.out.println("Directory servlet: " + servletURL);
        System.out.println("Directory:         " + (directory == null ? "made at connect" : directory.getClass().getName()));
        System.out.println("Bind DN:           " + (bindDN == null ? "none (anonymous)" : bindDN));
    }

    /**
     * Configures the server as the constructor does and sets the DN and password clients must
     * bind with. It may be called once, before the server is connected.
     */
    static synchronized void initActiveDirectory(String args, String dn, SecureStringBuffer password) throws NamingException
    {
        if (bindDN != null || listener != null)
        {
            throw new NamingException("The LDAP server is already initialized");
        }
        try
        {
            configure(args);
            new DN(dn);
        }
        catch (IOException e)
        {
            throw new NamingException(e.getMessage());
        }
        catch (LDAPException e)
        {
            throw new InvalidNameException(e.getMessage());
        }
        bindDN = dn;
        bindPassword = new SecureStringBuffer(password);
    }

    /**
     * Sets the directory certificates and CRLs are read from, instead of the HTTPS directory
     * client made at connect.
     */
    static synchronized void setDirectory(LdapDirectory dir)
    {
        directory = dir;
        synchronized (cache)
        {
            cache.clear();
        }
    }

    /**
     * Makes the directory client for the servlet (trusting the user's CA and authenticating with
     * the user's verification certificate) unless one was set, checks that it is available, and
     * prepares the listener.
     */
    static synchronized void connect() throws NamingException
    {
        if (listener != null)
        {
            return;
        }
        try
        {
            LdapDirectory dir = directory;
            if (dir == null)
            {
                URL url = new URL(servletURL);
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                if (url.getProtocol().equalsIgnoreCase("https"))
                {
                    HttpsDirectoryClient client = new HttpsDirectoryClient(servletURL, port);
                    X509Certificate ca = user.getCaCertificate();
                    client.setTrustRoots(new X509Certificate[] {ca}, user.getClientSettings());
                    client.setClientCredentials(new X509Certificate[] {user.getVerificationCertificate(), ca}, user.getSigningKey());
                    dir = client;
                }
                else
                {
                    dir = new HttpDirectoryClient(servletURL, port, false);
                }
            }
            if (!dir.isAvailable())
            {
                throw new CommunicationException("The directory at " + servletURL + " is not available");
            }
            directory = dir;
            LDAPListenerConfig config = new LDAPListenerConfig(listenPort, new LdapServerDelegate());
            config.setListenAddress(InetAddress.getByName(listenHost));
            listener = new LDAPListener(config);
        }
        catch (NamingException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            NamingException ne = new NamingException("Could not connect the LDAP server: " + e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }

    /**
     * Listens and answers until stop is called.
     */
    public void run()
    {
        LDAPListener l;
        synchronized (LdapServerDelegate.class)
        {
            l = listener;
        }
        if (l == null)
        {
            throw new IllegalStateException("The LDAP server must be connected before it is started");
        }
        try
        {
            l.startListening();
            log.trace("Listening at ldap://" + listenHost + ":" + l.getListenPort());
            l.join();
        }
        catch (IOException e)
        {
            log.trace("Could not listen at ldap://" + listenHost + ":" + listenPort, e);
        }
        catch (InterruptedException e)
        {
            l.shutDown(true);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops the server; it has to be connected again before the next start.
     */
    static synchronized void stop()
    {
        if (listener != null)
        {
            listener.shutDown(true);
            listener = null;
        }
    }

    /** The values of the attribute of the entry: kept ones, else fetched from the directory. */
    private static byte[][] fetch(String dn, String attribute) throws NamingException
    {
        String key = dn.toLowerCase() + "|" + attribute.toLowerCase();
        synchronized (cache)
        {
            Object[] kept = cache.get(key);
            if (kept != null && System.currentTimeMillis() - ((Long) kept[0]).longValue() < CACHE_TIMEOUT)
            {
                return (byte[][]) kept[1];
            }
        }
        LdapDirectory dir;
        synchronized (LdapServerDelegate.class)
        {
            dir = directory;
        }
        byte[][] values = dir.getAttr(dn, attribute);
        synchronized (cache)
        {
            cache.put(key, new Object[] {Long.valueOf(System.currentTimeMillis()), values});
        }
        return values;
    }

    //************************************************************
    //           REQUEST HANDLER (one per client connection)
    //************************************************************

    private LDAPListenerClientConnection connection;

    public LDAPListenerRequestHandler newInstance(LDAPListenerClientConnection c)
    {
        LdapServerDelegate handler = new LdapServerDelegate();
        handler.connection = c;
        return handler;
    }

    public LDAPMessage processBindRequest(int id, BindRequestProtocolOp request, List<Control> controls)
    {
        String dn;
        String password;
        synchronized (LdapServerDelegate.class)
        {
            dn = bindDN;
            password = bindPassword == null ? null : bindPassword.toString();
        }
        boolean anonymous = request.getBindDN().length() == 0;
        boolean ok;
        try
        {
            ok = request.getCredentialsType() == BindRequestProtocolOp.CRED_TYPE_SIMPLE
                && (dn == null ? true : !anonymous && new DN(dn).equals(new DN(request.getBindDN()))
                    && password.equals(request.getSimplePassword().stringValue()));
        }
        catch (LDAPException e)
        {
            ok = false;
        }
        bound = ok && !anonymous;
        int result = ok ? ResultCode.SUCCESS_INT_VALUE : ResultCode.INVALID_CREDENTIALS_INT_VALUE;
        return new LDAPMessage(id, new BindResponseProtocolOp(result, null, null, null, null));
    }

    public LDAPMessage processSearchRequest(int id, SearchRequestProtocolOp request, List<Control> controls)
    {
        String base = request.getBaseDN();
        boolean mustBind;
        synchronized (LdapServerDelegate.class)
        {
            mustBind = bindDN != null;
        }
        if (mustBind && !bound)
        {
            return done(id, ResultCode.INSUFFICIENT_ACCESS_RIGHTS_INT_VALUE, "Bind before searching");
        }
        List<String> asked = new ArrayList<String>(request.getAttributes());
        boolean all = asked.isEmpty() || asked.contains("*");
        if (all)
        {
            asked = Arrays.asList(ALL_ATTRIBUTES);
        }
        List<Attribute> found = new ArrayList<Attribute>();
        try
        {
            for (String name : asked)
            {
                // the directory finds the ";binary" form of the attribute itself
                int option = name.toLowerCase().indexOf(";binary");
                byte[][] values = fetch(base, option < 0 ? name : name.substring(0, option));
                if (values != null && values.length > 0)
                {
                    found.add(new Attribute(all ? name + ";binary" : name, values));
                }
            }
            if (found.isEmpty())
            {
                return done(id, ResultCode.NO_SUCH_OBJECT_INT_VALUE, "No certificates or CRLs at " + base);
            }
            connection.sendSearchResultEntry(id, new Entry(base, found));
            return done(id, ResultCode.SUCCESS_INT_VALUE, null);
        }
        catch (NameNotFoundException e)
        {
            return done(id, ResultCode.NO_SUCH_OBJECT_INT_VALUE, e.getMessage());
        }
        catch (InvalidNameException e)
        {
            return done(id, ResultCode.INVALID_DN_SYNTAX_INT_VALUE, e.getMessage());
        }
        catch (NamingException e)
        {
            log.trace("Directory search failed", e);
            return done(id, ResultCode.UNAVAILABLE_INT_VALUE, e.getMessage());
        }
        catch (LDAPException e)
        {
            log.trace("Could not send the entry", e);
            return done(id, e.getResultCode().intValue(), e.getMessage());
        }
    }

    private static LDAPMessage done(int id, int result, String message)
    {
        return new LDAPMessage(id, new SearchResultDoneProtocolOp(result, null, message, null));
    }

    private static final int REFUSED = ResultCode.UNWILLING_TO_PERFORM_INT_VALUE;
    private static final String READ_ONLY = "The server answers searches only";

    public LDAPMessage processAddRequest(int id, AddRequestProtocolOp request, List<Control> controls)
    {
        return new LDAPMessage(id, new AddResponseProtocolOp(REFUSED, null, READ_ONLY, null));
    }

    public LDAPMessage processCompareRequest(int id, CompareRequestProtocolOp request, List<Control> controls)
    {
        return new LDAPMessage(id, new CompareResponseProtocolOp(REFUSED, null, READ_ONLY, null));
    }

    public LDAPMessage processDeleteRequest(int id, DeleteRequestProtocolOp request, List<Control> controls)
    {
        return new LDAPMessage(id, new DeleteResponseProtocolOp(REFUSED, null, READ_ONLY, null));
    }

    public LDAPMessage processExtendedRequest(int id, ExtendedRequestProtocolOp request, List<Control> controls)
    {
        return new LDAPMessage(id, new ExtendedResponseProtocolOp(REFUSED, null, READ_ONLY, null, null, null));
    }

    public LDAPMessage processModifyRequest(int id, ModifyRequestProtocolOp request, List<Control> controls)
    {
        return new LDAPMessage(id, new ModifyResponseProtocolOp(REFUSED, null, READ_ONLY, null));
    }

    public LDAPMessage processModifyDNRequest(int id, ModifyDNRequestProtocolOp request, List<Control> controls)
    {
        return new LDAPMessage(id, new ModifyDNResponseProtocolOp(REFUSED, null, READ_ONLY, null));
    }
}
