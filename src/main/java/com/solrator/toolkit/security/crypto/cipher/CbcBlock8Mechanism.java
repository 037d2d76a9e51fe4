/*
 * CBC mode for 8-byte block ciphers, using the generic CBC code unchanged.
 */
package com.solrator.toolkit.security.crypto.cipher;

/**
 * CBC for 8-byte blocks.
 */
final class CbcBlock8Mechanism extends CbcBlockGenericMechanism
{
    CbcBlock8Mechanism(AbstractModeCipher cipher)
    {
        super(cipher);
    }
}
