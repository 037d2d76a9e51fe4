/*
 * Defines a closed set of typed provider-parameter constants, each wrapping one fixed integer code
 * that is passed to the CapiConstants superclass. Callers pass these instances rather than raw
 * ints, so only the codes declared here can be supplied. Unlike ProviderType, there is no registry
 * or lookup from an integer back to a constant, so a code read from elsewhere cannot be turned
 * into one of these objects.
 */
package com.solrator.toolkit.capi;

public final class ProviderParam extends CapiConstants {

  /**
   * The constructor is package-private, so code outside this package cannot add new parameter
   * codes. Each call makes a distinct object, so two constructions with the same value are never
   * the same instance.
   */
  ProviderParam(int value) {
    super(value);
  }
  
  public static final ProviderParam PP_ENUMALGS = new ProviderParam(0x1);
  public static final ProviderParam PP_ENUMCONTAINERS = new ProviderParam(0x2);
  public static final ProviderParam PP_IMPTYPE = new ProviderParam(0x3);
  public static final ProviderParam PP_NAME = new ProviderParam(0x4);
  public static final ProviderParam PP_VERSION = new ProviderParam(0x5);
  public static final ProviderParam PP_CONTAINER = new ProviderParam(0x6);
  public static final ProviderParam PP_CHANGE_PASSWORD = new ProviderParam(0x7);
  public static final ProviderParam PP_KEYSET_SEC_DESCR = new ProviderParam(0x8);
  public static final ProviderParam PP_CERTCHAIN = new ProviderParam(0x9);
  public static final ProviderParam PP_KEY_TYPE_SUBTYPE = new ProviderParam(0xa);
  /**
   * The codes are not contiguous: they jump from 0xa to 0x10 here, and later from 0x1b to 0x1f.
   * They cannot be used as array indices or walked by incrementing a value.
   */
  public static final ProviderParam PP_PROVTYPE = new ProviderParam(0x10);
  public static final ProviderParam PP_KEYSTORAGE = new ProviderParam(0x11);
  public static final ProviderParam PP_APPLI_CERT = new ProviderParam(0x12);
  public static final ProviderParam PP_SYM_KEYSIZE = new ProviderParam(0x13);
  public static final ProviderParam PP_SESSION_KEYSIZE = new ProviderParam(0x14);
  public static final ProviderParam PP_UI_PROMPT = new ProviderParam(0x15);
  public static final ProviderParam PP_ENUMALGS_EX = new ProviderParam(0x16);
  public static final ProviderParam PP_ENUMMANDROOTS = new ProviderParam(0x19);
  public static final ProviderParam PP_ENUMELECTROOTS = new ProviderParam(0x1a);
  public static final ProviderParam PP_KEYSET_TYPE = new ProviderParam(0x1b);
  
  public static final ProviderParam PP_ADMIN_PIN = new ProviderParam(0x1f);
  public static final ProviderParam PP_KEYEXCHANGE_PIN = new ProviderParam(0x20);
  public static final ProviderParam PP_SIGNATURE_PIN = new ProviderParam(0x21);
  public static final ProviderParam PP_SIG_KEYSIZE_INC = new ProviderParam(0x22);
  public static final ProviderParam PP_KEYX_KEYSIZE_INC = new ProviderParam(0x23);
  public static final ProviderParam PP_UNIQUE_CONTAINER = new ProviderParam(0x24);
  public static final ProviderParam PP_SGC_INFO = new ProviderParam(0x25);
  public static final ProviderParam PP_USE_HARDWARE_RNG = new ProviderParam(0x26);
  public static final ProviderParam PP_KEYSPEC = new ProviderParam(0x27);
  public static final ProviderParam PP_ENUMEX_SIGNING_PROT= new ProviderParam(0x28);


}
