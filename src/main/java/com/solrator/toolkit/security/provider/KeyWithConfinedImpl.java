/*
 * Implemented by keys that can return a ConfinedKeyImpl for themselves.
 */
package com.solrator.toolkit.security.provider;

public interface KeyWithConfinedImpl {

    public ConfinedKeyImpl getConfinedKeyImpl();
}
