// Stand-in for the third-party XML-signature library: an XPath node-set in document order, as a
// DOM NodeList. Namespace nodes are represented by the xmlns attributes of their elements.
package iaik.ixsil.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeSet implements NodeList {

  private final List<Node> nodes_;

  public NodeSet(Collection<Node> nodes) {
    nodes_ = new ArrayList<Node>(nodes);
  }

  public Node item(int index) {
    return index >= 0 && index < nodes_.size() ? nodes_.get(index) : null;
  }

  public int getLength() {
    return nodes_.size();
  }
}
