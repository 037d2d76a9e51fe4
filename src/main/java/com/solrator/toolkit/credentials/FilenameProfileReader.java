/*
 * Builds a ProfileFileReader from the given file name as this reader's verifier, and rejects a
 * null name before any file is opened.
 */
package com.solrator.toolkit.credentials;

import java.io.FileNotFoundException;

public final class FilenameProfileReader extends CredentialReader {

  public FilenameProfileReader(String profileName) throws FileNotFoundException {
    if (profileName == null) {
      throw new IllegalArgumentException("'fileName' cannot be null");
    }
    verifier = new ProfileFileReader(profileName);
  }

  public String getType() {
    return "FilenameProfileReader";
  }

}
