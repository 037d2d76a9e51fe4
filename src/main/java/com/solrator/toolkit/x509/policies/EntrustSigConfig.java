/*
 * Defines the registry of signature algorithm configurations used to choose how data is signed or
 * verified with a given key. Each SingleAlgSigConfig pairs one signature OID, optional parameters,
 * a hash OID, a key family and a minimum key size. MultipleAlgSigConfig instances group several
 * and resolve to a single one per key type through toSingleAlgSigConfig. Configurations are found
 * by name through configsByName, by algorithm identifier through configsByOid plus a parameter
 * check for RSASSA-PSS, or from a comma-separated name list. getSigAlgConfig then walks such a
 * list in order and returns the first single configuration whose key family, size and trial use
 * fit the key.
 */
package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.asn1.ASN;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base of all configurations; the constructor is package-private, so only types in this package
 * can add kinds of configuration, and the public constants below are the shared instances.
 */
public abstract class EntrustSigConfig
{
    //--------
    //-PUBLIC-
    //--------

    public static final SingleAlgSigConfig RSA_SHA1        = new SimpleSigConfig("RSA-SHA1",        "RSA", ObjectID.Algorithms.sha1WithRSAEncryption,   null,                                                                                        ObjectID.Algorithms.id_sha1,   -1);

    public static final SingleAlgSigConfig RSA_SHA224      = new SimpleSigConfig("RSA-SHA224",      "RSA", ObjectID.Algorithms.sha224WithRSAEncryption, null,                                                                                        ObjectID.Algorithms.id_sha224, -1);

    public static final SingleAlgSigConfig RSA_SHA256      = new SimpleSigConfig("RSA-SHA256",      "RSA", ObjectID.Algorithms.sha256WithRSAEncryption, null,                                                                                        ObjectID.Algorithms.id_sha256, -1);

    public static final SingleAlgSigConfig RSA_SHA384      = new SimpleSigConfig("RSA-SHA384",      "RSA", ObjectID.Algorithms.sha384WithRSAEncryption, null,                                                                                        ObjectID.Algorithms.id_sha384, -1);

    public static final SingleAlgSigConfig RSA_SHA512      = new SimpleSigConfig("RSA-SHA512",      "RSA", ObjectID.Algorithms.sha512WithRSAEncryption, null,                                                                                        ObjectID.Algorithms.id_sha512, -1);

    /**
     * Grouped configurations carry only a name and key family and answer toSingleAlgSigConfig with
     * a single configuration for the key type given.
     */
    public static final MultipleAlgSigConfig RSA_RECOMMENDED = new RsaRecommendedConfig();

    public static final MultipleAlgSigConfig RSA_RECOMMENDED_NO_SHA224 = new RsaRecommendedNoSha224Config();

    /**
     * All RSASSA-PSS constants share one signature OID and differ only in parameters and the last
     * argument, the minimum key size in bits; here every parameter is passed as null, while
     * getInstance(AlgorithmID) still casts and reads these parameters when a salt length of 20
     * selects this constant.
     */
    public static final SingleAlgSigConfig RSAPSS_SHA1     = new SimpleSigConfig("RSAPSS-SHA1",     "RSA", ObjectID.Algorithms.id_rsassa_pss,           new RsaPssParameterSpec     (                                                                                                                                                                                                                             null,                                                                                                                                                                                                          null,                                                               null, null                                                                                                                                  ), ObjectID.Algorithms.id_sha1,   328);

    /**
     * Hash, MGF1 hash and salt length agree, here SHA-224 for both and a 28-byte salt;
     * getInstance(AlgorithmID) relies on the salt values 28, 32, 48 and 64 matching its switch to
     * recognise these predefined sets.
     */
    public static final SingleAlgSigConfig RSAPSS_SHA224   = new SimpleSigConfig("RSAPSS-SHA224",   "RSA", ObjectID.Algorithms.id_rsassa_pss,           new RsaPssParameterSpec     ( new AlgorithmID(ObjectID.Algorithms.id_sha224, new NULL()),                                                                                                                             new AlgorithmID(ObjectID.Algorithms.id_mgf1, new AlgorithmID(ObjectID.Algorithms.id_sha224, new NULL()).toASN1Object()), Integer.valueOf(28), null                                                                      ), ObjectID.Algorithms.id_sha224, 456);
    
