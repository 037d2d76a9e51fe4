package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Vector;

/**
 * This class implements a Connector that can talk to a
 * PKI Manager Proxy Servlet using HTTP POST and GET methods.
 *
 * <p> Data is sent with Base-64 encoding over HTTP.
 */
public class HttpManagerClient extends ManagerTransport {

    private static TraceLog
        traceLog = TraceLogFactory.getInstance().
            getTraceLogInstance(  "com.solrator.toolkit.util." +
                                  "HttpManagerClient",
                                  "HttpManagerClient" );

    private URL m_url = null;
    private int m_port;
    private boolean m_connected = false;

    private String m_proxyIP = null;
    private int m_proxyPort;

    private Vector m_httpHeaders = null;

    // keep copies of the cookie to maintain the session
    private Vector cookies = new Vector();

    private boolean beginPending = false;

    /**
     * The BEGIN request type is used to signal a new session.
     */
    public static final String REQUEST_BEGIN = "BEGIN";
    /**
     * The CONTINUE request type is used for further requests of a session.
     */
    public static final String REQUEST_CONTINUE = "CONTINUE";
    /**
     * The READ response type is used to signal that the client
     * is ready to read data.
     */
    public static final String RESPONSE_READ = "READ";
    /**
     * The NOREAD response type is used to signal that the client
     * will not be reading data.
     */
    public static final String RESPONSE_NOREAD = "NOREAD";
    /**
     * The PKIX4 protocol variant is used for PKIX4 data.
     */
    public static final String PROTOCOL_PKIX4 = "PKIX4";
    /**
     * The PKIXCMP protocol variant is used for PKIX CMP data.
     */
    public static final String PROTOCOL_PKIXCMP = "PKIXCMP";

    /**
     * Constructs a client to send and receive data to the specified
     * servlet. The URL is assumed to be a TCP/IP HTTP connection.
     *
     * @param url      the URL of the servlet
     * @param port     the port of the servlet
     * @param recipientAddress   RFC 822 e-mail of the PKI
     *
     * @exception MalformedURLException Could not construct a proper URL
	 * @exception UnknownHostException Could not resolve hostname with DNS
     * @exception IOException Connection to servlet could not be established */
    public HttpManagerClient(String url,
                                int port,
                                String recipientAddress)
        throws MalformedURLException, UnknownHostException, IOException {


        m_url = new URL(url);

        if (m_url.getPort() != -1) {
            m_port = m_url.getPort();
        } else {
            m_port = port;
        }

        this.recipientAddress = recipientAddress;

		DNSLookup();

        out = new ByteArrayOutputStream(32768);

        return;
    }

    public void beginNewSession() {
        m_connected = false;
        try {
            Socket s = null;
            if (m_proxyIP==null) {
                s = new Socket(m_url.getHost(), m_port);
            } else {
                // Go through proxy server
                s = new Socket(m_proxyIP, m_proxyPort);
            }

            s.close();
            m_connected = true;
        } catch (IOException ioe) {
            return;
        }
        this.beginPending = true;
    }

    /**
     * Called when the server connection will no longer be used.
     */
    public void endSession() {
        try {
            // send any buffered data
            out.flush();
            byte[] data = ((ByteArrayOutputStream)out).toByteArray();

            ((ByteArrayOutputStream)out).reset();

            String b64data = Util.toASCIIString(Util.Base64Encode(data));
            String b64_64  =
                new PEMString(b64data).getPemString();

            StringBuffer meta = new StringBuffer("?");
            meta.append("request=ENDSESSION");
            meta.append("&response=" + RESPONSE_NOREAD);
            meta.append("&protocol=" + PROTOCOL_PKIXCMP);

            post2(b64_64, new String(meta));

            traceLog.trace("SENT ENDSESSION TO MANAGER PROXY SERVLET");

        } catch (IOException ioe) {
            traceLog.trace("Failed sending data to servlet", ioe);
        }

        return;
    }

