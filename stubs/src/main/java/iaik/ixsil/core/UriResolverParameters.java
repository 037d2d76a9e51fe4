// Stand-in for the third-party XML-signature library: what references are resolved with (the
// resolvers for same-document and other URIs, and the signature's base URI).
package iaik.ixsil.core;

import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;

public class UriResolverParameters {

  public InternalReferenceResolverInterface internalRefResolver;

  public ExternalReferenceResolverInterface externalRefResolver;

  public URI baseUri;

  public UriResolverParameters() {
  }

  public UriResolverParameters(URI baseUri) {
    this.baseUri = baseUri;
  }
}
