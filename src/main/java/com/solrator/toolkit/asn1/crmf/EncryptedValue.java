/*
 * Models an encrypted value as a SEQUENCE of up to five optional, implicitly tagged fields, [0] to
 * [4], followed by a mandatory untagged BIT_STRING holding the encrypted bytes. The optional
 * fields are algorithm identifiers, an encrypted symmetric key and a value hint. An instance is
 * built from the encrypted bytes plus setters, or by decode, which treats every component but the
 * last as a tagged optional field and the last as the encrypted value. toASN1Object writes the
 * optional fields that are present in tag order and always ends with the encrypted value. Byte
 * arrays are stored and returned as given, without copying.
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
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

public class EncryptedValue implements ASN1Type {

    /**
     * Context-specific tag numbers of the optional fields, shared by decode's switch and by
     * toASN1Object.
     */
    private final static byte intendedAlgTag = 0;
    private final static byte symmAlgTag     = 1;
    private final static byte encSymmKeyTag  = 2;
    private final static byte keyAlgTag      = 3;
    private final static byte valueHintTag   = 4;

    private AlgorithmID intendedAlg;

    private AlgorithmID symmAlg;

    /**
     * Encoded as a BIT_STRING under tag [2].
     */
    private byte[] encSymmKey;

    private AlgorithmID keyAlg;

    /**
     * Encoded as an OCTET_STRING under tag [4].
     */
    private byte[] valueHint;

    /**
     * The only required field, always the last component of the encoding.
     */
    private byte[] encValue;

    // ===================================================================
    // Constructors.
    // ===================================================================

    public EncryptedValue(byte[] encValue)
    {
        // Rejected because toASN1Object writes encValue unconditionally.
        if (encValue == null)
            throw new IllegalArgumentException(
                "EncryptedValue - 'encValue' cannot be null");

        this.encValue  = encValue;
    }

    public EncryptedValue(ASN1Object object)
        throws CodingException
    {
        decode(object);
    }

    // ===================================================================
    // Setter methods.
    // ===================================================================

    public void setIntendedAlg(AlgorithmID intendedAlg)
    {
        // Like the other optional setters, this accepts null, which drops the field from the next
        // encoding.
        this.intendedAlg = intendedAlg;
    }

    public void setSymmAlg(AlgorithmID symmAlg)
    {
        this.symmAlg = symmAlg;
    }

    public void setEncSymmKey(byte[] encSymmKey)
    {
        this.encSymmKey = encSymmKey;
    }

    public void setKeyAlg(AlgorithmID keyAlg)
    {
        this.keyAlg = keyAlg;
    }

    public void setValueHint(byte[] valueHint)
    {
        this.valueHint = valueHint;
    }

    // ===================================================================
    // Getter methods.
    // ===================================================================

    public AlgorithmID getIntendedAlg()
    {
        return intendedAlg;
    }

    public AlgorithmID getSymmAlg()
    {
        return symmAlg;
    }

    public byte[] getEncSymmKey()
    {
        return encSymmKey;
    }

    public AlgorithmID getKeyAlg()
    {
        return keyAlg;
    }

    public byte[] getValueHint()
    {
        return valueHint;
    }

    public byte[] getEncValue()
    {
        return encValue;
    }

    // ===================================================================
    // Decoding.
    // ===================================================================

    public void decode(ASN1Object object)
        throws CodingException
    {
        // Optional fields are cleared first so that fields missing from the input stay absent.
        // encValue needs no reset, because a successful decode always assigns it.
        intendedAlg = null;
        symmAlg     = null;
        encSymmKey  = null;
        keyAlg      = null;
        valueHint   = null;

        try {
            // Check, that the DER-object is a SEQUENCE.
            // -----------------------------------------
            SEQUENCE sequence;
            try {
                sequence = (SEQUENCE)object;
            } catch (Exception e) {
                throw new CodingException("must ba a SEQUENCE");
            }

            int nrOfComponents = sequence.countComponents();
            if (nrOfComponents < 1)
              throw new CodingException("not enough components");

            // Five optional fields plus encValue allow at most six components, and at least one is
            // needed for encValue.
            if (nrOfComponents > 6)
              throw new CodingException("too many components");

            // decode the optional components
            // ------------------------------
            int position = 0;
            CON_SPEC optional;
            // Stops one short of the end because the final component is encValue. With 3
            // components, positions 0 and 1 are tagged fields and position 2 is encValue; with 1
            // component the loop does not run.
            for (position=0; position<nrOfComponents-1; position++) {
                try {
                    optional = (CON_SPEC)sequence.getComponentAt(position);
                } catch (Exception e) {
                    throw new CodingException("optional components must be " +
                                              "CON_SPECs");
                }

                switch (optional.getAsnType().getTag()) {

                    case intendedAlgTag:
                        try {
                            // Implicit tag: the CON_SPEC must be told that its content is a
                            // SEQUENCE before it can be read as an AlgorithmID.
                            optional.forceImplicitlyTagged(ASN.SEQUENCE);
                            setIntendedAlg(new AlgorithmID(
                                               (ASN1Object)optional.getValue()));
                        } catch (Exception e) {
                            throw new CodingException(
                                "'intendedAlg': " + e.getMessage());
                        }
                        break;

                    case symmAlgTag:
                        try {
                            optional.forceImplicitlyTagged(ASN.SEQUENCE);
                            setSymmAlg(new AlgorithmID(
                                           (ASN1Object)optional.getValue()));
                        } catch (Exception e) {
                            throw new CodingException(
                                "'symmAlg': " + e.getMessage());
                        }
                        break;

                    case encSymmKeyTag:
                        try {
                            // getValue on the BIT_STRING yields its bytes, which are stored as the
                            // encrypted symmetric key.
                            optional.forceImplicitlyTagged(ASN.BIT_STRING);
                            setEncSymmKey((byte[])((BIT_STRING)optional.
                                                                getValue()).getValue());
                        } catch (Exception e) {
                            throw new CodingException(
                                "'encSymKey' must be an BIT_STRING ");
                        }
                        break;

                    case keyAlgTag:
                        try {
                            optional.forceImplicitlyTagged(ASN.SEQUENCE);
                            setKeyAlg(new AlgorithmID(
                                          (ASN1Object)optional.getValue()));
                        } catch (Exception e) {
                            throw new CodingException(
                                "'keyAlg': " + e.getMessage());
                        }
                        break;

                    case valueHintTag:
                        try {
                            optional.forceImplicitlyTagged(ASN.OCTET_STRING);
                            setValueHint((byte[])((OCTET_STRING)optional.
                                                                getValue()).getValue());
                        } catch (Exception e) {
                            throw new CodingException(
                                "'valueHint' must be an OCTET_STRING ");
                        }
                        break;

                    // A tag above 4 is not a field of this structure and aborts the decode.
                    default:
                        throw new CodingException(
                            "invalid component tag '" + optional.getAsnType().
                                                            getTag() + "'");
                }
            }

            // decode the 'encValue'
            // ---------------------
            try {
                // After the loop, position points at the last component, which must be an untagged
                // BIT_STRING.
                encValue =
                    (byte[])((BIT_STRING)sequence.getComponentAt(position++)).getValue();
            } catch (Exception e) {
                throw new CodingException("'encValue' must be an BIT_STRING ");
            }

        } catch (CodingException e) {
            // Every failure arrives here as a CodingException from an inner catch and gets the
            // EncryptedValue prefix, giving messages such as "EncryptedValue decode failed -
            // 'valueHint' must be an OCTET_STRING".
            throw new CodingException("EncryptedValue decode failed - "  +
                                      e.getMessage());
        }
    }

    // ===================================================================
    // Encoding.
    // ===================================================================

    public ASN1Object toASN1Object()
    {
        SEQUENCE sequence = new SEQUENCE();

        // Optional fields appear in ascending tag order, and only when non-null; true requests
        // implicit tagging to match decode.
        if (intendedAlg != null)
            sequence.addComponent(new CON_SPEC(
                    intendedAlgTag, intendedAlg.toASN1Object(), true));

        if (symmAlg != null)
            sequence.addComponent(new CON_SPEC(
                symmAlgTag, symmAlg.toASN1Object(), true));

        if (encSymmKey != null)
            sequence.addComponent(new CON_SPEC(
                encSymmKeyTag, new BIT_STRING(encSymmKey), true));

        if (keyAlg != null)
            sequence.addComponent(new CON_SPEC(
                keyAlgTag, keyAlg.toASN1Object(), true));

        if (valueHint != null)
            sequence.addComponent(new CON_SPEC(
                valueHintTag, new OCTET_STRING(valueHint), true));

        // Always last and untagged, which is how decode tells it apart from the optional fields.
        sequence.addComponent(new BIT_STRING(encValue));

        return sequence;
    }

    // ===================================================================
    // Miscelleneous.
    // ===================================================================

    public String toString()
    {
        return ASN1.print(toASN1Object());
    }

}
