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

public class HttpManagerServlet extends HttpServlet implements SingleThreadModel
{

    private boolean debugEnabled = false;
    private long sessionLifetime = 60 * 60 * 1000; //Default to one hour

    private static long lastCleanupTime = 0;
    private int managerPort;
    private String managerIP;
    private static Hashtable pendingReplies = null;
    private static Hashtable connectionTimes = null;
    private static Hashtable managers = null;

    private static final int PKIX4_PORT = 829;

    private static final int PKIX_CMP_PORT = 709;
    
    //************************************************************
    //           SERVLET METHODS
    //************************************************************
    /**
    * Initializes the global variable managerIP. The name for this init 
    * parameter is "managerIP".
    * Initializes the global variable managerPort. The name for this init 
    * parameter is "managerPort".
    */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        String debugString = getInitParameter("debug");
        if( debugString != null && debugString.equals("true") )
        {
            debugEnabled = true;
        }

        if( debugEnabled ) System.out.println("Initializing HttpManagerServlet...");

        String maxLifeString = getInitParameter("maximumLifetime");
        if(maxLifeString != null)
        {
            sessionLifetime = 1000L * (new Integer(maxLifeString)).intValue();
        }

        if( debugEnabled )
        {
            System.out.println("Unclaimed responses will be discarded after: "+sessionLifetime+" milliseconds.");
        }

        String ip = this.getInitParameter("managerIP");
        String portStr = this.getInitParameter("managerPort");

        //Throws an UnavailableException
        connectToManager(ip, portStr);

        if(pendingReplies == null)
        {
            if(debugEnabled) System.out.println("Initializing Hashtables...");
            pendingReplies = new Hashtable(5, (float).75);
            managers = new Hashtable(5, (float).75);
            connectionTimes = new Hashtable(5, (float).75);
        }
        else
        {
            if(debugEnabled) System.out.println("*** Hashtables previously Initialized ***");
        }

