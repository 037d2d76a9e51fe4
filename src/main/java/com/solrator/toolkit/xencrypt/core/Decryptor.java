package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;

import iaik.asn1.structures.Name;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Decrypts the EncryptedData elements of an XML document in place with the decryption keys of
 * the users given. The content key of an EncryptedData is taken from an EncryptedKey in its
 * KeyInfo, one its RetrievalMethods name, or one whose ReferenceList names it.
 */
public class Decryptor extends EncryptionHandler {

  private final Vector users_ = new Vector();

  public Decryptor(Document document) {
    super(document);
  }

  /** A user whose decryption keys may decrypt the content keys. */
  public void addUser(User user) {
    users_.addElement(user);
  }

  /** Decrypts every EncryptedData of Type Element or Content, also those that decrypting reveals. */
  public void decrypt() throws EncryptedDataException {
    decrypt(new Vector());
  }

  /** Decrypts as decrypt() does, leaving the EncryptedData whose "#Id" is in except. */
  void decrypt(Vector except) throws EncryptedDataException {
    Set tried = new HashSet();
    while (true) {
      Element next = null;
      NodeList list = document_.getElementsByTagNameNS(EncryptedType.XENC, "EncryptedData");
      for (int i = 0; i < list.getLength() && next == null; i++) {
        Element element = (Element) list.item(i);
        if (!tried.contains(element) && !except.contains("#" + element.getAttributeNS(null, "Id"))) {
          next = element;
        }
      }
      if (next == null) {
        return;
      }
      tried.add(next);
      EncryptedData data = new EncryptedData(this, next);
      if (data.isXML()) {
        data.decrypt(contentKey(data));
      }
    }
  }

  /** The content key of the EncryptedData, from the first of its EncryptedKeys that decrypts. */
  private byte[] contentKey(EncryptedData data) throws EncryptedDataException {
    Vector candidates = new Vector();
    Exception failure = null;
    try {
      KeyInfo keyInfo = data.getKeyInfo();
      if (keyInfo != null) {
        EncryptedKey[] keys = keyInfo.getEncryptedKeys();
        for (int i = 0; i < keys.length; i++) {
          candidates.addElement(keys[i].getElement());
        }
        RetrievalMethod[] methods = keyInfo.getRetrievalMethods();
        for (int i = 0; i < methods.length; i++) {
          Element key = methods[i].refersToEncryptedKey()
              ? getReferenceResolver().resolve(new URI(methods[i].getURI())) : null;
          if (key != null && !candidates.contains(key)) {
            candidates.addElement(key);
          }
        }
      }
      NodeList keys = document_.getElementsByTagNameNS(EncryptedType.XENC, "EncryptedKey");
      for (int i = 0; data.getId() != null && i < keys.getLength(); i++) {
        Reference[] references = new EncryptedKey((Element) keys.item(i)).parseReferenceList();
        for (int j = 0; references != null && j < references.length; j++) {
          if (references[j].isDataReference() && references[j].getURI().equals("#" + data.getId())
              && !candidates.contains(keys.item(i))) {
            candidates.addElement(keys.item(i));
          }
        }
      }
    } catch (Exception ex) {
      throw new EncryptedDataException("Decryptor.01", ex);
    }
    for (int i = 0; i < candidates.size(); i++) {
      EncryptedKey key = (EncryptedKey) getElementTable().get(candidates.elementAt(i));
      try {
        if (key == null) {
          key = new EncryptedKey(this, (Element) candidates.elementAt(i));
        }
        return key.getKeyBytes();
      } catch (EncryptionHandlerException ex) {
        failure = ex;
      }
    }
    throw new EncryptedDataException("Decryptor.02", new Object[] {data.getId()}, failure);
  }

  /** The users given, or null when there are none. */
  Vector getUsers() {
    return users_.isEmpty() ? null : users_;
  }

  private X509Certificate encryptionCertificate(int i) throws UserNotLoggedInException {
    return ((User) users_.elementAt(i)).getEncryptionCertificate();
  }

  /** The subject names of the users' encryption certificates, in the order of the users. */
  Vector getUserNames() throws UserNotLoggedInException {
    Vector names = new Vector();
    for (int i = 0; i < users_.size(); i++) {
      X509Certificate certificate = encryptionCertificate(i);
      names.addElement(certificate == null ? null : (Name) certificate.getSubjectDN());
    }
    return names;
  }

  /** The issuers of the i-th user's decryption certificates. */
  Name[] getIssuerNames(int i) throws UserNotLoggedInException {
    X509Certificate certificate = encryptionCertificate(i);
    return certificate == null ? new Name[0] : new Name[] {(Name) certificate.getIssuerDN()};
  }

  /** The serial numbers (decimal) of the i-th user's decryption certificates. */
  String[] getSerialNumbers(int i) throws UserNotLoggedInException {
    X509Certificate certificate = encryptionCertificate(i);
    return certificate == null ? new String[0] : new String[] {certificate.getSerialNumber().toString()};
  }
}
