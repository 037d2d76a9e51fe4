/*
 * Registers SSL/RSA under the ssl mapping with preferSmartCard true.
 */
package com.solrator.toolkit.security.crypto.signature;

public final class SslRsaSignature extends RsaSignature
{ public SslRsaSignature(){ super(AlgorithmMapping.ssl, "SSL/RSA", true); }} // endclass: SslRsaSignature