    public static final SingleAlgSigConfig RSAPSS_SHA256   = new SimpleSigConfig("RSAPSS-SHA256",   "RSA", ObjectID.Algorithms.id_rsassa_pss,           new RsaPssParameterSpec     ( new AlgorithmID(ObjectID.Algorithms.id_sha256, new NULL()),                                                                                                                             new AlgorithmID(ObjectID.Algorithms.id_mgf1, new AlgorithmID(ObjectID.Algorithms.id_sha256, new NULL()).toASN1Object()), Integer.valueOf(32), null                                                                      ), ObjectID.Algorithms.id_sha256, 520);
    
    public static final SingleAlgSigConfig RSAPSS_SHA384   = new SimpleSigConfig("RSAPSS-SHA384",   "RSA", ObjectID.Algorithms.id_rsassa_pss,           new RsaPssParameterSpec     ( new AlgorithmID(ObjectID.Algorithms.id_sha384, new NULL()),                                                                                                                             new AlgorithmID(ObjectID.Algorithms.id_mgf1, new AlgorithmID(ObjectID.Algorithms.id_sha384, new NULL()).toASN1Object()), Integer.valueOf(48), null                                                                      ), ObjectID.Algorithms.id_sha384, 776);
    
    public static final SingleAlgSigConfig RSAPSS_SHA512   = new SimpleSigConfig("RSAPSS-SHA512",   "RSA", ObjectID.Algorithms.id_rsassa_pss,           new RsaPssParameterSpec     ( new AlgorithmID(ObjectID.Algorithms.id_sha512, new NULL()),                                                                                                                             new AlgorithmID(ObjectID.Algorithms.id_mgf1, new AlgorithmID(ObjectID.Algorithms.id_sha512, new NULL()).toASN1Object()), Integer.valueOf(64), null                                                                      ), ObjectID.Algorithms.id_sha512, 1032);

    public static final MultipleAlgSigConfig RSAPSS_RECOMMENDED = new RsapssRecommendedConfig();

    public static final MultipleAlgSigConfig RSAPSS_RECOMMENDED_NO_SHA224 = new RsapssRecommendedNoSha224Config();
    
    public static final SingleAlgSigConfig ECDSA_SHA1   = new SimpleSigConfig("ECDSA-SHA1",   "EC", ObjectID.Algorithms.ecdsaWithSHA1      , null, ObjectID.Algorithms.id_sha1  , -1);
    
    public static final SingleAlgSigConfig ECDSA_SHA224 = new SimpleSigConfig("ECDSA-SHA224", "EC", ObjectID.Algorithms.ecdsa_with_Sha224, null, ObjectID.Algorithms.id_sha224, -1);
    
    public static final SingleAlgSigConfig ECDSA_SHA256 = new SimpleSigConfig("ECDSA-SHA256", "EC", ObjectID.Algorithms.ecdsa_with_Sha256, null, ObjectID.Algorithms.id_sha256, -1);
    
    public static final SingleAlgSigConfig ECDSA_SHA384 = new SimpleSigConfig("ECDSA-SHA384", "EC", ObjectID.Algorithms.ecdsa_with_Sha384, null, ObjectID.Algorithms.id_sha384, -1);
    
    public static final SingleAlgSigConfig ECDSA_SHA512 = new SimpleSigConfig("ECDSA-SHA512", "EC", ObjectID.Algorithms.ecdsa_with_Sha512, null, ObjectID.Algorithms.id_sha512, -1);

    public static final MultipleAlgSigConfig ECDSA_RECOMMENDED = new EcdsaRecommendedConfig();

    public static final MultipleAlgSigConfig ECDSA_RECOMMENDED_NO_SHA224 = new EcdsaRecommendedNoSha224Config();

    public static final SingleAlgSigConfig DSA_SHA1   = new SimpleSigConfig("DSA-SHA1",   "DSA", ObjectID.Algorithms.id_dsa_with_sha1  , null, ObjectID.Algorithms.id_sha1  , -1);

