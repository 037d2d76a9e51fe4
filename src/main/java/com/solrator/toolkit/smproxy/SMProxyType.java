package com.solrator.toolkit.smproxy;

/**
 * The service a connection through the SMProxy is tunnelled to.
 */
public class SMProxyType {

    /** The services the SMProxy fronts. */
    public enum SMType {
        /** The directory (LDAP). */
        ENTRUST_LDAP
    }

    private final SMType type;

    public SMProxyType(SMType type) {
        if (type == null) {
            throw new IllegalArgumentException("An SMProxy service type is required");
        }
        this.type = type;
    }

    public SMType getType() {
        return type;
    }

    /** The service's name as the SMProxy knows it. */
    public String toString() {
        return type.name();
    }
}
