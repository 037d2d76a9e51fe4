/*
 * Looks up a security service by type and algorithm, either in one named provider or across all
 * installed providers, and gives this package's factories an engine typed to this package's SPI
 * classes. If the provider's own engine already extends one of those SPIs, it is used as it is.
 * Otherwise a javax.net.ssl engine is taken from the same provider and wrapped. The wrappers
 * translate in both directions: javax.net.ssl key and trust managers are shown through this
 * package's interfaces, and this package's managers passed to init are converted back before they
 * reach the javax.net.ssl context.
 */
package com.sun.net.ssl;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Finds the engine of a service type ("SSLContext", "KeyManagerFactory", "TrustManagerFactory")
 * and algorithm for the factories of this package: in the named provider, or in the first
 * installed provider that offers it. An engine written for javax.net.ssl is put behind this
 * package's SPI, and its managers behind this package's manager interfaces.
 */
final class EngineLookup {
  /**
   * Holds an SSLContextSpi, KeyManagerFactorySpi or TrustManagerFactorySpi: either the provider's
   * own instance or one of the wrapper classes below.
   */
  private Object engine;
  private Provider provider;

  /**
   * A null providerName searches providers in Security.getProviders order, so the first provider
   * offering the service wins. A named provider that is not installed gives
   * NoSuchProviderException. NoSuchAlgorithmException is thrown when no searched provider offers
   * the service.
   */
  EngineLookup(String algorithm, String type, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException {
    Provider[] providers;
    if (providerName == null) {
      providers = Security.getProviders();
    } else {
      Provider named = Security.getProvider(providerName);
      if (named == null) {
        throw new NoSuchProviderException("Provider " + providerName + " is not installed");
      }
      providers = new Provider[] {named};
    }
    for (int i = 0; i < providers.length; i++) {
      Provider.Service service = providers[i].getService(type, algorithm);
      if (service == null) {
        continue;
      }
      // Creating the engine shows whether it already extends one of this package's SPIs.
      // Provider.Service.newInstance throws NoSuchAlgorithmException if the engine cannot be
      // built.
      Object found = service.newInstance(null);
      provider = providers[i];
      if (found instanceof SSLContextSpi || found instanceof KeyManagerFactorySpi || found instanceof TrustManagerFactorySpi) {
        engine = found;
      } else if (type.equals("SSLContext")) {
        engine = new Context(javax.net.ssl.SSLContext.getInstance(algorithm, provider));
      } else if (type.equals("KeyManagerFactory")) {
        engine = new KeyFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm, provider));
      } else if (type.equals("TrustManagerFactory")) {
        engine = new TrustFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm, provider));
      } else {
        // A type outside the three handled ends the search at the first provider that offers it,
        // and no later providers are tried.
        throw new NoSuchAlgorithmException(type + " is not a service of this package");
      }
      return;
    }
    // For example, type "SSLContext", algorithm "TLS" and a provider named P that lacks it give
    // "SSLContext TLS is not available from provider P".
    throw new NoSuchAlgorithmException(type + " " + algorithm + " is not available"
        + (providerName == null ? "" : " from provider " + providerName));
  }

  /** The engine found. */
  Object getEngine() {
    return engine;
  }

  /** The provider it came from. */
  Provider getProvider() {
    return provider;
  }

  /**
   * Adapts a javax.net.ssl.SSLContext to this package's SSLContextSpi. The socket factories come
   * straight from the wrapped context.
   */
  private static final class Context extends SSLContextSpi {
    private final javax.net.ssl.SSLContext context;

    Context(javax.net.ssl.SSLContext context) {
      this.context = context;
    }

    /**
     * Converts each manager one by one. A Keys or Trust wrapper is unwrapped back to its
     * javax.net.ssl manager, and any other manager is cast to this package's X509 interface and
     * wrapped, so a manager of neither kind raises ClassCastException. Null arrays stay null,
     * which SSLContext.init treats as a request for its defaults.
     */
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
      javax.net.ssl.KeyManager[] keys = null;
      if (km != null) {
        keys = new javax.net.ssl.KeyManager[km.length];
        for (int i = 0; i < km.length; i++) {
          keys[i] = km[i] instanceof Keys ? ((Keys) km[i]).keys : new JavaxKeys((X509KeyManager) km[i]);
        }
      }
      javax.net.ssl.TrustManager[] trust = null;
      if (tm != null) {
        trust = new javax.net.ssl.TrustManager[tm.length];
        for (int i = 0; i < tm.length; i++) {
          trust[i] = tm[i] instanceof Trust ? ((Trust) tm[i]).trust : new JavaxTrust((X509TrustManager) tm[i]);
        }
      }
      context.init(keys, trust, sr);
    }

    protected SSLSocketFactory engineGetSocketFactory() {
      return context.getSocketFactory();
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
      return context.getServerSocketFactory();
    }
  }

  /**
   * Adapts a javax.net.ssl.KeyManagerFactory. engineInit passes the key store and password through
   * unchanged.
   */
  private static final class KeyFactory extends KeyManagerFactorySpi {
    private final javax.net.ssl.KeyManagerFactory factory;

    KeyFactory(javax.net.ssl.KeyManagerFactory factory) {
      this.factory = factory;
    }

    /**
     * Keeps only X509 key managers, because Keys can wrap only that kind. Other managers are
     * dropped, so the result may be shorter than the factory's array, or empty.
     */
    protected KeyManager[] engineGetKeyManagers() {
      List<KeyManager> managers = new ArrayList<KeyManager>();
      javax.net.ssl.KeyManager[] keys = factory.getKeyManagers();
      for (int i = 0; i < keys.length; i++) {
        if (keys[i] instanceof javax.net.ssl.X509KeyManager) {
          managers.add(new Keys((javax.net.ssl.X509KeyManager) keys[i]));
        }
      }
      return managers.toArray(new KeyManager[managers.size()]);
    }

    protected void engineInit(KeyStore ks, char[] password)
        throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
      factory.init(ks, password);
    }
  }

  /**
   * Adapts a javax.net.ssl.TrustManagerFactory. engineInit passes the key store through unchanged.
   */
  private static final class TrustFactory extends TrustManagerFactorySpi {
    private final javax.net.ssl.TrustManagerFactory factory;

    TrustFactory(javax.net.ssl.TrustManagerFactory factory) {
      this.factory = factory;
    }

    protected TrustManager[] engineGetTrustManagers() {
      List<TrustManager> managers = new ArrayList<TrustManager>();
      javax.net.ssl.TrustManager[] trust = factory.getTrustManagers();
      // A null array from the factory gives an empty result instead of failing. Non-X509 trust
      // managers are dropped.
      for (int i = 0; trust != null && i < trust.length; i++) {
        if (trust[i] instanceof javax.net.ssl.X509TrustManager) {
          managers.add(new Trust((javax.net.ssl.X509TrustManager) trust[i]));
        }
      }
      return managers.toArray(new TrustManager[managers.size()]);
    }

    protected void engineInit(KeyStore ks) throws KeyStoreException {
      factory.init(ks);
    }
  }

  /** A javax.net.ssl key manager seen through this package's interface. */
  private static final class Keys implements X509KeyManager {
    /**
     * Package-visible so that Context.engineInit can unwrap it instead of wrapping it a second
     * time.
     */
    final javax.net.ssl.X509KeyManager keys;

    Keys(javax.net.ssl.X509KeyManager keys) {
      this.keys = keys;
    }

    public PrivateKey getPrivateKey(String alias) {
      return keys.getPrivateKey(alias);
    }

    public X509Certificate[] getCertificateChain(String alias) {
      return keys.getCertificateChain(alias);
    }

    /**
     * The javax.net.ssl method also takes a socket, which this interface lacks, so null is passed.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers) {
      return keys.chooseServerAlias(keyType, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return keys.getServerAliases(keyType, issuers);
    }

    /**
     * The single key type becomes a one-element array, passed with a null socket.
     */
    public String chooseClientAlias(String keyType, Principal[] issuers) {
      return keys.chooseClientAlias(new String[] {keyType}, issuers, null);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return keys.getClientAliases(keyType, issuers);
    }
  }

  /** This package's key manager seen through the javax.net.ssl interface. */
  private static final class JavaxKeys implements javax.net.ssl.X509KeyManager {
    private final X509KeyManager keys;

    JavaxKeys(X509KeyManager keys) {
      this.keys = keys;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return keys.getClientAliases(keyType, issuers);
    }

    /**
     * Tries each key type in order and returns the first alias the wrapped manager picks. Null or
     * empty keyTypes, or no match, give null. For example, if the manager returns null for "RSA"
     * and an alias for "EC", the EC alias is returned.
     */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
        String alias = keys.chooseClientAlias(keyTypes[i], issuers);
        if (alias != null) {
          return alias;
        }
      }
      return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return keys.getServerAliases(keyType, issuers);
    }

    /**
     * The socket is ignored because this package's method has no such parameter.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return keys.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
      return keys.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
      return keys.getPrivateKey(alias);
    }
  }

  /**
   * A javax.net.ssl trust manager seen through this package's interface. The authentication type
   * is not known here, so the chain is checked as for any key exchange.
   */
  private static final class Trust implements X509TrustManager {
    /**
     * Package-visible so that Context.engineInit can hand back the original javax.net.ssl manager.
     */
    final javax.net.ssl.X509TrustManager trust;

    Trust(javax.net.ssl.X509TrustManager trust) {
      this.trust = trust;
    }

    public X509Certificate[] getAcceptedIssuers() {
      return trust.getAcceptedIssuers();
    }

    /**
     * Turns the exception-based check into a boolean. Success gives true, while a
     * CertificateException or any runtime exception from the check gives false, so neither kind
     * reaches the caller.
     */
    public boolean isServerTrusted(X509Certificate[] chain) {
      try {
        trust.checkServerTrusted(chain, "UNKNOWN");
        return true;
      } catch (CertificateException e) {
        return false;
      } catch (RuntimeException e) {
        return false;
      }
    }

    /**
     * Uses the same exception-to-boolean mapping as isServerTrusted, for client chains.
     */
    public boolean isClientTrusted(X509Certificate[] chain) {
      try {
        trust.checkClientTrusted(chain, "UNKNOWN");
        return true;
      } catch (CertificateException e) {
        return false;
      } catch (RuntimeException e) {
        return false;
      }
    }
  }

  /** This package's trust manager seen through the javax.net.ssl interface. */
  private static final class JavaxTrust implements javax.net.ssl.X509TrustManager {
    private final X509TrustManager trust;

    JavaxTrust(X509TrustManager trust) {
      this.trust = trust;
    }

    /**
     * Reverses the mapping done by Trust: false from the wrapped manager becomes a
     * CertificateException. authType is dropped because this package's check takes only the chain.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!trust.isClientTrusted(chain)) {
        throw new CertificateException("The client's certificate chain is not trusted");
      }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!trust.isServerTrusted(chain)) {
        throw new CertificateException("The server's certificate chain is not trusted");
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return trust.getAcceptedIssuers();
    }
  }
}
