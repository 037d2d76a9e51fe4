/*
 * Defines a fixed set of three revocation list kinds as constants. The private constructor means
 * no other instances exist, so kinds can be compared by identity. toString gives the short label,
 * for example Delta CRL, and getName gives the long name.
 */
package com.solrator.toolkit.x509.revocation;

final class RevocationListKind {

  public String toString() {
    return abbreviation;
  }

  String getName() {
    return name;
  }

  private RevocationListKind(String longName, String shortName) {
    name = longName;
    abbreviation = shortName;
  }

  private String name;
  private String abbreviation;
  static final RevocationListKind CRL = new RevocationListKind(
      "certificateRevocationList", "CRL");
  static final RevocationListKind ARL = new RevocationListKind(
      "authorityRevocationList", "ARL");
  static final RevocationListKind DELTA_CRL = new RevocationListKind(
      "deltaRevocationList", "Delta CRL");
}
