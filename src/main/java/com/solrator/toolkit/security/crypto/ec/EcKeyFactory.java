/*
 * Backs the JCA KeyFactory for EC keys. Encoded specs and ECPublicKeySpec or ECPrivateKeySpec
 * become this package's EcPublicKey and EcPrivateKey. Any ECPublicKey or ECPrivateKey can be
 * turned back into a spec or rewrapped. When the key constructors throw InvalidKeyException or
 * IllegalArgumentException, the failure is reported as InvalidKeySpecException with the original
 * as cause. A spec of any other type falls through to an exception that names the two accepted
 * types.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Converts EC key specifications and encodings into {@link EcPublicKey} and {@link EcPrivateKey}
 * instances and back.
 */
public final class EcKeyFactory extends KeyFactorySpi {

    protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
        try {
            // The X.509 SubjectPublicKeyInfo bytes are parsed by the EcPublicKey constructor; a
            // parse failure surfaces through the catch below.
            if (spec instanceof X509EncodedKeySpec) {
                return new EcPublicKey(((X509EncodedKeySpec) spec).getEncoded());
            }
            if (spec instanceof ECPublicKeySpec) {
                return new EcPublicKey(((ECPublicKeySpec) spec).getW(), ((ECPublicKeySpec) spec).getParams());
            }
        } catch (InvalidKeyException | IllegalArgumentException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        // This is reached only when the spec matched neither type, including a null spec, because
        // instanceof is false for null.
        throw new InvalidKeySpecException("Unsupported key specification; supported: ['"
            + X509EncodedKeySpec.class.getName() + "', '" + ECPublicKeySpec.class.getName() + "']");
    }

    protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
        try {
            if (spec instanceof PKCS8EncodedKeySpec) {
                return new EcPrivateKey(((PKCS8EncodedKeySpec) spec).getEncoded());
            }
            if (spec instanceof ECPrivateKeySpec) {
                return new EcPrivateKey(((ECPrivateKeySpec) spec).getS(), ((ECPrivateKeySpec) spec).getParams());
            }
        } catch (InvalidKeyException | IllegalArgumentException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        throw new InvalidKeySpecException("Unsupported key specification; supported: ['"
            + PKCS8EncodedKeySpec.class.getName() + "', '" + ECPrivateKeySpec.class.getName() + "']");
    }

    /**
     * Only spec types that fit the key's kind are offered, so asking a public key for a private
     * spec, or passing a non-EC key, ends in the exception. The branch order decides broad
     * requests: asking for KeySpec.class with an ECPublicKey yields an ECPublicKeySpec, not an
     * X509EncodedKeySpec.
     */
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) throws InvalidKeySpecException {
        if (key instanceof ECPublicKey) {
            if (spec.isAssignableFrom(ECPublicKeySpec.class)) {
                return spec.cast(new ECPublicKeySpec(((ECPublicKey) key).getW(), ((ECPublicKey) key).getParams()));
            }
            if (spec.isAssignableFrom(X509EncodedKeySpec.class)) {
                return spec.cast(new X509EncodedKeySpec(key.getEncoded()));
            }
        } else if (key instanceof ECPrivateKey) {
            if (spec.isAssignableFrom(ECPrivateKeySpec.class)) {
                return spec.cast(new ECPrivateKeySpec(((ECPrivateKey) key).getS(), ((ECPrivateKey) key).getParams()));
            }
            if (spec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                return spec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
            }
        }
        // A null key puts "null" in the message instead of causing a NullPointerException.
        throw new InvalidKeySpecException("Cannot convert " + (key == null ? null : key.getClass().getName()) + " to " + spec.getName());
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Keys that already have this package's types are returned as they are, not rebuilt.
        if (key instanceof EcPublicKey || key instanceof EcPrivateKey) {
            return key;
        }
        // EC keys from elsewhere are rebuilt from their point or private scalar plus their domain
        // parameters; their own encodings are not consulted.
        if (key instanceof ECPublicKey) {
            return new EcPublicKey(((ECPublicKey) key).getW(), ((ECPublicKey) key).getParams());
        }
        if (key instanceof ECPrivateKey) {
            return new EcPrivateKey(((ECPrivateKey) key).getS(), ((ECPrivateKey) key).getParams());
        }
        throw new InvalidKeyException("Not an EC key: " + (key == null ? null : key.getClass().getName()));
    }
}
