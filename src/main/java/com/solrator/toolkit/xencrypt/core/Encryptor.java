package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.Trustmanager;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptorException;

import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.x509.X509Certificate;

import java.util.Hashtable;

import org.w3c.dom.Document;

/**
 * Encrypts parts of an XML document in place (XML Encryption, xmlenc 2001/04) for recipients
 * with X.509 certificates. Each call to encrypt puts its sources under one new content key (the
 * symmetric algorithm), which is encrypted for every recipient (the key transport algorithm); a
 * recipient's certificate must be trusted by the user's trust manager.
 */
public class Encryptor extends EncryptionHandler {

  private final X509TrustManagerInterface trustmanager_;

  private final Hashtable encryptedDataTable_ = new Hashtable();

  private String symmetricAlgorithm_ = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";

  private String encryptedKeyAlgorithm_ = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

  private boolean contentEncryption_ = false;

  /**
   * An encryptor of the document for the user, whose certificate store decides which recipients
   * are trusted.
   */
  public Encryptor(Document document, User user) throws UserNotLoggedInException {
    super(document);
    trustmanager_ = new Trustmanager(user);
  }

  /** The URI of the algorithm that encrypts the data (triple DES or AES in CBC mode). */
  public void setSymmetricAlgorithm(String uri) {
    symmetricAlgorithm_ = uri;
  }

  /** The URI of the algorithm that encrypts the content key (RSA-1.5 or RSA-OAEP). */
  public void setEncryptedKeyAlgorithm(String uri) {
    encryptedKeyAlgorithm_ = uri;
  }

  /** Whether an element's content is encrypted (Type Content) rather than the element itself. */
  public void setContentEncryption(boolean contentEncryption) {
    contentEncryption_ = contentEncryption;
  }

  /**
   * Encrypts the sources (elements of the document, URIs or input streams) under one new content
   * key for the recipients, and puts the EncryptedData elements in the document.
   */
  public void encrypt(Object[] sources, X509Certificate[] recipients) throws EncryptorException {
    try {
      EncryptedDataSet set = new EncryptedDataSet(this);
      for (int i = 0; i < sources.length; i++) {
        set.addDataSource(sources[i]);
      }
      for (int i = 0; i < recipients.length; i++) {
        set.addCertificate(recipients[i]);
      }
      set.applyEncryption();
    } catch (EncryptionHandlerException ex) {
      throw new EncryptorException("Encryptor.01", ex);
    }
  }

  String getSymmetricAlgorithm() {
    return symmetricAlgorithm_;
  }

  String getEncryptedKeyAlgorithm() {
    return encryptedKeyAlgorithm_;
  }

  boolean isContentEncryption() {
    return contentEncryption_;
  }

  /**
   * Whether the DOM knows the document's Id attributes; those of a caller's document are not
   * declared to it, so Ids are looked up through the reference resolver.
   */
  boolean isValidated() {
    return false;
  }

  String getEncryptedKeyBaseID() {
    return "EK-";
  }

  String getEncryptedDataBaseID() {
    return "ED-";
  }

  X509TrustManagerInterface getTrustmanager() {
    return trustmanager_;
  }

  /** The EncryptedData objects by their sources. */
  Hashtable getEncryptedDataTable() {
    return encryptedDataTable_;
  }
}
