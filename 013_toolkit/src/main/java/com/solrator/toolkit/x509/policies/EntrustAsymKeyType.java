package com.solrator.toolkit.x509.policies;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * The type of an asymmetric key as the signature algorithm configurations choose by it: its
 * algorithm family (RSA, EC or DSA) and its size in bits (the modulus, the field of the curve, or
 * the prime p), read from the key's standard encoding.
 */
public final class EntrustAsymKeyType {

    private final String keyAlgorithm;
    private final int keySizeBits;

    private EntrustAsymKeyType(String keyAlgorithm, int keySizeBits) {
        this.keyAlgorithm = keyAlgorithm;
        this.keySizeBits = keySizeBits;
    }

    /** The type of the given public or private key. */
    public static EntrustAsymKeyType getInstance(Key key) throws InvalidKeyException {
        if (key == null || key.getEncoded() == null) {
            throw new InvalidKeyException("An encodable asymmetric key is required");
        }
        AsymmetricKeyParameter params;
        try {
            params = key instanceof PrivateKey ? PrivateKeyFactory.createKey(key.getEncoded())
                : PublicKeyFactory.createKey(key.getEncoded());
        } catch (Exception e) {
            throw new InvalidKeyException("Unsupported asymmetric key type '" + key.getAlgorithm() + "': " + e.getMessage(), e);
        }
        if (params instanceof RSAKeyParameters) {
            return new EntrustAsymKeyType("RSA", ((RSAKeyParameters) params).getModulus().bitLength());
        }
        if (params instanceof ECKeyParameters) {
            return new EntrustAsymKeyType("EC", ((ECKeyParameters) params).getParameters().getCurve().getFieldSize());
        }
        if (params instanceof DSAKeyParameters) {
            return new EntrustAsymKeyType("DSA", ((DSAKeyParameters) params).getParameters().getP().bitLength());
        }
        throw new InvalidKeyException("Unsupported asymmetric key type '" + key.getAlgorithm() + "'");
    }

    /** "RSA", "EC" or "DSA". */
    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public int getKeySizeBits() {
        return keySizeBits;
    }

    public boolean isRsaKeyType() {
        return "RSA".equals(keyAlgorithm);
    }

    public boolean isEcKeyType() {
        return "EC".equals(keyAlgorithm);
    }

    public boolean isDsaKeyType() {
        return "DSA".equals(keyAlgorithm);
    }

    public String toString() {
        return keyAlgorithm + "-" + keySizeBits;
    }
}
