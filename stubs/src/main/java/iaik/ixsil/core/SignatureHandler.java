// Stand-in for the third-party XML-signature library: the public base of Signer and Verifier.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

import org.w3c.dom.Document;

public abstract class SignatureHandler extends SignatureHandlerBase {

  protected SignatureHandler(Document signatureDocOM, URI signatureDocBaseURI) {
    super(signatureDocOM, signatureDocBaseURI);
  }

  protected SignatureHandler(InputStream signatureDocStream, URI signatureDocBaseURI,
      String schemaLocation, String noNamespaceSchemaLocation) throws SignatureHandlerException {
    super(signatureDocStream, signatureDocBaseURI, schemaLocation, noNamespaceSchemaLocation);
  }

  protected SignatureHandler(URI signatureDocBaseURI) throws SignatureHandlerException {
    super(signatureDocBaseURI);
  }
}
