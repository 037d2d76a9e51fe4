package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

/**
 * Acts on a resource event passed on by a listener.
 */
public interface ResourceEventHandler
{
    void handleEvent(ResourceEvent event) throws ResourceEventException;
}
