package com.solrator.toolkit.resourcemonitor;

/**
 * A resource whose status a {@link Resource} polls; the event returned is sent to the listeners
 * when its type reaches the resource's event trigger.
 */
public interface PollableResource
{
    ResourceEvent checkStatus(Resource resource);
}
