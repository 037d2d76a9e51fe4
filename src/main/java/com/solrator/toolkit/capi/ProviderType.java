package com.solrator.toolkit.capi;

import java.util.Hashtable;

/**
 * Represents the type of a security provider. 
 * 
 */
public final class ProviderType extends CapiConstants {
    /**
     * Every instance registers itself under its value. A second construction with the same value
     * replaces the earlier map entry.
     */
    ProviderType(int value) {
        super(value);
        instances.put(new Integer(value), this);
    }
    /**
     * Returns the registered ProviderType for a value, creating one if none exists
     * @param value The provider type represented by an integer
     */
    static ProviderType forValue(int value) {
        // For a registered value this returns the shared instance, so callers can compare types
        // with ==. An unknown value is created and registered on first use, and the map grows by
        // one entry for each new value.
        ProviderType type = (ProviderType) instances.get(new Integer(value));
        if (type == null) {
            type = new ProviderType(value);
        }
        return type;
    }
    /**
     * This must stay above the constants. Static fields initialize in textual order, and each
     * constant's constructor puts itself into this map, so moving the map lower would leave it
     * null during class initialization.
     */
    private static Hashtable instances = new Hashtable();
    /**
     * Provider type indicating that the provider is RSA_FULL
     */
    public static final ProviderType
        PROV_RSA_FULL = new ProviderType(1),
        /**
         * Provider type indicating that the provider is RSA_SIG
         */
        PROV_RSA_SIG = new ProviderType(2),
        /**
         * Provider type indicating that the provider is DSS
         */
        PROV_DSS = new ProviderType(3),
        /**
         * Provider type indicating that the provider is FORTEZZA
         */
        PROV_FORTEZZA = new ProviderType(4),
        /**
         * Provider type indicating that the provider is MS_EXCHANGE
         */
        PROV_MS_EXCHANGE = new ProviderType(5),
        /**
         * Provider type indicating that the provider is SSL
         */
        PROV_SSL = new ProviderType(6),
        /**
         * Provider type indicating that the provider is RSA_SCHANNEL
         */
        PROV_RSA_SCHANNEL = new ProviderType(12),
        /**
         * Provider type indicating that the provider is DSS_DH
         */
        PROV_DSS_DH = new ProviderType(13),
        /**
         * Provider type indicating that the provider is EC_ECDSA_SIG
         */
        PROV_EC_ECDSA_SIG = new ProviderType(14),
        /**
         * Provider type indicating that the provider is EC_ECNRA_SIG
         */
        PROV_EC_ECNRA_SIG = new ProviderType(15),
        /**
         * Provider type indicating that the provider is EC_ECDSA_FULL
         */
        PROV_EC_ECDSA_FULL = new ProviderType(16),
        /**
         * Provider type indicating that the provider is EC_ECNRA_FULL
         */
        PROV_EC_ECNRA_FULL = new ProviderType(17),
        /**
         * Provider type indicating that the provider is DH_Schannel
         */
        PROV_DH_SCHANNEL = new ProviderType(18),
        /**
         * Provider type indicating that the provider is SPYRUS_LYNKS
         */
        PROV_SPYRUS_LYNKS = new ProviderType(20),
        /**
         * Provider type indicating that the provider is RNG
         */
        PROV_RNG = new ProviderType(21),
        /**
         * Provider type indicating that the provider is INTEL_SEC
         */
        PROV_INTEL_SEC = new ProviderType(22),
        /**
         * Provider type indicating that the provider is REPLACE_OWF
         */
        PROV_REPLACE_OWF = new ProviderType(23),
        /**
         * Provider type indicating that the provider is RSA_AES
         */
        PROV_RSA_AES = new ProviderType(24),
        /**
         * Provider type indicating that the provider is a Symmetric Provider
         */
        PROV_ENTRUST_SYMMETRIC = new ProviderType(101);
}
