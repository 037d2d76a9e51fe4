/*
 * Pairs an attribute with a value. Both fields are private with no getters, and either one may be
 * null.
 */
package com.solrator.toolkit.keychain;

public class KeychainAttributeTypeAndValue {

  private KeychainAttribute      attribute;
  private KeychainAttributeValue value;

  public KeychainAttributeTypeAndValue(
    KeychainAttribute attribute,
    KeychainAttributeValue value
  ) {
    this.attribute = attribute;
    this.value     = value;
  }

}