        if(lastCleanupTime == 0)
        {
            lastCleanupTime = new Date().getTime();
        }
    }

    public String getServletInfo()
    {
        return("Entrust Authority(TM) Security Toolkit for the Java(R) Platform Manager Proxy Servlet");
    }

    
    //********************************************************
    //             SERVER HTTP POST
    //********************************************************
    /**
     * Receives a POST request from a client and forwards its data to
     * the Manager, storing the reply if one is requested. The response is
     * then written back with a status code of "OK".
     */
    public synchronized void doPost(HttpServletRequest req, HttpServletResponse res) 
        throws ServletException, IOException
    {
        boolean beginSession = false;
        boolean readResponse = false;
        boolean pkixCMP = false; //assume it's using proprietary PKIX4 protocol if not specified

        byte[] inBytes = null;

        ManagerTransport manager = null;

        if(debugEnabled) System.out.println("Entering "+req.getMethod());

        //Record the keys and values of the query string
        Hashtable qParts = new Hashtable();

        String queryString = req.getQueryString();

        if(queryString != null)
        {
            StringTokenizer st = new StringTokenizer(queryString,"&");

            while(st.hasMoreTokens())
            {
                String pair = st.nextToken();
                int eq = pair.indexOf('=');
                if(eq > 0)
                {
                    qParts.put(pair.substring(0, eq), pair.substring(eq+1));
                }
            }
        }

        //Create an ID for this client session
        String id = null;

        //This server cleans up the Manager objects if they time out
        Date now = new Date();
        long nowTime = now.getTime();
        long attemptTime = lastCleanupTime + sessionLifetime;

        if(attemptTime < nowTime)
        {
            Enumeration idsEnum = managers.keys();
            ManagerTransport staleManager = null;

            while(idsEnum.hasMoreElements())
            {
                String currentId = (String)idsEnum.nextElement();
                Date currentDate = (Date)connectionTimes.get(currentId);

                if(currentDate.getTime() < lastCleanupTime) //Stale Manager
                {
                    if( debugEnabled )
                    {
                        System.out.println("Removed stale Manager connection: "+currentId);
                    }
                    staleManager = (ManagerTransport)managers.get(currentId);

                    if(staleManager != null)
                    {
                        staleManager.endSession();
                    }

                    managers.remove(currentId);
                    connectionTimes.remove(currentId);
                    pendingReplies.remove(currentId);
                }
            }
            lastCleanupTime = nowTime;
        }

        //Look for cookie in HTTP headers
        Cookie[] cookies = req.getCookies();
        if(cookies != null)
        {
            for(int i=0; i<cookies.length; i++)
            {
                Cookie c = cookies[i];
                if(c.getName().equalsIgnoreCase("CLIENTID"))
                {
                    id = c.getValue();
                    if( debugEnabled )
                    {
                        System.out.println("cookie.getName: "+c.getName());
                        System.out.println("cookie.getValue(): "+c.getValue());
                    }
                    break;
                }
            }
        }
        
        //Get the session, creating one if necessary
        HttpSession session = req.getSession(true);

        //See if a BEGIN was received
        String request = req.getParameter("request");

        if(request == null)
        {
            request = (String)qParts.get("request");
        }

        //The clients post ENDSESSION; it ends the session as the GET form does
        if("ENDSESSION".equals(request))
        {
            doGet(req, res);
            return;
        }

        if("BEGIN".equals(request))
        {
            if(debugEnabled) System.out.println("BEGINSESSION REQUEST WAS RECEIVED");
            beginSession = true;
        }
        else if(!"CONTINUE".equals(request))
        {
            if(debugEnabled) System.out.println("Received bad query string");
        }

        //See if a READ was received
        String response = req.getParameter("response");

        if(response == null)
        {
            response = (String)qParts.get("response");
        }

        if( response != null )
        {
            if(response.equals("READ"))
            {
                if(debugEnabled) System.out.println("A RESPONSE IS EXPECTED");
                readResponse = true;
            }
            else if(!response.equals("NOREAD"))
            {
                if(debugEnabled) System.out.println("Received bad query string");
            }
        }

        //See if PKIX-CMP or PKIX4 requested (PKIX4 is default)
        String whichProto = req.getParameter("protocol");
        if( whichProto == null )
        {
            whichProto = (String)qParts.get("protocol");
        }

        if( whichProto != null )
        {
            if(whichProto.equals("PKIXCMP"))
            {
                if(debugEnabled) System.out.println("It's a PKIX-CMP message");
                pkixCMP = true;
            }
            else if(whichProto.equals("PKIX4"))
            {
                if(debugEnabled) System.out.println("It's a proto PKIX4 message");
                pkixCMP = false;
            }
            else if(debugEnabled) System.out.println("Received bad query string");
        }

        if(debugEnabled) System.out.println("id: "+id);

        //If id is null, this is a new session with the client
        if(id == null)
        {
            if(debugEnabled) System.out.println("id is null. Get id from session.");

            id = session.getId();

            if(debugEnabled) System.out.println("session.getId: "+id);

            //Make a new Manager connection
            manager = new ManagerTransport(managerIP, managerPort);

            if(debugEnabled) System.out.println("manager created.");

            ManagerTransport previous = (ManagerTransport)managers.put(id, manager);
            if(previous != null)
            {
                previous.endSession();
            }

            //Keep track of when the connection is made, so stale
            // connections can be cleaned up later
            connectionTimes.put(id, new Date());
        }
        else
        {
            if(debugEnabled) System.out.println("id is not null: "+id);

            //Get the manager for the id found
            manager = (ManagerTransport)managers.get(id);

            if(debugEnabled) System.out.println("get manager by id. done.");

            if(manager == null)
            {
                if(debugEnabled) System.out.println("manager is null. Create a new manager.");

                manager = new ManagerTransport(managerIP, managerPort);

                if(debugEnabled) System.out.println("manager created.");

                managers.put(id, manager);
                connectionTimes.put(id, new Date());

            }
        }

        connectionTimes.put(id, new Date());

        //Begin new session with the manager if requested
        if(beginSession)
            manager.beginNewSession();


        if(debugEnabled) System.out.println(req.getQueryString()+" received from client "+id);

        if(pkixCMP && managerPort == PKIX_CMP_PORT)
        {
            if(debugEnabled) System.out.println("Client "+id+" requested PKIX-CMP to port "+managerPort+" (?)");
        }
        else if(!pkixCMP && managerPort == PKIX4_PORT)
        {
            if(debugEnabled) System.out.println("Client "+id+" requested PKIX4 to port "+managerPort+" (?)");
        }

        //Send response back with a status code of OK
        res.setContentType("text/html");
        res.setStatus(HttpServletResponse.SC_OK);

        //Construct and send cookie with client id
        Cookie c = new Cookie("CLIENTID",id);
        res.addCookie(c);
        if(debugEnabled) System.out.println("addCookie: ("+c.getName()+", "+c.getValue()+")");

        if(manager == null)
        {
            if(debugEnabled) System.out.println("NOT CONNECTED TO MANAGER -- CANNOT FORWARD MESSAGE FROM CLIENT");
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,"No manager");
            return;
        }
        else if(debugEnabled)
        {
            System.out.println("FOUND A MANAGER for this client");
        }

        //Read the POST request from the client
        String reqFromClient = req.getReader().readLine();

        if(reqFromClient == null)
        {
            if(debugEnabled) System.out.println("Request from client was null!");
            
            //Send back an ACK to the client so it knows the POST was received
            PrintWriter out = res.getWriter();
            out.println("ACK");
            out.flush();
            out.close();

            if(debugEnabled) System.out.println("RESPONDED to POST");

            return;
        }

        //String is decoded as ASCII
        inBytes = Util.Base64Decode(Util.toASCIIBytes(reqFromClient));

        if(debugEnabled)
        {
            System.out.println("RECEIVED "+reqFromClient.getBytes().length+" bytes from client"+"\r\n"+reqFromClient);
            System.out.println("Base64 decoded as "+inBytes.length+" bytes");
        }

        //Forward request to the manager
        if(debugEnabled) System.out.println("Forwarding message to Authority...");

        manager.writeAndFlush(inBytes);

        //Get reply from manager if client requested one
        if(readResponse)
        {
            try
            {
                byte[] dataFromManager = null;
    
                if(pkixCMP)
                {
                    dataFromManager = manager.readPKIXCMPResponse(true);
        
                    if(debugEnabled) System.out.println("RECEIVED REPLY FROM MANAGER: "+dataFromManager.length+" bytes");
                    pendingReplies.put(c.getValue(), dataFromManager);
        
                    if(debugEnabled)
                    {
                        System.out.println("Adding to hashtable with key: "+c.getValue());
                        System.out.println("Hashtable contains replies for "+pendingReplies.size()+" clients");
                    }           
                }
                else
                {
                    if(debugEnabled) System.out.println("Proto-PKIX reply requested by client, but Proto-PKIX is no longer supported");
                }
            }
            catch(Exception eee)
            {
                if(debugEnabled)
                {
                    System.err.println(eee.toString());
                    eee.printStackTrace();
                }
            }
        }

        //Send back an ACK to the client so it knows the POST was received
        PrintWriter out = res.getWriter();
        out.println("ACK");
        out.flush();
        out.close();

        if(debugEnabled) System.out.println("RESPONDED to POST");
    }

    //********************************************************
    //             SERVER HTTP GET
    //********************************************************
    /*
    * GET DOES THE FOLLOWING:
    * 1)Extracts the client ID from the CLIENTID cookie
    * 2)Retrieves the corresponding Manager response from the hashtable
    * 3)Responds back to the GET request with the Manager reply
    */      
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        boolean endSession = false;

        if(debugEnabled)
        {
            System.out.println("Entering "+req.getMethod());
            System.out.println("Hashtable contains replies for "+pendingReplies.size()+" clients");
        }

        //Look for cookie in HTTP headers
        Cookie[] cookies = req.getCookies();
        String id = null;

        if(cookies != null)
        {
            for(int i=0; i<cookies.length; i++)
            {
                Cookie c = cookies[i];
                if(c.getName().equalsIgnoreCase("CLIENTID"))
                {
                    id = c.getValue();
                    if( debugEnabled )
                    {
                        System.out.println("cookie.getName: "+c.getName());
                        System.out.println("cookie.getValue(): "+c.getValue());
                    }
                    break;
                }
            }
        }

        // If client has no session id in cookie, return BAD_REQUEST
        if(id == null)
        {
            if(debugEnabled) System.out.println("Did not find a session ID for client");

            res.setContentType("text/html");
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "No id for client");

            if(debugEnabled) System.out.println("SENT SC_BAD_REQUEST BACK TO CLIENT");

            return;
        }

        //See if the client wants to end the session
        String request = req.getParameter("request");
        if("ENDSESSION".equals(request))
        {
            endSession = true;
            if(debugEnabled) System.out.println("Received ENDSESSION from "+id);
            ManagerTransport manager = (ManagerTransport)managers.get(id);
            if(manager != null)
            {
                manager.endSession();
            }
            managers.remove(id);
            connectionTimes.remove(id);
            pendingReplies.remove(id);
        }

        res.setContentType("text/html");
        res.setStatus(HttpServletResponse.SC_OK);

        PrintWriter out = res.getWriter();
        PEMString replyString = null;

        if(!endSession)
        {
            //Check to see if the response is in the hashtable
            byte[] mReply = (byte[])pendingReplies.get(id);
    
            pendingReplies.remove(id);
    
            if(mReply == null)
            {
                if(debugEnabled) System.out.println("**** FAILED TO FIND A REPLY FOR THIS CLIENT ****");

                //Override default SC_OK
                res.sendError(HttpServletResponse.SC_NO_CONTENT, "NULL REPLY");
            }
            else
            {               
                if(debugEnabled) System.out.println("Found a reply for client "+id);
    
                replyString = new PEMString(Util.toASCIIString(Util.Base64Encode(mReply)));
                if(replyString != null)
                {
                    out.println(replyString.getPemString());
                }
                else if(debugEnabled)
                {
                    System.out.println("FAILED to send manager reply for request "+request);
                }
            }
        }

        out.flush();
        out.close();

        if(debugEnabled) System.out.println("RESPONDED to GET");
    }

    //**********************************************
    //            HELPERS
    //**********************************************  

    private synchronized void connectToManager(String ip, String portStr)
        throws UnavailableException
    {
        if( ip == null || portStr == null)
        {
            //Throws exception
            throw new UnavailableException(this, "*** NO IP and PORT specified  ***");
        }

        ManagerTransport manager = null;

        if( debugEnabled )
        {
            System.out.println("Attempting connection to Manager at "+ip+":"+portStr);
        }

        managerIP = ip;
        managerPort = (new Integer(portStr)).intValue();

        manager = new ManagerTransport(ip, managerPort, ip);

        if(manager != null)
        {
            //Test the connection by opening and closing a session
            manager.beginNewSession();

            if( debugEnabled )
            {
                System.out.println("CONNECTED !");
            }

            manager.endSession();
        }
        else
        {
            if( debugEnabled )
            {
                System.out.println("NOT CONNECTED !");
            }
            //Throws exception
            throw new UnavailableException(this, "*** MANAGER REFUSED CONNECTION  ***");
        }
    }
}
