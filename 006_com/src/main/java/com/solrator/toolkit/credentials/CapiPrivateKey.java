/*
 * Wraps a native CAPI key handle as a PrivateKey. The static factory picks the RSA or DSA subclass
 * from the key's algorithm. The handle and its provider stay open until destroyCriticalData closes
 * both. getFormat and getEncoded return null, and serialization is refused.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeyAlgorithms;
import com.solrator.toolkit.capi.KeyExchangeAlgorithms;
import com.solrator.toolkit.capi.SignatureAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.provider.PrivateKey;

/**
 * The <b>CapiPrivateKey</b> abstract class is the base class which represents a
 * private key
 * inside a CAPI cryptography system.
 *
 */
public abstract class CapiPrivateKey
    implements PrivateKey {

  /**
   * RSA signature or RSA key-exchange algorithms map to CapiRsaPrivateKey, and DSS signature or
   * CALG_DH_SF map to CapiDsaPrivateKey. The match is by reference equality with those constants.
   * Any other algorithm throws CapiException naming the algorithm.
   */
  public static CapiPrivateKey getInstance(CryptKey cryptKey)
      throws CapiException {
    KeyAlgorithms keyType = cryptKey.getAlgorithm();
    CapiPrivateKey key;

    if ((keyType == SignatureAlgorithms.CALG_RSA_SIGN)
        || (keyType == KeyExchangeAlgorithms.CALG_RSA_KEYX)) {
      key = new CapiRsaPrivateKey(cryptKey);
    } else if ((keyType == SignatureAlgorithms.CALG_DSS_SIGN)
        || (keyType == KeyExchangeAlgorithms.CALG_DH_SF)) {
      key = new CapiDsaPrivateKey(cryptKey);
    } else {
      throw new CapiException("The given key type has key algorithm "
          + keyType + " which has no associated private key type");
    }

    return key;
  }

  // Private Data
  private transient CryptKey cryptKey;

  // Package-private constructor
  CapiPrivateKey(CryptKey cryptKey) {
    this.cryptKey = cryptKey;
  }

  /**
   * Returns <b>null</b>
   */
  public String getFormat() {
    return null;
  }

  /**
   * Returns <b>null</b>
   */
  public byte[] getEncoded() {
    return null;
  }

  /**
   * Destroys the contents of this <b>CapiPrivateKey</b> object.
   */
  public final void destroyCriticalData() {
    // Release Cryptkey and Provider
    CryptProvider prov = cryptKey != null ? cryptKey.getCryptProvider() : null;

    // The provider was read before the key is closed and nulled, because afterwards it can no
    // longer be reached through cryptKey. A second call is harmless, since both checks then see
    // null.
    if (cryptKey != null) {
      cryptKey.close();
      cryptKey = null;
    }

    if (prov != null) {
      prov.close();
    }
  }

  /**
   * Returns the type for the <b>CapiPrivateKey</b> class.
   */
  public final String getType() {
    return "CapiPrivateKey";
  }

  public CryptKey getCryptKey() {
    return cryptKey;
  }

  /**
   * Valid only before destroyCriticalData, which sets cryptKey to null.
   */
  public CryptProvider getCryptProvider() {
    return cryptKey.getCryptProvider();
  }

  // Do not allow object serialization
  private void writeObject(java.io.ObjectOutputStream oos)
      throws java.io.IOException {
    // Both hooks throw SecurityException, so a CAPI key can never be serialized or restored, on
    // top of cryptKey being transient.
    throw new java.lang.SecurityException(
        "CAPI private keys cannot be serialized");
  }

  private void readObject(java.io.ObjectInputStream ois)
      throws java.io.IOException, java.lang.ClassNotFoundException {
    throw new java.lang.SecurityException(
        "CAPI private keys cannot be de-serialized");
  }
}
