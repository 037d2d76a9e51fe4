package com.solrator.toolkit.security.crypto.cipher;

/**
 * The block modes a PKCS#11 token cipher can be set to.
 */
enum BlockMode
{
    ECB, CBC
}
