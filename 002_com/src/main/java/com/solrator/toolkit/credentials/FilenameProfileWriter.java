/*
 * Writes credentials to a profile file at a given path by installing a ProfileEncryptor as the
 * inherited writer. The constructor checks the path, turns the protection algorithm into a key
 * length and checks the hash count against MINIMUM_HASH_COUNT before building the encryptor.
 */
package com.solrator.toolkit.credentials;

import iaik.utils.Util;

import java.io.File;

public final class FilenameProfileWriter extends CredentialWriter {

  /**
   * keyLengthOf maps this default to 128 bits.
   */
  public static final String DEFAULT_PROTECTION_ALGORITHM =
    EntrustProfileProtectionAlgorithms.CAST128_CBC_AND_SHA1;

  public static final int DEFAULT_HASH_COUNT = 10 * 1000;

  public static final int MINIMUM_HASH_COUNT = 5 * 1000;

  public FilenameProfileWriter(String profileNameParameter) {
    // Passes null and 0 on, so keyLengthOf returns 0 for the algorithm.
    this(profileNameParameter, null, 0);
  }

  public FilenameProfileWriter(String profileNameParameter,
      String protectionAlgorithm,
      int hashCount) {
    if (profileNameParameter == null) {
      throw new IllegalArgumentException("'fileName' cannot be null");
    }

    // A path that does not exist yet is accepted; an existing one must be a regular file, and it
    // must be writable when Util.doCheckWritePermission() is true.
    File profileNameFile = new File(profileNameParameter);
    if (profileNameFile.exists()) {
      if (!profileNameFile.isFile()) {
        throw new IllegalArgumentException("'" + profileNameParameter + "'" +
            " does not represent a normal file");
      }

      if (Util.doCheckWritePermission() && (!profileNameFile.canWrite())) {
        throw new IllegalArgumentException("'" + profileNameParameter + "'" +
            " represents a file that cannot be written to");
      }
    }

    // determine the key-length associated with the specified protection algorithm
    int keyLengthInBits =
      EntrustProfileProtectionAlgorithms.keyLengthOf(protectionAlgorithm);

    HashCountChecker.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

    writer = new ProfileEncryptor(profileNameParameter,
        protectionAlgorithm,
        keyLengthInBits,
        hashCount);
  }

  public String getType() {
    return "FilenameProfileWriter";
  }

}
