// Stand-in for the third-party XML-signature library: resolves references to other resources.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.ReferenceException;

import java.io.InputStream;

public interface ExternalReferenceResolverInterface {

  /** The octets of the resource the URI names. */
  InputStream resolve(URI uri) throws ReferenceException;
}
