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
 * A component to provide a tunneled connection to an authority through the managerproxy servlet
 */
public class HttpManagerClient extends ManagerTransport
{
    /**
     * the web proxy host
     */
    private String proxyHost;
    /**
     * the web proxy port
     */
    private int proxyPort;
    /**
     * the server port
     */
    private int port;
    /**
     * The Debug Object
     */
    private static TraceLog log =
        TraceLogFactory.getInstance().
        getTraceLogInstance("com.solrator.toolkit.util.HttpManagerClient", "HttpManagerClient");
    public static final String PROTOCOL_PKIXCMP = "PKIXCMP";
    public static final String PROTOCOL_PKIX4 = "PKIX4";
    public static final String RESPONSE_NOREAD = "NOREAD";
    public static final String RESPONSE_READ = "READ";
    public static final String REQUEST_CONTINUE = "CONTINUE";
    public static final String REQUEST_BEGIN = "BEGIN";
    /**
     * the url of the servlet
     */
    private URL url = null;
    /**
     * the http headers
     */
    private Vector headers;
    /**
     * a flag with the connection state
     */
    private boolean connected;
    /**
     * a container to store cookies in.
     */
    private Vector cookies;
    /**
     * a flag indicating if a session has been created with the servlet
     */
    private boolean sessionStart;


    /**
     * add an HTTP header to be sent with the POST
     *
     * @param name the name of the HTTP header
     * @param value the value of the HTTP header
     * @exception IllegalArgumentException if the header is reserved for use by the manager tool
     */
    public void addHttpHeader(String name, String value) throws IllegalArgumentException
    {
        if (headers == null)
        {
            headers = new Vector();
        }
        if (name.equalsIgnoreCase("host") ||
            name.equalsIgnoreCase("accept") ||
            name.equalsIgnoreCase("content-type") ||
            name.equalsIgnoreCase("content-length"))
        {
            throw new IllegalArgumentException("Invalid HTTP header: " + name + ". This HTTP header field is reserved to tunneling request.");
        }
        headers.addElement((name + ": " + value + "\r\n"));
    }


    /**
     * set a web proxy host name and port number to pass through
     *
     * @param host the host name
     * @param port the port number
     * @exception IOException If an I/O error occurs.
     * @exception UnknownHostException if the proxy host cannot be resolved
     */
    public void setWebProxy(String host, int port) throws IOException, UnknownHostException
    {
        proxyHost = host;
        proxyPort = port;
        //ping the proxy to make sure it is valid, this throws
        //unknown host exception if it is invalid
        Socket socket = new Socket(proxyHost, proxyPort);
        socket.close();
    }


    /**
     * read the next PKIX CMP response from an Authority
     *
     * @param readResponse whether the viewer expects a response from the server, or if this is the last request sent.
     * @return an array containing the Base64-decoded bytes of the message
     * @exception GeneralSecurityException if no connection to the servlet is available
     * @exception IOException if the client is not connected, or sending or reading fails
     */
    public byte[] readPKIXCMPResponse(boolean readResponse) throws GeneralSecurityException, IOException
    {
        try
        {
            return exchange(readResponse);
        }
        catch (IOException e)
        {
            throw e;
        }

    }


    private byte[] exchange(boolean readResponse) throws GeneralSecurityException, IOException
    {
        byte[] message = null;

        out.flush();
        ByteArrayOutputStream os = (ByteArrayOutputStream) out;
        byte[] data = os.toByteArray();
        sendData(data, readResponse);
        os.reset();

        //only read data when the HTML viewer expects to receive data.
        if (readResponse)
        {
            //this gets the raw contents of the reply
            message = readData();
            if (message != null)
            {
                in = new ByteArrayInputStream(message);
                log.trace("Received " + message.length + " bytes from Authority");
            }
            else
            {
                throw new IOException("Could not read any data from the Manager");
            }
        }
        return message;
    }


