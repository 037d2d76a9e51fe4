package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.UnsupportedECDomainException;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.util.CryptoUtils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.HashMap;
import java.util.Map;

/**
 * EC domain parameters encode / decode helper.
 */
public final class EcParameterFactory {

    // Ensure no instances (static helper class only)
    private EcParameterFactory() {
    }

    // The primes for which the curve arithmetic has a dedicated reduction
    static final BigInteger P192_PRIME = BigInteger.ONE.shiftLeft(192).subtract(BigInteger.ONE.shiftLeft(64)).subtract(BigInteger.ONE);
    static final BigInteger P224_PRIME = BigInteger.ONE.shiftLeft(224).subtract(BigInteger.ONE.shiftLeft(96)).add(BigInteger.ONE);
    static final BigInteger P256_PRIME = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE.shiftLeft(224))
        .add(BigInteger.ONE.shiftLeft(192)).add(BigInteger.ONE.shiftLeft(96)).subtract(BigInteger.ONE);
    static final BigInteger FAST_REDUCTION_PRIME = BigInteger.ONE.shiftLeft(384).subtract(BigInteger.ONE.shiftLeft(128))
        .subtract(BigInteger.ONE.shiftLeft(96)).add(BigInteger.ONE.shiftLeft(32)).subtract(BigInteger.ONE);
    static final BigInteger P521_PRIME = BigInteger.ONE.shiftLeft(521).subtract(BigInteger.ONE);

    // Named curves, looked up by OID or by name
    private static final Map curveByName = new HashMap(); //NOTE: name keys in lowercase
    static {
        // Lookup by OID
        curveByName.put("1.3.132.0.9", NamedCurve.ansix9p160k1);
        curveByName.put("1.3.132.0.8", NamedCurve.ansix9p160r1);
        curveByName.put("1.3.132.0.30", NamedCurve.ansix9p160r2);
        curveByName.put("1.3.132.0.31", NamedCurve.ansix9p192k1);
        curveByName.put("1.2.840.10045.3.1.1", NamedCurve.ansix9p192r1);
        curveByName.put("1.3.132.0.32", NamedCurve.ansix9p224k1);
        curveByName.put("1.3.132.0.33", NamedCurve.ansix9p224r1);
        curveByName.put("1.3.132.0.10", NamedCurve.ansix9p256k1);
        curveByName.put("1.2.840.10045.3.1.7", NamedCurve.ansix9p256r1);
        curveByName.put("1.3.132.0.34", NamedCurve.ansix9p384r1);
        curveByName.put("1.3.132.0.35", NamedCurve.ansix9p521r1);
        curveByName.put("1.3.36.3.3.2.8.1.1.1", NamedCurve.brainpoolP160r1);
        curveByName.put("1.3.36.3.3.2.8.1.1.2", NamedCurve.brainpoolP160t1);
        curveByName.put("1.3.36.3.3.2.8.1.1.3", NamedCurve.brainpoolP192r1);
        curveByName.put("1.3.36.3.3.2.8.1.1.4", NamedCurve.brainpoolP192t1);
        curveByName.put("1.3.36.3.3.2.8.1.1.5", NamedCurve.brainpoolP224r1);
        curveByName.put("1.3.36.3.3.2.8.1.1.6", NamedCurve.brainpoolP224t1);
        curveByName.put("1.3.36.3.3.2.8.1.1.7", NamedCurve.brainpoolP256r1);
        curveByName.put("1.3.36.3.3.2.8.1.1.8", NamedCurve.brainpoolP256t1);
        curveByName.put("1.3.36.3.3.2.8.1.1.9", NamedCurve.brainpoolP320r1);
        curveByName.put("1.3.36.3.3.2.8.1.1.10", NamedCurve.brainpoolP320t1);
        curveByName.put("1.3.36.3.3.2.8.1.1.11", NamedCurve.brainpoolP384r1);
        curveByName.put("1.3.36.3.3.2.8.1.1.12", NamedCurve.brainpoolP384t1);
        curveByName.put("1.3.36.3.3.2.8.1.1.13", NamedCurve.brainpoolP512r1);
        curveByName.put("1.3.36.3.3.2.8.1.1.14", NamedCurve.brainpoolP512t1);
        // Alias names
        curveByName.put("ansix9p160k1", NamedCurve.ansix9p160k1);
        curveByName.put("ansix9p160r1", NamedCurve.ansix9p160r1);
        curveByName.put("ansix9p160r2", NamedCurve.ansix9p160r2);
        curveByName.put("ansix9p192k1", NamedCurve.ansix9p192k1);
        curveByName.put("ansix9p192r1", NamedCurve.ansix9p192r1);
        curveByName.put("ansix9p224k1", NamedCurve.ansix9p224k1);
        curveByName.put("ansix9p224r1", NamedCurve.ansix9p224r1);
        curveByName.put("ansix9p256k1", NamedCurve.ansix9p256k1);
        curveByName.put("ansix9p256r1", NamedCurve.ansix9p256r1);
        curveByName.put("ansix9p384r1", NamedCurve.ansix9p384r1);
        curveByName.put("ansix9p521r1", NamedCurve.ansix9p521r1);
        // Alias names
        curveByName.put("ansip160k1", NamedCurve.ansix9p160k1);
        curveByName.put("ansip160r1", NamedCurve.ansix9p160r1);
        curveByName.put("ansip160r2", NamedCurve.ansix9p160r2);
        curveByName.put("ansip192k1", NamedCurve.ansix9p192k1);
        curveByName.put("ansip192r1", NamedCurve.ansix9p192r1);
        curveByName.put("ansip224k1", NamedCurve.ansix9p224k1);
        curveByName.put("ansip224r1", NamedCurve.ansix9p224r1);
        curveByName.put("ansip256k1", NamedCurve.ansix9p256k1);
        curveByName.put("ansip256r1", NamedCurve.ansix9p256r1);
        curveByName.put("ansip384r1", NamedCurve.ansix9p384r1);
        curveByName.put("ansip521r1", NamedCurve.ansix9p521r1);
        // Alias names
        curveByName.put("p-192", NamedCurve.ansix9p192r1);
        curveByName.put("p-224", NamedCurve.ansix9p224r1);
        curveByName.put("p-256", NamedCurve.ansix9p256r1);
        curveByName.put("p-384", NamedCurve.ansix9p384r1);
        curveByName.put("p-521", NamedCurve.ansix9p521r1);
        // Alias names
        curveByName.put("secp160k1", NamedCurve.ansix9p160k1);
        curveByName.put("secp160r1", NamedCurve.ansix9p160r1);
        curveByName.put("secp160r2", NamedCurve.ansix9p160r2);
        curveByName.put("secp192k1", NamedCurve.ansix9p192k1);
        curveByName.put("secp192r1", NamedCurve.ansix9p192r1);
        curveByName.put("secp224k1", NamedCurve.ansix9p224k1);
        curveByName.put("secp224r1", NamedCurve.ansix9p224r1);
        curveByName.put("secp256k1", NamedCurve.ansix9p256k1);
        curveByName.put("secp256r1", NamedCurve.ansix9p256r1);
        curveByName.put("secp384r1", NamedCurve.ansix9p384r1);
        curveByName.put("secp521r1", NamedCurve.ansix9p521r1);
        // Alias names
        curveByName.put("brainpoolp160r1", NamedCurve.brainpoolP160r1);
        curveByName.put("brainpoolp160t1", NamedCurve.brainpoolP160t1);
        curveByName.put("brainpoolp192r1", NamedCurve.brainpoolP192r1);
        curveByName.put("brainpoolp192t1", NamedCurve.brainpoolP192t1);
        curveByName.put("brainpoolp224r1", NamedCurve.brainpoolP224r1);
        curveByName.put("brainpoolp224t1", NamedCurve.brainpoolP224t1);
        curveByName.put("brainpoolp256r1", NamedCurve.brainpoolP256r1);
        curveByName.put("brainpoolp256t1", NamedCurve.brainpoolP256t1);
        curveByName.put("brainpoolp320r1", NamedCurve.brainpoolP320r1);
        curveByName.put("brainpoolp320t1", NamedCurve.brainpoolP320t1);
        curveByName.put("brainpoolp384r1", NamedCurve.brainpoolP384r1);
        curveByName.put("brainpoolp384t1", NamedCurve.brainpoolP384t1);
        curveByName.put("brainpoolp512r1", NamedCurve.brainpoolP512r1);
        curveByName.put("brainpoolp512t1", NamedCurve.brainpoolP512t1);
    }

    // Named curves with unique key sizes
    private static final Map curveBySize = new HashMap();
    static {
        // The curve chosen for each size is what both getInstance(int) and the "ECDSA-<size>"
        // names return, so changing an entry changes both.
        curveBySize.put(new Integer(160), NamedCurve.ansix9p160k1);
        curveBySize.put(new Integer(192), NamedCurve.ansix9p192r1);
        curveBySize.put(new Integer(224), NamedCurve.ansix9p224r1);
        curveBySize.put(new Integer(256), NamedCurve.ansix9p256r1);
        curveBySize.put(new Integer(320), NamedCurve.brainpoolP320t1);
        curveBySize.put(new Integer(384), NamedCurve.ansix9p384r1);
        curveBySize.put(new Integer(512), NamedCurve.brainpoolP512t1);
        curveBySize.put(new Integer(521), NamedCurve.ansix9p521r1);
    }

    // Mapping used by 'getEntrustKeyType'
    private static final Map keyTypeByOid = new HashMap();
    static {
        // Each value here, passed back to getInstance(String), resolves to the curve with the same
        // OID. "EC-" is stripped, and the remainder ("p-256", "ansix9p160k1", "brainpoolp160r1")
        // is a key of curveByName. Keep the two maps in step when adding a curve.
        keyTypeByOid.put("1.2.840.10045.3.1.1", "EC-P-192");
        keyTypeByOid.put("1.3.132.0.33", "EC-P-224");
        keyTypeByOid.put("1.2.840.10045.3.1.7", "EC-P-256");
        keyTypeByOid.put("1.3.132.0.34", "EC-P-384");
        keyTypeByOid.put("1.3.132.0.35", "EC-P-521");
        keyTypeByOid.put("1.3.132.0.9", "EC-ansix9p160k1");
        keyTypeByOid.put("1.3.132.0.8", "EC-ansix9p160r1");
        keyTypeByOid.put("1.3.132.0.30", "EC-ansix9p160r2");
        keyTypeByOid.put("1.3.132.0.31", "EC-ansix9p192k1");
        keyTypeByOid.put("1.3.132.0.32", "EC-ansix9p224k1");
        keyTypeByOid.put("1.3.132.0.10", "EC-ansix9p256k1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.1", "EC-brainpoolP160r1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.2", "EC-brainpoolP160t1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.3", "EC-brainpoolP192r1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.4", "EC-brainpoolP192t1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.5", "EC-brainpoolP224r1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.6", "EC-brainpoolP224t1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.7", "EC-brainpoolP256r1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.8", "EC-brainpoolP256t1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.9", "EC-brainpoolP320r1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.10", "EC-brainpoolP320t1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.11", "EC-brainpoolP384r1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.12", "EC-brainpoolP384t1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.13", "EC-brainpoolP512r1");
        keyTypeByOid.put("1.3.36.3.3.2.8.1.1.14", "EC-brainpoolP512t1");
    }

    // Field types
    private static ObjectID primeFieldType = new ObjectID("1.2.840.10045.1.1");
    private static ObjectID characteristic2FieldType = new ObjectID("1.2.840.10045.1.2");
    private static ObjectID gnBasisType = new ObjectID("1.2.840.10045.1.2.3.1");
    private static ObjectID tpBasisType = new ObjectID("1.2.840.10045.1.2.3.2");
    private static ObjectID ppBasisType = new ObjectID("1.2.840.10045.1.2.3.3");

    /**
     * Get instance for ANSI X9.62 prime256v1 domain (aka. NIST P-256).
     */
    public static EcParameterSpecWithName getInstance() {
        // Returns the shared cached P-256 instance itself.
        return ansix9p256r1Params();
    }

    /**
     * Get instance for EC domain matching key size.
     *
     * @param keySize
     *            The desired key size in bits. Key sizes that may be provided
     *            are: <br>
     *            160: ansix9p160k1<br>
     *            192: ansix9p192r1<br>
     *            224: ansix9p224r1<br>
     *            256: ansix9p256r1<br>
     *            320: brainpoolP320t1<br>
     *            384: ansix9p384r1<br>
     *            512: brainpoolP512t1<br>
     *            521: ansix9p521r1
     * @return An EC domain parameters instance matching the requested key size.
     * @exception UnsupportedECDomainException
     *                The specified key size is not supported.
     */
    public static EcParameterSpecWithName getInstance(int keySize) throws UnsupportedECDomainException {
        // One curve per size: 160 gives the k1 curve, and 320 and 512 give the brainpool t1
        // curves. Any other size, including zero and negative values, throws.
        NamedCurve namedCurve = (NamedCurve) curveBySize.get(new Integer(keySize)); // Lookup
        if (namedCurve == null) {
            throw new UnsupportedECDomainException(keySize); // No match
        }
        return namedCurveParams(namedCurve);
    }

    /**
     * Get instance for 'named' EC domain.
     * <p>
     * The name can be an object identifier (OID) value, in dot-delimited
     * notation. For example: "1.2.840.10045.3.1.7" identifies the
     * ansix9p256r1 EC domain.
     * <p>
     * The provided name is also matched against a list of known names - the
     * following list of names are currently supported:
     * <pre>
     * OID:                   Curve name:            Aliases:
     * 1.3.132.0.9            ansix9p160k1
     * 1.3.132.0.8            ansix9p160r1
     * 1.3.132.0.30           ansix9p160r2
     * 1.3.132.0.31           ansix9p192k1
     * 1.2.840.10045.3.1.1    ansix9p192r1           ECDSA-192, EC-P-192, P-192, secp192r1
     * 1.3.132.0.32           ansix9p224k1
     * 1.3.132.0.33           ansix9p224r1           ECDSA-224, EC-P-224, P-224, secp224r1
     * 1.3.132.0.10           ansix9p256k1
     * 1.2.840.10045.3.1.7    ansix9p256r1           ECDSA-256, EC-P-256, P-256, secp256r1
     * 1.3.132.0.34           ansix9p384r1           ECDSA-384, EC-P-384, P-384, secp384r1
     * 1.3.132.0.35           ansix9p521r1           ECDSA-521, EC-P-521, P-521, secp521r1
     * 1.3.36.3.3.2.8.1.1.1   brainpoolP160r1
     * 1.3.36.3.3.2.8.1.1.2   brainpoolP160t1
     * 1.3.36.3.3.2.8.1.1.3   brainpoolP192r1
     * 1.3.36.3.3.2.8.1.1.4   brainpoolP192t1
     * 1.3.36.3.3.2.8.1.1.5   brainpoolP224r1
     * 1.3.36.3.3.2.8.1.1.6   brainpoolP224t1
     * 1.3.36.3.3.2.8.1.1.7   brainpoolP256r1         
     * 1.3.36.3.3.2.8.1.1.8   brainpoolP256t1      
     * 1.3.36.3.3.2.8.1.1.9   brainpoolP320r1
     * 1.3.36.3.3.2.8.1.1.10  brainpoolP320t1
     * 1.3.36.3.3.2.8.1.1.11  brainpoolP384r1
     * 1.3.36.3.3.2.8.1.1.12  brainpoolP384t1
     * 1.3.36.3.3.2.8.1.1.13  brainpoolP512r1      
     * 1.3.36.3.3.2.8.1.1.14  brainpoolP512t1 
     * </pre>
     * In addition, names may be prefixed with "EC-", and key sizes may be given
     * as "ECDSA-&lt;size&gt;". For example, "EC-brainpoolp256r1" maps to the
     * brainpoolP256r1 EC domain.
     *
     * @param name
     *            The EC domain name in string form.
     * @return An EC domain parameters instance matching the requested name.
     * @exception UnsupportedECDomainException
     *                The name does not match a supported EC domain.
     */
    public static EcParameterSpecWithName getInstance(String name) throws UnsupportedECDomainException {
        NamedCurve namedCurve = null;
        if (name != null) {
            String lowerName = name.toLowerCase();
            // Every name key in curveByName is lowercase and the input is lowercased before
            // lookup, so matching ignores case; a key added with capitals would never be found.
            // OIDs share the map with names, so a dotted OID string also resolves here.
            namedCurve = (NamedCurve) curveByName.get(lowerName);
            if (namedCurve == null) {
                // Prefixes are tried only after a direct lookup fails. "ec-" strips three
                // characters and allows one more direct lookup: "EC-P-256" finds "p-256" and
                // "EC-1.2.840.10045.3.1.7" finds the OID. The remainder is not checked for
                // "ecdsa-", so "EC-ECDSA-256" is rejected.
                if (lowerName.startsWith("ec-")) {
                    namedCurve = (NamedCurve) curveByName.get(lowerName.substring(3));
                } else if (lowerName.startsWith("ecdsa-")) {
                    try {
                        // "ECDSA-" followed by a decimal size goes through the size table, so
                        // "ECDSA-320" gives brainpoolP320t1. A size missing from the table throws
                        // from getInstance(int) and passes through unchanged. Only an unparsable
                        // size is caught below.
                        return getInstance(Integer.parseInt(lowerName.substring(6)));
                    } catch (NumberFormatException e) {
                        throw new UnsupportedECDomainException(name); // The key size name was malformed
                    }
                }
            }
        }
        if (namedCurve == null) {
            // Reached for a null name, an unknown name, or an "ec-" name whose remainder is
            // unknown.
            throw new UnsupportedECDomainException(name); // No match
        }
        return namedCurveParams(namedCurve);
    }

    /**
     * Get instance for explicitly specified EC domain.
     *
     * @param params
     *            EC domain parameters.
     * @return An instance of EC domain parameters.
     */
    public static EcParameterSpecWithName getSpecifiedInstance(ECParameterSpec params) {
        // Clearing the name makes toASN1Object write the explicit SEQUENCE for this instance, even
        // when the values match a named curve.
        EcParameterSpecWithName result = new EcParameterSpecWithName(params);
        result.setDomainName((ObjectID) null); // Clear the name
        result.setFormat(EcParameterFormat.specified); // Set parameter format
        return result;
    }

    /**
     * Get instance for matching 'named' EC domain. The provided EC domain is
     * matched against the EC domains with known OID names.
     * <p>
     * Note: The following list of supported EC domains are currently matched against:
     * <ul>
     * <li>ansix9p160k1</li>
     * <li>ansix9p160r1</li>
     * <li>ansix9p160r2</li>
     * <li>ansix9p192k1</li>
     * <li>ansix9p192r1</li>
     * <li>ansix9p224k1</li>
     * <li>ansix9p224r1</li>
     * <li>ansix9p256k1</li>
     * <li>ansix9p256r1</li>
     * <li>ansix9p384r1</li>
     * <li>ansix9p521r1</li>
     * <li>brainpoolP160r1</li>
     * <li>brainpoolP160t1</li>
     * <li>brainpoolP192r1</li>
     * <li>brainpoolP192t1</li>
     * <li>brainpoolP224r1</li>
     * <li>brainpoolP224t1</li>
     * <li>brainpoolP256r1</li>
     * <li>brainpoolP256t1</li>
     * <li>brainpoolP320r1</li>
     * <li>brainpoolP320t1</li>
     * <li>brainpoolP384r1</li>
     * <li>brainpoolP384t1</li>
     * <li>brainpoolP512r1</li>
     * <li>brainpoolP512t1</li>
     * </ul>
     * <p>
     * This method performs a lookup of EC domain parameters; that is,
     * it simply matches the provided domain parameters against a list
     * of EC domains with known OID names and either returns a named
     * instance on a match, or throws an exception on no match.
     *
     * @param params
     *            The EC domain parameters to search/match upon.
     * @return An instance of EC domain parameters.
     * @exception UnsupportedECDomainException
     *                EC domain parameters do not match a named EC domain.
     */
    public static EcParameterSpecWithName getNamedInstance(ECParameterSpec params) throws UnsupportedECDomainException {
        // An instance that already carries a domain name is returned as it is: not a copy, and
        // with its format unchanged.
        if (params instanceof EcParameterSpecWithName) {
            EcParameterSpecWithName paramsWithName = (EcParameterSpecWithName)params;
            if (paramsWithName.getDomainName() != null) {
                return paramsWithName; // Already named; nothing more to do
            }
        }

        // Find matching domain, if any, and retrieve its name
        ObjectID name = null;
        // Only curves with the same field size are compared. A null params maps to -1, matches no
        // case and ends in the exception below. A characteristic-two field reports m as its size,
        // but every curve listed is over a prime field, so the field comparison in sameCurve never
        // matches it.
        switch (params == null ? -1 : params.getCurve().getField().getFieldSize()) {
            case 160 :
                // Check matches for supported curves of size 160 bits.
                if (isSameDomain(params, ansix9p160k1Params())) {
                    name = ansix9p160k1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, ansix9p160r1Params())) {
                    name = ansix9p160r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, ansix9p160r2Params())) {
                    name = ansix9p160r2Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP160r1Params())) {
                    name = brainpoolP160r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP160t1Params())) {
                    name = brainpoolP160t1Params().getDomainName();
                    break;
                }
                break;
            case 192 :
                // Check matches for supported curves of size 192 bits.
                if (isSameDomain(params, ansix9p192k1Params())) {
                    name = ansix9p192k1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, ansix9p192r1Params())) {
                    name = ansix9p192r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP192r1Params())) {
                    name = brainpoolP192r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP192t1Params())) {
                    name = brainpoolP192t1Params().getDomainName();
                    break;
                }
                break;
            case 224 :
                // Check matches for supported curves of size 224 bits.
                if (isSameDomain(params, ansix9p224k1Params())) {
                    name = ansix9p224k1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, ansix9p224r1Params())) {
                    name = ansix9p224r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP224r1Params())) {
                    name = brainpoolP224r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP224t1Params())) {
                    name = brainpoolP224t1Params().getDomainName();
                    break;
                }
                break;
            case 256 :
                // Check matches for supported curves of size 256 bits.
                if (isSameDomain(params, ansix9p256k1Params())) {
                    name = ansix9p256k1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, ansix9p256r1Params())) {
                    name = ansix9p256r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP256r1Params())) {
                    name = brainpoolP256r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP256t1Params())) {
                    name = brainpoolP256t1Params().getDomainName();
                    break;
                }
                break;
            case 320 :
                // Check matches for supported curves of size 320 bits.
                if (isSameDomain(params, brainpoolP320r1Params())) {
                    name = brainpoolP320r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP320t1Params())) {
                    name = brainpoolP320t1Params().getDomainName();
                    break;
                }
                break;
            case 384 :
                // Check matches for supported curves of size 384 bits.
                if (isSameDomain(params, ansix9p384r1Params())) {
                    name = ansix9p384r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP384r1Params())) {
                    name = brainpoolP384r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP384t1Params())) {
                    name = brainpoolP384t1Params().getDomainName();
                    break;
                }
                break;
            case 512 :
                // Check matches for supported curves of size 512 bits.
                if (isSameDomain(params, brainpoolP512r1Params())) {
                    name = brainpoolP512r1Params().getDomainName();
                    break;
                }
                if (isSameDomain(params, brainpoolP512t1Params())) {
                    name = brainpoolP512t1Params().getDomainName();
                    break;
                }
                break;
            case 521 :
                // Check matches for supported curves of size 521 bits.
                if (isSameDomain(params, ansix9p521r1Params())) {
                    name = ansix9p521r1Params().getDomainName();
                    break;
                }
                break;
        }
        // Also reached for a field size with no case above, such as 163 bits.
        if (name == null) {
            throw new UnsupportedECDomainException(
                "The EC domain parameters provided do not match any of the supported"
                    + " 'named' EC domains; conversion to 'named' EC domain parameter"
                    + " representation is not possible",
                null);
        }
        // The result wraps the caller's parameters. Only the name is taken from the matching table
        // entry.
        EcParameterSpecWithName result = new EcParameterSpecWithName(params);
        result.setDomainName(name);
        result.setFormat(EcParameterFormat.named);
        return result;
    }

    /**
     * Get instance for an EC domain represented in 'implicitCA' format.
     *
     * @param params
     *            Implicit CA EC domain parameters.
     * @return An instance of EC domain parameters in 'implicitCA' format.
     *
     * @see #setConfiguredImplicitCaParams(ECParameterSpec)
     */
    public static EcParameterSpecWithName getImplicitCaInstance(ECParameterSpec params) {
        EcParameterSpecWithName result = new EcParameterSpecWithName(params);
        // With no name and the 'implicitCA' format, toASN1Object writes ASN.1 NULL. A decoder then
        // needs the CA's parameters to recover the values.
        result.setDomainName((ObjectID) null); // Clear the name
        result.setFormat(EcParameterFormat.implicitCA); // Set parameter format
        return result;
    }

    /**
     * Get instance of parameters for explicitly specified EC domain.
     *
     * @param params
     *            EC domain parameters.
     * @param format
     *            The format that shall be used to represent the EC domain parameters.
     * @return An instance of EC domain parameters.
     * @exception UnsupportedECDomainException
     *                The provided EC domain parameter
     *                does not match known 'named' EC domains.
     * @exception IllegalArgumentException
     *                The specified format is not supported
     *                or the parameters are null.
     */
    public static EcParameterSpecWithName getInstance(ECParameterSpec params, EcParameterFormat format) throws UnsupportedECDomainException, IllegalArgumentException {
        if (params == null) {
            throw new IllegalArgumentException("EC domain parameters are required ('params' cannot be null)");
        }
        if (format == null) {
            throw new IllegalArgumentException("EC domain parameter format is required ('format' cannot be null)");
        }
        // Every listed constant returns. The throw below is reached only by an EcParameterFormat
        // constant that has no case here.
        switch (format) {
            case specified:
                return getSpecifiedInstance(params);
            case named:
                // Only the 'named' format can throw UnsupportedECDomainException.
                return getNamedInstance(params);
            case implicitCA:
                return getImplicitCaInstance(params);
        }
        throw new IllegalArgumentException("Unsupported EC parameter format; found: '" + format + "', supported: ['" + EcParameterFormat.specified + "', '" + EcParameterFormat.named + "', '" + EcParameterFormat.implicitCA + "']");
    }

    /**
     * Get the name of the EC domain.
     * <p>
     * Returns an ObjectID object that identifies the EC domain (if it matches
     * a known EC domain).
     *
     * @param params
     *            The EC domain parameters.
     * @return The OID of the EC domain.
     * @exception UnsupportedECDomainException
     *                The provide EC domain parameters do not match any of the
     *                known (supported) 'named' EC domains.
     */
    public static ObjectID getDomainName(ECParameterSpec params) throws UnsupportedECDomainException {
        // Also throws for null params, which getNamedInstance treats as no match.
        return getNamedInstance(params).getDomainName();
    }

    /**
     * Get instance of EC domain parameters.
     *
     * @param encodedParams
     *            ECDomainParameters in ASN.1 form.
     * @return An EC domain parameters instance.
     * @exception CodingException
     *                The ECDomainParameters could not be decoded; the
     *                instance is not valid.
     */
    public static EcParameterSpecWithName getInstance(ASN1Object encodedParams) throws CodingException {
        // No CA parameters are supplied, so a NULL ('implicitCA') encoding is resolved by the
        // default policy in resolveImplicitCaParams.
        return getInstance(encodedParams, null);
    }

    /**
     * Get instance of EC domain parameters with possibly 'implicitCA' format.
     *
     * @param encodedParams
     *            ECDomainParameters in ASN.1 form.
     * @param implicitCAParams The EC domain parameters employed by the relevant CA
     * that are to be used in resolving an EC domain represented in 'implicitCA'
     * format (if any). If null, then an attempt is made to resolve the domain
     * parameters using a default policy.
     * @return An EC domain parameters instance.
     * @exception CodingException
     *                The ECDomainParameters could not be decoded; the instance is not valid.
     */
    public static EcParameterSpecWithName getInstance(ASN1Object encodedParams, ECParameterSpec implicitCAParams) throws CodingException {
        // Null is rejected before the try block, so it surfaces as IllegalArgumentException rather
        // than CodingException.
        if (encodedParams == null) {
            throw new IllegalArgumentException("Encoded EC domain parameters are required; 'params' cannot be null");
        }
        try {
            // One explicit context-specific tag is removed. The inner value then selects the
            // format by its ASN.1 type: SEQUENCE is 'specified', OBJECT IDENTIFIER is 'named', and
            // NULL is 'implicitCA'.
            if (encodedParams.isA(ASN.CON_SPEC)) {
                encodedParams = (ASN1Object)((CON_SPEC) encodedParams).getValue(); // Remove explicit tag
            }

            // Cater for 'specified' format.
            if (encodedParams.isA(ASN.SEQUENCE)) {
                try {
                    SEQUENCE seq = null;
                    try {
                        seq = (SEQUENCE) encodedParams;
                    } catch (Exception ex) {
                        throw new CodingException("SpecifiedECDomain must be a SEQUENCE");
                    }
                    int count = seq.countComponents();
                    // version, fieldID, curve, base and order are required. cofactor (index 5) and
                    // hash (index 6) are optional, and components after index 6 are not read.
                    if (count < 5) {
                        throw new CodingException("Not enough components (expected: 5, found: " + count + ")");
                    }

                    // Get 'SpecifiedECDomain.version'
                    EcParameterSpecWithName.SpecifiedECDomainVersion version = null;
                    try {
                        try {
                            version = EcParameterSpecWithName.SpecifiedECDomainVersion.valueOf(((BigInteger) ((INTEGER) seq.getComponentAt(0)).getValue()).intValue());
                        } catch (ClassCastException errInteger) {
                            throw new CodingException("'SpecifiedECDomainVersion' must be an INTEGER", errInteger);
                        }
                    } catch (Exception errVersion) {
                        throw new CodingException("Invalid component 'SpecifiedECDomain.version'", errVersion);
                    }

                    // Get 'SpecifiedECDomain.fieldID'
                    ECField field = null;
                    try {
                        // Decode order matters: the curve is built over this field, and the base
                        // point is then decoded against that curve.
                        field = decodeField(seq.getComponentAt(1));
                    } catch (Exception errField) {
                        throw new CodingException("Invalid component 'SpecifiedECDomain.fieldID'", errField);
                    }

                    // Get 'SpecifiedECDomain.curve'
                    EllipticCurve curve = null;
                    try {
                        curve = decodeCurve(seq.getComponentAt(2), field);
                    } catch (Exception errCurve) {
                        throw new CodingException("Invalid component 'SpecifiedECDomain.curve'", errCurve);
                    }

                    // Get 'SpecifiedECDomain.base'
                    ECPoint base = null;
                    try {
                        base = EcPublicKey.decodePoint((byte[]) ((OCTET_STRING) seq.getComponentAt(3)).getValue(), curve);
                    } catch (Exception errBase) {
                        throw new CodingException("Invalid component 'SpecifiedECDomain.base'", errBase);
                    }

                    // Get 'SpecifiedECDomain.order'
                    BigInteger order = null;
                    try {
                        order = (BigInteger) ((INTEGER) seq.getComponentAt(4)).getValue();
                    } catch (Exception errOrder) {
                        throw new CodingException("Invalid component 'SpecifiedECDomain.order'", errOrder);
                    }

                    // Get 'SpecifiedECDomain.cofactor'
                    int cofactor = 0;
                    if (count > 5) {
                        try {
                            cofactor = ((BigInteger) ((INTEGER) seq.getComponentAt(5)).getValue()).intValue();
                        } catch (Exception errCofactor) {
                            throw new CodingException("Invalid component 'SpecifiedECDomain.cofactor'", errCofactor);
                        }
                    } else {
                        // Without an encoded cofactor, the value is derived from the field size
                        // and the order. For a 256-bit prime field with an order close to the
                        // field prime, this yields 1.
                        cofactor = computeCofactor(field, order);
                    }

                    // Get 'SpecifiedECDomain.hash'
                    AlgorithmID hash = null;
                    if (count > 6) {
                        try {
                            hash = new AlgorithmID(seq.getComponentAt(6));
                        } catch (Exception errCofactor) {
                            throw new CodingException("Invalid component 'SpecifiedECDomain.cofactor'", errCofactor);
                        }
                    }

                    // Build 'SpecifiedECDomain'
                    return new EcParameterSpecWithName(curve, base, order, cofactor, version, hash);
                } catch (Exception errSpecified) {
                    // Every failure in the 'specified' branch, including the CodingExceptions
                    // thrown above, is wrapped here and again by the outer handler. The cause
                    // chain then reads "ECDomainParameters decode error", then this message, then
                    // the per-component message.
                    throw new CodingException("Invalid component 'ECDomainParameters.specified': SpecifiedECDomain decode error", errSpecified);
                }
            }

            // Cater for 'named' format.
            if (encodedParams.isA(ASN.ObjectID)) {
                ObjectID named = (ObjectID) encodedParams;
                try {
                    // The OID's dotted string goes through the same lookup as getInstance(String).
                    // An encoded OID absent from curveByName fails here even when its values would
                    // match a known curve.
                    return EcParameterFactory.getInstance(named.getID());
                } catch (UnsupportedECDomainException ex) {
                    throw new CodingException("Invalid component 'ECDomainParameters.named': The ECDomainParameters contain the named EC domain '" + named + "', but this domain is not recognized as a known domain and thus the parameters cannot be determined", ex);
                }
            }

            // Cater for 'implicitCA' format.
            if (encodedParams.isA(ASN.NULL)) {
                // NULL carries no values, so they come from resolveImplicitCaParams.
                // getImplicitCaInstance wraps them in a new object before setting the format, so
                // the configured instance and the cached P-256 instance keep their own name and
                // format.
                return getImplicitCaInstance(resolveImplicitCaParams(implicitCAParams));
            }
            // Unsupported parameter format
            throw new CodingException("The ECDomainParameters contain an unsupported parameter format; supported: [specified, named]");
        } catch (Exception ex) {
            // Catches everything, including RuntimeExceptions from casts, so any non-null input
            // that fails surfaces only as CodingException.
            throw new CodingException("ECDomainParameters decode error", ex);
        }
    }

    /**
     * Convert DER-encoded EC domain parameters to an EC domain parameter instance.
     *
     * @param encoding
     *            ECDomainParameters encoded using the DER.
     * @return An EC domain parameters instance.
     * @exception CodingException
     *                The ECDomainParameters could not be decoded;
     *                the instance is not valid.
     */
    public static EcParameterSpecWithName getInstance(byte[] encoding) throws CodingException {
        if (encoding == null) {
            throw new IllegalArgumentException("'params' cannot be null");
        }
        ASN1Object decoded = null;
        try {
            // DER decoding failures are rewrapped so callers see the same outer message as for
            // structural errors.
            decoded = DerCoder.decode(encoding);
        } catch (CodingException ex) {
            throw new CodingException("ECDomainParameters decode error", ex);
        }
        // Same as getInstance(byte[], null): NULL-encoded parameters resolve through the
        // configured parameters, the system property, or P-256.
        return getInstance(decoded);
    }

    /**
     * Convert DER-encoded EC domain parameters to an EC domain parameter instance.
     *
     * @param encoding
     *            ECDomainParameters encoded using the DER.
     * @param implicitCAParams The EC domain parameters employed by the relevant CA
     * that are to be used in resolving an EC domain represented in 'implicitCA'
     * format (if any). If null, then an attempt is made to resolve the domain
     * parameters using a default policy.
     * @return An EC domain parameters instance.
     * @exception CodingException
     *                The ECDomainParameters could not be decoded; the
     *                instance is not valid.
     */
    public static EcParameterSpecWithName getInstance(byte[] encoding, ECParameterSpec implicitCAParams) throws CodingException {
        if (encoding == null) {
            throw new IllegalArgumentException("Encoded EC domain parameters are required; 'params' cannot be null");
        }
        ASN1Object decoded = null;
        try {
            decoded = DerCoder.decode(encoding);
        } catch (CodingException ex) {
            throw new CodingException("ECDomainParameters decode error", ex);
        }
        return getInstance(decoded, implicitCAParams);
    }

    // Get parameters instance for named curve
    private static EcParameterSpecWithName namedCurveParams(NamedCurve curve) {
        // Every NamedCurve reachable from curveByName or curveBySize needs a case here. A constant
        // without one ends in the EntrustLogicError below.
        switch (curve) {
            case ansix9p160k1:
                return ansix9p160k1Params();
            case ansix9p160r1:
                return ansix9p160r1Params();
            case ansix9p160r2:
                return ansix9p160r2Params();
            case ansix9p192k1:
                return ansix9p192k1Params();
            case ansix9p192r1:
                return ansix9p192r1Params();
            case ansix9p224k1:
                return ansix9p224k1Params();
            case ansix9p224r1:
                return ansix9p224r1Params();
            case ansix9p256k1:
                return ansix9p256k1Params();
            case ansix9p256r1:
                return ansix9p256r1Params();
            case ansix9p384r1:
                return ansix9p384r1Params();
            case ansix9p521r1:
                return ansix9p521r1Params();
            case brainpoolP160r1:
                return brainpoolP160r1Params();
            case brainpoolP160t1:
                return brainpoolP160t1Params();
            case brainpoolP192r1:
                return brainpoolP192r1Params();
            case brainpoolP192t1:
                return brainpoolP192t1Params();
            case brainpoolP224r1:
                return brainpoolP224r1Params();
            case brainpoolP224t1:
                return brainpoolP224t1Params();
            case brainpoolP256r1:
                return brainpoolP256r1Params();
            case brainpoolP256t1:
                return brainpoolP256t1Params();
            case brainpoolP320r1:
                return brainpoolP320r1Params();
            case brainpoolP320t1:
                return brainpoolP320t1Params();
            case brainpoolP384r1:
                return brainpoolP384r1Params();
            case brainpoolP384t1:
                return brainpoolP384t1Params();
            case brainpoolP512r1:
                return brainpoolP512r1Params();
            case brainpoolP512t1:
                return brainpoolP512t1Params();
        }
        throw new EntrustLogicError("Failed to retrieve named EC domain parameters '" + curve + "'");
    }

    /**
     * Configured EC domain parameters used to resolve 'implicitCA' domains,
     * or null if none have been set.
     *
     * @see #getConfiguredImplicitCaParams
     * @see #setConfiguredImplicitCaParams
     */
    private static EcParameterSpecWithName configuredImplicitCaParams = null;

    /**
     * The configured implicit CA parameters employed by the toolkit. If this
     * method returns null, then a code-provided default is used.
     *
     * @return The configured implict CA parameters, or null.
     */
    public static EcParameterSpecWithName getConfiguredImplicitCaParams() {
        return configuredImplicitCaParams;
    }

    /**
     * Set the configured implicit CA parameters to be employed by the
     * toolkit. If a null parameter is passed, then a default is to be used
     * (and a subsequent call to getConfiguredImplicitCaParams will return null).
     *
     * @param params The EC domain parameters used by the relevant CA.
     */
    public static void setConfiguredImplicitCaParams(ECParameterSpec params) {
        // Null clears the setting, so resolution moves on to the system property and then P-256.
        if (params == null) {
            configuredImplicitCaParams = null;
        } else {
            // Stores a new wrapper around the argument. getConfiguredImplicitCaParams returns this
            // wrapper, not the object passed in.
            configuredImplicitCaParams = new EcParameterSpecWithName(params);
        }
    }

    /**
     * Resolve the EC domain parameters that should be used in the context
     * of the 'implicitCA' format.
     * <p>
     * The following algorithm is used to determine the value of the domain parameter
     * set that will be used:
     * <ol>
     * <li>If domain parameters are explicitly provided then use them.
     *
     * <li>If a default implict CA domain parameters instance has been explicitly
     * set (via {@link #setConfiguredImplicitCaParams(ECParameterSpec)}) then use them.
     *
     * <li>If the system property "com.solrator.toolkit.security.crypto.ec.EcParameterFactory.configuredImplicitCaParamsDomainName"
     * is set, then try to resolve the domain name using the getInstance(name) method.
     *
     * <li>Otherwise, use the default EC domain: {@link #getInstance}.
     * </ol>
     *
     * @param explicitParams An explicit set of EC domain parameters or null if none.
     * @return An explicit EC domain parameter that may be used.
     *
     * @see #getInstance()
     */
    private static EcParameterSpecWithName resolveImplicitCaParams(ECParameterSpec explicitParams) {
        // Resolution order: explicit parameters, then configured parameters, then the system
        // property, then P-256. Explicit parameters get a fresh wrapper; the configured instance
        // is returned as it is.
        if (explicitParams != null) {
            return new EcParameterSpecWithName(explicitParams);
        }
        if (configuredImplicitCaParams != null) {
            return configuredImplicitCaParams;
        }
        String sysProp = System.getProperty("com.solrator.toolkit.security.crypto.ec.EcParameterFactory.configuredImplicitCaParamsDomainName");
        // An empty property is ignored. An unrecognised name is ignored too, and P-256 is used
        // without any error. Any name getInstance(String) accepts works here, including "EC-" and
        // "ECDSA-" forms and dotted OIDs.
        if (sysProp != null && sysProp.length() > 0) {
            try {
                return getInstance(sysProp);
            } catch (UnsupportedECDomainException errNoDomain) {
                // Ignore - best effort here...
            }
        }
        // Returns the shared cached P-256 instance.
        return getInstance();
    }


    /**
     * Instantiate an EllipticCurve value.
     *
     * @param field The finite field over which the elliptic curve is defined.
     * @param a The coefficient 'a' of the elliptic curve.
     * @param b The coefficient 'b' of the elliptic curve.
     * @return An EllipticCurve instance.
     * @exception  NullPointerException If <code>field</code>, 
     *   <code>a</code>, or <code>b</code> is <code>null</code>.
     */
    public static EllipticCurve getEllipticCurveInstance(ECField field, BigInteger a, BigInteger b) {
        // Same as passing a null seed.
        return getEllipticCurveInstance(field, a, b, null);     
    }

    /**
     * Instantiate an EllipticCurve value.
     *
     * @param field The finite field over which the elliptic curve is defined.
     * @param a The coefficient 'a' of the elliptic curve.
     * @param b The coefficient 'b' of the elliptic curve.
     * @param seed An "optional seed" for the elliptic curve.
     * @return An EllipticCurve
     * @exception  NullPointerException If <code>field</code>, 
     *   <code>a</code>, or <code>b</code> is <code>null</code>.
     */
    public static EllipticCurve getEllipticCurveInstance(ECField field, BigInteger a, BigInteger b, byte[] seed) {
        // Only a curve with a zero 'a' or 'b' takes the InternalEllipticCurve path, and only when
        // the running JRE rejects such a coefficient. Every other curve is a plain
        // java.security.spec.EllipticCurve.
        if (isInternalCurveSupported() && (BigInteger.ZERO.equals(a) || BigInteger.ZERO.equals(b))) {
            return new EcCurveImpl(field, a, b, seed);
        }
        return new java.security.spec.EllipticCurve(field, a, b, seed);
    }

    /**
     * Whether the JRE rejects curves with a zero-valued coefficient 'a' or 'b';
     * if so, InternalEllipticCurve is used for such curves. The result is cached.
     */
    private static boolean isInternalCurveSupported() {
        // Probed once and remembered; null means not yet probed. The probe uses the field prime
        // and coefficients (a = 0, b = 7) of ansix9p160k1 below, so the answer holds for that
        // curve. TRUE means the JRE threw, and InternalEllipticCurve must be used.
        if (internalCurveSupport == null) {
            try {
                // Test support for a curve with a zero coefficient...
                new java.security.spec.EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC73", 16)),
                    BigInteger.ZERO,
                    BigInteger.valueOf(7));

                // If we get here then ZERO-valued 'a's and 'b's are support by Java itself
                internalCurveSupport = Boolean.FALSE;
            } catch (Exception notSupported) {
                // Any exception from the JRE constructor counts as rejection. From then on,
                // zero-coefficient curves are built as InternalEllipticCurve.
                internalCurveSupport = Boolean.TRUE;
            }
        }
        return internalCurveSupport.booleanValue();
    }
    /**
     * This null initializer runs in textual order during class initialization. A static
     * initializer placed above it that called isInternalCurveSupported would have its cached
     * answer reset here, causing a second probe.
     */
    private static Boolean internalCurveSupport = null;

    /**
     * Convert an instance of EC domain parameters to ASN.1 object representation.
     * <p>
     * This function uses the 'named' object identifier format when the
     * parameters are an EcParameterSpecWithName in 'named' format.
     *
     * @param params
     *            The EC domain parameters instance to convert.
     * @return An objects representing the EC domain parameters.
     */
    public static ASN1Object toASN1Object(ECParameterSpec params) {
        return toASN1Object(params, false);
    }

    /**
     * Convert an instance of EC domain parameters to ASN.1 object representation.
     * <p>
     * The 'explicit' flag indicates the type of object representation. When false,
     * then the format of an EcParameterSpecWithName ('named' or 'implicitCA') is
     * used where possible. When true, or otherwise, the explicit (specified)
     * SEQUENCE form is used.
     *
     * @param params
     *            The EC domain parameters instance to convert.
     * @return An object representing the EC domain parameters.
     */
    public static ASN1Object toASN1Object(ECParameterSpec params, boolean explicit) {
        EcParameterSpecWithName namedParams;

        // If 'named' or 'implicitCA' format requested, then use it; otherwise encode explicitly.
        if (!explicit && params instanceof EcParameterSpecWithName) {
            try {
                namedParams = (EcParameterSpecWithName) params;
                // 'named' with a name writes only the OID, and 'implicitCA' writes NULL. Every
                // other case, including 'named' without a name and 'specified', falls through to
                // the explicit SEQUENCE below.
                switch (namedParams.getFormat()) { // Check if definitely named format
                    case named :
                        ObjectID name = namedParams.getDomainName();
                        if (name != null) {
                            return name;
                        }
                        break;
                    case implicitCA :
                        return new NULL(); // Implicit CA
                }
            } catch (ClassCastException errCast) {
            }
        }
        // The explicit form always writes version 1 and the cofactor and never writes the hash.
        // This six-component layout is what the SEQUENCE branch of getInstance(ASN1Object) reads,
        // so decoding needs no computeCofactor.
        EllipticCurve curve = params.getCurve();
        SEQUENCE result = new SEQUENCE();
        result.addComponent(new INTEGER(1));
        result.addComponent(encodeField(curve.getField()));
        result.addComponent(encodeCurve(curve));
        result.addComponent(new OCTET_STRING(EcPublicKey.encodePoint(params.getGenerator(), curve)));
        result.addComponent(new INTEGER(params.getOrder()));
        result.addComponent(new INTEGER(params.getCofactor()));
        return result;
    }

    /**
     * Convert EC domain parameters to an ECParameters instance, falling back
     * to the explicit (specified) format if the default form is rejected.
     */
    static ECParameters toECParameters(ECParameterSpec params) throws CodingException {
        ECParameters ecParams;
        try {
            // ECParameters may refuse the 'named' or 'implicitCA' form. The explicit SEQUENCE is
            // then tried, and an exception from that second attempt propagates.
            ecParams = new ECParameters(toASN1Object(params));
        } catch (Exception errType) {
            ecParams = new ECParameters(toASN1Object(params, true));
        }
        if (params instanceof EcParameterSpecWithName) {
            // The domain name is passed even when it is null, as for 'specified' and 'implicitCA'
            // instances. A plain ECParameterSpec skips this step.
            ecParams.setNamedCurve(((EcParameterSpecWithName)params).getDomainName());
        }
        return ecParams;
    }

    /**
     * Convert an instance of EC domain parameters to an DER-encoded byte string.
     * <p>
     * This function uses the 'named' object identifier format when the
     * parameters are an EcParameterSpecWithName in 'named' format.
     *
     * @param params
     *            The EC domain parameters instance to convert.
     * @return An encoding of the provided EC domain parameters.
     */
    public static byte[] getEncoded(ECParameterSpec params) {
        // Uses the 'named' or 'implicitCA' form where the instance allows it, as
        // toASN1Object(params) does.
        return DerCoder.encode(toASN1Object(params));
    }

    /**
     * Convert an instance of EC domain parameters to an DER-encoded byte string.
     * <p>
     * The 'explicit' flag indicates the type of object representation. When false,
     * then the format of an EcParameterSpecWithName ('named' or 'implicitCA') is
     * used where possible. When true, or otherwise, the explicit (specified)
     * SEQUENCE form is used.
     *
     * @param params
     *            The EC domain parameters instance to convert.
     * @return An encoding of the provided EC domain parameters.
     */
    public static byte[] getEncoded(ECParameterSpec params, boolean explicit) {
        return DerCoder.encode(toASN1Object(params, explicit));
    }

    /**
     * Does the provided EC domain parameter structures represent the same domain? All
     * values are compared (excluding 'seed' values and any format information).
     */
    public static boolean isSameDomain(ECParameterSpec params1, ECParameterSpec params2) {
        // Identity also makes two nulls equal; exactly one null is unequal.
        if (params1 == params2) {
            return true;
        }
        if (params1 == null || params2 == null) {
            return false;
        }
        // The seed and any format or name are ignored. The field is compared with equals, so a
        // prime field and a characteristic-two field never match.
        return (
            (params1.getCurve() == null ? params2.getCurve() == null : sameCurve(params1.getCurve(), params2.getCurve()))
                && (params1.getGenerator() == null ? params2.getGenerator() == null : params1.getGenerator().equals(params2.getGenerator()))
                && (params1.getOrder() == null ? params2.getOrder() == null : params1.getOrder().equals(params2.getOrder()))
                && params1.getCofactor() == params2.getCofactor());
    }
    // Domain parameter elliptic curve comparison (excluding 'seed')
    static boolean sameCurve(EllipticCurve curve1, EllipticCurve curve2) {
        // Same null rules as isSameDomain. The seed is deliberately not compared.
        if (curve1 == curve2) {
            return true;
        }
        if (curve1 == null || curve2 == null) {
            return false;
        }
        return (curve1.getField().equals(curve2.getField())
            && curve1.getA().equals(curve2.getA())
            && curve1.getB().equals(curve2.getB()));
    }

    /**
     * Get a key type name that represents the EC domain parameters.
     *
     * @param params
     *            The EC domain parameters to identify.
     * @return A string identifying the key type (e.g. "EC-P-192",
     *         "EC-unknownP384", "EC-ansix9p160k1" etc).
     */
    public static String getEntrustKeyType(ECParameterSpec params) {
        String entrustKeyType = null;
        try {
            // Looked up by the dotted OID of the matched curve. Parameters that match no named
            // curve throw here and fall through to the generated name below.
            entrustKeyType = (String)keyTypeByOid.get(getDomainName(params).getID());
        } catch (UnsupportedECDomainException errNoMatch) {
            // No match; handled below
        }
        if (entrustKeyType == null) {
            // The generated name is "EC-unknown", then a field letter, then the field size: an
            // unmatched 384-bit prime field gives "EC-unknownP384". getInstance(String) does not
            // accept such a name.
            entrustKeyType = "EC-unknown"; // Unknown domain
            ECField field = params.getCurve().getField();
            if (field instanceof ECFieldFp) {
                entrustKeyType += 'P'; // Prime field
            } else if (field instanceof ECField) {
                entrustKeyType += 'T'; // Two characteristic field
            }
            entrustKeyType += field.getFieldSize(); // Add consolidated 'key size'
        }
        return entrustKeyType;
    }


    // Internal support

    // Convert a point to octet string representation
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        // The point at infinity is the single octet 00, and decodeEcPoint maps it back.
        if (point.equals(ECPoint.POINT_INFINITY)) {
            return new byte[1]; // Zero-valued PC byte
        }
        // Element width in bytes, rounding the field size up. 256 bits give k = 32 and a 65-byte
        // result; 521 bits give k = 66 and 133 bytes.
        int k = (curve.getField().getFieldSize() + 7) >>> 3; // Element size, in bytes
        byte[] result = new byte[(k << 1) + 1]; // 2 * elementSize + 1 bytes, zero-filled
        result[0] = 0x04; // Set uncompressed form PC

        // Copy affine 'x'
        byte[] w = CryptoUtils.getMagnitude(point.getAffineX());
        // Each coordinate is right-aligned in its k-byte slot, so shorter values keep leading zero
        // bytes. x fills bytes 1 to k and y fills bytes k+1 to 2k.
        System.arraycopy(w, 0, result, 1 + k - w.length, w.length);

        // Copy affine 'y'
        w = CryptoUtils.getMagnitude(point.getAffineY());
        System.arraycopy(w, 0, result, 1 + k + k - w.length, w.length);
        return result;
    }

    // Convert octet string format point to ECPoint.
    // Note: Only supports 'uncompressed' form.
    // This function does not check that the point is on the curve.
    static ECPoint decodeEcPoint(byte pointcode[], EllipticCurve curve) throws IllegalArgumentException {
        int pointcodeLength;

        // Validate 'pointcode' argument ...
        if (pointcode == null || (pointcodeLength = pointcode.length) == 0) {
            throw new IllegalArgumentException("Invalid byte representation of an EC point: Found empty byte array");
        }

        // Check for infinity
        if (pointcode[0] == 0) {
            if (pointcodeLength == 1) {
                return ECPoint.POINT_INFINITY;
            }
            throw new IllegalArgumentException("Invalid byte string representation of an EC point: Found PC=00, but byte array contains more than one byte");
        }

        // Element size, in bytes
        int elementSize = (curve.getField().getFieldSize() + 7) >>> 3;

        // Check for uncompressed form ...
        if (pointcode[0] != 4) {
            throw new IllegalArgumentException("Invalid byte representation of an EC point: Unsupported point form, only uncompressed form is supported");
        }

        // Check octet string encoding
        if (pointcodeLength != ((elementSize << 1) + 1)) {
            throw new IllegalArgumentException("Invalid byte representation of an EC point: Found uncompressed form, but the length is invalid (found: " + pointcodeLength + ", expected: " + ((elementSize << 1) + 1) + ")");
        }
        byte[] affineX = new byte[elementSize];
        System.arraycopy(pointcode, 1, affineX, 0, elementSize);
        byte[] affineY = new byte[elementSize];
        System.arraycopy(pointcode, 1 + elementSize, affineY, 0, elementSize);

        // Return point in ECPoint format
        return new ECPoint(new BigInteger(1, affineX), new BigInteger(1, affineY));
    }

    // Encode Field component of domain parameters into ASN.1 representation
    private static ASN1Object encodeField(ECField field) {
        if (field == null) {
            throw new IllegalArgumentException("'field' cannot be null");
        }
        if (field instanceof ECFieldFp) {
            ECFieldFp fld = (ECFieldFp) field;
            SEQUENCE fieldID = new SEQUENCE();
            fieldID.addComponent(primeFieldType);
            fieldID.addComponent(new INTEGER(fld.getP()));
            return fieldID;
        } else if (field instanceof ECFieldF2m) {
            ECFieldF2m fld = (ECFieldF2m) field;
            SEQUENCE fieldID = new SEQUENCE();
            fieldID.addComponent(characteristic2FieldType);
            SEQUENCE characteristic2 = new SEQUENCE();
            characteristic2.addComponent(new INTEGER(fld.getM()));
            int[] mTerms = fld.getMidTermsOfReductionPolynomial();
            // ECFieldF2m reports no mid terms for a field created from m alone. That field is
            // written as gnBasis with NULL parameters, and decodeField maps gnBasis back to new
            // ECFieldF2m(m).
            if (mTerms == null) {
                // Assume GN basis
                characteristic2.addComponent(gnBasisType);
                characteristic2.addComponent(new NULL());
            } else if (mTerms.length == 1) {
                characteristic2.addComponent(tpBasisType);
                characteristic2.addComponent(new INTEGER(mTerms[0]));
            } else if (mTerms.length == 3) {
                characteristic2.addComponent(ppBasisType);
                SEQUENCE pentanomial = new SEQUENCE();
                // The encoded Pentanomial lists k1 < k2 < k3, while ECFieldF2m keeps its mid terms
                // in descending order, so the array is written back to front. Mid terms {10, 7, 2}
                // are written as k1 = 2, k2 = 7, k3 = 10.
                pentanomial.addComponent(new INTEGER(mTerms[2]));
                pentanomial.addComponent(new INTEGER(mTerms[1]));
                pentanomial.addComponent(new INTEGER(mTerms[0]));
                characteristic2.addComponent(pentanomial);
            } else {
                throw new IllegalArgumentException("Unsupported field type: Found a Characterstic Two field with polynomial basis, but was not trinomial or pentanomial; only trinomial and pentanomial polynomial basis is supported");
            }
            fieldID.addComponent(characteristic2);
            return fieldID;
        }
        // Only ECFieldFp and ECFieldF2m have an encoding.
        throw new IllegalArgumentException("Unsupported field type: " + field.getClass());
    }

    // Decode Field component of domain parameter from ASN.1 representation
    private static ECField decodeField(ASN1Object objField) throws CodingException {
        try {
            SEQUENCE seq;
            int count;

            // Ensure not null and then cast into SEQUENCE ...
            if (objField == null) {
                throw new IllegalArgumentException("Cannot be null");
            }
            try {
                seq = (SEQUENCE) objField;
            } catch (Exception errType) {
                throw new CodingException("Must be a SEQUENCE");
            }

            // Check sequence bound
            count = seq.countComponents();
            // FieldID has exactly two components: the field type OID and its parameters.
            if (count < 2) {
                throw new CodingException("Not enough components");
            }
            if (count > 2) {
                throw new CodingException("Too many components");
            }
            ObjectID fieldType = null;
            try {
                fieldType = (ObjectID) seq.getComponentAt(0);
            } catch (Exception errFieldType) {
                throw new CodingException("Invalid component 'FieldID.fieldType': Must be an ASN.1 ObjectID", errFieldType);
            }
            // Process prime field representation ...
            if (primeFieldType.equals(fieldType)) {
                try {
                    BigInteger prime;
                    try {
                        prime = (BigInteger) ((INTEGER) seq.getComponentAt(1)).getValue();
                    } catch (Exception errPrime) {
                        throw new CodingException("Must be an ASN.1 INTEGER", errPrime);
                    }
                    // ECFieldFp refuses a non-positive value; that IllegalArgumentException is
                    // wrapped by the outer handler.
                    return new ECFieldFp(prime); // Prime field
                } catch (CodingException errPrimeType) {
                    throw new CodingException("Invalid component 'FieldID.parameters': Prime-p decode error", errPrimeType);
                }
            } else if (characteristic2FieldType.equals(fieldType)) {
                try {
                    SEQUENCE characteristic2;
                    try {
                        characteristic2 = (SEQUENCE) seq.getComponentAt(1);
                    } catch (Exception errCharacteristic2) {
                        throw new CodingException("Must be an ASN.1 SEQUENCE", errCharacteristic2);
                    }
                    int c2count = characteristic2.countComponents();
                    if (c2count < 3) {
                        throw new CodingException("Not enough components");
                    }
                    if (c2count > 3) {
                        throw new CodingException("Too many components");
                    }
                    BigInteger char2m;
                    try {
                        char2m = (BigInteger) ((INTEGER) characteristic2.getComponentAt(0)).getValue();
                    } catch (Exception errM) {
                        throw new CodingException("Invalid component 'Characteristic-two.m': Must be an ASN.1 INTEGER", errM);
                    }
                    ObjectID fieldBasis;
                    try {
                        fieldBasis = (ObjectID) characteristic2.getComponentAt(1);
                    } catch (Exception errBasis) {
                        throw new CodingException("Invalid component 'Characteristic-two.basis': Must be an ASN.1 ObjectID", errBasis);
                    }
                    try {
                        ASN1Object params = characteristic2.getComponentAt(2);
                        if (gnBasisType.equals(fieldBasis)) {
                            // gnBasis carries no parameters; anything other than an ASN.1 NULL in
                            // that slot is refused.
                            if (!params.isA(ASN.NULL)) {
                                throw new CodingException("gnBasis parameters must be an ASN.1 NULL");
                            }
                            return new ECFieldF2m(char2m.intValue()); // Standard basis
                        }
                        if (tpBasisType.equals(fieldBasis)) {
                            try {
                                BigInteger k;
                                try {
                                    k = (BigInteger) ((INTEGER) params).getValue();
                                } catch (Exception errK) {
                                    throw new CodingException("Must be an ASN.1 INTEGER", errK);
                                }
                                int ki = k.intValue();
                                try {
                                    return new ECFieldF2m(char2m.intValue(), new int[] {ki}); // Trinomial basis
                                } catch (IllegalArgumentException errInvalid) {
                                    throw new CodingException("Invalid reduction polynomial integers", errInvalid);
                                }
                            } catch (CodingException errTrinomial) {
                                throw new CodingException("Trinomial decode error", errTrinomial);
                            }
                        }
                        if (ppBasisType.equals(fieldBasis)) {
                            try {
                                SEQUENCE pentanomial;
                                try {
                                    pentanomial = (SEQUENCE) params;
                                } catch (Exception errPentanomial) {
                                    throw new CodingException("Must be an ASN.1 SEQUENCE", errPentanomial);
                                }
                                int p1count = pentanomial.countComponents();
                                if (p1count < 3) {
                                    throw new CodingException("Not enough components");
                                }
                                if (p1count > 3) {
                                    throw new CodingException("Too many components");
                                }
                                BigInteger k1;
                                try {
                                    k1 = (BigInteger) ((INTEGER) pentanomial.getComponentAt(0)).getValue();
                                } catch (Exception errK1) {
                                    throw new CodingException("Invalid component 'Pentanomial.k1': Must be an ASN.1 INTEGER", errK1);
                                }
                                BigInteger k2;
                                try {
                                    k2 = (BigInteger) ((INTEGER) pentanomial.getComponentAt(1)).getValue();
                                } catch (Exception errK2) {
                                    throw new CodingException("Invalid component 'Pentanomial.k2': Must be an ASN.1 INTEGER", errK2);
                                }
                                BigInteger k3;
                                try {
                                    k3 = (BigInteger) ((INTEGER) pentanomial.getComponentAt(2)).getValue();
                                } catch (Exception errK3) {
                                    throw new CodingException("Invalid component 'Pentanomial.k3': Must be an ASN.1 INTEGER", errK3);
                                }
                                int ki1 = k1.intValue();
                                int ki2 = k2.intValue();
                                int ki3 = k3.intValue();
                                try {
                                    // Reverses the encoded order back to the descending order
                                    // ECFieldF2m requires, mirroring encodeField. k1 = 2, k2 = 7,
                                    // k3 = 10 become {10, 7, 2}.
                                    return new ECFieldF2m(char2m.intValue(), new int[] {ki3, ki2, ki1}); // Pentanomial basis
                                } catch (IllegalArgumentException errInvalid) {
                                    throw new CodingException("Invalid reduction polynomial integers", errInvalid);
                                }
                            } catch (CodingException errPentanomial) {
                                throw new CodingException("Pentanomial decode error", errPentanomial);
                            }
                        }
                    } catch (CodingException errCharacteristic2Params) {
                        throw new CodingException("Invalid component 'Characteristic-two.parameters'", errCharacteristic2Params);
                    }
                    // Reached when the basis OID is none of gnBasis, tpBasis or ppBasis.
                    throw new CodingException("Invalid component 'Characteristic-two.basis': Unsupported basis type: " + fieldBasis);
                } catch (CodingException errCharacteristic2Type) {
                    throw new CodingException("Invalid component 'FieldID.parameters': Characteristic-two decode error", errCharacteristic2Type);
                }
            }
            // Reached when the field type OID is neither the prime nor the characteristic-two
            // type.
            throw new CodingException("Invalid component 'FieldID.fieldType': Unsupported field type - " + fieldType);
        } catch (Exception errFieldID) {
            // Every failure, including IllegalArgumentException from the field constructors,
            // surfaces as one CodingException with the detailed messages in its cause chain.
            throw new CodingException("FieldID decode error", errFieldID);
        }
    }

    // Encode Curve component of domain parameters into ASN.1 representation.
    // Note: The optional 'seed' is included only when present.
    private static ASN1Object encodeCurve(EllipticCurve curve) {
        if (curve == null) {
            throw new IllegalArgumentException("'curve' cannot be null");
        }
        SEQUENCE result = new SEQUENCE();
        result.addComponent(new OCTET_STRING(encodeFieldElement(curve.getA(), curve.getField())));
        result.addComponent(new OCTET_STRING(encodeFieldElement(curve.getB(), curve.getField())));
        byte[] seed = curve.getSeed();
        // A null seed omits the third component. decodeCurve accepts both forms, and isSameDomain
        // ignores the seed, so leaving it out does not change domain matching.
        if (seed != null) {
            result.addComponent(new BIT_STRING(seed));
        }
        return result;
    }

    // Encode integer correctly for the associated field.
    // Note: only for use with field / curve coefficients.
    static byte[] encodeFieldElement(BigInteger integer, ECField field) {
        // Coefficients are written at the full element width, padded on the left with zero bytes.
        // A 160-bit field gives k = 20, and a 521-bit field gives k = 66.
        int k = (field.getFieldSize() + 7) >>> 3; // Native elements size, in bytes
        byte[] result;

        // Get integer value as an array of bytes ...
        byte[] w = CryptoUtils.getMagnitude(integer);
        // A value wider than k bytes is refused rather than truncated.
        if (w.length <= k) { // (2^8)k > value
            result = new byte[k];
            System.arraycopy(w, 0, result, k - w.length, w.length);
        } else {
            throw new IllegalArgumentException("The integer is too large (the following requirement failed: 2^8(k) > x, where k=" + k + " and x = 0x" + integer.toString(16) + ")");
        }
        return result;
    }

    // Decode Curve component of domain parameters from ASN.1 representation
    private static EllipticCurve decodeCurve(ASN1Object objCurve, ECField field) throws CodingException {
        try {
            SEQUENCE seq;
            int count;

            // Ensure not null and then cast into SEQUENCE ...
            if (objCurve == null) {
                throw new IllegalArgumentException("Cannot be null");
            }
            try {
                seq = (SEQUENCE) objCurve;
            } catch (Exception errType) {
                throw new CodingException("Must be a SEQUENCE");
            }

            // Check sequence bound
            count = seq.countComponents();
            // a, b and an optional seed make 2 or 3 components.
            if (count < 2) {
                throw new CodingException("Not enough components");
            }
            if (count > 3) {
                throw new CodingException("Too many components");
            }
            BigInteger a;
            try {
                // Read as unsigned, so the leading zero padding from encodeFieldElement is
                // harmless and a coefficient whose first byte has its high bit set stays positive.
                a = new BigInteger(1, (byte[]) ((OCTET_STRING) seq.getComponentAt(0)).getValue());
            } catch (Exception errA) {
                throw new CodingException("Invalid component 'Curve.a': Must be an ASN.1 OCTET_STRING", errA);
            }
            BigInteger b;
            try {
                b = new BigInteger(1, (byte[]) ((OCTET_STRING) seq.getComponentAt(1)).getValue());
            } catch (Exception errB) {
                throw new CodingException("Invalid component 'Curve.b': Must be an ASN.1 OCTET_STRING", errB);
            }
            byte[] seed = null;
            if (count > 2) {
                try {
                    seed = (byte[]) ((BIT_STRING) seq.getComponentAt(2)).getValue();
                } catch (Exception errSeed) {
                    throw new CodingException("Invalid component 'Curve.seed': Must be an ASN.1 BIT_STRING", errSeed);
                }
            }
            // Goes through getEllipticCurveInstance so that curves with a zero coefficient still
            // decode on JREs that reject them.
            return getEllipticCurveInstance(field, a, b, seed); // Valid curve definition
        } catch (Exception errCurve) {
            throw new CodingException("Curve decode error", errCurve);
        }
    }

    // Compute the cofactor associated with the provided order and field definition.
    private static int computeCofactor(ECField field, BigInteger order) {
        BigInteger P;
        if (field instanceof ECFieldFp) {
            P = ((ECFieldFp) field).getP();
        } else if (field instanceof ECFieldF2m) {
            // A field of 2^m elements has size 2^m, built by setting bit m of zero. For example, m
            // = 163 gives 2^163.
            P = BigInteger.ZERO.setBit(((ECFieldF2m) field).getM());
        } else {
            throw new IllegalArgumentException("Unsupported field type '" + field.getClass().getName() + "', supported field types are ['" + ECFieldFp.class.getName() + "', '" + ECFieldF2m.class.getName() + "']");
        }
        // Bound on the number of curve points over a field of q elements: q + 1 + 2*sqrt(q), where
        // 2*sqrt(q) is taken as the integer square root of 4q. The cofactor is that bound divided
        // by the order, rounded down. For example, with q = 23: N = 92, S = 9, M = 33, and an
        // order of 11 gives H = 3.
        BigInteger N = P.shiftLeft(2);
        BigInteger S = integerSqrt(N);
        BigInteger M = S.add(P).add(BigInteger.ONE);
        BigInteger H = M.divide(order);
        // ECParameterSpec holds the cofactor as an int, so anything above 2147483647 cannot be
        // stored. The ArithmeticException becomes a CodingException in the decoder's handlers.
        if (H.compareTo(BigInteger.valueOf(0x7fffffff)) > 0) {
            throw new ArithmeticException("The cofactor calculated from the EC domain parameters is larger than the largest value that can be represented in an ECParameterSpec; largest permitted value: 2147483647, calculated cofactor: " + H);
        }

        return H.intValue();
    }

    // Calculate integer square root (digit-by-digit, two bits at a time)
    private static BigInteger integerSqrt(BigInteger x) {
        // Special case: return 0
        if (x.equals(BigInteger.ZERO)) {
            // Zero has bit length 0. Without this check the loop would call testBit(-1), and
            // BigInteger throws ArithmeticException for a negative index.
            return BigInteger.ZERO;
        }
        BigInteger root = BigInteger.ZERO;
        BigInteger bit = BigInteger.ZERO;

        // Start on an even bit.
        int nb = x.bitLength();

        // Make sure nb is even
        if ((nb & 0x01) != 0) {
            // An odd bit length is rounded up so the bit pairs line up with bit 0. The extra top
            // bit reads as zero.
            nb++;
        }

        // Process two bits per iteration
        do {
            // Shifts the next two bits of x into the running remainder held in 'bit'. For example,
            // x = 92 is binary 1011100 (7 bits, rounded up to nb = 8). Its bit pairs 01, 01, 11,
            // 00 give root 1, 2, 4, 9 and remainder 0, 1, 7, 11, and 9*9 + 11 = 92.
            bit = bit.shiftLeft(2).add(BigInteger.valueOf((x.testBit(nb-1) ? 2 : 0) + (x.testBit(nb-2) ? 1 : 0)));
            nb -= 2;
            BigInteger alternate = root.shiftLeft(2);
            // 'alternate' is 4*root. The next root digit is 1 exactly when the remainder is at
            // least 4*root + 1, which is this strict comparison. In that case 4*root + 1 is
            // subtracted and root becomes 2*root + 1. Otherwise root becomes 2*root and the
            // remainder is kept.
            if (bit.compareTo(alternate) > 0) {
                BigInteger test = alternate.add(BigInteger.ONE);
                bit = bit.subtract(test);
                // (4*root + 1) >> 1 is 2*root, so adding one gives 2*root + 1.
                root = test.shiftRight(1).add(BigInteger.ONE);
            } else {
                root = alternate.shiftRight(1);
            }
        } while (nb > 0);
        return root;
    }

    //NOTE: The domain parameters types below are roughly sorted by field size in ascending order.

    /**
     * Elliptic curve domain parameters: <code>ansix9p160k1</code>.
     */
    private static EcParameterSpecWithName ansix9p160k1Cache = null;
    private static final EcParameterSpecWithName ansix9p160k1Params() {
        // Built on the first call and kept. Every later call, and every getInstance lookup that
        // lands on this curve, returns this same instance, so a change made through its setters is
        // seen by all callers.
        if (ansix9p160k1Cache == null) {
            // Built through getEllipticCurveInstance rather than new EllipticCurve because 'a' is
            // zero. The other k1 curves are built the same way for the same reason.
            ansix9p160k1Cache = new EcParameterSpecWithName(
                getEllipticCurveInstance(
                    new ECFieldFp(
                        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC73", 16)),
                    BigInteger.ZERO,
                    BigInteger.valueOf(7)),
                new ECPoint(
                    new BigInteger("3B4C382CE37AA192A4019E763036F4F5DD4D7EBB", 16),
                    new BigInteger("938CF935318FDCED6BC28286531733C3F03C4FEE", 16)),
                new BigInteger("0100000000000000000001B8FA16DFAB9ACA16B6B3", 16),
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.132.0.9", "ansix9p160k1"));
        }
        return ansix9p160k1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>ansix9p160r1</code>.
     */
    private static EcParameterSpecWithName ansix9p160r1Cache = null;
    private static final EcParameterSpecWithName ansix9p160r1Params() {
        if (ansix9p160r1Cache == null) {
            // Both coefficients are non-zero, so the JRE EllipticCurve class is used directly.
            ansix9p160r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF7FFFFFFF", 16)),
                    new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF7FFFFFFC", 16), // a
                    new BigInteger("1C97BEFC54BD7A8B65ACF89F81D4D4ADC565FA45", 16)),
                new ECPoint( // Base point
                    new BigInteger("4A96B5688EF573284664698968C38BB913CBFC82", 16), // x
                    new BigInteger("23A628553168947D59DCC912042351377AC5FB32", 16)), // y
                new BigInteger("0100000000000000000001F4C8F927AED3CA752257", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.132.0.8", "ansix9p160r1"));
        }
        return ansix9p160r1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>ansix9p160r2</code>.
     */
    private static EcParameterSpecWithName ansix9p160r2Cache = null;
    private static final EcParameterSpecWithName ansix9p160r2Params() {
        if (ansix9p160r2Cache == null) {
            ansix9p160r2Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC73", 16)),
                    new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC70", 16), // a
                    new BigInteger("B4E134D3FB59EB8BAB57274904664D5AF50388BA", 16)),
                new ECPoint( // Base point
                    new BigInteger("52DCB034293A117E1F4FF11B30F7199D3144CE6D", 16), // x
                    new BigInteger("FEAFFEF2E331F296E071FA0DF9982CFEA7D43F2E", 16)), // y
                new BigInteger("0100000000000000000000351EE786A818F3A1A16B", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.132.0.30", "ansix9p160r2"));
        }
        return ansix9p160r2Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>ansix9p192k1</code>.
     */
    private static EcParameterSpecWithName ansix9p192k1Cache = null;
    private static final EcParameterSpecWithName ansix9p192k1Params() {
        if (ansix9p192k1Cache == null) {
            ansix9p192k1Cache = new EcParameterSpecWithName(
                getEllipticCurveInstance(
                    new ECFieldFp(
                        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFEE37", 16)),
                    BigInteger.ZERO,
                    BigInteger.valueOf(3)),
                new ECPoint(
                    new BigInteger("DB4FF10EC057E9AE26B07D0280B7F4341DA5D1B1EAE06C7D", 16),
                    new BigInteger("9B2F2F6D9C5628A7844163D015BE86344082AA88D95E2F9D", 16)),
                new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFE26F2FC170F69466A74DEFD8D", 16),
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.132.0.31", "ansix9p192k1"));
        }
        return ansix9p192k1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>ansix9p192r1</code>. This is
     * also known as NIST P-192 curve and ECDSA(k=192).
     */
    final static BigInteger prime192 = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF", 16); // Prime192v1 modulus
    private static EcParameterSpecWithName ansix9p192r1Cache = null;
    private static final EcParameterSpecWithName ansix9p192r1Params() {
        if (ansix9p192r1Cache == null) {
            ansix9p192r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(prime192),
                    new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC", 16), // a
                    new BigInteger("64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1", 16)), // b
                new ECPoint( // Base point
                    new BigInteger("188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012", 16), // x
                    new BigInteger("07192B95FFC8DA78631011ED6B24CDD573F977A11E794811", 16)), // y
                new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.2.840.10045.3.1.1", "ansix9p192r1"));
        }
        return ansix9p192r1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>ansix9p224k1</code>.
     */
    private static EcParameterSpecWithName ansix9p224k1Cache = null;
    private static final EcParameterSpecWithName ansix9p224k1Params() {
        if (ansix9p224k1Cache == null) {
            ansix9p224k1Cache = new EcParameterSpecWithName(
                getEllipticCurveInstance(
                    new ECFieldFp(
                        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFE56D", 16)),
                    BigInteger.ZERO,
                    BigInteger.valueOf(5)),
                new ECPoint(
                    new BigInteger("A1455B334DF099DF30FC28A169A467E9E47075A90F7E650EB6B7A45C", 16),
                    new BigInteger("7E089FED7FBA344282CAFBD6F7E319F7C0B0BD59E2CA4BDB556D61A5", 16)),
                new BigInteger("010000000000000000000000000001DCE8D2EC6184CAF0A971769FB1F7", 16),
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.132.0.32", "ansix9p224k1"));
        }
        return ansix9p224k1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>ansix9p224r1</code>. This is
     * also known as NIST P-224 curve and ECDSA(k=224).
     */
    final static BigInteger prime224 = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001", 16);
    private static EcParameterSpecWithName ansix9p224r1Cache = null;
    private static final EcParameterSpecWithName ansix9p224r1Params() {
        if (ansix9p224r1Cache == null) {
            ansix9p224r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(prime224),
                    new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE", 16), // a
                    new BigInteger("B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4", 16)), // b
                new ECPoint( // Base point
                    new BigInteger("B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21", 16), // x
                    new BigInteger("BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34", 16)), // y
                new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.132.0.33", "ansix9p224r1"));
        }
        return ansix9p224r1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>ansix9p256k1</code>.
     */
    private static EcParameterSpecWithName ansix9p256k1Cache = null;
    private static final EcParameterSpecWithName ansix9p256k1Params() {
        if (ansix9p256k1Cache == null) {
            ansix9p256k1Cache = new EcParameterSpecWithName(
                getEllipticCurveInstance(
                    new ECFieldFp(
                        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16)),
                    BigInteger.ZERO,
                    BigInteger.valueOf(7)),
                new ECPoint(
                    new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16),
                    new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16)),
                new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16),
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.132.0.10", "ansix9p256k1"));
        }
        return ansix9p256k1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>ansix9p256r1</code>. This is
     * also known as NIST P-256 curve and ECDSA(k=256).
     */
    final static BigInteger prime256 = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16); // Prime256v1 ECDSA modulus
    private static EcParameterSpecWithName ansix9p256r1Cache = null;
    private static final EcParameterSpecWithName ansix9p256r1Params() {
        if (ansix9p256r1Cache == null) {
            ansix9p256r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(prime256),
                    new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16), // a
                    new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)), // b
                new ECPoint( // Base point
                    new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16), // x
                    new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)), // y
                new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.2.840.10045.3.1.7", "ansix9p256r1"));
        }
        return ansix9p256r1Cache;
    }

    /**
     * Elliptic curve domain parameters: <code>ansix9p384r1</code>. This is
     * also known as NIST P-384 curve and ECDSA(k=384).
     */
    final static BigInteger prime384 = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF", 16);
    private static EcParameterSpecWithName ansix9p384r1Cache = null;
    private static final EcParameterSpecWithName ansix9p384r1Params() {
        if (ansix9p384r1Cache == null) {
            // The order r of this curve is written in decimal (no radix argument), unlike the
            // hexadecimal values around it. ansix9p521r1 below does the same.
            ansix9p384r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(prime384),
                    new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC", 16), // a
                    new BigInteger("B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF", 16)), // b
                new ECPoint( // Base point
                    new BigInteger("AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7", 16), // x
                    new BigInteger("3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F", 16)), // y
                new BigInteger("39402006196394479212279040100143613805079739270465446667946905279627659399113263569398956308152294913554433653942643"),
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.132.0.34", "ansix9p384r1"));
        }
        return ansix9p384r1Cache;
    }

    /**
     * Elliptic curve domain parameters: <code>ansix9p521r1</code>. This is
     * also known as NIST P-521 curve and ECDSA(k=521).
     */
    final static BigInteger prime521 = new BigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 16);
    private static EcParameterSpecWithName ansix9p521r1Cache = null;
    private static final EcParameterSpecWithName ansix9p521r1Params() {
        if (ansix9p521r1Cache == null) {
            ansix9p521r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(prime521),
                    new BigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC", 16), // a
                    new BigInteger("051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00", 16)), // b
                new ECPoint( // Base point
                    new BigInteger("C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66", 16), // x
                    new BigInteger("11839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650", 16)), // y
                new BigInteger("6864797660130609714981900799081393217269435300143305409394463459185543183397655394245057746333217197532963996371363321113864768612440380340372808892707005449"),
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.132.0.35", "ansix9p521r1"));
        }
        return ansix9p521r1Cache;
    }

    /**
     * Elliptic curve domain parameters: <code>brainpoolP160r1</code>.
     */
    private static EcParameterSpecWithName brainpoolP160r1Cache = null;
    private static final EcParameterSpecWithName brainpoolP160r1Params() {
        if (brainpoolP160r1Cache == null) {
            brainpoolP160r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("E95E4A5F737059DC60DFC7AD95B3D8139515620F", 16)),
                    new BigInteger("340E7BE2A280EB74E2BE61BADA745D97E8F7C300", 16), // a
                    new BigInteger("1E589A8595423412134FAA2DBDEC95C8D8675E58", 16)),
                new ECPoint( // Base point
                    new BigInteger("BED5AF16EA3F6A4F62938C4631EB5AF7BDBCDBC3", 16), // x
                    new BigInteger("1667CB477A1A8EC338F94741669C976316DA6321", 16)), // y
                new BigInteger("E95E4A5F737059DC60DF5991D45029409E60FC09", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.1", "brainpoolP160r1"));
        }
        return brainpoolP160r1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>brainpoolP160t1</code>.
     */
    private static EcParameterSpecWithName brainpoolP160t1Cache = null;
    private static final EcParameterSpecWithName brainpoolP160t1Params() {
        if (brainpoolP160t1Cache == null) {
            brainpoolP160t1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("E95E4A5F737059DC60DFC7AD95B3D8139515620F", 16)),
                    new BigInteger("E95E4A5F737059DC60DFC7AD95B3D8139515620C", 16), // a
                    new BigInteger("7A556B6DAE535B7B51ED2C4D7DAA7A0B5C55F380", 16)),
                new ECPoint( // Base point
                    new BigInteger("B199B13B9B34EFC1397E64BAEB05ACC265FF2378", 16), // x
                    new BigInteger("ADD6718B7C7C1961F0991B842443772152C9E0AD", 16)), // y
                new BigInteger("E95E4A5F737059DC60DF5991D45029409E60FC09", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.2", "brainpoolP160t1"));
        }
        return brainpoolP160t1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>brainpoolP192r1</code>.
     */
    private static EcParameterSpecWithName brainpoolP192r1Cache = null;
    private static final EcParameterSpecWithName brainpoolP192r1Params() {
        if (brainpoolP192r1Cache == null) {
            brainpoolP192r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297", 16)),
                    new BigInteger("6A91174076B1E0E19C39C031FE8685C1CAE040E5C69A28EF", 16), // a
                    new BigInteger("469A28EF7C28CCA3DC721D044F4496BCCA7EF4146FBF25C9", 16)),
                new ECPoint( // Base point
                    new BigInteger("C0A0647EAAB6A48753B033C56CB0F0900A2F5C4853375FD6", 16), // x
                    new BigInteger("14B690866ABD5BB88B5F4828C1490002E6773FA2FA299B8F", 16)), // y
                new BigInteger("C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.3", "brainpoolP192r1"));
        }
        return brainpoolP192r1Cache;
    }

    /**
     * Elliptic curve domain parameters: <code>brainpoolP192t1</code>.
     */
    private static EcParameterSpecWithName brainpoolP192t1Cache = null;
    private static final EcParameterSpecWithName brainpoolP192t1Params() {
        if (brainpoolP192t1Cache == null) {
            brainpoolP192t1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297", 16)),
                    new BigInteger("C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86294", 16), // a
                    new BigInteger("13D56FFAEC78681E68F9DEB43B35BEC2FB68542E27897B79", 16)),
                new ECPoint( // Base point
                    new BigInteger("3AE9E58C82F63C30282E1FE7BBF43FA72C446AF6F4618129", 16), // x
                    new BigInteger("097E2C5667C2223A902AB5CA449D0084B7E5B3DE7CCC01C9", 16)), // y
                new BigInteger("C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.4", "brainpoolP192t1"));
        }
        return brainpoolP192t1Cache;
    }

    /**
     * Elliptic curve domain parameters: <code>brainpoolP224r1</code>.
     */
    private static EcParameterSpecWithName brainpoolP224r1Cache = null;
    private static final EcParameterSpecWithName brainpoolP224r1Params() {
        if (brainpoolP224r1Cache == null) {
            brainpoolP224r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FF", 16)),
                    new BigInteger("68A5E62CA9CE6C1C299803A6C1530B514E182AD8B0042A59CAD29F43", 16), // a
                    new BigInteger("2580F63CCFE44138870713B1A92369E33E2135D266DBB372386C400B", 16)),
                new ECPoint( // Base point
                    new BigInteger("D9029AD2C7E5CF4340823B2A87DC68C9E4CE3174C1E6EFDEE12C07D", 16), // x
                    new BigInteger("58AA56F772C0726F24C6B89E4ECDAC24354B9E99CAA3F6D3761402CD", 16)), // y
                new BigInteger("D7C134AA264366862A18302575D0FB98D116BC4B6DDEBCA3A5A7939F", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.5", "brainpoolP224r1"));
        }
        return brainpoolP224r1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>brainpoolP224t1</code>.
     */
    private static EcParameterSpecWithName brainpoolP224t1Cache = null;
    private static final EcParameterSpecWithName brainpoolP224t1Params() {
        if (brainpoolP224t1Cache == null) {
            brainpoolP224t1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FF", 16)),
                    new BigInteger("D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FC", 16), // a
                    new BigInteger("4B337D934104CD7BEF271BF60CED1ED20DA14C08B3BB64F18A60888D", 16)),
                new ECPoint( // Base point
                    new BigInteger("6AB1E344CE25FF3896424E7FFE14762ECB49F8928AC0C76029B4D580", 16), // x
                    new BigInteger("0374E9F5143E568CD23F3F4D7C0D4B1E41C8CC0D1C6ABD5F1A46DB4C", 16)), // y
                new BigInteger("D7C134AA264366862A18302575D0FB98D116BC4B6DDEBCA3A5A7939F", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.6", "brainpoolP224t1"));
        }
        return brainpoolP224t1Cache;
    }

    /**
     * Elliptic curve domain parameters: <code>brainpoolP256r1</code>.
     */
    private static EcParameterSpecWithName brainpoolP256r1Cache = null;
    private static final EcParameterSpecWithName brainpoolP256r1Params() {
        if (brainpoolP256r1Cache == null) {
            brainpoolP256r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377", 16)),
                    new BigInteger("7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9", 16), // a
                    new BigInteger("26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6", 16)),
                new ECPoint( // Base point
                    new BigInteger("8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262", 16), // x
                    new BigInteger("547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997", 16)), // y
                new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.7", "brainpoolP256r1"));
        }
        return brainpoolP256r1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>brainpoolP256t1</code>.
     */
    private static EcParameterSpecWithName brainpoolP256t1Cache = null;
    private static final EcParameterSpecWithName brainpoolP256t1Params() {
        if (brainpoolP256t1Cache == null) {
            brainpoolP256t1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377", 16)),
                    new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5374", 16), // a
                    new BigInteger("662C61C430D84EA4FE66A7733D0B76B7BF93EBC4AF2F49256AE58101FEE92B04", 16)),
                new ECPoint( // Base point
                    new BigInteger("A3E8EB3CC1CFE7B7732213B23A656149AFA142C47AAFBC2B79A191562E1305F4", 16), // x
                    new BigInteger("2D996C823439C56D7F7B22E14644417E69BCB6DE39D027001DABE8F35B25C9BE", 16)), // y
                new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.8", "brainpoolP256t1"));
        }
        return brainpoolP256t1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>brainpoolP320r1</code>.
     */
    private static EcParameterSpecWithName brainpoolP320r1Cache = null;
    private static final EcParameterSpecWithName brainpoolP320r1Params() {
        if (brainpoolP320r1Cache == null) {
            brainpoolP320r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("D35E472036BC4FB7E13C785ED201E065F98FCFA6F6F40DEF4F92B9EC7893EC28FCD412B1F1B32E27", 16)),
                    new BigInteger("3EE30B568FBAB0F883CCEBD46D3F3BB8A2A73513F5EB79DA66190EB085FFA9F492F375A97D860EB4", 16), // a
                    new BigInteger("520883949DFDBC42D3AD198640688A6FE13F41349554B49ACC31DCCD884539816F5EB4AC8FB1F1A6", 16)),
                new ECPoint( // Base point
                    new BigInteger("43BD7E9AFB53D8B85289BCC48EE5BFE6F20137D10A087EB6E7871E2A10A599C710AF8D0D39E20611", 16), // x
                    new BigInteger("14FDD05545EC1CC8AB4093247F77275E0743FFED117182EAA9C77877AAAC6AC7D35245D1692E8EE1", 16)), // y
                new BigInteger("D35E472036BC4FB7E13C785ED201E065F98FCFA5B68F12A32D482EC7EE8658E98691555B44C59311", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.9", "brainpoolP320r1"));
        }
        return brainpoolP320r1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>brainpoolP320t1</code>.
     */
    private static EcParameterSpecWithName brainpoolP320t1Cache = null;
    private static final EcParameterSpecWithName brainpoolP320t1Params() {
        if (brainpoolP320t1Cache == null) {
            brainpoolP320t1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("D35E472036BC4FB7E13C785ED201E065F98FCFA6F6F40DEF4F92B9EC7893EC28FCD412B1F1B32E27", 16)),
                    new BigInteger("D35E472036BC4FB7E13C785ED201E065F98FCFA6F6F40DEF4F92B9EC7893EC28FCD412B1F1B32E24", 16), // a
                    new BigInteger("A7F561E038EB1ED560B3D147DB782013064C19F27ED27C6780AAF77FB8A547CEB5B4FEF422340353", 16)),
                new ECPoint( // Base point
                    new BigInteger("925BE9FB01AFC6FB4D3E7D4990010F813408AB106C4F09CB7EE07868CC136FFF3357F624A21BED52", 16), // x
                    new BigInteger("63BA3A7A27483EBF6671DBEF7ABB30EBEE084E58A0B077AD42A5A0989D1EE71B1B9BC0455FB0D2C3", 16)), // y
                new BigInteger("D35E472036BC4FB7E13C785ED201E065F98FCFA5B68F12A32D482EC7EE8658E98691555B44C59311", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.10", "brainpoolP320t1"));
        }
        return brainpoolP320t1Cache;
    }

    /**
     * Elliptic curve domain parameters: <code>brainpoolP384r1</code>.
     */
    private static EcParameterSpecWithName brainpoolP384r1Cache = null;
    private static final EcParameterSpecWithName brainpoolP384r1Params() {
        if (brainpoolP384r1Cache == null) {
            brainpoolP384r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC53", 16)),
                    new BigInteger("7BC382C63D8C150C3C72080ACE05AFA0C2BEA28E4FB22787139165EFBA91F90F8AA5814A503AD4EB04A8C7DD22CE2826", 16), // a
                    new BigInteger("04A8C7DD22CE28268B39B55416F0447C2FB77DE107DCD2A62E880EA53EEB62D57CB4390295DBC9943AB78696FA504C11", 16)),
                new ECPoint( // Base point
                    new BigInteger("1D1C64F068CF45FFA2A63A81B7C13F6B8847A3E77EF14FE3DB7FCAFE0CBD10E8E826E03436D646AAEF87B2E247D4AF1E", 16), // x
                    new BigInteger("8ABE1D7520F9C2A45CB1EB8E95CFD55262B70B29FEEC5864E19C054FF99129280E4646217791811142820341263C5315", 16)), // y
                new BigInteger("8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3AB6AF6B7FC3103B883202E9046565", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.11", "brainpoolP384r1"));
        }
        return brainpoolP384r1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>brainpoolP384t1</code>.
     */
    private static EcParameterSpecWithName brainpoolP384t1Cache = null;
    private static final EcParameterSpecWithName brainpoolP384t1Params() {
        if (brainpoolP384t1Cache == null) {
            brainpoolP384t1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC53", 16)),
                    new BigInteger("8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC50", 16), // a
                    new BigInteger("7F519EADA7BDA81BD826DBA647910F8C4B9346ED8CCDC64E4B1ABD11756DCE1D2074AA263B88805CED70355A33B471EE", 16)),
                new ECPoint( // Base point
                    new BigInteger("18DE98B02DB9A306F2AFCD7235F72A819B80AB12EBD653172476FECD462AABFFC4FF191B946A5F54D8D0AA2F418808CC", 16), // x
                    new BigInteger("25AB056962D30651A114AFD2755AD336747F93475B7A1FCA3B88F2B6A208CCFE469408584DC2B2912675BF5B9E582928", 16)), // y
                new BigInteger("8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3AB6AF6B7FC3103B883202E9046565", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.12", "brainpoolP384t1"));
        }
        return brainpoolP384t1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>brainpoolP512r1</code>.
     */
    private static EcParameterSpecWithName brainpoolP512r1Cache = null;
    private static final EcParameterSpecWithName brainpoolP512r1Params() {
        if (brainpoolP512r1Cache == null) {
            brainpoolP512r1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F3", 16)),
                    new BigInteger("7830A3318B603B89E2327145AC234CC594CBDD8D3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CA", 16), // a
                    new BigInteger("3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CADC083E67984050B75EBAE5DD2809BD638016F723", 16)),
                new ECPoint( // Base point
                    new BigInteger("81AEE4BDD82ED9645A21322E9C4C6A9385ED9F70B5D916C1B43B62EEF4D0098EFF3B1F78E2D0D48D50D1687B93B97D5F7C6D5047406A5E688B352209BCB9F822", 16), // x
                    new BigInteger("7DDE385D566332ECC0EABFA9CF7822FDF209F70024A57B1AA000C55B881F8111B2DCDE494A5F485E5BCA4BD88A2763AED1CA2B2FA8F0540678CD1E0F3AD80892", 16)), // y
                new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330870553E5C414CA92619418661197FAC10471DB1D381085DDADDB58796829CA90069", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.13", "brainpoolP512r1"));
        }
        return brainpoolP512r1Cache;
    }


    /**
     * Elliptic curve domain parameters: <code>brainpoolP512t1</code>.
     */
    private static EcParameterSpecWithName brainpoolP512t1Cache = null;
    private static final EcParameterSpecWithName brainpoolP512t1Params() {
        if (brainpoolP512t1Cache == null) {
            brainpoolP512t1Cache = new EcParameterSpecWithName(
                new EllipticCurve(
                    new ECFieldFp(
                        new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F3", 16)),
                    new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F0", 16), // a
                    new BigInteger("7CBBBCF9441CFAB76E1890E46884EAE321F70C0BCB4981527897504BEC3E36A62BCDFA2304976540F6450085F2DAE145C22553B465763689180EA2571867423E", 16)),
                new ECPoint( // Base point
                    new BigInteger("640ECE5C12788717B9C1BA06CBC2A6FEBA85842458C56DDE9DB1758D39C0313D82BA51735CDB3EA499AA77A7D6943A64F7A3F25FE26F06B51BAA2696FA9035DA", 16), // x
                    new BigInteger("5B534BD595F5AF0FA2C892376C84ACE1BB4E3019B71634C01131159CAE03CEE9D9932184BEEF216BD71DF2DADF86A627306ECFF96DBB8BACE198B61E00F8B332", 16)), // y
                new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330870553E5C414CA92619418661197FAC10471DB1D381085DDADDB58796829CA90069", 16), // r
                1,
                EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1,
                null,
                new ObjectID("1.3.36.3.3.2.8.1.1.14", "brainpoolP512t1"));
        }
        return brainpoolP512t1Cache;
    }
}
