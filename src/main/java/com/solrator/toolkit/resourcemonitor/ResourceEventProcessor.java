package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.util.ArrayList;

/**
 *  The ResourceEventProcessor class is an example ResourceListener that should be 
 *  useful for extracting outputting the current ResourceEvent to a standard printstream.
 * 
 */	

public class ResourceEventProcessor implements ResourceListener {

    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.resourcemonitor.ResourceListener", "ResourceListener");
	
    /**
     * The handler will choose the appropriate method to call. This is standard functionality
     * of the ResourceEventProcessor.
     * 
     * The order of preference:
     * 1. The handler associated with the Resource
     * 2. The handler associated with the ResourceEventProcessor
     * 3. The generic "default" handler in ResourceEventProcessor
     * 
     * ALL_EVENT_HANDLERS will direct the processor to try all of the available handlers.
     * RESOURCE_HANDLERS_ONLY will direct the processor to try handlers associated with the Resource.
     * LOCAL_HANDLER_ONLY will direct the processor to try the handler associated with this ResourceEventProcessor.
     * GENERIC_HANDLER will direct the processor to use its own generic "output to stdout handler".
     * NO_HANDLER will indicate to the processor not to attempt to find any handlers itself.
     */
    public static final int ALL_EVENT_HANDLERS = 0;
    /**
     * The modes must stay the contiguous values 0 to 4, because setProcessingMode accepts exactly
     * that range.
     */
    public static final int RESOURCE_HANDLERS_ONLY = 1;
    public static final int LOCAL_HANDLER_ONLY = 2;
    public static final int GENERIC_HANDLER = 3;
    public static final int NO_HANDLER = 4;
    private int processingMode = ResourceEventProcessor.ALL_EVENT_HANDLERS; // default value
    
	// the ResourceEventHandler(s) associated with this ResourceEventProcessor
	public ResourceEventHandler m_handler;

    /**
     *  The ResourceEventProcessor Notification method is the interface between the Resource and
     *  the ResourceEvent method handlers.
     *
     *  The ResourceEventProcessor will look for and call handlers in the following manner.
     *
     *  1. See if a set of handlers were set in the Resource using the Resource.addEventHandler() method.
     *  2. If multiple handlers could not be found, decide whether or not to call the generic 
     *     ResourceEventHandler depending on the current processing mode.
     *  3. See if a handler was associated with the ResourceEventProcessor using the setEventHandler method.
     *  4. If a single handler could not be found for the ResourceEventProcessor decide whether or not
     *     to call the generic ResourceEventHandler depending on the current processing mode.
     *
     *  The processing mode of the ResourceEventProcessor can be changed by calling the setProcessingMode()
     *  method and specifying one of the following values:
     * 
     *  ALL_EVENT_HANDLERS - This is the default processing behaviour. This value is can be passed
     *  into the setProcessingMode method directs the ResourceEventProcessor to find
     *  and execute all available EventHandlers.
     *
     *  RESOURCE_HANDLERS_ONLY - This value is can be passed
     *  into the setProcessingMode method directs the ResourceEventProcessor to find
     *  and execute Event Handlers associate with the Resource itself
     *
     *  LOCAL_HANDLER_ONLY - This value is can be passed into the setProcessingMode method.
     *  specifies that only the local ResourceEventHandler (the one found in the ResourceEventProcessor
     *  itself) will be used for handling. 
     *
     *  GENERIC_HANDLER - this will specify to the processor that an event handler should be 
     *  be generated and used for handling the event.  The GENERIC_HANDLER will send the output
     *  to STDOUT.  The thrown exceptions will be passed from the Generic Handler.
     *
     *  NO_HANDLER - This value is can be passed into the setProcessingMode method.
     *  specifies that no handler will be used for the event.  
     * 
     *
     * @see com.solrator.toolkit.resourcemonitor.ResourceListener#Notification(ResourceEvent)
     * @throws ResourceEventException    ResourceEventExceptions will be thrown by individual ResourceEventHandlers.
     */
	public void Notification(ResourceEvent e) throws ResourceEventException{

        log.trace("ResourceEventProcessor() -  Event notification called from a Resource", TraceLevel.BASIC);
        
        log.trace("ResourceEventProcessor() - " + e.getMessage(), TraceLevel.FINEST );
        boolean callDefault = false;
        boolean foundHandler = false;
        boolean handlerFinished = false;

        // The default handler runs only in GENERIC_HANDLER mode or when the chosen mode found
        // nothing to run. NO_HANDLER never runs one.
        switch (processingMode){

            case ALL_EVENT_HANDLERS :
                log.trace("ResourceEventProcessor(): Notification() - Mode set to ALL_EVENT_HANDLERS",TraceLevel.FINEST);
                // The Resource's handlers run first, then the local handler, and the default runs
                // only if neither did. An exception from either ends processing of this event.
                foundHandler = handleWithResourceHandlers(e);
                handlerFinished = handleWithLocalHandler(e);
                if( (!handlerFinished) && (!foundHandler) )
                {
                    callDefault = true;
                }
                break;
            case RESOURCE_HANDLERS_ONLY :
                log.trace("ResourceEventProcessor(): Notification() - Mode set to RESOURCE_HANDLERS_ONLY",TraceLevel.FINEST);
                handlerFinished = handleWithResourceHandlers(e);
                if( !handlerFinished  )
                {
                    callDefault = true;
                }
                break;
            case LOCAL_HANDLER_ONLY :
                log.trace("ResourceEventProcessor(): Notification() - Mode set to LOCAL_HANDLER_ONLY",TraceLevel.FINEST);
                handlerFinished = handleWithLocalHandler(e);
                if( !handlerFinished )
                {
                    callDefault = true;
                }
                break;
            case GENERIC_HANDLER :
                log.trace("ResourceEventProcessor(): Notification() - Mode set to GENERIC_HANDLER",TraceLevel.FINEST);
                callDefault = true;
                break;
            case NO_HANDLER :
                log.trace("ResourceEventProcessor(): Notification() - Mode set to NO_HANDLER.  No event handling will be done",TraceLevel.FINEST);
                break;
            // Reached only with a mode outside 0 to 4, which setProcessingMode never stores.
            default:
                log.trace("ResourceEventProcessor(): Notification() - No Event Handler specified, defaulting to ResourceOutputHandler");
                callDefault = true;
                break;
        }

        if (callDefault)
        {
            handleDefault(e);
        }

	}


