package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.KeyWrapAlgorithmException;

import iaik.ixsil.util.URI;

/** Creates the key wrap algorithm an algorithm URI names. */
public abstract class KeyWrapAlgorithmFactory {

  public static KeyWrapAlgorithmFactory createFactory() {
    return new KeyWrapAlgorithmFactoryDefaultImpl();
  }

  public abstract KeyWrapAlgorithm createKeyWrapAlgorithm(URI uri) throws KeyWrapAlgorithmException;
}
