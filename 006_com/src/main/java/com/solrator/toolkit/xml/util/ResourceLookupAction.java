/*
 * Wraps Class.getResource as a PrivilegedAction, which ParserSettings.getClassResource runs under
 * AccessController.doPrivileged to find a class file's URL.
 */
package com.solrator.toolkit.xml.util;

import java.security.PrivilegedAction;

class ResourceLookupAction implements PrivilegedAction{
    private final Class resourceClass;
    private final String resource;
    private final ParserSettings settings;

    ResourceLookupAction(ParserSettings settings, Class resourceClass, String resource)
    {
        this.settings = settings;
        this.resourceClass = resourceClass;
        this.resource = resource;
    }

    public Object run()
    {
        // Returns null when no such resource is found.
        return resourceClass.getResource(resource);

    }
}
