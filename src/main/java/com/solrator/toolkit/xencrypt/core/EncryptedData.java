/*
 * Represents one EncryptedData element in both directions. For encryption, a private constructor
 * picks an unused Id and a public constructor records the source (element, URI or stream);
 * buildCipherData then reads and encrypts that source, and buildElement writes the element. For
 * decryption, the Decryptor constructor parses an existing element's children and decrypt replaces
 * the element with the recovered XML. The cipher algorithm comes from the EncryptedDataSet in both
 * cases.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An EncryptedData element. An element (Type Element), the content of an element (Type Content),
 * or the octets of a URI or stream are encrypted under the content key of their EncryptedDataSet;
 * the CipherValue holds the IV followed by the cipher text. Decrypting puts the element or content
 * back in the place of the EncryptedData.
 */
class EncryptedData extends EncryptedType {

  static final String ELEMENT = "http://www.w3.org/2001/04/xmlenc#Element";

  static final String CONTENT = "http://www.w3.org/2001/04/xmlenc#Content";

  /**
   * Static, so the numbering is shared by every instance in the JVM and keeps rising across
   * documents; it advances on every attempt, including Ids rejected as taken.
   */
  private static int idCounter = 0;

  private Node sourceNode = null;

  private String sourceUri = null;

  private InputStream sourceStream = null;

  private byte[] cleartext = null;

  // constructor for data being encrypted
  private EncryptedData(EncryptedDataSet eds) throws EncryptedDataException {
    m_encryptedDataSet = eds;
    m_encryptor = eds.getEncryptor();
    try {
      // Tries the encryptor's base Id plus the next counter value until the resolver finds nothing
      // for it; with base "ed" and the counter at 3, "ed3" is tried, then "ed4" if that is taken.
      while (m_id == null) {
        String id = m_encryptor.getEncryptedDataBaseID() + Integer.toString(idCounter++);
        if (m_encryptor.getReferenceResolver().resolve(new URI(null, null, "", null, id)) == null) {
          m_id = id;
        }
      }
    } catch (Exception ex) {
      throw new EncryptedDataException("EncryptedData.01", ex);
    }
  }

  EncryptedData(EncryptedDataSet eds, Element source) throws EncryptedDataException {
    this(eds);
    sourceNode = source;
    // Element sources take their Type from the encryptor's content flag; the URI and stream
    // constructors set no Type.
    m_type = m_encryptor.isContentEncryption() ? CONTENT : ELEMENT;
    m_encryptor.getEncryptedDataTable().put(source, this);
  }

  EncryptedData(EncryptedDataSet eds, String uri) throws EncryptedDataException {
    this(eds);
    sourceUri = uri;
    m_encryptor.getEncryptedDataTable().put(uri, this);
  }

  EncryptedData(EncryptedDataSet eds, InputStream in) throws EncryptedDataException {
    this(eds);
    sourceStream = in;
    m_encryptor.getEncryptedDataTable().put(in, this);
  }

  // constructor for data being decrypted
  EncryptedData(Decryptor decryptor, Element element) throws EncryptedDataException {
    m_decryptor = decryptor;
    m_element = element;
    // An absent Id becomes null rather than an empty string, which Decryptor.contentKey relies on
    // to skip ReferenceList matching.
    m_id = element.hasAttributeNS(null, "Id") ? element.getAttributeNS(null, "Id") : null;
    String type = element.getAttributeNS(null, "Type");
    // The two known URIs are mapped to the constants themselves because isXML and readSource
    // compare with ==; an absent Type (empty string) gives null and any other value is kept, so
    // isXML is false for it.
    m_type = ELEMENT.equals(type) ? ELEMENT : CONTENT.equals(type) ? CONTENT
        : (type.length() == 0 ? null : type);
    try {
      Element method = child(element, XENC, "EncryptionMethod");
      Element cipherData = child(element, XENC, "CipherData");
      // Both children are required; this exception is rethrown as is below instead of being
      // wrapped as EncryptedData.03.
      if (method == null || cipherData == null) {
        throw new EncryptedDataException("EncryptedData.02");
      }
      m_encryptionMethod = new EncryptionMethod(method);
      Element keyInfo = child(element, DSIG, "KeyInfo");
      if (keyInfo != null) {
        m_keyInfo = new KeyInfo(this, keyInfo);
      }
      m_cipherData = new CipherData(cipherData);
      Element properties = child(element, XENC, "EncryptionProperties");
      if (properties != null) {
        m_encryptionProperties = new EncryptionProperties(properties);
      }
    } catch (EncryptedDataException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new EncryptedDataException("EncryptedData.03", ex);
    }
    m_encryptedDataSet = new EncryptedDataSet(this);
    // Registered only after parsing and the set have succeeded, so a failed parse leaves nothing
    // in the decryptor's table.
    decryptor.getElementTable().put(element, this);
  }

  EncryptionAlgorithm getEncryptionAlgorithm() {
    return m_encryptedDataSet.getEncryptionAlgorithm();
  }

  Node getSourceNode() {
    return sourceNode;
  }

  String getSourceUri() {
    return sourceUri;
  }

  InputStream getSourceStream() {
    return sourceStream;
  }

  boolean isEncrypted() {
    return m_cipherData != null;
  }

