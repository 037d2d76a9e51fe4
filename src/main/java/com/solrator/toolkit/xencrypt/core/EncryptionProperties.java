package com.solrator.toolkit.xencrypt.core;

import org.w3c.dom.Element;

/** The EncryptionProperties element of an EncryptedData or EncryptedKey, kept as it was read. */
class EncryptionProperties {

  private final Element element;

  EncryptionProperties(Element element) {
    this.element = element;
  }

  void appendTo(Element parent) {
    parent.appendChild(parent.getOwnerDocument().importNode(element, true));
  }
}
