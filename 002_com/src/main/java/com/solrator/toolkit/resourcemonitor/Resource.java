package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.util.ArrayList;
import java.util.Timer;

/**
This class represents a Resource that will be polled for Status information.  
Each Resource that the Resource Monitor is to poll for information must have a 
corresponding Resource object.  This class allows a PollableResource to be 
associated with unique polling properties, such as polling interval.

@see com.solrator.toolkit.resourcemonitor.PollableResource
@see com.solrator.toolkit.resourcemonitor.ResourceEvent

*/

public class Resource {
    
   /**
    * Package-visible so ResourcePollTask can write its trace lines to this same log.
    */
   static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.resourcemonitor.Resource", "Resource");

   /** default polling interval (seconds) */
   private int pollingInterval = 300;  
   
   /** initial delay (milliseconds) for first polling operation. */
   private static final int INITIAL_DELAY_MILLIS = 1000;
   
   /** minimum polling interval */
   private static final int MIN_POLLING_INTERVAL = 1;
   /** maximum polling interval */
   private static final int MAX_POLLING_INTERVAL = 604800; //one week
   
   /** timer used to do polling */
   private Timer timer;
   
   /** Resource object that maintains record and reference to the actual device that will
    be polled for Status */
   PollableResource resource;
   
   /** reference to itself so that it can be passed to each PollableResource and used to build the
          full status message before it is passed to a ResourceListener via a ResourceEvent */
   Resource self = this;
   
   /** Collection of ResourceListeners (ResourceMonitor) that are to receive ALL ResourceEvents. 
       */
   public ArrayList m_ResourceListener;
   
   /** boolean used to determine whether or not polling has been started or stopped */
   private boolean started = false;
   
   /** identifies all event handlers that will be used to deal with the Status information
       when a ResourceEvent is generated. */
   public ArrayList m_handler;
       
   /** trigger used to determine what level of events to send out to the ResourceListener. */
   int eventTrigger = 100;
       
   /** Constructor.  Simple initializes the Resource.  Call start to begin
       polling the resource.  Must provide a non-default 'Resource' setting.
       If a lesser than typical pollingInterval value is specified, 1 second 
       will be used.  If a greater than typical pollingInterval value is 
       specified, 1 week will be used.
       
       
       @param pollingInterval (required) the interval (in seconds) used to poll the resource
       @param resource (required) the device implementing the PollableResource
       interface that will be polled for Status.
       
       @see com.solrator.toolkit.resourcemonitor.ResourceListener
       @see com.solrator.toolkit.resourcemonitor.PollableResource
    */
   public Resource(int pollingInterval, PollableResource resource) {
       // Going through the setter means the stored interval is always clamped to the range
       // 1..604800.
       setPollingInterval(pollingInterval);
       this.resource = resource;
   }   
   
   public PollableResource getResource() {
       return resource;
   }
       
   /** set the time (in seconds) between updates of this resource */
   public void setPollingInterval(int pollingInterval) {
      this.pollingInterval = pollingInterval;
      // The checks test the argument, not the field. For example 0 or -5 become 1, 700000 becomes
      // 604800, and 60 stays 60.
      if (pollingInterval < MIN_POLLING_INTERVAL) {
         this.pollingInterval = MIN_POLLING_INTERVAL;
      }
      if (pollingInterval > MAX_POLLING_INTERVAL) {
         this.pollingInterval = MAX_POLLING_INTERVAL;
      }
   }
   
   /** get the time (in seconds) between updates of this resource */
   public int getPollingInterval() {
      return pollingInterval;
   }
   
   /** Stores a reference to the ResourceListener (ResourceMonitor) */
   public void addResourceListener(ResourceListener listener) {
      log.trace("addResourceListener() - adding listener to Resource");
      // The list is created lazily, so getResourceListener returns null until the first listener
      // is added.
      if (m_ResourceListener == null) {
          m_ResourceListener = new ArrayList();
      }
      // Duplicates are detected with equals, so a listener added twice still receives each event
      // once.
      if (m_ResourceListener.contains(listener)) {
         log.trace("addResourceListener() - The listener is already contained in this Resource.  It will not be added again.");
      }
      else {
         m_ResourceListener.add(listener);
      }
   }

