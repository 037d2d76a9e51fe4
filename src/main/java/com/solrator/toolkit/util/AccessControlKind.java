package com.solrator.toolkit.util;

/**
 * Kinds of file access control: ACL, POSIX, or unknown.
 */
enum AccessControlKind {
  /**
   * The possible kinds of file access control. UNKNOWN is for when neither ACL nor POSIX applies.
   */
  ACL,
  POSIX,
  UNKNOWN;
}
