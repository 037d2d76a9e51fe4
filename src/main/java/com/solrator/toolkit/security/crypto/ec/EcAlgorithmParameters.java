/*
 * Holds one set of EC domain parameters for the JCA AlgorithmParameters engine and converts it
 * between parameter specs and the DER encoding. Each engineInit variant replaces the single params
 * field. It gets that value from EcParameterFactory for a curve name or encoded bytes, or wraps an
 * explicit ECParameterSpec. The getters only read that field, which is null until the first init
 * succeeds.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.exceptions.UnsupportedECDomainException;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * EC domain parameters (ECParameters of RFC 3279 / SEC 1) in the ASN.1 DER encoding; a named
 * curve is encoded by its OID.
 */
public final class EcAlgorithmParameters extends AlgorithmParametersSpi {

    /**
     * When an init throws, this keeps its earlier value, because the assignment happens only after
     * the factory call returns.
     */
    private EcParameterSpecWithName params;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        try {
            if (paramSpec instanceof ECGenParameterSpec) {
                params = EcParameterFactory.getInstance(((ECGenParameterSpec) paramSpec).getName());
            } else if (paramSpec instanceof ECParameterSpec) {
                params = new EcParameterSpecWithName((ECParameterSpec) paramSpec);
            } else {
                throw new InvalidParameterSpecException("Parameter must be an ECParameterSpec or an ECGenParameterSpec");
            }
        } catch (UnsupportedECDomainException e) {
            // An unsupported domain from either branch is rethrown as the checked exception this
            // method declares, with the original as cause; initCause returns Throwable, hence the
            // cast.
            throw (InvalidParameterSpecException) new InvalidParameterSpecException(e.getMessage()).initCause(e);
        }
    }

    protected void engineInit(byte[] encoded) throws IOException {
        try {
            params = EcParameterFactory.getInstance(encoded);
        } catch (CodingException e) {
            throw new IOException("The encoded parameters do not represent DER encoded EC domain parameters: " + e.getMessage(), e);
        }
    }

    protected void engineInit(byte[] encoded, String format) throws IOException {
        // A null format counts as ASN.1, and the name is compared ignoring case, so "asn.1" is
        // accepted as well.
        if (format != null && !"ASN.1".equalsIgnoreCase(format)) {
            throw new IOException("Only the following encoding formats are supported ['ASN.1']");
        }
        engineInit(encoded);
    }

    protected byte[] engineGetEncoded() throws IOException {
        return EcParameterFactory.getEncoded(params);
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        if (format != null && !"ASN.1".equalsIgnoreCase(format)) {
            throw new IOException("Only the following encoding formats are supported ['ASN.1']");
        }
        return engineGetEncoded();
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
        // The order matters: a broad request such as AlgorithmParameterSpec matches both branches,
        // and this first one wins, so it receives the held object rather than a new
        // ECGenParameterSpec.
        if (paramSpec.isAssignableFrom(EcParameterSpecWithName.class)) {
            return paramSpec.cast(params);
        }
        if (paramSpec.isAssignableFrom(ECGenParameterSpec.class)) {
            // Without a domain name there is no identifier to place in an ECGenParameterSpec,
            // which is built from the ID string of that name.
            if (params.getDomainName() == null) {
                throw new InvalidParameterSpecException("The EC domain parameters are not a named EC domain");
            }
            return paramSpec.cast(new ECGenParameterSpec(params.getDomainName().getID()));
        }
        throw new InvalidParameterSpecException("Cannot convert to class " + paramSpec);
    }

    protected String engineToString() {
        // String.valueOf gives "null" instead of throwing when no init has happened.
        return String.valueOf(params);
    }
}