    /*
     *
     *  The following are methods of the ResourceEventProcessor class that are helpers for
     *  examining the ResourceEvent and passing the findings along to an interested
     *  ResourceEventHandler.
     */


    /*
     * Attempts to handle the ResourceEvent by using the internal EventHandler of the 
     * ResourceEventProcessor.  Will return true if it has been handled.
     */
    private boolean handleWithLocalHandler(ResourceEvent e) throws ResourceEventException 
    {
        // Counts as handled once handleEvent returns; an exception from it propagates instead of
        // returning false.
        if (m_handler != null)
        {
            log.trace("ResourceEventProcessor(): Notification() - Handler found in the ResourceEventProcessor", TraceLevel.FINEST);
            m_handler.handleEvent(e);
            return true;
        } else {
            log.trace("ResourceEventProcessor(): Notification() - There was no handler specified in the ResourceEventProcessor", TraceLevel.FINEST);
            return false;
        }
    }

    /*
     * Obtains the internal Handlers of the Resource and executes them passing them the 
     * ResourceEvent.  Will return true if handled.
     */
    private boolean handleWithResourceHandlers(ResourceEvent e) throws ResourceEventException
    {
        Resource currentResource = null;
        currentResource = e.getResource();
        ArrayList events = null;

        // The event may carry no Resource. In that case there are no Resource handlers to run and
        // the method returns false.
        if (currentResource != null)
        {
            events = currentResource.getEventHandler();
            // An empty list still returns true. After every handler has been removed, the event is
            // treated as handled and the default handler is skipped.
            if (events != null){
                log.trace("ResourceEventProcessor(): Notification() - The Resource contained " + events.size() + " ResourceEventHandlers", TraceLevel.FINEST);
                // Handlers run in the order they were added. If one throws, later ones are skipped
                // and the exception propagates.
                for(int i = 0; i < events.size(); i++){
                    ResourceEventHandler reh = (ResourceEventHandler)events.get(i);
                    reh.handleEvent( e );//now handle
                }
                return true;
            } else {
                log.trace("ResourceEventProcessor(): Notification() - There were no ResourceEventHandlers associated with the Resource", TraceLevel.FINEST);
            }
        }else{
            log.trace("Notification(): ResourceEventProcessor() - The ResourceEvent did not contain the Resource.  No Event Handlers can be obtained from Resource", TraceLevel.FINEST);
        }
        return false;
    }

    
    /* 
     * Will use a default handler to send the results to the user.
     */
    private void handleDefault(ResourceEvent e) throws ResourceEventException
    {
                
         log.trace("ResourceEventProcessor(): handleDefault() - No Handlers found, defaulting to ResourceOutputHandler", TraceLevel.BASIC);
         // A new handler wrapping System.out is created for each event, and its PrintWriter
         // flushes on each println.
         ResourceEventHandler outputHandler = new ResourceOutputHandler(System.out);
         outputHandler.handleEvent( e );//now handle
    }

	/**
	 * Adds an event handler to this ResourceEventProcessor object.  
     *
	 * @param handler the ResouorceEventHandler to be added
	 */
	
	public void setEventHandler(ResourceEventHandler handler)
	{
	    // Only one local handler is kept; setting another replaces it.
	    m_handler = handler;
	}
	
	
	/**
	 * Removes the current event handler
	 */
	
	public void removeEventHandler( )
	{
        m_handler = null;
	}
	
	/**
	 * Returns the ResourceEventHandler associated with this ResourceEventProcessor
	 * 
	 */	
	public ResourceEventHandler getEventHandler()
	{
		return m_handler;
	}

    /**
     * Allows the user to change the processing mode of this object from the default value.
     * @param mode
     */
    public void setProcessingMode(int mode)
    {
        // An out-of-range mode is traced and ignored, leaving the current mode unchanged.
        if( (mode < ALL_EVENT_HANDLERS) || (mode > NO_HANDLER) )
        {
            log.trace("ResourceEventProcessor(): setProcesesingMode() - Invalid processing mode set.  Current Mode (" + processingMode + ") will not be changed");
        } else {
            processingMode = mode;
        }
    }

    /**
     * Allows the user to obtain  the processing mode of this object from the default value.
     * @return int value representing the processing model
     */
    public int getProcessingMode()
    {
        return processingMode;
    }



}
