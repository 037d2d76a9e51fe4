package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.util.ArrayList;
import java.util.Timer;

/**
 * This is the Resource class for the Entrust Toolkit <b> Resource monitor </b>.
 * <p> Resource objects are monitored resources.  You can think of this as a single
 * activity that will be checked and whose status must be reported.  
 * <p> An array of ResourceListeners is used to report events of interest.
 * 
 * @see com.solrator.toolkit.resourcemonitor.Resource
 * @see com.solrator.toolkit.resourcemonitor.ResourceListener
 * @see com.solrator.toolkit.resourcemonitor.ResourceEvent
 */
public class Resource {
    static TraceLog trace = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.resourcemonitor.Resource", "Resource");
	// this is the seconds between polls
	private int pollingInterval = 300;
		
	// this is the initial poll time in milliseconds.
	private static final int INITIAL_DELAY_MS = 1000;
	
	// Min/Max pollng intervals (secs)
	private static final int MIN_POLLING_INTERVAL = 1;			//1 second minimum
	/**
	 * 604800 seconds is 7 days. Multiplied by 1000 in start(), it gives 604,800,000 ms, which
	 * still fits in an int.
	 */
	private static final int MAX_POLLING_INTERVAL = 604800;	// 7 days maximum
	
	PollableResource resource;
	/**
	 * Passed to checkStatus so the polled resource can call back into this Resource, e.g. to stop
	 * it.
	 */
	Resource self = this;
	private Timer timer;
	private boolean started = false;
	
	// the ResourceListener(s) associated with this Resource
	public ArrayList m_ResourceListener;

	// the ResourceEventHandler(s) associated with this Resource
	public ArrayList m_handler;

	//trigger the event if the value is greater than or eq    
	int eventTrigger = 100;
	
	/**
	 * Constructs a Resource.  A PollableResource must be associated with 
	 * this resource.
	 */
	public Resource(int pollingIntervalSeconds, PollableResource res){
	
		// Out-of-range intervals are clamped, not rejected.
		setPollingInterval(pollingIntervalSeconds);
		resource = res;
	}
	
	/**
	 * get the Pollable Resource
	 */
	public PollableResource getResource(){
		
		return resource;   
	}
	/**
	 *  This sets the polling interval in seconds.  This value must be 
	 *  greater than 0 and not greater than 1 week (7 days) in length.
	 */
	public void setPollingInterval(int pIntervalSeconds)
	{	
		// Clamps to 1..604800: 0 or a negative value becomes 1, and 1000000 becomes 604800. A
		// change takes effect only at the next start(), since a running timer keeps the period it
		// was scheduled with.
		pollingInterval = pIntervalSeconds;
		
		if(pIntervalSeconds < MIN_POLLING_INTERVAL)
		pollingInterval = MIN_POLLING_INTERVAL;

		if( pIntervalSeconds > MAX_POLLING_INTERVAL )
		pollingInterval = MAX_POLLING_INTERVAL;
	}
    
    
    /** 
     * Retrieves the Resource's polling interval
     */
    public int getPollingInterval()
    {
        return pollingInterval;
    }

    /**
	 * Adds a ResourceListener to the Resource.  If the ResourceListener already
     * exists in the current list of ResourceListeners it will not be added again.
     *
	 * @param newListener  the ResourceListener to add
	 */	
	public void addResourceListener (ResourceListener newListener)
	{
		trace.trace("addResourceListener() - adding listener to Resource");
		
		// The list is created on the first add, so getResourceListener returns null until then.
		if (m_ResourceListener == null)
		{	
			m_ResourceListener = new ArrayList();
		}
        
        // contains uses equals, so an equal listener counts as a duplicate.
        boolean listenerPresent = m_ResourceListener.contains(newListener);
        
        //now check to see if the new listener is already in the list.
        if( listenerPresent )
        {
            trace.trace("addResourceListener() - The listener is already contained in this Resource.  It will not be added again.");        
        } else {    
            m_ResourceListener.add (newListener);       
        }
	}
	
	/**
	 * Removes the passed ResourceListener from the Resource
	 * 
	 * @param oldListener, the ResourceListener to remove
	 */
	public void removeResourceListener ( ResourceListener oldListener)
	{	
		trace.trace("removeResourceListener() - removing listener from Resource");
		if (m_ResourceListener != null)
		{
			m_ResourceListener.remove ( oldListener );
		}
	}
	
