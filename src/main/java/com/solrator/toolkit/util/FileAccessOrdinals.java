/*
 * At class load, fills a table from each FILE_ACCESS ordinal to a case number from 1 to 4. A slot
 * left at 0 has no case, and each guarded assignment just skips a constant that is missing at run
 * time.
 */
package com.solrator.toolkit.util;

/**
 * Maps the ordinal of each FILE_ACCESS constant to a case number.
 */
class FileAccessOrdinals {

  static final int ORDINAL_MAP[] = new int[FilePermissions.FILE_ACCESS.values().length];

  static {
    try {
      ORDINAL_MAP[FilePermissions.FILE_ACCESS.OWNER.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      ORDINAL_MAP[FilePermissions.FILE_ACCESS.GROUP.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      ORDINAL_MAP[FilePermissions.FILE_ACCESS.ALL.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      ORDINAL_MAP[FilePermissions.FILE_ACCESS.SYSTEM_DEFAULT.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
  }
}
