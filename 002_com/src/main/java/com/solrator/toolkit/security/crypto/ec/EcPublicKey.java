package com.solrator.toolkit.security.crypto.ec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * This class implements an EC public key.
 * 
 * <p>
 * This key representation uses the ASN.1 <code>SubjectPublicKeyInfo</code> data
 * structure to hold the EC domain parameters and the EC public point (Q or w).
 * </p>
 */
public final class EcPublicKey extends PublicKeyInfo implements ECPublicKey {

    /**
     * Encode an {@link ECPoint} curve point as a sequence of octets.
     * 
     * @param w
     *            The {@link ECPoint} curve point to encode into an octet
     *            sequence.
     * @param curve
     *            The elliptic curve the point is defined on.
     * @return The encoded (octet sequence) {@link ECPoint} curve point.
     */
    public static byte[] encodePoint(ECPoint w, EllipticCurve curve) {
        // This is the same encoding encode() uses for the point when no encoded form is kept.
        return EcParameterFactory.encodePoint(w, curve);
    }

    /**
     * Decode an elliptic curve point from a sequence of octets.
     * 
     * @param e
     *            The octet sequence to decode.
     * @param curve
     *            The elliptic curve.
     * @return The decoded <code>ECPoint</code> object.
     * @throws IllegalArgumentException
     *             Error during decoding ECPoint.
     */
    public static ECPoint decodePoint(byte[] e, EllipticCurve curve) {
        return EcParameterFactory.decodePoint(e, curve);
    }

    /**
     * The EC domain parameters that describe the subjacent EC curve.
     */
    private ECParameterSpec params;
    /**
     * The EC public point Q (a.k.a. w).
     */
    private ECPoint point;
    /**
     * The elliptic curve point in encoded form, kept when it could not be
     * decoded yet.
     */
    private byte[] encodedPoint;

    /**
     * Constructor: creates a new EC public key from its X.509 encoding.
     * 
     * @param encoded
     *            The X.509 encoded (SubjectPublicKeyInfo) EC public key.
     * @throws InvalidKeyException
     *             Error during constructing the <code>ECPublicKey</code>.
     */
    public EcPublicKey(byte[] encoded) throws InvalidKeyException {
        // Super will invoke this::decode
        super(encoded);
    }

    /**
     * Constructor: creates a new EC public key from the public point and the
     * EC domain parameters.
     * 
     * @param point
     *            The EC public point <code>ECPoint</code>.
     * @param params
     *            The EC domain parameters.
     */
    public EcPublicKey(ECPoint point, ECParameterSpec params) {
        // The system property is read on every call, so changing it at run time affects keys
        // created afterwards.
        this(point, params, isForceSpecified());
    }

    /**
     * Has the {@code com.solrator.toolkit.security.crypto.ec.EcPublicKey.forceSpecified} system property been set?
     * @return {@code true} if this property equals {@code "true"} (ignoring case).
     */
    private static boolean isForceSpecified() {
        String forceSpecified = "com.solrator.toolkit.security.crypto.ec.EcPublicKey.forceSpecified";
        // System.getProperty returns null when the property is unset, and equalsIgnoreCase(null)
        // is false, so unset means false; "TRUE" counts as true.
        return "true".equalsIgnoreCase(System.getProperty(forceSpecified));
    }

    /**
     * Constructor: creates a new EC public key from the public point and the
     * EC domain parameters.
     * 
     * @param point
     *            The EC public point <code>ECPoint</code>.
     * @param params
     *            The EC domain parameters.
     * @param forceSpecified
     *            Passed on when encoding the domain parameters.
     */
    public EcPublicKey(ECPoint point, ECParameterSpec params, boolean forceSpecified) {

        // Set AlgorithmID
        public_key_algorithm = new AlgorithmID(ObjectID.Algorithms.id_ecPublicKey, EcParameterFactory.toASN1Object(params, forceSpecified));

        // Set the EC public point
        this.point = point;

        // Set the EC domain parameters
        this.params = params;

        // Create PublicKeyInfo
        createPublicKeyInfo();
    }

    /**
     * Get the EC public point <code>ECPoint</code> Q (w).
     * 
     * @return The public <code>ECPoint</code> associated with this public key.
     */
    public ECPoint getW() {
        return point;
    }

