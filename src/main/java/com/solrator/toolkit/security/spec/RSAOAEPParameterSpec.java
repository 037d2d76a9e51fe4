package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies the set of parameters used with OAEP padding,
 * as defined in the PKCS #1 standard.
 */
public class RSAOAEPParameterSpec
        implements AlgorithmParameterSpec
{
    /**
     * The following is used to identify the hash algorithm and any associated parameters, used to create a message digest of
     * the label associated with this encoding. 
     * It is normally the SHA-1 algorithm, however other general hash algorithms may be used.
     */
    private AlgorithmID hashAlgorithm;

    /**
     * The following is used to identify the algorithm used to generate the mask in the maskGenParameter.  It
     * is normally the Mask Generation Function 1 (MGF1) algorithm.
     */
    private AlgorithmID maskGenAlgorithm;

    /**
     * The following parameter is the source of the label, "P", associated with this encoding, if the default
     * empty string is not used.
     */
    private AlgorithmID pSource;

    /**
     * The following parameter comes from the label source and represents the "P" parameter.  This is just a short-cut
     * to this data so we don't have to decode it every time we want it.
     */
    private byte [] pParameter = null;

    /**
     * Constructs a RSA-OAEP parameter spec.  By default, the OAEP parameters includes the following:
     * hashAlgorithm:  SHA-1
     * maskGenAlgorithm:  MGF1 with SHA-1
     * pSource:  PSpecified, with an empty label.
     */
    public RSAOAEPParameterSpec() {}

    /**
     * Constructs an RSA-OAEP parameter spec based on the given encoded parameters from an
     * AlgorithmIdentifier.  If an error occurs in the ASN.1 structure, a CodingException is thrown.
     * @param encoding The encoding to use to decode these parameters.
     * @throws CodingException if the ASN.1 structures are not correct.
     */
    public RSAOAEPParameterSpec(ASN1Object encoding) throws CodingException
    {
        // Delegates to decode, which fails with a CodingException unless the encoding is a
        // SEQUENCE of [0], [1] or [2] tagged components.
        decode(encoding);
    }

    /**
     * Constructs an RSA-OAEP parameter spec based on the values from the given RSA-OAEP parameter spec.
     * @param params The parameter spec to copy values from.
     */
    public RSAOAEPParameterSpec(RSAOAEPParameterSpec params) {
        // A null source is rejected up front so the copy never starts half-filled.
        if (params == null) {
            throw new IllegalArgumentException("The RSA-OAEP algorithm parameters being copied cannot be null");
        }

        // Only explicitly set fields are copied, so fields left unset in the source still report
        // their defaults here. The copy holds the same AlgorithmID instances as the source.
        if (params.hashAlgorithm != null) {
            setHashAlgorithm(params.getHashAlgorithm());
        }
        if (params.maskGenAlgorithm != null) {
            setMaskGenAlgorithm(params.getMaskGenAlgorithm());
        }
        this.pParameter = params.pParameter;
        if (params.pSource != null) {
            // Goes through setPSource so the label bytes are taken from the source's parameter as
            // well.
            setPSource(params.pSource);
        }

    }

    /**
     * This method is used to decode the ASN.1 parameters from an ASN.1 object which
     * should correspond to a RSA OAEP SEQUENCE of the parameters.
     * @param encoding  An ASN.1 object which which corresponds to a RSA OAEP SEQUENCE of parameters.
     * @throws CodingException If the object is not a SEQUENCE, if there are AlgorithmIDs
     * in the parameters which we can not handle, or if other errors are encountered.
     */
    private void decode(ASN1Object encoding) throws CodingException
    {
        //RSAOAEPParameters ::=
        //  SEQUENCE {
        //    hashAlgorithm     [0] HashAlgorithm DEFAULT sha1Identifier,
        //    maskGenAlgorithm  [1] MaskGenerationFunction DEFAULT mgf1SHA1Identifier,
        //    pSource           [2] PSourceAlgorithm DEFAULT pSpecifiedEmptyIdentifier  }

        if (!(encoding instanceof SEQUENCE)) {
            throw new CodingException("Expected a sequence for a parameter spec!");
        }

        // Every field is cleared before parsing. A reused instance keeps no earlier values, and
        // any component absent from the encoding falls back to the getter defaults.
        SEQUENCE sequence = (SEQUENCE)encoding;

        pParameter = null;
        this.hashAlgorithm = null;
        this.maskGenAlgorithm = null;
        this.pSource = null;
        int size = sequence.countComponents();
        for (int i = 0; i < size; i++) {
            // Each component must be an explicitly tagged CON_SPEC. Any other type is rejected
            // with a CodingException. A repeated tag overwrites the value
            // from an earlier one.
            ASN1Object component = sequence.getComponentAt(i);
            if (!(component instanceof CON_SPEC)) {
                throw new CodingException("Unexpected type in OAEP parameters.");
            }
            CON_SPEC spec = (CON_SPEC) component;
            if (spec.getAsnType().getTag() == 0) {
                this.hashAlgorithm = new AlgorithmID((SEQUENCE) spec.getValue());
                // Hash algorithms other than SHA-1, SHA-224, SHA-256, SHA-384 and SHA-512 are
                // rejected. The field is already set when the exception is thrown.
                if (!hashAlgorithm.equals(AlgorithmID.sha1) &&
                        !hashAlgorithm.equals(AlgorithmID.sha224) &&
                        !hashAlgorithm.equals(AlgorithmID.sha256) &&
                        !hashAlgorithm.equals(AlgorithmID.sha384) &&
                        !hashAlgorithm.equals(AlgorithmID.sha512)) {
                    throw new CodingException("We can only support SHA-1|SHA-224|SHA-256|SHA-384|SHA-512 as a hash algorithm!");
                }
            }
            else if (spec.getAsnType().getTag() == 1) {
                this.maskGenAlgorithm = new AlgorithmID((SEQUENCE) spec.getValue());
                // MGF1 is the only mask generation function accepted. Its inner hash parameter is
                // not checked here.
                if (!this.maskGenAlgorithm.equals(AlgorithmID.mgf1)) {
                    throw new CodingException("We can only handle MGF-1 as a mask generation function!");
                }
            }
            else if (spec.getAsnType().getTag() == 2) {
                pSource = new AlgorithmID((SEQUENCE)spec.getValue());
                // 1.2.840.113549.1.1.9 is id-pSpecified in PKCS #1, the only label source this
                // class accepts.
                ObjectID expectedSource = new ObjectID("1.2.840.113549.1.1.9", "pSourceAlg", "pSourceAlg");
                if (!pSource.getAlgorithm().equals(expectedSource)) {
                    throw new CodingException("Incorrect P source algorithm!");
                }
                ASN1Object paramValue = pSource.getParameter();
                if (!(paramValue instanceof OCTET_STRING)) {
                    throw new CodingException( "P parameter is not an octet string!");
                }
                else {
                    try {
                        // The octet string's bytes become the label, so later reads need no
                        // further decoding.
                        pParameter = (byte [])((OCTET_STRING)paramValue).getValue();
                    }
                    catch(Exception e) {
                        // Only the message is kept. The original exception type and stack are
                        // lost.
                        throw new CodingException(e.getMessage());
                    }
                }
            }
            else {
                throw new CodingException("Unexpected type in OAEP parameters.");
            }
        }
    }

    /**
     * This method returns the encoding for this instance of the RSA OAEP parameters
     * implementation in the ASN.1
     * structure defined in the PKCS #1 standard, with defaults filled in for unset values.
     * @return The ASN.1 encoding of this object.
     * @throws CodingException If unable to retrieve the encoded form of the parameters.
     */
    public ASN1Object getEncoded() throws CodingException
    {
        // Always writes all three components, with defaults filled in for unset fields. An empty
        // spec therefore encodes as SHA-1, MGF1 with SHA-1, and an empty pSpecified label.
        ASN1Object encoding = new SEQUENCE();
        encoding.addComponent(
                new CON_SPEC(0, getHashAlgorithm().toASN1Object()));
        encoding.addComponent(
                new CON_SPEC(1, getMaskGenAlgorithm().toASN1Object()));
        encoding.addComponent(
                new CON_SPEC(2, getPSource().toASN1Object()));
        return encoding;
    }

    /**
     * This method converts the parameters to an ASN.1 representation of the RSA OAEP parameters.
     * Only the values that were explicitly set are included.
     * @return The ASN.1 representation of the RSA OAEP parameters.
     */
    public ASN1Object toASN1Object()
    {
        // Unlike getEncoded, unset fields are left out. An empty spec yields an empty SEQUENCE,
        // which decode reads back as all defaults.
        SEQUENCE parameters = new SEQUENCE();
        if (hashAlgorithm != null) {
            parameters.addComponent(new CON_SPEC(0, hashAlgorithm.toASN1Object()));
        }

        if (maskGenAlgorithm != null) {
            parameters.addComponent(new CON_SPEC(1, maskGenAlgorithm.toASN1Object()));
        }

        if (pSource != null) {
            parameters.addComponent(new CON_SPEC(2, pSource.toASN1Object()));
        }

        return parameters;
    }

    /**
     * This method is used to set the hash algorithm being used to generate a message digest of this label.
     * @param hashAlgorithm The algorithm to be used for generating a hash of the label.
     */
    public void setHashAlgorithm(AlgorithmID hashAlgorithm)
    {
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * This method returns the hash algorithm being used to create a digest of the label.
     * @return The hash algorithm being used to create a digest of the label.  The default is SHA-1 if one was
     * not set.
     */
    public AlgorithmID getHashAlgorithm()
    {
        if (hashAlgorithm != null) {
            return hashAlgorithm;
        }
        else {
            // A fresh default is built on each call with an explicit NULL parameter, so callers
            // can change it without affecting this spec.
            AlgorithmID defaultAlgID = new AlgorithmID(ObjectID.Algorithms.id_sha1);
            defaultAlgID.setParameter(new NULL());
            return defaultAlgID;
        }
    }

    /**
     * This method is used to set the algorithm being used to generate the mask for the DB in the encoding.
     * @param maskAlgorithm The algorithm to be used for generating a mask of the data block.
     */
    public void setMaskGenAlgorithm(AlgorithmID maskAlgorithm)
    {
        this.maskGenAlgorithm = maskAlgorithm;
    }

    /**
     * This method returns the algorithm being used to generate the mask for the data block in the encoding.
     * @return The algorithm being used to generate the mask.  The default is MGF1 with SHA-1 as an AlgorithmID.
     */
    public AlgorithmID getMaskGenAlgorithm()
    {
        if (maskGenAlgorithm != null) {
            return maskGenAlgorithm;
        }
        else {
            AlgorithmID mgf1SHA1 = new AlgorithmID(AlgorithmID.mgf1.getAlgorithm());
            mgf1SHA1.setParameter(AlgorithmID.sha1.toASN1Object());
            return mgf1SHA1;
        }
    }

    /**
     * This sets the source for the label which is to be used during the encoding.
     * @param source The AlgorithmID which corresponds to the source of the label.
     */
    public void setPSource(AlgorithmID source) {
        pSource = source;
        // When present, the source parameter must be an OCTET_STRING or this cast throws a
        // ClassCastException. With no parameter, the previous label is kept.
        ASN1Object sourceParam = pSource.getParameter();
        if (sourceParam != null) {
            pParameter = (byte [])((OCTET_STRING)sourceParam).getValue();
        }
    }

    /**
     *  This method returns the source of the label used during the encoding.  The default is the
     * AlgorithmID for an empty label source.  This corresponds to the AlgorithmIdentifier for a
     * ALGORITHM-IDENTIFIER ID of 1.2.840.113549.1.1.9, with an OCTET_STRING parameter.
     * @return The algorithm ID corresponding to the source of the label.
     */
    public AlgorithmID getPSource() {
        // Once a pSource is set, it is returned unchanged. A later setPParameter does not alter
        // its parameter.
        if (pSource != null) {
            return pSource;
        }
        else {
            // default pSpecified identifier built from its OBJECT ID
            AlgorithmID defaultSpecified = new AlgorithmID(
                    new ObjectID(
                            "1.2.840.113549.1.1.9", "pSourceAlg", "pSourceAlg"));
            // The default source carries the current label, so a label set through setPParameter
            // alone still appears in the encoding.
            defaultSpecified.setParameter(new OCTET_STRING(getPParameter()));
            return defaultSpecified;
        }
    }

    /**
     * This method is used to set the encoded source of the label, in the case where the source of the label
     * is not empty.
     * @param encodedLabel The encoded label from which we generate a hash, in the case the label is not empty.
     */
    public void setPParameter(byte [] encodedLabel) {
        this.pParameter = encodedLabel;
    }

    /**
     * This method returns the parameter corresponding to the pSource, or an empty array if none is set.
     * @return The source information for the label, or an empty array.
     */
    public byte [] getPParameter() {
        // Null means the default empty label. The stored array itself is returned, not a copy.
        if (pParameter == null) {
            return new byte[0];
        }
        return pParameter;
    }
}
