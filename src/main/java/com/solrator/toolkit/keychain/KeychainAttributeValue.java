/*
 * Holds a value with its type tag; the Object is stored as given, null included.
 */
package com.solrator.toolkit.keychain;

public class KeychainAttributeValue {

  private KeychainAttributeValueType type;
  private Object value;

  public KeychainAttributeValue(
    KeychainAttributeValueType type,
    Object value
  ) {
    this.type  = type;
    this.value = value;
  }

}
