// Stand-in for the third-party XML-signature library: Canonical XML 1.0 without comments
// (http://www.w3.org/TR/2001/REC-xml-c14n-20010315) as CanonicalizationMethod.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

public class CanonicalizationAlgorithmImplCanonicalXML extends CanonicalizationAlgorithm {

  protected static final String DEFAULT_ALGORITHM_URI_ =
      "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  public CanonicalizationAlgorithmImplCanonicalXML() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  public InputStream canonicalize() throws AlgorithmException {
    if (input_ == null) {
      throw new AlgorithmException("Algorithm.31");
    }
    TransformImplCanonicalXML c14n = new TransformImplCanonicalXML();
    c14n.setInput(input_, null);
    return (InputStream) c14n.transform();
  }
}
