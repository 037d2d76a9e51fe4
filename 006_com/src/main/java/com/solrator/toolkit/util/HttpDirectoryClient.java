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
 * This class implements a Client Proxy that sends attribute requests
 * (such as CRL requests) to an HttpDirectoryServlet through an HTTP
 * GET connection.
 *
 * @see com.solrator.toolkit.x509.LdapDirectory
 * @see com.solrator.toolkit.util.HttpDirectoryServlet
 *
 */



public class HttpDirectoryClient implements LdapDirectory {

	static TraceLog
		traceLog = TraceLogFactory.getInstance().
			getTraceLogInstance(  "com.solrator.toolkit.util." +
								  "HttpDirectoryClient",
								  "HttpDirectoryClient" );

	protected URL  m_url = null;
	protected int  m_port;

	protected String m_proxyIP = null;
	protected int m_proxyPort;

	protected Vector m_httpHeaders = null;

	/**
	 * Constructor.
	 *
	 * @param urlString  Name or IP address of the servlet
	 * @param port       Port to use if not specified in urlString.
	 *
	 * @exception MalformedURLException
     *            HttpDirectoryClient was not able to obtain an URL from urlString
	 * @exception UnknownHostException
     *            HttpDirectoryClient was not able to IP address from host part of urlString
	 * @exception IOException
     *            HttpDirectoryClient was not able to open the connection specified in urlString
	 */
	public HttpDirectoryClient( String urlString, int port )
		throws MalformedURLException, UnknownHostException, IOException {

		this( urlString, port, true );

	}

	/**
	 * Constructor.
	 *
	 * @param urlString         Name or IP address of the servlet
	 * @param port              Port to use if not specified in urlString.
	 * @param checkConnection   If true, a connection attempt is done for
	 *                          checking if the HttpDirectoryServlet is available;
	 *                          the test Socket is closed right away.
	 *
	 * @exception MalformedURLException
     *            HttpDirectoryClient was not able to obtain an URL from urlString
	 * @exception UnknownHostException
     *            HttpDirectoryClient was not able to IP address from host part of urlString
	 * @exception IOException
     *            HttpDirectoryClient was not able to open the connection specified in urlString
	 */
	public HttpDirectoryClient( String urlString, 
								int port,
								boolean checkConnection )
		throws MalformedURLException, UnknownHostException, IOException {


	    m_url = new URL(urlString);

		if (m_url.getPort() != -1) {
			m_port = m_url.getPort();
		} else {
			m_port = port;
		}

        // Check availability of HttpDirectoryServlet
        // If available, a Socket is opened and closed again
        if (checkConnection) {
		    Socket s = openSocket();
            s.close();
        }
	}

