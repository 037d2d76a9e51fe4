// Stand-in for the third-party XML-signature library: XPath 1.0 selection over DOM trees.
package iaik.ixsil.util;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XPathUtilsInterface {

  /** A new XPath helper. */
  static XPathUtilsInterface getInstance() {
    return new XPathUtilsImpl();
  }

  /**
   * Compiles the expression. Prefixes are resolved through namespacePrefixes (white-space
   * separated "prefix namespaceURI" pairs or "xmlns:prefix=namespaceURI" tokens), then through the
   * namespace declarations in scope at namespaceElement.
   */
  void setupContext(String expression, Node contextNode, String namespacePrefixes,
      Element namespaceElement) throws XPathExpressionException;

  /** The node-set the expression selects from the context node, in document order. */
  NodeList selectNodeSet(Node contextNode) throws XPathExpressionException;

  /** The first node the expression selects, or null. */
  Node selectElement(Node contextNode) throws XPathExpressionException;
}
