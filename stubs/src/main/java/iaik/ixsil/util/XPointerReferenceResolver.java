// Stand-in for the third-party XML-signature library: same-document references of XML
// Signature: "" (the document without comments), "#id" (the element's subtree without comments),
// "#xpointer(/)" and "#xpointer(id('id'))" (the same with comments).
package iaik.ixsil.util;

import iaik.ixsil.exceptions.ReferenceException;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPointerReferenceResolver implements InternalReferenceResolverInterface {

  public NodeList resolve(URI uri, Document document) throws ReferenceException {
    String ref = uri.getReference();
    Node root = document;
    boolean comments = false;
    if (ref != null) {
      String id = ref;
      if (ref.equals("xpointer(/)")) {
        id = null;
        comments = true;
      } else if (ref.startsWith("xpointer(id(") && ref.endsWith("))")) {
        id = ref.substring(13, ref.length() - 3);
        comments = true;
      }
      if (id != null) {
        root = DOMUtils.getElementById(document, id);
        if (root == null) {
          throw new ReferenceException("Reference.11", new java.lang.Object[] {uri});
        }
      }
    }
    XMLUtils.circumventBug2650(document);
    Set<Node> set = new LinkedHashSet<Node>();
    XMLUtils.getSet(root, set, null, comments);
    return new NodeSet(set);
  }
}
