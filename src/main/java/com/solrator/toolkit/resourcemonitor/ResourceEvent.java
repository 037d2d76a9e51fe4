package com.solrator.toolkit.resourcemonitor;

/**
 * The status a polled resource reports: a message, an event type (0 for normal operation,
 * higher values for worse conditions) and the resource it came from.
 */
public class ResourceEvent
{
    private final String message;
    private final int eventType;
    private final Resource resource;

    public ResourceEvent(String message, int eventType, Resource resource)
    {
        this.message = message;
        this.eventType = eventType;
        this.resource = resource;
    }

    public String getMessage()
    {
        return message;
    }

    public int getEventType()
    {
        return eventType;
    }

    public Resource getResource()
    {
        return resource;
    }
}
