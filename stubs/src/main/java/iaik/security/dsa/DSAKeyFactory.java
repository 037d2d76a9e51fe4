// Stand-in for the third-party library's DSA key factory: turns specs and encodings into its DSA keys.
package iaik.security.dsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class DSAKeyFactory extends KeyFactorySpi {

    protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
        if (spec instanceof DSAPublicKeySpec) {
            DSAPublicKeySpec s = (DSAPublicKeySpec) spec;
            return new DSAPublicKey(s.getY(), s.getP(), s.getQ(), s.getG());
        }
        if (spec instanceof X509EncodedKeySpec) {
            try {
                // Decoding goes through the SUN provider via DSAPublicKey, so a missing provider
                // shows up as InvalidKeySpecException here, where the library parses the encoding
                // itself.
                return new DSAPublicKey(((X509EncodedKeySpec) spec).getEncoded());
            } catch (InvalidKeyException e) {
                throw new InvalidKeySpecException(e.getMessage(), e);
            }
        }
        throw new InvalidKeySpecException("Only DSAPublicKeySpec and X509EncodedKeySpec are supported");
    }

    protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
        if (spec instanceof DSAPrivateKeySpec) {
            DSAPrivateKeySpec s = (DSAPrivateKeySpec) spec;
            return new DSAPrivateKey(s.getX(), s.getP(), s.getQ(), s.getG());
        }
        if (spec instanceof PKCS8EncodedKeySpec) {
            try {
                return new DSAPrivateKey(((PKCS8EncodedKeySpec) spec).getEncoded());
            } catch (InvalidKeyException e) {
                throw new InvalidKeySpecException(e.getMessage(), e);
            }
        }
        throw new InvalidKeySpecException("Only DSAPrivateKeySpec and PKCS8EncodedKeySpec are supported");
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) throws InvalidKeySpecException {
        if (key instanceof java.security.interfaces.DSAPublicKey) {
            java.security.interfaces.DSAPublicKey k = (java.security.interfaces.DSAPublicKey) key;
            DSAParams p = k.getParams();
            if (spec.isAssignableFrom(DSAPublicKeySpec.class)) {
                return spec.cast(new DSAPublicKeySpec(k.getY(), p.getP(), p.getQ(), p.getG()));
            }
            if (spec.isAssignableFrom(X509EncodedKeySpec.class)) {
                return spec.cast(new X509EncodedKeySpec(key.getEncoded()));
            }
        } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
            java.security.interfaces.DSAPrivateKey k = (java.security.interfaces.DSAPrivateKey) key;
            DSAParams p = k.getParams();
            if (spec.isAssignableFrom(DSAPrivateKeySpec.class)) {
                return spec.cast(new DSAPrivateKeySpec(k.getX(), p.getP(), p.getQ(), p.getG()));
            }
            if (spec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                return spec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
            }
        }
        throw new InvalidKeySpecException("Cannot convert " + key.getClass().getName() + " to " + spec.getName());
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (key instanceof DSAPublicKey || key instanceof DSAPrivateKey) {
            return key;
        }
        try {
            if (key instanceof java.security.interfaces.DSAPublicKey) {
                return engineGeneratePublic(engineGetKeySpec(key, DSAPublicKeySpec.class));
            }
            if (key instanceof java.security.interfaces.DSAPrivateKey) {
                return engineGeneratePrivate(engineGetKeySpec(key, DSAPrivateKeySpec.class));
            }
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        throw new InvalidKeyException("Not a DSA key: " + key.getClass().getName());
    }
}
