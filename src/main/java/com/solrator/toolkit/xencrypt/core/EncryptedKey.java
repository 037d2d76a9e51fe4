/*
 * Represents one xenc:EncryptedKey, which is the content key of an EncryptedDataSet wrapped for
 * one recipient. It wraps either under an RSA public key taken from a certificate or under a
 * shared secret with a key-wrap algorithm. An encrypting instance is created by the set with a
 * unique Id; then one call to encryptWithCertificate or encryptWithSecretKey fills in the
 * encryption method, key info, cipher data and carried key name, and buildElement writes them into
 * the encryptor's document once. A decrypting instance parses an existing element, picks a private
 * key or secret by the algorithm URI, and leaves the unwrapped key in keyBytes. State such as
 * m_element, m_cipherData and m_keyInfo comes from EncryptedType.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithm;
import com.solrator.toolkit.xencrypt.exceptions.CipherDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedTypeException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionMethodException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.KeyException;
import java.security.PrivateKey;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class EncryptedKey extends EncryptedType {

  /**
   * Caller's key-encryption secret; reset to null on every failure, so a failed key never matches
   * the set's duplicate check and a retry passes the guard in encryptWithSecretKey.
   */
  private byte[] secretKey = null;

  private ReferenceList referenceList = null;

  /**
   * In secret-key mode this carries the secret Base64-encoded; the decrypting constructor decodes
   * it to find the same secret again.
   */
  private CarriedKeyName carriedKeyName = null;

  private String keyName = null;

  protected EncryptionAlgorithm m_encryptionAlgorithm = null;

  private X509Certificate certificate = null;

  /**
   * The unwrapped content key; filled only by the decrypting constructor.
   */
  private byte[] keyBytes = null;

  /**
   * Static and shared by all instances. It grows on every Id attempt, including attempts that were
   * rejected.
   */
  private static int idCounter = 0;

  private static final String encryptedKeyName = "EncryptedKey";

  private boolean encrypting;

  /**
   * Searches all descendants, not just direct children, and returns the first match. Throws when
   * no match exists.
   */
  private Element findXencElement(String name) throws EncryptedKeyException {
    NodeList ns = m_element.getElementsByTagNameNS(
                      "http://www.w3.org/2001/04/xmlenc#", name);

    if (ns.getLength() < 1) {
      Object [] params = {name};
      throw new EncryptedKeyException("EncryptedKey.25", params);
    }
    return (Element)ns.item(0);
  }

  /**
   * Returns null unless exactly one ds:KeyInfo descendant exists, so zero or several both give
   * null.
   */
  private KeyInfo findKeyInfo() throws EncryptedKeyException {
    NodeList ns = m_element.getElementsByTagNameNS(
                      "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");

    if (ns.getLength() != 1) {
      return null;
    } else {
      return new KeyInfo(this, (Element)ns.item(0));
    }
  }

  /**
   * The users vector must be parallel to the decryptor's user names, because the index of the
   * matching name selects the user. For example, names [A, B] and a KeyInfo name of B select
   * users[1]. When the KeyInfo also gives an issuer and serial number, certificates at that same
   * index are searched for an exact pair and that key is returned. Otherwise the user's default
   * decryption key is returned. With no KeyInfo the result is null.
   */
  private PrivateKey findDecryptionKey(Vector users)
      throws EncryptedKeyException, ReferenceResolverException, KeyException,
      UserNotLoggedInException {
    PrivateKey privateKey = null;

    m_keyInfo = findKeyInfo();
    if (m_keyInfo == null) {
      return null;
    }
    User user = null;
    Vector userNames = m_decryptor.getUserNames();
    Name dn;
    int i;

    try {
      dn = (new RFC2253NameParser(m_keyInfo.getDistinguishedName()).parse());

      for (i = 0; i < userNames.size(); i++) {
        if (dn.equals(userNames.elementAt(i))) {
          user = (User)users.elementAt(i);
          break;
        }
      }
    } catch (RFC2253NameParserException ex) {
      throw new EncryptedKeyException("EncryptedKey.29");
    }

    if (user == null) {
      throw new ReferenceResolverException("EncryptedKey.01");
    }

    privateKey = user.getDecryptionKey();

    Name refIssuer = m_keyInfo.getIssuerName();
    String refSerial = m_keyInfo.getSerialNumber();

    if (refIssuer == null || refSerial == null) {
      return privateKey;
    }

    Name[] certIssuer = m_decryptor.getIssuerNames(i);
    String[] certSerial = m_decryptor.getSerialNumbers(i);

    for (int j = 0; j < certIssuer.length; j++) {
      if (refIssuer.equals(certIssuer[j]) && refSerial.equals(certSerial[j])) {
        return user.getDecryptionKey(certIssuer[j], new java.math.BigInteger(certSerial[j]));
      }
    }
    return privateKey;
  }

  /**
   * Follows the same exactly-one KeyInfo rule as findKeyInfo, and wraps any failure.
   */
  String getKeyInfoName() throws EncryptedKeyException {
    try {
      NodeList ns = m_element.getElementsByTagNameNS(
                        "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
      if (ns.getLength() != 1) {
        return null;
      } else {
        return KeyInfo.extractName((Element)ns.item(0));
      }
    } catch (Exception ex) {
      throw new EncryptedKeyException("EncryptedKey.04", ex);
    }
  }

  /**
   * Reads only the first ReferenceList and builds a fresh list on every call, separate from the
   * referenceList field.
   */
  Reference[] parseReferenceList() throws EncryptedKeyException {
    try {
      NodeList ns = m_element.getElementsByTagNameNS(
                        "http://www.w3.org/2001/04/xmlenc#", "ReferenceList");
      if (ns.getLength() > 0) {
        return new ReferenceList(this, (Element)ns.item(0)).getReferences();
      }
      else {
        return null;
      }
    } catch (Exception ex) {
      throw new EncryptedKeyException("EncryptedKey.04", ex);
    }
  }

  /**
   * A validated document is checked with getElementById. Otherwise the reference resolver is tried
   * with a same-document fragment URI, and a resolver failure counts as the Id being free.
   */
  void assignId(String id) throws EncryptedTypeException {
    // Checks existance of element of same id value
    Element element = null;

    if(m_encryptor.isValidated()) {
	element = m_encryptor.getDocument().getElementById(id);
    }
    else {
	try {
	    element = m_encryptor.getReferenceResolver().resolve(new URI(null, null, "", null, id));
	}
	catch (ReferenceResolverException e) {}
    }

    if(element != null) {
      Object[] params = {id};
      throw new EncryptedTypeException("EncryptedType.14", params);
    }

    m_id = new String(id);
  }

  void setEncryptedDataSet(EncryptedDataSet eds) {
    m_encryptedDataSet = eds;
  }

  CipherData getCipherData() {
      return m_cipherData;
  }

  /**
   * carriedKeyName is set only by encryptWithSecretKey or by the key-wrap decrypting branch.
   */
  String getCarriedKeyName() {
      return carriedKeyName.getValue();
  }

  EncryptedData[] getEncryptedDataItems() {
    return m_encryptedDataSet.getEncryptedDatas();
  }

  Reference[] getReferenceList() {
    return ((referenceList != null) ?
            referenceList.getReferences() : null);
  }

  byte[] getSecretKey() {
    return secretKey;
  }

  /**
   * Accepts only the four key-wrap algorithm URIs; RSA algorithms need a certificate instead. The
   * encryptor turns the secret bytes and URI into the wrapping key, which encrypts the set's
   * encoded content key. The result is stored Base64 inside a PEM-style string. A second call on
   * the same instance throws while a secret is held.
   */
  void encryptWithSecretKey(byte[] keyMaterial)
        throws EncryptionMethodException, EncryptedKeyException {
    if(keyMaterial == null) {
        throw new EncryptedKeyException("EncryptedKey.21");
    }

    if(secretKey != null) {
        throw new EncryptedKeyException("EncryptedKey.22");
    }

    secretKey = keyMaterial;

    m_encryptionMethod = new EncryptionMethod(this);
    carriedKeyName = new CarriedKeyName();

    m_encryptor.getDocument();
    String uri = this.m_encryptionAlgorithm.getURI().toString();

    if(uri.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5") ||
       uri.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
        secretKey = null;
        throw new EncryptedKeyException("EncryptedKey.23");
    } else if(uri.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes") ||
              uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128") ||
              uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192") ||
              uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256")) {
      try {
        KeyWrapAlgorithm kwalg = (KeyWrapAlgorithm)this.m_encryptionAlgorithm;

        kwalg.setSecretKey(m_encryptor.getSecretKey(secretKey, uri));
        kwalg.initEncrypt();

        // save the encrypted bytes
        byte[] cipherText = kwalg.encrypt(m_encryptedDataSet.getEncoded());
        // Ciphertext is Base64-encoded and wrapped as PEM text before it becomes the cipher value.
        cipherText = iaik.utils.Util.Base64Encode(cipherText);
        PEMString val = new PEMString(Util.toASCIIString(cipherText));
        m_cipherData = new CipherData(val.getPemString());
      } catch (Exception ex) {
        secretKey = null;
        throw new EncryptedKeyException("EncryptedKey.18", ex);
      }
      try {
        // ISO-8859-1 here matches the encoding used when the decrypting constructor decodes this
        // value.
        carriedKeyName.setValue(new String(iaik.utils.Util.Base64Encode(secretKey),
                                      IXSILConstants.JAVA_ENCODING_ISO88591_));
      } catch (Exception ex) {
        secretKey = null;
        throw new EncryptedKeyException("EncryptedKey.24");
      }
    } else {
      secretKey = null;
      Object [] params = {m_encryptionAlgorithm};
      throw new EncryptedKeyException("EncryptedType.02", params);
    }
  }

  X509Certificate getCertificate() {
    return certificate;
  }

  // called by EncryptedDataSet.addCertificate()
  void encryptWithCertificate(X509Certificate cert)
        throws EncryptionMethodException, EncryptedKeyException {
    if(cert == null) {
        throw new EncryptedKeyException("EncryptedKey.06");
    }

    if(certificate != null) {
        throw new EncryptedKeyException("EncryptedKey.07");
    }

    certificate = cert;
    m_encryptionMethod = new EncryptionMethod(this);
    m_keyInfo = new KeyInfo(this);

    m_encryptor.getDocument();
    String uri = this.m_encryptionAlgorithm.getURI().toString();

    if(uri.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5") ||
       uri.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
      try {
        m_encryptionAlgorithm.setPublicKey(certificate.getPublicKey());
        byte[] cipherText = m_encryptionAlgorithm.encrypt(m_encryptedDataSet.getEncoded());
        cipherText = iaik.utils.Util.Base64Encode(cipherText);
        PEMString val = new PEMString(Util.toASCIIString(cipherText));
        m_cipherData = new CipherData(val.getPemString());
      } catch (Exception ex) {
        certificate = null;
        throw new EncryptedKeyException("EncryptedKey.08", ex);
      }
    } else if(uri.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes") ||
              uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128") ||
              uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192") ||
              uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256")) {
      throw new EncryptedKeyException("EncryptedKey.26");
    } else {
      Object [] params = {m_encryptionAlgorithm};
      throw new EncryptedKeyException("EncryptedType.02", params);
    }

    // The certificate is attached to the KeyInfo only after encryption has succeeded.
    m_keyInfo.setCertificate(certificate);
  }

  byte[] getKeyBytes() {
    return keyBytes;
  }

  EncryptionAlgorithm getEncryptionAlgorithm() {
    return m_encryptionAlgorithm;
  }

  /**
   * Builds at most once: when m_element already exists it returns null, and appendTo relies on
   * that to avoid appending twice. Children go in the order EncryptionMethod, KeyInfo, CipherData,
   * EncryptionProperties, ReferenceList, CarriedKeyName, and only those that are set are added.
   */
  Element buildElement() throws EncryptedKeyException {

    if(m_element != null) {
      return null;
    }

    m_element = m_encryptor.getDocument().createElementNS(
                    "http://www.w3.org/2001/04/xmlenc#", "xenc:"+ encryptedKeyName);

    // Add namespace attributes to root element
    m_element.setAttributeNS("http://www.w3.org/2000/xmlns/",
                            ("xmlns:" + "xenc:".substring(0,"xenc:".length()-1)),
                            "http://www.w3.org/2001/04/xmlenc#");

    // Registers the new element so the encryptor can map it back to this object.
    m_encryptor.getElementTable().put(m_element, this);

    setAttributes(m_element);

    if (m_encryptionMethod != null) {
      m_encryptionMethod.appendTo(m_element);
    }

    if (m_keyInfo != null) {
      m_keyInfo.appendTo(m_element);
    }

    if (m_cipherData != null) {
      m_cipherData.appendTo(m_element);
    }

    if(m_encryptionProperties != null) {
      m_encryptionProperties.appendTo(m_element);
    }

    if (referenceList != null) {
      referenceList.appendTo(m_element);
    }

    if (carriedKeyName != null) {
      carriedKeyName.appendTo(m_element);
    }

    return m_element;
  }

  void appendTo(Element parent) throws EncryptedKeyException {

    Element element = buildElement();

    if(element == null) {
        // Element has already been built
        return;
    }

    parent.appendChild(element);
  }

  // constructor for an encrypting object
  EncryptedKey(EncryptedDataSet eds) throws EncryptedKeyException {

    encrypting = true;
    m_encryptedDataSet = eds;
    m_encryptor = eds.getEncryptor();

    while(m_id == null) {
        try {
            assignId(m_encryptor.getEncryptedKeyBaseID() + Integer.toString(idCounter++));
        }
    catch (EncryptedTypeException ex)  { }
    }


    String uri = m_encryptor.getEncryptedKeyAlgorithm();

    try {
      URI algURI = new URI(uri);

      m_encryptionAlgorithm = EncryptionAlgorithmFactory.createFactory().createEncryptionAlgorithm(algURI);
      referenceList = new ReferenceList(this);
    }
  catch (Exception ex) {
    throw new EncryptedKeyException("EncryptedKey.05", ex);
  }
  }


  // constructor for a decrypting object
  EncryptedKey(Decryptor decryptor, Element element)
        throws ReferenceResolverException, EncryptedKeyException {
    encrypting = false;
    m_decryptor = decryptor;
    m_element = element;

    try {
      m_id = m_element.hasAttribute("Id") ? m_element.getAttribute("Id") : null;

      // look for reference list
      NodeList ns = m_element.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "ReferenceList");
      if (ns.getLength() > 0) {
        referenceList = new ReferenceList(this, (Element)ns.item(0));
      }

      // look for encryption method
      m_encryptionMethod = new EncryptionMethod(findXencElement("EncryptionMethod"));

      // get the algorithm implementation
      URI algURI = new URI(m_encryptionMethod.getAlgorithm());

      m_encryptionAlgorithm = EncryptionAlgorithmFactory.createFactory().createEncryptionAlgorithm(algURI);

      // look for cipherdata
      m_cipherData = new CipherData(findXencElement("CipherData"));

      // Branches on the URI reported by the created algorithm rather than on the raw attribute
      // text.
      String specied_alg_uri = m_encryptionAlgorithm.getURI().toString();

      if(specied_alg_uri.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5") ||
            specied_alg_uri.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
          Vector users = m_decryptor.getUsers();
          if(users == null) {
              throw new EncryptedKeyException("EncryptedKey.16");
          }

          // using the key info element, find a key which can be used to decrypt
          PrivateKey pk = findDecryptionKey(users);
          m_encryptionAlgorithm.setPrivateKey(pk);
          keyBytes = m_encryptionAlgorithm.decrypt(m_cipherData.getCipherValue());
      }
      else if(specied_alg_uri.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes") ||
            specied_alg_uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128") ||
            specied_alg_uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192") ||
            specied_alg_uri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256")){
          // find the carried key name
          carriedKeyName = new CarriedKeyName(findXencElement("CarriedKeyName"));

          // get the secret key corresponding to the carried key name
          byte[] kek;

          try {
              kek = iaik.utils.Util.Base64Decode(carriedKeyName.getValue().getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
          }
          catch (Exception ex) {
              throw new EncryptedKeyException("EncryptedKey.20", ex);
          }

          // now, use the secret key to decrypt the encrypted data
          // in this instance, it means unwrapping the key
          KeyWrapAlgorithm kwalg = (KeyWrapAlgorithm)this.m_encryptionAlgorithm;
          kwalg.setSecretKey(m_decryptor.getSecretKey(kek, specied_alg_uri));
          kwalg.initDecrypt(null, null);
          keyBytes = kwalg.decrypt(m_cipherData.getCipherValue());
      }
      else {
          Object [] params = {m_encryptionAlgorithm};
          throw new EncryptedKeyException("EncryptedType.02", params);
      }

      // The element is registered with the decryptor only after unwrapping succeeds.
      m_decryptor.getElementTable().put(m_element, this);
    } catch (KeyException ke) {
      throw new EncryptedKeyException("EncryptedKey.09", ke);
    } catch (EncryptionAlgorithmException eae) {
      throw new EncryptedKeyException("EncryptedKey.10", eae);
    } catch (CipherDataException cde) {
      throw new EncryptedKeyException("EncryptedKey.11", cde);
    } catch (URIException urie) {
      throw new EncryptedKeyException("EncryptedKey.12", urie);
    } catch (ReferenceException re) {
      throw new EncryptedKeyException("EncryptedKey.13", re);
    } catch(UserNotLoggedInException e) {
      throw new EncryptedKeyException("EncryptedKey.14", e);
    } catch(EncryptionMethodException e) {
        throw new EncryptedKeyException("EncryptedKey.15", e);
    }
    catch (EncryptionHandlerException ex) {
        throw new EncryptedKeyException("EncryptedKey.24", ex);
    }

  }

  /**
   * Only stores the element; no encryptor, decryptor or algorithm is set.
   */
  EncryptedKey (Element element) {
    m_element = element;
  }
}