    /**
     * Get the EC algorithm identifier (i.e. "EC").
     * 
     * @return The String &quot;EC&quot;.
     */
    @Override
    public String getAlgorithm() {
        return "EC";
    }

    /**
     * Get the <code>ECParameterSpec</code> object (Curve, Generator or Base
     * Point, Order and Cofactor).
     * 
     * @return The EC domain parameters.
     */
    public ECParameterSpec getParams() {
        return params;
    }

    /**
     * Decodes the EC public key value.
     * 
     * @param publicKeyValue
     *            The public key value (encoded ECPoint).
     * 
     * @throws InvalidKeyException
     *             The X.509 encoding does not contain an EC public key.
     */
    @Override
    protected void decode(byte[] publicKeyValue) throws InvalidKeyException {

        // Check if the key algorithm is an EC key algorithm
        if (ObjectID.Algorithms.id_ecPublicKey.equals(public_key_algorithm.getAlgorithm()) == false) {
            // Checked before the parameters, so a non-EC key fails with this message.
            throw new InvalidKeyException("The public key algorithm identifier '" + public_key_algorithm.getAlgorithm() + "' is not supported; must contain a supported EC public key type = supported ['"
                            + ObjectID.Algorithms.id_ecPublicKey + "']");
        }

        // Read the AlgorithmID parameters field. Parameters field must be
        // present.
        ASN1Object params = public_key_algorithm.getParameter();
        // The parameters field must be present; an absent field is rejected here, whereas a null
        // result from getInstance below only defers point decoding.
        if (params == null) {
            throw new InvalidKeyException("The public key algorithm identifier '" + public_key_algorithm.getAlgorithm()
                            + "' does not contain parameters; for an EC public key, parameters are required");
        }
        try {
            // Read the EC domain parameters from AlgorithmID
            this.params = EcParameterFactory.getInstance(params);
        }
        catch (CodingException x) {
            throw new InvalidKeyException("The public key algorithm identifier '" + public_key_algorithm.getAlgorithm() + "' must contain ECDomainParameters", x);
        }

        // With domain parameters available, decode the public point Q immediately
        if (this.params != null) {
            try {
                // The curve from the decoded parameters is used; a decoding failure surfaces as
                // IllegalArgumentException and is rethrown as InvalidKeyException.
                point = decodePoint(publicKeyValue, this.params.getCurve());
            }
            catch (IllegalArgumentException x) {
                throw new InvalidKeyException("Invalid encoding of the EC public point", x);
            }
        }
        else {
            // Keep the encoded form until decodePoint(ECParameterSpec) is called
            encodedPoint = publicKeyValue;
        }
    }

    /**
     * Decodes the kept encoded public point using the specified EC domain
     * parameters.
     * 
     * @param params
     *            The EC domain parameters.
     * @throws InvalidKeyException
     *             Decoding the elliptic curve point has failed.
     */
    public void decodePoint(ECParameterSpec params) throws InvalidKeyException {
        // A null argument is a caller error and throws IllegalArgumentException, not
        // InvalidKeyException.
        if (params == null)
            throw new IllegalArgumentException("EC domain parameters are required in order to decode the EC point (parameters cannot be null)");
        try {
            // Works on encodedPoint, which only decode() sets, and only when no parameters could
            // be read. The argument is stored in this.params and encodedPoint stays set, so
            // encode() keeps returning the kept bytes.
            point = decodePoint(encodedPoint, params.getCurve());
            this.params = params;
        }
        catch (IllegalArgumentException x) {
            throw new InvalidKeyException("Invalid encoding of the EC public point", x);
        }
    }

    /**
     * Encodes the EC public key value.
     * 
     * @return The encoded ECPoint.
     */
    @Override
    protected byte[] encode() {
        // The kept bytes take precedence over point; a copy is returned so callers cannot alter
        // the stored array.
        if (encodedPoint != null) {
            // The encoded form has been kept; return a copy
            byte[] copy = new byte[encodedPoint.length];
            System.arraycopy(encodedPoint, 0, copy, 0, encodedPoint.length);
            return copy;
        }
        // Encode the ECPoint and return the encoded form
        return EcParameterFactory.encodePoint(point, params.getCurve());
    }

    /**
     * Gets the encoded {@link ECPoint} curve point.
     * 
     * @return The octet encoding of the public point.
     */
    public byte[] getEncodedPoint() {
        // When encoded bytes are kept, each call returns a fresh copy of them.
        return encode();
    }
}