  /** True when the data is XML that decrypting puts back into the document. */
  boolean isXML() {
    return m_type == ELEMENT || m_type == CONTENT;
  }

  /** Encrypts the source with a fresh IV under the set's content key. */
  void buildCipherData() throws EncryptedDataException {
    try {
      cleartext = readSource();
      EncryptionAlgorithm algorithm = getEncryptionAlgorithm();
      algorithm.initEncrypt();
      byte[] cipherText = algorithm.encrypt(cleartext);
      byte[] iv = Util.Base64Decode(algorithm.getIVparameters().getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
      // The CipherValue is the IV followed by the cipher text; e.g. a 16-byte IV and 32 bytes of
      // cipher text give 48 bytes with the IV at 0 to 15, which decrypt splits again.
      byte[] value = Arrays.copyOf(iv, iv.length + cipherText.length);
      System.arraycopy(cipherText, 0, value, iv.length, cipherText.length);
      m_cipherData = new CipherData(new PEMString(Util.toASCIIString(Util.Base64Encode(value))).getPemString());
      m_encryptionMethod = new EncryptionMethod(this);
    } catch (Exception ex) {
      throw new EncryptedDataException("EncryptedData.04", ex);
    }
  }

  private byte[] readSource() throws Exception {
    // A stream takes precedence over a URI, and a URI over the source node; only the URL stream
    // opened here is closed by this method.
    if (sourceStream != null) {
      return Utils.readFromInputStream(sourceStream);
    } else if (sourceUri != null) {
      try (InputStream in = new java.net.URL(sourceUri).openStream()) {
        return Utils.readFromInputStream(in);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Transformer serializer = TransformerFactory.newInstance().newTransformer();
    // No XML declaration and UTF-8 output, so the bytes can later be parsed inside decrypt's UTF-8
    // wrapper element.
    serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // Content serializes each child in turn into one buffer, leaving out the element's own tags;
    // Element serializes the node with its tags.
    if (m_type == CONTENT) {
      for (Node n = sourceNode.getFirstChild(); n != null; n = n.getNextSibling()) {
        serializer.transform(new DOMSource(n), new StreamResult(out));
      }
    } else {
      serializer.transform(new DOMSource(sourceNode), new StreamResult(out));
    }
    return out.toByteArray();
  }

  /** Builds the EncryptedData element; the set's keys go into its KeyInfo. */
  Element buildElement() throws EncryptedDataException {
    try {
      // Needs buildCipherData to have run, since it sets the method and cipher data appended
      // below; if not, the null field fails and surfaces as EncryptedData.05.
      m_element = m_encryptor.getDocument().createElementNS(XENC, "xenc:EncryptedData");
      m_element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xenc", XENC);
      setAttributes(m_element);
      m_encryptionMethod.appendTo(m_element);
      m_keyInfo = new KeyInfo(this);
      m_keyInfo.addEncryptedKeys(m_encryptedDataSet.getEncryptedKeyArray());
      m_keyInfo.appendTo(m_element);
      m_cipherData.appendTo(m_element);
      m_encryptor.getElementTable().put(m_element, this);
      return m_element;
    } catch (Exception ex) {
      throw new EncryptedDataException("EncryptedData.05", ex);
    }
  }

  void destroyCleartext() {
    if (cleartext != null) {
      Arrays.fill(cleartext, (byte) 0);
      cleartext = null;
    }
    sourceNode = null;
  }

  /**
   * Decrypts the cipher value with the content key and puts the element or content it holds in
   * the place of the EncryptedData element.
   */
  void decrypt(byte[] contentKey) throws EncryptedDataException {
    byte[] plain = null;
    try {
      byte[] value = m_cipherData.getCipherValue();
      // 8 bytes when the algorithm URI ends in tripledes-cbc, 16 otherwise, matching the IV that
      // buildCipherData puts in front of the cipher text.
      int ivLength = m_encryptionMethod.getAlgorithm().endsWith("tripledes-cbc") ? 8 : 16;
      EncryptionAlgorithm algorithm = getEncryptionAlgorithm();
      algorithm.initDecrypt(contentKey, Arrays.copyOf(value, ivLength));
      plain = algorithm.decrypt(Arrays.copyOfRange(value, ivLength, value.length));
      // the content is parsed (securely) inside a wrapper element, then moved into place
      byte[] open = "<EncryptedContent>".getBytes("UTF-8");
      byte[] close = "</EncryptedContent>".getBytes("UTF-8");
      byte[] wrapped = Arrays.copyOf(open, open.length + plain.length + close.length);
      System.arraycopy(plain, 0, wrapped, open.length, plain.length);
      System.arraycopy(close, 0, wrapped, open.length + plain.length, close.length);
      Document parsed = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(wrapped), null, 1, null, null);
      Node parent = m_element.getParentNode();
      // Each parsed node is imported deeply into the target document and inserted before the
      // EncryptedData, keeping their order; only then is the EncryptedData removed.
      for (Node n = parsed.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
        parent.insertBefore(m_element.getOwnerDocument().importNode(n, true), m_element);
      }
      parent.removeChild(m_element);
    } catch (Exception ex) {
      throw new EncryptedDataException("EncryptedData.06", ex);
    } finally {
      if (plain != null) {
        Arrays.fill(plain, (byte) 0);
      }
    }
  }
}
