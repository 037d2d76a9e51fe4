package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;

import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * An asymmetric key type as the policy settings name it: "RSA-2048", "DSA-1024" or an EC domain
 * such as "EC-P-256". A key type knows its key algorithm, key size, EC domain parameters and the
 * bits of security it gives, by which key types are compared.
 */
public final class EntrustAsymKeyType
{
    private final String name;
    private final String keyAlgorithm;
    private final int keySizeBits;
    private final ECParameterSpec keyParams;

    private EntrustAsymKeyType(String name, String keyAlgorithm, int keySizeBits, ECParameterSpec keyParams)
    {
        this.name = name;
        this.keyAlgorithm = keyAlgorithm;
        this.keySizeBits = keySizeBits;
        this.keyParams = keyParams;
    }

    /**
     * The key type of a name: "RSA-" or "DSA-" and a key size in bits, or "EC-" and an EC domain;
     * none (null) for no name (a setting that is not set).
     *
     * @exception IllegalArgumentException the name names no supported key type
     */
    public static EntrustAsymKeyType getInstance(String name)
    {
        if (name == null)
            return null;
        String type = name.trim().toUpperCase();
        try {
            if (type.startsWith("RSA-") || type.startsWith("DSA-")) {
                int size = Integer.parseInt(type.substring(4));
                if (size > 0)
                    return new EntrustAsymKeyType(type, type.substring(0, 3), size, null);
            } else if (type.startsWith("EC-")) {
                ECParameterSpec params = EcParameterFactory.getInstance(type);
                return new EntrustAsymKeyType(EcParameterFactory.getEntrustKeyType(params), "EC",
                        params.getCurve().getField().getFieldSize(), params);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unsupported asymmetric key type; found: '" + name + "'", e);
        }
        throw new IllegalArgumentException("Unsupported asymmetric key type; found: '" + name + "', supported: RSA-<bits>, DSA-<bits>, EC-<domain>");
    }

    /**
     * The key type of an RSA, DSA or EC key.
     *
     * @exception IllegalArgumentException the key is none of these
     */
    public static EntrustAsymKeyType getInstance(Key key)
    {
        if (key instanceof RSAKey) {
            int size = ((RSAKey) key).getModulus().bitLength();
            return new EntrustAsymKeyType("RSA-" + size, "RSA", size, null);
        }
        if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
            int size = ((DSAKey) key).getParams().getP().bitLength();
            return new EntrustAsymKeyType("DSA-" + size, "DSA", size, null);
        }
        if (key instanceof ECKey && ((ECKey) key).getParams() != null) {
            ECParameterSpec params = ((ECKey) key).getParams();
            return new EntrustAsymKeyType(EcParameterFactory.getEntrustKeyType(params), "EC",
                    params.getCurve().getField().getFieldSize(), params);
        }
        throw new IllegalArgumentException("Unsupported asymmetric key; found: '" + (key == null ? "null" : key.getClass().getName()) + "'");
    }

    /**
     * The key type name of a key for messages; never throws.
     */
    public static String getAsymKeyTypeString(Key key)
    {
        try {
            return getInstance(key).getName();
        } catch (Exception e) {
            return "UNSUPPORTED (" + (key == null ? "null" : key.getAlgorithm()) + ")";
        }
    }

    public String getName()
    {
        return name;
    }

    /** "RSA", "DSA" or "EC", the name key pair generators and key factories take. */
    public String getKeyAlgorithm()
    {
        return keyAlgorithm;
    }

    /** The modulus or prime size of RSA and DSA keys, the field size of EC keys. */
    public int getKeySizeBits()
    {
        return keySizeBits;
    }

    /** The EC domain parameters of an EC key type, null for the others. */
    public AlgorithmParameterSpec getKeyParams()
    {
        return keyParams;
    }

    public boolean isRsaKeyType()
    {
        return "RSA".equals(keyAlgorithm);
    }

    public boolean isDsaKeyType()
    {
        return "DSA".equals(keyAlgorithm);
    }

    public boolean isEcKeyType()
    {
        return "EC".equals(keyAlgorithm);
    }

    /** RSA and EC keys can establish keys (transport or agreement); DSA keys only sign. */
    public boolean supportsKeyEstablishment()
    {
        return !isDsaKeyType();
    }

    /**
     * The bits of security of the key type (NIST SP 800-57): RSA and DSA keys by the strength of
     * their modulus or prime, EC keys half their field size.
     */
    public int getBitsOfSecurity()
    {
        if (isEcKeyType())
            return keySizeBits / 2;
        if (keySizeBits >= 15360)
            return 256;
        if (keySizeBits >= 7680)
            return 192;
        if (keySizeBits >= 3072)
            return 128;
        if (keySizeBits >= 2048)
            return 112;
        if (keySizeBits >= 1024)
            return 80;
        return keySizeBits / 16;
    }

    /**
     * Whether this key type gives more bits of security than another; every key type is
     * stronger than none (null).
     */
    public boolean isStrongerThan(EntrustAsymKeyType other)
    {
        return other == null || getBitsOfSecurity() > other.getBitsOfSecurity();
    }

    public boolean equals(Object other)
    {
        return other instanceof EntrustAsymKeyType && name.equals(((EntrustAsymKeyType) other).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
