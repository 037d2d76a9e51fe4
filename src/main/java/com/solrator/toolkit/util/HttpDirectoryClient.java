package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

/**
 * LdapDirectory that reaches a directory servlet over HTTP, optionally through a web proxy; each
 * request opens its own socket.
 */
public class HttpDirectoryClient implements LdapDirectory {
  // The URL of the directory servlet to connect to
  protected URL    m_url        = null;
  // The port to connect to.
  protected int    m_port;
  // The proxy to connect to.
  protected String m_proxyIP    = null;
  // The proxy port to connect to.
  protected int    m_proxyPort;
  // HTTP Headers (host, accept are already set by us)
  protected java.util.Vector   m_httpHeaders= null;

  static TraceLog traceLog =
    TraceLogFactory.getInstance().getTraceLogInstance(
      "com.solrator.toolkit.util.HttpDirectoryClient",
      "HttpDirectoryClient");

/** HttpDirectoryClient constructor supplied with the url and
 * the port number on which the servlet is listening.
 * @param url the URL of the servlet.
 * @param port the port number on which the servlet is listening.
 */
  public HttpDirectoryClient(String url, int port) throws MalformedURLException, UnknownHostException, IOException {
      this(url,port,true);
  }

  // checkAvailable is false if you won't be able to connect right away, for example
  // because you have to pass through a proxy first.
  public HttpDirectoryClient(String url, int port, boolean checkAvailable) throws MalformedURLException, UnknownHostException, IOException {
    m_url  = new URL(url);
    // A port given in the URL takes precedence over the port argument.
    if (m_url.getPort() != -1) {
      m_port = m_url.getPort();
    } else {
      m_port = port;
    }
    // Opening and closing a socket proves the host or proxy is reachable; if it is not, the
    // constructor throws.
    if (checkAvailable) {
      Socket socket = openSocket();
      socket.close();
    }
  }

  // Copies the settings; the header list is shared with the original.
  public HttpDirectoryClient(HttpDirectoryClient parent) {
    m_url = parent.m_url;
    m_port = parent.m_port;
    m_proxyIP = parent.m_proxyIP;
    m_proxyPort = parent.m_proxyPort;
    m_httpHeaders = parent.m_httpHeaders;
  }

