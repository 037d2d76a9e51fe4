// Stand-in for the third-party XML-signature library: where a Signer puts the Signature element:
// the container element an XPath expression selects from the document element, and the index of
// the child node before which it goes.
package iaik.ixsil.core;

import iaik.ixsil.util.Utils;

public class Position {

  protected String containerXPathExpr_;
  protected String containerXPathPrefixes_;
  protected int containerOffset_;

  /**
   * @param containerXPathExpr selects the container, e.g. "/*" for the document element
   * @param containerXPathPrefixes "prefix namespaceURI" pairs used in the expression, or null
   * @param containerOffset index of the child node the signature goes before (the child count
   *        appends it)
   */
  public Position(String containerXPathExpr, String containerXPathPrefixes, int containerOffset) {
    Utils.checkArgForNull(containerXPathExpr, "containerXPathExpr");
    containerXPathExpr_ = containerXPathExpr;
    containerXPathPrefixes_ = containerXPathPrefixes;
    containerOffset_ = containerOffset;
  }
}
