package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.ReferenceException;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ReferenceList of an EncryptedKey: the EncryptedData items encrypted under the key. A key
 * being encrypted refers to the items of its EncryptedDataSet; one read from an element holds the
 * references found there.
 */
class ReferenceList {

  private final EncryptedKey owner;

  private Vector references = null;

  ReferenceList(EncryptedKey owner) {
    this.owner = owner;
  }

  ReferenceList(EncryptedKey owner, Element element) throws ReferenceException {
    this.owner = owner;
    references = new Vector();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && EncryptedType.XENC.equals(n.getNamespaceURI())) {
        references.addElement(new Reference((Element) n));
      }
    }
  }

  Reference[] getReferences() {
    if (references != null) {
      Reference[] array = new Reference[references.size()];
      references.copyInto(array);
      return array;
    }
    EncryptedData[] items = owner.getEncryptedDataItems();
    Reference[] array = new Reference[items.length];
    for (int i = 0; i < items.length; i++) {
      array[i] = new Reference(Reference.DATA_REFERENCE, "#" + items[i].getId());
    }
    return array;
  }

  void appendTo(Element parent) {
    Reference[] array = getReferences();
    if (array.length == 0) {
      return;
    }
    Element element = EncryptedType.create(parent, "ReferenceList");
    for (int i = 0; i < array.length; i++) {
      array[i].appendTo(element);
    }
    parent.appendChild(element);
  }
}
