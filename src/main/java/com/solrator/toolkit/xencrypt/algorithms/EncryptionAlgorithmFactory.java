/*
 * Turns algorithm URIs into encryption algorithms; createFactory hands back a new default
 * implementation on every call, so no factory object is shared between callers.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import iaik.ixsil.util.URI;

/** Creates the encryption algorithm an algorithm URI names. */
public abstract class EncryptionAlgorithmFactory {

  public static EncryptionAlgorithmFactory createFactory() {
    return new EncryptionAlgorithmFactoryDefaultImpl();
  }

  public abstract EncryptionAlgorithm createEncryptionAlgorithm(URI uri) throws EncryptionAlgorithmException;
}
