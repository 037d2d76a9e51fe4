// Stand-in for the third-party XML-signature library: the SHA-1 DigestMethod
// (http://www.w3.org/2000/09/xmldsig#sha1), handed on to the JDK.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.security.MessageDigest;

public class DigestAlgorithmImplSHA1 extends DigestAlgorithm {

  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#sha1";

  public DigestAlgorithmImplSHA1() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  public byte[] digest() throws AlgorithmException {
    if (input_ == null) {
      throw new AlgorithmException("Algorithm.01");
    }
    try {
      return MessageDigest.getInstance("SHA-1").digest(Utils.readFromInputStream(input_));
    } catch (Exception e) {
      throw new AlgorithmException("Algorithm.02", e);
    }
  }
}
