// Stand-in for the third-party XML-signature library: serializes a node-set as Canonical XML.
package iaik.ixsil.util;

import java.io.InputStream;

public interface CanonicalXMLSerializerInterface {

  /** The canonical form of the node-set, as octets. */
  InputStream serialize() throws Exception;
}
