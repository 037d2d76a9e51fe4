// Stand-in for the third-party XML-signature library: SignatureProperties built by a Signer.
package iaik.ixsil.core;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public interface SignerSignatureProperties {

  String getId();

  void setId(String id);

  SignatureProperty createSignatureProperty(String id);

  SignatureProperty createSignatureProperty(Element content);

  SignatureProperty createSignatureProperty(DocumentFragment content);

  SignatureProperty addSignatureProperty(SignatureProperty property);

  SignatureProperty removeSignatureProperty(SignatureProperty property);

  SignatureProperty[] getSignatureProperties();

  Element toElement();
}
