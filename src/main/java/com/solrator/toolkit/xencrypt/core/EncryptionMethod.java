package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionMethodException;

import org.w3c.dom.Element;

/** The EncryptionMethod element: the URI of the algorithm of an EncryptedData or EncryptedKey. */
class EncryptionMethod {

  private final String algorithm;

  /** The method of an object being encrypted: its algorithm's URI. */
  EncryptionMethod(EncryptedType owner) throws EncryptionMethodException {
    try {
      algorithm = owner.getEncryptionAlgorithm().getURI().toString();
    } catch (RuntimeException ex) {
      throw new EncryptionMethodException("EncryptionMethod.01", ex);
    }
  }

  /** The method read from an EncryptionMethod element. */
  EncryptionMethod(Element element) throws EncryptionMethodException {
    algorithm = element.getAttributeNS(null, "Algorithm");
    if (algorithm.length() == 0) {
      throw new EncryptionMethodException("EncryptionMethod.02");
    }
  }

  String getAlgorithm() {
    return algorithm;
  }

  void appendTo(Element parent) {
    Element element = EncryptedType.create(parent, "EncryptionMethod");
    element.setAttributeNS(null, "Algorithm", algorithm);
    parent.appendChild(element);
  }
}
