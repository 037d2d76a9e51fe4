package com.solrator.toolkit.capi;

import java.util.Hashtable;

/**
 * A type safe enumeration for property FIDs of various certificate properties.
 */
public final class CertPropertyId extends CapiConstants {

  // Cache of CertPropertyIds by value. Declared before the constants so that
  // it exists when their constructors register them.
  static private Hashtable cache = new Hashtable();

  /**
   * Each construction registers the instance in the cache under its value. A later instance with
   * the same value would replace it there.
   */
  public static final CertPropertyId CERT_KEY_PROV_HANDLE_PROP_ID =
      new CertPropertyId(1);

  /**
   * This property is read into a CryptKeyProvInfo and must be set from one.
   */
  public static final CertPropertyId CERT_KEY_PROV_INFO_PROP_ID =
      new CertPropertyId(2);

  /**
   * This property can be read as a byte array but cannot be set through CertContext.
   */
  public static final CertPropertyId CERT_SHA1_HASH_PROP_ID = new CertPropertyId(3);

  public static final CertPropertyId CERT_MD5_HASH_PROP_ID = new CertPropertyId(4);

  /**
   * An alias reuses the instance, so value 3 has a single cache entry. Identity comparisons treat
   * both names as one.
   */
  public static final CertPropertyId CERT_HASH_PROP_ID = CERT_SHA1_HASH_PROP_ID;

  public static final CertPropertyId CERT_KEY_CONTEXT_PROP_ID = new CertPropertyId(5);

  public static final CertPropertyId CERT_KEY_SPEC_PROP_ID = new CertPropertyId(6);

  public static final CertPropertyId CERT_IE30_RESERVED_PROP_ID = new CertPropertyId(7);

  public static final CertPropertyId CERT_PUBKEY_HASH_RESERVED_PROP_ID =
      new CertPropertyId(8);

  public static final CertPropertyId CERT_ENHKEY_USAGE_PROP_ID = new CertPropertyId(9);

  public static final CertPropertyId CERT_CTL_USAGE_PROP_ID = CERT_ENHKEY_USAGE_PROP_ID;

  public static final CertPropertyId CERT_NEXT_UPDATE_LOCATION_PROP_ID =
      new CertPropertyId(10);

  /**
   * This property can be set, but only with a String, and it cannot be read through CertContext.
   */
  public static final CertPropertyId CERT_FRIENDLY_NAME_PROP_ID = new CertPropertyId(11);

  public static final CertPropertyId CERT_PVK_FILE_PROP_ID = new CertPropertyId(12);

  public static final CertPropertyId CERT_DESCRIPTION_PROP_ID = new CertPropertyId(13);

  public static final CertPropertyId CERT_ACCESS_STATE_PROP_ID = new CertPropertyId(14);

  public static final CertPropertyId CERT_SIGNATURE_HASH_PROP_ID =
      new CertPropertyId(15);

  public static final CertPropertyId CERT_SMART_CARD_DATA_PROP_ID =
      new CertPropertyId(16);

  public static final CertPropertyId CERT_EFS_PROP_ID = new CertPropertyId(17);

  public static final CertPropertyId CERT_FORTEZZA_DATA_PROP_ID =
      new CertPropertyId(18);

  /**
   * Reading this property gives a Boolean, while setting it requires a null value.
   */
  public static final CertPropertyId CERT_ARCHIVED_PROP_ID = new CertPropertyId(19);

  public static final CertPropertyId CERT_KEY_IDENTIFIER_PROP_ID =
      new CertPropertyId(20);

  public static final CertPropertyId CERT_AUTO_ENROLL_PROP_ID = new CertPropertyId(21);

  public static final CertPropertyId CERT_PUBKEY_ALG_PARA_PROP_ID =
      new CertPropertyId(22);

  public static final CertPropertyId CERT_CROSS_CERT_DIST_POINTS_PROP_ID =
      new CertPropertyId(23);

  public static final CertPropertyId CERT_ISSUER_PUBLIC_KEY_MD5_HASH_PROP_ID =
      new CertPropertyId(24);

  public static final CertPropertyId CERT_SUBJECT_PUBLIC_KEY_MD5_HASH_PROP_ID =
      new CertPropertyId(25);

  public static final CertPropertyId CERT_ENROLLMENT_PROP_ID = new CertPropertyId(26);

  public static final CertPropertyId CERT_DATE_STAMP_PROP_ID = new CertPropertyId(27);

  public static final CertPropertyId CERT_ISSUER_SERIAL_NUMBER_MD5_HASH_PROP_ID =
      new CertPropertyId(28);

  public static final CertPropertyId CERT_SUBJECT_NAME_MD5_HASH_PROP_ID =
      new CertPropertyId(29);

  public static final CertPropertyId CERT_EXTENDED_ERROR_INFO_PROP_ID =
      new CertPropertyId(30);

  public static final CertPropertyId CERT_RENEWAL_PROP_ID = new CertPropertyId(64);

  public static final CertPropertyId CERT_ARCHIVED_KEY_HASH_PROP_ID =
      new CertPropertyId(65);

  /**
   * The setter takes a Boolean, but reading this property returns the raw bytes.
   */
  public static final CertPropertyId ENTRUST_CAPI_PROP_ID = new CertPropertyId(50517);

  public static final CertPropertyId CERT_ENTRUST_POLICY_CERT =
      new CertPropertyId(0x8000);

  public static final CertPropertyId CERT_ENTRUST_CERT_DEFINITION_POLICY_CERT =
      new CertPropertyId(0x8007);

  /**
   * Flags kept with a certificate (set present, or deleted), in the range of the toolkit's own
   * property ids.
   */
  public static final CertPropertyId EE_CERT_PROP_ROAMING = new CertPropertyId(0x8001);
  public static final CertPropertyId EE_CERT_PROP_ROLLOVER_NOT_ALLOWED = new CertPropertyId(0x8002);
  public static final CertPropertyId EE_CERT_PROP_MISSING_CERT_HISTORY = new CertPropertyId(0x8003);
  public static final CertPropertyId EE_CERT_PROP_NO_OCSP_CHECKING = new CertPropertyId(0x8004);

  /**
   * Return the CertPropertyId corresponding to the given int.
   */
  static CertPropertyId fromValue(int value) {
    // Keys are boxed Integers, matching what the constructor stores.
    CertPropertyId id = (CertPropertyId) cache.get(new Integer(value));
    // An unknown non-zero value gets a new CertPropertyId, which the
    // constructor adds to the cache; for 0 null is returned.
    if (id == null && value != 0) id = new CertPropertyId(value);
    // An unknown value creates an instance once. Later calls for the same value return that same
    // instance from the cache.
    return id;
  }

  /**
   * Constructor that sets the value associated with this CertPropertyId The
   * value of CertPropertyId corresponds to the constants in CAPI
   */
  CertPropertyId(int value) {
    super(value);
    cache.put(new Integer(value), this);
  }

}
