/*
 * Names the supported password-based profile protection algorithms and maps each name to a key
 * length. keyLengthOf uses exact, case-sensitive matching; null gives 0 and any unknown name
 * throws. getProtectionId adds the two SHA-256 AES names, which map to 256, and passes everything
 * else to keyLengthOf.
 */
package com.solrator.toolkit.credentials;

public class EntrustProfileProtectionAlgorithms {

  public static final String CAST128_CBC_AND_SHA1 = "pbeWithSHA1AndCAST5-CBC";

  public static final String DES_CBC_AND_SHA1 = "pbeWithSHA1AndDES-CBC";

  public static final String DES_EDE3_CBC_AND_SHA1 = "pbeWithSHA1AndDES-EDE3-CBC";

  public static final String IDEA_CBC_AND_SHA1 = "pbeWithSHA1AndIDEA-CBC";

  /**
   * Only static members are used, so no instances are made.
   */
  private EntrustProfileProtectionAlgorithms() {
    // intentionally blank
  }

  static int keyLengthOf(String algorithmName) {
    if (algorithmName == null) {
      return 0;
    } else if (algorithmName.equals(EntrustProfileProtectionAlgorithms.CAST128_CBC_AND_SHA1)) {
      return 128;
    } else if (algorithmName.equals(EntrustProfileProtectionAlgorithms.DES_CBC_AND_SHA1)) {
      return 64;
    } else if (algorithmName.equals(EntrustProfileProtectionAlgorithms.DES_EDE3_CBC_AND_SHA1)) {
      return 192;
    } else if (algorithmName.equals(EntrustProfileProtectionAlgorithms.IDEA_CBC_AND_SHA1)) {
      return 128;
    }

    // The message lists all four supported names so that a caller can correct the value.
    throw new IllegalArgumentException("'protectionAlgorithm' is not a supported algorithm: " +
        "found = '" + algorithmName + "'; " +
        "supported '" + EntrustProfileProtectionAlgorithms.CAST128_CBC_AND_SHA1 + "', '" +
        EntrustProfileProtectionAlgorithms.DES_CBC_AND_SHA1 + "', '" +
        EntrustProfileProtectionAlgorithms.DES_EDE3_CBC_AND_SHA1 + "', '" +
        EntrustProfileProtectionAlgorithms.IDEA_CBC_AND_SHA1);
  }


  /**
   * The protection id stored with a profile: the key length in bits of the protection
   * algorithm, 256 for the AES ones, 0 for none.
   */
  static int getProtectionId(String algorithmName) {
    // Other names with this prefix fall through to keyLengthOf and throw; for example,
    // "pbeWithSHA256AndAES-GCM" gives 256, "pbeWithSHA1AndDES-CBC" gives 64, and null gives 0.
    if (algorithmName != null && algorithmName.startsWith("pbeWithSHA256AndAES-")) {
      if (algorithmName.equals("pbeWithSHA256AndAES-CBC") || algorithmName.equals("pbeWithSHA256AndAES-GCM")) {
        return 256;
      }
    }
    return keyLengthOf(algorithmName);
  }
}
