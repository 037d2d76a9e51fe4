package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Resolves same-document references ("#id") to the element with that Id. */
class ReferenceResolver {

  private final Document document;

  ReferenceResolver(Document document) {
    this.document = document;
  }

  /** The element with the URI's Id, or null when there is none. */
  Element resolve(URI uri) throws ReferenceResolverException {
    if (uri.getPath().length() != 0 || uri.getReference() == null) {
      throw new ReferenceResolverException("ReferenceResolver.01", new Object[] {uri.toString()});
    }
    return document.getDocumentElement() == null ? null
        : DOMUtils.getElementById(document, uri.getReference());
  }
}
