// Stand-in for the third-party XML-signature library: DOM helpers. Documents are parsed by the
// toolkit's secure parser setup (com.solrator.toolkit.xml.util); Ids are kept in a registry per
// document and marked as DOM Ids; serialization hands on to the JDK.
package iaik.ixsil.util;

import com.solrator.toolkit.xml.util.DocumentParser;

import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DOMUtils {

  private static final String ID_REGISTRY = "iaik.ixsil.util.DOMUtils.ids";

  private DOMUtils() {
  }

  /** The index-th (counting from 1) child element with the given namespace and local name. */
  public static Element getChildElementByTagNameNS(Element parent, String namespaceURI,
      String localName, int index) {
    int count = 0;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && checkExpandedElementName((Element) n, namespaceURI, localName)
          && ++count == index) {
        return (Element) n;
      }
    }
    return null;
  }

  /** True when the element has the given namespace URI and local name. */
  public static boolean checkExpandedElementName(Element element, String namespaceURI, String localName) {
    String ns = element.getNamespaceURI();
    return localName.equals(element.getLocalName())
        && (namespaceURI == null || namespaceURI.length() == 0 ? ns == null || ns.length() == 0
            : namespaceURI.equals(ns));
  }

  /** Sets the attribute (with the prefix, if not empty), or removes it when value is null. */
  public static void setAttribute(Element element, String namespaceURI, String prefix,
      String localName, String value) {
    if (value == null) {
      element.removeAttributeNS(namespaceURI, localName);
    } else {
      String qname = prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
      element.setAttributeNS(namespaceURI, qname, value);
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Element> ids(Document doc) {
    Map<String, Element> ids = (Map<String, Element>) doc.getUserData(ID_REGISTRY);
    if (ids == null) {
      ids = new HashMap<String, Element>();
      doc.setUserData(ID_REGISTRY, ids, null);
    }
    return ids;
  }

  /** Registers the element under the Id; the same Id may not name two elements. */
  public static void registerID(Document doc, Element element, String id) throws DOMUtilsException {
    Element known = ids(doc).get(id);
    if (known != null && known != element) {
      throw new DOMUtilsException("DOMUtils.01", new java.lang.Object[] {id});
    }
    ids(doc).put(id, element);
    Attr attr = element.getAttributeNodeNS(null, "Id");
    if (attr != null && id.equals(attr.getValue())) {
      element.setIdAttributeNode(attr, true);
    }
  }

  /** Removes the Id from the registry. */
  public static void unregisterID(Document doc, String id) throws DOMUtilsException {
    if (ids(doc).remove(id) == null) {
      throw new DOMUtilsException("DOMUtils.02", new java.lang.Object[] {id});
    }
  }

  /**
   * The element with the Id: a registered one, a DOM Id, or else the first element in document
   * order whose attribute Id, ID or id has that value.
   */
  public static Element getElementById(Document doc, String id) {
    Element e = ids(doc).get(id);
    if (e == null) {
      e = doc.getElementById(id);
    }
    return e != null ? e : findById(doc.getDocumentElement(), id);
  }

  private static Element findById(Element e, String id) {
    if (id.equals(e.getAttribute("Id")) || id.equals(e.getAttribute("ID")) || id.equals(e.getAttribute("id"))) {
      return e;
    }
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element found = findById((Element) n, id);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Parses an XML document. Mode 0 validates (DTD, or XML Schema with the given locations), mode 1
   * does not, mode 2 validates where the document names a grammar.
   */
  public static Document createDocumentFromXMLInstance(InputStream in, URI baseURI, int mode,
      String schemaLocations, String noNamespaceSchemaLocation) throws DOMUtilsException {
    try {
      return DocumentParser.parse(in, mode,
          schemaLocations, noNamespaceSchemaLocation);
    } catch (Exception e) {
      throw new DOMUtilsException("DOMUtils.03", e);
    }
  }

  /** A new empty namespace-aware document. */
  public static Document createDocumentFromScratch() throws DOMUtilsException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().newDocument();
    } catch (Exception e) {
      throw new DOMUtilsException("DOMUtils.04", e);
    }
  }

  /**
   * Parses the signature element again, validating it against the given schema locations when
   * any is given, and returns the result in the element's document (not yet inserted).
   */
  public static Element schemaValidateSignatureElement(Element signatureElem, String schemaLocation,
      String noNamespaceSchemaLocation) throws DOMUtilsException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializeElement(signatureElem, out);
    int mode = schemaLocation == null && noNamespaceSchemaLocation == null ? 1 : 0;
    Document parsed = createDocumentFromXMLInstance(new ByteArrayInputStream(out.toByteArray()),
        null, mode, schemaLocation, noNamespaceSchemaLocation);
    return (Element) signatureElem.getOwnerDocument().importNode(parsed.getDocumentElement(), true);
  }

  /** Puts the new signature element in the place of the old one. */
  public static void replaceSignatureElement(Element oldElem, Element newElem) {
    oldElem.getParentNode().replaceChild(newElem, oldElem);
  }

  /** Writes the element, with the namespace declarations it needs, as UTF-8 XML. */
  public static void serializeElement(Element element, OutputStream out) throws DOMUtilsException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.transform(new DOMSource(element), new StreamResult(out));
    } catch (Exception e) {
      throw new DOMUtilsException("DOMUtils.05", e);
    }
  }
}
