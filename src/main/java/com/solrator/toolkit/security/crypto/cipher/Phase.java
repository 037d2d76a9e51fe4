package com.solrator.toolkit.security.crypto.cipher;

/**
 * The phases of a GCM operation: additional data first, then text, then none until the next init.
 */
enum Phase
{
    None, AdditionalAuthenticatedData, PlaintextOrCipherText
}
