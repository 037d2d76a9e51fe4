package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;

import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;

/**
 * What Encryptor and Decryptor share: the document they work on, the encrypted objects by
 * element, the encrypted data sets and the resolver of same-document references.
 */
abstract class EncryptionHandler {

  protected final Document document_;

  private final Hashtable elementTable_ = new Hashtable();

  private final Vector encryptedDataSets_ = new Vector();

  private final ReferenceResolver referenceResolver_;

  EncryptionHandler(Document document) {
    if (document == null) {
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", new Object[] {"document"});
    }
    document_ = document;
    referenceResolver_ = new ReferenceResolver(document);
  }

  /** The document that is encrypted or decrypted in place. */
  public Document getDocument() {
    return document_;
  }

  /** The EncryptedData and EncryptedKey objects by their elements. */
  Hashtable getElementTable() {
    return elementTable_;
  }

  Vector getEncryptedDataSets() {
    return encryptedDataSets_;
  }

  ReferenceResolver getReferenceResolver() {
    return referenceResolver_;
  }

  /** The key-encryption key of a key wrap algorithm: triple DES for kw-tripledes, others AES. */
  SecretKey getSecretKey(byte[] keyMaterial, String algorithmURI) {
    return new SecretKeySpec(keyMaterial, algorithmURI.endsWith("#kw-tripledes") ? "DESede" : "AES");
  }
}
