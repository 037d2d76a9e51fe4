package com.solrator.toolkit.credentials;

/**
 * Switch map from {@code KeyGenerationMode} ordinals to case numbers.
 */
class KeyModeSwitchMap
{
    static final int[] keyModeMap;
    static{
        keyModeMap = new int[KeyGenerationMode.values().length];
        // Each entry is in its own try, so a missing enum constant leaves its slot at 0 instead of
        // failing class initialisation.
        try { keyModeMap[KeyGenerationMode.CREATE.ordinal()] = 1; } catch (NoSuchFieldError e) { /* empty body */ }
        try { keyModeMap[KeyGenerationMode.RECOVER.ordinal()] = 2; } catch (NoSuchFieldError e) { /* empty body */ }
        try { keyModeMap[KeyGenerationMode.AUTO_DETECT.ordinal()] = 3; } catch (NoSuchFieldError e) { /* empty body */ }
    }
}
