package com.solrator.toolkit.security.crypto.ec;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;

/**
 * This class implements an EC private key.
 * 
 * <p>
 * The EC domain parameters are not encoded in the private key value; they are
 * encoded in the parameters field of the AlgorithmIdentifier of the enclosing
 * PKCS#8 structure.
 * </p>
 */
public final class EcPrivateKey extends PrivateKeyInfo implements ECPrivateKey {

    /**
     * The EC private key format in the PKCS#8 structure.
     * 
     * <p>
     * The private key value ({@code PrivateKeyInfo.PrivateKey}) is encoded as a
     * {@code ECPrivateKey} structure, where the EC parameters ("domain
     * parameters", {@code ECPrivateKey.parameters}) are omitted from the
     * structure.
     * </p>
     * 
     * @see PrivateKeyInfo
     */
    public static final String FORMAT_PKCS8 = "PKCS#8";

    /**
     * The EC private key format that is a variation of the PKCS#8 encoding.
     * 
     * <p>
     * The private key value ({@code PrivateKeyInfo.PrivateKey}) is encoded as
     * an ASN.1 INTEGER holding the private scalar.
     * </p>
     * 
     * @see PrivateKeyInfo
     */
    public static final String FORMAT_PKCS8_ENTRUST = "PKCS#8-Entrust";

    /**
     * The EC private key format that is used by default when no format is
     * specified, {@link #FORMAT_PKCS8}.
     */
    private static String defaultFormat = FORMAT_PKCS8;

    /**
     * The EC private key format. By default {@link #FORMAT_PKCS8}.
     */
    private String format;

    /**
     * The private key scalar value (s) of this private key.
     */
    private BigInteger privateScalar;

    /**
     * The EC domain parameters subjacent to the private key scalar, including
     * (at least) the subjacent EC curve, its base point and orders.
     */
    private EcParameterSpecWithName domainParams;

    /**
     * Creates a new EC private key from its PKCS#8 encoding. The EC domain
     * parameters from the AlgorithmID parameters field are required.
     * 
     * <p>
     * Besides {@link #FORMAT_PKCS8} a variant of the PKCS#8 format is also
     * supported, where the private key is simply encoded as an
     * {@code ASN.1 INTEGER} (i.e. the private scalar).
     * </p>
     * 
     * @param encoded
     *            The PKCS#8 EC private key encoding.
     * 
     * @throws InvalidKeyException
     *             Invalid EC private key value.
     * @see #FORMAT_PKCS8
     * @see #FORMAT_PKCS8_ENTRUST
     */
    public EcPrivateKey(byte[] encoded) throws InvalidKeyException {

        try {
            // The PKCS#8 encoding is stored as an ASN.1 structure
            private_key_info = new ASN1(encoded);
            // Decode the PKCS#8 structure (also decode private key value)
            decode(private_key_info.toASN1Object());
        }
        catch (CodingException x) {
            // Only CodingException is translated here; an InvalidKeyException raised while
            // decoding the key value passes through unchanged.
            throw new InvalidKeyException("Invalid PrivateKeyInfo strucuture", x);
        }

    }

    /**
     * Constructor.
     * 
     * @param s
     *            The EC private scalar value (s).
     * @param params
     *            The EC domain parameters associated to this EC private key.
     */
    EcPrivateKey(BigInteger s, EcParameterSpecWithName params) {
        // Set AlgorithmID
        private_key_algorithm = new AlgorithmID(
                                                ObjectID.Algorithms.id_ecPublicKey,
                                                EcParameterFactory.toASN1Object(params));

        // Set EC domain parameters
        domainParams = params;

        // Set EC private scalar
        privateScalar = s;

        // Set EC private key format
        setFormat(null);

        // Create PrivateKeyInfo
        createPrivateKeyInfo();
    }

    /**
     * Gets the private scalar value (s) of this EC private key.
     * 
     * @return The private key scalar.
     */
    public BigInteger getS() {
        return privateScalar;
    }

    /**
     * Returns the algorithm name associated with this type of keying material.
     * 
     * @return The algorithm identifier name "EC".
     */
    @Override
    public String getAlgorithm() {
        return "EC";
    }

