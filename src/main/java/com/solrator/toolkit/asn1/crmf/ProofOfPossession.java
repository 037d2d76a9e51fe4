/*
 * Holds one of the four proof-of-possession choices as a tag number plus its value. The
 * constructor checks that the value's kind matches the tag, and decode sets both from a
 * context-specific tagged object. toASN1Object rebuilds that tagged object. Tags 0 and 1 use
 * implicit tagging; tags 2 and 3 keep their content as an unparsed ASN1Object.
 */
package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;

/**
 * ProofOfPossession ::= CHOICE { raVerified [0] NULL, signature [1] POPOSigningKey,
 * keyEncipherment [2] POPOPrivKey, keyAgreement [3] POPOPrivKey } (RFC 4211 4; IMPLICIT tags,
 * POPOPrivKey being a CHOICE is tagged explicitly). The value is null for raVerified, a
 * POPOSigningKey for signature, and the POPOPrivKey as an ASN1Object otherwise.
 */
public class ProofOfPossession implements ASN1Type {

    private static final int raVerified = 0;
    private static final int signature = 1;

    /**
     * Always 0 to 3 once construction or decode succeeds.
     */
    private int type;
    private Object value;

    public ProofOfPossession(int type, Object value) {
        // For example, type 1 with a POPOSigningKey passes, type 2 with a String fails, and type 4
        // fails for any value.
        boolean ok = type == raVerified ? value == null
                   : type == signature ? value instanceof POPOSigningKey
                   : (type == 2 || type == 3) && value instanceof ASN1Object;
        if (!ok) {
            throw new IllegalArgumentException("ProofOfPossession - invalid type " + type + " or value");
        }
        this.type = type;
        this.value = value;
    }

    public ProofOfPossession(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            CON_SPEC tagged = (CON_SPEC) obj;
            type = tagged.getAsnType().getTag();
            switch (type) {
                case raVerified:
                    // The implicit tag hides the inner type, so the content is forced to read as
                    // NULL here, and as SEQUENCE for tag 1.
                    tagged.forceImplicitlyTagged(ASN.NULL);
                    value = null;
                    break;
                case signature:
                    tagged.forceImplicitlyTagged(ASN.SEQUENCE);
                    value = new POPOSigningKey((ASN1Object) tagged.getValue());
                    break;
                case 2:
                case 3:
                    // Tags 2 and 3 are explicit, so the inner object is kept as it is without
                    // further parsing.
                    value = tagged.getValue();
                    break;
                default:
                    throw new CodingException("invalid tag " + type);
            }
        } catch (ClassCastException e) {
            throw new CodingException("ProofOfPossession decode error - must be a context-specific tagged value");
        } catch (CodingException e) {
            throw new CodingException("ProofOfPossession decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        switch (type) {
            case raVerified:
                // The true flag gives implicit tagging, matching decode. The default branch uses
                // explicit tagging for tags 2 and 3.
                return new CON_SPEC(type, new NULL(), true);
            case signature:
                return new CON_SPEC(type, ((POPOSigningKey) value).toASN1Object(), true);
            default:
                return new CON_SPEC(type, (ASN1Object) value);
        }
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
