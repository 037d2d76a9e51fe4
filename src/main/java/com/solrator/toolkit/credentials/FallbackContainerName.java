package com.solrator.toolkit.credentials;

/**
 * The name of a keychain container that carries no container id of its own, such as a
 * certificate's subject: names match when they are equal.
 */
final class FallbackContainerName extends KeychainContainerName {

    private final String name;

    FallbackContainerName(String name) {
        this.name = name;
    }

    @Override
    boolean matches(String otherName) {
        return name != null && name.equals(otherName);
    }

    @Override
    public boolean belongsToSameIdentity(ContainerName otherName) {
        return otherName instanceof FallbackContainerName && matches(((FallbackContainerName) otherName).name);
    }

    @Override
    Identity.Format getFormat() {
        return Identity.Format.NON_ENTRUST;
    }

    @Override
    public String toString() {
        return name;
    }
}