    /**
     * Returns the format name of the encoded form.
     * 
     * @return The format of this EC private key encoding.
     */
    @Override
    public String getFormat() {
        return format;
    }

    /**
     * Sets the encoding format of this EC private key. Possible values for the
     * format are:
     * 
     * <ul>
     * <li>{@link #FORMAT_PKCS8} (default value)</li>
     * <li>{@link #FORMAT_PKCS8_ENTRUST}</li>
     * </ul>
     * 
     * When set to <code>null</code>, the default format {@link #FORMAT_PKCS8}
     * is used.
     * 
     * @param format
     *            The format of the EC private key encoding.
     */
    public void setFormat(String format) {

        // A null format selects defaultFormat, which is FORMAT_PKCS8.
        if (format == null) this.format = defaultFormat;
        else {
            // String.equals is case-sensitive, so only the two exact constant values are accepted;
            // for example "pkcs#8" is rejected.
            if (FORMAT_PKCS8.equals(format) || FORMAT_PKCS8_ENTRUST.equals(format)) this.format = format;
            else throw new IllegalArgumentException(
                                                    "Unsupported format; supported: ['" + FORMAT_PKCS8 + "', '" + FORMAT_PKCS8_ENTRUST
                                                            + "'], found: '" + format + "'");
        }

    }

    /**
     * Decodes the EC private key value.
     * 
     * @param pkcs8 The EC private key value (DER encoding).
     * 
     * @throws InvalidKeyException
     *             The value is not a valid EC private key.
     */
    @Override
    protected void decode(byte[] pkcs8) throws InvalidKeyException {

        // Check if the key algorithm is an EC key algorithm
        if (ObjectID.Algorithms.id_ecPublicKey.equals(private_key_algorithm.getAlgorithm()) == false) {
            // The algorithm must be id_ecPublicKey; any other OID is rejected before the
            // parameters are read.
            throw new InvalidKeyException("The private key algorithm identifier '" + private_key_algorithm.getAlgorithm() + "' is not supported; must contain a supported EC private key type = supported ['"
                            + ObjectID.Algorithms.id_ecPublicKey + "']");
        }

        // Read the AlgorithmID parameters field. Parameters field must be
        // present.
        ASN1Object params = private_key_algorithm.getParameter();
        // The parameters are required because neither key value form carries the domain
        // parameters, and encode() later needs their field.
        if (params == null) {
            throw new InvalidKeyException("The private key algorithm identifier '" + private_key_algorithm.getAlgorithm()
                            + "' does not contain parameters; for an EC private key, parameters are required");
        }
        try {
            // Read the EC domain parameters from AlgorithmID
            domainParams = EcParameterFactory.getInstance(params);
        }
        catch (CodingException x) {
            throw new InvalidKeyException("The private key algorithm identifier '" + private_key_algorithm.getAlgorithm() + "' must contain ECDomainParameters", x);
        }

        // Check the private key value
        if (pkcs8 == null) {
            throw new InvalidKeyException("Private key value is null");
        }

        // Decode the DER encoding of the private key value
        ASN1Object ecPrivateKey = null;
        try {
            // Malformed DER is reported here, before the type checks below.
            ecPrivateKey = DerCoder.decode(pkcs8);
        }
        catch (CodingException x) {
            throw new InvalidKeyException("Invalid DER encoding of the EC private key value", x);
        }

        // Every CodingException thrown in this block, including the nested ones, ends up wrapped
        // as an InvalidKeyException below.
        try {

            BigInteger s = null;

            // The private key value is either an INTEGER or an ECPrivateKey SEQUENCE
            if (ecPrivateKey.getAsnType().equals(ASN.INTEGER)) {
                // INTEGER: read the s BIGINTEGER
                try {
                    // In the INTEGER form the INTEGER value is the scalar itself. The format is
                    // recorded from the form found, so re-encoding keeps that form unless
                    // setFormat is called.
                    s = (BigInteger)((INTEGER)ecPrivateKey).getValue();
                }
                catch (ClassCastException x) {
                    throw new CodingException("Must be a INTEGER", x);
                }
                // Private key format is PKCS#8-Entrust
                format = EcPrivateKey.FORMAT_PKCS8_ENTRUST;
            }
            else if (ecPrivateKey.getAsnType().equals(ASN.SEQUENCE)) {
                // SEQUENCE
                SEQUENCE sequence = null;
                try {
                    sequence = (SEQUENCE)ecPrivateKey;
                }
                catch (ClassCastException x) {
                    throw new CodingException("Must be a SEQUENCE", x);
                }
                // At least 2 components
                int componentCount = sequence.countComponents();
                // Only version and privateKey are read; any further components of the SEQUENCE are
                // accepted and ignored.
                if (componentCount < 2) {
                    throw new CodingException("Not enough components; expected: 2 (or more), found: " + componentCount);
                }
                // Read ECPrivateKey.version
                int version = -1;
                try {
                    try {
                        // A first component that is not an INTEGER raises ClassCastException,
                        // which becomes a CodingException carrying the component name.
                        version = ((BigInteger)((INTEGER)sequence.getComponentAt(0)).getValue()).intValue();
                    }
                    catch (ClassCastException x) {
                        throw new CodingException("Must be an ASN.1 INTEGER");
                    }
                    // Only version 1 is accepted, the same value encode() writes.
                    if (version != 0x01) {
                        throw new CodingException("Unsupported version; supported: 1, found: " + version);
                    }
                }
                catch (CodingException x) {
                    throw new CodingException("Invalid component 'ECPrivateKey.version'", x);
                }
                // Read the s BIGINTEGER from ECPrivateKey.privateKey
                try {
                    byte[] sbs = (byte[])((OCTET_STRING)sequence.getComponentAt(1)).getValue();
                    // Signum 1 reads the octets as an unsigned big-endian number, so {0x80} gives
                    // 128 rather than -128, and leading zero octets do not change the value.
                    s = new BigInteger(0x01, sbs);
                }
                catch (ClassCastException x) {
                    throw new CodingException("Invalid component 'ECPrivateKey.privateKey': Must be an ASN.1 OCTET STRING", x);
                }
                // Private key is PKCS8
                format = EcPrivateKey.FORMAT_PKCS8;
            }
            else {
                // Not an INTEGER, nor a SEQUENCE
                throw new CodingException("Must be an ASN.1 SEQUENCE or an INTEGER");
            }

            // Set the private scalar value
            this.privateScalar = s;

        }
        catch (CodingException x) {
            throw new InvalidKeyException("ECPrivateKey decode error", x);
        }

    }

