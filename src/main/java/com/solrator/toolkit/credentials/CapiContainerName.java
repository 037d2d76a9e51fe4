package com.solrator.toolkit.credentials;

/**
 * This class abstracts away the CAPI container naming.
 * 
 */
public abstract class CapiContainerName extends ContainerName
{
    /*
     * Only allow a CapiContainer name to be created with the implementations that are in the
     * package.
     */
    CapiContainerName(){}
    
    /**
     * Returns the actual CapiContainerName instance of the appropriate version for the passed in container name
     * @param keyContainerName
     * @return CapiContainerName Instance
     */
    public static CapiContainerName getContainerName(String keyContainerName)
    {
        // Any exception thrown while parsing falls through to the catch and yields a plain value
        // name. This includes charAt on a null or empty name and a throwing constructor.
        try
        {
            CapiContainerName containerName = null;
            
		    // if the version is 4 then this V2 naming convention
		    if ((keyContainerName.charAt(0) == '4'))
		    {
		        containerName = new CapiContainerNameV2(keyContainerName);
		    }
	        // if the version is 2 than this is the cert portion of a pre-paired container.
		    // if the version is 1 than this is the cert portion of a pre-migrated container.
		    else if ((keyContainerName.charAt(0) == '1') ||
			         (keyContainerName.charAt(0) == '2'))
		    { 
	            containerName = new CapiContainerNameV1(keyContainerName);
		    }
		    else
		    {
		        // Names whose first character is anything other than 4, 1 or 2 are parsed as the
		        // triple form.
		        containerName = new CapiContainerNameTriple(keyContainerName);
		    }

            return containerName;
        }
        catch (Exception ex)
        {
            // a container name that does not follow the Entrust naming is kept as a plain value
            return new CapiContainerNameValue(keyContainerName);
        }
    }
    
    /**
     * The other name is parsed with the same dispatch, so a name that fails to parse is compared
     * as a plain value.
     */
    boolean matches(String containerName)
    {
        return belongsToSameIdentity(getContainerName(containerName));
    }
    
    /**
     * This method will return the identity format based on the container version.
     * @return
     */
    abstract Identity.Format getIdentityFormat();
}
