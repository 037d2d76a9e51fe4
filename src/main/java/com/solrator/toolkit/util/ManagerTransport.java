package com.solrator.toolkit.util;

import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustApplicationIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventCertificate;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.credentials.PKIXCMPUtils;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.resourcemonitor.HeartbeatEvent;
import com.solrator.toolkit.resourcemonitor.PollableResource;
import com.solrator.toolkit.resourcemonitor.Resource;
import com.solrator.toolkit.resourcemonitor.ResourceEvent;
import com.solrator.toolkit.resourcemonitor.ResourceEventHandler;
import com.solrator.toolkit.resourcemonitor.ResourceMonitor;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * The ManagerTransport class represents the
 * TCP based transport facility between the Toolkit and
 * Implementer. It also allows the developer to set up a periodic poll of the Event
 * Server specified by the host and port passed in through the constructor.
 */
public class ManagerTransport implements PollableResource
{
   /**
    * This field specifies the input stream.
    * @see #setStreams
    * @see #getInputStream
    */
   protected InputStream in = null;

   /**
    * This field specifies the output stream.
    * @see #setStreams
    * @see #getOutputStream
    */
   protected OutputStream out = null;

   /**
    * Only set in socket mode, by beginNewSession; endSession closes it and sets it back to null.
    */
   private Socket socket = null;

   /**
    * This field identifies this ManagerTransport within the Toolkit.
    * @see #ManagerTransport()
    * @see #ManagerTransport(String, int)
    * @see #ManagerTransport(InputStream, OutputStream, String)
    * @see #setStreams
    * @see #getAddress
    */
   protected String recipientAddress = null;

   /**
    * This field specifies the host name.
    * @see #ManagerTransport(String, int)
    * @see #ManagerTransport(String, int, String)
    */
   private String host = null;

   /**
    * This field specifies the port number.
    * @see #ManagerTransport(String, int)
    * @see #ManagerTransport(String, int, String)
    */
   private int port = 0;

   /**
    * True only after a host/port constructor. setStreams sets it to false again. beginNewSession
    * opens a socket only when it is true.
    */
   private boolean socketMode = false;


   /**
    * Read timeout in milliseconds, applied at the next beginNewSession. 0 means reads wait without
    * limit.
    */
   private int soTimeout ;

   /**
    * Linger time in seconds, applied at the next beginNewSession. -1 is the marker
    * setSoLinger(false, ...) stores for "linger off".
    */
   private int soLinger ;

   /**
    * Connect timeout in milliseconds. 0, the default, means connect waits without limit.
    */
   private int soConnectTimeout;

   /**
    * This field specifies the default value for <code>SO_TIMEOUT</code>.
    * @see #setSoTimeout
    */
   public static final int DEFAULT_SO_TIMEOUT = 180000;

   /**
    * This field specifies the default value for <code>SO_LINGER</code>.
    * @see #setSoLinger
    */
   public static final int DEFAULT_SO_LINGER = 180;

   /**
    * This field specifies the default value for the connect timeout.
    * @see #setSoConnectTimeout
    */
   public static final int DEFAULT_CONNECT_TIMEOUT = 0;

   /**
    * A reply's first header byte after the length must equal this flag, or readNegPollRep rejects
    * the reply.
    */
   private static final byte NEG_POLL_REP_FLAG = 0x03;
   private static final byte RESPONSE_FLAG = 0x05;
   /**
    * Wire header layout: a 4-byte big-endian length, then a 1-byte flag. The length counts the
    * flag byte plus the body.
    */
   private static final int HEADER_LENGTH = 5;
   /**
    * Shared by all reads. Each readHeader overwrites it, so getFlag and getLength describe only
    * the most recent header.
    */
   private byte[] header = new byte[HEADER_LENGTH];

   static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.ManagerTransport", "ManagerTransport");

   /**
    * No host and no streams are set. socketMode stays false, so beginNewSession only re-resolves
    * recipientAddress until setStreams is called.
    */
   public ManagerTransport()
   {
      this.soLinger = DEFAULT_SO_LINGER ;
      this.soTimeout = DEFAULT_SO_TIMEOUT ;
      this.soConnectTimeout = DEFAULT_CONNECT_TIMEOUT;
   }

