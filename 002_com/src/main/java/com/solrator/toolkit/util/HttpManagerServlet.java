package com.solrator.toolkit.util;

import iaik.utils.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
	<B>This class is intended for experimental use only, 
	and is unsupported as a product offering.</B><P>
 *
 *	HttpManagerServlet is a Java Servlet that can be run from any HTTP server.
 *	A Servlet (as opposed to an Applet) is a Java program 
 *	that is executed by the web server.<P>
 *
 *	HttpManagerServlet configuration parameters are set in the web.xml file
 *	of the web application.  
 *	(Click on the following actions to create a new web application.<P>
 *	For IIS:
 *	 <OL>
 *	  <LI>Right-click Default Web Site.		
 *	  <LI>Select the "New.Virtual Directory" action.
 *	  <LI>Follow through the wizard to create a web application (.war) file.
 *			Be sure to select "Execute" access permission.
 *	  <LI>Copy HttpManagerServlet.war to the webapps directory.
 *			(Typically, \progra~1\webtools\tomcat\webapps or C:\Tomcat\webapps)
 *	  <LI>Copy the desired dads0.pse/dads1.pse directory to the 
 *			"webapps\HttpManagerServlet dir" directory. 
 *	 </OL>
 *	For Apache/Tomcat:
 *	 <OL>
 *	  <LI>Copy HttpManagerServlet.war to the webapps directory.
 *       (Which is typically C:/Program Files/Apache Software Foundation/Tomcat 6.0/webapps)
 *	  <LI>Copy the desired dads0.pse/dads1.pse file to the 
 *			"webapps\HttpManagerServlet" directory. 
 *	 </OL>
 *	 
 *
 *	The HttpManagerServlet requires the following arguments:<p>
 *
 *	<ul>
 *		<li><b>managerIP</b>         -- the IP address (in dotted-decimal notation) of the Authority Manager
 *		<li><b>managerPort</b>        -- the port on which the Manager is listening 
 *		</ul>
 */
public class HttpManagerServlet 
extends HttpServlet
implements SingleThreadModel
{

	/**	If debugging information is printed out.	*/
	private boolean debug = false;

  /**	The maximum time to wait for the client to get a response until the connection to the Manager is dropped.	*/
	private long maxLifetime = 3600 * 1000; // 1 hour in milliseconds
	
  /**	Last time we checked for dead sockets.	*/
	private static long lastCleanup = 0;	// So that we only go through the ConnectionTimes finding
										// stale socket connections no more than once every maxLifetime.

  /** Port that HttpManagerServlet connects to Manager on.	*/
	private int managerPort;

  /** IP that HttpManagerServlet connects to Manager on.	*/
	private String managerIP;

	/** Hashtable of reply data from Manager to the client.
		The id String of each client is used as the key.	*/
	private static Hashtable replies = null;

	/** Hashtable of times of last activity for each active session.
		The id String of each client is used as the key.	*/
	private static Hashtable connectionTimes = null;

	/** Hashtable of transports between active clients and the Manager.
		The id String of each client is used as the key.	*/
	private static Hashtable transports = null;

/**
 *	Initializes the servlet at start up time: sets the debug flag,
 *	looks up the maximum idle time and manager connection parameters,
 *	and initializes the static class reply and connection time tables.
 */
@Override
public void init(ServletConfig config) throws ServletException  {
	
	super.init(config);

	String debugStr = this.getInitParameter("debug");
	if( debugStr != null && debugStr.equals("true")) 
		debug = true;

	if( debug )
		System.out.println("Initializing HttpManagerServlet...");


	String lifetimeStr = this.getInitParameter("maximumLifetime");
	if( lifetimeStr != null )
		maxLifetime = 1000*(new Integer(lifetimeStr)).intValue();

	if( debug )
		System.out.println("Unclaimed responses will be discarded after: "
			+ maxLifetime + " milliseconds.");

    String managerIP = this.getInitParameter("managerIP");
    String managerPort = this.getInitParameter("managerPort");
	
	connectToManager(managerIP, managerPort);

	// Do these static initialiations only once. 
	// (i.e., do not blow away existing tables if this is a re-init).

	if( replies == null ) {

		if( debug )
			System.out.println("Initializing Hashtables...");

		// Create hashtable of responses
		// Key = String (client's session ID)
		// Value = byte[] (reply from Manager for that client)
		replies = new Hashtable(5, 0.75F);

		// Create hashtable of transports
		// Key = String (client's session ID)
		// Value = ManagerTransport
		transports = new Hashtable(5, 0.75F);

		// Create hashtable of last signal times for each client
		// Key = String (client's session ID)
		// Value = Date (last time of activity for client)
		connectionTimes = new Hashtable(5, 0.75F);
	}
	else {
		if( debug )
			System.out.println("*** Hashtables previously Initialized ***");
	}

	if( lastCleanup == 0 )
		lastCleanup = new java.util.Date().getTime();

}

	public String getServletInfo() {
		return("Example PKI(TM) Security Toolkit for the Java(R) Platform Manager Proxy Servlet");
	}

/**
 *	Processes a POST request from a client.
 *	Depending on the command included in the request, the Servlet
 *	may forward the message to the Manager and process the reply from it.
 *
 * 	@param req The HTTP POST request
 * 	@param resp The HTTP response
 *
 * 	@exception ServletException General servlet error
 * 	@exception IOException HTTP I/O error
 */
public synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) 
	throws ServletException, IOException {

	boolean beginSessionCmd 	= false;
	boolean responseExpected 	= false;
	boolean isPkixCmp	 		= false;
	ManagerTransport 	transport 	= null;
	String 				clientsID 	= null;
	Cookie 				c 			= null;
	byte[]				replyBytes	= null;

	if( debug )
		System.out.println("Entering " + req.getMethod());

	byte[] requestBytes = null;
	StringTokenizer q;

	//
	// Parse the parameters from req.getQueryString() ourselves, as a fallback
	// for parameters that req.getParameter does not return.
	//
	Hashtable paramsHashtable = new Hashtable();
	String paramvStr = req.getQueryString();
	
	if( paramvStr != null ) {
		q = new StringTokenizer( paramvStr, "&" );
		while( q.hasMoreTokens() ) {
			String pair = q.nextToken();
			int eq = pair.indexOf('=');
			if( eq > 0 )
				paramsHashtable.put( pair.substring(0, eq), pair.substring(eq+1) ); // name, then value
		}
	}

	long now = new java.util.Date().getTime();

	if( lastCleanup + maxLifetime < now ){

		// Clean out any stale socket connections...

		Enumeration e = transports.keys();

		while( e.hasMoreElements() ) {

			String key = (String)e.nextElement();

			if( ((java.util.Date)connectionTimes.get(key)).getTime() < lastCleanup ) {

				if( debug )
					System.out.println("Removed stale Manager connection: " + key);

				// Close the socket connection and remove the entries

				transport = (ManagerTransport)transports.get(key);

				if( transport != null )
					transport.endSession();

				transports.remove(key);
				connectionTimes.remove(key);
				replies.remove(key);
			}
		}
		lastCleanup = now; // Next lastCleanup time is now!
	}

	//
	//	Find the Servlet's Cookie from the BROWSER 
	// 	(Cookie won't exist during BEGINSESSION)
	//
	Cookie[] cookies = req.getCookies();
	if( cookies != null ) {

		for( int i=0; i<cookies.length; ++i ) {

			c = cookies[i];

			if( c.getName().equalsIgnoreCase("CLIENTID")) {

				clientsID = c.getValue();
				if( debug ) System.out.println("cookie.getName: " + c.getName());
				if( debug ) System.out.println("cookie.getValue(): " + c.getValue());
				break;
			}
		}
	}

	HttpSession session = req.getSession( true ); // Create if necessary

	String reqString = req.getParameter("request");

	//
	// Fall back to the parameter from the query string
	//
	if( reqString == null )
		reqString = (String)paramsHashtable.get("request");

	if( "BEGIN".equals(reqString)) {
		if( debug ) System.out.println("BEGINSESSION REQUEST WAS RECEIVED");
		beginSessionCmd = true;
	} else if( "CONTINUE".equals(reqString)){
	} else if( debug )
		System.out.println("Received bad query string");

	String respString = req.getParameter("response");

	if( respString == null )
		respString = (String)paramsHashtable.get("response");

	if( respString != null ) {
		if( respString.equals("READ")) {
			if( debug ) System.out.println("A RESPONSE IS EXPECTED");
			responseExpected = true;
		} else if( respString.equals("NOREAD")){
		} else if( debug )
			System.out.println("Received bad query string");
	}

	String proto = req.getParameter("protocol");

	if( proto == null )
		proto = (String)paramsHashtable.get("protocol");

	if( proto != null ) {
		if( proto.equals("PKIXCMP")) {
			if( debug ) System.out.println("It's a PKIX-CMP message");
			isPkixCmp = true;
		} else if( proto.equals("PKIX4")){
			if( debug ) System.out.println("It's a proto PKIX4 message");
			isPkixCmp = false;
		} else if( debug )
			System.out.println("Received bad query string");
	}

	// this manager is needed for BEGINSESSION (since clientsID may be null)
	if( debug ) System.out.println("id: " + clientsID);
	if( clientsID == null ) {
		if( debug ) System.out.println("id is null. Get id from session.");
		clientsID = session.getId();
		if( debug ) System.out.println("session.getId: " + clientsID);

		transport = new ManagerTransport(managerIP, managerPort);
		if( debug ) System.out.println("manager created.");
		ManagerTransport previous = (ManagerTransport)transports.put(clientsID, transport);
		if( previous != null )
			previous.endSession();
		connectionTimes.put(clientsID, new java.util.Date() );
	} else {
		//	Get the Manager that this Browser's session is talking to.
		if( debug ) System.out.println("id is not null: " + clientsID);
		transport = (ManagerTransport)transports.get(clientsID);
		if( debug ) System.out.println("get manager by id. done.");
		if( transport == null ) {
			//	Manager connection was closed... reconnect...
			if( debug ) System.out.println("manager is null. Create a new manager.");
			transport = new ManagerTransport(managerIP, managerPort);
			if( debug ) System.out.println("manager created.");
			transports.put(clientsID, transport);
			connectionTimes.put(clientsID, new java.util.Date() );
		}
	}

	connectionTimes.put(clientsID, new java.util.Date() );

	if( beginSessionCmd )
			transport.beginNewSession();
	if( debug ) System.out.println(req.getQueryString() + " received from client " + clientsID);

	if( isPkixCmp && managerPort == PKIXCMP_PORT ) {
		if( debug ) System.out.println("Client " + clientsID + " requested PKIX-CMP to port " + managerPort + " (?)");
	} 
	else if( isPkixCmp == false && managerPort == PKIX4_PORT ) {
		if( debug ) System.out.println("Client " + clientsID + " requested PKIX4 to port " + managerPort + " (?)");
	}

	resp.setContentType("text/html");
	resp.setStatus(HttpServletResponse.SC_OK);

	c = new Cookie("CLIENTID", clientsID);

	resp.addCookie(c);

	if( debug ) System.out.println("addCookie: (" + c.getName() + ", " + c.getValue() + ")");

	if( transport == null ) {
		if( debug ) System.out.println("NOT CONNECTED TO MANAGER -- CANNOT FORWARD MESSAGE FROM CLIENT");
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No manager");
		return;
	} else
		if( debug ) System.out.println("FOUND A MANAGER for this client");

	String reqText = (String)req.getReader().readLine();

	if( reqText == null ) {
		if( debug ) System.out.println("Request from client was null!");

		PrintWriter pw = resp.getWriter();
		pw.println("ACK");
		pw.flush();
		pw.close();

		if( debug )
			System.out.println("RESPONDED to POST");

		return;
	} else {
		//	the request from client is still PEM encoded (base 64)... need to decode

		requestBytes = Util.Base64Decode( Util.toASCIIBytes( reqText ));

		if( debug ) System.out.println(
			"RECEIVED "+reqText.getBytes().length+" bytes from client"+
			"\r\n"+
			reqText);
		if( debug ) System.out.println("Base64 decoded as " + 
			requestBytes.length + " bytes");
	}

	if( debug ) System.out.println("Forwarding message to Authority...");

	transport.sendMessage( requestBytes );

	if( responseExpected ) {
		try {
			replyBytes = null;

			if( isPkixCmp ) {
				replyBytes = transport.readPKIXCMPResponse(true);
				if( debug ) System.out.println("RECEIVED REPLY FROM MANAGER: " + replyBytes.length + " bytes");
				replies.put(c.getValue(), replyBytes );
				if( debug ) System.out.println("Adding to hashtable with key: " + c.getValue());
				if( debug ) System.out.println("Hashtable contains replies for " + replies.size() + " clients");
	
			} else {
				if( debug ) System.out.println("Proto-PKIX reply requested by client, but Proto-PKIX is no longer supported");
			}
		} catch(Exception e) {
			if(debug) {
				System.err.println(e.toString());
				e.printStackTrace();
			}
		}
	}

	PrintWriter pw = resp.getWriter();
	pw.println("ACK");
	pw.flush();
	pw.close();

	if( debug )
		System.out.println("RESPONDED to POST");
}


/**
 *	Services a GET request from a client.<p>
 *
 *	A <b>request=ENDSESSION</b> parameter ends the client's session;
 *	any other request returns the reply pending for the client.
 *
 * 	@param req The HTTP request
 * 	@param resp The HTTP response
 *
 * 	@exception ServletException General servlet error
 * 	@exception IOException I/O error
 */
public synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) 
	throws ServletException, IOException {

	boolean endSessionCmd = false;
	ManagerTransport transport = null;
	String 	clientsID = null;
	Cookie 	c = null;
	byte[] 	replyBytes = null;

	if( debug ) System.out.println("Entering " + req.getMethod());
	if( debug ) System.out.println("Hashtable contains replies for " + replies.size() + " clients");

	//
	//	Find the Servlet's Cookie from the BROWSER 
	// 	(Cookie won't exist during BEGINSESSION)
	//
	Cookie[] cookies = req.getCookies();

	if( cookies != null ) {

		for( int i=0; i<cookies.length; ++i ) {
			c = cookies[i];
			if( c.getName().equalsIgnoreCase("CLIENTID")) {
				clientsID = c.getValue();
				if( debug ) System.out.println("cookie.getName: " + c.getName());
				if( debug ) System.out.println("cookie.getValue(): " + c.getValue());
				break;
			}
		}
	}

	if( clientsID == null ) {

		if( debug ) System.out.println("Did not find a session ID for client");
		resp.setContentType("text/html");
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No id for client");

		if( debug ) System.out.println("SENT SC_BAD_REQUEST BACK TO CLIENT");
		return;
	}

	String reqString = req.getParameter("request");

	//
	//	If it's ENDSESSION, close the socket and clear hashtables too
	//

	if( "ENDSESSION".equals(reqString)) {
		endSessionCmd = true;

		if( debug ) System.out.println("Received ENDSESSION from " + clientsID);

		transport = (ManagerTransport)transports.get(clientsID);
		if( transport != null )
			transport.endSession();

		transports.remove(clientsID);
		connectionTimes.remove(clientsID);
		replies.remove(clientsID);
	}

	resp.setContentType("text/html");
	resp.setStatus(HttpServletResponse.SC_OK);

	PrintWriter pw = resp.getWriter();

	PEMString pem = null;

	if( !endSessionCmd ) {

		replyBytes = (byte[])replies.get(clientsID);
		replies.remove(clientsID); 

		if( replyBytes == null ) {
			// no reply is pending for this client
			if( debug ) System.out.println("**** FAILED TO FIND A REPLY FOR THIS CLIENT ****");
			resp.sendError(HttpServletResponse.SC_NO_CONTENT, "NULL REPLY"); 
		}
		else {

			if( debug ) System.out.println("Found a reply for client " + clientsID);
			//	PEM encode the reply and send it.

			pem = new PEMString( Util.toASCIIString(Util.Base64Encode( replyBytes )));

			if( pem != null ) { 
				pw.println(pem.getPemString());
			} 
			else {
				if( debug ) System.out.println("FAILED to send manager reply for request " + reqString);
			}
		}
	}
	pw.flush();
	pw.close();

	if( debug )
		System.out.println("RESPONDED to GET");

}


	private final static int PKIXCMP_PORT = 709;
	private final static int PKIX4_PORT   = 829;

/**
	Connects to the supplied essential/toolkit Manager IP and port numbers.
	<p>
	@param  ip   IP address of the Manager.
	@param  port Port number 
   */
private synchronized void connectToManager(String ip, String port) 
	throws UnavailableException {

	if( ip != null && port != null )
		;
	else throw new UnavailableException(this, "*** NO IP and PORT specified  ***");

	if( debug ) System.out.println("Attempting connection to Manager at " + ip + ":" +port);	

	managerIP   = ip;
	managerPort = new Integer(port);

	//	TEST that we can connect before allowing Servlet init!

	ManagerTransport transport = new ManagerTransport(ip, managerPort, ip);

	if( transport != null ) {
		transport.beginNewSession();
		if( debug ) System.out.println("CONNECTED !");		
		transport.endSession();
	} else {
		if( debug ) System.out.println("NOT CONNECTED !");		
		throw new UnavailableException(this, "*** MANAGER REFUSED CONNECTION  ***");
	}
}


}
