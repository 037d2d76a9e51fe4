package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.exceptions.UnsupportedECDomainException;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * EC public key held as an X.509 SubjectPublicKeyInfo. The key bits hold the encoded point; the
 * algorithm identifier holds the domain parameters.
 */
public final class EcPublicKey extends PublicKeyInfo implements ECPublicKey {

    public static byte[] encodePoint(final ECPoint w, final EllipticCurve curve) {
        return EcParameterFactory.encodePoint(w, curve);
    }

    public static ECPoint decodePoint(final byte[] w, final EllipticCurve curve) {
        return EcParameterFactory.decodeEcPoint(w, curve);
    }

    /**
     * Encode a ECPublicKey as binary data,
     * 
     * @param publicKey
     *            The "ECPublicKey" to encode (must not be null).
     * @param format
     *            The desired format for the domain parameters of the result.
     * @return The DER representation of <b><code>publicKey</code></b>.
     * @throws UnsupportedECDomainException
     *             If the domain of the input key is not supported by the
     *             Entrust security provider.
     */
    public static byte[] getEncoded(final ECPublicKey publicKey,
            final EcParameterFormat format)
            throws IllegalArgumentException, UnsupportedECDomainException {
        // Re-wraps any ECPublicKey so its domain parameters are written in the requested format.
        // The result is the full SubjectPublicKeyInfo, not just the point.
        if (publicKey == null)
            throw new IllegalArgumentException(
                    "An EC public key is required ('publicKey' cannot be null)");
        if (format == null)
            throw new IllegalArgumentException(
                    "The EC domain parameter format is required ('format' cannot be null)");
        final EcParameterSpecWithName params = EcParameterFactory.getInstance(
                publicKey.getParams(), format);
        return new EcPublicKey(publicKey.getW(), params).getEncoded();
    }

    private ECPoint point;
    private EcParameterSpecWithName domainParams;

    private boolean forceSpecifiedParams;
    private ECParameterSpec specParams;

    public EcPublicKey(final byte[] asn1Encoded) throws InvalidKeyException {
        // Decodes with no caller-supplied domain parameters.
        this(asn1Encoded, null);
    }

    public EcPublicKey(final byte[] encoded, final ECParameterSpec params)
            throws InvalidKeyException {
        // Set before decode, which passes it into the domain parameter decoding.
        specParams = params;
        forceSpecifiedParams = false;
        try {
            final ASN1Object asn1 = DerCoder.decode(encoded);
            decode(asn1);
        } catch (final CodingException e) {
            throw new InvalidKeyException("Invalid '" + getAlgorithm()
                    + "' public key", e);
        }
    }

    public EcPublicKey(final ECPoint w, final ECParameterSpec params) {
        this(w, params, false);
    }

    /**
     * @param w
     *            the public point that defines the key (must not be null)
     * @param params
     *            the domain parameters that should be used to encode the
     *            domain parameters of the key (must not be null)
     * @param forceSpecifiedParams
     *            if true, the domain parameters are always encoded as an
     *            ECDomainParameters structure of type <i>specified</i>
     */
    public EcPublicKey(final ECPoint w, final ECParameterSpec params,
            final boolean forceSpecifiedParams) {
        super();
        if (w == null)
            throw new IllegalArgumentException(
                    "The EC public point is required ('w' cannot be null)");
        if (params == null)
            throw new IllegalArgumentException(
                    "The EC domain parameters are required ('params' cannot be null)");
        // Built from the caller's params here; getEncoded recomputes it on each call.
        public_key_algorithm = toAlgorithmID(params, forceSpecifiedParams);
        point = w;
        domainParams = new EcParameterSpecWithName(params);
        createPublicKeyInfo();
        this.forceSpecifiedParams = forceSpecifiedParams;
        specParams = null;
    }

