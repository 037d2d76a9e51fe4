/*
 * Adapts password-based MAC parameters to the JCA AlgorithmParameters service.
 * engineInit(AlgorithmParameterSpec) accepts only a PasswordBasedMacParameterSpec and copies its
 * salt, one-way-function identifier, iteration count and MAC identifier into fields.
 * engineGetEncoded writes those four values as a DER SEQUENCE in that order. The two
 * AlgorithmIdentifier fields are converted through their toASN1Object, which emits a NULL
 * parameter when none is set, unless setNoParameters(true) was called. Encoding depends on the
 * spec-based init having run first.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 *
 *   PBEParameter::= SEQUENCE {
 *   salt          OCTET STRING,
 *   owf           AlgorithmIdentifier,
 *   iterationCount INTEGER,
 *   mac           AlgorithmIdentifier
 *   }
 *
 * Implementation of a AlgorithmParameterSpi for the password based MAC
 * algorithm parameters.
 *
 */
public class PasswordBasedMacParameters extends AlgorithmParametersSpi {

    PasswordBasedMacParameterSpec parameterSpec;
    private OCTET_STRING salt;
    private AlgorithmIdentifier owf;
    private INTEGER iterationCount;
    private AlgorithmIdentifier mac;

    public void engineInit(AlgorithmParameterSpec parameterSpec) throws
            InvalidParameterSpecException {
        // Both null and any other spec type fail this check.
        if (!(parameterSpec instanceof PasswordBasedMacParameterSpec)) {
            throw new InvalidParameterSpecException("Wrong parameter " +
                    "spec!");
        }

        this.parameterSpec = (PasswordBasedMacParameterSpec) parameterSpec;
        this.salt = this.parameterSpec.getSalt();
        this.owf = this.parameterSpec.getOwf();
        this.iterationCount = this.parameterSpec.getIterationCount();
        this.mac = this.parameterSpec.getMac();
        // All four values are required, because engineGetEncoded dereferences owf and mac and adds
        // every value as a component.
        if ((salt == null) || (owf == null) || (iterationCount == null) ||
                (mac == null)) {
            throw new InvalidParameterSpecException("Not all of the parameters are set!");
        }
    }


    public void engineInit(byte[] encodedParameters) throws IOException {
        // is this needed?
    }


    public void engineInit(byte[] encodedParameters, String format)
            throws IOException {
        // is this needed?
    }


    /**
     * Returns the spec saved by engineInit regardless of the requested class, or null if
     * engineInit has not run.
     */
    public AlgorithmParameterSpec engineGetParameterSpec(Class spec) throws
            InvalidParameterSpecException {
        return parameterSpec;
    }


    public byte[] engineGetEncoded() throws IOException {
        SEQUENCE params = new SEQUENCE();

        // The order salt, owf, iterationCount, mac matches the PBEParameter definition above, and
        // a positional decoder relies on it.
        params.addComponent(salt);
        // When an AlgorithmIdentifier has no parameter, its toASN1Object sets a NULL parameter on
        // it, so encoding can change the stored owf and mac.
        params.addComponent(owf.toASN1Object());
        params.addComponent(iterationCount);
        params.addComponent(mac.toASN1Object());

        ASN1 asn1 = null;
        try {
            asn1 = new ASN1(params);
        } catch (CodingException e) {
            // The CodingException is rewrapped as an IOException that keeps only its message.
            throw new IOException(e.getMessage());
        }
        return asn1.toByteArray();
    }


    public byte[] engineGetEncoded(String format) throws IOException {
        byte[] encoded = new byte[0];
        return encoded;
    }


    public String engineToString() {
        String desc = "";
        return desc;
    }

}
