/*
 * Holds one shared CertFindType instance for each CAPI certificate find type, each wrapping the
 * numeric value the native find call receives. Callers such as CertStore.findCertificateInStore
 * compare these constants by reference (== and !=), not by value, so the instance identity of each
 * constant is what selects the behaviour.
 */
package com.solrator.toolkit.capi;

/**
 * Utility class for specifying the various find types that can be used when
 * finding certificates in a CAPI cert store.
 */
public class CertFindType extends CapiConstants {
  public static final CertFindType CERT_FIND_ANY =
      new CertFindType(0);

  /**
   * The one-argument CertStore.findCertificateInStore always searches with this type, passing the
   * certificate's SHA1 hash property as the byte array to match.
   */
  public static final CertFindType CERT_FIND_SHA1_HASH =
      new CertFindType(65536);

  /**
   * An alias for the same object, not a new instance, so passing CERT_FIND_HASH to
   * CertStore.findCertificateInStore passes its != CERT_FIND_SHA1_HASH check exactly as
   * CERT_FIND_SHA1_HASH would.
   */
  public static final CertFindType CERT_FIND_HASH =
      CERT_FIND_SHA1_HASH;

  public static final CertFindType CERT_FIND_SUBJECT_STR =
      new CertFindType(524295);

  public static final CertFindType CERT_FIND_PUBKEY_MD5_HASH =
      new CertFindType(1179648);

  public static final CertFindType CERT_FIND_CROSS_CERT_DIST_POINTS =
      new CertFindType(1114112);

  public static final CertFindType CERT_FIND_SUBJECT_NAME =
      new CertFindType(131079);

  public static final CertFindType CERT_FIND_SUBJECT_CERT =
      new CertFindType(720896);

  public static final CertFindType CERT_FIND_SUBJECT_ATTR =
      new CertFindType(196615);

  public static final CertFindType CERT_FIND_SIGNATURE_HASH =
      new CertFindType(917504);

  public static final CertFindType CERT_FIND_KEY_SPEC =
      new CertFindType(589824);

  public static final CertFindType CERT_FIND_PUBLIC_KEY =
      new CertFindType(393216);

  /**
   * Besides the SHA1 type, this is the only find type the four-argument
   * CertStore.findCertificateInStore accepts; any other constant, such as CERT_FIND_ANY, makes it
   * throw CapiException before any native call.
   */
  public static final CertFindType CERT_FIND_PROPERTY =
      new CertFindType(327680);

  public static final CertFindType CERT_FIND_EXISTING =
      new CertFindType(851968);

  public static final CertFindType CERT_FIND_MD5_HASH =
      new CertFindType(262144);

  public static final CertFindType CERT_FIND_KEY_IDENTIFIER =
      new CertFindType(983040);

  public static final CertFindType CERT_FIND_ISSUER_OF =
      new CertFindType(786432);

  public static final CertFindType CERT_FIND_CERT_ID =
      new CertFindType(1048576);

  public static final CertFindType CERT_FIND_ENHKEY_USAGE =
      new CertFindType(655360);

  /**
   * Same instance as CERT_FIND_ENHKEY_USAGE, so reference comparisons cannot tell the two names
   * apart.
   */
  public static final CertFindType CERT_FIND_CTL_USAGE = CERT_FIND_ENHKEY_USAGE;

  public static final CertFindType CERT_FIND_ISSUER_STR =
      new CertFindType(524292);

  public static final CertFindType CERT_FIND_ISSUER_NAME=
      new CertFindType(131076);
  public static final CertFindType CERT_FIND_ISSUER_ATTR =
      new CertFindType(196612);

  private static final int zero = 0;
  private static final int one = 1;
  private static final int two = 2;
  private static final int three = 3;
  private static final int four = 4;
  private static final int five = 5;
  private static final int six = 6;
  private static final int seven = 7;
  private static final int eight = 8;
  private static final int nine = 9;
  private static final int ten = 10;
  private static final int eleven = 11;
  private static final int twelve = 12;
  private static final int thirteen = 13;
  private static final int fourteen = 14;
  private static final int fifteen = 15;
  private static final int sixteenThird = 16;
  private static final int seventeen = 17;
  private static final int eighteen = 18;

  private static final int thirtyTwoFirst = 32;
  private static final int sixteenFirst = 16;
  private static final int eightFirst = 8;
  private static final int fourFirst = 4;
  private static final int twoFirst = 2;
  private static final int oneFirst = 1;

  private static final int thirtyTwoSecond = 32;
  private static final int sixteenSecond = 16;
  private static final int eightSecond = 8;
  private static final int fourSecond = 4;
  private static final int twoSecond = 2;
  private static final int oneSecond = 1;

  private static final int fourFourth = 4;
  private static final int sixteenFourth = 16;

  /**
   * Constructor that sets the numeric value associated with this
   * CertFindType. The value of a CertFindType corresponds to the
   * constants in CAPI.
   *
   * Constructor is package-private because instances are only created
   * within this package.
   */
  CertFindType(int value) {
    // Package-private, so code outside this package cannot create further instances.
    super(value);
  }
}
