// Stand-in for the third-party XML-signature library: opens a relative or absolute URI, resolved
// against the signature's base URI, through java.net.URL.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.ReferenceException;

import java.io.InputStream;

public class ExternalReferenceResolverImpl implements ExternalReferenceResolverInterface {

  protected URI baseURI_;

  public ExternalReferenceResolverImpl(URI baseURI) {
    baseURI_ = baseURI;
  }

  public InputStream resolve(URI uri) throws ReferenceException {
    try {
      return new java.net.URL(uri.resolve(baseURI_).toString()).openStream();
    } catch (Exception e) {
      throw new ReferenceException("Reference.10", new java.lang.Object[] {uri}, e);
    }
  }
}
