/*
 * Holds a proof-of-possession signature, made of an algorithm identifier, the signature bytes and
 * an optional signed input, and converts it to and from its SEQUENCE form. The input is set apart
 * from the constructor through setPOPOSKInput. decode tells whether the input is present by the
 * component count alone: three components mean the implicitly [0]-tagged input comes first.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * POPOSigningKey ::= SEQUENCE { poposkInput [0] POPOSigningKeyInput OPTIONAL,
 * algorithmIdentifier AlgorithmIdentifier, signature BIT STRING } (RFC 4211 4.1; IMPLICIT tags).
 */
public class POPOSigningKey implements ASN1Type {

    private static final int poposkInputTag = 0;

    private POPOSigningKeyInput poposkInput;
    private AlgorithmID algorithmIdentifier;
    private byte[] signature;

    public POPOSigningKey(AlgorithmID algorithmIdentifier, byte[] signature) {
        if (algorithmIdentifier == null || signature == null) {
            throw new IllegalArgumentException("'algorithmIdentifier' and 'signature' cannot be null");
        }
        this.algorithmIdentifier = algorithmIdentifier;
        this.signature = signature;
    }

    public POPOSigningKey(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** The signed input; left out when the certificate template carries subject and public key. */
    public void setPOPOSKInput(POPOSigningKeyInput poposkInput) {
        this.poposkInput = poposkInput;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Reset so that decoding a two-component sequence does not keep an input left over from an
        // earlier decode of this instance.
        poposkInput = null;
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            int count = seq.countComponents();
            // With a count of 3, the input is read at index 0 and i moves to 1, so the algorithm
            // is read at 1 and the signature at 2. With a count of 2, both are read from index 0.
            if (count < 2 || count > 3) {
                throw new CodingException("must have two or three components");
            }
            int i = 0;
            if (count == 3) {
                CON_SPEC tagged = (CON_SPEC) seq.getComponentAt(i++);
                if (tagged.getAsnType().getTag() != poposkInputTag) {
                    throw new CodingException("invalid component tag " + tagged.getAsnType().getTag());
                }
                // An implicit tag replaces the SEQUENCE tag of the content, so the content must be
                // marked as a SEQUENCE before POPOSigningKeyInput parses it.
                tagged.forceImplicitlyTagged(ASN.SEQUENCE);
                poposkInput = new POPOSigningKeyInput((ASN1Object) tagged.getValue());
            }
            algorithmIdentifier = new AlgorithmID(seq.getComponentAt(i++));
            signature = (byte[]) ((BIT_STRING) seq.getComponentAt(i)).getValue();
        } catch (ClassCastException e) {
            throw new CodingException("POPOSigningKey decode error - wrong component type");
        } catch (CodingException e) {
            throw new CodingException("POPOSigningKey decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        if (poposkInput != null) {
            // The true argument makes the tag implicit, matching the forceImplicitlyTagged read in
            // decode.
            seq.addComponent(new CON_SPEC(poposkInputTag, poposkInput.toASN1Object(), true));
        }
        seq.addComponent(algorithmIdentifier.toASN1Object());
        seq.addComponent(new BIT_STRING(signature));
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