  /*
   * Check if a server is listening at the specified host on
   * the specified port.
   *
   * @returns boolean indicating whether a server is listening at that host:port.
   */
  public boolean isAvailable() {
    try {
      Socket socket = openSocket();
      socket.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  private Socket openSocket() throws IOException {
    Socket socket;
    // When a proxy is set, connections go to the proxy instead of the URL host.
    if (m_proxyIP == null) {
      socket = new Socket(m_url.getHost(), m_port);
    } else {
      socket = new Socket(m_proxyIP, m_proxyPort);
    }
    return socket;
  }
  

/**
* Gets the value of the attribute called attribute on the profile with
* the distinguished name profile
*
* @param profile the distinguished name of the profile entry whose
*   attribute values are desired.
* @param attribute the attribute whose value(s) are desired.
*
* @return the desired attribute values as an array of byte arrays.
*
* @exception CommunicationException if an error occurs communicating
*   with the toolkit servlet.
*/
public byte [][] getAttr(final String profile, final String attribute)
  throws NamingException {

  Socket socket = null;
  try {
      socket = openSocket();
  } catch (IOException e) {
      NamingException ne =new CommunicationException("Could not connect to directory host");
      ne.setRootCause(e);
      throw ne;
  }

  // getAttr asks for the full URL to be sent to a proxy, and it treats an early end of stream as
  // an error.
  return requestAttributes(socket, profile, attribute, false, true);
}

  byte [][] requestAttributes(Socket socket, String profile, String attribute, boolean mayCloseConnection, boolean sendFullURL) throws NamingException
  {
  Vector values = new Vector();

  // without a connection there is nothing to return
  if (socket == null) {
    return null;
  }

  // The DN is Base64-encoded, passed through PEMString, then URL-encoded so it can travel in the
  // query string.
  byte [] encodedDN = Util.Base64Encode(Util.toASCIIBytes(profile));
  String pemDN      = Util.toASCIIString(encodedDN);
  PEMString pemdn   = new PEMString(pemDN);
  profile           = pemdn.getPemString();
  profile           = URLEncoder.encode(profile);

  try {
      OutputStream out = socket.getOutputStream();
      PrintWriter pw = new PrintWriter(out, false);
      pw.print("GET ");
      traceLog.trace("GET ");
      // A proxy needs the absolute URL in the request line; a direct server gets only the path.
      if (m_proxyIP != null && sendFullURL) {
    pw.print(m_url.toString());
    traceLog.trace(m_url);
          } else {
      pw.print(m_url.getFile()); // Just the file name
            traceLog.trace(m_url.getFile()); // Just the file name
          }      
      // The attribute name goes into the query unencoded, so it must already be URL-safe.
      pw.print("?attribute=" + attribute + "&data="
          + profile + " HTTP/1.0\r\n");
      pw.print("Host: " +m_url.getHost() +":" +m_port+"\r\n");
      pw.print("Accept: text/plain, text/html, text/*\r\n");
                  if (traceLog.isBasicTraceEnabled()) {
                          traceLog.trace("?attribute=" + attribute + "&data="
      + profile + " HTTP/1.0\r\n");
      traceLog.trace("Host: " +
      m_url.getHost() +":" +m_port+"\r\n");
      traceLog.trace("Accept: text/plain, text/html, text/*\r\n");
                  }
      //Send the custom headers...
      if(m_httpHeaders != null) {
          for(int j = 0; j < m_httpHeaders.size(); j++) {
              pw.print((String)m_httpHeaders.elementAt(j));
            traceLog.trace(m_httpHeaders.elementAt(j));
          }
      }
      pw.print("\r\n");
            traceLog.trace("");
      pw.flush();

      InputStream in = socket.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String line;
      // The status line and headers are traced; reading stops at the blank line that ends them.
      // The servlet answers a missing entry with 404: not found, no values (as the JSSE client).
      line = reader.readLine(); // Skip HTTP header
      boolean notFound = line != null && line.matches("HTTP/\\S+ 404\\b.*");
      // Any other status but 2xx is an error page, not values.
      String failed = line != null && !line.matches("HTTP/\\S+ 2\\d\\d\\b.*") ? line : null;
      while (line != null) {
          traceLog.trace(line);
          if (line.length() == 0) {
              // end of HTTP header
        break;
          }
        line = reader.readLine();
      }
      if (notFound) {
        socket.close();
        return null;
      }
      if (failed != null) {
        throw new CommunicationException("Servlet returned " + failed);
      }
      // Each body line is one Base64-encoded value and becomes one entry of the result.
      line = reader.readLine();
      while (line != null) {
          traceLog.trace(line);
          values.addElement(Util.Base64Decode(Util.toASCIIBytes(line)));
          line = reader.readLine();
      }

      socket.close();
  } catch(java.net.SocketException se) {
    // A message ending in "closed" means the servlet closed the socket; any other is an IO error.
    String message = se.getMessage();
    NamingException ne = new CommunicationException(message != null && message.toLowerCase().endsWith("closed")
        ? "Servlet closed the socket" : "IO error communicating with servlet");
    ne.setRootCause(se);
    throw(ne);
  } catch (java.io.EOFException e) {
    // When the caller allows the connection to close, an end of stream ends the read and the
    // partial result is returned.
    if (!mayCloseConnection) {
      NamingException ne = new CommunicationException(
          "Servlet closed the socket");
      ne.setRootCause(e);
      throw(ne);
    }
  } catch (IOException e) {
    NamingException ne = new CommunicationException(
        "IO error communicating with servlet");
    ne.setRootCause(e);
    throw(ne);
  } finally {
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  // An empty body yields a zero-length array, not null.
  byte [][] result = new byte[values.size()][];

  for(int i = 0; i < values.size(); i++){
      result[i] = (byte [])values.elementAt(i);
  }

  return result;
}

  public X509CRL[]  getCRLs(String dn, boolean arl) throws NamingException, CRLException {
    if (dn == null) {
      return null;
    }

      // arl selects authority revocation lists instead of certificate revocation lists.
      String attribute = (arl ? "authorityRevocationList" :
                                   "certificateRevocationList");


      byte [][] data = getAttr(dn, attribute);
      if (data == null) {

    return null;
      }

      X509CRL[] crls = new X509CRL[data.length];

      for (int i=0; i < data.length; i++) {
          // Each returned value is parsed as one CRL; a malformed value throws CRLException.
          crls[i] = new X509CRL(data[i]);

      }

      return crls;
  }

  public void setClientCredentials(X509Certificate cert, X509Certificate caCert, PrivateKey prvKey)
  {
  }
  
  public void setWebProxy(String proxy, int portNumber) throws UnknownHostException, IOException
  {
    m_proxyIP = proxy;
    m_proxyPort = portNumber;
    // A null proxy clears the proxy setting and skips the reachability check.
    if (proxy != null) {
      Socket socket = new Socket(m_proxyIP, m_proxyPort);
      socket.close();
    }
  }
  
  public void addHttpHeader( String header, String value )
  {
      if (m_httpHeaders == null) {
          m_httpHeaders = new Vector();
      }

      // requestAttributes always writes Host and Accept itself, so caller values for them are dropped.
      // The header list is still created in that case.
      if ((header.equalsIgnoreCase("host")) ||
           (header.equalsIgnoreCase("accept"))) {
          return;
      }

      // Each header is stored as a complete line ending in CRLF so it can be printed as is.
      header = header + ": " + value + "\r\n";
      m_httpHeaders.addElement(header);

  }


}
