/*
 * Adapts EcdsaWithSpecifiedParameterSpec to AlgorithmParametersSpi. Init from a spec copies it,
 * and init from bytes DER-decodes them into a fresh spec. Encoding and spec retrieval both work on
 * the stored spec. A format argument is accepted only if it is null or "ASN.1".
 */
package com.solrator.toolkit.security.crypto.ec;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The SPECIFIEDwithECDSA algorithm parameters, in the ASN.1 DER encoding.
 */
public final class EcdsaWithSpecifiedParameters extends AlgorithmParametersSpi {

    /**
     * Null until an engineInit succeeds.
     */
    private EcdsaWithSpecifiedParameterSpec spec;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof EcdsaWithSpecifiedParameterSpec)) {
            throw new InvalidParameterSpecException("Parameter must be an EcdsaWithSpecifiedParameterSpec");
        }
        spec = new EcdsaWithSpecifiedParameterSpec((EcdsaWithSpecifiedParameterSpec) paramSpec);
    }

    protected void engineInit(byte[] params) throws IOException {
        try {
            // Decoding goes into a local instance that is assigned only on success, so a failed
            // decode leaves any earlier spec in place.
            EcdsaWithSpecifiedParameterSpec decoded = new EcdsaWithSpecifiedParameterSpec();
            decoded.decode(DerCoder.decode(params));
            spec = decoded;
        } catch (CodingException e) {
            // The CodingException becomes an IOException, the only checked exception this SPI
            // method may throw.
            throw new IOException("The encoded parameters do not represent DER encoded SPECIFIEDwithECDSA parameters: " + e);
        }
    }

    protected void engineInit(byte[] params, String format) throws IOException {
        // The comparison ignores case, so "asn.1" is accepted as well.
        if (format != null && !"ASN.1".equalsIgnoreCase(format)) {
            throw new IOException("Only the following encoding formats are supported ['ASN.1']");
        }
        engineInit(params);
    }

    protected byte[] engineGetEncoded() throws IOException {
        return DerCoder.encode(spec.toASN1Object());
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        if (format != null && !"ASN.1".equalsIgnoreCase(format)) {
            throw new IOException("Only the following encoding formats are supported ['ASN.1']");
        }
        return engineGetEncoded();
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpecClass)
        throws InvalidParameterSpecException {
        // isAssignableFrom lets callers ask for the spec class or any supertype of it, such as
        // AlgorithmParameterSpec. A null class is rejected.
        if (paramSpecClass == null || !paramSpecClass.isAssignableFrom(EcdsaWithSpecifiedParameterSpec.class)) {
            throw new InvalidParameterSpecException("Cannot convert to class " + paramSpecClass);
        }
        // A new spec is returned on each call, so a caller cannot replace the stored one, although
        // the hash AlgorithmID is shared.
        return paramSpecClass.cast(new EcdsaWithSpecifiedParameterSpec(spec));
    }

    protected String engineToString() {
        // String.valueOf gives "null" before init, instead of throwing.
        return String.valueOf(spec);
    }
}
