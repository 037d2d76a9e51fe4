package com.solrator.toolkit.capi;

/**
 * A type safe enumeration for values which can be passed when opening a
 * certificate store to specify the type of certificate provider should be used.
 */
public final class CertStoreProvType extends CapiConstants {

  /**
   * Values are passed to CAPI when a store is opened through CertStore.openStore.
   */
  public static final CertStoreProvType CERT_STORE_PROV_MSG =
      new CertStoreProvType(1);

  public static final CertStoreProvType CERT_STORE_PROV_MEMORY =
      new CertStoreProvType(2);

  public static final CertStoreProvType CERT_STORE_PROV_FILE =
      new CertStoreProvType(3);

  public static final CertStoreProvType CERT_STORE_PROV_REG =
      new CertStoreProvType(4);

  public static final CertStoreProvType CERT_STORE_PROV_PKCS7 =
      new CertStoreProvType(5);

  public static final CertStoreProvType CERT_STORE_PROV_SERIALIZED =
      new CertStoreProvType(6);

  /**
   * Values 7, 9 and 12 are not defined, so only the provider types listed here can be chosen.
   */
  public static final CertStoreProvType CERT_STORE_PROV_FILENAME =
      new CertStoreProvType(8);

  public static final CertStoreProvType CERT_STORE_PROV_SYSTEM =
      new CertStoreProvType(10);

  public static final CertStoreProvType CERT_STORE_PROV_COLLECTION =
      new CertStoreProvType(11);

  public static final CertStoreProvType CERT_STORE_PROV_SYSTEM_REGISTRY =
      new CertStoreProvType(13);

  public static final CertStoreProvType CERT_STORE_PROV_PHYSICAL =
      new CertStoreProvType(14);

  public static final CertStoreProvType CERT_STORE_PROV_SMART_CARD =
      new CertStoreProvType(15);

  public static final CertStoreProvType CERT_STORE_PROV_LDAP =
      new CertStoreProvType(16);

  /**
   * Constructor that sets the numeric value associated with this
   * CertStoreProvType. The value of a CertStoreProvType corresponds to the
   * constants in CAPI2.
   *
   * Constructor is package-private because instances are only created
   * within this package.
   */
  CertStoreProvType(int value) {
    // Code outside the package cannot create provider types, so it can only use the constants
    // above.
    super(value);
  }

}
