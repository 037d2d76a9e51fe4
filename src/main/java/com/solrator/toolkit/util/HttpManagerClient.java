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
 * This is a PKI client proxy. This class allows PKI messages to be submitted and
 * received form Manager servlets via HTTP POST and GET requests.
 */
public class HttpManagerClient extends ManagerTransport {

    /**
     * Standard tracelog for the class.
     */
    private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.HttpManagerClient", "HttpManagerClient");

    /**
     * URL of the Manager servlet to talk to
     */
    private URL url = null;

    /**
     * port to contact: the one in the URL string, else the given default
     */
    private int port;

    /**
     * Boolean set once we determine whether or not the host and port are active
     */
    private boolean connected = false;

    /**
     * storage for cookies associated with this session
     */
    private Vector cookies = new Vector();

    /**
     * Boolean set to true if we have to send a "BEGIN" request to the
     * servlet
     */
    private boolean beginPending = false;

    /**
     * host name of a web proxy to use for sending HTTP POST or GET commands
     * to the servlet
     */
    private String proxyHost = null;

    /**
     * port of a web proxy to use for sending HTTP POST or GET commands to the
     * servlet
     */
    private int proxyPort;

    /**
     * Vector of <code>String</code> which is used to store any optional HTTP
     * headers sent to the servlet
     */
    private Vector httpHeaders = null;

    /**
     * Request field value when the request should form the beginning of a
     * tunnelling.
     */
    public final static String REQUEST_BEGIN = "BEGIN";

    /**
     * Request field value when the request should form the continuation of a
     * tunneling.
     */
    public final static String REQUEST_CONTINUE = "CONTINUE";

    /**
     * Response field value when a response data is expected.
     */
    public final static String RESPONSE_READ = "READ";

    /**
     * Response field value when a response data is not expected.
     */
    public final static String RESPONSE_NOREAD = "NOREAD";

    /**
     * PKIX4 Protocol
     */
    public final static String PROTOCOL_PKIX4 = "PKIX4";

    /**
     * PKIXCMP Protocol
     */
    public final static String PROTOCOL_PKIXCMP = "PKIXCMP";

    /**
     * Construct a <code>HttpManagerClient</code> object
     * 
     * @param servletHost URL of the servlet
     * @param port port number to use in case one is not present in the servlet
     *            URL
     * @param registerName the end entity's registered name
     * @exception MalformedURLException
     * @exception UnknownHostException
     * @exception IOException
     */
    public HttpManagerClient(String servletHost, int port, String registerName) throws MalformedURLException, UnknownHostException, IOException {
        url = new URL(servletHost);
        if (url.getPort() != -1) {
            this.port = url.getPort();
        } else {
            this.port = port;
        }
        recipientAddress = registerName;
        DNSLookup();
        // Initial capacity only; the buffer grows as needed and holds one outgoing message at a
        // time.
        out = new ByteArrayOutputStream(32768);
    }

    /**
     * Construct a <code>HttpManagerClient</code> object
     * 
     * @param servletHost URL of the servlet
     * @param port port number to use in case one is not present in the servlet
     *            URL
     * @exception MalformedURLException
     * @exception UnknownHostException
     * @exception IOException
     */
    public HttpManagerClient(String servletHost, int port) throws MalformedURLException, UnknownHostException, IOException {
        url = new URL(servletHost);
        if (url.getPort() != -1) {
            this.port = url.getPort();
        } else {
            this.port = port;
        }
        // Unlike the other constructor, recipientAddress is left unset and DNSLookup is not
        // called.
        out = new ByteArrayOutputStream(32768);
    }