    public ECPoint getW() {
        return point;
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    public ECParameterSpec getParams() {
        return domainParams;
    }

    /**
     * @param asn1Encoded
     *            encoded public point
     */
    @Override
    protected void decode(final byte[] asn1Encoded) throws InvalidKeyException {
        // The domain must be decoded before the point, because point decoding needs the curve.
        domainParams = decodeDomainParams(public_key_algorithm, specParams,
                true);
        try {
            point = EcParameterFactory.decodeEcPoint(asn1Encoded, domainParams.getCurve());
        } catch (final IllegalArgumentException e) {
            // A point decodePoint refuses with IllegalArgumentException is reported as
            // InvalidKeyException.
            throw new InvalidKeyException("Invalid encoding of the EC public point", e);
        }
    }

    /**
     * Decode EC domain params from AlgorithmID
     * 
     * @param algId
     *            - the AlgorithmID to decode
     * @param specParams
     *            - domain parameters passed on to the parameter decoding
     * @param isPublic
     *            - if true, the AlgorithmID is from a public key, otherwise
     *            false
     * @return EcDomainParams
     * @throws InvalidKeyException
     *             if the algorithm identifier is not supported or does not
     *             contain valid EC domain parameters
     */
    static EcParameterSpecWithName decodeDomainParams(final AlgorithmID algId,
            final ECParameterSpec specParams, final boolean isPublic)
            throws InvalidKeyException {

        // ecPublicKey, ecDH and ecMQV share one parameter encoding. The restricted identifier
        // wraps the parameters in ECPKRestrictions. Any other identifier is rejected.
        ASN1Object asn1 = null;
        ObjectID oid = algId.getAlgorithm();
        if (ObjectID.Algorithms.id_ecPublicKey.equals(oid)
                || ObjectID.Algorithms.id_ecDH.equals(oid)
                || ObjectID.Algorithms.id_ecMQV.equals(oid)) {
            try {
                return EcParameterFactory
                        .getInstance(algId.getParameter(), specParams);
            } catch (final CodingException e) {
                throw new InvalidKeyException(
                        "The "
                                + (isPublic ? "public" : "private")
                                + " key algorithm identifier '"
                                + algId.getAlgorithm()
                                + "' must contain ECDomainParameters algorithm parameters",
                        e);
            }
        } else if (ObjectID.Algorithms.id_ecPublicKeyRestricted.equals(oid)) {
            // decode ECPKRestrictions: a SEQUENCE of two components, the
            // first of which holds the EC domain parameters
            asn1 = algId.getParameter();
            SEQUENCE seq;
            try {
                try {
                    // Absent parameters, a non-SEQUENCE, or any component count other than two are
                    // all wrapped and end up as InvalidKeyException.
                    if (asn1 == null) {
                        throw new IllegalArgumentException("Cannot be null");
                    } else {
                        try {
                            seq = (SEQUENCE) asn1;
                        } catch (final Exception e) {
                            throw new CodingException("Must be a SEQUENCE");
                        }
                    }
                    final int len = seq.countComponents();
                    if (len < 2) {
                        throw new CodingException("Not enough components");
                    } else if (len > 2) {
                        throw new CodingException("Too many components");
                    }
                    // Only component 0, the domain, is decoded; the second component is counted
                    // but not read.
                    int i = 0;

                    // get ECDomainParameters
                    try {
                        return EcParameterFactory.getInstance(seq
                                .getComponentAt(i), specParams);
                    } catch (final Exception e) {
                        throw new CodingException(
                                "Invalid component 'ECPKRestrictions.ecDomain'", e);
                    }
                } catch (final Exception e) {
                    throw new CodingException(
                            "ECPKRestrictions decode error", e);
                }
            } catch (final Exception e) {
                throw new InvalidKeyException("The "
                        + (isPublic ? "public" : "private")
                        + " key algorithm identifier '" + algId.getAlgorithm()
                        + "' must contain ECPKRestrictions algorithm parameters",
                        e);
            }
        } else {
            throw new InvalidKeyException("The "
                    + (isPublic ? "public" : "private") + " key algorithm identifier "
                    + (algId == null ? " is missing (null)"
                            : "'" + algId.getAlgorithm() + "' is not supported")
                    + "; supported " + (isPublic ? "public" : "private") + " key algorithm identifiers are ['"
                    + ObjectID.Algorithms.id_ecPublicKey + "', '"
                    + ObjectID.Algorithms.id_ecPublicKeyRestricted + "', '"
                    + ObjectID.Algorithms.id_ecDH + "', '"
                    + ObjectID.Algorithms.id_ecMQV + "']");
        }
    }

    @Override
    protected byte[] encode() {
        // Encodes the point against this key's curve. It serves both the key bits and
        // getEncodedPoint.
        return EcParameterFactory.encodePoint(point, domainParams.getCurve());
    }

    /**
     * Encode the point value contained in this ECPublicKey as an X9.62
     * ECPoint structure.
     * 
     * @return The X9.62 ECPoint structure representation of this input value.
     */
    public byte[] getEncodedPoint() {
        return encode();
    }

    @Override
    public byte[] getEncoded() {
        return getEncoded(false);
    }

    /**
     * @param forceSpecifiedEcDomainParams
     *            if true, the domain parameters are always encoded as an
     *            ECDomainParameters structure of type <i>specified</i>; this
     *            is also done if the key was created with that setting or if
     *            one of the corresponding system properties is "true"
     * @return DER encoded public key
     */
    public byte[] getEncoded(final boolean forceSpecifiedEcDomainParams) {
        // Any of three system properties equal to "true" (case-insensitive) forces specified
        // parameters, in addition to the argument and the constructor flag. They are read on every
        // call.
        public_key_algorithm = toAlgorithmID(domainParams,
                forceSpecifiedEcDomainParams
                        || forceSpecifiedParams
                        || "true"
                                .equalsIgnoreCase(System
                                        .getProperty("com.solrator.toolkit.security.crypto.ec.EcPublicKey.forceSpecified"))
                        || "true"
                                .equalsIgnoreCase(System
                                        .getProperty("com.solrator.toolkit.security.crypto.ec.EcPublicKey.forceSpecifiedEcDomainParams"))
                        || "true"
                                .equalsIgnoreCase(System
                                        .getProperty("com.solrator.toolkit.security.crypto.ec.EcKey.forceSpecifiedEcDomainParams")));
        createPublicKeyInfo();
        return super.getEncoded();
    }

    static AlgorithmID toAlgorithmID(final ECParameterSpec domainParams,
            final boolean forceSpecifiedParams) {
        // Whatever identifier a key was decoded from, it is always re-encoded with id-ecPublicKey.
        return new AlgorithmID(ObjectID.Algorithms.id_ecPublicKey,
                EcParameterFactory.toASN1Object(domainParams,
                        forceSpecifiedParams));
    }
}
