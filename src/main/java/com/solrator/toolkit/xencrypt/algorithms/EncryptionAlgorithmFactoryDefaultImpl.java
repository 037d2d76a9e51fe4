package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

/**
 *
 *  <p> Default implementation of EncryptionAlgorithmFactory class. <br>
 *
 * The method <I>createEncryptionAlgorithm</I> looks up the implementation
 * class configured for the given URI and returns a new instance of it.<br>
 * Additionally, this method set the corresponding <I>encryption algorithm</I> into
 * <I>EncryptionAlgorithm</I> object.
 * <br>
 *
 * @see com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory
 * @see com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm
 */
public class EncryptionAlgorithmFactoryDefaultImpl extends
                                          EncryptionAlgorithmFactory {

  // public operations

  public EncryptionAlgorithm createEncryptionAlgorithm(URI uri)
      throws EncryptionAlgorithmException {
    // A null URI is rejected before the lookup, because its string form is both the property key
    // and the error parameter.
    if (uri == null) {
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01");
    }
    EncryptionAlgorithm algorithm = null;
    String algorithmName = null;
    try {
      // The implementation class name is configured per URI string; any failure in the lookup is
      // wrapped as an EncryptionAlgorithmException.
      algorithmName = XMLEInit.getAlgorithmProperty(uri.toString());
    } catch (Exception ex) {
      throw new EncryptionAlgorithmException(ex);
    }
    // No class is configured for this URI.
    if (algorithmName == null) {
      Object [] params = { uri.toString() };
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.17", params);
    }
    try {
      // newInstance needs a no-argument constructor this package can reach. The algorithm classes
      // here have package-private ones. Loading, instantiating, casting and setURI all fail into
      // one exception naming both the class and the URI.
      Class algorithmClass = IXSILInit.forName(algorithmName);
      algorithm = (EncryptionAlgorithm) algorithmClass.newInstance();
      algorithm.setURI(uri);
    } catch (Exception ex) {
      Object [] params = { algorithmName, uri.toString() };
      throw new EncryptionAlgorithmException(
          "EncryptionAlgorithm.16", params, ex);
    }
    return algorithm;
  }
}
