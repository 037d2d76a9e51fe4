// Stand-in for the third-party XML-signature library: resolves same-document references.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.ReferenceException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public interface InternalReferenceResolverInterface {

  /** The node-set a same-document URI ("" or "#...") selects in the document. */
  NodeList resolve(URI uri, Document document) throws ReferenceException;
}
