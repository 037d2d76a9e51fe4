// Stand-in for the third-party XML-signature library: Canonical XML 1.0 (with or without
// comments) of an XPath node-set, handed on to Apache Santuario.
package iaik.ixsil.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CanonicalXMLSerializer implements CanonicalXMLSerializerInterface {

  static {
    Init.init();
  }

  private final NodeList nodeSet_;
  private final boolean omitComments_;

  protected CanonicalXMLSerializer(NodeList nodeSet, boolean omitComments) {
    nodeSet_ = nodeSet;
    omitComments_ = omitComments;
  }

  /** Named by the init property CanonicalXMLSerializer.CanonicalXMLImplementingClass. */
  public static CanonicalXMLSerializerInterface getCanonicalXMLSerializer(NodeList nodeSet,
      boolean omitComments) {
    Utils.checkArgForNull(nodeSet, "nodeSet");
    return new CanonicalXMLSerializer(nodeSet, omitComments);
  }

  public InputStream serialize() throws Exception {
    Set<Node> set = new LinkedHashSet<Node>();
    for (int i = 0; i < nodeSet_.getLength(); i++) {
      set.add(nodeSet_.item(i));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!set.isEmpty()) {
      Canonicalizer.getInstance(omitComments_ ? Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS
          : Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS).canonicalizeXPathNodeSet(set, out);
    }
    return new ByteArrayInputStream(out.toByteArray());
  }
}
