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
 * <p>An elliptic curves (EC) private key: a private value specified in conjunction
 * with EC domain parameters, encapsulated in a PKCS#8 {@code PrivateKeyInfo}.</p>
 *
 * <p>The private key value is encoded in one of two formats:</p>
 * <ul>
 *   <li>{@code PKCS#8}: an ASN.1 {@code ECPrivateKey} SEQUENCE; the
 *       {@code parameters} component, if set, must match that found in the
 *       {@code privateKeyAlgorithm} component of the encapsulating
 *       {@code PrivateKeyInfo} object.</li>
 *   <li>{@code PKCS#8-Entrust}: the private value as an ASN.1 INTEGER.</li>
 * </ul>
 */
public final class EcPrivateKey
    extends PrivateKeyInfo
    implements ECPrivateKey
{
    /**
     * Output the private key in PKCS#8 format.
     */
    public final static String FORMAT_PKCS8 = "PKCS#8";

    /**
     * Output the private key in Entrust PKCS#8 format.
     */
    public final static String FORMAT_PKCS8_ENTRUST = "PKCS#8-Entrust";


    /**
     * Default Key Format.
     */
    private static String DEFAULT_FORMAT = FORMAT_PKCS8;

    /**
     * the ec group domain parameters.
     */
    private EcParameterSpecWithName params;

    /**
     * the ec private value {@code (s)}.
     */
    private BigInteger privateValue;

    /**
     * Key Format: {@code PKCS#8} or
     * {@code PKCS#8-Entrust}.
     */
    private String format;

    /**
     * When true, getEncoded always asks EcPublicKey.createAlgorithmId to write the specified
     * domain parameters.
     */
    private boolean forceSpecifiedParams;

    /**
     * AlgorithmParameterSpec.
     * This optional attribute is used during the DER decoding process.
     */    
    private ECParameterSpec specParams;


    /**
     * The encoded public key, if found in the
     * {@code ECPrivateKey} structure.
     */
    private byte[] publicKey;


    /**
     * DER (ASN.1) input constructor.
     *
     * @param privateKey
     *      The DER encoded PrivateKeyInfo
     *      (cannot be null).
     *
     * @throws InvalidKeyException
     *      Thrown when the 'privateKey' is malformed.
     */
    public EcPrivateKey(byte[] privateKey)
        throws InvalidKeyException
    {
        super();
        this.forceSpecifiedParams = false;

        try
        {
            // The parsed structure is stored in the inherited private_key_info before it is
            // decoded.
            private_key_info =  new ASN1(privateKey);
            decode(private_key_info.toASN1Object());
        }
        catch (CodingException ce)
        {
            throw new InvalidKeyException("Invalid PrivateKeyInfo strucuture", ce);
        }
    }

    /**
     * Creates the key from the DER encoded private key value; the given
     * domain parameters are used during decoding.
     */
    public EcPrivateKey(byte[] s, ECParameterSpec spec)
        throws InvalidKeyException
    {
        super();
        // Must be set before decoding. decode(byte[]) passes it to parseEcParameters and
        // EcParameterFactory.
        this.specParams   = spec;
        this.forceSpecifiedParams = false;

        try
        {
            decode(DerCoder.decode(s));
        }
        catch (CodingException ce)
        {
            // getAlgorithm always returns "EC", so this is safe to call on a partly built key.
            throw new InvalidKeyException("Invalid '" + getAlgorithm() + "' private key", ce);
        }
    }


    /**
     * Creates the key from a private value and EC domain parameters.
     *
     * @param privateValue
     *      The private value s
     *      (cannot be null).
     *
     * @param specParams
     *      The EC domain parameters (cannot be null).
     */
    public EcPrivateKey(BigInteger privateValue, ECParameterSpec specParams)
    {
        this(privateValue, specParams, false);
    }


    /**
     * Creates the key from a private value and EC domain parameters.
     *
     * @param privateValue
     *      The private value s
     *      (cannot be null).
     *
     * @param specParams
     *      The EC domain parameters (cannot be null).
     *
     * @param forceSpecifiedParams
     *      The flag to force the encoding of the specified parameters.
     */
    public EcPrivateKey(BigInteger privateValue, ECParameterSpec specParams, boolean forceSpecifiedParams)
    {
         super();
        if(privateValue == null )
        {
           throw new IllegalArgumentException("The EC private value is required ('s' cannot be null)");
        }

       if(specParams == null )
        {
           throw new IllegalArgumentException("The EC domain parameters are required ('params' cannot be null)");
        }

        // Depends only on the arguments, so it can run before the fields are assigned.
        private_key_algorithm = EcPublicKey.createAlgorithmId(specParams, forceSpecifiedParams);
        this.privateValue          = privateValue;
        this.params                = new EcParameterSpecWithName(specParams);

        // A null format selects the default, PKCS#8.
        setFormat(null);

        // Runs after privateValue, params and format are assigned, because encode() reads all
        // three.
        createPrivateKeyInfo();

        this.forceSpecifiedParams = forceSpecifiedParams;    
        // Domain parameters supplied for decoding only; cleared because this key was not decoded.
        this.specParams = null;
    }


    /**
     * Get the private key value s.
     *
     * @return
     *      The private value s.
     */
    public BigInteger getS()
    {
         return privateValue;
    }


    /**
     * Return the private key algorithm name.
     *
     * @return
     *      The private key algorithm name.
     */
    public String getAlgorithm()
    {
         return "EC";
    }


    /**
     * Get EC domain parameters (ECParameters).
     *
     * @return
     *      EC group parameters associated with this key.
     */
    public ECParameterSpec getParams()
    {
         return params;
    }


    /**
     * Get {@code ECPublicKey} if present.
     *
     * @return
     *      The {@code ECPublicKey}, if present.
     */
    public byte[] geEcPublicKey()
    {
         return publicKey;
    }


    /**
     * Return the format of the raw encoded data.
     */
    public String getFormat()
    {
         return this.format;
    }


    /**
     * Set the format of the raw encoded data.
     * If a {@code null} value is passed, the default format
     * is used ({@code PKCS#8}).
     *
     * @param format
     *      The raw data format (PKCS#8, PKCS#8-ENTRUST).
     */
    public void setFormat(String format)
    {
         // Matching is case sensitive. Any string other than the two constants is rejected.
         if(format == null)
         {
              this.format = DEFAULT_FORMAT;
         }
        else if( FORMAT_PKCS8.equals(format)
                  || FORMAT_PKCS8_ENTRUST.equals(format) )
         {
              this.format = format;
         }
         else
         {
              throw new IllegalArgumentException("Unsupported format; supported: " +
                                                 "['" + FORMAT_PKCS8 + "', " +
                                                 "'" + FORMAT_PKCS8_ENTRUST + "'], found: " +
                                                 "'" + format + "'");
         }
    }


    /**
     * Decode the private key value; the format is detected from the encoding.
     *
     * @param privateBits
     *      The private key raw data (invalid null).
     *
     * @throws InvalidKeyException
     *      Thrown is the encoding (format) is invalid.
     */
    protected void decode(byte[] privateBits)
        throws InvalidKeyException
    {
        // compute proper params
        this.params = EcPublicKey.parseEcParameters(private_key_algorithm, specParams, false);        
        
        // params are resolved from the algorithm identifier first, because the optional parameters
        // component below is compared against them.
        if( privateBits == null )
        {
             throw new InvalidKeyException("Private key value is null");
        }
        
        // create asn1 object
        ASN1Object asn1Object = null;
        try
        {
            asn1Object = DerCoder.decode(privateBits);
        }
        catch (CodingException ce)
        {
            throw new InvalidKeyException("Invalid DER encoding of the EC private key value", ce);
        }

        try
        {
            // The format is taken from the encoding: a bare INTEGER means PKCS#8-Entrust, a
            // SEQUENCE means PKCS#8. Re-encoding therefore keeps the form that was read.
            if( asn1Object.getAsnType().equals(ASN.INTEGER) )
            {
                // Entrust format: the private value as a bare INTEGER
                try
                {
                    this.privateValue = (BigInteger)((INTEGER)asn1Object).getValue();
                }
                catch (ClassCastException cce)
                {
                    throw new CodingException("Must be a INTEGER", cce);
                }
                this.format = FORMAT_PKCS8_ENTRUST;
            }
            else if( asn1Object.getAsnType().equals(ASN.SEQUENCE) )
            {
                // retrieve the s & publicKey & params
                /*
                    ECPrivateKey ::= SEQUENCE {
                        version         INTEGER,
                        privateKey      OCTET STRING,
                        parameters  [0] ECParameters {{ NamedCurve }} OPTIONAL,
                        publicKey   [1] BIT STRING,
                    }
                */
                SEQUENCE asn1Sequence = null;
                try
                {
                    asn1Sequence = (SEQUENCE)asn1Object;
                }
                catch (ClassCastException cce)
                {
                    throw new CodingException("Must be a SEQUENCE", cce);
                }
                
                int numberOfComponent = asn1Sequence.countComponents();
                // version and privateKey are required. parameters and publicKey are optional,
                // giving 2 to 4 components.
                if( numberOfComponent < 2)
                {
                    throw new CodingException("Not enough components; expected: 2 to 4, found: " + numberOfComponent);
                }
                if( numberOfComponent > 4)
                {
                    throw new CodingException("Too many components; expected: 2 to 4, found: " + numberOfComponent);
                }

                try
                {
                    int version = -1;                    
                    try
                    {
                        version = ((BigInteger)((INTEGER)asn1Sequence.getComponentAt(0)).getValue()).intValue();
                    }
                    catch (ClassCastException cce)
                    {
                        throw new CodingException("Must be an ASN.1 INTEGER");
                    }
                    // Only version 1 is accepted.
                    if( version != 1 )
                    {
                        throw new CodingException("Unsupported version; supported: 1, found: " + version);
                    }
                }
                catch (CodingException ce)
                {
                    throw new CodingException("Invalid component 'ECPrivateKey.version'", ce);
                }
                
                byte[] privateKeyValue = null;
                try
                {
                    privateKeyValue = (byte[])((OCTET_STRING)asn1Sequence.getComponentAt(1)).getValue();
                }
                catch (ClassCastException cce)
                {
                    throw new CodingException("Invalid component 'ECPrivateKey.privateKey': Must be an ASN.1 OCTET STRING", cce);
                }
                // Signum 1 reads the octets as an unsigned big-endian number: the single byte 0x80
                // gives 128, not -128.
                this.privateValue = new BigInteger( 1, privateKeyValue);
                
                if( numberOfComponent >= 3 )
                {
                    // value[2]: parameters or publicKey
                    try
                    {
                        // try to parse as parameters
                        EcParameterSpecWithName otherParams = null;
                        // The third component may be either parameters or publicKey. It is tried
                        // as parameters first, and any CodingException falls back to the public
                        // key parse, whose error names both components. With implicitCA params,
                        // the parsed parameters replace them; otherwise they must match both in
                        // value and in format.
                        otherParams = EcParameterFactory.getInstance(asn1Sequence.getComponentAt(2), this.specParams);

                        // check whether or not the definition is implicitlyCA
                        if( this.params.getFormat() == EcParameterFormat.implicitCA)
                            
                        {
                            // OK: take the new param
                            this.params = otherParams;
                        }
                        else if( otherParams.equals(this.params) == false
                                 || otherParams.getFormat() != this.params.getFormat()
                               )
                        {
                            // parameters in ECPrivateKey.parameters must match
                            // the algorithm identifier in the PrivateKeyInfo structure.
                            throw new CodingException("EC domain parameters found in 'ECPrivateKey.parameters' component" +
                                                      " must match those found in the 'PrivateKeyInfo.privateKeyAlgorithm' component");
                        }
                     }
                      catch( CodingException ce )
                     {
                        // try with publicKey
                        publicKey =  parsePublicKey(asn1Sequence.getComponentAt(2), "Invalid component 'ECPrivateKey.parameters' : ");
                    }

                    // The fourth component is always the public key and replaces any value taken
                    // from the third.
                    if( numberOfComponent >= 4 )
                    {
                        publicKey =  parsePublicKey(asn1Sequence.getComponentAt(3), "");
                    }
                }
                // OK - No exception raised
                this.format = FORMAT_PKCS8;
            }
            else
            {
                throw new CodingException("Must be an ASN.1 SEQUENCE or an INTEGER");
            }
        }
        catch (CodingException ce)
        {
            throw new InvalidKeyException("ECPrivateKey decode error", ce);
        }
    }

    private byte[] parsePublicKey(ASN1Object asn1, String prefix)
        throws CodingException
    {
        // Accepts the public key either inside a context-specific [1] tag or as a bare BIT STRING.
        if( asn1.isA(ASN.CON_SPEC) )
        {
            asn1 = (ASN1Object)((CON_SPEC)asn1).getValue();
        }
        byte[] publicKey = null;
        try
        {
            BIT_STRING publicKeyAsn = null;
            try
            {
                publicKeyAsn = (BIT_STRING)asn1;
            }
            catch (ClassCastException cce)
            {
                throw new CodingException("Must be an ASN.1 BIT_STRING", cce);
            }
            publicKey = (byte[])publicKeyAsn.getValue();
        }
        catch (CodingException ce)
        {
            throw new CodingException(prefix + "Invalid component 'ECPrivateKey.publicKey'", ce);
        }
        return publicKey;
    }

    /**
     * Encode according to the set format.
     *
     * @return
     *      The raw data of the EC private key.
     */
    protected byte[] encode()
    {
        // The Entrust form is a bare INTEGER with no curve information.
        if( format.equals(FORMAT_PKCS8_ENTRUST) )
        {
            return DerCoder.encode( new INTEGER(privateValue) );
        }
        // Only version and privateKey are written. The parameters and a decoded publicKey are not
        // re-emitted.
        SEQUENCE ecPrivateKeySequence = new SEQUENCE();
        // version;
        ecPrivateKeySequence.addComponent(new INTEGER(1));
        // private key value
        ecPrivateKeySequence.addComponent(new OCTET_STRING(EcParameterFactory.encodeFieldElement(privateValue, params.getCurve().getField())));

        return DerCoder.encode( ecPrivateKeySequence );
    }


    /**
     * Return the DER encoded PrivateKeyInfo structure.
     *
     * @return EC private key in DER-encoded format.
     */
    public byte[] getEncoded()
    {
        return getEncoded( false );
    }

    public byte[] getEncoded(boolean forceSpecifiedParams)
    {
        // The identifier is rebuilt on every call. Explicit parameters are used if the argument,
        // the constructor flag, or either system property equals "true" (case ignored).
        private_key_algorithm = EcPublicKey.createAlgorithmId(params,
            forceSpecifiedParams || this.forceSpecifiedParams ||
            "true".equalsIgnoreCase(System.getProperty("com.solrator.toolkit.security.crypto.ec.EcPrivateKey.forceSpecifiedEcDomainParams")) ||
            "true".equalsIgnoreCase(System.getProperty("com.solrator.toolkit.security.crypto.ec.EcKey.forceSpecifiedEcDomainParams")));

        // Rebuilds private_key_info so the output reflects the current format and parameters.
        createPrivateKeyInfo();

        return this.private_key_info.toByteArray();
    }
    

}
