package com.solrator.toolkit.capi;

/**
 * A type safe enumeration for the dispositions which can be passed when adding
 * a certificate to a certificate store.
 */
public final class CertStoreAddDisposition extends CapiConstants {

  /**
   * Values are passed to CAPI as the add disposition in CertStore.addCertificateContextToStore.
   * Instances are compared by identity.
   */
  public static final CertStoreAddDisposition CERT_STORE_ADD_NEW =
      new CertStoreAddDisposition(1);

  public static final CertStoreAddDisposition CERT_STORE_ADD_USE_EXISTING =
      new CertStoreAddDisposition(2);

  public static final CertStoreAddDisposition CERT_STORE_ADD_REPLACE_EXISTING =
      new CertStoreAddDisposition(3);

  public static final CertStoreAddDisposition CERT_STORE_ADD_ALWAYS =
      new CertStoreAddDisposition(4);

  public static final CertStoreAddDisposition
      CERT_STORE_ADD_REPLACE_EXISTING_INHERIT_PROPERTIES =
      new CertStoreAddDisposition(5);

  public static final CertStoreAddDisposition CERT_STORE_ADD_NEWER =
      new CertStoreAddDisposition(6);

  public static final CertStoreAddDisposition CERT_STORE_ADD_NEWER_INHERIT_PROPERTIES =
      new CertStoreAddDisposition(7);

  /**
   * Constructor that sets the numeric value associated with this
   * CertStoreAddDisposition. The value of a CertStoreAddDisposition corresponds
   * to the constants in CAPI2.
   *
   * Constructor is package-private because instances are only created
   * within this package.
   */
  CertStoreAddDisposition(int value) {
    // Code outside the package cannot create new dispositions, so only these seven exist.
    super(value);
  }

}
