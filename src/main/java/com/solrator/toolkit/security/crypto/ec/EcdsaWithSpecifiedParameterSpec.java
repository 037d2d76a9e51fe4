/*
 * Holds the single value of the SPECIFIEDwithECDSA parameters, a hash AlgorithmID, and converts it
 * to and from ASN.1. decode replaces it from an ASN1Object, toASN1Object encodes it, and toString
 * shows it.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of the SPECIFIEDwithECDSA signature algorithm (ecdsa-with-Specified): the hash
 * algorithm identifier.
 */
public class EcdsaWithSpecifiedParameterSpec implements AlgorithmParameterSpec, ASN1Type {

    /**
     * Stays null until a constructor or decode sets it; toString tolerates null.
     */
    private AlgorithmID hashAlgorithm;

    /**
     * Creates an empty instance, to be filled by {@link #decode(ASN1Object)}.
     */
    public EcdsaWithSpecifiedParameterSpec() {
    }

    public EcdsaWithSpecifiedParameterSpec(AlgorithmID hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public EcdsaWithSpecifiedParameterSpec(EcdsaWithSpecifiedParameterSpec spec) {
        // Copies the reference, so both specs share one AlgorithmID.
        this.hashAlgorithm = spec.hashAlgorithm;
    }

    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void decode(ASN1Object obj) throws CodingException {
        hashAlgorithm = new AlgorithmID(obj);
    }

    public ASN1Object toASN1Object() {
        // The encoding is the AlgorithmID itself, with no wrapping structure.
        return hashAlgorithm.toASN1Object();
    }

    public String toString() {
        return "Hash Algorithm: " + (hashAlgorithm == null ? null : hashAlgorithm.toMessageString());
    }
}
