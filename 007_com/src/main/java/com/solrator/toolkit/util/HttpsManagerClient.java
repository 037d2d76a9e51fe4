/*
 * Carries PKIXCMP messages to a manager proxy servlet over SSL, optionally through an HTTP proxy.
 * Callers write message bytes into the inherited out buffer. readPKIXCMPResponse base64-encodes
 * them and POSTs them with a query marking BEGIN or CONTINUE and READ or NOREAD. When blocking, it
 * then fetches the answer with a separate GET ?request=REPLY and exposes it through the inherited
 * in stream. Each request opens its own socket through openSocket and closes it afterwards, so
 * state between requests lives only in the connected and newSession flags and in cookies taken
 * from Set-Cookie replies. beginNewSession must succeed before data can be sent or read, and
 * endSession posts whatever is still buffered with request=ENDSESSION.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Utils;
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
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class HttpsManagerClient extends ManagerTransport
{

    /**
     * sendData and endSession spell the query values they use as literals, so changing one of
     * these constants alone does not change what goes on the wire.
     */
    public static final String PROTOCOL_PKIXCMP = "PKIXCMP";
    public static final String PROTOCOL_PKIX4 = "PKIX4";
    public static final String RESPONSE_READ = "READ";
    public static final String RESPONSE_NOREAD = "NOREAD";
    public static final String REQUEST_CONTINUE = "CONTINUE";
    public static final String REQUEST_BEGIN = "BEGIN";
    /**
     * Assigned in the constructor only after initConnection returns, so it is still null while
     * initConnection runs; openSocket and beginNewSession build every socket from it.
     */
    private SSLClientContext sslContext;
    /**
     * Extra headers passed to Utils.proxyConnect for every socket opened; being a Hashtable, it
     * rejects null names or values.
     */
    private Map proxyHeaders;
    /**
     * Complete header lines, each ending in CRLF, written into both the POST and the GET; null
     * until the first addHttpHeader call.
     */
    private Vector headers;
    private URL url;
    /**
     * The URL's own port when it names one, else the constructor's port; used both for the socket
     * and for the Host header.
     */
    private int port;
    private int proxyPort;
    private String proxyHost;
    /**
     * Request header lines such as "Cookie: id=7" built from Set-Cookie replies; nothing removes
     * them, so a cookie received twice is sent twice.
     */
    private Vector cookies;
    /**
     * Set only by a successful beginNewSession probe; sendData and readData refuse to run while it
     * is false.
     */
    private boolean connected;
    /**
     * True from a successful beginNewSession until the first successful POST, which makes that
     * POST carry request=BEGIN.
     */
    private boolean newSession;
    /**
     * Holds the SSL debug output of the latest socket while basic tracing is on; openSocket closes
     * and replaces it each time.
     */
    private FileOutputStream sslDebugStream;
    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.HttpsManagerClient", "HttpsManagerClient");

    /**
     * The header applies to every socket opened afterwards; a null name or value throws
     * NullPointerException from the Hashtable.
     */
    public void addProxyHttpHeader(String name, String value)
    {
        proxyHeaders.put(name, value);
    }

    public void addHttpHeader(String name, String value)
        throws IllegalArgumentException
    {
        if(headers == null)
            headers = new Vector();
        // postRequest and fetchReply write these four headers themselves, so a caller's value for
        // any of them is dropped silently, whatever its case.
        if(name.equalsIgnoreCase("host") || name.equalsIgnoreCase("accept") || name.equalsIgnoreCase("content-type") || name.equalsIgnoreCase("content-length"))
            return;
        // For example, addHttpHeader("X-Id", "42") stores the line "X-Id: 42\r\n", which is
        // written verbatim into later requests.
        StringBuffer value2 = new StringBuffer();
        value2.append(name);
        value2.append(": ");
        value2.append(value);
        value2.append("\r\n");
        headers.addElement(value2.toString());
    }

    public void setWebProxy(String proxyHost, int proxyPort)
        throws IOException, UnknownHostException
    {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        // Opening and closing a plain socket checks that the proxy is reachable, so an unreachable
        // proxy throws here, and therefore from the constructor; a null host just clears the
        // proxy.
        if(proxyHost != null)
        {
            Socket proxySocket = new Socket(this.proxyHost, this.proxyPort);
            proxySocket.close();
        }
    }

    /**
     * Sends everything written to out since the last exchange. With blocking true, it returns the
     * decoded reply, never null, and makes it readable through in. With false, it returns null
     * after posting with response=NOREAD.
     */
    public byte[] readPKIXCMPResponse(boolean blocking)
        throws GeneralSecurityException, IOException
    {
        try
        {
            return exchangeData(blocking);
        }
        catch(IOException iex)
        {
            // IOException and GeneralSecurityException both reach the caller.
            throw iex;
        }
    }

    private byte[] exchangeData(boolean blocking)
        throws GeneralSecurityException, IOException
    {
        byte response[] = null;
        out.flush();
        // out must still be the ByteArrayOutputStream set in initConnection, otherwise this cast
        // throws ClassCastException.
        ByteArrayOutputStream b = (ByteArrayOutputStream)out;
        byte b2[] = b.toByteArray();
        sendData(b2, blocking);
        // The buffer is reset only after sendData returns, so if the POST throws, the same bytes
        // are sent again on the next call.
        b.reset();
        if(blocking)
        {
            response = readData();
            // fetchReply returns null both for a No Content reply and for an I/O error it
            // swallowed, and both cases end in this exception.
            if(response == null)
                throw new IOException((new StringBuffer("No response from ")).append(url.toString()).toString());
            in = new ByteArrayInputStream(response);
            log.trace((new StringBuffer("Received ")).append(response.length).append(" bytes from Authority").toString());
        }
        return response;
    }

    private SSLSocket openSocket()
        throws IOException
    {
        SSLSocket sslSocket;
        java.net.InetAddress proxyAddress;
        if(proxyHost == null)
        {
            // With no proxy configured, proxyConnect is called without a proxy address but still
            // receives proxyHeaders.
            sslSocket = Utils.proxyConnect(url.getHost(), port, sslContext, proxyHeaders);
        } else
        {
            proxyAddress = InetAddress.getByName(proxyHost);
            sslSocket = Utils.proxyConnect(url.getHost(), port, sslContext, proxyAddress, proxyPort, proxyHeaders);
        }
        if(log.isBasicTraceEnabled())
        {
            if(sslDebugStream != null)
                sslDebugStream.close();
            // Passing false truncates the file, so the log holds only the most recent connection.
            sslDebugStream = new FileOutputStream("HttpsManagerClient_ssl.log", false);
            sslSocket.setDebugStream(sslDebugStream);
        }
        sslSocket.setSoTimeout(getSoTimeout());
        // A negative linger value disables SO_LINGER: -1 gives setSoLinger(false, 0), while 5
        // gives setSoLinger(true, 5).
        sslSocket.setSoLinger(getSoLinger() >= 0, Math.max(getSoLinger(), 0));
        return sslSocket;
    }

    private byte[] fetchReply()
        throws GeneralSecurityException, IOException
    {
        SSLSocket socket;
        byte response[];
        response = null;
        socket = null;
        try
        {
            socket = openSocket();
            OutputStream sslout = socket.getOutputStream();
            PrintWriter pw = new PrintWriter(sslout, false);
            pw.print("GET ");
            pw.print(url.getFile());
            pw.print("?request=REPLY HTTP/1.0\r\n");
            StringBuffer sb;
            if(url.getPort() == -1)
                sb = (new StringBuffer()).append("Host: ").append(url.getHost()).append(":").append(port);
            else
                sb = (new StringBuffer()).append("Host: ").append(url.getHost()).append(":").append(url.getPort());
            sb = sb.append("\r\n");
            pw.print(sb.toString());
            pw.print("Accept: text/plain, text/html, text/*\r\n");
            if(headers != null)
            {
                for(int i = 0; i < headers.size(); i++)
                    pw.print((String)headers.elementAt(i));

            }
            if(!cookies.isEmpty())
            {
                for(int i = 0; i < cookies.size(); i++)
                    pw.print((new StringBuffer()).append((String)cookies.elementAt(i)).append("\r\n").toString());

            }
            // The blank line ends the headers; the GET has no body.
            pw.print("\r\n");
            pw.flush();
            if(log.isBasicTraceEnabled())
            {
                log.trace("SENT GET TO MANAGER PROXY SERVLET");
                log.trace("--- BEGIN CONTENTS OF GET REQUEST ---");
                log.trace("GET ");
                log.trace(url.getFile());
                log.trace("?request=REPLY HTTP/1.0\r\n");
                log.trace(sb.toString());
                log.trace("Accept: text/plain, text/html, text/*\r\n");
                if(headers != null)
                {
                    for(int i = 0; i < headers.size(); i++)
                        log.trace(((String)headers.elementAt(i)).trim());

                }
                if(!cookies.isEmpty())
                {
                    for(int i = 0; i < cookies.size(); i++)
                        log.trace((String)cookies.elementAt(i));

                }
                log.trace("--- END CONTENTS OF GET REQUEST ---");
                log.trace("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");
            }
            InputStream reply = socket.getInputStream();
            BufferedReader isr = new BufferedReader(new InputStreamReader(reply));
            String response_line = isr.readLine();
            log.trace(response_line);
            // A status line containing "No Content", such as "HTTP/1.0 204 No Content", or an
            // empty stream leaves response null; any other status line is followed into the
            // headers.
            if(response_line != null && response_line.indexOf("No Content") == -1)
            {
                do
                {
                    response_line = isr.readLine();
                    log.trace(response_line);
                    if(response_line == null)
                    {
                        break;
                    }
                    // the body follows the blank line that ends the headers
                    if(response_line.length() == 0)
                    {
                        // Only the single line after the blank line is read and decoded, so the
                        // reply body must arrive as one base64 line.
                        String b64Response = isr.readLine();
                        log.trace(b64Response);
                        response = Util.Base64Decode(Util.toASCIIBytes(b64Response));
                        break;
                    }
                } while(true);
            }
            log.trace("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");
        }
        catch(SocketException se)
        {
            // A SocketException whose message ends in "closed" counts as the servlet ending the
            // connection; here every exception is only logged, so this method returns null instead
            // of throwing.
            if(!se.getMessage().toLowerCase().endsWith("closed"))
                log.trace("Socket exception", se);
            else
                log.trace("Servlet closed the socket.");
        }
        catch(IOException e)
        {
            log.trace("IOException communicating with servlet", e);
        }
        // Closing in its own try keeps a close failure from discarding a response that was already
        // decoded.
        try
        {
            if(socket != null)
                socket.close();
        }
        catch(IOException e)
        {
            log.trace("Exception closing socket", e);
        }
        return response;
    }

    private void postRequest(String data, String query)
        throws IOException
    {
        SSLSocket socket = null;
        IOException failure = null;
        try
        {
            // data is already base64 text prepared by sendData or endSession and is sent unchanged
            // as the body.
            String base64Body = data;
            socket = openSocket();
            // The buffer lets the request line, headers and body leave together on the single
            // flush below.
            OutputStream outBuf = new BufferedOutputStream(socket.getOutputStream(), 100000);
            DataOutputStream out_data = new DataOutputStream(outBuf);
            out_data.writeBytes("POST ");
            out_data.writeBytes(url.getFile());
            // query begins with "?", so the line reads, for example, "POST
            // /ca/cmp?request=BEGIN&response=READ&protocol=PKIXCMP HTTP/1.0".
            out_data.writeBytes((new StringBuffer(String.valueOf(query))).append(" HTTP/1.0\r\n").toString());
            out_data.writeBytes("Content-Type: text/plain\r\n");
            // Content-Length counts characters, and writeBytes writes one byte per char, so the
            // two match for base64 text.
            out_data.writeBytes((new StringBuffer("Content-Length: ")).append(base64Body.length()).append("\r\n").toString());
            StringBuffer sb;
            if(url.getPort() == -1)
                sb = (new StringBuffer()).append("Host: ").append(url.getHost()).append(":").append(port);
            else
                sb = (new StringBuffer()).append("Host: ").append(url.getHost()).append(":").append(url.getPort());
            sb = sb.append("\r\n");
            out_data.writeBytes(sb.toString());
            out_data.writeBytes("Accept: text/plain, text/html, text/*\r\n");
            if(headers != null)
            {
                for(int i = 0; i < headers.size(); i++)
                    out_data.writeBytes((String)headers.elementAt(i));

            }
            if(!cookies.isEmpty())
            {
                for(int i = 0; i < cookies.size(); i++)
                    out_data.writeBytes((new StringBuffer()).append((String)cookies.elementAt(i)).append("\r\n").toString());

            }
            out_data.writeBytes("\r\n");
            out_data.writeBytes(base64Body);
            out_data.flush();
            log.trace("--- BEGIN REPLY FROM SERVLET ---");
            InputStream reply = socket.getInputStream();
            BufferedReader isr = new BufferedReader(new InputStreamReader(reply));
            String value = null;
            String response_line = null;
            // read the response headers, remembering any cookies the servlet sets
            do
            {
                response_line = isr.readLine();
                log.trace(response_line);
                if(response_line != null && response_line.startsWith("Set-Cookie"))
                {
                    // "Set-Cookie: id=7; Path=/" cuts at the semicolon, and substring(4, index)
                    // yields "Cookie: id=7", ready to send as a request header.
                    int index = response_line.indexOf(";");
                    if(index == -1)
                        index = response_line.length();
                    value = response_line.substring(4, index);
                    log.trace((new StringBuffer("COOKIE = ")).append(value).toString());
                    cookies.addElement(value);
                }
            } while(response_line != null && response_line.length() != 0);
            log.trace("--- END OF REPLY FROM SERVLET ---");
        }
        catch(SocketException se)
        {
            if(!se.getMessage().toLowerCase().endsWith("closed"))
            {
                log.trace("Socket exception", se);
                // Unlike fetchReply, this method keeps failures other than a closed socket and
                // rethrows them after the socket is closed.
                failure = se;
            }
            else
                log.trace("Servlet closed the socket.");
        }
        catch(IOException e)
        {
            log.trace("IOException communicating with servlet", e);
            failure = e;
        }
        try
        {
            if(socket != null)
                socket.close();
        }
        catch(IOException e)
        {
            log.trace("Exception closing socket", e);
        }
        if(failure != null)
            throw failure;
    }

    /**
     * Converts fetchReply's outcome into null on an I/O error, and throws GeneralSecurityException
     * when no session is connected.
     */
    byte[] readData()
        throws GeneralSecurityException
    {
        if(!connected)
            throw new GeneralSecurityException((new StringBuffer("Could not connect to ")).append(url.toString()).toString());
        byte data[] = null;
        try
        {
            data = fetchReply();
        }
        catch(IOException iex)
        {
            log.trace("HttpsManagerClient.readData() exception", iex);
            return null;
        }
        return data;
    }

    void sendData(byte data[], boolean blocking)
        throws IOException
    {
        // With basic tracing on, the raw bytes are written to dataToAuthorityOverTunnel.dat,
        // overwriting it each call, even before the connection check.
        if(log.isBasicTraceEnabled())
        {
            log.trace((new StringBuffer("Sending ")).append(data.length).append(" bytes to Authority").toString());
            FileOutputStream fos = new FileOutputStream("dataToAuthorityOverTunnel.dat");
            fos.write(data);
            fos.flush();
            fos.close();
            log.trace("Wrote to dataToAuthorityOverTunnel.dat");
        }
        if(!connected)
            throw new IOException((new StringBuffer("Could not connect to ")).append(url.toString()).toString());
        String b64Data = Util.toASCIIString(Util.Base64Encode(data));
        b64Data = (new PEMString(b64Data)).getPemString();
        try
        {
            log.trace((new StringBuffer("SENDING ")).append(data.length).append(" binary bytes to servlet").toString());
            log.trace((new StringBuffer("Base64 encoded ")).append(b64Data.length()).append(" bytes").toString());
            // The first call after beginNewSession with blocking true gives
            // "?request=BEGIN&response=READ&protocol=PKIXCMP"; a later non-blocking call gives
            // "?request=CONTINUE&response=NOREAD&protocol=PKIXCMP".
            StringBuffer urlBuffer = new StringBuffer("?");
            if(newSession)
                urlBuffer.append("request=BEGIN");
            else
                urlBuffer.append("request=CONTINUE");
            if(blocking)
                urlBuffer.append("&response=READ");
            else
                urlBuffer.append("&response=NOREAD");
            urlBuffer.append("&protocol=PKIXCMP");
            String query = new String(urlBuffer);
            postRequest(b64Data, query);
            // Cleared only after the POST succeeds, so a failed first send is retried as BEGIN.
            newSession = false;
        }
        catch(IOException iex)
        {
            log.trace("Could not POST data to servlet", iex);
            throw iex;
        }
    }

    /**
     * The credentials take effect through sslContext, which openSocket uses for every later
     * socket.
     */
    public void setClientCredentials(X509Certificate cert, X509Certificate cacert, PrivateKey privateKey)
    {
        try
        {
            sslContext.clearClientCredentials();
            // The chain is the client certificate followed by the CA certificate; any failure is
            // logged and may leave the context with no client credentials.
            X509Certificate list[] = new X509Certificate[2];
            list[0] = cert;
            list[1] = cacert;
            sslContext.addClientCredentials(list, privateKey);
        }
        catch(Exception exception)
        {
            log.trace("Could not set client credentials", exception);
        }
    }

    /**
     * Posts whatever is still in out, possibly nothing, with request=ENDSESSION and reads no reply
     * body. It checks neither connected nor newSession, and it logs I/O errors without rethrowing
     * them.
     */
    public void endSession()
    {
        try
        {
            out.flush();
            ByteArrayOutputStream b1 = (ByteArrayOutputStream)out;
            byte b3[] = b1.toByteArray();
            b1.reset();
            String b64Data = Util.toASCIIString(Util.Base64Encode(b3));
            b64Data = (new PEMString(b64Data)).getPemString();
            StringBuffer urlBuffer = new StringBuffer("?");
            urlBuffer.append("request=ENDSESSION");
            urlBuffer.append("&response=NOREAD");
            urlBuffer.append("&protocol=PKIXCMP");
            String query = new String(urlBuffer);
            postRequest(b64Data, query);
            log.trace("SENT ENDSESSION TO MANAGER PROXY SERVLET");
        }
        catch(IOException iex)
        {
            log.trace("IOException in endSession", iex);
        }
    }

    public void beginNewSession()
    {
        // connected is cleared first, so a failed probe leaves sendData and readData refusing to
        // run.
        connected = false;
        try
        {
            SSLSocket sslSocket;
            // With a proxy set, the probe socket goes to proxyHost:proxyPort rather than to the
            // server.
            if(proxyHost == null)
                sslSocket = new SSLSocket(url.getHost(), port, sslContext);
            else
                sslSocket = new SSLSocket(proxyHost, proxyPort, sslContext);
            sslSocket.close();
            connected = true;
        }
        catch(IOException e)
        {
            // On failure, newSession keeps its previous value.
            return;
        }
        newSession = true;
    }

    private void initConnection(String serverURL, int port, String recipientAddress)
        throws IOException, UnknownHostException, MalformedURLException
    {
        if(serverURL.toLowerCase().startsWith("https"))
            serverURL = (new StringBuffer("http")).append(serverURL.substring(5)).toString();
        url = new URL(serverURL);
        if(url.getPort() != -1)
            this.port = url.getPort();
        else
            this.port = port;
        this.recipientAddress = recipientAddress;
        DNSLookup();
        // Collects outgoing message bytes between exchanges; 32768 is the starting capacity, and
        // the buffer grows as needed.
        out = new ByteArrayOutputStream(32768);
        // The proxy comes from the https.proxyHost system property, with https.proxyPort
        // defaulting to 80; when the host is unset, proxyPort keeps its current value, 0 in a new
        // object.
        proxyHost = System.getProperty("https.proxyHost");
        if(proxyHost != null)
            proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
        setWebProxy(proxyHost, proxyPort);
    }

    public HttpsManagerClient(String serverURL, int port, String recipientAddress, SSLClientContext sslContext)
        throws IOException, UnknownHostException, MalformedURLException
    {
        url = null;
        connected = false;
        cookies = new Vector();
        newSession = false;
        proxyHost = null;
        headers = null;
        proxyHeaders = new Hashtable();
        this.sslContext = null;
        initConnection(serverURL, port, recipientAddress);
        // sslContext is built only after initConnection succeeds, so a bad URL, failed lookup or
        // unreachable proxy throws before any context exists.
        this.sslContext = new SSLClientContext(sslContext);
    }

    public HttpsManagerClient(String serverURL, int port, String recipientAddress)
        throws IOException, UnknownHostException, MalformedURLException
    {
        url = null;
        connected = false;
        cookies = new Vector();
        newSession = false;
        proxyHost = null;
        headers = null;
        proxyHeaders = new Hashtable();
        sslContext = null;
        initConnection(serverURL, port, recipientAddress);
        // Without a supplied context, a fresh one is created with only the CipherSuite.CS_RSA
        // suites enabled.
        sslContext = new SSLClientContext();
        sslContext.setEnabledCipherSuites(CipherSuite.CS_RSA);
    }

}
