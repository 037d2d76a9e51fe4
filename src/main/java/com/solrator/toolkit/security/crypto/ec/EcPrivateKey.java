package com.solrator.toolkit.security.crypto.ec;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * EC private key held as a PKCS#8 PrivateKeyInfo. The inner value is either an ECPrivateKey
 * SEQUENCE ("PKCS#8") or a bare INTEGER ("PKCS#8-Entrust"). Decoding records which form was found,
 * so re-encoding keeps it.
 */
public final class EcPrivateKey extends PrivateKeyInfo implements ECPrivateKey {

    /**
     * Entrust-specific format: the private value is encoded as a bare ASN.1
     * INTEGER
     */
    public static final String FORMAT_PKCS8_ENTRUST = "PKCS#8-Entrust";
    /**
     * The default ASN.1 format that is supported by the Entrust Security
     * Provider
     */
    public static final String FORMAT_PKCS8 = "PKCS#8";

    /**
     * The format used when none is set explicitly.
     */
    private static String defaultFormat = FORMAT_PKCS8;

    private BigInteger privateValue;
    private EcParameterSpecWithName domainParams;

    private boolean forceSpecifiedParams;

    private String format;
    private ECParameterSpec specParams;

    /**
     * Parses a complete PrivateKeyInfo DER encoding. Any ASN.1 failure is reported as
     * InvalidKeyException.
     */
    public EcPrivateKey(final byte[] encoded) throws InvalidKeyException {
        forceSpecifiedParams = false;
        try {
            private_key_info = new ASN1(encoded);
            decode(private_key_info.toASN1Object());
        } catch (final CodingException e) {
            throw new InvalidKeyException("Invalid PrivateKeyInfo strucuture",
                    e);
        }
    }

    public EcPrivateKey(final byte[] encoded, final ECParameterSpec params)
            throws InvalidKeyException {
        // Set before decode, which passes it into the domain parameter decoding.
        specParams = params;
        forceSpecifiedParams = false;
        try {
            final ASN1Object fromDER = DerCoder.decode(encoded);
            decode(fromDER);
        } catch (final CodingException e) {
            throw new InvalidKeyException("Invalid '" + getAlgorithm()
                    + "' private key", e);
        }
    }

    public EcPrivateKey(final BigInteger s, final ECParameterSpec params) {
        this(s, params, false);
    }

    /**
     * @param privateValue
     *            the value of the EC private key (must not be null)
     * @param params
     *            the domain parameters that should be used to encode the
     *            domain parameters of the key (must not be null)
     * @param forceSpecifiedParams
     *            if true, the domain parameters are always encoded as an
     *            ECDomainParameters structure of type <i>specified</i>
     */
    public EcPrivateKey(final BigInteger privateValue,
            final ECParameterSpec params, final boolean forceSpecifiedParams) {
        if (privateValue == null)
            throw new IllegalArgumentException(
                    "The EC private value is required ('s' cannot be null)");
        if (params == null)
            throw new IllegalArgumentException(
                    "The EC domain parameters are required ('params' cannot be null)");
        private_key_algorithm = EcPublicKey.toAlgorithmID(params,
                forceSpecifiedParams);
        this.privateValue = privateValue;
        // The caller's params are wrapped, so getParams returns this wrapper rather than the
        // object passed in.
        domainParams = new EcParameterSpecWithName(params);
        setFormat(null);
        createPrivateKeyInfo();
        // Kept for getEncoded, which rebuilds the algorithm identifier on every call.
        this.forceSpecifiedParams = forceSpecifiedParams;
        specParams = null;
    }

