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
 * <p>Title: HandshakeCompleteInfo.java </p> 
 * <p>Description: Can be used to print out handshake information associated with
 * a SSL socket </p> 
 * <p>Example use:</p>
 * <p>socket.addHandshakeCompletedListener(new HandshakeCompleteInfo())  </p>
 * <p>events = HandshakeCompleteInfo.getHandshakeInfo().getEventInfoList();  </p>
 *
 *
 **/
public class HandshakeCompleteInfo implements HandshakeCompletedListener
{
	//tracelog
	static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.HandshakeCompleteInfo", "HandshakeCompleteInfo");                                      
	
	//======
	// Data
	//======
	private static HandshakeCompleteInfo instance = new HandshakeCompleteInfo();
	
	/**
	 * The list is static, so the separate listener created for each socket records into this one
	 * shared list.
	 */
	private static ArrayList events = new ArrayList();
	
	/**
	 * The count is static, so setEventCount on any instance changes it for all.
	 */
	private static int eventCount = 30;

	/**
	 * Traces the handshake details and records the event
	 *
	 */
	public void handshakeCompleted( HandshakeCompletedEvent event ) {
		// This runs for every socket that has this listener attached, once per completed
		// handshake.
		SSLSession session = event.getSession();
		
		SSLSocket socket = event.getSocket();
		
		log.trace("Protocol: " + session.getProtocol());
		log.trace("CipherSuite Selected: " + event.getCipherSuite());
	
		log.trace("Creation Time: " + new Date( session.getCreationTime() ));
		log.trace("Remote Hostname: " + session.getPeerHost());
		log.trace("Remote Port: " + socket.getPort());
		log.trace("Local Port: " + socket.getLocalPort());

		StringBuffer suppCipher = new StringBuffer();
		String[] supportedSuites = socket.getSupportedCipherSuites();
		
		for (int i = 0; i < supportedSuites.length; i++)
		{
			suppCipher.append("[" + supportedSuites[i] + "] \n");
		}
		log.trace("CipherSuites Supported: \n" + suppCipher.toString());

		StringBuffer engCipher = new StringBuffer();
		String[] enabledSuites = socket.getEnabledCipherSuites();
		
		for (int i = 0; i < enabledSuites.length; i++)
			engCipher.append("[" + enabledSuites[i] + "] \n");
		log.trace("CipherSuites Enabled: \n" + engCipher.toString());

		StringBuffer suppProtocols = new StringBuffer();
		String[] supportedProtocol = socket.getSupportedProtocols();
		
		for (int i = 0; i < supportedProtocol.length; i++)
			suppProtocols.append("[" + supportedProtocol[i] + "] \n");
		log.trace("Supported Protocols: \n" + suppProtocols.toString());

		StringBuffer engProtocols = new StringBuffer();
		String[] enabledProtocol = socket.getEnabledProtocols();
		
		for (int i = 0; i < enabledProtocol.length; i++)
			engProtocols.append("[" + enabledProtocol[i] + "] \n");
		log.trace("Enabled Protocols: \n" + engProtocols.toString());
		
		//wrap around and delete the oldest event
		//so that the list stays bounded by the eventCount
		synchronized(events)
		{
			while(!events.isEmpty() && events.size()>=eventCount)
			{
				events.remove(0);
			}
			
			events.add(event);
		}
	}
	
	/**
	 * Returns a list of handshaking information records associated
	 * with the tls handshakes. These records are of type
	 * HandshakeCompletedEvent.
	 * @return ArrayList the list of handshake Compelete Info Records. 
	 *
	 */
	public ArrayList getEventInfoList()
	{
		// A copy, so a caller iterating it does not meet a handshake recorded meanwhile.
		synchronized(events)
		{
			return new ArrayList(events);
		}
	}
	
	/**
	 * Returns an instance of the HandshakeCompleteInfo object.
	 * @return HandshakeCompleteInfo instance 
	 *
	 */
	public static HandshakeCompleteInfo getHandshakeInfo()
	{
		return instance;
	}
	
	/**
	 * Sets the event count, by default this is set to 30.  Setting this
	 * value dictates how many events that this utility will maintain.
	 * The list will wrap around and remove the first record whenever the list
	 * exceeds the count.
	 *
	 * @param int count
	 *
	 */
	public void setEventCount(int count)
	{
		// Negative counts are ignored. A count of 0 still keeps one event after each handshake.
		if(count>=0)
		{
			eventCount=count;
		}
	}
	
	/**
	 * Gets the event count, by default this is set to 30.  Setting this
	 * value dictates how many events that this utility will maintain.
	 * @return int the event count 
	 *
	 */
	public int getEventCount()
	{
		return eventCount;
	}
	
	/**
	 * Removes all recorded events
	 *
	 */
	public void clearEvents()
	{
		synchronized(events)
		{
			events.clear();
		}
	}
}
