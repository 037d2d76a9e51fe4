/*
 * Configures ECDSASignatureBase with the SHA512 digest algorithm entry and adds nothing else.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class Sha512Digest
extends ECDSASignatureBase
{
Sha512Digest()
{
super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512);
}
}