    /**
     * Sends data to the servlet.
     * The first request after beginNewSession() uses REQUEST_BEGIN,
     * later ones use REQUEST_CONTINUE.
     *
     * @param data data to be sent to the Manager
     * @param expectReply true if a reply should be expected
     * @exception  IOException if the data could not be sent
     */
    void sendData(byte[] data, boolean expectReply) throws IOException {

        if( traceLog.isBasicTraceEnabled() ) {
            traceLog.trace("Sending " + data.length + " bytes to Authority");
            FileOutputStream fos = new FileOutputStream("dataToAuthorityOverTunnel.dat");
            fos.write(data);
            fos.flush();
            fos.close();
            traceLog.trace("Wrote to dataToAuthorityOverTunnel.dat");
        }

        if (m_connected == false)
            throw new IOException("Could not connect to " +
                                   m_url.toString());

        String b64data = Util.toASCIIString(Util.Base64Encode(data));
        String b64_64  =
            new PEMString(b64data).getPemString();

        try {
            traceLog.trace("SENDING " + data.length + " binary bytes to servlet");
            traceLog.trace("Base64 encoded " + b64_64.length() + " bytes");

            StringBuffer meta = new StringBuffer("?");
            if(this.beginPending){
                meta.append("request=" + REQUEST_BEGIN);
            } else {
                meta.append("request=" + REQUEST_CONTINUE);
            }

            if(expectReply)
                meta.append("&response=" + RESPONSE_READ);
            else
                meta.append("&response=" + RESPONSE_NOREAD);

            meta.append("&protocol=" + PROTOCOL_PKIXCMP);

            post2(b64_64, new String(meta));

            this.beginPending = false;
        } catch( IOException e ) {
            traceLog.trace("HttpManagerClient could not POST data to servlet", e);
            throw e;

        }

        return;
    }

    /**
     * Reads a HTTP encoded message from the server.
     *
     * @exception GeneralSecurityException no connection to the servlet
     * @return    the received data contained in a HTTP response,
     *            null if an IO error occurred
     */
    byte[] readData2() throws GeneralSecurityException {

        if (m_connected == false)
            throw new GeneralSecurityException("Could not connect to " +
                                   m_url.toString());


        byte[] respData = null;
        try {
            respData = readReply();
        } catch (IOException ioe) {
            traceLog.trace("HttpManagerClient: readData() exception: ", ioe);
            respData = null;
        }

        return respData;
    }

    /**
     * This function posts data to the servlet with the given
     * query string and keeps any cookies set in the reply headers.
     *
     * @param dnBytes
     *                   the Base64 encoded data to send.
     * @param metaData   the HTTP query string.
     * 
     * @exception IOException Communication error */