    /**
     * Unlike the other constants, this signature OID is built from a dotted string with a name
     * instead of being taken from the ObjectID.Algorithms table.
     */
    public static final SingleAlgSigConfig DSA_SHA256 = new SimpleSigConfig("DSA-SHA256", "DSA", new ObjectID("2.16.840.1.101.3.4.3.2", "dsa-with-sha256"), null, ObjectID.Algorithms.id_sha256, -1);

    /**
     * DSA has only SHA-1 and SHA-256 constants and no NO-SHA224 variant.
     */
    public static final MultipleAlgSigConfig DSA_RECOMMENDED = new DsaRecommendedSigConfig();
    
    /**
     * Looks up a configuration by name, ignoring surrounding whitespace and case; for example '
     * rsapss-sha256' becomes 'RSAPSS-SHA256' and returns RSAPSS_SHA256. Null and unknown names
     * throw IllegalArgumentException, which getListInstance relies on to skip bad entries.
     */
    public static EntrustSigConfig getInstance(String name) {
        if (name == null)
            throw new IllegalArgumentException("An Entrust signature algorithm configuration name must be provided (cannot be null)");
        
        EntrustSigConfig config = (EntrustSigConfig) configsByName.get(name.trim().toUpperCase());
        if (config == null)
            throw new IllegalArgumentException("Unsupported Entrust signature algorithm confguration name; found: '" + name + "', supported: " + configsByName.keySet().toString());
        
        return config;
    }
    
    /**
     * Maps an algorithm identifier to a single configuration. Plain RSA, ECDSA and DSA OIDs are
     * found directly in configsByOid; the RSASSA-PSS OID maps to null there, so it falls through
     * to a comparison of its parameters with the predefined PSS sets, and any other OID throws.
     */
    public static SingleAlgSigConfig getInstance(AlgorithmID id) {
        if (id == null)
            throw new IllegalArgumentException("An signature algorithm identifier must be provided (cannot be null)");
        
        SingleAlgSigConfig config = (SingleAlgSigConfig) configsByOid.get(id.getAlgorithm());
        if (config != null)
            return config;
        
        // Reached both for unknown OIDs and for the PSS OID; only the PSS OID continues, since
        // RSAPSS_SHA1 shares its signature OID with every PSS constant.
        if (RSAPSS_SHA1.getSigAlgorithmOid().equals(id.getAlgorithm()) == false)
            throw new IllegalArgumentException("Unsupported signature algorithm; found: '" + id.getAlgorithm().getName() + "', supported: " + configsByOid.keySet().toString());
        
        RsaPssParameterSpec pssParams;
        try {
            // A PSS identifier whose parameters cannot be read as RSASSA-PSS parameters is
            // rejected with IllegalArgumentException instead of being treated as custom.
            pssParams = (RsaPssParameterSpec) id.getParametersAsAlgorithmParameterSpec(RsaPssParameterSpec.class);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new IllegalArgumentException("RSAPSS algorithm identifier must contain RSASSA-PSS-params algorithm parameters", ex);
        }
        
        SingleAlgSigConfig pssConfig = null;
        // The salt length alone picks a candidate, and the checks that follow must confirm trailer
        // field, hash and MGF hash before it is returned. For example salt 32 with SHA-256 as hash
        // and MGF1 hash gives RSAPSS_SHA256, while salt 32 with SHA-384 as hash falls through to a
        // custom configuration, as does any salt not listed.
        switch (pssParams.getSaltLength()) {
        case 20 : pssConfig = RSAPSS_SHA1  ; break;
        case 28 : pssConfig = RSAPSS_SHA224; break;
        case 32 : pssConfig = RSAPSS_SHA256; break;
        case 48 : pssConfig = RSAPSS_SHA384; break;
        case 64 : pssConfig = RSAPSS_SHA512; break;
        }
        
        if (pssConfig != null) {
            RsaPssParameterSpec pssConfigParams;
            try {
            	pssConfigParams = (RsaPssParameterSpec) pssConfig.getSigAlgorithmParams();
            } catch (ClassCastException ex) {
                // Every predefined PSS constant is built with an RsaPssParameterSpec, so a failed
                // cast means the constants themselves are inconsistent.
                throw new EntrustLogicError();
            }
            if ( (pssParams.getTrailerField() == pssConfigParams.getTrailerField())) {
                AlgorithmID idNoParams = pssParams.getHashAlgorithm();
                // The hash may carry absent or ASN.1 NULL parameters; both encodings count as the
                // same hash.
                if (pssConfig.getHashAlgorithmOid().equals(idNoParams.getAlgorithm()) && (idNoParams.getParameters() == null || idNoParams.getParameters().isA(ASN.NULL))) {
                    AlgorithmID maskGenAlgId = pssParams.getMaskGenAlgorithm();
                    if (maskGenAlgId.getAlgorithm().equals(pssConfigParams.getMaskGenAlgorithm().getAlgorithm())) {
                        AlgorithmID maskGenHashAlgId;
                        try {
                            // The MGF parameters are expected to hold the MGF hash AlgorithmID; if
                            // they can't be parsed, the candidate is rejected and the identifier
                            // becomes custom.
                            maskGenHashAlgId = new AlgorithmID(maskGenAlgId.getParameters());
                        } catch (Exception ex) {
                            maskGenHashAlgId = null;
                        }
                        if ( (maskGenHashAlgId != null) && pssConfig.getHashAlgorithmOid().equals(maskGenHashAlgId.getAlgorithm()) && (maskGenHashAlgId.getParameters() == null || maskGenHashAlgId.getParameters().isA(ASN.NULL))) {
                            //Parameters match the predefined configuration
                            return pssConfig;
                        }
                    }
                }
            }
        }
        
        // Anything not matching a predefined set exactly keeps the caller's own parameters under
        // the name RSAPSS-CUSTOM, with the hash OID taken from those parameters; a new instance is
        // created on each such call.
        return new CustomRsaPssSigConfig("RSAPSS-CUSTOM", "RSA", RSAPSS_SHA1.getSigAlgorithmOid(), pssParams, pssParams.getHashAlgorithm().getAlgorithm());
    }
    
