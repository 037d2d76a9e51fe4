package com.solrator.toolkit.credentials;

/**
 * This class is used to map an Enumeration ordinal (0..n) to an internal value. Java allows switching or casing on
 * Enumerations.
 */
class EnumSwitchMap {

    /**
     * Indexed by enum ordinal. A value of 0 means unmapped; 1 to n are the case numbers used in
     * switches.
     */
    static final int[] identityModeOrdinals;
    static final int[] profileOrdinals;

    static {

        identityModeOrdinals = new int[IdentityMode.values().length];
        // Catching NoSuchFieldError means a constant missing at run time leaves its slot at 0
        // instead of failing class initialization.
        try {
            identityModeOrdinals[IdentityMode.CREATE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            identityModeOrdinals[IdentityMode.RECOVER.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            identityModeOrdinals[IdentityMode.AUTO_DETECT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        profileOrdinals = new int[CredentialWriterType.values().length];
        try {
            profileOrdinals[CredentialWriterType.TOKEN_WRITER.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

    }
}
