/*
 * Holds the text of a CarriedKeyName element, read from an existing element's text content or set
 * directly, and writes it back as a new child of a given parent.
 */
package com.solrator.toolkit.xencrypt.core;

import org.w3c.dom.Element;

/** The CarriedKeyName element of an EncryptedKey. */
class CarriedKeyName {

  private String value = null;

  CarriedKeyName() {
  }

  CarriedKeyName(Element element) {
    value = element.getTextContent();
  }

  String getValue() {
    return value;
  }

  void setValue(String value) {
    this.value = value;
  }

  void appendTo(Element parent) {
    Element element = EncryptedType.create(parent, "CarriedKeyName");
    element.appendChild(parent.getOwnerDocument().createTextNode(value));
    parent.appendChild(element);
  }
}
