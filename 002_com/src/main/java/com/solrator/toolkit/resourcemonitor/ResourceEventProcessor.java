package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.util.ArrayList;

/**
Class used to perform processing on ResourceEvents from an Appliance.  This 
class implements the strategy pattern to allow different 
handling methods to be defined and applied to a ResourceMonitor, which 
provides ResourceEvents for processing.
<p>An example is provided below to output events to the standard out.
<br>
<pre>
       //Create a resource that will be managed by the resource monitor
       Resource r = new Resource(5, app);
       m_resourceMonitor.addResource(r);
       
       //Create an event processor
       ResourceEventProcessor eventProcessor = new ResourceEventProcessor();
       
       //create the event handler to deal with the events
       ResourceEventHandler handler = new ResourceOutputHandler(System.out);
       
       //add the handler to the processor
       eventProcessor.setEventHandler(handler);          
</pre>
@see com.solrator.toolkit.resourcemonitor.ResourceMonitor
@see com.solrator.toolkit.resourcemonitor.ResourceEvent
@see com.solrator.toolkit.resourcemonitor.ResourceListener
@see com.solrator.toolkit.resourcemonitor.ResourceEventHandler
@see com.solrator.toolkit.resourcemonitor.ResourceOutputHandler
*/
public class ResourceEventProcessor implements ResourceListener {

   /**
    * This log uses the ResourceListener category name, so trace output from this class appears
    * under that name.
    */
   static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.resourcemonitor.ResourceListener", "ResourceListener");

   /** Causes ResourceEventProcessor to use all Resource and Local ResourceEventHandlers */
   public static final  int ALL_EVENT_HANDLERS = 0;
   /** Causes ResourceEventProcessor to use all Resource ResourceEventHandlers. */
   public static final  int RESOURCE_HANDLERS_ONLY = 1;
   /** Causes ResourceEventProcessor to use the local ResourceEventsHandler only. */
   public static final  int LOCAL_HANDLER_ONLY = 2;
   /** Leaves ResourceEventProcessor to use a generic handler (ResourceOutputHandler). */
   public static final int GENERIC_HANDLER = 3;
   /** Turns off event processing.  No event processing will occur. */
   public static final  int NO_HANDLER = 4;
   
   /** Current processing mode */
   private int processingMode = ALL_EVENT_HANDLERS;
        
   /**
    * This is the same field that setEventHandler and removeEventHandler change. When it is null,
    * no local handler exists.
    */
   public ResourceEventHandler m_handler;


   /** Method to handle a ResourceEvent.  Depending on the processing mode,
       the eventHandlers of the Resource associated with the event and/or
       the handler of this ResourceEventProcessor are used to handle the event.
       <br><br>
       If no eventHandlers are found, a ResourceOutputHandler is
       used to output the event's message to System.out.
       
       @param event The event to process
    */
   public void Notification(ResourceEvent event) throws ResourceEventException {
       // These flags record whether a handler existed, not whether handling succeeded.
       boolean resourceHandlers = false;
       boolean processorHandler = false;
       
       log.trace("ResourceEventProcessor() -  Event notification called from a Resource", TraceLevel.BASIC);
       log.trace("ResourceEventProcessor() - " + event.getMessage(), TraceLevel.FINEST);
       //use all eventHandlers available
       switch(processingMode) {
       
           case ALL_EVENT_HANDLERS :
               log.trace("ResourceEventProcessor(): Notification() - Mode set to ALL_EVENT_HANDLERS", TraceLevel.FINEST);
               
               // Resource handlers run before the local handler. If a Resource handler throws, the
               // local handler is skipped and the exception propagates. The default output is used
               // only when neither kind of handler exists.
               resourceHandlers = handleWithResourceHandlers(event);
               processorHandler = handleWithProcessorHandler(event);
               
               if (!resourceHandlers && !processorHandler) {
                   handleDefault(event);
               }
               break;
           //Use only Resource eventHandler's to deal with event
           case RESOURCE_HANDLERS_ONLY:
               log.trace("ResourceEventProcessor(): Notification() - Mode set to RESOURCE_HANDLERS_ONLY", TraceLevel.FINEST);
               // This falls back to console output only when the Resource has no handler list.
               if (!handleWithResourceHandlers(event)) {
                   handleDefault(event);
               }
               break;
           //Use only the local ResourceEventProcessor handler to deal with event
           case LOCAL_HANDLER_ONLY:
               log.trace("ResourceEventProcessor(): Notification() - Mode set to LOCAL_HANDLER_ONLY", TraceLevel.FINEST);
               if (!handleWithProcessorHandler(event)) {
                  handleDefault(event);
              }
              break;
           case GENERIC_HANDLER: 
               log.trace("ResourceEventProcessor(): Notification() - Mode set to GENERIC_HANDLER", TraceLevel.FINEST);
               handleDefault(event);
               break;
           // In this mode the event is discarded without any output.
           case NO_HANDLER :
               log.trace("ResourceEventProcessor(): Notification() - Mode set to NO_HANDLER.  No event handling will be done", TraceLevel.FINEST);
               break;
               
           // setProcessingMode only accepts 0..4 and processingMode is private, so this branch is
           // never reached. It still falls back to console output.
           default :
               log.trace("ResourceEventProcessor(): Notification() - No Event Handler specified, defaulting to ResourceOutputHandler");
               handleDefault(event);
      }
   }
   /** Attempts to use the handler associated with this processor to deal with
       the event object supplied.  If a handler is defined, this method will return
       true.  If no handler is defined, the method will return false
       
       @param event The ResourceEvent to handle
       @return A boolean indicating whether or not a handler exists for this
       class.  Returns true if the event was handled
       
       @throws ResourceEventException Passes ResourceEventException thrown
       from ResourceEventHandler up the stack.
    
    */ 
   private boolean handleWithProcessorHandler(ResourceEvent event) throws ResourceEventException {
       boolean handlerExists = false;
       // Returning true tells the caller that the default output is not needed.
       if (m_handler != null) {
          log.trace("ResourceEventProcessor(): Notification() - Handler found in the ResourceEventProcessor", TraceLevel.FINEST);
          m_handler.handleEvent(event);
          handlerExists = true;
      }
      else {
          log.trace("ResourceEventProcessor(): Notification() - There was no handler specified in the ResourceEventProcessor", TraceLevel.FINEST);
      } 
      return handlerExists;
   }

