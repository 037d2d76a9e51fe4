/*
 * Holds the key information attached to an encrypted element and writes it back out as XML: a key
 * name, an X.509 issuer and serial number, nested encrypted keys and retrieval methods. The two
 * parsing constructors read an existing KeyInfo element. The EncryptedKey variant extracts a name
 * and an issuer/serial pair, and the EncryptedData variant wraps every RetrievalMethod and
 * EncryptedKey element beneath it. Values can also be supplied through loadCertificate or
 * addEncryptedKeys, and appendKeyInfo later builds a fresh KeyInfo under a given parent, choosing
 * its contents by the owner's runtime type.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.RetrievalMethodException;

import iaik.asn1.structures.Name;
import iaik.ixsil.init.IXSILInit;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class KeyInfoHolder {

  // ------------------------------
  // --- Private static members ---
  // ------------------------------

  private static final String KEY_INFO_TAG = "KeyInfo";

  /**
   * appendKeyInfo puts this prefix in front of every local name and drops its last character to
   * build the xmlns declaration, so it must be non-empty and end with the separator.
   */
  private static final String namespacePrefix =
      IXSILInit.getInitProperty("namespacePrefix.XMLSignature");

  // --------------------------------
  // --- Private instance members ---
  // --------------------------------

  private EncryptedType owner = null;

  /**
   * Starts empty so that holders from the owner-only and EncryptedKey constructors can take
   * addEncryptedKeys; the EncryptedData constructor replaces it with a vector sized to the parsed
   * list.
   */
  private Vector encryptedKeys = new Vector();

  /**
   * Only the EncryptedData constructor assigns this; the other constructors leave it null.
   */
  private Vector retrievalMethods = null;

  private String keyName;

  /**
   * Issuer and serial number are assigned as a pair by parsing and by loadCertificate, and
   * appendKeyInfo writes X509Data only when both are non-null.
   */
  private Name issuerName = null;

  private String serialNumber = null;

  private Element keyInfoElement;

  // --------------------
  // --- Constructors ---
  // --------------------

  KeyInfoHolder(EncryptedType owner) {
    this.owner = owner;
  }

  /**
   * The key name is read first, from KeyName or else X509SubjectName. Issuer and serial are then
   * read only from exactly one X509Data holding exactly one X509IssuerSerial. Any other count,
   * missing child or empty text leaves them null without an error, and only an issuer string that
   * fails RFC 2253 parsing throws.
   */
  KeyInfoHolder(EncryptedKey owner, Element keyInfoElement) throws EncryptedKeyException {
    this.keyInfoElement = keyInfoElement;
    this.owner = owner;
    keyName = readKeyName(keyInfoElement);
    NodeList x509DataNodes =
        keyInfoElement.getElementsByTagNameNS(
            "http://www.w3.org/2000/09/xmldsig#", "X509Data");
    // For example, two X509Data elements return here with only keyName set.
    if (x509DataNodes.getLength() != 1) return;
    NodeList x509IssuerSerialNodes =
        ((Element) x509DataNodes.item(0))
            .getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial");
    if (x509IssuerSerialNodes.getLength() == 1) {
      Element x509IssuerSerialElement = (Element) x509IssuerSerialNodes.item(0);
      NodeList x509IssuerNodes =
          x509IssuerSerialElement.getElementsByTagNameNS(
              "http://www.w3.org/2000/09/xmldsig#", "X509IssuerName");
      NodeList x509SerialNumberNodes =
          x509IssuerSerialElement.getElementsByTagNameNS(
              "http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber");
      if (x509IssuerNodes.getLength() != 1 || x509SerialNumberNodes.getLength() != 1) return;
      String issuerNameString = getElementText(x509IssuerNodes);
      if (issuerNameString == null) return;
      String serialNumberString = getElementText(x509SerialNumberNodes);
      if (serialNumberString == null) return;

      try {
        // The issuer is parsed before serialNumber is assigned, so on a parse failure neither
        // field is set.
        issuerName = new RFC2253NameParser(issuerNameString).parse();
      } catch (RFC2253NameParserException ex) {
        throw new EncryptedKeyException("EncryptedKey.27");
      }
      serialNumber = serialNumberString;
    }
  }

  /**
   * Each RetrievalMethod and EncryptedKey found anywhere below the element is wrapped in document
   * order. Any exception during that wrapping is replaced by a fixed-code exception, so the
   * underlying cause is not passed on. The key name, issuer and serial are not read here.
   */
  KeyInfoHolder(EncryptedData owner, Element keyInfoElement)
      throws RetrievalMethodException, EncryptedKeyException {
    this.keyInfoElement = keyInfoElement;
    this.owner = owner;
    try {
      NodeList nodeList =
          keyInfoElement.getElementsByTagNameNS(
              "http://www.w3.org/2000/09/xmldsig#", "RetrievalMethod");
      // Retrieval methods are parsed before encrypted keys, so input that breaks both reports the
      // RetrievalMethodException.
      retrievalMethods = new Vector(nodeList.getLength());
      for (int i = 0; i < nodeList.getLength(); ++i) {
        Element elem = (Element) nodeList.item(i);
        retrievalMethods.addElement(new RetrievalMethod(elem));
      }
    } catch (Exception e) {
      throw new RetrievalMethodException("RetrievalMethod.01");
    }

    try {
      NodeList children =
          keyInfoElement.getElementsByTagNameNS(
              "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
      encryptedKeys = new Vector(children.getLength());
      for (int i = 0; i < children.getLength(); ++i) {
        Element elem = (Element) children.item(i);
        encryptedKeys.addElement(new EncryptedKey(elem));
      }
    } catch (Exception e) {
      throw new EncryptedKeyException("EncryptedKey.04");
    }
  }

  // ------------------------
  // --- Instance methods ---
  // ------------------------

  String getKeyName() {
    return keyName;
  }

  Name getIssuerName() {
    return issuerName;
  }

  String getSerialNumber() {
    return serialNumber;
  }

  RetrievalMethod[] getRetrievalMethods() {
    // Copies into a new array so callers cannot change the vector, though the RetrievalMethod
    // objects themselves are shared.
    RetrievalMethod[] retVal = new RetrievalMethod[retrievalMethods.size()];
    retrievalMethods.copyInto(retVal);
    return retVal;
  }

  EncryptedType getOwner() {
    return owner;
  }

  EncryptedKey[] getEncryptedKeys() {
    // Same copying rule as for retrieval methods: a new array, but shared EncryptedKey objects.
    EncryptedKey[] retVal = new EncryptedKey[encryptedKeys.size()];
    encryptedKeys.copyInto(retVal);
    return retVal;
  }

  void addEncryptedKeys(EncryptedKey[] encrKeys) {
    // A null array is ignored, and keys are appended without any duplicate check.
    if (null != encrKeys) {
      for (int j = 0; j < encrKeys.length; j++) {
        encryptedKeys.addElement(encrKeys[j]);
      }
    }
  }

  /**
   * Replaces any key name read from XML with the certificate subject's RFC 2253 string. A null
   * certificate leaves every field unchanged. The casts rely on the certificate returning Name
   * objects.
   */
  void loadCertificate(X509Certificate cert) throws EncryptedKeyException {
    if (null == cert) return;
    try {
      // keyName is assigned first, so if the issuer conversion below never runs because this
      // throws, the old issuer and serial are kept.
      keyName = ((Name) cert.getSubjectDN()).getRFC2253String();
    } catch (RFC2253NameParserException ex) {
      throw new EncryptedKeyException("EncryptedKey.28");
    }
    issuerName = (Name) cert.getIssuerDN();
    serialNumber = cert.getSerialNumber().toString();
  }

  // ---------------------
  // --- Class methods ---
  // ---------------------

  static String readKeyName(Element keyInfoElement) {

    // KeyName text wins. The fallback to X509SubjectName needs exactly one X509Data and exactly
    // one subject name under it, and null is returned otherwise.
    String aKeyName;
    NodeList keyNameNodes =
        keyInfoElement.getElementsByTagNameNS(
            "http://www.w3.org/2000/09/xmldsig#", "KeyName");

    if ((aKeyName = getElementText(keyNameNodes)) != null) return aKeyName;

    NodeList x509DataNodes =
        keyInfoElement.getElementsByTagNameNS(
            "http://www.w3.org/2000/09/xmldsig#", "X509Data");
    // aKeyName is null at this point, so this returns null.
    if (x509DataNodes.getLength() != 1) return aKeyName;

    NodeList x509SubjectNameNodes =
        ((Element) x509DataNodes.item(0))
            .getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");

    if (x509SubjectNameNodes.getLength() == 1) return getElementText(x509SubjectNameNodes);
    else return null;
  }

  /**
   * Joins the direct text children of the single matching element, skipping comments, CDATA and
   * nested elements. For example, ab, then a comment, then cd gives "abcd". It returns null for
   * zero or several matches, for empty text, or on any exception.
   */
  private static String getElementText(NodeList keyNameNodes) {
    StringBuffer keyName = new StringBuffer();
    try {
      if (keyNameNodes.getLength() != 1) return null;
      NodeList textNodes = ((Element) keyNameNodes.item(0)).getChildNodes();
      for (int j = 0; j < textNodes.getLength(); ++j) {
        Node node = textNodes.item(j);
        if (node.getNodeType() == Node.TEXT_NODE) keyName.append(node.getNodeValue());
      }
      if (keyName.length() == 0) return null;
      else return new String(keyName);
    } catch (Exception e) {
      return null;
    }
  }

  void appendKeyInfo(Element xmlBlock) throws EncryptedKeyException {
    Document document = xmlBlock.getOwnerDocument();
    // For a key owner, a KeyInfo is always appended, even if it ends up empty, and it becomes
    // keyInfoElement.
    if (owner instanceof EncryptedKey) {
      keyInfoElement =
          document.createElementNS(
              "http://www.w3.org/2000/09/xmldsig#", namespacePrefix + KEY_INFO_TAG);
      // the prefix ends with ':', which the xmlns declaration leaves out
      keyInfoElement.setAttributeNS(
          "http://www.w3.org/2000/xmlns/",
          "xmlns:" + namespacePrefix.substring(0, namespacePrefix.length() - 1),
          "http://www.w3.org/2000/09/xmldsig#");
      // KeyName is written before X509Data, the same order readKeyName searches.
      if (this.keyName != null) {
        Element keyNameElement =
            document.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#", namespacePrefix + "KeyName");
        keyNameElement.appendChild(document.createTextNode(this.keyName));
        keyInfoElement.appendChild(keyNameElement);
      }
      if (this.issuerName != null && this.serialNumber != null) {
        Element x509DataElement =
            document.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#", namespacePrefix + "X509Data");
        Element x509IssuerSerialElement =
            document.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                namespacePrefix + "X509IssuerSerial");
        Element x509IssuerNameElement =
            document.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                namespacePrefix + "X509IssuerName");
        Element x509SerialNumberElement =
            document.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                namespacePrefix + "X509SerialNumber");
        Text issuerText;
        try {
          // If this throws, nothing has been attached to xmlBlock yet, because the KeyInfo is
          // appended only at the end of this branch.
          issuerText = document.createTextNode(this.issuerName.getRFC2253String());
        } catch (RFC2253NameParserException ex) {
          throw new EncryptedKeyException("EncryptedKey.28");
        }
        x509IssuerNameElement.appendChild(issuerText);
        x509IssuerSerialElement.appendChild(x509IssuerNameElement);
        x509SerialNumberElement.appendChild(document.createTextNode(this.serialNumber));
        x509IssuerSerialElement.appendChild(x509SerialNumberElement);
        x509DataElement.appendChild(x509IssuerSerialElement);
        keyInfoElement.appendChild(x509DataElement);
      }
      xmlBlock.appendChild(keyInfoElement);
    } else if (owner instanceof EncryptedData) {
      Element keyInfoTmp = null;
      // Only keys that carry their own key info contribute, and the KeyInfo is created lazily, so
      // nothing is appended when none qualify.
      EncryptedKey[] encKeys = owner.getKeyInfoHolder().getEncryptedKeys();
      for (int j = 0; j < encKeys.length; j++) {
        if (encKeys[j].getKeyInfo() != null) {
          if (keyInfoTmp == null) {
            keyInfoTmp =
                document.createElementNS(
                    "http://www.w3.org/2000/09/xmldsig#", namespacePrefix + KEY_INFO_TAG);
            keyInfoTmp.setAttributeNS(
                "http://www.w3.org/2000/xmlns/",
                "xmlns:" + namespacePrefix.substring(0, namespacePrefix.length() - 1),
                "http://www.w3.org/2000/09/xmldsig#");
          }
          // The nested key info is inlined only when getKeyInfoOwners reports exactly one entry,
          // while a RetrievalMethod pointing at the key is added for every qualifying key.
          if (owner.getKeyInfoHolder().getKeyInfoOwners().length == 1) {
            encKeys[j].appendKeyInfo(keyInfoTmp);
          }
          RetrievalMethod retrievalMethod = new RetrievalMethod(encKeys[j]);
          retrievalMethod.appendRetrievalMethod(keyInfoTmp);
        }
      }
      // keyInfoElement is replaced only when something was written, and owners of any other type
      // append nothing.
      if (keyInfoTmp != null) {
        keyInfoElement = keyInfoTmp;
        xmlBlock.appendChild(keyInfoTmp);
      }
    }
  }
}
