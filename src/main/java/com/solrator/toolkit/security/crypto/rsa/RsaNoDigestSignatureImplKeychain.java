/*
 * Keychain PKCS#1 v1.5 RSA signer built with a null digest algorithm.
 */
package com.solrator.toolkit.security.crypto.rsa;

final class RsaNoDigestSignatureImplKeychain extends RsaPkcs1v1_5SignatureImplKeychain
{
    
    RsaNoDigestSignatureImplKeychain() { super( null ); }

}
