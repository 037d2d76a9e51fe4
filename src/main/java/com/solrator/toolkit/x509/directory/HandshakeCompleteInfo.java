package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * This class is used to obtain information about a successful SSL handshake.
 */
public class HandshakeCompleteInfo implements HandshakeCompletedListener{

    static TraceLog log = TraceLogFactory.getInstance().
        getTraceLogInstance("com.solrator.toolkit.x509.directory.HandshakeCompleteInfo",
                                   "HandshakeCompleteInfo");

    /**
     * This is the instance returned by getHandshakeInfo. Instances created elsewhere share the
     * same static list and count.
     */
    private static HandshakeCompleteInfo instance = new HandshakeCompleteInfo();

    /**
     * Static, so there is one history for all sockets. Access is synchronized on the list itself;
     * getEventInfoList hands out a copy.
     */
    private static ArrayList events = new ArrayList();
    private static int eventCount = 30;

    /**
     * This method is invoked when a handshake is completed on a socket.
     * This method logs information about the connection.
     *
     * @param event HandshakeCompletedEvent which contains information
     *        about the connection, including the local port, the
     *        protocol, and the cipher suite selected.
     */
    public void handshakeCompleted(HandshakeCompletedEvent event){
        SSLSession session = event.getSession();
        SSLSocket sock      = event.getSocket();


        log.trace("Protocol: " + session.getProtocol());
        log.trace("CipherSuite Selected: " + event.getCipherSuite());
        log.trace("Creation Time: " + (new Date(session.getCreationTime())));
        log.trace("Remote Hostname: " + session.getPeerHost());
        log.trace("Remote Port: " + sock.getPort());
        log.trace("Local Port: " + sock.getLocalPort());

        StringBuffer buf = new StringBuffer();
        String [] str = sock.getSupportedCipherSuites();
        for(int i=0; i<str.length; i++){
            buf.append("["+str[i]+"] \n");
        }
        log.trace("CipherSuites Supported: \n" + buf.toString());
        
        buf = new StringBuffer();
        str = sock.getEnabledCipherSuites();
        for(int i=0; i<str.length; i++){
            buf.append("["+str[i]+"] \n");
        }
        log.trace("CipherSuites Enabled: \n" + buf.toString());

        buf = new StringBuffer();
        str = sock.getSupportedProtocols();
        for(int i=0; i<str.length; i++){
            buf.append("["+str[i]+"] \n");
        }
        log.trace("Supported Protocols: \n" + buf.toString());
        
        buf = new StringBuffer();
        str = sock.getEnabledProtocols();
        for(int i=0; i<str.length; i++){
            buf.append("["+str[i]+"] \n");
        }
        log.trace("Enabled Protocols: \n" + buf.toString());
        
        // The oldest events are removed until there is room for this one, so the list holds at
        // most eventCount events (one with a count of zero), also after the count was lowered.
        synchronized (events) {
            while( !events.isEmpty() && events.size() >= eventCount){
                events.remove(0);
            }
            events.add(event);
        }
    }

    /**
     * Get a list of the more recent connections that have occured.  
     *
     * @return an ArrayList with the last <code>eventCount</code> connection
     *         records.
     */
    public ArrayList getEventInfoList(){
         synchronized (events) {
             return new ArrayList(events);
         }
    }

    /**
     * Get the HandshakeInfoObject that created the connection records. 
     *
     * @return a HandshakeInfo object
     */
    public static HandshakeCompleteInfo getHandshakeInfo(){
         return instance;
    }

    /**
     * Set the number of event records to be retained.
     *
     * @param eventCount the number of event records to be retained
     */
    public void setEventCount(int eventCount){
        // Negative values are ignored. Zero still keeps the most recent event.
        if( eventCount >= 0){
            HandshakeCompleteInfo.eventCount = eventCount;
        }
    }

    /**
     * Get the number of event records to be retained 
     *
     * @return the number of events records to be retained
     */
    public int getEventCount(){
          return eventCount;
    }

    /**
     * Clear the event list
     */
    public void clearEvents(){
          // Clears the history for every instance, since the list is static.
          synchronized (events) {
              events.clear();
          }
    }
}
