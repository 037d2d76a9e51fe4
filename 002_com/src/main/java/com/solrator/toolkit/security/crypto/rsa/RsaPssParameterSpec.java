/*
 * Holds the RSASSA-PSS parameters (hash, mask generation function, salt length and trailer field)
 * and converts them to and from an ASN.1 SEQUENCE of context-specific tagged fields. A field left
 * null counts as absent: toASN1Object omits it, while the getters substitute defaults of SHA-1
 * with NULL parameters, MGF1 over SHA-1, salt 20 and trailer 1. The hash and mask generator are
 * always set through private setters that validate them. decode clears all four fields before
 * refilling them from the encoding.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

public class RsaPssParameterSpec implements AlgorithmParameterSpec, ASN1Type {

    /**
     * Shared SHA-1 identifier with NULL parameters, used only as the MGF1 parameters of the
     * default mask generator returned by getMaskGenAlgorithm.
     */
    private static final AlgorithmID DEFAULT_HASH;


    private AlgorithmID hashAlgorithm;

    private AlgorithmID maskGenAlgorithm;

    /**
     * Boxed so that null can mean not set; both this and trailerField are then left out of the
     * encoding.
     */
    private Integer saltLength;

    private Integer trailerField;

    static {
        DEFAULT_HASH = new AlgorithmID(ObjectID.Algorithms.id_sha1);

        DEFAULT_HASH.setParameters(new NULL());
    }


    /**
     * Leaves every field null, so all getters return defaults and toASN1Object yields an empty
     * SEQUENCE.
     */
    public RsaPssParameterSpec() {
    }


    public RsaPssParameterSpec(AlgorithmID hashAlgorithm) {

        // A null hash gives the same all-default object as the no-argument constructor.
        if (hashAlgorithm == null) {
            return;
        }
        setHashAlgorithm(hashAlgorithm);

        // The mask generator is MGF1 over the same hash, its parameters being the hash
        // identifier's ASN.1 form.
        AlgorithmID maskGenAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_mgf1);

        maskGenAlgorithm.setParameters(hashAlgorithm.toASN1Object());

        setMaskGenAlgorithm(maskGenAlgorithm);

        // Passing null derives the salt length from the hash's digest length, e.g. a 32-byte
        // digest gives a salt length of 32.
        setSaltLength((Integer) null);
    }


    /**
     * Order matters: the hash is set before the salt length, so a null saltLength takes the digest
     * length of the given hash; with no hash it stays null and getSaltLength falls back to 20.
     */
    public RsaPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, Integer saltLength, Integer trailerField) {
        setHashAlgorithm(hashAlgorithm);
        setMaskGenAlgorithm(maskGenAlgorithm);
        setSaltLength(saltLength);
        setTrailerField(trailerField);
    }


    public RsaPssParameterSpec(ASN1Object encoding) throws CodingException {
        decode(encoding);
    }

    /**
     * Builds new AlgorithmID objects from the source's identifiers, so the two specs hold distinct
     * identifier instances; the Integer fields are immutable and can be shared.
     */
    RsaPssParameterSpec(RsaPssParameterSpec pssSpec) {
        if (pssSpec == null) {
            throw new IllegalArgumentException("The RSA-PSS algorithm parameters being copied cannot be null");
        }

        if (pssSpec.hashAlgorithm != null) {
            hashAlgorithm = new AlgorithmID(pssSpec.hashAlgorithm);
        }
        if (pssSpec.maskGenAlgorithm != null) {
            maskGenAlgorithm = new AlgorithmID(pssSpec.maskGenAlgorithm);
        }
        saltLength = pssSpec.saltLength;

        trailerField = pssSpec.trailerField;
    }


    public AlgorithmID getHashAlgorithm() {

        if (hashAlgorithm != null) {
            return hashAlgorithm;
        } else {
            // When set, the stored object itself is returned; otherwise a fresh SHA-1 identifier
            // is built on each call, so changing a returned default cannot alter later ones.
            AlgorithmID defaultHashAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_sha1);

            defaultHashAlgorithm.setParameters(new NULL());

            return defaultHashAlgorithm;
        }
    }


    public AlgorithmID getMaskGenAlgorithm() {

        if (maskGenAlgorithm != null) {
            return maskGenAlgorithm;
        } else {
            AlgorithmID defaultMaskGenAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_mgf1);

            defaultMaskGenAlgorithm.setParameters(DEFAULT_HASH.toASN1Object());

            return defaultMaskGenAlgorithm;
        }
    }


    public int getSaltLength() {

        if (saltLength != null) {
            return saltLength;
        } else {
            // Matches the 20-byte SHA-1 digest length of the default hash.
            return 20;
        }
    }


    public int getTrailerField() {

        if (trailerField != null) {
            return trailerField.intValue();
        } else {
            return 1;
        }
    }


    /**
     * Each present field becomes a CON_SPEC tagged 0 to 3 in that order; e.g. with only a salt
     * length of 32 set, the result is a SEQUENCE holding a single [2] INTEGER 32.
     */
    public ASN1Object toASN1Object() {

        SEQUENCE encoding = new SEQUENCE();

        if (hashAlgorithm != null) {
            encoding.addComponent(new CON_SPEC(0, hashAlgorithm.toASN1Object()));
        }

        if (maskGenAlgorithm != null) {
            encoding.addComponent(new CON_SPEC(1, maskGenAlgorithm.toASN1Object()));
        }

        if (saltLength != null) {
            encoding.addComponent(new CON_SPEC(2, new INTEGER(saltLength.intValue())));
        }

        if (trailerField != null) {
            encoding.addComponent(new CON_SPEC(3, new INTEGER(trailerField.intValue())));
        }
        return encoding;
    }


    public void decode(ASN1Object encoding) throws CodingException {
        if (encoding == null) {
            throw new IllegalArgumentException("'obj' cannot be null");
        }

        // Clearing first keeps values from an earlier state out of this decode and makes the
        // duplicate checks below see only this encoding's components.
        hashAlgorithm = null;
        maskGenAlgorithm = null;
        saltLength = null;
        trailerField = null;

        try {
            SEQUENCE sequenceObj;

            try {
                sequenceObj = (SEQUENCE) encoding;
            } catch (Exception e) {
                throw new CodingException("RSASS-PSS-params must be a SEQUENCE");
            }

            int componentCount = sequenceObj.countComponents();

            // At most one component per tag 0 to 3 is allowed; tags may come in any order, and a
            // repeated tag is rejected by the checks in the switch.
            if (componentCount > 4) {
                throw new CodingException("too many components");
            }
            for (int componentNumber = 0; componentNumber < componentCount; componentNumber++) {

                CON_SPEC conSpec;

                try {
                    conSpec = (CON_SPEC) sequenceObj.getComponentAt(componentNumber);
                } catch (Exception e) {
                    throw new CodingException("components must be CON_SPECs");
                }

                int componentTag = conSpec.getAsnType().getTag();

                switch (componentTag) {
                    case 0:
                        if (hashAlgorithm != null) {
                            throw new CodingException("structure contains multiple 'hashAlgorithm' components");
                        }
                        try {
                            // Setter validation failures arrive as IllegalArgumentException and
                            // are turned into CodingException here.
                            setHashAlgorithm(new AlgorithmID((ASN1Object) conSpec.getValue()));
                        } catch (Exception e) {
                            throw new CodingException("'hashAlgorithm': " + e.getMessage());
                        }
                        break;
                    case 1:
                        if (maskGenAlgorithm != null) {
                            throw new CodingException("structure contains multiple 'maskGenAlgorithm' components");
                        }
                        try {
                            setMaskGenAlgorithm(new AlgorithmID((ASN1Object) conSpec.getValue()));
                        } catch (Exception e) {
                            throw new CodingException("'maskGenAlgorithm': " + e.getMessage());
                        }
                        break;
                    case 2:
                        if (saltLength != null) {
                            throw new CodingException("structure contains multiple 'saltLength' components");
                        }

                        INTEGER integerObj = null;

                        BigInteger saltLength;

                        try {
                            integerObj = (INTEGER) conSpec.getValue();
                            saltLength = (BigInteger) integerObj.getValue();
                        } catch (Exception e) {
                            throw new CodingException("'saltLength' must be an INTEGER");
                        }
                        try {
                            // A decoded salt length is never null, so it is stored as given rather
                            // than derived from the hash.
                            setSaltLength(new Integer(saltLength.intValue()));
                        } catch (Exception e) {
                            throw new CodingException("'saltLength': " + e.getMessage());
                        }

                        break;
                    case 3:
                        if (trailerField != null) {
                            throw new CodingException("structure contains multiple 'trailerField' components");
                        }

                        integerObj = null;

                        BigInteger trailerField;

                        try {
                            integerObj = (INTEGER) conSpec.getValue();
                            trailerField = (BigInteger) integerObj.getValue();
                        } catch (Exception e) {
                            throw new CodingException("'trailerField' must be an INTEGER");
                        }
                        try {
                            setTrailerField(new Integer(trailerField.intValue()));
                        } catch (Exception e) {
                            throw new CodingException("'trailerField': " + e.getMessage());
                        }

                        break;
                    default:
                        throw new CodingException("invalid component tag '" + componentTag + "'");
                }
            }
        } catch (Exception e) {
            // Every error, including the CodingExceptions thrown above, is rewrapped here, so a
            // message reads like "RSASS-PSS-params decode error - too many components".
            throw new CodingException("RSASS-PSS-params decode error - " + e.getMessage());
        }
    }


    @Override
    public String toString() {
        // Prints only explicitly set fields, since toASN1Object leaves defaults out.
        return ASN1.print(toASN1Object());
    }


    private void setHashAlgorithm(AlgorithmID hashAlgorithm) {
        try {
            // The checker's IllegalArgumentException is rethrown with a prefix; the field is
            // assigned only after the check passes, so a rejected hash leaves the previous value
            // in place.
            DigestAlgorithmChecker.check(hashAlgorithm);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid hash algorithm: " + e.getMessage());
        }
        this.hashAlgorithm = hashAlgorithm;
    }


    private void setMaskGenAlgorithm(AlgorithmID maskGenAlgorithm) {
        try {
            checkMaskGenAlgorithm(maskGenAlgorithm);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid mask generation algorithm: " + e.getMessage());
        }
        this.maskGenAlgorithm = maskGenAlgorithm;
    }


    private void setSaltLength(Integer saltLength) {

        // A null salt with a known hash becomes that hash's digest length, while null with no hash
        // stays null; an unsupported digest here ends as IllegalArgumentException.
        if ((saltLength == null) && (hashAlgorithm != null)) {
            try {
                this.saltLength = new Integer(AlgorithmID.MessageDigestAlgs.getDigestLength(hashAlgorithm));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalArgumentException("Unsupported hash algorithm; the algorithm parameters reference a digest algorithm for which an implementation does "
                        + "not exist (" + hashAlgorithm.toMessageString() + "): " + e.toString());
            }
        } else {
            this.saltLength = saltLength;
        }
    }


    private void setTrailerField(Integer trailerField) {
        // No range check: any trailer value, including null, is stored.
        this.trailerField = trailerField;
    }


    private void checkMaskGenAlgorithm(AlgorithmID maskGenAlgorithm) throws IllegalArgumentException {
        // A null generator passes, as do identifiers other than MGF1, whose parameters are not
        // inspected.
        if (maskGenAlgorithm == null) {
            return;
        }

        ObjectID maskGenOID = maskGenAlgorithm.getAlgorithm();

        ASN1Object parameters = maskGenAlgorithm.getParameters();

        try {
            if (!ObjectID.Algorithms.id_mgf1.equals(maskGenOID)) {
                return;
            }

            try {
                try {
                    // MGF1 parameters must themselves parse as an AlgorithmID naming a digest the
                    // checker accepts.
                    DigestAlgorithmChecker.check(new AlgorithmID(parameters));
                } catch (CodingException e) {
                    throw new IllegalArgumentException("Algorithm parameters must be an ALGORITHM-IDENTIFIER: " + e.toString());
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Algorithm parameters must be an ALGORITHM-IDENTIFIER in set OAEP-PSSDigestAlgorithms: "
                            + e.toString());
                }
            } catch (IllegalArgumentException e) {
                // The failure is wrapped here and again below, so the final message carries three
                // prefixes ending with the specific cause.
                throw new IllegalArgumentException("Found mask generation function algorithm '" + maskGenOID.getName() + "' with invalid algorithm parameters: "
                        + e.getMessage());
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("ALGORITHM-IDENTIFIER is not an allowed mask generation function algorithm: "
                    + e.getMessage());
        }
    }
}
