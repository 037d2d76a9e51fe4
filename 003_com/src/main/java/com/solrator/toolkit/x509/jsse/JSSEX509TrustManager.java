package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.directory.EntrustHostnameVerifier;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.utils.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * JSSEX509TrustManager extends X509ExtendedTrustManager so that it can be used
 * as an X509TrustManager in JSSE (Java Secure Socket Extension). A
 * X509TrustManager is the Java security class which manages the trusted
 * certificates used for server authentication, client authentication, or both.
 */

public class JSSEX509TrustManager extends X509ExtendedTrustManager
    implements X509TrustManager {

  /**
   * Use the <code>CertificateValidator</code> to validate certificates. This is
   * the strategy pattern, all methods in this class are delegated to a
   * <code>CertificateValidator</code> instance.
   */
  private CertificateValidator validator;

  /**
   * One shared trace log for all instances; SNI lookups report through it.
   */
  static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
      "com.solrator.toolkit.x509.jsse.JSSEX509TrustManager",
      "JSSEX509TrustManager");

  /**
   * Constructor.
   * 
   * @param keyAndCertContainer
   *          Entrust container providing access to validation capabilities.
   */
  public JSSEX509TrustManager(KeyAndCertContainer keyAndCertContainer)
      throws UserNotLoggedInException {

    // Checked before the container is used, so a null gives IllegalArgumentException instead of
    // NullPointerException.
    if (keyAndCertContainer == null) {
      throw new IllegalArgumentException(
          "An Entrust key/certificate container is required (cannot be null)");
    }

    CollectionCS certificateStore = keyAndCertContainer.getCertificateStore();
    // A container without a certificate store cannot validate anything, so it is refused at
    // construction rather than at handshake time.
    if (certificateStore == null) {
      throw new IllegalArgumentException("An Entrust key/certificate container "
          + "does not contain a certificate validation mechanism; "
          + "a certificate validation mechanism is required");
    }

    this.validator = new CertificateValidator(certificateStore);
  }

  /**
   * Constructor.
   * <p>
   * Initialize the JSSEX509TrustManager with an initialized Entrust User. Any
   * certificates validated by this trust manager must be able to be validated
   * by this user.
   * 
   * @param user
   *          The initialized Entrust client used to validate certificates.
   */
  public JSSEX509TrustManager(User user) throws UserNotLoggedInException {

    if (user == null) {
      throw new IllegalArgumentException("An Entrust user is required (cannot be null)");
    }

    // The value from getCertVerifier is cast to CertVerifier, so another verifier type raises
    // ClassCastException here.
    this.validator = new CertificateValidator(((CertVerifier) user.getCertVerifier())
        .getCertificateStore());
  }

  /**
   * Constructor.
   * <p>
   * Initialise the JSSEX509TrustManager with an Entrust CertVerifier.
   * 
   * @param certVerifier
   *          The Entrust CertVerifier which supplies the certificate
   *          validation.
   */
  public JSSEX509TrustManager(CertVerifier certVerifier) {

    if (certVerifier == null) {
      throw new IllegalArgumentException("An Entrust certificate validation mechanism "
          + "is required (cannot be null)");
    }

    this.validator = new CertificateValidator(certVerifier.getCertificateStore());
  }

  /**
   * Constructor.
   * <p>
   * Initialize the JSSEX509TrustManager with trust roots represented as
   * X509Certificate objects. These X509Certificates would be imported from one
   * or more PEM files. Any certificates validated by this trust manager must be
   * rooted by this set of certificates.
   * <p>
   * Note that this constructor does NOT support CRL checking. Use the
   * appropriate constructor, and specify the "Automatically Check CRLs" flag in
   * the supplied ClientSettings object, if it is desired to have CRL checking
   * supported.
   * 
   * @param trustRoots
   *          Array containing self-signed CA certificates for the trust roots
   * @param protocol
   *          The secure socket protocol to use. NOT USED.
   * @exception IllegalArgumentException
   *              Thrown if the certificates provided in the trustRoots array
   *              are not valid.
   */
  public JSSEX509TrustManager(X509Certificate[] trustRoots, String protocol) {
    // Passing null directory and settings is what leaves CRL checking out for this constructor;
    // protocol is passed along unused.
    this(trustRoots, protocol, null, null);
  }

  /**
   * Constructor.
   * <p>
   * This constructor is used when the behavior of the trust manager is required
   * to support CRL checking.
   * <p>
   * Initialize the JSSEX509TrustManager with trust roots represented as
   * X509Certificate objects. These X509Certificates would be imported from one
   * or more PEM files. Any certificates validated by this trust manager must be
   * rooted by this set of certificates.
   * 
   * @param trustRoots
   *          Array containing self-signed CA certificates for the trust roots
   * @param protocol
   *          The secure socket protocol to use. NOT USED.
   * @param ldapDirectory
   *          A pointer to a LdapDirectory object. This object includes the
   *          necessary information to access control Revocation Objects. If
   *          null is provided, no access to a directory will be attempted.
   * @param clientSettings
   *          ClientSettings object with (optionally) Revocation Checking state.
   * @exception IllegalArgumentException
   *              Thrown if the certificates provided in the trustRoots array
   *              are not valid.
   */
  public JSSEX509TrustManager(X509Certificate[] trustRoots, String protocol,
      LdapDirectory ldapDirectory, ClientSettings clientSettings) {

    try {

      this.validator = new CertificateValidator(trustRoots, ldapDirectory, clientSettings);

    } catch (CertificationRootException cre) {
      // initCause returns Throwable, hence the cast. Both root and certificate failures surface
      // with the same message, and the cause is kept for the detail.
      throw (IllegalArgumentException) new IllegalArgumentException("Invalid trust roots")
          .initCause(cre);
    } catch (CertificateException ce) {
      throw (IllegalArgumentException) new IllegalArgumentException("Invalid trust roots")
          .initCause(ce);
    }
  }

  /**
   * Return the list of trusted certificate authorities.
   * 
   * @return An array of X509Certificate representing the trusted CAs.
   */
  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return this.validator.getAcceptedIssuers();
  }

  /**
   * Validate a client's certificate.
   * 
   * @param chain
   *          The certificate chain for the certificate being validated.
   * @param authType
   *          The authentication method used by the client.
   * @exception java.security.cert.CertificateException
   *              Thrown if the fails validation for any reason. The exception
   *              detail message will contain the reason for the validation
   *              failure.
   */
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {

    this.validator.checkClientTrusted(chain, authType);
  }

  /**
   * Validate a server certificate.
   * 
   * @param chain
   *          The certificate chain for the certificate being validated.
   * @param authType
   *          The authentication method used by the server.
   * @exception java.security.cert.CertificateException
   *              Thrown if the fails validation for any reason. The exception
   *              detail message will contain the reason for the validation
   *              failure.
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {

    this.validator.checkServerTrusted(chain, authType);
  }

  /**
   * Validate a client's certificate.
   * 
   * @param chain
   *          The certificate chain for the certificate being validated.
   * @param authType
   *          The authentication method used by the client.
   * @param socket
   *          The socket associated with the validation. This parameter has no
   *          effect.
   * @exception java.security.cert.CertificateException
   *              Thrown if the fails validation for any reason. The exception
   *              detail message will contain the reason for the validation
   *              failure.
   */
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType,
      Socket socket) throws CertificateException {

    // The socket plays no part in client checks; only the chain and authType are validated.
    checkClientTrusted(chain, authType);
  }

  /**
   * Validate a server certificate and check the hostname.
   * 
   * @param chain
   *          The certificate chain for the certificate being validated.
   * @param authType
   *          The authentication method used by the server.
   * @param socket
   *          The socket associated with the validation, used for the endpoint
   *          identity check.
   * @exception java.security.cert.CertificateException
   *              Thrown if the fails validation for any reason. The exception
   *              detail message will contain the reason for the validation
   *              failure.
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType,
      Socket socket) throws CertificateException {

    checkServerTrusted(chain, authType);

    // The chain is checked first, so a chain that fails validation is reported before any host
    // name check. A null socket is rejected even when no endpoint identification was requested,
    // because the null check runs before the parameters are read.
    checkSocketEndpoint(socket, chain);

  }

  /**
   * Validate a client's certificate.
   * 
   * @param chain
   *          The certificate chain for the certificate being validated.
   * @param authType
   *          The authentication method used by the client.
   * @param engine
   *          The SSLEngine associated with the validation. This parameter has
   *          no effect.
   * @exception java.security.cert.CertificateException
   *              Thrown if the fails validation for any reason. The exception
   *              detail message will contain the reason for the validation
   *              failure.
   */
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType,
      SSLEngine engine) throws CertificateException {

    // The engine plays no part in client checks.
    checkClientTrusted(chain, authType);
  }

  /**
   * Validate a server certificate and check the hostname.
   * 
   * @param chain
   *          The certificate chain for the certificate being validated.
   * @param authType
   *          The authentication method used by the server.
   * @param engine
   *          The SSLEngine associated with the validation, used for the
   *          endpoint identity check.
   * @exception java.security.cert.CertificateException
   *              Thrown if the fails validation for any reason. The exception
   *              detail message will contain the reason for the validation
   *              failure.
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType,
      SSLEngine engine) throws CertificateException {

    checkServerTrusted(chain, authType);

    // A null engine is rejected before its parameters are read, so this fails even when endpoint
    // identification was not requested.
    checkEngineEndpoint(engine, chain);

  }

  /**
   * Helper for checkServerTrusted
   * 
   * @param engine
   *          The SSLEngine associated with the validation.
   */
  private void checkEngineEndpoint(SSLEngine engine, X509Certificate[] chain)
      throws CertificateException {

    if (engine == null) {
      throw new CertificateException(
          "The given socket was null so the Endpoint Identity cannot be checked");
    }

    SSLParameters params = engine.getSSLParameters();
    String endpointIdentityAlgorithm = params.getEndpointIdentificationAlgorithm();
    // A null algorithm means the caller asked for no host name check; the chain has already
    // passed, so the handshake may go on.
    if (endpointIdentityAlgorithm == null) {
      // Endpoint Identity Checks were not requested
      return;
    }

    // If the SNI Extension (Server Name Indication) was sent
    // then use it instead of SSLSession#getPeerHost()
    String hostname = getSniHostName(params);
    // SNI is preferred when present; otherwise the peer host of the handshake in progress is used.
    if (hostname == null) {
      // This would be the hostname part of the URL
      SSLSession handshakeSession = engine.getHandshakeSession();

      // Without a handshake session there is no host to compare, so the chain is rejected rather
      // than accepted unchecked.
      if (handshakeSession == null) {
        throw new CertificateException("The SSLSession is null");
      }
      hostname = handshakeSession.getPeerHost();
    }

    verifyEndpointIdentity(endpointIdentityAlgorithm, hostname, chain);
  }

  /**
   * Helper for checkServerTrusted
   * 
   * @param socket
   *          The socket associated with the validation.
   */
  private void checkSocketEndpoint(Socket socket, X509Certificate[] chain)
      throws CertificateException {

    if (socket == null) {
      throw new CertificateException(
          "The given socket was null so the Endpoint Identity cannot be checked");
    }

    // Only an SSLSocket carries SSLParameters and a handshake session, so any other socket type
    // fails the check.
    if (socket instanceof SSLSocket) {
      SSLSocket sslSocket = ((SSLSocket) socket);
      SSLParameters params = sslSocket.getSSLParameters();

      String endpointIdentityAlgorithm = params.getEndpointIdentificationAlgorithm();
      if (endpointIdentityAlgorithm == null) {
        // Endpoint Identity Checks were not requested
        return;
      }

      // If the SNI Extension (Server Name Indication) was sent
      // then use it instead of SSLSession#getPeerHost()
      String hostname = getSniHostName(params);

      if (hostname == null) {
        // This would be the hostname part of the URL
        SSLSession handshakeSession = sslSocket.getHandshakeSession();

        if (handshakeSession == null) {
          throw new CertificateException("The SSLSession is null");
        }
        hostname = handshakeSession.getPeerHost();
      }

      verifyEndpointIdentity(endpointIdentityAlgorithm, hostname, chain);

    } else {
      throw new CertificateException(
          "The given socket is not an SSLSocket so the Endpoint Identity cannot be checked");
    }

  }

  /**
   * Helper to get the hostname using SNI (Server Name Indication).
   * 
   * May safely return null.
   */
  private String getSniHostName(SSLParameters params) {
    try {
      Object SNI_hostName = null;

      String className = "javax.net.ssl.SSLParameters";
      // Reflection is used for every SNI type, so any missing class, method or field, or any
      // failure at all, reaches the catch below and the method returns null.
      Class<?> SSLParametersClass = Class.forName(className);
      Method getServerNamesMethod = SSLParametersClass.getMethod("getServerNames");

      // Use reflection to get the value
      List<?> serverNames = (List<?>) getServerNamesMethod.invoke(params);

      // SSLParameters.getServerNames returns null when no server names were set; size() then
      // throws, which is caught, so null here means no SNI.
      for (int i = 0; i < serverNames.size(); i++) {

        Object sniServerName = serverNames.get(i);
        String SNIServerNameClassName = "javax.net.ssl.SNIServerName";
        Class<?> SNIServerNameClass = Class.forName(SNIServerNameClassName);
        Method getTypeMethod = SNIServerNameClass.getMethod("getType");
        Object theTypeObject = getTypeMethod.invoke(sniServerName);

        // Get the SNI HostName Type Value
        String StandardConstantClassName = "javax.net.ssl.StandardConstants";
        Class<?> StandardConstantClass = Class.forName(StandardConstantClassName);
        Field SNI_HOST_NAMEField = StandardConstantClass.getDeclaredField("SNI_HOST_NAME");
        // SNI_HOST_NAME is a static field, so the object passed to getInt is ignored.
        int SNI_HOST_NAME = SNI_HOST_NAMEField.getInt(SNI_HOST_NAMEField);

        // Method.invoke boxes the int result of getType, so the cast to Integer holds for any
        // SNIServerName.
        if (SNI_HOST_NAME == ((Integer) theTypeObject).intValue()) {

          String SNIHostNameClassName = "javax.net.ssl.SNIHostName";
          Class<?> SNIHostNameClass = Class.forName(SNIHostNameClassName);

          // get the encoded value
          Method getEncodedMethod = SNIHostNameClass.getMethod("getEncoded");
          byte[] hostNameEncodedValue = (byte[]) getEncodedMethod.invoke(sniServerName);

          // Create the SNI Host Name from the encoded value
          Class<?>[] encodedParameters = new Class[] { byte[].class };
          Constructor<?> SNIHostNameConstructor = SNIHostNameClass
              .getConstructor(encodedParameters);
          // Building a new SNIHostName from the encoded bytes gives an object whose getAsciiName
          // can be called, whatever subclass the list entry was. The constructor rejects bytes
          // that are not a valid host name, and that exception is caught below.
          SNI_hostName = SNIHostNameConstructor
              .newInstance(new Object[] { hostNameEncodedValue });

          // Only the first entry of host-name type is used; any later ones are ignored.
          break;
        }
      }

      if (SNI_hostName != null) {

        Class<?> SNIHostNameClazz = Class.forName("javax.net.ssl.SNIHostName");
        Method getAsciiNamelMethod = SNIHostNameClazz.getMethod("getAsciiName");
        String ToReturn = (String) getAsciiNamelMethod.invoke(SNI_hostName);

        traceLog.trace("Hostname found using Server Name Indication (SNI): " + ToReturn);
        return ToReturn;
      }

    } catch (Exception e) {
      // Swallow all exceptions!
      //
      // SSLParameters#getServerNames returns server names that have been
      // configured for
      // the purpose of Server Name Indication (SNI). This method is only
      // useful to the
      // server side of TLS (where incoming SNI messages are processed),
      // and where the
      // server may have multiple hostnames associated with its IP address.
      //
      // Servers must be able to handle the full set of names. For example,
      // a server which recognizes www.example.com and ping.example.com
      // must always recognize both names.

      traceLog.trace(
          "Could not lookup Hostname using Server Name Indication (SNI): " + e.getMessage(),
          e, TraceLevel.FINEST);
    }

    return null;
  }

  /**
   * Helper to perform Endpoint Identity Checks if requested
   * 
   * @param endpointIdentityAlgorithm
   *          The name of the endpoint identification algorithm
   */
  private void verifyEndpointIdentity(String endpointIdentityAlgorithm, String hostname,
      X509Certificate[] chain) throws CertificateException {

    // A null algorithm skips the check.
    if (endpointIdentityAlgorithm == null) {
      // endpointIdentityAlgorithm ensures that endpoint identification is
      // performed
      return;

    } else if (endpointIdentityAlgorithm.equalsIgnoreCase("LDAPS")
        || endpointIdentityAlgorithm.equalsIgnoreCase("HTTPS")) {

      // Only LDAPS and HTTPS are accepted, ignoring case; any other named algorithm fails the
      // handshake.
      EntrustHostnameVerifier hostnameVerifier = new EntrustHostnameVerifier();
      // verifyServer takes an array of certificates
      // in java.security.cert.Certificate[] format
      // so the arrayX509Certificate needs to be translated first

      if (!hostnameVerifier.verifyServer(hostname,
          Util.convertCertificateChain(chain))) {
        throw new CertificateException(
            "A problem occurred when trying to verify the remote address: "
                + hostname);
      }

    } else {
      throw new CertificateException("The Endpoint Identity Algorithm of '"
          + endpointIdentityAlgorithm + "' is unknown and cannot be validated");
    }
  }

}
