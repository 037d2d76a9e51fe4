package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Supplies a key store's password from outside the key store ini file. A key store ini file
 * stored with one names its class (the 'External' entry), and the class is loaded again by name,
 * through its public no-argument constructor, when the file is read.
 */
public interface ProtectedPassword {

    SecureStringBuffer getPassword();
}
