package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.RetrievalMethodException;

import iaik.x509.X509Certificate;

import org.w3c.dom.Element;

/**
 * The KeyInfo of an EncryptedData or EncryptedKey: KeyInfoHolder under the names its callers use.
 */
class KeyInfo extends KeyInfoHolder {

  KeyInfo(EncryptedType owner) {
    super(owner);
  }

  KeyInfo(EncryptedKey owner, Element keyInfoElement) throws EncryptedKeyException {
    super(owner, keyInfoElement);
  }

  KeyInfo(EncryptedData owner, Element keyInfoElement)
      throws RetrievalMethodException, EncryptedKeyException {
    super(owner, keyInfoElement);
  }

  /** The key name (or X509SubjectName) a KeyInfo element gives. */
  static String extractName(Element keyInfoElement) {
    return readKeyName(keyInfoElement);
  }

  /** The recipient's name: the subject of the certificate the key is encrypted for. */
  String getDistinguishedName() {
    return getKeyName();
  }

  void setCertificate(X509Certificate certificate) throws EncryptedKeyException {
    loadCertificate(certificate);
  }

  void appendTo(Element parent) throws EncryptedKeyException {
    appendKeyInfo(parent);
  }

  /** The EncryptedData items that share the owner's keys (the owner alone outside a set). */
  EncryptedType[] getKeyInfoOwners() {
    EncryptedDataSet set = getOwner().getEncryptedDataSet();
    return set == null ? new EncryptedType[] {getOwner()} : set.getEncryptedDatas();
  }
}
