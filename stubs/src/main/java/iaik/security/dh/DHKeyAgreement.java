// Stand-in for the third-party crypto library: PKCS#3 Diffie-Hellman key agreement, z = y^x mod p,
// the secret as many bytes as p.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class DHKeyAgreement extends KeyAgreementSpi {

  private javax.crypto.interfaces.DHPrivateKey privateKey;

  private byte[] secret;

  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    if (!(key instanceof javax.crypto.interfaces.DHPrivateKey)) {
      throw new InvalidKeyException("Only DH private keys are allowed.");
    }
    privateKey = (javax.crypto.interfaces.DHPrivateKey) key;
    secret = null;
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    engineInit(key, random);
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
    if (privateKey == null) {
      throw new IllegalStateException("Not initialized");
    }
    if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
      throw new InvalidKeyException("DH public key needed.");
    }
    javax.crypto.interfaces.DHPublicKey pub = (javax.crypto.interfaces.DHPublicKey) key;
    BigInteger p = privateKey.getParams().getP();
    if (!p.equals(pub.getParams().getP()) || !privateKey.getParams().getG().equals(pub.getParams().getG())) {
      throw new InvalidKeyException("DH parameters are not equal.");
    }
    BigInteger y = pub.getY();
    if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
      throw new InvalidKeyException("DH public value out of range.");
    }
    BigInteger z = y.modPow(privateKey.getX(), p);
    if (!lastPhase) {
      return new DHPublicKey(z, privateKey.getParams());
    }
    int len = (p.bitLength() + 7) / 8;
    byte[] raw = z.toByteArray();
    secret = new byte[len];
    int n = Math.min(raw.length, len);
    System.arraycopy(raw, raw.length - n, secret, len - n, n);
    return null;
  }

  protected byte[] engineGenerateSecret() {
    if (secret == null) {
      throw new IllegalStateException("Key agreement has not been completed");
    }
    byte[] result = secret;
    secret = null;
    return result;
  }

  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
    if (secret == null) {
      throw new IllegalStateException("Key agreement has not been completed");
    }
    if (sharedSecret.length - offset < secret.length) {
      throw new ShortBufferException("Buffer too short for the shared secret");
    }
    byte[] result = engineGenerateSecret();
    System.arraycopy(result, 0, sharedSecret, offset, result.length);
    return result.length;
  }

  /**
   * Any algorithm name is accepted and the whole secret becomes the key, so the
   * NoSuchAlgorithmException that KeyAgreement.generateSecret(String) declares for an unavailable
   * algorithm never arises here.
   */
  protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
    return new SecretKeySpec(engineGenerateSecret(), algorithm);
  }
}