    /**
     * The beginNewSession function will attempt to open a connection to the
     * servlet specified by the URL. The "connected" data member will be set to
     * true if a connection was successfully opened.
     * <p>
     */
    @Override
    public void beginNewSession() {
        // The probe socket is closed at once and proves only that the host or proxy accepted a
        // connection. connected is cleared first, so a failed probe leaves it false and
        // beginPending unchanged.
        connected = false;
        try {
            Socket s = null;
            if (proxyHost == null) {
                s = new Socket(url.getHost(), port);
            } else {
                s = new Socket(proxyHost, proxyPort);
            }
            s.close();
            connected = true;
        } catch (IOException x) {
            return;
        }
        /*
        * If we have succesfully connected, set beginPending boolean for
        * sendData()
        */
        beginPending = true;
    }

    /**
     * Tells whether the servlet (or the web proxy, when one is set) accepts a connection.
     */
    @Override
    public boolean isAvailable() {
        try {
            openSocket().close();
            return true;
        } catch (IOException x) {
            return false;
        }
    }

    /**
     * The endSession function will send an "ENDSESSION" message to the servlet
     * specified by the URL. The servlet will clean up the connection to the
     * other PKI session participant.
     * <p>
     */
    @Override
    public void endSession() {
        try {
            /*
            * Set the PKIMessage business data here
            */
            out.flush();
            // Read and reset together so the buffered bytes go out once and the next message
            // starts empty.
            byte[] byteStream = ((ByteArrayOutputStream) out).toByteArray();
            ((ByteArrayOutputStream) out).reset();
            String pem = Util.toASCIIString(Util.Base64Encode(byteStream));
            pem = new PEMString(pem).getPemString();
            /*
            * We send "ENDSESSION" as the request-type
            */
            StringBuffer sb = new StringBuffer("?");
            // With NOREAD the reply body is not read; postMessage still reads the reply headers
            // for cookies.
            sb.append("request=" + "ENDSESSION");
            sb.append("&response=" + RESPONSE_NOREAD);
            sb.append("&protocol=" + PROTOCOL_PKIXCMP);
            // postMessage throws when the post fails; here that is only traced.
            this.postMessage(pem, new String(sb));
            traceLog.trace("SENT ENDSESSION TO MANAGER PROXY SERVLET");
        } catch (IOException e) {
            traceLog.trace("Failed sending data to servlet", e);
        }
    }

    /**
     * sendData sends a protocol message or a negative poll to the Manager.
     * 
     * @param byteStream The byte array to be sent to the authority
     * @param replyExpected true if a reply is expected.
     */
    void sendData(byte[] byteStream, boolean replyExpected) throws IOException {
        /**
         * If tracing enabled, dump the PKIMessage to disk.
         */
        if (traceLog.isBasicTraceEnabled()) {
            // With basic tracing on, the raw message is written to a file in the working
            // directory, overwritten on each call; a failure writing it aborts the send.
            traceLog.trace("Sending " + byteStream.length + " bytes to Authority");
            FileOutputStream output = new FileOutputStream("dataToAuthorityOverTunnel.dat");
            try {
                output.write(byteStream);
                output.flush();
            } finally {
                output.close();
            }
            traceLog.trace("Wrote to dataToAuthorityOverTunnel.dat");
        }
        // connected is set only by a successful beginNewSession, so that call must come first.
        if (!connected) {
            throw new IOException("Could not connect to " + url.toString());
        }
        /*
        * Prepare the pki message using PEM encoding
        */
        String pem = Util.toASCIIString(Util.Base64Encode(byteStream));
        pem = new PEMString(pem).getPemString();
        try {
            traceLog.trace("SENDING " + byteStream.length + " binary bytes to servlet");
            traceLog.trace("Base64 encoded " + pem.length() + " bytes");
            /*
            * Construct the HTTP request type in the URL
            */
            StringBuffer sb = new StringBuffer("?");
            // Only the first POST after beginNewSession carries BEGIN. beginPending is cleared
            // only after postMessage returns, so a first post that throws sends BEGIN again.
            if (beginPending) {
                sb.append("request=" + REQUEST_BEGIN);
            } else {
                sb.append("request=" + REQUEST_CONTINUE);
            }
            if (replyExpected == true) {
                sb.append("&response=" + RESPONSE_READ);
            } else {
                sb.append("&response=" + RESPONSE_NOREAD);
            }
            sb.append("&protocol=" + PROTOCOL_PKIXCMP);
            postMessage(pem, new String(sb));
            /* After POST of data and BEGIN, reset beginPending */
            beginPending = false;
        } catch (IOException ioe) {
            traceLog.trace("HttpManagerClient could not POST data to servlet", ioe);
            throw ioe;
        }
    }