    private void post2(String dnBytes, String metaData) throws IOException {

        String b64_64 = dnBytes;

        // create a socket for connection to the servlet
        Socket s = null;
        DataOutputStream dos = null;
        IOException failure = null;
        try {

            s = openSocket();
            dos = new DataOutputStream(new BufferedOutputStream
                                            (s.getOutputStream(), 100000));

            // write header
            dos.writeBytes( "POST " );
            if (m_proxyIP != null) {
                // Do URL request when using proxy server
                dos.writeBytes( m_url.toString() );
            } else {
                dos.writeBytes( m_url.getFile() );
            }
            dos.writeBytes(metaData+" HTTP/1.0\r\n");
            dos.writeBytes( "Content-Type: text/plain\r\n" );
            dos.writeBytes( "Content-Length: " + b64_64.length() + "\r\n" );
            dos.writeBytes( "Host: " + m_url.getHost() + ":" + m_port + "\r\n" );
            dos.writeBytes("Accept: text/plain, text/html, text/*\r\n");

            if ( m_httpHeaders != null ) {
                for( int i = 0; i < m_httpHeaders.size(); i++ ) {
                    dos.writeBytes( (String)m_httpHeaders.elementAt(i) );
                }
            }
            if (!cookies.isEmpty())
            for( int i = 0; i < cookies.size(); i++ ) {
                dos.writeBytes((String)cookies.elementAt(i)+"\r\n");
            }

            dos.writeBytes( "\r\n" );


            // now write the body
            dos.writeBytes( b64_64 );

            dos.flush();


            traceLog.trace("--- BEGIN REPLY FROM SERVLET ---");
            // wait for the reply
            InputStream is = s.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            // Read the headers until we get to the body
            String sLine = null;
            do {
                sLine = in.readLine();
                traceLog.trace(sLine);
                if (sLine == null) {
                    throw new IOException( "post():  No data read from servlet");
                } else if(sLine.startsWith("Set-Cookie")) {
                    int eoc = sLine.indexOf(";");
                    if (eoc == -1) eoc = sLine.length();
                    // "Set-Cookie: x" becomes the request header "Cookie: x"
                    String cookie = sLine.substring(4, eoc);
                    traceLog.trace("COOKIE = " + cookie);
                    if (!cookies.contains(cookie)) {
                        cookies.addElement(cookie);
                    }
                }
            } while (sLine.length() != 0 && sLine != null);

            traceLog.trace("--- END OF REPLY FROM SERVLET ---");
        } catch( SocketException e ) {
            if( e.getMessage().toLowerCase().endsWith("closed") ) {
                traceLog.trace("post() - Servlet closed the socket.");
            } else {
                traceLog.trace("post() - Socket exception", e);
            }
            failure = e;
        } catch( IOException e ) {
            traceLog.trace("post() - IOException communicating with servlet", e);
            failure = e;
        }

        try {
            if(s == null) {
               throw new IOException("post() - Socket could not be closed!");
            } else {
               s.close();
            }
        } catch(IOException e) {
            traceLog.trace("post() - Exception closing socket", e);
            if(s == null) {
               throw new IOException(
                  "post() - Socket is null: " + e.getMessage());
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * This function sends an HTTP GET to ask for a servlet
     * reply.
     *
     * @return the reply
     *
     * @exception IOException Communication error */
    private byte[] readReply() throws IOException, GeneralSecurityException {

        byte[] cdpData = null;
        Socket s = null;
        SocketException failure = null;
        try {
            s = openSocket();

            // ask the servlet for the pending reply
            OutputStream os = s.getOutputStream();
            PrintWriter out;
            out = new PrintWriter(os, false);

            out.print("GET ");
            if (m_proxyIP != null) {
                // Do URL request when using proxy server
                out.print(m_url.toString());
            } else {
                out.print(m_url.getFile());
            }
            out.print("?request=REPLY HTTP/1.0\r\n");
            out.print("Host: "+m_url.getHost()+":"+m_port+"\r\n");
            out.print("Accept: text/plain, text/html, text/*\r\n");

            if ( m_httpHeaders != null ) {
                for( int i = 0; i < m_httpHeaders.size(); i++ ) {
                    out.print( (String)m_httpHeaders.elementAt(i) );
                }
            }

	        if (!cookies.isEmpty())
            for( int i = 0; i < cookies.size(); i++ ) {
                out.print((String)cookies.elementAt(i)+"\r\n");
            }

            out.print("\r\n");
            out.flush();

            if( traceLog.isBasicTraceEnabled() ) {

                traceLog.trace("SENT GET TO MANAGER PROXY SERVLET");
                traceLog.trace("--- BEGIN CONTENTS OF GET REQUEST ---");
                traceLog.trace("GET ");

                if (m_proxyIP != null) {
                    // Do URL request when using proxy server
                    traceLog.trace("readManagerTransportMessage() - " + m_url.toString());
                } else {
                    traceLog.trace("readManagerTransportMessage() - " + m_url.getFile());
                }

                traceLog.trace("?request=REPLY HTTP/1.0");
                traceLog.trace("Host: "+m_url.getHost()+":"+m_port);
                traceLog.trace("Accept: text/plain, text/html, text/*");

                if ( m_httpHeaders != null ) {
                    for( int i = 0; i < m_httpHeaders.size(); i++ ) {
                        traceLog.trace( "readManagerTransportMessage() - " +
                                        (String)m_httpHeaders.elementAt(i) );
                    }
                }

                if (!cookies.isEmpty()) {
                    traceLog.trace("readManagerTransportMessage() - There are " +
                                   cookies.size() + " cookies");

                    for( int i = 0; i < cookies.size(); i++ ) {
                        traceLog.trace("readManagerTransportMessage() - " +
                                       (String)cookies.elementAt(i));
                    }
                }

                traceLog.trace("");
                traceLog.trace("--- END CONTENTS OF GET REQUEST ---");
                traceLog.trace("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");

            }

            // wait and read for the reply
            InputStream is = s.getInputStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(is));

            // Read the first line to see if there is data
            String sLine = in.readLine();

            if (sLine == null) {
                throw new IOException( "readManagerTransportMessage():  No data read from servlet");
            }

            traceLog.trace(sLine);

            if (sLine.indexOf("No Content") == -1) {

                // Read the headers until we get to the body
                do {
                    sLine = in.readLine();
                    if (sLine == null) {
                        throw new IOException( "readManagerTransportMessage():  No data read from servlet");
                    }
                    traceLog.trace(sLine);
                    if ( sLine.length() == 0 ) {
                        String cdpDataString = in.readLine();
                        traceLog.trace(cdpDataString);
                        if (cdpDataString != null) {
                          cdpData = Util.Base64Decode
                            (Util.toASCIIBytes(cdpDataString));
                          break;
                        } else
                          throw new IOException
                            ("The ManagerTransport reply contained no data");

                    }
                } while (sLine != null);
            }

            traceLog.trace("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");

        } catch( SocketException e ) {
            if( e.getMessage().toLowerCase().endsWith("closed") ) {
                traceLog.trace("Servlet closed the socket.");
            } else {
                traceLog.trace("", e );
            }
            failure = e;
        } catch( IOException e ) {
            traceLog.trace("readManagerTransportMessage() - IOException communicating with servlet", e);
        }

        try {
            if(s == null) {
               throw new IOException(
                  "readManagerTransportMessage() - Socket could not be closed because it was null!");
            } else {
               s.close();
               }
        } catch(IOException e) {
            traceLog.trace("readManagerTransportMessage() - Exception closing socket", e);
            if(s == null) {
               throw new IOException(
                  "readManagerTransportMessage() - Socket is null: " + e.getMessage());
            }
        }

        if (failure != null) throw failure;
        return cdpData;
    }

    private Socket openSocket() throws IOException {
        // create a socket for connection to the servlet
        Socket s;
        if (m_proxyIP==null) {
            s = new Socket(m_url.getHost(), m_port);
        } else {
            // Go through proxy server
            s = new Socket(m_proxyIP, m_proxyPort);
        }

        s.setSoTimeout(getSoTimeout());
        s.setSoLinger(getSoLinger() >= 0, Math.max(getSoLinger(), 0));
        return s;
    }

    private byte[] sendAndReceive(boolean expectReply) throws IOException, GeneralSecurityException {
        byte[] result = null;

        out.flush();

        ByteArrayOutputStream baos = (ByteArrayOutputStream)out;
        byte[] toSend = baos.toByteArray();
        sendData(toSend, expectReply);
        baos.reset();

        if (expectReply) {
            result = readData2();

            if (result == null) {
                throw new IOException("Could not read any data from the Manager");
            }

            in = new ByteArrayInputStream(result);
            traceLog.trace("Received " + result.length + " bytes from Authority");
        }

        return result;
    }

    public byte[] readPKIXCMPResponse(boolean expectReply) throws java.security.GeneralSecurityException, IOException {
        byte[] result = null;
        try {
            result = sendAndReceive(expectReply);
        } catch (IOException ioe) {
            String s = ioe.getMessage();
            traceLog.trace("HttpManagerClient: readPKIXCMPResponse() exception: " + s, ioe);
            throw ioe;
        }

        return result;
    }

    /**
     * Obtain a negative poll reply.
     */
    public void readNegPollRep() {
        // do nothing
    }

    public void setWebProxy(String proxyIP, int port)
        throws UnknownHostException, IOException
    {
        this.m_proxyIP = proxyIP;
        this.m_proxyPort = port;

        // Check whether the proxy server is there
        // If open, use Socket.close()
        (new Socket(this.m_proxyIP, this.m_proxyPort)).close();

        return;
    }


    /**
     * Adds an HTTP head to the HTTP GET message.
     *
     * @param headerName	Name of the header
     * @param headerValue	Value of the the header
     *
     * @exception java.lang.IllegalArgumentException
     *          An illegal HTTP header name was used.
     */
    public void addHttpHeader(String headerName, String headerValue)
        throws IllegalArgumentException {

        if (m_httpHeaders==null) {
            m_httpHeaders = new Vector();
        }

        if (!headerName.equalsIgnoreCase("host") &&
            !headerName.equalsIgnoreCase("accept") &&
            !headerName.equalsIgnoreCase("content-type") &&
            !headerName.equalsIgnoreCase("content-length"))

            m_httpHeaders.addElement(headerName+": "+
                                      headerValue+"\r\n");
        else
            throw new IllegalArgumentException("Invalid HTTP header: " +
                                               headerName+". This HTTP header field is reserved to tunneling request.");
    }
}