    /**
     * Returns the configuration name for display and does not throw for an unsupported identifier:
     * an unknown or unparsable one gives 'UNSUPPORTED (' plus the OID name, and null gives
     * 'UNSUPPORTED (null)'.
     */
    public static String getSigConfigString(AlgorithmID id) {
        try {
            return getInstance(id).getName();
        } catch (Exception ex) {
            return "UNSUPPORTED (" + (id == null ? "null" : id.getAlgorithm().getName()) + ")";
        }
    }
    
    /**
     * Parses a comma-separated list of configuration names into configurations, keeping order and
     * dropping duplicates; unsupported names are skipped and traced against sourceName when a log
     * is given. A null string gives an empty list.
     */
    public static List getListInstance(String names, final TraceLog log, String sourceName) {
        List result = new LinkedList();
        
        if (names != null) {
            int comma = 0;
            int from = 0;
            
            // The loop runs once more after the last comma so the tail is read; for example
            // 'RSA-SHA256,,bogus,rsa-sha256' yields the tokens 'RSA-SHA256', '', 'bogus' and
            // 'rsa-sha256', and the result is just [RSA_SHA256]: the empty token is skipped,
            // 'bogus' is traced, and the last one is the object already held.
            while (comma != -1) {
                comma = names.indexOf(',', from);
                
                String token;
                if (comma != -1 )
                    token = names.substring(from, comma);
                else
                    token = names.substring(from);
                
                // Tokens aren't trimmed here; getInstance trims them, so a blank token such as ' '
                // is looked up as an empty name, fails and is traced.
                if (token.length() > 0) {
                    try {
                        EntrustSigConfig instance = EntrustSigConfig.getInstance(token);
                        // Each name maps to one shared constant, so a repeated name finds the same
                        // object already in the list.
                        if (result.contains(instance) == false)
                            result.add(instance);
                    } catch (IllegalArgumentException ex) {
                        //The declared signature algorithm is not supported
                        if (log != null && log.isBasicTraceEnabled())
                            log.trace("Ignoring unsupported signaure algorithm from " + sourceName + "; unsupported signature algorithm: '" + token + "'");
                    }
                }
                
                // When no comma remains, from is reset but the loop ends because comma is -1.
                from = comma + 1;
            }
        }
        
        return result;
    }
    
