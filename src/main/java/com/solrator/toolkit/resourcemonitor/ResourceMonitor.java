package com.solrator.toolkit.resourcemonitor;

/**
 * An event processor that listens to the resources added to it.
 */
public class ResourceMonitor extends ResourceEventProcessor
{
    public void addResource(Resource resource)
    {
        resource.addResourceListener(this);
    }
}