	/**
	 * Returns the ResourceListeners associated with this Resource
	 */
	public ArrayList getResourceListener()
	{
		// Returns the live list, not a copy; changes made through it affect later notifications.
		return m_ResourceListener;
	}

	
	/**
	 * Returns whether or not the Resource is currently running and 
	 * generating events.
	 * @return true if the thread has been started
	 */
	public boolean isStarted(){
	
		return started;	
	}
	
	
	
	/**
	 * Raises a ResourceEvent by notifying all ResourceListeners
	 * in  ResourceListener list of this Resource.
	 * 
	 * <p> This method is called by the polling task after checkStatus and passes
	 * information relating to the error or status to each ResourceListener.
	 * 
	 */
	public void sendNotification (ResourceEvent event) throws ResourceEventException
	{
		int i=0;
		
		if (m_ResourceListener != null)
		{
			// Listeners run in the order they were added, on the calling thread (the timer thread
			// when polled). If one throws, the remaining listeners are skipped and the exception
			// propagates to the caller.
			while(i < m_ResourceListener.size() )
			{
				ResourceListener eventListener = (ResourceListener) m_ResourceListener.get( i );
				/*The Notification message of the ResourceListener will invoke 
				actions to process the ResourceEvent
				*/
				eventListener.Notification(event);
				
				i++;
			}
		}
	}
	
	
	
	/**
	 * Adds an event handler to this resource.  The handler must implement the 
	 * ResourceEventHandler interface in order to receive ResourceEvent messages.
     * If the ResourceEventHandler already exists in the current list of 
     * ResourceEventHandlers it will not be added again.
	 *
	 * @param handler the ResourcEeventHandler to be added
	 */
	
	public void addEventHandler(ResourceEventHandler handler)
	{
		trace.trace("addEventHandler() - adding eventHandler to Resource");
		
		if( m_handler == null )
		{
			m_handler = new ArrayList();
		}

        boolean handlerPresent = m_handler.contains(handler);
        
        if (!handlerPresent)
        {
            m_handler.add (handler);
        } else {
            trace.trace("addEventHandler() - The handler is already contained in this Resource.  It will not be added again.");        
        }
	}
	
	
	/**
	 * Removes the passed ResourceEventHandler from the Resource
	 * 
	 * @param oldHandler, the ResourceEventHandler to remove
	 */
	
	public void removeEventHandler( ResourceEventHandler oldHandler)
	{
		trace.trace("removeEventHandler() - removing handler from Resource");
		if (m_handler != null)
		{
			m_handler.remove( oldHandler );
		}
	}
	
	
	/**
	 * Returns the ResourceEventHandlers associated with this Resource
	 * 
	 */ 
	public ArrayList getEventHandler()
	{
		// Returns the live list, or null until the first addEventHandler.
		return m_handler;
	}
	
	/**
	 * Specifies the event trigger value.  If the event type that is returned  
     * by the PollableResource is greater than or equal to this value then
     * an event will be generated.  Negative values are ignored.
	 */
	public void setEventTrigger(int eventType)
	{
		// A trigger of 0 lets every non-negative event type through.
		if( eventType < 0 )
		{
            //ignore invalid event types
		}else{
			eventTrigger = eventType;
		}
	}
	
	/**
	 * Returns the event trigger value.  When the event type that is returned  
     * by the PollableResource is greater than or equal to this value then
     * an event will be generated.
	 */
	public int getEventTrigger()
	{
		return eventTrigger;
	}

	
	/**
	 * This starts the Resource and calls the implemented checkStatus method of 
	 * the PollableResource associated with this Resource.
	 * 
	 *  <p> Note to the user: a command to stop the Resource will have to be coded into the 
     *  implemented checkStatus method calling back to the Resource and 
     *  telling it to call its stop method.
	 * 
	 */
	public void start()
	{
		// Cancels any earlier timer so a second start() does not leave two poll tasks running.
		if (timer != null)
		{
			timer.cancel();
		}

		// A daemon timer, so a running Resource does not keep the JVM alive.
		timer = new Timer(true);

		trace.trace("start() - starting... polling interval is set to " + pollingInterval + " seconds");
		// First poll comes after one second, then every pollingInterval seconds. With 300 seconds,
		// that is every 300000 ms.
		timer.scheduleAtFixedRate(new ResourcePollTask(this),
								  INITIAL_DELAY_MS,
								  pollingInterval*1000);
		started = true;
	}

	/**
	 * This stops the Resource
	 */
	public void stop()
	{
		trace.trace("stop() - stopping thread for this Resource");
		if (timer != null)
		{
			timer.cancel();
		}
		started = false;
	} 
}
