// Stand-in for the third-party XML-signature library: SignatureProperties read for verification.
package iaik.ixsil.core;

import org.w3c.dom.Element;

public interface VerifierSignatureProperties {

  String getId();

  /** The properties, or null. */
  SignatureProperty[] getSignatureProperties();

  Element toElement();
}
