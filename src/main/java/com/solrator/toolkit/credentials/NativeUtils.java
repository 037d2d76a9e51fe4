package com.solrator.toolkit.credentials;

import com.solrator.toolkit.JniInitializer;

/**
 * Native helper calls; the server login library is initialized when the class is loaded.
 */
final class NativeUtils {
    private native static int b();
    private native static byte[] a(final int count);
    private native static byte[] a();

    /**
     * Package-level wrappers, so callers never use the native names b and a directly.
     */
    static int getCount() {
        return b();
    }
    static byte[] getBytes(final int count) {
        return a(count);
    }
    static byte[] getDefaultBytes() {
        return a();
    }

    private NativeUtils() {
    }

    static {
        // Runs once when the class loads, before any native call can be made.
        if (!JniInitializer.isServerLoginInitialized()) {
            JniInitializer.initializeServerLogin();
        }
    }

}
