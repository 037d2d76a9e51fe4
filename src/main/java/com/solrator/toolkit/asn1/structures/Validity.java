package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * A class to provide convenience methods for handling Validity field in CertTemplate
 * field field of CMP messages.
 *
 * ASN1 definition of a Validity field in a CMP Message is:
 *<pre>
 * Validity ::= SEQUENCE {
 *      notBefore       Time,
 *      notAfter        Time 
 * }
 *
 *</pre> 
 *
 */
public class Validity  implements ASN1Type {

    private iaik.asn1.SEQUENCE encoded;

    private boolean modified;

    private Time notBefore;
    private Time notAfter;

    /**
     * Once a setter has run, modified is never cleared, so every later call rebuilds.
     */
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

    public void setNotBefore(Time nbefore)
    {
        this.modified = true;
        this.notBefore = nbefore;
    }

    public Time getNotBefore()
    {
        return this.notBefore;
    }

    public void setNotAfter(Time nafter)
    {
        this.modified = true;
        this.notAfter = nafter;
    }

    public Time getNotAfter()
    {
        return this.notAfter;
    }

    /**
     * Both bounds are required, with notBefore first as in the definition. Each Time also throws
     * NullPointerException if its own value was never set.
     */
    private void buildSequence() throws CodingException
    {
        if ((notBefore == null) || (notAfter == null))
            throw new NullPointerException();
        encoded = new SEQUENCE();
        encoded.addComponent(this.notBefore.toASN1Object());
        encoded.addComponent(this.notAfter.toASN1Object());
        return;
    }

}
