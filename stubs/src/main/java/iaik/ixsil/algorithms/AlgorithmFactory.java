// Stand-in for the third-party XML-signature library: creates the algorithm an Algorithm URI
// names. The classes are named by the init properties "<kind>.<URI>" (kind: CanonicalizationAlgorithm,
// SignatureAlgorithm, DigestAlgorithm, Transform).
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

public class AlgorithmFactory {

  protected AlgorithmFactory() {
  }

  public static AlgorithmFactory createFactory() {
    return new AlgorithmFactory();
  }

  protected Algorithm create(URI uri, Class type) throws AlgorithmException {
    String className = IXSILInit.getInitProperty(type.getSimpleName() + "." + uri);
    if (className == null) {
      throw new AlgorithmException("Algorithm.21", new java.lang.Object[] {uri});
    }
    try {
      java.lang.Object algorithm = IXSILInit.forName(className).getDeclaredConstructor().newInstance();
      if (!type.isInstance(algorithm)) {
        throw new AlgorithmException("Algorithm.22", new java.lang.Object[] {uri});
      }
      return (Algorithm) algorithm;
    } catch (AlgorithmException e) {
      throw e;
    } catch (Exception e) {
      throw new AlgorithmException("Algorithm.22", new java.lang.Object[] {uri}, e);
    }
  }

  public CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI uri) throws AlgorithmException {
    return (CanonicalizationAlgorithm) create(uri, CanonicalizationAlgorithm.class);
  }

  public SignatureAlgorithm createSignatureAlgorithm(URI uri) throws AlgorithmException {
    return (SignatureAlgorithm) create(uri, SignatureAlgorithm.class);
  }

  public DigestAlgorithm createDigestAlgorithm(URI uri) throws AlgorithmException {
    return (DigestAlgorithm) create(uri, DigestAlgorithm.class);
  }

  public Transform createTransform(URI uri) throws AlgorithmException {
    return (Transform) create(uri, Transform.class);
  }
}
