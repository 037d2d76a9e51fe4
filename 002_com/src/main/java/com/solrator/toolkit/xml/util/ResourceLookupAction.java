package com.solrator.toolkit.xml.util;

import java.security.PrivilegedAction;

// A resource name is passed into the constructor and a URL is returned
// when calling run() on this object.
class ResourceLookupAction
    implements PrivilegedAction
{

    //~ Instance fields --------------------------------------------------------

    final Class type;
    final String resource;
    final DocumentBuilderSetup owner;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ResourceLookupAction object.
     *
     * @param owner     the setup object creating this action.
     * @param type      the class used to look up the resource.
     * @param resource  the resource name.
     */
    ResourceLookupAction(DocumentBuilderSetup owner, Class type, String resource)
    {
        this.owner = owner;
        this.type = type;
        this.resource = resource;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Looks up the resource.
     *
     * @return  the resource URL, or null if it is not found.
     */
    public Object run()
    {
        // Class.getResource resolves the name relative to the package of type unless it starts
        // with "/". It yields null when nothing is found. Run through doPrivileged, the lookup
        // uses this code's permissions.
        return type.getResource(resource);
    }
}