   /**
    * Constructs a ManagerTransport object using TCP based communication socket.
    *
    *
    * @param host  The address of the Event Server to monitor
    * @param port  The port number of the the Event Server
    */
   public ManagerTransport(String host, String port)
   {
                 // Integer.parseInt throws NumberFormatException for a non-numeric port, before
                 // any field is set.
                 this(host, Integer.parseInt(port));
         }

   /**
    * Constructs a ManagerTransport object using TCP based communication socket.
    *
    *
    * @param host  The address of the Event Server to monitor
    * @param port  The port number of the the Event Server
    * @param recipientAddress  IP address or DNS name of the Event server
    */
   public ManagerTransport(String host, String port, String recipientAddress)
   {
                 this(host, Integer.parseInt(port), recipientAddress);
         }

   /**
    * Constructs a ManagerTransport object using socket based
    * communication.
    *
    * @param host  The address of the Event Server to monitor
    * @param port  The port number of the the Event Server
    */
   public ManagerTransport(String host, int port)
   {
      // this() runs first so the timeout and linger defaults are in place before the socket fields
      // are set.
      this();
      this.socketMode = true;
      this.host = host;
      this.port = port;
   }

   /**
    * Constructs a ManagerTransport object using socket based
    * communication.
    *
    * @param host The address of the Event Server to monitor
    * @param port The port number of the the Event Server
    * @param recipientAddress IP address or DNS name of the Event server
    */
   public ManagerTransport(String host, int port, String recipientAddress)
   {
      this();
      this.socketMode = true;
      this.host = host;
      this.port = port;
      this.recipientAddress = recipientAddress;
      // Replaces a resolvable name with its textual IP address. Without a recipientAddress,
      // beginNewSession later fills it from the connected peer.
      this.DNSLookup();
   }

   /**
    * Constructs a ManagerTransport object using user-specified
    * streams for communication, allowing for unique interactions
    * with a Implementer.
    * The <i>recipientAddress</i> field is set to <i>host</i>.
    *
    * @param in The input stream used by the ManagerTransport
    * @param out The output stream used by the ManagerTransport
    * @param host The address of the Implementer to interact with
    */
   public ManagerTransport(InputStream in, OutputStream out,
                          String host )
   {
      this();
      setStreams(in, out, host);
   }

   /**
    * Sender and recipient are the same empty directory name. Only the general info and the event
    * identifier carry content.
    */
   private PKIMessage buildEventMessage( EntrustEventIdentifier eventIdentifier )
   {
      EntrustApplicationIdentifier appID = new EntrustApplicationIdentifier( new byte [] {51});
          InfoTypeAndValue generalInfo = new InfoTypeAndValue(EntrustApplicationIdentifier.oid, appID.toASN1Object());
          GeneralName name = new GeneralName(GeneralName.directoryName, new Name());
          PKIHeader header = new PKIHeader(name, name);
          header.addGeneralInfo(generalInfo);

      // Fetch a user's certificate event
          ArrayList list = new ArrayList();
          // The certificate event entry carries only its OID and no value.
          list.add(new InfoTypeAndValue(EntrustEventCertificate.oid));
          list.add(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));
          // checkStatus treats a reply with body type 22 as success for this type-21 body.
          PKIBody body = new PKIBody(21, (InfoTypeAndValue [])list.toArray(new InfoTypeAndValue[list.size()]));

          PKIMessage message = new PKIMessage(header, body);