    public boolean isAvailable() {
        try {
            Socket s = openSocket();
            s.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Socket openSocket() throws java.io.IOException {
        Socket s = null;
        if (m_proxyIP==null) {
            s = new Socket(m_url.getHost(), m_port);
        } else {
            // Go through proxy server
            s = new Socket(m_proxyIP, m_proxyPort);
        }

        return s;
    }

	/**
	 * This function retrieves a DER-encoded attribute from a
     * directory under the specified dn.
	 *
	 * @param dn 		      dn of the object to search from the Directory.
	 * @param attribute 	  name of the requested attribute.
	 *
	 * @return array of DER-encoded attribute values.
	 *
	 * @exception NamingException
     *            The attribute could not be retrieved from the Directory.
	 */
	public byte[][] 
    getAttr(String dn, String attribute) throws NamingException {


	    byte[][] attrVal = null;

		Socket s = null;
		try {
			s = openSocket();
		} catch (IOException e) {
			NamingException ne = new CommunicationException(
				"Could not connect to directory host");
			ne.setRootCause(e);
			throw ne;
		}

		attrVal = fetchAttributes(s, dn, attribute, false, true);

		return attrVal;

	}

	/**
	 * This function retrieves DER-encoded attributes from a
     * directory under the specified dn on a directory socket.
	 *
	 * @param socket    socket connected to the servlet or the proxy.
	 * @param dn 		dn of the object to search from the Directory.
	 * @param attribute specifies the attribute to retrieve from the directory.
	 * @param closeIt   if true, an end of stream from the servlet is not reported as an error.
	 * @param provideX500Name a flag indicating wether the full URL should be used in case of proxy.
	 *
	 * @return array of DER-encoded attribute values,
	 * null if socket is null.
	 *
	 * @exception NamingException
     *            The attribute could not be retrieved from the Directory.
	 */
	byte[][] 
    fetchAttributes(Socket socket, 
                    String dn,
                    String attribute, 
                    boolean closeIt, 
                    boolean provideX500Name) throws NamingException  {

        byte[][] attrVal = null;
		Vector attributes = new Vector();

		if (socket == null)
			return attrVal;


		try {

			byte[] dnBytes = Util.toASCIIBytes(dn);
			String b64Dn64 =
				new PEMString(Util.toASCIIString(Util.
				Base64Encode(dnBytes))).getPemString();
			b64Dn64 = URLEncoder.encode(b64Dn64);

			OutputStream os = socket.getOutputStream();
			PrintWriter out;
			out = new PrintWriter(os, false);

			out.print("GET ");
			traceLog.trace("GET ");
			if (m_proxyIP != null) {
				if (provideX500Name) {
					out.print(m_url.toString());
                    traceLog.trace(m_url);
                } else {
					out.print(m_url.getFile());
                    traceLog.trace(m_url.getFile());
                }
			} else {
				out.print(m_url.getFile());
                traceLog.trace(m_url.getFile());
            }
			out.print("?attribute=" + attribute +
					  "&data=" + b64Dn64 + " HTTP/1.0\r\n");
			out.print("Host: "+m_url.getHost()+":"+m_port+"\r\n");
			out.print("Accept: text/plain, text/html, text/*\r\n");
            
            if( traceLog.isBasicTraceEnabled() ) {
                traceLog.trace("?attribute=" + attribute +
                          "&data=" + b64Dn64 + " HTTP/1.0\r\n");
                traceLog.trace("Host: "+m_url.getHost()+":"+m_port+"\r\n");
                traceLog.trace("Accept: text/plain, text/html, text/*\r\n");
            }


			if (m_httpHeaders!=null) {
				for (int i=0; i<m_httpHeaders.size(); i++) {
					out.print((String)m_httpHeaders.elementAt(i));
					traceLog.trace(m_httpHeaders.elementAt(i));
				}
			}

			out.print("\r\n"); 	// blank line ends the headers
			traceLog.trace("");
			out.flush();


			// wait for the reply
			InputStream is = socket.getInputStream();
			BufferedReader in =
			new BufferedReader(new InputStreamReader(is));

			// Read the headers until we get to the body
			String sLine = in.readLine();
			if( sLine != null ) {
				String[] status = sLine.trim().split("\\s+");
				if( status.length < 2 || !status[1].startsWith("2") ) {
					traceLog.trace(sLine);
					// 404 is the servlet's answer for a missing entry: no values
					if( status.length > 1 && status[1].equals("404") ) return null;
					throw new CommunicationException(
						"Servlet returned error status: " + sLine );
				}
			}
			while( sLine != null ) {
				traceLog.trace(sLine);
				if ( sLine.length() == 0 ) break;
				sLine = in.readLine();
			}

			sLine = in.readLine();
			while(sLine != null) {
				traceLog.trace(sLine);
				byte[] cdp =
					Util.Base64Decode(Util.toASCIIBytes(sLine));
				attributes.addElement(cdp);
				sLine = in.readLine();
			}

			socket.close();

		} catch( SocketException e ) {
			String msg = e.getMessage();
			if( msg != null && msg.toLowerCase().endsWith("closed") ) {
					NamingException ne =
						new CommunicationException(
							"Servlet closed the socket" );
					ne.setRootCause( e );
					throw ne;
			}
			NamingException ioe =
				new CommunicationException(
					"IO error communicating with servlet" );
			ioe.setRootCause( e );
			throw ioe;
		} catch( EOFException e ) {
			if(!closeIt) {
				NamingException ne =
					new CommunicationException(
						"Servlet closed the socket" );
				ne.setRootCause( e );
				throw ne;
			}
		} catch( IOException e ) {
			NamingException ne =
				new CommunicationException(
					"IO error communicating with servlet" );
			ne.setRootCause( e );
			throw ne;
		} finally {
			try { socket.close(); } catch( IOException e ) { }
		}

		attrVal = new byte[attributes.size()][];
		for (int i = 0; i < attributes.size(); i++)
			attrVal[i] = (byte[]) attributes.elementAt(i);

        return attrVal;
	}



	/**
	 * This function retrieves the CRLs from a
     * directory under the specified dn. The requested CRLs
     * are End-Entity or Authority CRLs depending on the boolean
     * attribute authority (TRUE for returning authority revocation
     * lists, FALSE for returning end-entity revocation lists).
	 *
	 * @param dn 		 dn of the object to search from the Directory.
	 * @param authority  FALSE = get Data Certificate CRLs, TRUE = get CA Certificate CRLs.
	 *
	 * @return array of CRLs, null if dn is null or nothing was returned.
	 *
	 * @exception NamingException
     *            The CRL could not be retrieved from the Directory.
	 */
	public X509CRL[] 
    getCRLs(String dn, boolean authority) throws NamingException, CRLException {
		if (dn == null)
			return null;

		X509CRL[] crls = null;
        
		String attribute;
        if(authority){
			attribute = "authorityRevocationList";
        } else {
			attribute = "certificateRevocationList";
        }

        byte attrVal[][] = this.getAttr(dn, attribute);

		if ( attrVal == null ) {
			return null;
        } else {
  	        crls = new X509CRL[attrVal.length];
            for (int i=0; i < attrVal.length; i++) {
                crls[i] = new X509CRL(attrVal[i]);
            }
        }
		return crls;
	}

	public void setClientCredentials(X509Certificate cert, X509Certificate rootCert, PrivateKey key) {
	}

   /**
	* Enables use of Web Proxy.
	*
	* @param proxyIP	ProxyServer IP address to use to access Internet
	* @param port		Port that proxyServer listens at
	*/
	public void setWebProxy(String proxyIP, int port)
		throws UnknownHostException, IOException {

		m_proxyIP = proxyIP;
		m_proxyPort = port;

        // Check whether the proxy server is there
        // If open, use Socket.close()
        if (m_proxyIP!=null) (new Socket(m_proxyIP,m_proxyPort)).close();

		return;
	}

	/**
	 * Adds an HTTP head to the HTTP GET message.
	 *
	 * @param headerName	Name of the header
	 * @param headerValue	Value of the the header
	 */
	public void addHttpHeader(String headerName, String headerValue) {

		if (m_httpHeaders==null) {
			m_httpHeaders = new Vector();
		}

		if (!headerName.equalsIgnoreCase("host") &&
			!headerName.equalsIgnoreCase("accept"))

			m_httpHeaders.addElement(headerName+": "+
						  headerValue+"\r\n");
	}
}
