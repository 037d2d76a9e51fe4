/*
 * Holds the URI and Type of a RetrievalMethod, which is either read from an element or made to
 * point at an EncryptedKey by its Id, and appends it to a KeyInfo element in the XML Signature
 * namespace.
 */
package com.solrator.toolkit.xencrypt.core;

import iaik.ixsil.init.IXSILInit;

import org.w3c.dom.Element;

/** A RetrievalMethod of a KeyInfo: where the EncryptedKey of an EncryptedData stands. */
class RetrievalMethod {

  static final String ENCRYPTED_KEY_TYPE = EncryptedType.XENC + "EncryptedKey";

  private final String uri;

  private final String type;

  RetrievalMethod(Element element) {
    // Absent attributes read as empty strings, so refersToEncryptedKey is then false.
    uri = element.getAttributeNS(null, "URI");
    type = element.getAttributeNS(null, "Type");
  }

  RetrievalMethod(EncryptedKey key) {
    uri = "#" + key.getId();
    type = ENCRYPTED_KEY_TYPE;
  }

  String getURI() {
    return uri;
  }

  /** True when it names an EncryptedKey. */
  boolean refersToEncryptedKey() {
    return ENCRYPTED_KEY_TYPE.equals(type);
  }

  void appendRetrievalMethod(Element keyInfoElement) {
    // The prefix comes from the IXSIL init properties, so the qualified name follows whatever
    // prefix they set.
    Element element = keyInfoElement.getOwnerDocument().createElementNS(EncryptedType.DSIG,
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "RetrievalMethod");
    element.setAttributeNS(null, "URI", uri);
    element.setAttributeNS(null, "Type", type);
    keyInfoElement.appendChild(element);
  }
}
