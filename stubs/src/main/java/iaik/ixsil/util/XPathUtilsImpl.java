// Stand-in for the third-party XML-signature library: XPath 1.0 handed on to the JDK. Namespace
// nodes are returned as the xmlns attributes of their elements (each element first gets explicit
// declarations of all namespaces in scope), so that node-sets can be canonicalized. The function
// here() of XML Signature is bound to the node given with setHere().
package iaik.ixsil.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtilsImpl implements XPathUtilsInterface {

  private XPathExpression expression_;
  private Node here_;

  public void setupContext(String expression, Node contextNode, String namespacePrefixes,
      final Element namespaceElement) throws XPathExpressionException {
    final Map<String, String> prefixes = new HashMap<String, String>();
    if (namespacePrefixes != null) {
      StringTokenizer tok = new StringTokenizer(namespacePrefixes);
      while (tok.hasMoreTokens()) {
        String t = tok.nextToken();
        if (t.startsWith("xmlns:") && t.indexOf('=') > 0) {
          prefixes.put(t.substring(6, t.indexOf('=')), t.substring(t.indexOf('=') + 1));
        } else if (tok.hasMoreTokens()) {
          prefixes.put(t, tok.nextToken());
        }
      }
    }
    XPath xpath = XPathFactory.newInstance().newXPath();
    xpath.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        String uri = prefixes.get(prefix);
        if (uri == null && namespaceElement != null) {
          uri = namespaceElement.lookupNamespaceURI(prefix);
        }
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
      }

      public String getPrefix(String uri) {
        return null;
      }

      public Iterator<String> getPrefixes(String uri) {
        return null;
      }
    });
    xpath.setXPathVariableResolver((QName name) -> here_);
    expression_ = xpath.compile(expression.replace("here()", "$here"));
  }

  /** Binds here() to the given node (the text of the XPath parameter). */
  public void setHere(Node here) {
    here_ = here;
  }

  public NodeList selectNodeSet(Node contextNode) throws XPathExpressionException {
    Document doc = contextNode.getNodeType() == Node.DOCUMENT_NODE ? (Document) contextNode
        : contextNode.getOwnerDocument();
    XMLUtils.circumventBug2650(doc);
    NodeList found = (NodeList) expression_.evaluate(contextNode, XPathConstants.NODESET);
    Set<Node> result = new LinkedHashSet<Node>();
    for (int i = 0; i < found.getLength(); i++) {
      Node n = found.item(i);
      if (n.getNodeType() == Node.ATTRIBUTE_NODE
          && ("xmlns".equals(n.getNodeName()) || n.getNodeName().startsWith("xmlns:"))) {
        // a namespace node: take the declaration on its own element, skip the implied xml one
        Element owner = ((Attr) n).getOwnerElement();
        n = owner == null ? null : owner.getAttributeNode(n.getNodeName());
      }
      if (n != null) {
        result.add(n);
      }
    }
    return new NodeSet(result);
  }

  public Node selectElement(Node contextNode) throws XPathExpressionException {
    return (Node) expression_.evaluate(contextNode, XPathConstants.NODE);
  }

  /** The expression's value, converted to a boolean, at the given context node. */
  public boolean evaluateBoolean(Node contextNode) throws XPathExpressionException {
    return ((Boolean) expression_.evaluate(contextNode, XPathConstants.BOOLEAN)).booleanValue();
  }
}
