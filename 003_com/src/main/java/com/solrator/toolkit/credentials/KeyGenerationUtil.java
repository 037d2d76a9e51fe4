package com.solrator.toolkit.credentials;

/**
 * Generates the key pairs a credential writer keeps for a new or updated credential (the key
 * generation of enrolment and key update, which hands on to it, is not in the build yet).
 */
interface KeyGenerationUtil {
}