    /**
     * Encodes this EC private key value using the current format.
     * 
     * @return The DER encoding of this EC private key value.
     */
    @Override
    protected byte[] encode() {
        // The current format decides the value form; a key decoded from an INTEGER re-encodes as
        // an INTEGER.
        if (format.equals(FORMAT_PKCS8_ENTRUST)) {

            // Encode the private key value as an INTEGER
            return iaik.asn1.DerCoder.encode(new INTEGER(privateScalar));

        }
        else {

            // Encode the private key value as an ECPrivateKey SEQUENCE
            SEQUENCE privateKey = new SEQUENCE();
            // Component 1: the version (1)
            privateKey.addComponent(new INTEGER(0x01));
            // Component 2: the octet encoding of privateKey, holding s
            privateKey.addComponent(new OCTET_STRING(EcParameterFactory.integerToOctetString(privateScalar, domainParams.getCurve().getField())));
            return iaik.asn1.DerCoder.encode(privateKey);

        }

    }

    /**
     * Overloaded to recreate the PKCS#8 structure before returning its encoding.
     *  
     * @return The PKCS#8 DER encoding of the private key.
     */
    @Override
    public byte[] getEncoded() {
        // Recreate PKCS#8 structure
        createPrivateKeyInfo();
        // createPrivateKeyInfo runs on every call, so a format changed with setFormat after
        // construction shows in the returned encoding.
        return super.getEncoded();
    }

    /**
     * Gets the EC domain parameters associated with this EC private key.
     * 
     * @return The EC domain parameters.
     */
    public EcParameterSpecWithName getParams() {
        return domainParams;
    }

}
