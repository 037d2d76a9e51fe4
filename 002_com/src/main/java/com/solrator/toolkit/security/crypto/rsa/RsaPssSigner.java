/*
 * Supplies the private-key side of RSA-PSS signing. loadKeyBits accepts either a confined RSA key
 * or an RSAPrivateKey, keeps exactly one of them and returns the key length that the base class
 * uses to size and check the encoded message. signEncoded then applies whichever key the latest
 * init kept.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.provider.KeyWithConfinedImpl;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

final class RsaPssSigner extends RsaPssSignature {

  private RSAPrivateKey rsaPrivateKey;
  private ConfinedRsaKey confinedKey;

  @Override
  int loadKeyBits(Key key) throws InvalidKeyException {
    if (key instanceof KeyWithConfinedImpl) {
      String algorithm = key.getAlgorithm();
      // The algorithm name is compared case-insensitively so that a confined key holding a non-RSA
      // key is rejected before the cast below.
      if (!algorithm.equalsIgnoreCase("RSA")) {
        throw new InvalidKeyException("When initializing for signature generation an RSA private key is required; an " + "Entrust private key was provided but does not contain "
                                      + "an RSA private key, it contains a " + algorithm + " private key");
      }
      confinedKey = (ConfinedRsaKey)((KeyWithConfinedImpl)key).getConfinedKeyImpl();
      // The other key field is cleared on each branch, so signEncoded always uses the key from the
      // most recent init.
      rsaPrivateKey = null;
      return confinedKey.getByteLength();
    } else if (key instanceof RSAPrivateKey) {
      RSAPrivateKey rsaKey = (RSAPrivateKey)key;
      int keyBits = DigestAlgorithmChecker.getPrivateKeyLength(rsaKey);
      rsaPrivateKey = rsaKey;
      confinedKey = null;
      return keyBits;
    } else {
      throw new InvalidKeyException("When initializing for signature generation an RSA private key is required " + "(Expected: instance of " + RSAPrivateKey.class.getName()
                                    + " or " + KeyWithConfinedImpl.class.getName() + ", Actual: " + key.getClass().getName() + ")");
    }
  }

  @Override
  byte[] signEncoded(byte[] encodedMessage, int keyLength) throws SignatureException {
    // A non-null software key means the last init used an RSAPrivateKey; otherwise the confined
    // key signs.
    if (rsaPrivateKey != null) {
      return DigestAlgorithmChecker.privateOperation(rsaPrivateKey, keyLength, encodedMessage, getPrng());
    } else {
      return confinedKey.sign(encodedMessage, getPrng());
    }
  }

}
