/*
 * Holds the two parts of a signing-key proof input, the authentication info and the public key, as
 * ready-made ASN.1 objects. The sender and MAC constructors build them from typed values, and
 * decode fills them from a parsed SEQUENCE. toASN1Object then reassembles that SEQUENCE in the
 * same order. The stored objects are emitted unchanged, so a decoded value re-encodes as it was
 * read.
 */
package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.security.PublicKey;

/**
 * POPOSigningKeyInput ::= SEQUENCE { authInfo CHOICE { sender [0] GeneralName, publicKeyMAC PKMACValue },
 * publicKey SubjectPublicKeyInfo } (RFC 4211 4.1; sender is tagged explicitly, GeneralName being a
 * CHOICE). Its DER encoding is what the proof-of-possession signature covers.
 */
public class POPOSigningKeyInput implements ASN1Type {

    private static final int senderTag = 0;

    /** The encoded sender GeneralName or PKMACValue. */
    private ASN1Object authInfo;
    private ASN1Object publicKey;

    public POPOSigningKeyInput(GeneralName sender, PublicKey publicKey) {
        try {
            // A CodingException from encoding the name is rethrown unchecked, so this constructor
            // declares no checked exception.
            init(new CON_SPEC(senderTag, sender.toASN1Object()), publicKey);
        } catch (CodingException e) {
            throw new IllegalArgumentException("'sender' is not valid: " + e.getMessage());
        }
    }

    public POPOSigningKeyInput(PKMACValue publicKeyMAC, PublicKey publicKey) {
        init(publicKeyMAC.toASN1Object(), publicKey);
    }

    public POPOSigningKeyInput(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    private void init(ASN1Object authInfo, PublicKey publicKey) {
        try {
            // The key's encoded form is parsed into an ASN1Object so it can be embedded as a
            // component. authInfo is assigned only after this succeeds.
            this.publicKey = DerCoder.decode(publicKey.getEncoded());
        } catch (CodingException e) {
            throw new IllegalArgumentException("'publicKey' has no valid encoding: " + e.getMessage());
        }
        this.authInfo = authInfo;
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            if (seq.countComponents() != 2) {
                throw new CodingException("must have two components");
            }
            // A context-specific component must carry tag 0 and wrap a GeneralName. Any other
            // component must parse as a PKMACValue.
            ASN1Object auth = seq.getComponentAt(0);
            if (auth instanceof CON_SPEC) {
                if (auth.getAsnType().getTag() != senderTag) {
                    throw new CodingException("invalid component tag " + auth.getAsnType().getTag());
                }
                // The GeneralName and PKMACValue built here only validate the input. They are
                // discarded and the raw component is stored.
                new GeneralName((ASN1Object) auth.getValue());
            } else {
                new PKMACValue(auth);
            }
            authInfo = auth;
            // Only the key's type is checked: it must be a SEQUENCE.
            publicKey = (SEQUENCE) seq.getComponentAt(1);
        } catch (ClassCastException e) {
            // Thrown when obj is not a SEQUENCE, a tagged value is not an ASN1Object, or the key
            // is not a SEQUENCE.
            throw new CodingException("POPOSigningKeyInput decode error - wrong component type");
        } catch (CodingException e) {
            throw new CodingException("POPOSigningKeyInput decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(authInfo);
        seq.addComponent(publicKey);
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
