/*
 * Lists value type names as string constants. The class has no fields, so an instance passed to
 * KeychainAttributeValue carries none of these names.
 */
package com.solrator.toolkit.keychain;

public class KeychainAttributeValueType {

  public static final String CF_STRING     = "CFString";
  public static final String CF_BOOL       = "CFBoolean";
  public static final String CF_DATA_REF   = "CFDataRef";
  public static final String CF_DATA       = "CFData";
  public static final String CF_NUMBER_REF = "CFNumberRef";
  public static final String CF_NUMBER     = "CFNumber";
  public static final String CF_TYPE_REF   = "CFTypeRef";

}
