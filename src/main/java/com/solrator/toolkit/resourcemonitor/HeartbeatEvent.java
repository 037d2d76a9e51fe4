package com.solrator.toolkit.resourcemonitor;

/**
 * The event a server heartbeat poll returns.
 */
public class HeartbeatEvent extends ResourceEvent
{
    public HeartbeatEvent(String message, int eventType, Resource resource)
    {
        super(message, eventType, resource);
    }
}