    /**
     * Chooses the first configuration in the list usable with the key, so list order is preference
     * order. The key type is resolved before the null check, so an unsupported key throws
     * IllegalArgumentException even when configs is null; null entries are skipped and null is
     * returned when none fits.
     */
    public static SingleAlgSigConfig getSigAlgConfig(Key key, List configs) {
        EntrustAsymKeyType keyType;
        try {
            keyType = EntrustAsymKeyType.getInstance(key);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Unsupported signing key type", ex);
        }
        
        if (configs == null)
            return null;
        
        SingleAlgSigConfig match = null;
        for (Iterator i = configs.iterator(); i.hasNext(); ) {
            EntrustSigConfig currentSigConfig = (EntrustSigConfig) i.next();
            if (currentSigConfig == null)
                continue;
            
            if (currentSigConfig.isKeyTypeSupported(keyType)) {
                SingleAlgSigConfig current;
                try {
                    // isKeyTypeSupported has already passed, so a KeyException here means a
                    // configuration refused a key type it claims to support, reported as
                    // EntrustLogicError.
                    current = currentSigConfig.toSingleAlgSigConfig(keyType);
                } catch (KeyException ex) {
                    throw new EntrustLogicError("Signature configuration conversion failure", ex);
                }
                // A resolved algorithm may still be unusable with this key or provider; then the
                // loop moves on to the next entry instead of returning.
                if (current.isSupportedWithKey(key))
                    return current;
            }
        }
        
        return null;
    }
    
