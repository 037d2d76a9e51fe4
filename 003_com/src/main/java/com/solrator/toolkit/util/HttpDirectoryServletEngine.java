/*
 * Answers HTTP GET requests for a servlet by reading an LDAP directory. A request either reports
 * whether the directory is reachable or returns every value of one attribute of a base64-named
 * entry as PEM text. Each constructor fixes where the directory comes from: a host and port, for
 * which doGet opens a new JNDIDirectory on every request, or an LdapDirectory taken from a
 * logged-in User or passed in directly. doGet builds or copies a directory for each request, turns
 * naming failures into HTTP status codes and closes the connection in its finally block. The
 * static trace log is created once when the class loads, and both the constructors and doGet use
 * it.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.directory.MultipleDirectories;

import iaik.utils.Util;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.UnavailableException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;

public class HttpDirectoryServletEngine {
   private LdapDirectory directory = null;
   private Servlet servlet = null;
   private int port = 0;
   private String host = null;
   private static TraceLog log;

   /**
    * Both host and port must be non-null. The directory field stays null, so every request opens a
    * new JNDIDirectory to this host and port.
    */
   public HttpDirectoryServletEngine(Servlet servlet, String host, String port) throws UnavailableException {
      this.directory = null;
      this.servlet = null;
      this.port = 0;
      this.host = null;
      this.servlet = servlet;
      if (host != null && port != null) {
         this.host = host;
         // The port string is parsed by the Integer constructor, so "389" becomes 389, and a
         // non-numeric value throws NumberFormatException instead of UnavailableException.
         this.port = (new Integer(port));
      } else {
         throw new UnavailableException("Directory IP or port is not specified");
      }
   }

   /**
    * Host and port stay unset because the User's directory is used instead. It is only accepted
    * once the user is logged in and has a directory.
    */
   public HttpDirectoryServletEngine(Servlet servlet, User user) throws UnavailableException {
      this.directory = null;
      this.servlet = null;
      this.port = 0;
      this.host = null;
      this.servlet = servlet;
      if (user == null || !user.isLoggedIn()) {
         throw new UnavailableException("User object is null or is not logged in");
      } else if (user.getDirectory() == null) {
         throw new UnavailableException("Directory not set for User object");
      } else {
         this.directory = user.getDirectory();
         if (log.isFinerTraceEnabled()) {
            log.trace("Using directory from User object", TraceLevel.FINE);
         }

      }
   }

   public HttpDirectoryServletEngine(Servlet servlet, LdapDirectory dir) throws UnavailableException {
      this.directory = null;
      this.servlet = null;
      this.port = 0;
      this.host = null;
      if (dir == null) {
         throw new UnavailableException("LdapDirectory object is null");
      } else {
         this.directory = dir;
         if (log.isFinerTraceEnabled()) {
            log.trace("Using provided LdapDirectory object", TraceLevel.FINE);
         }

      }
   }

   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      PrintWriter out = null;
      LdapDirectory dir = null;
      String dn = null;

      try {
         response.setContentType("text/html");
         out = response.getWriter();
         String checkAvailable = request.getParameter("checkAvailable");
         // The check is case-insensitive, so "TRUE" also selects the availability check, and the
         // response body is just true or false.
         if (checkAvailable != null && checkAvailable.equalsIgnoreCase("true")) {
            if (log.isFineTraceEnabled()) {
               log.trace("Received request to check directory availability", TraceLevel.FINE);
            }

            // A null directory means the host-and-port constructor was used.
            if (this.directory == null) {
               dir = JNDIDirectory.getInstance(this.host, this.port, null);
            } else {
               // work on a copy made through the directory class's copy constructor
               Constructor constructor = this.directory.getClass().getConstructor(new Class[]{this.directory.getClass()});
               // The finally block closes dir. Working on a copy keeps the shared directory held
               // by this engine open across requests. The directory's class must have a public
               // constructor that takes its own type, otherwise getConstructor throws and the
               // request fails with 500.
               Object params = this.directory;
               dir = (LdapDirectory)constructor.newInstance(params);
            }

            boolean isAvailable = dir.isAvailable();
            out.println(isAvailable);
            if (log.isFineTraceEnabled()) {
               if (isAvailable) {
                  log.trace("Directory is available");
               } else {
                  log.trace("Directory is not available");
               }
            }
         } else {
            String attrName = request.getParameter("attribute");
            if (attrName != null) {
               // The data parameter carries the entry's DN as base64 text, which is decoded to
               // ASCII here.
               byte[] bDN = Util.Base64Decode(Util.toASCIIBytes(request.getParameter("data")));
               dn = Util.toASCIIString(bDN);
               if (log.isFineTraceEnabled()) {
                  log.trace("Received request for " + attrName + " at " + dn, TraceLevel.FINE);
               }

               if (this.directory == null) {
                  dir = JNDIDirectory.getInstance(this.host, this.port, null);
               } else {
                  // work on a copy made through the directory class's copy constructor
                  Constructor constructor = this.directory.getClass().getConstructor(new Class[]{this.directory.getClass()});
                  Object params = this.directory;
                  dir = (LdapDirectory)constructor.newInstance(params);
               }

               byte[][] attrValues = (byte[][])null;
               // The attribute name is HTML-escaped before the lookup.
               attrValues = dir.getAttr(dn, HtmlUtils.escapeHtml(attrName));
               if (log.isFineTraceEnabled() && attrValues != null) {
                  log.trace("Found attribute in Directory", TraceLevel.FINE);
               }

               response.setContentType("text/html");
               if (attrValues != null) {
                  // Each raw value is base64-encoded and wrapped by PEMString, giving one PEM
                  // block per value. A null result leaves the body empty.
                  for(int i = 0; i < attrValues.length; ++i) {
                     PEMString pem = new PEMString(Util.toASCIIString(Util.Base64Encode(attrValues[i])));
                     out.println(pem.getPemString());
                  }
               }
            }

            out.flush();
            out.close();
            return;
         }
      } catch (NameNotFoundException e) {
         log.trace("NameNotFoundException thrown: ", e);
         response.sendError(404, dn == null ? null : HtmlUtils.escapeHtml(dn));
         return;
      } catch (InvalidNameException e) {
         log.trace("InvalidNameException thrown: ", e);
         response.sendError(400, dn == null ? null : HtmlUtils.escapeHtml(dn));
         return;
      } catch (TimeLimitExceededException e) {
         log.trace("TimeLimitExceededException thrown: ", e);
         response.sendError(504);
         return;
      } catch (CommunicationException e) {
         log.trace("CommunicationException thrown: ", e);
         response.sendError(502);
         return;
      } catch (NamingException e) {
         log.trace("NamingException thrown: ", e);
         response.sendError(502);
         return;
      } catch (Exception e) {
         log.trace("Exception thrown: ", e);
         response.sendError(500);
         return;
      } finally {
         // This runs on success and on every error path. A failure while closing turns into a
         // ServletException.
         if (dir != null && dir instanceof JNDIDirectory) {
            try {
               ((JNDIDirectory)dir).close();
            } catch (NamingException e) {
               throw new ServletException(e.getMessage());
            }
         }

         // For a MultipleDirectories, the directory it wraps is the one that gets closed.
         if (dir instanceof MultipleDirectories) {
            try {
               ((MultipleDirectories)dir).getDirectory().close();
            } catch (NamingException e) {
               throw new ServletException(e.getMessage());
            }
         }

      }

   }

   /**
    * The stack trace is printed through an auto-flushing writer into a memory buffer, which is
    * then converted to text with the platform default charset.
    */
   public static String getStackTraceAsString(Exception err) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(baos, true);
      err.printStackTrace(writer);
      return baos.toString();
   }

   static {
      // The log is named after the package and the class. This static initializer runs before any
      // constructor, and the constructors use the log.
      log = TraceLogFactory.getInstance().getTraceLogInstance(HttpDirectoryServletEngine.class.getPackage().getName(), HttpDirectoryServletEngine.class.getName());
   }
}
