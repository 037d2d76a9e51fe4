/*
 * Holds one symmetric content-encryption algorithm together with the data items it encrypts and
 * the key entries that carry that algorithm's key for each recipient. On the encrypting side the
 * set is built from an Encryptor. Callers then add data sources and recipients (secret keys or
 * certificates), and applyEncryption writes every pending item into the DOM and seals the set. On
 * the decrypting side it is built from a parsed EncryptedData and registers itself with that
 * item's Decryptor. The encrypting code relies on the Encryptor's shared table, which maps each
 * source (node, URI string or stream) to its EncryptedData, to stop one source from joining two
 * sets.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptorException;

import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.exceptions.X509TrustManagerException;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class EncryptedDataSet {

  /**
   * Wrapped copies of the content key, one per recipient; they are appended in this order.
   */
  private Vector encryptedKeys = new Vector();
  private Vector encryptedDatas = new Vector();
  private EncryptionAlgorithm encryptionAlgorithm = null;
  private Decryptor decryptor = null;
  private Encryptor encryptor = null;
  /**
   * Set only after applyEncryption finishes without error; from then on the add methods throw and
   * applyEncryption returns at once.
   */
  private boolean sealed = false;
  
  /**
   * Callers must first check that the trust manager exists, as addCertificate does before calling
   * this.
   */
  private boolean isTrustedCertificate(X509Certificate cert) 
  		throws X509TrustManagerException, UserNotLoggedInException {
  	
	  return encryptor.getTrustmanager().isTrusted(cert);
  }
  
  /**
   * Keys whose element was already built return null from buildElement, so those slots of the
   * array stay null.
   */
  private Element[] buildKeyElements() throws EncryptedKeyException {
    int count = encryptedKeys.size();
    Element[] keyElements = new Element[count];

    for(int i=0; i < count; i++) {
      keyElements[i] = ((EncryptedKey)encryptedKeys.elementAt(i)).buildElement();
    }
    return keyElements;
  }

  /**
   * Each key's appendTo skips a key whose element already exists, so calling this again appends
   * nothing twice.
   */
  void appendKeysTo(Element element) throws EncryptedKeyException {

    Enumeration e = encryptedKeys.elements();
    while (e.hasMoreElements()) {
      EncryptedKey encKey = (EncryptedKey)e.nextElement();
      encKey.appendTo(element);
    }

  }

  /**
   * With no keys or no data this returns without sealing, so more keys or data can still be added
   * and the call repeated later.
   */
  void applyEncryption() throws EncryptedDataException {

    if(sealed) {
      return;
    }

    if (encryptedKeys.isEmpty()) {
      return;
    }

    if (encryptedDatas.isEmpty()) {
      return;
    }

    try {
      EncryptedData encryptedData = null;

      for(Enumeration e = encryptedDatas.elements(); e.hasMoreElements() ; ) {
        encryptedData = (EncryptedData)e.nextElement();
        // Items already encrypted are left alone, so only pending items are written.
        if(encryptedData.isEncrypted()) {
          continue;
        }

        // build cipher data
        encryptedData.buildCipherData();

        if((encryptedData.getType() == "http://www.w3.org/2001/04/xmlenc#Content") ||
           (encryptedData.getType() == "http://www.w3.org/2001/04/xmlenc#Element")) {
          Node nd = encryptedData.getSourceNode();
          // build (i.e. serialise) the element
          Element parent = encryptedData.buildElement();

          // Store node in hash table
          encryptor.getEncryptedDataTable().remove(nd);
          encryptor.getEncryptedDataTable().put(encryptedData.getSourceNode(), encryptedData);

          // For content encryption the source element stays in the tree and only its children are
          // swapped for the EncryptedData element; for element encryption the whole node is
          // replaced in its parent.
          if (encryptedData.getType() == "http://www.w3.org/2001/04/xmlenc#Content") {
            while (nd.hasChildNodes()) {
              nd.removeChild(nd.getChildNodes().item(0));
            }
            nd.appendChild(parent);

          }
          else {
            nd.getParentNode().replaceChild(parent, nd);
          }

          // destroy the cleartext data
          encryptedData.destroyCleartext();
        }
        else {
          // A source URI wins over a stream; if both are null the element is built but neither
          // recorded nor appended.
          String uri = encryptedData.getSourceUri();
          InputStream in = encryptedData.getSourceStream();

          // build (i.e. serialise) the element
          Element element = encryptedData.buildElement();

          if (uri != null) {
            encryptor.getEncryptedDataTable().remove(uri);
            encryptor.getEncryptedDataTable().put(uri, encryptedData);
            encryptor.getDocument().appendChild(element);
          }
          else if (in != null) {

            //Store inputstream in hashtable
            encryptor.getEncryptedDataTable().remove(in);
            encryptor.getEncryptedDataTable().put(in, encryptedData);

            encryptor.getDocument().appendChild(element);
          }
        }
      }
      // With exactly one data item the keys are not appended to the document root here.
      if(encryptedDatas.size()!=1) {
        appendKeysTo(encryptor.getDocument().getDocumentElement());
      }

    }
    catch (Exception ex) {
      // Any failure inside the loop ends up here, and sealed stays false.
      throw new EncryptedDataException("EncryptedDataSet.09", ex);
    }

    sealed = true;
  }

  /**
   * A key whose bytes equal, by Arrays.equals, an existing key's secret is ignored without error.
   * The entry is stored only after wrapping succeeds.
   */
  void addSecretKey(byte[] secretKey) throws EncryptedDataException {
    if(sealed) {
        throw new EncryptedDataException("EncryptedDataSet.06");
    }

    if(secretKey == null) {
        throw new EncryptedDataException("EncryptedDataSet.13");
    }

    // No duplicates
    for(int i=0; i < encryptedKeys.size(); i++) {
        byte[] thisKey = ((EncryptedKey)encryptedKeys.elementAt(i)).getSecretKey();
        if(Arrays.equals(thisKey, secretKey)) {
            return;
        }
    }

    try {
        EncryptedKey ek = new EncryptedKey(this);
        ek.encryptWithSecretKey(secretKey);

        encryptedKeys.addElement(ek);
    }
    catch (Exception ex) {
      throw new EncryptedDataException("EncryptedDataSet.14", ex);
    }

  }

  /**
   * Checks run in this order: sealed, null, duplicate (by equals), trust manager present, then
   * trust. A duplicate returns before the trust check.
   */
  void addCertificate(X509Certificate cert) throws EncryptedDataException {

    if(sealed) {
        throw new EncryptedDataException("EncryptedDataSet.06");
    }

    if(cert == null) {
        throw new EncryptedDataException("EncryptedDataSet.07");
    }

    // No duplicates
    for(int i=0; i < encryptedKeys.size(); i++) {
        X509Certificate thisCert = ((EncryptedKey)encryptedKeys.elementAt(i)).getCertificate();
        if(cert.equals(thisCert)) {
            return;
        }
    }

    if (encryptor.getTrustmanager() == null) {
      throw new EncryptedDataException("EncryptedDataSet.08");
    }

    // Both an untrusted certificate and a trust-manager failure leave this block as an
    // EncryptedDataException that wraps the cause.
    try {
      if(!isTrustedCertificate(cert)) {
          throw new EncryptedDataException("EncryptedDataSet.03");
      }
    }
    catch (Exception ex) {
      throw new EncryptedDataException("EncryptedDataSet.10", ex);
    }

    try {
      EncryptedKey ek = new EncryptedKey(this);
      ek.encryptWithCertificate(cert);

      encryptedKeys.addElement(ek);
    }
    catch (Exception ex) {
      throw new EncryptedDataException("EncryptedDataSet.03", ex);
    }

  }

  /**
   * Unlike the other add methods, this does not check sealed. It also points the key back at this
   * set.
   */
  void addEncryptedKey (EncryptedKey ek) {
    if(encryptedKeys.contains(ek)) {
        return;
    }
    encryptedKeys.addElement(ek);
    ek.setEncryptedDataSet(this);
  }

  void addEncryptedData (EncryptedData ed) {
    if(encryptedDatas.contains(ed)) {
        return;
    }
    encryptedDatas.addElement(ed);
  }

  /**
   * If the source is already in this set, nothing happens; if it belongs to another set, the call
   * throws. Otherwise a new item is created from an Element, a URI String or an InputStream, and
   * any other type is rejected.
   */
  void addDataSource(Object source) throws EncryptorException, EncryptedDataException {

    if(sealed) {
        throw new EncryptedDataException("EncryptedDataSet.05");
    }

    EncryptedData ed = (EncryptedData) encryptor.getEncryptedDataTable().get(source);

    if (ed != null) {
        EncryptedDataSet eds = ed.getEncryptedDataSet();

        if(eds != null) {
            if(eds.equals(this)) {
                // same element encrypted with the same key
                return;
            }
            else {
                throw new EncryptedDataException("EncryptedDataSet.04");
            }
        }
    }

    if (!(source instanceof Element)) {
        if (source instanceof String) {
            try {
                ed = new EncryptedData(this, (String)source);
            }
            catch (Exception e) {
                throw new EncryptedDataException("EncryptedDataSet.12", e);
            }
        }
        else if (source instanceof InputStream) {
            try {
                ed = new EncryptedData(this, (InputStream)source);
            }
            catch (Exception e) {
                throw new EncryptedDataException("EncryptedDataSet.12", e);
            }
        }
        else {
            throw new EncryptedDataException("EncryptedDataSet.11");
        }
    }
    else {
        try {
            ed = new EncryptedData(this, (Element)source);
        } catch (Exception ex) {
          throw new EncryptedDataException("EncryptedDataSet.02", ex);
        }
    }

    // Add this EncrytpedData object to the vector
    encryptedDatas.addElement(ed);
  }

  /**
   * Returns a new array, so changing it does not change the set.
   */
  EncryptedData[] getEncryptedDatas() {
    EncryptedData[] array = new EncryptedData[encryptedDatas.size()];

    for (int i = 0; i < encryptedDatas.size(); i++) {
      array[i]=(EncryptedData)encryptedDatas.elementAt(i);
    }
    return array;
  }

  /**
   * Compares each item's Id with the reference part of the parsed URI. A URI that fails to parse
   * just skips that item, and null means no item matched.
   */
  EncryptedData findEncryptedData(String uri) {
    EncryptedData [] arr = getEncryptedDatas();
    for (int i = 0; i < arr.length; i++) {
        try {
            if (arr[i].getId().equals((new URI(uri)).getReference())) {
                return arr[i];
            }
        }
        catch (URIException ex) { }
    }
    return null;
  }

  EncryptedKey[] getEncryptedKeyArray() {
      EncryptedKey [] arr = new EncryptedKey[encryptedKeys.size()];
      for (int i = 0; i < encryptedKeys.size(); i++) {
          arr[i]=(EncryptedKey)encryptedKeys.elementAt(i);
      }
      return arr;
  }

  /**
   * Returns the live vector, so changes to it change the set.
   */
  Vector getEncryptedKeyList() {
      return encryptedKeys;
  }

  boolean isSealed() {
    return sealed;
  }

  EncryptionAlgorithm getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  /**
   * These encoded key bytes are what EncryptedKey wraps for each recipient.
   */
  byte[] getEncoded() {
    return encryptionAlgorithm.getEncoded();
  }

  Encryptor getEncryptor() {
    return encryptor;
  }

  // constructor for a new set of encrypted data being decrypted
   EncryptedDataSet(EncryptedData ed) throws EncryptedDataException {
      String uri = ed.getEncryptionMethod().getAlgorithm();

      try {
      URI algURI = new URI(uri);
      encryptionAlgorithm = EncryptionAlgorithmFactory.createFactory().createEncryptionAlgorithm(algURI);
    }
    catch(Exception ex) {
        throw new EncryptedDataException("EncryptedDataSet.01", ex);
    }

    decryptor = ed.getDecryptor();
      decryptor.getEncryptedDataSets().addElement(this);
      encryptedDatas.addElement(ed);
   }

  // Constructor for encrypting a new set of data elements
    EncryptedDataSet(Encryptor encryptor) throws EncryptedDataException {
      this.encryptor = encryptor;
      String uri = this.encryptor.getSymmetricAlgorithm();

      try {
          URI algURI = new URI(uri);

          encryptionAlgorithm = EncryptionAlgorithmFactory.createFactory().createEncryptionAlgorithm(algURI);
          encryptionAlgorithm.initEncrypt();
        }
        catch(Exception ex) {
            throw new EncryptedDataException("EncryptedDataSet.01", ex);
        }

    this.encryptor.getEncryptedDataSets().addElement(this);
    }
}
