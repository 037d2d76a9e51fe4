/*
 * Software ECDSA variant that passes null digest algorithm info to its shared base class.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaSoftNoDigest
    extends EcdsaSoftSignature
{
    EcdsaSoftNoDigest() {
        super(null);
    }
    
}