    /**
     * Resolves this configuration to one concrete algorithm for the key type, throwing
     * KeyException when the type is not supported.
     */
    public abstract SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType t) throws KeyException;
    
    public final String getName() 
    {
        return this.name;
    }
    
    /**
     * Accepts a key type when the family string names its kind, compared case-insensitively, and
     * its size in bits is at least minKeySizeBits; any other family string accepts nothing. For
     * example a 1024-bit RSA key is rejected by RSAPSS_SHA512 because 1024 is below 1032.
     */
    public final boolean isKeyTypeSupported(EntrustAsymKeyType t) {
        if ("RSA".equalsIgnoreCase(keyAlgorithmFamily)) {
            if ( !t.isRsaKeyType() )
                return false;
        } else if ("EC".equalsIgnoreCase(keyAlgorithmFamily)) {
            if ( !t.isEcKeyType() )
                return false;
        } else if ("DSA".equalsIgnoreCase(keyAlgorithmFamily)) {
            if ( !t.isDsaKeyType() )
                return false;
        } else
            return false;
        
        if (t.getKeySizeBits() < minKeySizeBits)
            return false;
        
        return true;
    }
    
    /**
     * Throwing form of isKeyTypeSupported used by toSingleAlgSigConfig; the message names only the
     * family even when the size check was what failed.
     */
    final void checkKeyTypeSupported(EntrustAsymKeyType t) throws KeyException
    {
        if (isKeyTypeSupported(t) == false)
            throw new KeyException("Only '" + keyAlgorithmFamily.toUpperCase() + "' keys are supported with the '" + getName() + "' signature algorithm configuration; found: '" + t.getKeyAlgorithm() + "'");
    }
    
    /**
     * Returning the name makes a printed list from getListInstance show configuration names.
     */
    public final String toString() {
        return name;
    }
    
    //----------
    //-INTERNAL-
    //----------
    
    //------
    //Static
    private static Map configsByName = new HashMap();
    static {
        // Keys are uppercase because getInstance(String) trims and uppercases before looking up; a
        // key added here in mixed case could never be found.
        configsByName.put("RSA-RECOMMENDED"        , RSA_RECOMMENDED);
        configsByName.put("RSA-RECOMMENDED-NO-SHA224", RSA_RECOMMENDED_NO_SHA224);
        configsByName.put("RSA-SHA1"  , RSA_SHA1  );
        configsByName.put("RSA-SHA224", RSA_SHA224);
        configsByName.put("RSA-SHA256", RSA_SHA256);
        configsByName.put("RSA-SHA384", RSA_SHA384);
        configsByName.put("RSA-SHA512", RSA_SHA512);
        
        configsByName.put("RSAPSS-RECOMMENDED",         RSAPSS_RECOMMENDED);
        configsByName.put("RSAPSS-RECOMMENDED-NO-SHA224", RSAPSS_RECOMMENDED_NO_SHA224);
        configsByName.put("RSAPSS-SHA1"  , RSAPSS_SHA1  );
        configsByName.put("RSAPSS-SHA224", RSAPSS_SHA224);
        configsByName.put("RSAPSS-SHA256", RSAPSS_SHA256);
        configsByName.put("RSAPSS-SHA384", RSAPSS_SHA384);
        configsByName.put("RSAPSS-SHA512", RSAPSS_SHA512);
        
        configsByName.put("ECDSA-RECOMMENDED"       , ECDSA_RECOMMENDED);
        configsByName.put("ECDSA-RECOMMENDED-NO-SHA224", ECDSA_RECOMMENDED_NO_SHA224);
        configsByName.put("ECDSA-SHA1"  , ECDSA_SHA1  );
        configsByName.put("ECDSA-SHA224", ECDSA_SHA224);
        configsByName.put("ECDSA-SHA256", ECDSA_SHA256);
        configsByName.put("ECDSA-SHA384", ECDSA_SHA384);
        configsByName.put("ECDSA-SHA512", ECDSA_SHA512);
        
        configsByName.put("DSA-RECOMMENDED"       , DSA_RECOMMENDED);
        configsByName.put("DSA-SHA1"  , DSA_SHA1  );
        configsByName.put("DSA-SHA256", DSA_SHA256);
    }
    
    /**
     * Declared after the constants, so this static block runs once they are built; a constant
     * moved below it would fail with a NullPointerException during class initialisation.
     */
    private static Map configsByOid = new HashMap();
    static {
        // Only single configurations are keyed here; grouped configurations have no OID, and the
        // PSS constants share one.
        configsByOid.put(RSA_SHA1  .getSigAlgorithmOid(), RSA_SHA1  );
        configsByOid.put(RSA_SHA224.getSigAlgorithmOid(), RSA_SHA224);
        configsByOid.put(RSA_SHA256.getSigAlgorithmOid(), RSA_SHA256);
        configsByOid.put(RSA_SHA384.getSigAlgorithmOid(), RSA_SHA384);
        configsByOid.put(RSA_SHA512.getSigAlgorithmOid(), RSA_SHA512);
        //The RSASSA-PSS is a second-level grouping
        configsByOid.put(RSAPSS_SHA1.getSigAlgorithmOid(), null);
        
        configsByOid.put(ECDSA_SHA1  .getSigAlgorithmOid(), ECDSA_SHA1  );
        configsByOid.put(ECDSA_SHA224.getSigAlgorithmOid(), ECDSA_SHA224);
        configsByOid.put(ECDSA_SHA256.getSigAlgorithmOid(), ECDSA_SHA256);
        configsByOid.put(ECDSA_SHA384.getSigAlgorithmOid(), ECDSA_SHA384);
        configsByOid.put(ECDSA_SHA512.getSigAlgorithmOid(), ECDSA_SHA512);
        
        configsByOid.put(DSA_SHA1  .getSigAlgorithmOid(), DSA_SHA1  );
        configsByOid.put(DSA_SHA256.getSigAlgorithmOid(), DSA_SHA256);
    }
    
    //------
    //Object
    private String name;
    
    /**
     * Family string compared by isKeyTypeSupported: 'RSA', 'EC' or 'DSA' for the constants here.
     */
    private String keyAlgorithmFamily;
    
    /**
     * Lowest accepted key size in bits; -1 for grouped configurations and for plain RSA, ECDSA and
     * DSA.
     */
    private int minKeySizeBits;
    
    EntrustSigConfig(String name, String keyAlgorithmFamily, int minKeySizeBits) {
        this.name = name;
        this.keyAlgorithmFamily = keyAlgorithmFamily;
        this.minKeySizeBits = minKeySizeBits;
    }
    
    //nested types
    public static abstract class SingleAlgSigConfig extends EntrustSigConfig
    {
        //--------
        //-PUBLIC-
        //--------
        
        public final ObjectID getSigAlgorithmOid() {
            // Returns the ObjectID looked up again from its dotted string instead of the stored
            // field; configsByOid is keyed by these values and getInstance compares them with
            // equals.
            return ObjectID.getObjectID(sigAlgorithmOid.getID());
        }
        
        public final AlgorithmParameterSpec getSigAlgorithmParams() {
            return sigAlgorithmParams;
        }
        
        /**
         * Builds the identifier from OID and parameter spec on each call; the predefined
         * parameters are expected to encode, so any failure is reported as EntrustLogicError.
         */
        public final AlgorithmID getSigAlgorithmId() {
            try {
                return new AlgorithmID(getSigAlgorithmOid(), sigAlgorithmParams);
            } catch (Exception ex) {
                throw new EntrustLogicError(ex);
            }
        }
        
        public final ObjectID getHashAlgorithmOid() {
            return ObjectID.getObjectID(hashAlgorithmOid.getID());
        }
        
        /**
         * A single configuration resolves to itself once the key type is confirmed.
         */
        public final SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType t) throws KeyException
        {
            //Simply ensure that the key type is supported
            checkKeyTypeSupported(t);
            return this;
        }
        
        /**
         * Tests the algorithm against the real key and installed providers: a private key must
         * initialise and produce a signature over empty input, a public key only has to initialise
         * for verification. Any GeneralSecurityException, or a key that is neither private nor
         * public, gives false.
         */
        public boolean isSupportedWithKey(Key key) {
            final AlgorithmID sigAlgId = getSigAlgorithmId();
            
            Signature sig;
            try {
                // The Signature comes from a second AlgorithmID built by getSigAlgorithmId, while
                // initialisation uses sigAlgId; both are built from the same OID and parameters.
                sig = getSigAlgorithmId().getSignatureInstance();
                
                //private key - sign
                if (key instanceof PrivateKey) {
                    sigAlgId.initSignatureSign(sig, (PrivateKey) key);
                    // The trial signature shows the provider accepts this key with these
                    // parameters; its value is discarded.
                    sig.sign();
                } else if (key instanceof PublicKey) {
                    //public key - verify
                    sigAlgId.initSignatureVerify(sig, (PublicKey) key);
                    //(do not perform an actual validation)
                } else
                    //Unsupported key type
                    return false;
                
                //All good
                return true;
            } catch (GeneralSecurityException ex) {
                //Unsupported
                return false;
            }
        }
        
        //----------
        //-INTERNAL-
        //----------
        
        SingleAlgSigConfig(String name, String keyAlgorithmFamily, ObjectID sigAlgorithmOid, AlgorithmParameterSpec signatureParams, ObjectID hashAlgorithmOid, int minKeySizeBits) {
            super(name, keyAlgorithmFamily, minKeySizeBits);
            
            // The signature OID is normalised through its dotted string, while the hash OID is
            // stored as given.
            this.sigAlgorithmOid = ObjectID.getObjectID(sigAlgorithmOid.getID());
            
            this.sigAlgorithmParams = signatureParams;
            
            this.hashAlgorithmOid = hashAlgorithmOid;
        }
        
        //------
        //Object
        private ObjectID sigAlgorithmOid;
        /**
         * Null for every predefined configuration except the RSASSA-PSS ones.
         */
        private AlgorithmParameterSpec sigAlgorithmParams;
        private ObjectID hashAlgorithmOid;
    }
    
    /**
     * Grouped configurations pass -1 as minimum key size, so only the key family limits them
     * before toSingleAlgSigConfig picks the actual algorithm.
     */
    public static abstract class MultipleAlgSigConfig extends EntrustSigConfig {
        //----------
        //-INTERNAL-
        //----------
        MultipleAlgSigConfig(String name, String keyAlgorithmFamily) {
            super(name, keyAlgorithmFamily, -1);
        }
    }
}
