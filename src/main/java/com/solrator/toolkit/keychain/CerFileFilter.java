/*
 * Accepts names ending in lowercase ".cer"; the match is case-sensitive, so "A.CER" is rejected.
 */
package com.solrator.toolkit.keychain;

import java.io.File;
import java.io.FilenameFilter;

final class CerFileFilter implements FilenameFilter {

  public boolean accept(File dir, String name) {
    return name.endsWith(".cer");
  }

}
