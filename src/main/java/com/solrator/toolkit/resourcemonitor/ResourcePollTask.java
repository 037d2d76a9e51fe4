package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

import java.util.TimerTask;

/**
 * A task that polls a particular Resource
 */
class ResourcePollTask extends TimerTask
{
    private final Resource owner;

    ResourcePollTask(Resource owner)
    {
        this.owner = owner;
    }

    /**
     * This is the method that polls for the Resource status and sends
     * a ResourceEvent to interested listeners and ResourceEventProcessors.
     */
    public void run()
    {
        Resource.trace.trace("run() - checking status of resource...");
        // Runs on the owning Resource's timer thread.
        ResourceEvent eventReturned = owner.resource.checkStatus( owner.self );
        
        // Events whose type is below the trigger are dropped. With a trigger of 100, a type of 99
        // sends nothing.
        if( eventReturned.getEventType() >= owner.eventTrigger )
        {
            try
            {
                owner.sendNotification( eventReturned );
            } catch( ResourceEventException ree ) {
                // Only ResourceEventException is caught, so polling continues after a failing
                // listener. An unchecked exception here would end the Timer thread and stop all
                // later polls.
                Resource.trace.trace("run() - an exception was thrown when trying to send a Notification message: " + ree.getMessage());
            }
        }
    }
}