   /** Removes a reference to the ResourceListener specified (ResourceMonitor) */
   public void removeResourceListener(ResourceListener listener) {
      log.trace("removeResourceListener() - removing listener from Resource");
      if (m_ResourceListener != null) {
          m_ResourceListener.remove(listener);
      }
   }
   
   /** Retrieves the ResourceListener specified (ResourceMonitor) */
   public ArrayList getResourceListener() {
      return m_ResourceListener;
   }
   
   public boolean isStarted() {
       return started;
   }
   
   /** Sends notification to the ResourceListener of a new ResourceEvent
       if a ResourceListener is present.  If multiple listeners exists, they
       will each receive the event. 
       */
   public void sendNotification(ResourceEvent event) throws ResourceEventException {
      // With no listener registered the event is dropped. Listeners are called in the order they
      // were added, and an exception from one stops delivery to the ones after it.
      if (m_ResourceListener != null) {
          for (int i = 0; i < m_ResourceListener.size(); i++) {
              ((ResourceListener)m_ResourceListener.get(i)).Notification(event);
          }
      }
   }
   
   /** Adds an Event Handler to this resource.  One or more handlers can be added.
       If multiple handlers are added, they will be used to handle each event in
       the order they were added.
    
       @param handler The ResourceEventHandler
    */
   public void addEventHandler(ResourceEventHandler handler) {
       log.trace("addEventHandler() - adding eventHandler to Resource");
       // The list is created lazily. Until the first add, getEventHandler returns null, which
       // ResourceEventProcessor treats as having no Resource handlers.
       if (m_handler == null) {
           m_handler = new ArrayList();
       }
       if (m_handler.contains(handler)) {
          log.trace("addEventHandler() - The handler is already contained in this Resource.  It will not be added again.");
       }
       else {
          m_handler.add(handler);
       }
   }
   
   /** Removes the handler specified from the Resource
       @param handler The ResourcerEventHandler to remove
    */
   public void removeEventHandler(ResourceEventHandler handler) {
       log.trace("removeEventHandler() - removing handler from Resource");
       if (m_handler != null) {
           m_handler.remove(handler);
       }
   }
   
   /** Returns all EventHandler's associated with this Resource
    */
   public ArrayList getEventHandler() {
       return m_handler;
   }
   
   /** Sets a trigger to control under what circumstances an Event should be 
       sent out to ResourceListener(s) for processing.  Only events whose type
       is greater than or equal to the trigger are sent.  Negative values are
       ignored.
    */
   public void setEventTrigger(int trigger) {
       // Zero is accepted, so with a trigger of 0 every event with a non-negative type is sent.
       if (trigger >= 0) {
           eventTrigger = trigger;
       }
   }
   
   /** Gets the current trigger setting.
    */
   public int getEventTrigger() {
       return eventTrigger;
   }


   /** start polling resource */
   public void start() {
       // Calling start again cancels the previous timer, so two timers never poll the same
       // Resource.
       if (timer != null) {
           timer.cancel();
       }
       // A daemon thread does not keep the JVM alive once other threads finish.
       timer = new Timer(true /* isDaemon */);
       // The first poll runs 1000 ms after start, then repeats at a fixed rate of pollingInterval
       // * 1000 ms. For example, 300 seconds gives 300000 ms.
       log.trace("start() - starting... polling interval is set to " + pollingInterval + " seconds");
      /*
       * this schedules a recurring TimerTask that checks the status of the
       * resource every pollingInterval seconds
       */
       timer.scheduleAtFixedRate(new ResourcePollTask(this), INITIAL_DELAY_MILLIS, pollingInterval * 1000);
       started = true;
   }
   
   /** stop polling resource */
   public void stop() {
      log.trace("stop() - stopping thread for this Resource");
      // A cancelled Timer cannot be rescheduled, which is why start() always creates a new one.
      if (timer != null) {
          timer.cancel();
      }
      started = false;
   }

}
