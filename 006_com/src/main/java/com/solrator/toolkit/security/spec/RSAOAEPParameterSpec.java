package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Holds only the P parameter. The hash is always SHA-1 and the mask generation function is always
 * MGF1, both when decoding and when encoding.
 */
public class RSAOAEPParameterSpec implements AlgorithmParameterSpec {

    private byte[] pParameter = null;

    /**
     * Construct a default, empty-parameters OAEP specification.
     */
    public RSAOAEPParameterSpec() {
    }

    /**
     * Decode the specified ASN.1 as a parameter specification.
     */
    public RSAOAEPParameterSpec(ASN1Object spec) throws CodingException {
        decodeSequence(spec);
    }

    /**
     * Copy constructor for an OAEP parameter specification.
     */
    public RSAOAEPParameterSpec(RSAOAEPParameterSpec original) {
        // Goes through the getter, so an unset original gives an empty array rather than null. A
        // set original shares its array with the copy.
        this.pParameter = original.getPParameter();
    }

    /**
     * Construct an OAEP parameter specification from parameter data.
     */
    public RSAOAEPParameterSpec(byte[] pParameter) {
        setPParameter(pParameter);
    }

    /**
     * Get the value of the P parameter.
     * If the parameter has not been set, then an empty byte array is returned.
     * @return the value of the P parameter.
     */
    public byte[] getPParameter() {
        // Null means unset. Each call on an unset spec returns a new empty array.
        if(pParameter == null)
            return new byte[0];
        return pParameter;
    }

    /**
     * Set the value of the P parameter.
     */
    public void setPParameter(byte[] pParameter) {
        this.pParameter = pParameter;
    }

    /**
     * Decode an ASN.1 SEQUENCE object into the OAEP paramters.
     */
    private void decodeSequence(ASN1Object asn1ParamSpec) throws CodingException {

        // Expecting a sequence, so cast first.
        if(!(asn1ParamSpec instanceof SEQUENCE))
            throw new CodingException("Expected a sequence for a parameter spec!");

        SEQUENCE sequence = (SEQUENCE) asn1ParamSpec;
        // Cleared first so that an encoding without a [2] component leaves P unset.
        pParameter = null;

        // The tagged components may come in any order and any may be absent. A component that is
        // not a CON_SPEC fails the cast with ClassCastException rather than CodingException.
        for(int i=0, limit=sequence.countComponents(); i<limit; i++) {
            CON_SPEC con_spec = (CON_SPEC)sequence.getComponentAt(i);
            if(con_spec.getAsnType().getTag() == 0) {
                AlgorithmID algID = new AlgorithmID((SEQUENCE)con_spec.getValue());
                if(!algID.equals(AlgorithmID.sha1))
                    throw new CodingException("We can only handle SHA-1 as a hash algorithm!");
            } else if(con_spec.getAsnType().getTag() == 1) {
                AlgorithmID algID = new AlgorithmID((SEQUENCE)con_spec.getValue());
                if(!algID.equals(AlgorithmID.mgf1))
                    throw new CodingException("We can only handle MGF-1 as a mask generation function!");
            } else if(con_spec.getAsnType().getTag() == 2) {
                AlgorithmID algID = new AlgorithmID((SEQUENCE)con_spec.getValue());
                // Only the object identifier is compared. The two name strings are labels.
                if(!(algID.getAlgorithm().equals(new ObjectID("1.2.840.113549.1.1.9", "pSourceAlg", "pSourceAlg"))))
                    throw new CodingException("Incorrect P source algorithm!");
                ASN1Object pParam = algID.getParameter();
                if(!(pParam instanceof OCTET_STRING))
                    throw new CodingException("P parameter is not an octet string!");
                try {
                    this.pParameter = (byte[])((OCTET_STRING)pParam).getValue();
                } catch(Exception e) {
                    throw new CodingException(e.getMessage());
                }
            } else {
                throw new CodingException("Unexpected type in OAEP parameters.");
            }
        }
    }

    /**
     * Get the encoding of the parameter specification in ASN.1
     * @return the ASN.1 encoded parameters.
     */
    public ASN1Object getEncoded() throws CodingException {

        ASN1Object asn1ParamSpec = new SEQUENCE();

        // Hash function is SHA-1 always.
        asn1ParamSpec.addComponent(
                new CON_SPEC(
                    0,
                    AlgorithmID.sha1.toASN1Object()
                    ));

        // Mask generation function is MGF1 always.
        asn1ParamSpec.addComponent(
                new CON_SPEC(
                    1,
                    AlgorithmID.mgf1.toASN1Object()
                    ));

        // Provide P parameter source algorithm.
        AlgorithmID algID = new AlgorithmID(
                "1.2.840.113549.1.1.9",
                "pSourceAlg",
                "pSourceAlg"
                );
        // Uses the getter, so an unset P is encoded as an empty OCTET STRING.
        algID.setParameter(new OCTET_STRING(getPParameter()));
        asn1ParamSpec.addComponent(
                new CON_SPEC(
                    2,
                    algID.toASN1Object()
                    ));

        return asn1ParamSpec;
    }
}
