package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.KeyWrapAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

/**
 *
 *  <p> Default implementation of KeyWrapAlgorithmFactory class. <br>
 *
 * The method <I>createKeyWrapAlgorithm</I> looks up the implementation
 * class configured for the given URI and returns a new instance of it.<br>
 * Additionally, this method set the corresponding <I>key wrap algorithm</I> into
 * <I>KeyWrapAlgorithm</I> object.
 * <br>
 *
 * @see com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithmFactory
 * @see com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithm
 */
public class KeyWrapAlgorithmFactoryDefaultImpl extends
                                          KeyWrapAlgorithmFactory {

  // public operations
  public KeyWrapAlgorithm createKeyWrapAlgorithm(URI uri)
      throws KeyWrapAlgorithmException {
    // A null URI is rejected before the lookup, because its string form is both the property key
    // and the error parameter.
    if (uri == null) {
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01");
    }
    KeyWrapAlgorithm algorithm = null;
    String algorithmName = null;
    try {
      // The implementation class name is configured per URI string; lookup failures are wrapped.
      algorithmName = XMLEInit.getAlgorithmProperty(uri.toString());
    } catch (Exception ex) {
      throw new KeyWrapAlgorithmException(ex);
    }
    // No class is configured for this URI.
    if (algorithmName == null) {
      Object [] params = { uri.toString() };
      throw new KeyWrapAlgorithmException("KeyWrapAlgorithm.13", params);
    }
    try {
      // newInstance needs a no-argument constructor reachable from this package. Loading,
      // instantiating, casting and setURI all fail into one exception naming both the class and
      // the URI.
      Class algorithmClass = IXSILInit.forName(algorithmName);
      algorithm = (KeyWrapAlgorithm) algorithmClass.newInstance();
      algorithm.setURI(uri);
    } catch (Exception ex) {
      Object [] params = { algorithmName, uri.toString() };
      throw new KeyWrapAlgorithmException("KeyWrapAlgorithm.12", params, ex);
    }
    return algorithm;
  }
}
