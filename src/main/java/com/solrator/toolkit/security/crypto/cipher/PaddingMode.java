package com.solrator.toolkit.security.crypto.cipher;

/**
 * The paddings a PKCS#11 token cipher can be set to.
 */
enum PaddingMode
{
    None, PKCS5
}
