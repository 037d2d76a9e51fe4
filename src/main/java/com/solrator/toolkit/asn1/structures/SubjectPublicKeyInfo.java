/*
 * Encodes an algorithm identifier and a BIT STRING public key as a two-element SEQUENCE, cached in
 * encoded; decode and the setters set modified so the next toASN1Object rebuilds it.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class SubjectPublicKeyInfo  implements ASN1Type {


    private iaik.asn1.SEQUENCE encoded;

    private boolean modified;

    // algorithm
    private iaik.asn1.structures.AlgorithmID algorithm;

    // subjectPublicKey
    private BIT_STRING subjectPublicKey;

    public ASN1Object toASN1Object() throws CodingException

    {
        // modified is never cleared, so after any change every call builds a new SEQUENCE.
        if ((encoded == null ) || (modified))
            buildSequence();

        return encoded;
    }

    public void decode(ASN1Object asn1ob) throws CodingException
    {
        // Component 0 becomes the algorithm and component 1 must be a BIT_STRING; further
        // components are ignored.
        algorithm = new iaik.asn1.structures.AlgorithmID(asn1ob.getComponentAt(0));
        subjectPublicKey = (BIT_STRING) asn1ob.getComponentAt(1);
        modified = true;

    }

    public void setAlgorithm(iaik.asn1.structures.AlgorithmID aid)
    {
        this.algorithm = aid;
        this.modified = true;
    }

    public iaik.asn1.structures.AlgorithmID getAlgorithm()
    {
        return this.algorithm;
    }

    public void setSubjectPublicKey(BIT_STRING bs)
    {
        this.subjectPublicKey = bs;
        this.modified = true;
    }

    public BIT_STRING getSubjectPublicKey()
    {
        return this.subjectPublicKey;
    }

    private void buildSequence() throws CodingException
    {
        // A missing field throws before encoded is replaced, so any earlier cached SEQUENCE stays.
        if ((algorithm == null) || (subjectPublicKey == null))
            throw new NullPointerException();

        encoded = new SEQUENCE();
        encoded.addComponent(algorithm.toASN1Object());
        encoded.addComponent(subjectPublicKey);
        return;
    }

}
