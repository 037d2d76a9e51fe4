/*
 * Static helpers backed by native methods, with no instances. The static block loads the
 * ServerLogin library once per JVM, unless JniInitializer already has, before any native method is
 * reached.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.security.provider.Entrust;

final class NativeUtils {

  static {
    if (!JniInitializer.isServerLoginInitialized()) {
      // load the ServerLogin library
      JniInitializer.initializeServerLogin();
    }
  }

  private NativeUtils() {
    // prevent instantiation
  }

  static byte [] getRandomBytes() {
    Entrust.getDefaultSecureRandomInstance();
    return a();
  }

  static byte [] getRandomBytes(int length) {
    Entrust.getDefaultSecureRandomInstance();
    return a(length);
  }

  static int getNativeStatus() {
    return b();
  }


  private static native byte [] a();


  private static native byte [] a(int length);

  private static native int b();
}
