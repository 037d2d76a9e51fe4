// Stand-in for the third-party XML-signature library: a URI reference (RFC 2396), handed on to
// java.net.URI.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;

public class URI {

  private final java.net.URI uri_;

  public URI(String uri) throws URIException {
    try {
      uri_ = new java.net.URI(uri);
    } catch (Exception e) {
      throw new URIException("URI.01", new Object[] {uri}, e);
    }
  }

  /** A URI from its components, quoted where needed; inconsistent components are a runtime error. */
  public URI(String scheme, String authority, String path, String query, String fragment) {
    try {
      uri_ = new java.net.URI(scheme, authority, path, query, fragment);
    } catch (Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  private URI(java.net.URI uri) {
    uri_ = uri;
  }

  /** True when the URI has a scheme. */
  public boolean isAbsolute() {
    return uri_.isAbsolute();
  }

  /** The fragment identifier (the part after '#'), or null. */
  public String getReference() {
    return uri_.getFragment();
  }

  /** The URI without its fragment, as a string ("" for a same-document reference). */
  public String getPath() {
    String s = uri_.toString();
    int hash = s.indexOf('#');
    return hash < 0 ? s : s.substring(0, hash);
  }

  /** This URI resolved against the given base URI. */
  public URI resolve(URI base) {
    if (base == null || uri_.isAbsolute()) {
      return this;
    }
    if (base.uri_.isOpaque()) {
      return this;
    }
    return new URI(base.uri_.resolve(uri_));
  }

  public boolean equals(java.lang.Object other) {
    return other instanceof URI && uri_.equals(((URI) other).uri_);
  }

  public int hashCode() {
    return uri_.hashCode();
  }

  public String toString() {
    return uri_.toString();
  }
}
