package com.solrator.toolkit.keystore;

/**
 * Loads the {@link ProtectedPassword} class a key store ini file names.
 */
final class ProtectedPasswordUtil {

    private ProtectedPasswordUtil() {
    }

    /**
     * An instance of the named class, or null if it cannot be loaded or is no ProtectedPassword.
     */
    static ProtectedPassword loadPassword(String className) {
        try {
            Object o = Class.forName(className).getDeclaredConstructor().newInstance();
            return (o instanceof ProtectedPassword) ? (ProtectedPassword) o : null;
        } catch (Exception e) {
            return null;
        }
    }
}