    public BigInteger getS() {
        return privateValue;
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    public ECParameterSpec getParams() {
        return domainParams;
    }

    /**
     * Returns the encoding format of the private key: <code>"PKCS#8"</code>
     * (an ECPrivateKey SEQUENCE) or <code>"PKCS#8-Entrust"</code> (a bare
     * INTEGER).
     * 
     * @return the encoding format of the private key
     */
    @Override
    public String getFormat() {
        return format;
    }

    /**
     * Sets the encoding format of the private key. May be
     * <code>"PKCS#8"</code> or <code>"PKCS#8-Entrust"</code>.
     * 
     * @param format
     *            the encoding format of the private key (<code>null</code>
     *            means use the default encoding format)
     * @throws IllegalArgumentException
     *             if the format is not supported
     */
    public void setFormat(final String format) {
        // Null restores the class default "PKCS#8". Any string other than the two constants throws
        // and leaves the current format unchanged.
        if (format == null) {
            this.format = defaultFormat;
        } else if (FORMAT_PKCS8.equals(format)
                || FORMAT_PKCS8_ENTRUST.equals(format)) {
            this.format = format;
        } else {
            throw new IllegalArgumentException(
                    "Unsupported format; supported: ['" + FORMAT_PKCS8 + "', '"
                            + FORMAT_PKCS8_ENTRUST + "'], found: '" + format
                            + "'");
        }
    }

    @Override
    protected void decode(final byte[] fromASN1) throws InvalidKeyException {
        // The domain comes from the algorithm identifier first, so parameters inside the key value
        // can be checked against it.
        domainParams = EcPublicKey.decodeDomainParams(private_key_algorithm,
                specParams, false);
        if (fromASN1 == null) {
            throw new InvalidKeyException("Private key value is null");
        }
        ASN1Object fromDER = null;
        try {
            fromDER = DerCoder.decode(fromASN1);
        } catch (final CodingException e) {
            throw new InvalidKeyException(
                    "Invalid DER encoding of the EC private key value", e);
        }
        try {
            if (fromDER.getAsnType().equals(ASN.INTEGER)) { // Entrust format:
                                                            // bare INTEGER
                try {
                    privateValue = (BigInteger) ((INTEGER) fromDER).getValue();
                } catch (final ClassCastException e) {
                    throw new CodingException("Must be a INTEGER", e);
                }
                format = FORMAT_PKCS8_ENTRUST;
            } else if (fromDER.getAsnType().equals(ASN.SEQUENCE)) { // ECPrivateKey
                                                                     // SEQUENCE
                SEQUENCE seq = null;
                try {
                    seq = (SEQUENCE) fromDER;
                } catch (final ClassCastException e) {
                    throw new CodingException("Must be a SEQUENCE", e);
                }
                // ECPrivateKey holds version and privateKey, optionally followed by parameters and
                // publicKey, giving 2 to 4 components.
                final int len = seq.countComponents();
                if (len < 2) {
                    throw new CodingException(
                            "Not enough components; expected: 2 to 4, found: "
                                    + len);
                } else if (len > 4) {
                    throw new CodingException(
                            "Too many components; expected: 2 to 4, found: "
                                    + len);
                }

                int version = -1;
                try {
                    // get version
                    try {
                        version = ((BigInteger) ((INTEGER) seq
                                .getComponentAt(0)).getValue()).intValue();
                    } catch (final ClassCastException e) {
                        throw new CodingException("Must be an ASN.1 INTEGER");
                    }
                    // Only ecPrivkeyVer1 (1) is accepted.
                    if (version != 1) {
                        throw new CodingException(
                                "Unsupported version; supported: 1, found: "
                                        + version);
                    }
                } catch (final CodingException e) {
                    throw new CodingException(
                            "Invalid component 'ECPrivateKey.version'", e);
                }

                byte[] data;
                // privateKey ::= OCTET STRING
                try {
                    data = (byte[]) ((OCTET_STRING) seq.getComponentAt(1))
                            .getValue();
                } catch (final ClassCastException e) {
                    throw new CodingException(
                            "Invalid component 'ECPrivateKey.privateKey': Must be an ASN.1 OCTET STRING",
                            e);
                }
                // Signum 1 reads the octets as unsigned big-endian, so the value is never
                // negative. A single 0xFF byte gives 255, not -1.
                privateValue = new BigInteger(1, data);

                // Components are read by position; with three components, a [1] tag on the last
                // one marks it as publicKey with parameters omitted.
                final boolean publicKeyOnly = len == 3
                        && seq.getComponentAt(2).isA(ASN.CON_SPEC)
                        && seq.getComponentAt(2).getAsnType().getTag() == 1;
                if (len >= 3) {// get parameters
                    if (!publicKeyOnly) {
                    try {
                        // Parameters in the key must equal the algorithm identifier's in both
                        // value and format, unless that identifier is implicitCA.
                        EcParameterSpecWithName params = EcParameterFactory
                                .getInstance(seq.getComponentAt(2), specParams);
                        if (domainParams.getFormat() == EcParameterFormat.implicitCA) {
                            // the algorithm identifier carries no domain
                            // parameters, so take those found in the key
                            domainParams = params;
                        } else if (!params.equals(domainParams)
                                || params.getFormat() != domainParams
                                        .getFormat()) {
                            throw new CodingException(
                                    "EC domain parameters found in 'ECPrivateKey.parameters'"
                                            + " component must match those found in the 'PrivateKeyInfo.privateKeyAlgorithm' component");
                        }
                    } catch (final CodingException e) {
                        throw new CodingException(
                                "Invalid component 'ECPrivateKey.parameters'", e);
                    }
                    }

                    // The publicKey component is only checked to be a BIT STRING; it is not
                    // compared with the private value.
                    if (len >= 4 || publicKeyOnly) {// get public key
                        // publicKey [1] EllipticCurvePublicKey OPTIONAL
                        try {
                            try {
                                ASN1Object publicKey = seq.getComponentAt(len - 1);
                                if (publicKey.isA(ASN.CON_SPEC)) {
                                    publicKey = (ASN1Object) ((CON_SPEC) publicKey).getValue(); // Remove explicit tag
                                }
                                data = (byte[]) ((BIT_STRING) publicKey).getValue();
                            } catch (final ClassCastException e) {
                                throw new CodingException(
                                        "Must be an ASN.1 BIT_STRING", e);
                            }
                        } catch (final CodingException e) {
                            throw new CodingException(
                                    "Invalid component 'ECPrivateKey.publicKey'",
                                    e);
                        }
                    }
                }
                format = FORMAT_PKCS8;
            } else {
                throw new CodingException(
                        "Must be an ASN.1 SEQUENCE or an INTEGER");
            }
        } catch (final CodingException e) {
            // Every CodingException from either form surfaces as InvalidKeyException.
            throw new InvalidKeyException("ECPrivateKey decode error", e);
        }
    }

    @Override
    protected byte[] encode() {
        if (format.equals(FORMAT_PKCS8_ENTRUST)) {
            return DerCoder.encode(new INTEGER(privateValue));
        } else {
            // ECPrivateKey ::= SEQUENCE {
            // version INTEGER { ecPrivkeyVer1(1) }
            // privateKey OCTET STRING }
            // the optional parameters and publicKey components are not written
            final EcParameterSpecWithName curveParams = domainParams;
            final SEQUENCE seq = new SEQUENCE();
            seq.addComponent(new INTEGER(1));
            // The private value is written with the field element encoding of the key's curve
            // field.
            seq.addComponent(new OCTET_STRING(EcParameterFactory.encodeFieldElement(
                    privateValue, curveParams.getCurve().getField())));// privateKey
            return DerCoder.encode(seq);
        }
    }

    /**
     * Returns the encoded <code>PrivateKeyInfo</code> form of this key; the
     * private value is encoded according to {@link #getFormat()}.
     */
    @Override
    public byte[] getEncoded() {
        return getEncoded(false);
    }

    /**
     * Returns the encoded form of this key.
     * 
     * @param forceSpecifiedEcDomainParams
     *            if true, the domain parameters are always encoded as an
     *            ECDomainParameters structure of type <i>specified</i>; this
     *            is also done if the key was created with that setting or if
     *            one of the corresponding system properties is "true"
     * @return the encoded form of this key
     */
    public byte[] getEncoded(final boolean forceSpecifiedEcDomainParams) {
        // Rebuilt on every call. Specified parameters are used if the argument, the constructor
        // flag, or either system property equal to "true" (case-insensitive) asks for them. The
        // properties are read on each call.
        private_key_algorithm = EcPublicKey.toAlgorithmID(domainParams,
                forceSpecifiedEcDomainParams
                        || forceSpecifiedParams
                        || "true"
                                .equalsIgnoreCase(System
                                        .getProperty("com.solrator.toolkit.security.crypto.ec.EcPrivateKey.forceSpecifiedEcDomainParams"))
                        || "true"
                                .equalsIgnoreCase(System
                                        .getProperty("com.solrator.toolkit.security.crypto.ec.EcKey.forceSpecifiedEcDomainParams")));
        createPrivateKeyInfo();
        return private_key_info.toByteArray();
    }
}
