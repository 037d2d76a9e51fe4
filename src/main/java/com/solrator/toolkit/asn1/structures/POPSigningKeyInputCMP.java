package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * A class to provide convenience methods for handling POPSigningKeyInput field in CertReqMsg
 * field of CMP messages. 
 *
 * ASN1 definition of a POPSigningKeyInput in CMP Message is:
 *<pre>
 *POPSigningKeyInput ::= SEQUENCE {
 *      publicKeyMAC  PMACValue,
 *      publicKey   SubjectPublicKeyInfo  -- from CertTemplate
 * }
 * PMACValue ::= SEQUENCE {
 *      algId   AlgorithmIdentifier,
 *      value   BIT STRING }
 *</pre>
 *
 */

public class POPSigningKeyInputCMP  {

    private iaik.asn1.SEQUENCE encoded;

    private boolean modified;

    private PMACVALUE publicKeyMAC;
    private SubjectPublicKeyInfo publicKey;

    /**
     * Once a setter has run, modified is never cleared, so every later call builds a new SEQUENCE.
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

    public void setPublicKeyMAC(PMACVALUE pkmac)
    {
        this.modified = true;
        this.publicKeyMAC = pkmac;
    }

    public PMACVALUE getPublicKeyMAC()
    {
        return this.publicKeyMAC;
    }

    public void setPublicKey(SubjectPublicKeyInfo pk)
    {
        this.modified = true;
        this.publicKey = pk;
    }

    public SubjectPublicKeyInfo getPublicKey()
    {
        return this.publicKey;
    }

    /**
     * Both parts are required, or this throws NullPointerException. The MAC precedes the public
     * key, as in POPSigningKeyInput. Each part encodes itself, so its own missing fields also
     * raise exceptions here.
     */
    private void buildSequence() throws CodingException
    {
        if ((this.publicKeyMAC == null) || (this.publicKey == null))
            throw new NullPointerException();
        encoded = new SEQUENCE();
        encoded.addComponent(this.publicKeyMAC.toASN1Object());
        encoded.addComponent(this.publicKey.toASN1Object());
        return;
    }
}
