// Stand-in for the third-party crypto library: Diffie-Hellman key factory over the JDK's, giving
// this library's key classes. The JDK's own DH (SunJCE) is named, so as not to find this one again.
package iaik.security.dh;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class DHKeyFactory extends KeyFactorySpi {

  private static KeyFactory jdk() throws InvalidKeySpecException {
    try {
      // Every method here goes through the JDK's SunJCE provider and fails with
      // InvalidKeySpecException when it is absent, unlike the library's DH key factory, which does
      // the DH work itself.
      return KeyFactory.getInstance("DH", "SunJCE");
    } catch (GeneralSecurityException e) {
      throw new InvalidKeySpecException(e);
    }
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    javax.crypto.interfaces.DHPublicKey key = (javax.crypto.interfaces.DHPublicKey) jdk().generatePublic(keySpec);
    return new DHPublicKey(key.getY(), key.getParams());
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    javax.crypto.interfaces.DHPrivateKey key = (javax.crypto.interfaces.DHPrivateKey) jdk().generatePrivate(keySpec);
    return new DHPrivateKey(key.getX(), key.getParams());
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    try {
      return jdk().getKeySpec(jdk().translateKey(key), keySpec);
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e);
    }
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof javax.crypto.interfaces.DHPublicKey) {
      javax.crypto.interfaces.DHPublicKey k = (javax.crypto.interfaces.DHPublicKey) key;
      return new DHPublicKey(k.getY(), k.getParams());
    }
    if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
      javax.crypto.interfaces.DHPrivateKey k = (javax.crypto.interfaces.DHPrivateKey) key;
      return new DHPrivateKey(k.getX(), k.getParams());
    }
    throw new InvalidKeyException("Only DH keys can be translated");
  }
}