    /**
     * Handle I/O read
     * 
     * @exception GeneralSecurityException Exception related to the manager
     * @return PKIMessage byte array, or null if it could not be read
     */
    byte[] readData() throws GeneralSecurityException {
        // Returns null when the reply could not be read; the IOException is traced, not thrown.
        byte[] data = null;
        if (!connected) {
            throw new GeneralSecurityException("Could not connect to " + url.toString());
        }
        Socket s = null;
        try {
            data = readManagerMessage();
        } catch (IOException e) {
            traceLog.trace("HttpManagerClient: readData() exception: ", e);
        }
        return data;
    }

    /**
     * This function is called to POST the data (either a PKIMessage or a "BEGIN"
     * request to the Manager). It reads the HTTP reply headers and stores any
     * cookies set by the servlet.
     * 
     * @param byteStream The PEM encoded data to be sent to the Manager
     * @param queryString Query String sent with the HTTP POST request
     */
    private void postMessage(String byteStream, String queryString) throws IOException {
        Socket s = null;
        IOException failure = null;
        try {
            String pemPKIMessage = byteStream;
            /* open the connection used for the HTTP POST request */
            s = openSocket();
            /* construct HTTP POST header */
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 100000));
            out.writeBytes("POST ");
            /*
             * If a proxy host has been set, use the full URL here.
             */
            if (proxyHost != null) {
                // Through a proxy the request line needs the absolute URL; a direct connection
                // sends only the path and query of the servlet URL.
                out.writeBytes(url.toString());
            } else {
                out.writeBytes(url.getFile());
            }
            out.writeBytes(queryString + " HTTP/1.0\r\n");
            out.writeBytes("Content-Type: text/plain\r\n");
            // Content-Length counts characters; it equals the bytes sent because writeBytes writes
            // one byte per char and PEM text is ASCII.
            out.writeBytes("Content-Length: " + pemPKIMessage.length() + "\r\n");
            // The port is always written, even when it is the scheme's default.
            out.writeBytes("Host: " + url.getHost() + ":" + port + "\r\n");
            out.writeBytes("Accept: text/plain, text/html, text/*\r\n");
            /* Add any optional HTTP headers */
            if (httpHeaders != null) {
                for (int i = 0; i < httpHeaders.size(); i++) {
                    // Stored headers already end in CRLF (see addHttpHeader); cookies do not, so
                    // CRLF is added for them.
                    out.writeBytes((String) httpHeaders.elementAt(i));
                }
            }
            if (!cookies.isEmpty()) {
                for (int i = 0; i < cookies.size(); i++) {
                    out.writeBytes(cookies.elementAt(i) + "\r\n");
                }
            }
            // The blank line ends the header block; the PEM text follows as the body.
            out.writeBytes("\r\n");
            out.writeBytes(pemPKIMessage);
            out.flush();
            traceLog.trace("--- BEGIN REPLY FROM SERVLET ---");
            InputStream in = s.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String str = null;
            do {
                str = br.readLine();
                traceLog.trace(str);
                if (str == null) {
                    throw new IOException("post():  No data read from servlet");
                }
                if (str.startsWith("Set-Cookie")) {
                    int semi = str.indexOf(";");
                    if (semi == -1) {
                        semi = str.length();
                    }
                    /* dropping "Set-" turns the line into a "Cookie: ..." header */
                    String cookie = str.substring(4, semi);
                    traceLog.trace("COOKIE = " + cookie);
                    /* add only unique cookies */
                    if (!cookies.contains(cookie)) {
                        cookies.addElement(cookie);
                    }
                }
                /*
                * Keep looping until null line indicating start of HTTP reply
                * body. In HTTP response, header and body are separated by blank
                * line.
                */
            } while (str.length() != 0 && str != null);
            traceLog.trace("--- END OF REPLY FROM SERVLET ---");
        } catch (SocketException se) {
            if (!se.getMessage().toLowerCase().endsWith("closed")) {
                traceLog.trace("post() - Socket exception", se);
                failure = se;
            } else {
                /*
                * The servlet may close its socket once the post is
                * complete.
                */
                traceLog.trace("post() - Servlet closed the socket.");
            }
        } catch (IOException e) {
            traceLog.trace("post() - IOException communicating with servlet", e);
            failure = e;
        }
        // Runs after success and after every caught failure; the failure is thrown after the close.
        try {
            if (s == null) {
                throw new IOException("post() - Socket could not be closed!");
            }
            s.close();
        } catch (IOException e) {
            traceLog.trace("post() - Exception closing socket", e);
            if (s == null) {
                throw new IOException("post() - Socket is null: " + e.getMessage());
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * This function returns a PKIMessage to be parsed by readData(). It will
     * skip the HTTP header, terminated by the first blank line, and Base64
     * decode the line that follows it using IAIK.
     * <p>
     * 
     * @exception IOException I/O exception
     * @exception GeneralSecurityException Exception related to the manager
     * @return PKIMessage as byte array
     */
    private byte[] readManagerMessage() throws IOException, GeneralSecurityException {
        Socket s = null;
        byte[] data = null;
        try {
            s = openSocket();
            OutputStream os = s.getOutputStream();
            PrintWriter out = new PrintWriter(os, false);
            out.print("GET ");
            /*
            * If a proxy host has been set, use the full URL here.
            */
            if (proxyHost != null) {
                out.print(url.toString());
            } else {
                out.print(url.getFile());
            }
            // The poll asks for the pending reply with request=REPLY and has no body, so no
            // Content-Length is sent.
            out.print("?request=REPLY" + " HTTP/1.0\r\n");
            out.print("Host: " + url.getHost() + ":" + port + "\r\n");
            out.print("Accept: text/plain, text/html, text/*\r\n");
            /* Add any optional HTTP headers */
            if (httpHeaders != null) {
                for (int i = 0; i < httpHeaders.size(); i++) {
                    out.print((String) httpHeaders.elementAt(i));
                }
            }
            if (!cookies.isEmpty()) {
                for (int i = 0; i < cookies.size(); i++) {
                    out.print(cookies.elementAt(i) + "\r\n");
                }
            }
            out.print("\r\n");
            out.flush();
            if (traceLog.isBasicTraceEnabled()) {
                /**
                 * log the contents of the GET request
                 */
                traceLog.trace("SENT GET TO MANAGER PROXY SERVLET");
                traceLog.trace("--- BEGIN CONTENTS OF GET REQUEST ---");
                traceLog.trace("GET ");
                if (proxyHost != null) {
                    traceLog.trace("readManagerTransportMessage() - " + url.toString());
                } else {
                    traceLog.trace("readManagerTransportMessage() - " + url.getFile());
                }
                traceLog.trace("?request=REPLY HTTP/1.0");
                traceLog.trace("Host: " + url.getHost() + ":" + port);
                traceLog.trace("Accept: text/plain, text/html, text/*");
                if (httpHeaders != null) {
                    for (int k = 0; k < httpHeaders.size(); k++) {
                        traceLog.trace("readManagerTransportMessage() - " + httpHeaders.elementAt(k));
                    }
                }
                if (!cookies.isEmpty()) {
                    traceLog.trace("readManagerTransportMessage() - There are " + cookies.size() + " cookies");
                    for (int k = 0; k < cookies.size(); k++) {
                        traceLog.trace("readManagerTransportMessage() - " + cookies.elementAt(k));
                    }
                }
                traceLog.trace("");
                traceLog.trace("--- END CONTENTS OF GET REQUEST ---");
                traceLog.trace("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");
            }
            InputStream is = s.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            /*
            * Read the HTTP status line first.
            */
            String str = br.readLine();
            if (str == null) {
                throw new IOException("readManagerTransportMessage():  No data read from servlet");
            }
            traceLog.trace(str);
            String[] status = str.split(" ");
            if (status.length < 2 || !status[1].startsWith("2")) {
                throw new IOException("readManagerTransportMessage():  Servlet returned " + str);
            }
            /*
            * No need to read further if we encountered a HTTP status of "No
            * Content"
            */
            if (str.indexOf("No Content") == -1) {
                do {
                    str = br.readLine();
                    if (str == null) {
                        throw new IOException("readManagerTransportMessage():  No data read from servlet");
                    }
                    traceLog.trace(str);
                    /*
                    * If blank line encountered, it means next line will be
                    * encoded data
                    */
                    if (str.length() == 0) {
                        str = br.readLine();
                        traceLog.trace(str);
                        if (str != null) {
                            /* decode Base64 data using IAIK */
                            data = Util.Base64Decode(Util.toASCIIBytes(str));
                        } else {
                            throw new IOException("The ManagerTransport reply contained no data");
                        }
                        break;
                    }
                } while (str != null);
            }
            traceLog.trace("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");
        } catch (SocketException se) {
            // Socket exceptions reach the caller, unlike in postMessage; other IOExceptions are
            // traced and whatever was decoded, possibly null, is returned.
            if (!se.getMessage().toLowerCase().endsWith("closed")) {
                traceLog.trace("", se);
            } else {
                /*
                * The servlet may close its socket once the exchange is
                * complete.
                */
                traceLog.trace("Servlet closed the socket.");
            }
            /* Rethrow the socket exception to the caller */
            if (s != null) {
                s.close();
            }
            throw se;
        } catch (IOException e) {
            traceLog.trace("readManagerTransportMessage() - IOException communicating with servlet", e);
        }
        try {
            if (s == null) {
                throw new IOException("readManagerTransportMessage() - Socket could not be closed because it was null!");
            }
            s.close();
        } catch (IOException e) {
            traceLog.trace("readManagerTransportMessage() - Exception closing socket", e);
            if (s == null) {
                throw new IOException("readManagerTransportMessage() - Socket is null: " + e.getMessage());
            }
        }
        return data;
    }

    /**
     * openSocket opens a Socket connection to the URL specified, when the
     * HttpManagerClient object was instantiated. If a proxy host has been set,
     * the proxy's host and port are used for the Socket connection.
     * 
     * @return Socket
     */
    private Socket openSocket() throws IOException {
        Socket s;
        if (proxyHost == null) {
            s = new Socket(url.getHost(), port);
        } else {
            s = new Socket(proxyHost, proxyPort);
        }
        /* Set socket timeout and linger values. */
        s.setSoTimeout(getSoTimeout());
        // A negative linger value turns SO_LINGER off, and Math.max keeps the second argument
        // non-negative. Example: -1 gives setSoLinger(false, 0); 5 gives setSoLinger(true, 5).
        s.setSoLinger(getSoLinger() >= 0, Math.max(getSoLinger(), 0));
        return s;
    }

    /**
     * @param expectReply true if this isn't the last message of the session
     */
    private byte[] exchangeData(boolean expectReply) throws IOException, GeneralSecurityException {
        byte[] byteStream = null;
        /*
        * When we get here, the ASN.1 encoding is already done by the calling
        * methods.
        */
        out.flush();
        ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
        /*
        * Ok, write it out.
        */
        sendData(baos.toByteArray(), expectReply);
        // Reset only after sendData returns; if it throws, the bytes stay buffered and go out
        // again in front of the next message.
        baos.reset();
        if (expectReply == true) {
            /* Get the response and send it to a ByteArrayInputStream */
            byteStream = readData();
            // null here means no reply body: a "No Content" status or a read failure that was only
            // traced.
            if (byteStream == null) {
                throw new IOException("Could not read any data from the Manager");
            }
            in = new ByteArrayInputStream(byteStream);
            traceLog.trace("Received " + byteStream.length + " bytes from Authority");
        }
        return byteStream;
    }

    /**
     * Sends the buffered PKI message and reads the response from the server.
     *
     * @param expectReply true if this isn't the last message of the session
     * @throws java.security.GeneralSecurityException
     * @throws IOException if the client is not connected, or sending or reading fails
     * @return PKIMessage as byte array. Client has to pass the data to
     *         underlying PKI message object.
     */
    @Override
    public byte[] readPKIXCMPResponse(boolean expectReply) throws GeneralSecurityException, IOException {
        byte[] byteStream = null;
        try {
            // Send and read failures are traced and thrown on to the caller.
            byteStream = exchangeData(expectReply);
        } catch (IOException e) {
            traceLog.trace("HttpManagerClient: readPKIXCMPResponse() exception: " + e.getMessage(), e);
            throw e;
        }
        return byteStream;
    }

    /**
     * Read negative poll reply.
     * 
     * @exception IOException Miscellaneous I/O exception
     */
    @Override
    public void readNegPollRep() throws IOException {
        /*
        * Do a send of data
        */
        out.flush();
        ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
        /*
        * Send the data, marked as expecting a reply.
        */
        sendData(baos.toByteArray(), true);
        baos.reset();
    }

    /**
     * Sets the host and port to tunnel request through. Only one level of
     * tunnelling (no httproxy of a proxy) is provided.
     * 
     * @param host proxy host name
     * @param port proxy port
     * @throws java.net.UnknownHostException
     * @throws java.io.IOException
     */
    public void setWebProxy(String host, int port) throws UnknownHostException, IOException {
        /* Set the host and port to tunnel through. */
        this.proxyHost = host;
        this.proxyPort = port;
        /* Test connectivity of the host and port. */
        Socket s = new Socket(proxyHost, proxyPort);
        s.close();
    }

    /**
     * Adds an optional HTTP header to the HTTP request to the servlet. This
     * value will persist for all subsequent connects by this object.
     * <P>
     * The header is sent to the servlet in the form:
     * <BR>
     * &lt;name&gt;: &lt;value&gt;\r\n
     * 
     * @param name Header Name
     * @param value Header Value
     * @exception IllegalArgumentException Check for reserved HTTP header fields
     *                overwriting
     */
    public void addHttpHeader(String name, String value) throws IllegalArgumentException {
        if (httpHeaders == null) {
            httpHeaders = new Vector();
        }
        /*
        * HTTP header fields for the tunneling request can not be overwritten.
        * Exception is thrown to notify the user.
        */
        if (name.equalsIgnoreCase("host") || name.equalsIgnoreCase("accept") || name.equalsIgnoreCase("content-type") || name.equalsIgnoreCase("content-length")) {
            throw new IllegalArgumentException("Invalid HTTP header: " + name + ". This " + "HTTP header field is reserved to tunneling " + "request.");
        }
        // Stored with its trailing CRLF, which is why the request writers add none.
        httpHeaders.addElement(name + ": " + value + "\r\n");
    }

    /**
     * Returns the destination URL.
     *
     * @return String The destination URL.
     */
    @Override
    public String getAddress() {
        return url.toString();
    }

    /**
     * Returns URL's port number.
     *
     * @return int
     */
    @Override
    public int getPort() {
        // Returns -1 when the servlet URL named no port, not the fallback held in the port field.
        return url.getPort();
    }
}
