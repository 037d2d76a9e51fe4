/*
 * ECDSA signature on a PKCS#11 token, passing null digest algorithm info to its base.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaHardwareNoDigest
    extends EcdsaHardwareSignature
{
    EcdsaHardwareNoDigest() {
        super(null);
    }
    
}
