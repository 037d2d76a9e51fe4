package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

import java.util.TimerTask;

/** This extends TimerTask and is used to check the status of the 
    resource associated with this task.
    The run() method is replaced from TimerTask in order to implement
    the task.  The Resource object responsible for creating the task 
    is passed in to the constructor.
    
    @see com.solrator.toolkit.resourcemonitor.Resource
*/
   class ResourcePollTask extends TimerTask {
   final Resource owner;
   ResourcePollTask(Resource owner) { this.owner = owner; }
   
   /** This methods contains the contents of the actual task.*/
   @Override
   public void run() {
      Resource.log.trace("run() - checking status of resource...");
      // The owner's self reference is passed so that the event can refer back to its Resource.
      ResourceEvent event = owner.resource.checkStatus(owner.self);
      // Events below the trigger are discarded. Notification failures are only traced, because an
      // exception escaping run() would terminate the Timer thread and end all polling.
      if (event.getEventType() >= owner.eventTrigger) {
          try {
              owner.sendNotification(event);
          }
          catch (ResourceEventException rex) {
              Resource.log.trace("run() - an exception was thrown when trying to send a Notification message: " + rex.getMessage());
          }
      }
   }
}
