// Stand-in for the third-party XML-signature library: a Manifest read for verification.
package iaik.ixsil.core;

import org.w3c.dom.Element;

public interface VerifierManifest {

  String getId();

  /** The references, or null. */
  VerifierReference[] getVerifierReferences();

  Element toElement();
}
