// Stand-in for the third-party library's RSA key factory: turns specs and encodings into its RSA keys.
package iaik.security.rsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class RSAKeyFactory extends KeyFactorySpi {

    protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
        try {
            if (spec instanceof RSAPublicKeySpec) {
                RSAPublicKeySpec s = (RSAPublicKeySpec) spec;
                return new RSAPublicKey(s.getModulus(), s.getPublicExponent());
            }
            if (spec instanceof X509EncodedKeySpec) {
                return new RSAPublicKey(((X509EncodedKeySpec) spec).getEncoded());
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Only RSAPublicKeySpec and X509EncodedKeySpec are supported");
    }

    protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
        try {
            if (spec instanceof RSAPrivateCrtKeySpec) {
                RSAPrivateCrtKeySpec s = (RSAPrivateCrtKeySpec) spec;
                return new RSAPrivateKey(s.getModulus(), s.getPublicExponent(), s.getPrivateExponent(),
                    s.getPrimeP(), s.getPrimeQ(), s.getPrimeExponentP(), s.getPrimeExponentQ(), s.getCrtCoefficient());
            }
            if (spec instanceof RSAPrivateKeySpec) {
                RSAPrivateKeySpec s = (RSAPrivateKeySpec) spec;
                return new RSAPrivateKey(s.getModulus(), s.getPrivateExponent());
            }
            if (spec instanceof PKCS8EncodedKeySpec) {
                return new RSAPrivateKey(((PKCS8EncodedKeySpec) spec).getEncoded());
            }
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Only RSAPrivate(Crt)KeySpec and PKCS8EncodedKeySpec are supported");
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) throws InvalidKeySpecException {
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
            if (spec.isAssignableFrom(RSAPublicKeySpec.class)) {
                return spec.cast(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
            }
            if (spec.isAssignableFrom(X509EncodedKeySpec.class)) {
                return spec.cast(new X509EncodedKeySpec(key.getEncoded()));
            }
        } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
            java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) key;
            if (spec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                return spec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
            }
            if (k instanceof RSAPrivateKey && ((RSAPrivateKey) k).getPrimeP() != null
                && spec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
                RSAPrivateKey c = (RSAPrivateKey) k;
                return spec.cast(new RSAPrivateCrtKeySpec(c.getModulus(), c.getPublicExponent(), c.getPrivateExponent(),
                    c.getPrimeP(), c.getPrimeQ(), c.getPrimeExponentP(), c.getPrimeExponentQ(), c.getCrtCoefficient()));
            }
            if (k instanceof RSAPrivateCrtKey && spec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
                RSAPrivateCrtKey c = (RSAPrivateCrtKey) k;
                return spec.cast(new RSAPrivateCrtKeySpec(c.getModulus(), c.getPublicExponent(), c.getPrivateExponent(),
                    c.getPrimeP(), c.getPrimeQ(), c.getPrimeExponentP(), c.getPrimeExponentQ(), c.getCrtCoefficient()));
            }
            if (spec.isAssignableFrom(RSAPrivateKeySpec.class)) {
                return spec.cast(new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent()));
            }
        }
        throw new InvalidKeySpecException("Cannot convert " + key.getClass().getName() + " to " + spec.getName());
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (key instanceof RSAPublicKey || key instanceof RSAPrivateKey) {
            return key;
        }
        try {
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                return engineGeneratePublic(engineGetKeySpec(key, RSAPublicKeySpec.class));
            }
            if (key instanceof java.security.interfaces.RSAPrivateKey) {
                return engineGeneratePrivate(engineGetKeySpec(key, RSAPrivateKeySpec.class));
            }
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        throw new InvalidKeyException("Not an RSA key: " + key.getClass().getName());
    }
}
