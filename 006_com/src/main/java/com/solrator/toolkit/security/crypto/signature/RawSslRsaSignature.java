/*
 * Registers RAWSSL/RSA under the ssl mapping with preferSmartCard false.
 */
package com.solrator.toolkit.security.crypto.signature;

public final class RawSslRsaSignature extends RsaSignature
{ public RawSslRsaSignature(){ super(AlgorithmMapping.ssl, "RAWSSL/RSA", false); }} // endclass: RawSslRsaSignature
