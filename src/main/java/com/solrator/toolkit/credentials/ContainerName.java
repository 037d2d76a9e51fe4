package com.solrator.toolkit.credentials;

/**
 * <p>Subclasses implement a name specific to a particular credential store.
 */
public abstract class ContainerName {

    /**
     * The constructor is package-private, so only classes in this package can extend
     * ContainerName.
     */
    ContainerName() {
    }

    /**
     * <p>Determines whether this container name corresponds to the specified name.
     * 
     * @param name A name
     * @return true if this container name corresponds to the specified name
     */
    abstract boolean matches(String name);

    /**
     * <p>Compares this container name to the specified container name.
     * 
     * @param otherName container name to be compared with this container name
     * @return true if the specified container name belongs to the same identity as this
     *         container name
     */
    public abstract boolean belongsToSameIdentity(ContainerName otherName);

}
