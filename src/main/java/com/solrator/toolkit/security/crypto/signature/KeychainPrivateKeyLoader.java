package com.solrator.toolkit.security.crypto.signature;

import java.security.PrivilegedExceptionAction;

/**
 * Privileged action that loads the keychain private key class by name.
 */
final class KeychainPrivateKeyLoader implements PrivilegedExceptionAction<Class<?>> {

  KeychainPrivateKeyLoader() {
  }

  @Override
  public Class<?> run() throws Exception {
    // Loading by name avoids a compile-time dependency. A missing class raises
    // ClassNotFoundException; run through AccessController.doPrivileged, it arrives wrapped in
    // PrivilegedActionException.
    return Class.forName("com.solrator.toolkit.credentials.KeychainPrivateKey");
  }

}
