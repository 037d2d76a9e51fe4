package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What EncryptedData and EncryptedKey share (xmlenc EncryptedType): an Id, an encryption method,
 * key info and cipher data, created either by an Encryptor or read from an element by a Decryptor.
 */
abstract class EncryptedType {

  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

  static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

  protected Element m_element = null;

  protected String m_id = null;

  /** The Type attribute (EncryptedData only), one of the constants of EncryptedData, or null. */
  protected String m_type = null;

  protected Encryptor m_encryptor = null;

  protected Decryptor m_decryptor = null;

  protected EncryptedDataSet m_encryptedDataSet = null;

  protected EncryptionMethod m_encryptionMethod = null;

  protected KeyInfo m_keyInfo = null;

  protected CipherData m_cipherData = null;

  protected EncryptionProperties m_encryptionProperties = null;

  /** The algorithm that encrypts or decrypts this object's cipher data. */
  abstract EncryptionAlgorithm getEncryptionAlgorithm();

  String getId() {
    return m_id;
  }

  String getType() {
    return m_type;
  }

  Element getElement() {
    return m_element;
  }

  EncryptionMethod getEncryptionMethod() {
    return m_encryptionMethod;
  }

  KeyInfo getKeyInfo() {
    return m_keyInfo;
  }

  KeyInfo getKeyInfoHolder() {
    return m_keyInfo;
  }

  EncryptedDataSet getEncryptedDataSet() {
    return m_encryptedDataSet;
  }

  Decryptor getDecryptor() {
    return m_decryptor;
  }

  /** Writes the Id and Type attributes. */
  void setAttributes(Element element) {
    if (m_id != null) {
      element.setAttributeNS(null, "Id", m_id);
    }
    if (m_type != null) {
      element.setAttributeNS(null, "Type", m_type);
    }
  }

  /** Puts this encrypted key into the KeyInfo element of an EncryptedData. */
  void appendKeyInfo(Element keyInfoElement) throws EncryptedKeyException {
    ((EncryptedKey) this).appendTo(keyInfoElement);
  }

  /** The first child element with the name in the xmlenc namespace, or null. */
  static Element child(Element parent, String namespace, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && namespace.equals(n.getNamespaceURI())
          && localName.equals(n.getLocalName())) {
        return (Element) n;
      }
    }
    return null;
  }

  /** A new element in the xmlenc namespace (prefix xenc). */
  static Element create(Element context, String localName) {
    return context.getOwnerDocument().createElementNS(XENC, "xenc:" + localName);
  }
}
