/*
 * CBC mode for 16-byte block ciphers, using the generic CBC code unchanged.
 */
package com.solrator.toolkit.security.crypto.cipher;

/**
 * CBC for 16-byte blocks.
 */
final class CbcBlock16Mechanism extends CbcBlockGenericMechanism
{
    CbcBlock16Mechanism(AbstractModeCipher cipher)
    {
        super(cipher);
    }
}
