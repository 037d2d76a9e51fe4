package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.directory.MultipleDirectories;

import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles an HttpDirectoryServlet's responsibility to respond to a
 * GenUser's request for directory attributes.
 * <P>
 * Three types of constructor are provided. One constructor allows a
 * HttpDirectoryServlet to be aware of the directory's IP and port for LDAP
 * calls. The others use an LdapDirectory object, either given directly or
 * taken from a logged-in User.
 */
public class HttpDirectoryServletEngine {

    /**
     * LDAP directory
     */
    private LdapDirectory directory = null;

    /**
     * Servlet Object this engine works for
     */
    private Servlet servlet = null;

    /**
     * LDAP port of directory (used to set up LdapDirectory)
     */
    private int port = 0;

    /**
     * LDAP IP of directory (used to set up LdapDirectory)
     */
    private String host = null;

    /**
     * tracelog for the package
     */
    private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(HttpDirectoryServletEngine.class.getPackage().getName(), HttpDirectoryServletEngine.class.getName());

    /**
     * Construct and prepare to handle directory lookup requests.
     * 
     * @param servlet   Servlet using this engine
     * @param dirHost   IP of LDAP directory
     * @param dirPort   LDAP port of directory
     * @exception   UnavailableException    the directory IP or port is
     *                                      missing
     */
    public HttpDirectoryServletEngine(Servlet servlet, String dirHost, String dirPort) throws UnavailableException {
        this.servlet = servlet;
        if (dirHost == null || dirPort == null) {
            throw new UnavailableException(servlet, "Directory IP or port is not specified");
        }
        host = dirHost;
        // A non-numeric port throws NumberFormatException rather than UnavailableException, and
        // the value is not range-checked.
        port = (new Integer(dirPort)).intValue();
    }

    /**
     * Construct and prepare to handle directory lookup requests.
     * 
     * @param servlet   Servlet using this engine
     * @param user      logged-in User whose directory is used
     * @exception   UnavailableException    the user is null, not logged in or
     *                                      has no directory
     */
    public HttpDirectoryServletEngine(Servlet servlet, User user) throws UnavailableException {
        this.servlet = servlet;
        if (user == null || !user.isLoggedIn()) {
            throw new UnavailableException(servlet, "User object is null or is not logged in");
        }
        if (user.getDirectory() == null) {
            throw new UnavailableException(servlet, "Directory not set for User object");
        }
        directory = user.getDirectory();
        if (traceLog.isFinerTraceEnabled()) {
            traceLog.trace("Using directory from User object", TraceLevel.FINE);
        }
    }

    /**
     * Construct and prepare to handle directory lookup requests.
     * 
     * @param servlet   Servlet using this engine
     * @param dir       LDAP directory to use
     * @exception   UnavailableException    the directory is null
     */
    public HttpDirectoryServletEngine(Servlet servlet, LdapDirectory dir) throws UnavailableException {
        if (dir == null) {
            throw new UnavailableException(servlet, "LdapDirectory object is null");
        }
        directory = dir;
        if (traceLog.isFinerTraceEnabled()) {
            traceLog.trace("Using provided LdapDirectory object", TraceLevel.FINE);
        }
    }

    /**
     * doGet is invoked by the supporting servlet when a directory lookup request
     * arrives.
     * 
     * @param request HTTP request
     * @param response HTTP response
     * @exception IOException An I/O exception has occurred
     * @exception ServletException A servlet exception has occurred
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String dn = null;
        LdapDirectory lookupDirectory = null;
        try {
            /* extract parameters from incoming request */
            String attribute = request.getParameter("attribute");
            // The "data" parameter carries the entry DN as Base64 text, so "Y249YQ==" names
            // "cn=a"; "attribute" is passed to the directory unchanged.
            dn = Util.toASCIIString(Util.Base64Decode(Util.toASCIIBytes(request.getParameter("data"))));
            if (traceLog.isFineTraceEnabled()) {
                traceLog.trace("Received request for " + attribute + " at " + dn, TraceLevel.FINE);
            }

            // directory is null only when the host/port constructor was used, so host and port are
            // set here.
            if (directory == null) {
                /*
                * Create a directory object using JNDI implementation based on
                * the IP and port provided by the user.
                */
                lookupDirectory = JNDIDirectory.getInstance(host, port, null);
            } else {
                /*
                * Use a copy of the directory object provided by the user,
                * made through its copy constructor.
                */
                Constructor c = directory.getClass().getConstructor(new Class[] { directory.getClass() });
                lookupDirectory = (LdapDirectory) c.newInstance(new Object[] { directory });
            }

            byte[][] attributes = null;
            // A null result is not an error: the reply is an empty text/html body with status 200.
            attributes = lookupDirectory.getAttr(dn, attribute);
            if (traceLog.isFineTraceEnabled() && attributes != null) {
                traceLog.trace("Found attribute in Directory", TraceLevel.FINE);
            }

            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            if (attributes != null) {
                for (int i = 0; i < attributes.length; i++) {
                    // Each value goes out as its own PEM block of its Base64 encoding, in array
                    // order.
                    out.println(new PEMString(Util.toASCIIString(Util.Base64Encode(attributes[i]))).getPemString());
                }
            }
            out.flush();
            out.close();
        } catch (NameNotFoundException x) {
            // The DN comes from the request, and the container may render the sendError message as
            // HTML, so it is escaped first.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, escapeHtml(dn));
        } catch (InvalidNameException x) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, escapeHtml(dn));
        } catch (TimeLimitExceededException x) {
            traceLog.trace("Directory lookup timed out", x);
            response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
        } catch (CommunicationException x) {
            traceLog.trace("Directory communication failed", x);
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
        } catch (NamingException x) {
            // Reached only by naming failures other than the three subclasses caught above, which
            // must stay ahead of it.
            traceLog.trace("Directory lookup failed", x);
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
        } catch (Exception x) {
            traceLog.trace("Directory request failed", x);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // A close failure is rethrown from finally as ServletException and replaces any
            // IOException that sendError raised.
            if (lookupDirectory != null && lookupDirectory instanceof JNDIDirectory) {
                try {
                    ((JNDIDirectory) lookupDirectory).close();
                } catch (NamingException x) {
                    throw new ServletException(x.getMessage());
                }
            }
            // For MultipleDirectories, the directory returned by getDirectory() is the one closed.
            if (lookupDirectory instanceof MultipleDirectories) {
                try {
                    ((MultipleDirectories) lookupDirectory).getDirectory().close();
                } catch (NamingException x) {
                    throw new ServletException(x.getMessage());
                }
            }
        }
    }

    /**
     * Get the stack trace of an <code>Exception</code> as a
     * <code>String</code>
     * 
     * @param x exception
     * @return Exception stack trace
     */
    public static String getStackTraceAsString(Exception x) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // printStackTrace writes through println, so the autoflush writer has pushed everything
        // into bout before toString decodes it with the platform default charset.
        x.printStackTrace(new PrintWriter(bout, true));
        return bout.toString();
    }

    /**
     * Escapes the five HTML-special characters and passes all others unchanged; null comes back as
     * null. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
