package com.solrator.toolkit.security.provider;

/**
 * Implementation bound to a ConfinedKey; the owning key calls wipe when it wipes its own material.
 */
public interface ConfinedKeyImpl extends KeyWithLength {
    // wipes all of the key material held by this key
    public void wipe();
}
