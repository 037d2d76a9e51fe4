/*
 * Hook for confined key implementations; ConfinedKey.wipeKey calls wipe to clear them.
 */
package com.solrator.toolkit.security.provider;

public interface ConfinedKeyImpl {
    public void wipe();
}
