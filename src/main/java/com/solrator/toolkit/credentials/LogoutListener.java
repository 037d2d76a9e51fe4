package com.solrator.toolkit.credentials;

/**
 * Told when the user it was added to logs out, so it can release what it holds for that user.
 */
public interface LogoutListener {

    void logout();
}
