package com.solrator.toolkit.credentials;

/**
 * Switch maps from {@code KeyGenerationMode} and {@code CredentialType} ordinals to case numbers.
 */
class WriterSwitchMaps
{
  /**
   * Indexed by enum ordinal and holds case numbers starting at 1. A slot left at 0 means the
   * constant has no mapping.
   */
  static final int[] keyModeMap;
  static final int[] writerTypeMap;
  
  static{

    // Key generation modes
    keyModeMap = new int[KeyGenerationMode.values().length];

    // Each entry is in its own try, so a missing constant leaves its slot at 0 instead of failing
    // class initialisation.
    try { keyModeMap[KeyGenerationMode.CREATE.ordinal()] = 1; } catch (NoSuchFieldError e) { /* empty body */ }
    try { keyModeMap[KeyGenerationMode.RECOVER.ordinal()] = 2; } catch (NoSuchFieldError e) { /* empty body */ }
    try { keyModeMap[KeyGenerationMode.AUTO_DETECT.ordinal()] = 3; } catch (NoSuchFieldError e) { /* empty body */ }
    
    // Writer types
    writerTypeMap = new int[CredentialType.values().length];
    
    // A new CredentialType needs an entry here, otherwise its slot stays 0.
    try { writerTypeMap[CredentialType.FILENAME_PROFILE_WRITER.ordinal()] = 1; } catch (NoSuchFieldError e) { /* empty body */ }
    try { writerTypeMap[CredentialType.PKCS12_WRITER.ordinal()] = 2; } catch (NoSuchFieldError e) { /* empty body */ }
    try { writerTypeMap[CredentialType.ROAMING_WRITER.ordinal()] = 3; } catch (NoSuchFieldError e) { /* empty body */ }
    try { writerTypeMap[CredentialType.STREAM_PROFILE_WRITER.ordinal()] = 4; } catch (NoSuchFieldError e) { /* empty body */ }
  }
}
