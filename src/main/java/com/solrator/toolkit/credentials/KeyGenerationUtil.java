package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeyGenerationException;

import java.security.KeyPair;

/**
 * Generates the key pairs a credential writer keeps for a new or updated credential, in place of
 * the software key generation of enrolment and key update.
 */
interface KeyGenerationUtil {

    KeyPair generateKeyPair(KeyGenerationParams params) throws KeyGenerationException;
}
