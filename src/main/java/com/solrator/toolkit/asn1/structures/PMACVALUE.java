package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * A class to provide convenience methods for handling PMACVALUE field in POPOSigningKeyInput
 * object of CMP messages.
 *
 * ASN1 definition of a PMACVALUE field in a CMP Message is:
 *<pre>
 *POPSigningKeyInput ::= SEQUENCE {
 *      publicKeyMAC  PMACValue,
 *      publicKey   SubjectPublicKeyInfo  -- from CertTemplate
 * }
 * PMACVALUE ::= SEQUENCE {
 *      algId   AlgorithmIdentifier,
 *      value   BIT STRING }
 *</pre> 
 *
 */

public class PMACVALUE  implements ASN1Type {

    /**
     * Cached encoding, built on the first toASN1Object call.
     */
    private iaik.asn1.SEQUENCE encoded;

    private boolean modified;

    private AlgorithmIdentifier algId;
    private BIT_STRING value;

    public ASN1Object toASN1Object() throws CodingException

    {
        if ((encoded == null) || (modified))
            buildSequence();
        return encoded;
    }

    public void decode(ASN1Object asn1ob) throws CodingException
    {
        // Decoding is not implemented.
        return;
    }

    public void setAlgId(AlgorithmIdentifier aid)
    {
        this.algId = aid;
        this.modified = true;
    }

    public AlgorithmIdentifier getAlgId()
    {
        return this.algId;
    }

    public void setValue(BIT_STRING bit_string)
    {
        this.value = bit_string;
        this.modified = true;
    }

    public BIT_STRING getValue()
    {
        return this.value;
    }

    /**
     * Both algId and value are required; if either is missing this throws NullPointerException.
     * algId comes before value, as in the PMACVALUE definition.
     */
    private void buildSequence() throws CodingException
    {
        if ((algId == null) || (value == null))
            throw new NullPointerException();
        encoded = new SEQUENCE();
        encoded.addComponent(algId.toASN1Object());
        encoded.addComponent(value);
        return;
    }

}
