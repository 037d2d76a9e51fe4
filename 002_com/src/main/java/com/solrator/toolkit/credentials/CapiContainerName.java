package com.solrator.toolkit.credentials;

/**
 * This abstract base class is used to wrap Microsoft CSP Container Names. Instances of this class 
 * are used to match objects from different CSPs with identical container names.
 */
public abstract class CapiContainerName {

    /**
     * Factory method that wraps the given container name according to its format. 
     */
    public static CapiContainerName getContainerName(String name) {
		// The first character selects the format: '4' gives V4, '1' or '2' gives V1, anything else
		// V3. A null or empty name, or a failing constructor, yields InvalidContainerName instead
		// of an exception.
		CapiContainerName containerName = null;
		try {
			if (name.charAt(0) == '4') {
				containerName = new ContainerNameV4(name);
			} else if (name.charAt(0) == '1' || name.charAt(0) == '2') {
				containerName = new ContainerNameV1(name);
			} else {
				containerName = new ContainerNameV3(name);
			}
		} catch (Exception e) {
			containerName = new InvalidContainerName(name);
		} 
		return containerName;
    }

    CapiContainerName() {
    }

    /**
     * The raw string is parsed by the same factory before comparing.
     */
    boolean matches(String containerName) {
		return matches(getContainerName(containerName));
    }

    abstract boolean matches(CapiContainerName otherName);
}
