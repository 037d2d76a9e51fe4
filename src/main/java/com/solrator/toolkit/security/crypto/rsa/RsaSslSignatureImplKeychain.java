/*
 * Keychain RSA signer configured with the SSL3_SHAMD5 digest setting, which is passed unchanged to
 * the PKCS#1 v1.5 base.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSslSignatureImplKeychain extends RsaPkcs1v1_5SignatureImplKeychain
{
    
    RsaSslSignatureImplKeychain() { super( DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5 ); }

}