      return message;
   }

   /**
    * Sends an event request to the Event Server and reports whether it answered
    * with the expected response type.
    */
    synchronized public ResourceEvent checkStatus(Resource resource)
    {
       // Stays null when a reply arrives with a body type other than 22. In that case the caller
       // gets null rather than an event.
       HeartbeatEvent heartbeat = null;
       try
       {            
            PKIXCMPUtils pkixcmp = new PKIXCMPUtils(this);
            pkixcmp.send( buildEventMessage( new EntrustEventIdentifier(BigInteger.ONE) ) );
            PKIMessage response = pkixcmp.receive();
            if(22 == response.getBody().getType())
            {
               // Success is reported with 0. Both failure paths below use 300.
               heartbeat = new HeartbeatEvent("The Entrust PKI is functioning normally", 0, resource);
            }
       }
       catch (com.solrator.toolkit.exceptions.EntrustPKIXCMPException pkit)
       {
          heartbeat = new HeartbeatEvent("PKIX-CMP error during the Event Server Status: " + pkit.getMessage(), 300, resource);
       }
       catch (IllegalArgumentException iae)
       {
           heartbeat = new HeartbeatEvent(iae.getMessage(), 300, resource);
      }
       finally
       {
          // Runs on every path, including unexpected runtime exceptions. In stream mode this
          // closes and drops the caller's streams, so a later poll has no streams until setStreams
          // is called again.
          this.endSession();
       }
       return heartbeat;
    }

    /**
    * Sets up a periodic polling thread to check the Event Server described by this ManagerTransport
    */
    public ResourceMonitor periodicPoll(int pollingIntervalSeconds, ResourceEventHandler eventHandler, int agingThreshold)
    {
        Resource resource = new Resource(pollingIntervalSeconds, this);
        if(agingThreshold >= 0)
        {
            resource.setEventTrigger(agingThreshold);
        }
        ResourceMonitor monitor = new ResourceMonitor();
        monitor.addResource(resource);
        monitor.setEventHandler(eventHandler);
        resource.start();
        return monitor;
    }

   /**
    * Sets the input and output streams.
    *
    * @param in The input stream used by the ManagerTransport
    * @param out The output stream used by the ManagerTransport
    * @param host The address of the Implementer to interact with
    */
   public void setStreams(InputStream in, OutputStream out,
                          String host )
   {
      // Switches to stream mode even on an object built with a host and port. A socket opened
      // earlier is closed only by endSession.
      this.socketMode = false;
      this.in = in;
      this.out = out;
      this.recipientAddress = host;
      this.DNSLookup();
   }

   /**
    * A transport that tunnels the PKIX-CMP messages over HTTP or HTTPS to the manager proxy
    * servlet at the given URL.
    *
    * @param url              the URL of the servlet (http or https)
    * @param port             the port when the URL names none
    * @param recipientAddress RFC 822 e-mail of the PKI, or null
    */
   public static ManagerTransport getInstance(String url, int port, String recipientAddress)
       throws IOException
   {
       if (url.regionMatches(true, 0, "https:", 0, 6)) {
           return new HttpsManagerClientJSSE(url);
       }
       return new HttpManagerClient(url, port, recipientAddress);
   }

   /**
    * Returns the ManagerTransport's address.
    *
    * @return The ManagerTransport's address
    * @see #getInputStream
    * @see #getOutputStream
    */
   public String getAddress()
   {
      // Never returns null, so the value can go straight into messages.
      return ((recipientAddress == null) ? "<address not set>" : recipientAddress);
   }

   /**
    * Returns the port of the server, or 0 when the transport runs on caller streams.
    */
   public int getPort()
   {
      return port;
   }

   /**
    * Tells whether the server can be reached: in socket mode a connection to the host and port is
    * opened (within the connect timeout) and closed again; in stream mode both streams must be set.
    */
   public boolean isAvailable()
   {
      if (!socketMode)
      {
         return in != null && out != null;
      }
      Socket probe = new Socket();
      try
      {
         probe.connect(new InetSocketAddress(this.host, this.port), this.soConnectTimeout);
         return true;
      }
      catch (IOException e)
      {
         log.trace("Server not reachable", e);
         return false;
      }
      catch (IllegalArgumentException e)
      {
         log.trace("Server not reachable", e);
         return false;
      }
      finally
      {
         try
         {
            probe.close();
         }
         catch (IOException e)
         {
            // Ignored
         }
      }
   }

   /**
    * Returns the OutputStream this
    * ManagerTransport is writing to.
    *
    * @return The OutputStream
    * @see #getInputStream
    * @see #getAddress
    */
   public OutputStream getOutputStream()
   {
      return out;
   }

   /**
    * Returns the InputStream this
    * ManagerTransport is reading from.
    *
    * @return The InputStream
    * @see #getOutputStream
    * @see #getAddress
    */
   public InputStream getInputStream()
   {
      return in;
   }

   /**
    * Prepares the socket or streams for a new session.
    */
   public void beginNewSession()
   {
      // Stream mode has nothing to open; only the address is resolved again.
      if (!socketMode)
      {
         DNSLookup();
         return;
      }

      // A socket left from an earlier session is closed before reconnecting. A failed close is
      // only traced.
      if (socket != null)
      {
         try
         {
            socket.close();
         }
         catch (IOException e)
         {
            log.trace("Close socket failed", e);
            // Ignored
         }
      }

      // Connect and option failures are traced, not thrown. in and out then keep what they held
      // before, often null after endSession, so the failure only shows on first use of the
      // streams.
      try
      {
                 socket = new Socket();
                 InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
                 // A timeout of 0 makes connect wait without limit.
                 socket.connect(socketAddress, this.soConnectTimeout);

         // Disable the Nagle algorithm that can cause small messages to be buffered while waiting to accumulate a large packet, causing delays.
         socket.setTcpNoDelay(true);

         socket.setSoTimeout(this.soTimeout);

         // A negative value is the "off" marker stored by setSoLinger(false, ...).
         if (this.soLinger < 0)
         {
            socket.setSoLinger(false, 0);
         }
         else
         {
            socket.setSoLinger(true, this.soLinger);
         }

         in = socket.getInputStream();
         out = socket.getOutputStream();
         // Normally the same port that was requested; it is read back from the connected socket.
         this.port = socket.getPort();

         // A caller-supplied address is kept. Only an unset or empty one is replaced by the peer's
         // numeric address.
         if (recipientAddress == null || recipientAddress.length() == 0)
         {
            recipientAddress = socket.getInetAddress().getHostAddress();
         }
      }
      catch (java.io.IOException ioe)
      {
         log.trace("Socket configuration failed", ioe);
      }
      catch (IllegalArgumentException ioe)
      {
          log.trace("Socket configuration failed", ioe);
      }
   }

   /**
    * This method does the actual DNS lookup.
    * If you change the value of the recipientAddress member variable, you need to call
    * this method to resolve it again.
    */
   protected void DNSLookup()
   {
      // Null and empty addresses are left alone. A name is replaced by its IP text, and an IP text
      // stays the same. The lookup may block on DNS.
      if (recipientAddress != null && recipientAddress.length() != 0)
      {
         try
         {
            InetAddress addr = InetAddress.getByName(recipientAddress);
            recipientAddress = addr.getHostAddress();
         }
         catch (UnknownHostException e)
         {
            // An unresolvable address is left unchanged.
         }
      }
   }

   /**
    * Ends a session for this ManagerTransport.
    */
   public void endSession()
   {
      // Safe to call repeatedly. Each field is set to null in a finally block even when its close
      // fails, so the next call skips it.
      if (socket != null)
      {
         try
         {
            socket.close();
         }
         catch (IOException e)
         {
            log.trace("Close socket failed", e);
         }
         finally
         {
            socket = null;
         }
      }

      if (in != null)
      {
         try
         {
            in.close();
         }
         catch (Exception x)
         {
            log.trace("Close input stream failed", x);
         }
         finally
         {
            in = null;
         }
      }

      if (out != null)
      {
         try
         {
            out.close();
         }
         catch (Exception x)
         {
            log.trace("Close output stream failed", x);
         }
         finally
         {
            out = null;
         }
      }
   }

   /**
    * This method writes and flushes the given byte array to the output stream.
    *
    * @param data the bytes to send
    *
    * @exception IOException  If an I/O error occurs
    */
   void writeAndFlush(byte[] data)
   throws java.io.IOException
   {
     // Throws NullPointerException when no session has set out. An IOException is rethrown
     // unchanged.
     try
         {
       out.write(data);
       out.flush();
       }
     catch (IOException e)
     {
           throw e;
     }
   }

   /**
    * This method is no longer supported and always throws.
    *
    * @exception GeneralSecurityException always
    */
   public static final byte[] readManagerTransportMessage(InputStream in)
   throws java.io.IOException, GeneralSecurityException
   {
     throw new GeneralSecurityException("Proto PKIX is no longer supported");
   }

   /**
    * This method is no longer supported and always throws.
    *
    * @param  doFlush  ignored
    * @exception GeneralSecurityException always
   */
   public byte[] readPKIX4Response(boolean doFlush)
   throws GeneralSecurityException
   {
      throw new GeneralSecurityException("Proto PKIX is no longer supported");
   }

   /**
    * Does nothing.
    */
   public void setClientCredentials(
                                    X509Certificate certificate, X509Certificate trustedCert,
                                    PrivateKey        privateKey)
   {
   }

   /**
    * Returns an unsigned byte (positive value).
    */
   private final static int toUnsigned(byte arg)
   {
      // For example, (byte)0x82 is -126 and becomes 130.
      return ((arg >= 0) ? arg : (arg+256));
   }

   /**
    *  Determines the length of a DER/BER encoding.
    *
    *  @param  encoding A DER/BER encoding
    *
    *  @return The total length (type + length + contents)
    */
   public final static int calculateASNLength(byte [] encoding)
   {
      // Reads only the tag and length bytes. encoding must hold at least those, or an
      // ArrayIndexOutOfBoundsException is thrown.
      int offset = 0;
      int length = 0;

      // Low five tag bits all set means the tag number continues in the following bytes, which are
      // skipped here.
      if ((toUnsigned(encoding[offset]) & 0x1f) == 0x1f)
      {
         int i = 0;

         do
         {
            i = toUnsigned(encoding[++offset]);
         } while ((i & 0x80) != 0);
      }

      length = toUnsigned(encoding[++offset]);
      // Short form: one tag byte plus one length byte. For example, 30 03 .. gives 3 + 2 = 5.
      if (length < 0x80)
         return (length + offset + 1);

      // len is the number of length bytes. offs adds the tag byte and the initial length byte. For
      // example, 30 82 01 00 gives len 2, offs 4, content 256 and total 260.
      int len   = length - 0x80;
      int offs  = offset + 1 + len;
      length    = 0;
      offset    += 1;

      // Big-endian: the byte at position i from the end is multiplied by 256^i.
      for (int i = len - 1; i >= 0; i--)
      {
         int factor = 1;

         for (int j = 0; j < i; j++)
            factor *= 256;
         length += toUnsigned(encoding[offset]) * factor;
         offset += 1;
      }
      return length + offs;
   }

   /**
    * Returns -1 when linger is off.
    */
   public int getSoLinger()
   {
      return this.soLinger;
   }

   public int getSoTimeout()
   {
      return this.soTimeout;
   }


   public int getSoConnectTimeout()
   {
      return this.soConnectTimeout;
   }




   /**
    * Takes effect at the next beginNewSession. With on false, linger is ignored and -1 is stored.
    */
   public void setSoLinger(boolean on, int linger)
      throws IllegalArgumentException
   {
      if (on == false)
      {
         this.soLinger = -1;
      }
      else
      {
         if (linger < 0)
         {
            throw new IllegalArgumentException("'linger' cannot be negative");
         }

         this.soLinger = linger;
      }
   }

   /**
    * In milliseconds, checked only for sign. 0 is allowed and means no read timeout. Takes effect
    * at the next beginNewSession.
    */
   public void setSoTimeout(int timeout)
      throws IllegalArgumentException
   {
      if (timeout < 0)
      {
         throw new IllegalArgumentException("'timeout' cannot be negative");
      }

      this.soTimeout = timeout;
   }




   /**
    * In milliseconds. 0 means connect waits without limit. Takes effect at the next
    * beginNewSession.
    */
   public void setSoConnectTimeout(int timeout)
      throws IllegalArgumentException
   {
      if (timeout < 0)
      {
         throw new IllegalArgumentException("connect 'timeout' cannot be negative");
      }

      this.soConnectTimeout = timeout;
   }




   /**
    * Reads the response of a PKIX-CMP based PKI value request, expecting a body only if
    * <code>expectBody</code> is set to <code>true</code>.
    *
    * @param expectBody    Flag that indicates whether a response body is to be read
    * @return The response body (PKI value) read
    * @exception IOException
    *    Thrown if an I/O error (illegal flag, illegal length, unexpected end of data) occurs
    */
   public byte[] readPKIXCMPResponse(boolean expectBody) throws IOException, GeneralSecurityException
   {
      try
      {
         // Must come before the read, or a buffered request could leave both sides waiting.
         out.flush();  // ensure that the request is sent
         if (!expectBody)
         {
            // With no body expected, only the flush happens and nothing is read.
            return null;
         }

         readHeader();  // read header (flag and length)

         // check flag
         if (getFlag() != RESPONSE_FLAG)
         {
            throw new IOException("Incorrect message flag; required: '" +
                                  Util.toString(RESPONSE_FLAG) + "'H, found: '" +
                                  Util.toString(getFlag()) + "'H");
         }

         // check length
         int length = getLength();
         // Also rejects a negative length, which getLength produces when the top header bit is
         // set. Length 1 means a flag with an empty body.
         if (length < 1)
         {
            throw new IOException("Invalid message length; required: at least 1, found: " +
                                  length);
         }

         // read response body
         try
         {
            // The length includes the flag byte already read, so the body is one byte shorter.
            return readBody(length - 1);
         }
         catch (IOException e)
         {
            throw (IOException)new IOException(
               "Failed while reading the TCP-based PKI value").initCause(e);
         }
      }
      catch (IOException e)
      {
         // The outer catch also catches the IOExceptions thrown above, so every failure ends up
         // wrapped once more under this message.
         throw (IOException)new IOException(
            "Failed while reading a TCP-based PKI message").initCause(e);
      }
   }

   /**
    * Reads a 'negPollRep' PKIX-CMP error response.
    * @exception IOException   Thrown if an I/O error (illegal flag/length, non-empty message) occurs
    * @see #readPKIXCMPResponse
    */
   public void readNegPollRep() throws IOException
   {
      try
      {
         out.flush();  // ensure that the request is sent
         readHeader();  // read header (flag and length)
         // check flag
         if (getFlag() != NEG_POLL_REP_FLAG)
         {
            throw new IOException("Incorrect message flag; required: '" +
                                  Util.toString(NEG_POLL_REP_FLAG) + "'H, found: '" +
                                  Util.toString(getFlag()) + "'H");
         }

         // check length
         if (getLength() != 2)
         {
            // 2 means the flag plus a single value byte.
            throw new IOException("Invalid message length; required: 2, found: " +
                                  getLength());
         }

         // read response body (expecting one byte of zero)
         try
         {
            // read() returns -1 at end of stream, not a byte value.
            int read = in.read();
            if (read < 0)
            {
               throw new IOException("Unexpected end of data: Attempted to read 1 byte, but " +
                                     "was unable to");
            }
            if (read != 0x00)  // message value not empty
            {
               throw new IOException("Invalid message value; an empty message value is " +
                                     "required (single zero byte), found: " + Util.toString((byte)read));
            }
         }
         catch (IOException e)
         {
            throw (IOException)new IOException(
               "Failed while reading the TCP-based PKI value").initCause(e);
         }
      }
      catch (IOException e)
      {
         throw (IOException)new IOException(
            "Failed while reading a 'negPollRep' TCP-based PKI message").initCause(e);
      }
   }

   private byte getFlag()
   {
      // The flag is the last of the five header bytes.
      return header[4];
   }

   private int getLength()
   {
      // Big-endian. header[0] is not masked, so a set top bit gives a negative length. For
      // example, 00 00 01 00 gives 256.
      return (header[0] << 24) |
             ((header[1]&0xff) << 16) |
             ((header[2]&0xff) << 8) |
             (header[3]&0xff);
   }

   private void readHeader() throws IOException
   {
      try
      {
         // Blocks until all five bytes arrive or the stream ends.
         readFully(header, header.length);
      }
      catch (IOException e)
      {
         throw (IOException)new IOException("Failed while reading the TCP-based PKI message " +
            "header (length || flag)").initCause(e);
      }
   }

   private byte[] readBody(int length) throws IOException
   {
      // The chunk is capped at 8192, so a large declared length does not allocate its full size up
      // front. A length of 0 returns an empty array without reading.
      int chunkSize = Math.min(length, 8192);
      ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
      byte[] chunk = new byte[chunkSize];
      int readSoFar = 0;
      while (readSoFar < length)
      {
         // A read may return fewer bytes than asked, so the loop continues until exactly length
         // bytes are collected.
         int read = in.read(chunk, 0, Math.min(chunk.length, length - readSoFar));
         if (read < 0)  // EOF, but not all data read
         {
            throw new IOException("Unexpected end of data: Attempted to read " + length +
                                  " byte" + ((length != 0) ? "s" : "") + ", but was only able to read " +
                                  readSoFar + " byte" + ((readSoFar != 0) ? "s" : ""));
         }
         bos.write(chunk, 0, read);
         readSoFar += read;
      }
      return bos.toByteArray();
   }

   private void readFully(byte[] buffer, int length) throws IOException
   {
      int readSoFar = 0;
      int read;
      do {
         // Partial reads are allowed. The offset advances by what was read until the buffer is
         // full.
         read = in.read(buffer, readSoFar, length-readSoFar);
         if (read < 0)  // EOF, but not all data read
         {
            throw new IOException("Unexpected end of data: Attempted to read " + length +
                                  " byte" + ((length != 0) ? "s" : "") + ", but was only able to read " +
                                  readSoFar + " byte" + ((readSoFar != 0) ? "s" : ""));
         }
         readSoFar += read;
      } while (readSoFar < length);
   }

}
