package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Decryption Transform for XML Signature (http://www.w3.org/2002/07/decrypt#XML): the input
 * is parsed into a document of its own, whose EncryptedData elements are decrypted with the keys
 * of the users given, except those its Except parameters name (encrypted before signing).
 */
public class TransformImplDecryption extends Transform {

  public static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2002/07/decrypt#XML";

  private static final String DECRYPT_NAMESPACE = "http://www.w3.org/2002/07/decrypt#";

  private Element transformElement_ = null;

  private final Vector except_ = new Vector();

  private final Vector users_ = new Vector();

  /** The settings of the XML encryption classes the decryption runs under. */
  private XMLEInit initializer_ = null;

  public TransformImplDecryption() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (Exception ex) {
      throw new XMLERuntimeException("XMLERuntime.03");
    }
  }

  public void setInitializer(XMLEInit initializer) {
    initializer_ = initializer;
  }

  /** A user whose decryption keys decrypt the data. */
  public void setUser(User user) {
    users_.addElement(user);
  }

  public Vector getUsers() {
    return users_;
  }

  /**
   * The names (RFC 2253) of the recipients of the encrypted keys in the document of the transform.
   */
  public Vector getRecipients() {
    Vector names = new Vector();
    if (transformElement_ == null) {
      return names;
    }
    NodeList keys = transformElement_.getOwnerDocument().getElementsByTagNameNS(EncryptedType.XENC, "EncryptedKey");
    for (int i = 0; i < keys.getLength(); i++) {
      try {
        String name = new EncryptedKey((Element) keys.item(i)).getKeyInfoName();
        if (name != null) {
          names.addElement(name);
        }
      } catch (Exception ex) {
        // a key whose KeyInfo cannot be read names no recipient
      }
    }
    return names;
  }

  /** Reads the URIs of the Except parameters. */
  public void setParameters(Element transformElement) throws AlgorithmException {
    transformElement_ = transformElement;
    for (Node n = transformElement.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && DECRYPT_NAMESPACE.equals(n.getNamespaceURI())
          && "Except".equals(n.getLocalName())) {
        except_.addElement(((Element) n).getAttributeNS(null, "URI"));
      }
    }
  }

  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    transformElement_ = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Transform");
    transformElement_.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm",
        getURI().toString());
    return transformElement_;
  }

  /** The decrypted document. */
  public Object transform() throws AlgorithmException {
    if (inputNodeSet_ == null && inputOctetStream_ == null) {
      throw new AlgorithmException("Algorithm.24");
    }
    try {
      InputStream in = inputOctetStream_;
      if (inputNodeSet_ != null) {
        TransformImplCanonicalXML c14n = new TransformImplCanonicalXML();
        c14n.setInput(inputNodeSet_, inputURI_);
        in = (InputStream) c14n.transform();
      }
      Document document = DOMUtils.createDocumentFromXMLInstance(in, inputURI_, 1, null, null);
      Decryptor decryptor = new Decryptor(document);
      for (int i = 0; i < users_.size(); i++) {
        decryptor.addUser((User) users_.elementAt(i));
      }
      decryptor.decrypt(except_);
      return document;
    } catch (Exception ex) {
      throw new AlgorithmException("Algorithm.46", ex);
    }
  }
}