    /**
     * open a socket to the url (through the web proxy if defined)
     * @return the connected socket
     */
    private Socket openSocket() throws IOException
    {
        Socket socket;
        if (proxyHost == null)
        {
            socket = new Socket(url.getHost(), port);
        }
        else
        {
            //send the request with a full URI to the web proxy
            socket = new Socket(proxyHost, proxyPort);
        }
        socket.setSoTimeout(getSoTimeout());
        socket.setSoLinger((getSoLinger() >= 0), Math.max(getSoLinger(), 0));
        return socket;
    }


    /**
     * fetch the reply from the servlet with an HTTP GET
     * @return the decoded reply, or null if there is none
     */
    private byte[] fetchReply() throws GeneralSecurityException, IOException
    {
        byte[] message = null;
        Socket socket = null;
        try
        {
            socket = openSocket();
            OutputStream os = socket.getOutputStream();
            PrintWriter writer = new PrintWriter(os, false);

            //use HTTP GET to fetch the FIRST reply contact the managerproxy servlet and get the reply
            writer.print("GET ");
            if (proxyHost != null)
            {
                writer.print(url.toString());
            }
            else
            {
                writer.print(url.getFile());
            }
            writer.print("?request=REPLY HTTP/1.0\r\n");
            writer.print("Host: " + url.getHost() + ":" + port + "\r\n");
            writer.print("Accept: text/plain, text/html, text/*\r\n");
            //add any extra header information
            if (headers != null)
            {
                //special http headers
                for (int i = 0; i < headers.size(); i++)
                {
                    writer.print((String) headers.elementAt(i));
                }
            }
            //add on any cookies lying around
            if (!cookies.isEmpty())
            {
                for (int i = 0; i < cookies.size(); i++)
                {
                    writer.print(cookies.elementAt(i) + "\r\n");
                }
            }
            writer.print("\r\n");
            writer.flush();
            //start displaying the http dialogue if neccessary
            if (log.isBasicTraceEnabled())
            {
                log.trace("SENT GET TO MANAGER PROXY SERVLET");
                log.trace("--- BEGIN CONTENTS OF GET REQUEST ---");
                log.trace("GET ");
                if (proxyHost != null)
                {
                    log.trace(url.toString());
                }
                else
                {
                    log.trace(url.getFile());
                }
                log.trace("?request=REPLY HTTP/1.0");
                log.trace("Host: " + url.getHost() + ":" + port);
                log.trace("Accept: text/plain, text/html, text/*");
                //add any extra header information
                if (headers != null)
                {
                    //special http headers
                    for (int i = 0; i < headers.size(); i++)
                    {
                        log.trace((String) headers.elementAt(i));
                    }
                }
                //add on any cookies lying around
                if (!cookies.isEmpty())
                {
                    for (int i = 0; i < cookies.size(); i++)
                    {
                        log.trace((String) cookies.elementAt(i));
                    }
                }
                log.trace("");
                log.trace("--- END CONTENTS OF GET REQUEST ---");
                log.trace("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");
            }
            InputStream is = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            //display the first line, usually HTTP/1.0 200 OK
            String bufferedLine = reader.readLine();
            String tmpStr;
            log.trace(bufferedLine);
            //there is no data in the servlet response
            if (bufferedLine != null && bufferedLine.indexOf("No Content") == -1)
            {
                do
                {
                    bufferedLine = reader.readLine();
                    log.trace(bufferedLine);
                    if (bufferedLine == null)
                    {
                        break;
                    }
                    if (bufferedLine.length() == 0)
                    {
                        tmpStr = reader.readLine();
                        log.trace(tmpStr);
                        //next line is the pem encoded data
                        if (tmpStr != null)
                        {
                            message = Util.Base64Decode(Util.toASCIIBytes(tmpStr));
                        }
                        break;
                    }
                } while (bufferedLine != null);
            }
            log.trace("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");
        }
        catch (SocketException x)
        {
            if (!(x.getMessage().toLowerCase().endsWith("closed")))
            {
                log.trace("", x);
            }
            else
            {
                log.trace("Servlet closed the socket.");
            }
        }
        catch (IOException x)
        {
            log.trace("", x);
        }
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            //servlet already closed socket
            log.trace("", e);
        }
        return message;
    }


    /**
     *  upload a request to the servlet with an HTTP POST
     */
    private void postRequest(String localData, String state) throws IOException
    {
        String requestMethod = "POST";

        Socket socket = null;
        String tmpStr;
        IOException failure = null;
        try
        {

            String contentLength = localData;
            //open the socket here
            socket = openSocket();
            OutputStream os = socket.getOutputStream();

            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(os, 100000));
            dos.writeBytes(requestMethod + " ");
            // use the full path name in the request when sending
            // to a web proxy
            if (proxyHost != null)
            {
                dos.writeBytes(url.toString());
            }
            else
            {
                dos.writeBytes(url.getFile());
            }
            dos.writeBytes(state + " HTTP/1.0\r\n");
            dos.writeBytes("Content-Type: text/plain\r\n");
            dos.writeBytes("Content-Length: " + contentLength.length() + "\r\n");
            dos.writeBytes("Host: " + url.getHost() + ":" + port + "\r\n");
            dos.writeBytes("Accept: text/plain, text/html, text/*\r\n");
            //add any extra header information
            if (headers != null)
            {
                //special http headers
                for (int i = 0; i < headers.size(); i++)
                {
                    dos.writeBytes((String) headers.elementAt(i));
                }
            }
            //add on any cookies lying around
            if (!cookies.isEmpty())
            {
                for (int i = 0; i < cookies.size(); i++)
                {
                    dos.writeBytes(cookies.elementAt(i) + "\r\n");
                }
            }
            dos.writeBytes("\r\n");
            dos.writeBytes(contentLength);
            dos.flush();

            log.trace("--- BEGIN REPLY FROM SERVLET ---");
            InputStream is = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            tmpStr = null;
            String bufferedLine;
            do
            {
                bufferedLine = reader.readLine();
                log.trace(bufferedLine);
                if (bufferedLine == null)
                {
                    break;
                }
                //store cookies in a vector so we can put them
                //back in the header in later POST or GET requests
                if (bufferedLine.startsWith("Set-Cookie"))
                {
                    int end = bufferedLine.indexOf(";");
                    if (end == -1)
                    {
                        end = bufferedLine.length();
                    }
                    String cookieStr = bufferedLine.substring(4, end);
                    log.trace("COOKIE = " + cookieStr);
                    cookies.addElement(cookieStr);
                }
                if (bufferedLine.length() == 0)
                {
                    break;
                }
            } while (bufferedLine != null);
            log.trace("--- END OF REPLY FROM SERVLET ---");
        }
        catch (SocketException x)
        {
            if (!(x.getMessage().toLowerCase().endsWith("closed")))
            {
                log.trace("Socket exception", x);
                failure = x;
            }
            else
            {
                log.trace("Servlet closed the socket.");
            }
        }
        catch (IOException x)
        {
            log.trace("", x);
            failure = x;
        }
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            //servlet already closed socket
            log.trace("", e);
        }
        if (failure != null)
        {
            throw failure;
        }
    }


    /**
     * Fetch the next reply from the servlet. return a byte[] of the received data
     *
     * @exception GeneralSecurityException if no connection to the servlet is available
     */
    byte[] readData() throws GeneralSecurityException
    {
        byte[] reply = null;

        if (!connected)
        {
            throw new GeneralSecurityException("Could not connect to " + url.toString());
        }
        Object fetchReplyReference = null;

        try
        {
            reply = fetchReply();
        }
        catch (IOException e)
        {
            log.trace("HttpManagerClient.readData() exception", e);
        }
        return reply;
    }


    /**
     * Send the data to the servlet as a Base64 encoded PEM string
     *
     * @exception IOException If an I/O error occurs.
     */
    void sendData(byte[] data, boolean readResponse) throws IOException
    {
        if (log.isBasicTraceEnabled())
        {
            log.trace("Sending " + data.length + " bytes to Authority");
            FileOutputStream outStream = new FileOutputStream("dataToAuthorityOverTunnel.dat");
            outStream.write(data);
            outStream.flush();
            outStream.close();
            log.trace("Wrote to dataToAuthorityOverTunnel.dat");
        }
        if (!connected)
        {
            throw new IOException("Could not connect to " + url.toString());
        }
        String asciiLocalData = Util.toASCIIString(Util.Base64Encode(data));
        PEMString pemString = new PEMString(asciiLocalData);
        String data1 = pemString.getPemString();
        try
        {
            log.trace("SENDING " + data.length + " binary bytes to servlet");
            log.trace("Base64 encoded " + data1.length() + " bytes");
            StringBuffer state = new StringBuffer("?");
            //define the request
            if (sessionStart)
            {
                state.append("request=" + REQUEST_BEGIN);
            }
            else
            {
                state.append("request=" + REQUEST_CONTINUE);
            }
            //define the response
            if (readResponse)
            {
                state.append("&response=" + RESPONSE_READ);
            }
            else
            {
                state.append("&response=" + RESPONSE_NOREAD);
            }
            state.append("&protocol=" + PROTOCOL_PKIXCMP);
            postRequest(data1, new String(state));
            sessionStart = false;
        }
        catch (IOException e)
        {
            log.trace("HttpManagerClient could not POST data to servlet", e);
            throw e;
        }
    }


    /**
     * Send an ENDSESSION command to the servlet together with any
     * data still buffered for the Authority.
     */
    public void endSession()
    {
        try
        {
            //get the last post data out
            out.flush();
            byte[] data = ((ByteArrayOutputStream) out).toByteArray();

            ((ByteArrayOutputStream) out).reset();
            String asciiLocalData = Util.toASCIIString(Util.Base64Encode(data));
            PEMString pemString = new PEMString(asciiLocalData);
            String data1 = pemString.getPemString();
            StringBuffer state = new StringBuffer("?");
            //define the request
            state.append("request=ENDSESSION");
            //define the response
            state.append("&response=NOREAD");
            state.append("&protocol=" + PROTOCOL_PKIXCMP);
            postRequest(data1, new String(state));
            log.trace("SENT ENDSESSION TO MANAGER PROXY SERVLET");
        }
        catch (IOException e)
        {
            log.trace("Failed sending data to servlet", e);
        }
    }


    /**
     * reset some local state such that all new communications follow a clean session with an Authority
     */
    public void beginNewSession()
    {
        connected = false;
        try
        {
            Socket s;
            // If we have a web proxy host and port set, then "ping" the web
            // proxy instead of the host directly.
            if (proxyHost == null)
            {
                s = new Socket(url.getHost(), port);
            }
            else
            {
                s = new Socket(proxyHost, proxyPort);
            }
            //ping the host to make sure it is valid, this throws
            //unknown host exception if it is invalid, which
            //is what we are after here.
            s.close();
            connected = true;
        }
        catch (IOException e)
        {
            return;
        }
        sessionStart = true;
    }


    /**
     * Constructor for the HttpManagerClient object
     *
     * @param tunnelAddr the address of the servlet
     * @param tunnelPort the port to connect to the servlet on
     * @param recipientAddress the address of the Authority
     * @exception IOException If an I/O error occurs.
     * @exception UnknownHostException if a host cannot be resolved
     * @exception MalformedURLException if the servlet address is not a valid URL
     */
    public HttpManagerClient
        (String tunnelAddr, int tunnelPort, String recipientAddress)
        throws IOException, UnknownHostException, MalformedURLException
    {
        connected = false;
        cookies = new Vector();
        sessionStart = false;
        proxyHost = null;
        headers = null;
        String serverUrl = tunnelAddr;
        url = new URL(serverUrl);
        // If the URL has the port number embedded in it then use it otherwise use the passed in port number
        if (url.getPort() != -1)
        {
            port = url.getPort();
        }
        else
        {
            port = tunnelPort;
        }
        this.recipientAddress = recipientAddress;
        //throws an exception if it can't resolve the DNS
        DNSLookup();
        out = new ByteArrayOutputStream(32768);
    }
}
