/*
 * Converts between ESDH key objects and key specifications for the KeyFactory API. It handles two
 * kinds of spec: the ESDH-specific specs, which carry y or x together with p, g, q, j, seed and
 * pgenCounter, and the standard PKCS#8 and X.509 encodings, whose bytes are handed to the
 * ESDHPrivateKey and ESDHPublicKey constructors. The factory holds no state between calls.
 */
package iaik.security.dh;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ESDHKeyFactory extends KeyFactorySpi {

  /**
   * @see java.security.KeyFactorySpi#engineGeneratePrivate(KeySpec)
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
      throws InvalidKeySpecException {
    // A key constructor may throw InvalidKeyException, but this method may only throw
    // InvalidKeySpecException, so that exception is rethrown as one; its message is not carried
    // over.
    try {
      if (keySpec instanceof ESDHPrivateKeySpec) {
        return new ESDHPrivateKey((ESDHPrivateKeySpec) keySpec);
      } else if (keySpec instanceof PKCS8EncodedKeySpec) {
        return new ESDHPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
      } else {
        throw new InvalidKeySpecException("Only ESDH key specs allowed.");
      }
    } catch (InvalidKeyException ex) {
      throw new InvalidKeySpecException("Invalid KeySpec.");
    }
  }

  /**
   * @see java.security.KeyFactorySpi#engineGeneratePublic(KeySpec)
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec)
      throws InvalidKeySpecException {
    try {
      if (keySpec instanceof ESDHPublicKeySpec) {
        return new ESDHPublicKey((ESDHPublicKeySpec) keySpec);
      } else if (keySpec instanceof X509EncodedKeySpec) {
        return new ESDHPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
      } else {
        throw new InvalidKeySpecException("Only ESDH key specs allowed.");
      }
    } catch (InvalidKeyException ex) {
      throw new InvalidKeySpecException("Invalid KeySpec.");
    }
  }

  /**
   * @see java.security.KeyFactorySpi#engineGetKeySpec(Key, Class)
   */
  protected KeySpec engineGetKeySpec(Key key, Class keySpec)
      throws InvalidKeySpecException {
    if (key instanceof ESDHPublicKey) {
      // isAssignableFrom holds when the requested class is ESDHPublicKeySpec or a subclass of it,
      // and either way a plain ESDHPublicKeySpec comes back. A request for KeySpec.class itself
      // fails both checks and ends in the exception.
      if (ESDHPublicKeySpec.class.isAssignableFrom(keySpec)) {
        ESDHPublicKey esdhPubKey = (ESDHPublicKey) key;
        // The cast requires the key's parameters to be an ESDHParameterSpec; all six domain
        // values, including seed and counter, go into the spec.
        ESDHParameterSpec params = (ESDHParameterSpec) esdhPubKey.getParams();
        return new ESDHPublicKeySpec(esdhPubKey.getY(), params.getP(),
            params.getG(), params.getQ(), params.getJ(), params.getSeed(),
            params.getPGenCounter());
      } else if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
        return new X509EncodedKeySpec(key.getEncoded());
      } else {
        throw new InvalidKeySpecException("Can't convert key to KeySpec.");
      }
    } else if (key instanceof ESDHPrivateKey) {
      ESDHPrivateKey esdhPrivKey = (ESDHPrivateKey) key;
      // Mirrors the public branch, with the private value x in place of y.
      if (ESDHPrivateKeySpec.class.isAssignableFrom(keySpec)) {
        ESDHParameterSpec params = (ESDHParameterSpec) esdhPrivKey.getParams();
        return new ESDHPrivateKeySpec(esdhPrivKey.getX(), params.getP(),
            params.getG(), params.getQ(), params.getJ(), params.getSeed(),
            params.getPGenCounter());
      } else if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
        return new PKCS8EncodedKeySpec(esdhPrivKey.getEncoded());
      } else {
        throw new InvalidKeySpecException("Can't convert key to KeySpec.");
      }
    } else {
      throw new InvalidKeySpecException("Can only convert ESDH keys.");
    }
  }

  /**
   * @see java.security.KeyFactorySpi#engineTranslateKey(Key)
   */
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if ((key instanceof ESDHPrivateKey) || (key instanceof ESDHPublicKey)) {
      // ESDH keys are returned as the same object, not copied; any other key type is rejected
      // rather than converted.
      return key;
    } else {
      throw new InvalidKeyException("Can't convert key other than "
          + "ESDHPrivateKey or ESDHPublicKey!");
    }
  }

}
