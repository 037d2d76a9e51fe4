/*
 * Adapts CAST-5 MAC parameters to the JCA AlgorithmParameters service.
 * engineInit(AlgorithmParameterSpec) accepts a Cast5MacParameterSpec and copies its MAC length and
 * key length INTEGERs into fields. engineGetEncoded then writes those two values as a DER
 * SEQUENCE. The spec-based init has to run before encoding, because the encoder reads only the
 * fields that init sets.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 *
 *    CAST-5MACParameters ::= SEQUENCE {
 *    macLength   INTEGER,
 *    keyLength   INTEGER }
 *
 *
 * Implementation of a AlgorithmParameterSpi for the CAST-5 MAC algorithm
 * parameters.
 *
 */
public class Cast5MacParameters extends AlgorithmParametersSpi {

    Cast5MacParameterSpec parameterSpec;
    private INTEGER macLength;
    private INTEGER keyLength;


    /**
     * Any spec that is not a Cast5MacParameterSpec is rejected, and so is null, because instanceof
     * is false for null.
     */
    public void engineInit(AlgorithmParameterSpec parameterSpec) throws
            InvalidParameterSpecException {
        if (!(parameterSpec instanceof Cast5MacParameterSpec)) {
            throw new InvalidParameterSpecException("Wrong parameter " +
                    "spec!");
        }

        this.parameterSpec = (Cast5MacParameterSpec) parameterSpec;
        this.macLength = this.parameterSpec.getMacLength();
        this.keyLength = this.parameterSpec.getKeyLength();
        // Both lengths are required because engineGetEncoded adds each one as a SEQUENCE
        // component.
        if (macLength == null || keyLength == null) {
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
     * Returns the spec stored by engineInit whatever class is requested, or null if engineInit has
     * not run.
     */
    public AlgorithmParameterSpec engineGetParameterSpec(Class spec) throws
            InvalidParameterSpecException {
        return parameterSpec;
    }


    /**
     * The component order, macLength then keyLength, follows the SEQUENCE definition in the class
     * comment.
     */
    public byte[] engineGetEncoded() throws IOException {
        SEQUENCE params = new SEQUENCE();

        params.addComponent(macLength);
        params.addComponent(keyLength);

        ASN1 asn1 = null;
        try {
            asn1 = new ASN1(params);
        } catch (CodingException e) {
            // Only the message of the CodingException is carried over into the IOException.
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
