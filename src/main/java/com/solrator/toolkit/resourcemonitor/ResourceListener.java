package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

/**
 * Told of every event of a {@link Resource} it was added to.
 */
public interface ResourceListener
{
    void Notification(ResourceEvent event) throws ResourceEventException;
}
