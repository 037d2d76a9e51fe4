package com.solrator.toolkit.credentials;

/**
 * A container name that is not of the form a container name parser expects; the parsers throw
 * the one instance.
 */
final class ContainerNameException2 extends Exception {

    private static final long serialVersionUID = 1L;

    static final ContainerNameException2 INSTANCE = new ContainerNameException2();

    private ContainerNameException2() {
        super("Not a container name of this format");
    }
}
