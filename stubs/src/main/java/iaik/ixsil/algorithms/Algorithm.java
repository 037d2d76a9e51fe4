// Stand-in for the third-party XML-signature library: base of all algorithms; an algorithm is
// named by its URI and written as an element with an Algorithm attribute.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Algorithm {

  protected URI uri_;

  public void setURI(URI uri) {
    uri_ = uri;
  }

  public URI getURI() {
    return uri_;
  }

  /** Reads the parameters from the algorithm's element; algorithms without any ignore it. */
  public void setParameters(Element algorithmElement) throws AlgorithmException {
  }

  /** The element that names this algorithm, created in the given document. */
  public abstract Element toElement(Document signatureDOMDoc) throws AlgorithmException;
}