   /** Attempts to extract the Resource associated with the 
         ResourceEvent specified. If there is a Resource associated with the
         ResourceEvent, the eventHandlers associated with the Resource
         will be retrieved.  All eventHandlers associated with the
         Resource will be used to deal with the event. If no event handlers
         are defined for this Resource, the method will return false. Otherwise
         it will return true.
         @param event The ResourceEvent whose Resource will be used to get the
         ResourceEventHandlers
       @return A boolean indicating whether or not a handler exists for this
       class.  Returns true if the event was handled
       
       @throws ResourceEventException Passes any ResourceEventException thrown
       from ResourceEventHandler up the stack.
       
       @see com.solrator.toolkit.resourcemonitor.Resource
       @see com.solrator.toolkit.resourcemonitor.ResourceEvent
         */
    private boolean handleWithResourceHandlers(ResourceEvent event) throws ResourceEventException {
        ResourceEventHandler handler = null;
        Resource resource = event.getResource();
        ArrayList eventHandler = null;
        boolean handlerExists = false;
        
        if (resource != null) {
           eventHandler = resource.getEventHandler();
           // A non-null list that has been emptied by removeEventHandler still counts as handled,
           // so the default output is then skipped.
           if (eventHandler != null) {
               log.trace("ResourceEventProcessor(): Notification() - The Resource contained " + eventHandler.size() + " ResourceEventHandlers", TraceLevel.FINEST);
               for (int i = 0; i < eventHandler.size(); i++) {
                   handler = (ResourceEventHandler)eventHandler.get(i);
                   handler.handleEvent(event);
               }
               handlerExists = true;
           }
           else {
               log.trace("ResourceEventProcessor(): Notification() - There were no ResourceEventHandlers associated with the Resource", TraceLevel.FINEST);
           }
        }
        else {
            log.trace("Notification(): ResourceEventProcessor() - The ResourceEvent did not contain the Resource.  No Event Handlers can be obtained from Resource", TraceLevel.FINEST);
        }
        return handlerExists;
    }
        
    /** Uses the ResourceOutputHandler to output information about the event to System.out
        @param event The ResourceEvent to handle
        @throws ResourceEventException Passes ResourceEventException thrown
       from ResourceEventHandler up the stack.
       */
    private void handleDefault(ResourceEvent event) throws ResourceEventException {
        log.trace("ResourceEventProcessor(): handleDefault() - No Handlers found, defaulting to ResourceOutputHandler", TraceLevel.BASIC);
        // A new handler is created on every call. Its PrintWriter auto-flushes, so each message
        // reaches System.out immediately.
        ResourceEventHandler handler = new ResourceOutputHandler(System.out);
        handler.handleEvent(event);
    }
    
   /** Adds a ResourceEventHandler to the ResourceEventProcessor.  Any event 
        passed to the processor will be executed by this handler.
    */
   public void setEventHandler(ResourceEventHandler handler) {
       // This replaces any earlier handler. Passing null has the same effect as
       // removeEventHandler.
       this.m_handler = handler;
   }
   
   /** Removes the existing handler
    */
   public void removeEventHandler() {
       this.m_handler = null;
   }

   /** Returns the current handler used for this processed
    */
   public ResourceEventHandler getEventHandler() {
       return this.m_handler;
   }
   
   /** Specifies which handlers should be used to process these events.
       You may supply any of the five predefined handler modes:
       <br>
       ALL_EVENT_HANDLERS - use all Resource and Local Handlers
       <br>
       RESOURCE_HANDLERS_ONLY - Use only a Resource's associated handlers
       <br>
       LOCAL_HANDLER_ONLY - Use only the ResourceEventProcessor's ResourceEventHandler
       <br>
       GENERIC_HANDLER - Use the ResourceOutputHandler to output event to System,out
       <br>
       NO_HANDLER - Turns off event processing.  No event handling does anything
       <br>
       <br><br>
       
    */
   public void setProcessingMode(int mode) {
       // The range 0..4 covers ALL_EVENT_HANDLERS through NO_HANDLER. Any other value leaves the
       // current mode unchanged.
       if ((mode >= 0) && (mode <= 4)) {
           processingMode = mode;
       }
       else {
           log.trace("ResourceEventProcessor(): setProcesesingMode() - Invalid processing mode set.  Current Mode (" + processingMode + ") will not be changed");
       }
   }
    
   /** Get the current processing mode setting
    */
   public int getProcessingMode() {
       return processingMode;
   }
   
}
