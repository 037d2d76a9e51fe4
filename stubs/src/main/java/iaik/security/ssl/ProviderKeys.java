// Stand-in for the third-party SSL library (part of its TLS engine, which uses private keys
// through the security providers that hold them): the JDK's TLS only signs with keys that the
// JDK's own providers or a plain signature engine take. A private key that the JDK cannot use
// directly (such as a key kept inside another provider) is handed to the JDK's TLS in a holder
// that names its public key; the signatures (and, for RSA keys, the PKCS#1 v1.5 decryption of the
// RSA key exchange) asked for it are made by the first installed provider that accepts the held
// key, through a small provider added for that purpose.
package iaik.security.ssl;

import java.math.BigInteger;
import java.net.Socket;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public final class ProviderKeys {

  private static final String[] SIGNATURES = {"SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA",
    "RSASSA-PSS", "SHA1withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA", "SHA1withDSA",
    "SHA256withDSA"};

  private static final String DECRYPTION = "RSA/ECB/PKCS1Padding";

  private static final Provider SIGNERS = new Signers();

  private ProviderKeys() {
  }

  /** The key manager whose private keys the JDK's TLS can sign with. */
  public static X509KeyManager usable(final X509KeyManager keys) {
    synchronized (ProviderKeys.class) {
      if (Security.getProvider(SIGNERS.getName()) == null) {
        Security.addProvider(SIGNERS);
      }
    }
    return new X509ExtendedKeyManager() {
      public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keys.getClientAliases(keyType, issuers);
      }

      public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return keys.chooseClientAlias(keyType, issuers, socket);
      }

      public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return keys instanceof X509ExtendedKeyManager
            ? ((X509ExtendedKeyManager) keys).chooseEngineClientAlias(keyType, issuers, engine) : null;
      }

      public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keys.getServerAliases(keyType, issuers);
      }

      public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return keys.chooseServerAlias(keyType, issuers, socket);
      }

      public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return keys instanceof X509ExtendedKeyManager
            ? ((X509ExtendedKeyManager) keys).chooseEngineServerAlias(keyType, issuers, engine) : null;
      }

      public X509Certificate[] getCertificateChain(String alias) {
        return keys.getCertificateChain(alias);
      }

      public PrivateKey getPrivateKey(String alias) {
        PrivateKey key = keys.getPrivateKey(alias);
        X509Certificate[] chain = keys.getCertificateChain(alias);
        if (key == null || chain == null || chain.length == 0 || key instanceof RSAPrivateKey
            || key instanceof ECPrivateKey || key instanceof DSAPrivateKey) {
          return key;
        }
        PublicKey pub = chain[0].getPublicKey();
        if (pub instanceof RSAKey) {
          return new HeldRsaKey(key, ((RSAKey) pub).getModulus());
        }
        if (pub instanceof ECKey) {
          return new HeldEcKey(key, ((ECKey) pub).getParams());
        }
        return new HeldKey(key);
      }
    };
  }

  /** A private key the JDK cannot use itself. */
  static class HeldKey implements PrivateKey {
    private static final long serialVersionUID = 1L;
    final transient PrivateKey key;

    HeldKey(PrivateKey key) {
      this.key = key;
    }

    public String getAlgorithm() {
      return key.getAlgorithm();
    }

    public String getFormat() {
      return null;
    }

    public byte[] getEncoded() {
      return null;
    }
  }

  static final class HeldRsaKey extends HeldKey implements RSAKey {
    private static final long serialVersionUID = 1L;
    private final BigInteger modulus;

    HeldRsaKey(PrivateKey key, BigInteger modulus) {
      super(key);
      this.modulus = modulus;
    }

    public BigInteger getModulus() {
      return modulus;
    }
  }

  static final class HeldEcKey extends HeldKey implements ECKey {
    private static final long serialVersionUID = 1L;
    private final transient ECParameterSpec params;

    HeldEcKey(PrivateKey key, ECParameterSpec params) {
      super(key);
      this.params = params;
    }

    public ECParameterSpec getParams() {
      return params;
    }
  }

  /** Offers the signatures and the RSA decryption for held keys only. */
  private static final class Signers extends Provider {
    private static final long serialVersionUID = 1L;

    Signers() {
      super("IAIK_SSL_KEYS", "1.0", "Signatures and decryption with private keys held by other providers");
      for (final String algorithm : SIGNATURES) {
        putService(new Service(this, "Signature", algorithm, Signer.class.getName(), null,
            Collections.singletonMap("SupportedKeyClasses", HeldKey.class.getName())) {
          public Object newInstance(Object parameter) {
            return new Signer(algorithm);
          }
        });
      }
      putService(new Service(this, "Cipher", DECRYPTION, Decrypter.class.getName(), null,
          Collections.singletonMap("SupportedKeyClasses", HeldKey.class.getName())) {
        public Object newInstance(Object parameter) {
          return new Decrypter();
        }
      });
    }
  }

  /** Signs with the first other provider whose engine for the algorithm takes the held key. */
  private static final class Signer extends SignatureSpi {
    private final String algorithm;
    private AlgorithmParameterSpec params;
    private Signature signature;

    Signer(String algorithm) {
      this.algorithm = algorithm;
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      engineInitSign(privateKey, (SecureRandom) null);
    }

    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
      if (!(privateKey instanceof HeldKey)) {
        throw new InvalidKeyException("Only keys held for TLS are signed with here");
      }
      PrivateKey key = ((HeldKey) privateKey).key;
      Provider[] providers = Security.getProviders();
      for (int i = 0; i < providers.length; i++) {
        if (providers[i] == SIGNERS || providers[i].getService("Signature", algorithm) == null) {
          continue;
        }
        try {
          Signature s = Signature.getInstance(algorithm, providers[i]);
          if (params != null) {
            s.setParameter(params);
          }
          if (random == null) {
            s.initSign(key);
          } else {
            s.initSign(key, random);
          }
          signature = s;
          return;
        } catch (Exception e) {
          // the next provider may take the key
        }
      }
      throw new InvalidKeyException("No installed provider signs " + algorithm + " with this key");
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      throw new InvalidKeyException("Held keys only sign");
    }

    protected void engineUpdate(byte b) throws SignatureException {
      signature.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      signature.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
      return signature.sign();
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      throw new SignatureException("Held keys only sign");
    }

    protected void engineSetParameter(AlgorithmParameterSpec params) {
      this.params = params;
    }

    protected AlgorithmParameters engineGetParameters() {
      return signature == null ? null : signature.getParameters();
    }

    @Deprecated
    protected void engineSetParameter(String param, Object value) {
      throw new InvalidParameterException("Not supported");
    }

    @Deprecated
    protected Object engineGetParameter(String param) {
      throw new InvalidParameterException("Not supported");
    }
  }

  /**
   * Decrypts with the first other provider whose cipher takes the held key. Only decryption: the
   * JDK's TLS asks to unwrap the premaster secret first and decrypts it when that is refused.
   */
  private static final class Decrypter extends CipherSpi {
    private Cipher cipher;

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      if (opmode != Cipher.DECRYPT_MODE || !(key instanceof HeldKey)) {
        throw new InvalidKeyException("Held keys only decrypt");
      }
      Provider[] providers = Security.getProviders();
      for (int i = 0; i < providers.length; i++) {
        if (providers[i] == SIGNERS) {
          continue;
        }
        try {
          Cipher c = Cipher.getInstance(DECRYPTION, providers[i]);
          c.init(opmode, ((HeldKey) key).key, random);
          cipher = c;
          return;
        } catch (Exception e) {
          // the next provider may take the key
        }
      }
      throw new InvalidKeyException("No installed provider decrypts " + DECRYPTION + " with this key");
    }

    /** PKCS#1 v1.5 takes no parameters. */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException {
      engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException {
      engineInit(opmode, key, random);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      throw new NoSuchAlgorithmException(mode);
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      throw new NoSuchPaddingException(padding);
    }

    protected int engineGetBlockSize() {
      return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
      return cipher.getOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
      return null;
    }

    protected AlgorithmParameters engineGetParameters() {
      return null;
    }

    protected byte[] engineUpdate(byte[] input, int off, int len) {
      return cipher.update(input, off, len);
    }

    protected int engineUpdate(byte[] input, int off, int len, byte[] output, int outOff) throws ShortBufferException {
      return cipher.update(input, off, len, output, outOff);
    }

    protected byte[] engineDoFinal(byte[] input, int off, int len) throws IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(input, off, len);
    }

    protected int engineDoFinal(byte[] input, int off, int len, byte[] output, int outOff)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(input, off, len, output, outOff);
    }
  }
}
