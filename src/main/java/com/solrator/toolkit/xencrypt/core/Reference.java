/*
 * Keeps a reference's element name and URI, either given directly when writing or read from an
 * element, and writes them back as an xenc element with that same name and a URI attribute.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.ReferenceException;

import org.w3c.dom.Element;

/** A DataReference or KeyReference of a ReferenceList: the URI of an encrypted object. */
class Reference {

  static final String DATA_REFERENCE = "DataReference";

  static final String KEY_REFERENCE = "KeyReference";

  private final String name;

  private final String uri;

  Reference(String name, String uri) {
    this.name = name;
    this.uri = uri;
  }

  /**
   * The name is whatever local name the element has, and it is not checked; a missing URI
   * attribute reads as an empty string, which is refused.
   */
  Reference(Element element) throws ReferenceException {
    name = element.getLocalName();
    uri = element.getAttributeNS(null, "URI");
    if (uri.length() == 0) {
      throw new ReferenceException("Reference.01", new Object[] {name});
    }
  }

  /** True for a DataReference (to an EncryptedData). */
  boolean isDataReference() {
    return DATA_REFERENCE.equals(name);
  }

  String getURI() {
    return uri;
  }

  void appendTo(Element parent) {
    Element element = EncryptedType.create(parent, name);
    element.setAttributeNS(null, "URI", uri);
    parent.appendChild(element);
  }
}
