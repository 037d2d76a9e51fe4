package iaik.security.ssl;

import com.solrator.toolkit.util.ByteArray;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.crypto.interfaces.DHPrivateKey;

class ClientHandshake
  extends HandshakeProtocol
{

  private final static boolean debugEnabled = true;


  /**
   * If the server sends a Server Key Exchange message, we have to store
   * the public key from the certificate message (which is used for signing)
   * or the server key exchange message (which is provided for export key
   * exchanges). This variable stores that key until it is used to compute
   * the master secret.
   */
   PublicKey serverPublicKey = null;

   /**
    * Store the Certificate Request received from server
    */
   private CertificateRequest certificateRequest = null;


  private SSLClientContext clientContext;

  private boolean allowUnboundRenegotiate = false;

  private static boolean insecureRenegotiationTest = false;

  /**
   * Negotiated SSL version (according to client hello)
   */
  private int negotiatedVersion = 0;

  /**
   * Constructor.
   */
  ClientHandshake (SSLTransport transport) throws SSLException {
    super(transport);
    clientContext = (SSLClientContext)context;

    if (trustDecider != null) {
      if ( ! (trustDecider instanceof ClientTrustDecider)) {
        throw new SSLException("TrustDecider for client SSLSocket must be a ClientTrustDecider.");
      }
    }

    allowUnboundRenegotiate = System.getProperty("iaik.security.ssl.clientAllowUnboundRenegotiate",
                                                 "true").equalsIgnoreCase("true");
  }


  /**
   * Executes the client handshake
   */
  void sendHandshake ()
  throws IOException
  {
    // remember current content type
    int oldContentType = recordOutput.getContentType();

    recordOutput.setContentType(22);

    switch (state) {

      case 1:

        int selVersion = context.getMinumumAllowedProtocolVersion();
        int highestVersion = context.getMaximumAllowedProtocolVersion();

        // if we already have a session then the selected version is our only choice
        if (session != null) {
          selVersion = session.version;
          highestVersion = selVersion;
        }
        int lowestVersionForSendingHello = selVersion;
        int highestVersionForSendingHello = highestVersion;

        ClientHello clientHello;

         // try to resume session
        if ((session == null) || (!session.resumable)) {
          session = null;
          SessionManager sm = context.getSessionManager();
          if (sm != null) {
            session = sm.getSession(transport, null);
          }
        }

        if (session == null) {
          session = new Session(highestVersion);
          resuming = false;
        } else {
          resuming = !session.getIdentifier().isEmpty();

          lowestVersionForSendingHello = selVersion = session.version;
          highestVersionForSendingHello = selVersion;
        }

        // setup record layer
        // set the protocol version of the record carrying the client_hello
        if ((lowestVersionForSendingHello == 0x300) && (highestVersionForSendingHello == 0x301))
          recordOutput.setRecordVersion(highestVersionForSendingHello);
        else
          recordOutput.setRecordVersion(lowestVersionForSendingHello);


        // Send signaling cipher suite value in client hello?
        // Default is yes, but it can be turned off by a prop
        boolean sendSCSV = System.getProperty("iaik.security.ssl.clientUseSignalingCipherSuiteValue", "true")
          .equalsIgnoreCase("true");

        ExtensionList chelloExts = new ExtensionList();
        if (insecureRenegotiationTest) {
          // For test purposes only, send no renegotiation indicator
          transport.debug("Client insecure renegotiation test mode enabled");
        } else {


          // Add secure renegotiation indicator if neccessary
          // add SCSV cipher suite if neccessary
          if (renegotiating) {
            if (secureRenegotiation) {
              // Secure renegotiation is in effect
              context.getEnabledCipherSuiteList().remove(CipherSuite.EMPTY_RENEGOTIATION_INFO_SCSV);
              transport.debug("Removed secure renegotiation cipher suite");

              // Renegotiation info has the saved client_verify_data in it
              chelloExts.add(new TLSRenegotiationInfo(clientVerifyData, false));
              transport.debug("Sending populated secure renegotiation_info extension: " + 
                    chelloExts.getExtension(65281).toString());
            } else {
              // insecure renego
              if (allowUnboundRenegotiate) {
                // Allow legacy hello
                addRenegotiationExtension(chelloExts, sendSCSV);
              } else {
                // Don't allow unsafe renegotiation
                if (protocolVersion > 768) {
                  recordOutput.sendAlert(1, 100);
                } else {
                  recordOutput.sendAlert(2, 40);
                }
                throw new SSLException("Legacy (insecure) renegotiation is not permitted");
              }
            }
          } else {
            // First handshake - add SCSV cipher suite or empty
            // renegotiation_info extension
            addRenegotiationExtension(chelloExts, sendSCSV);
          }
        }

        // Save the negotiated version in case another Client Hello
        // comes in with a different SSL version (can happen on renegotiation)
        negotiatedVersion = session.version;

        clientHello = new ClientHello(session, context, selVersion, chelloExts);

        clientRandom = clientHello.getRandom();
        clientGmtRandom = clientHello.getGmtRandom();

        int version;
        if (selVersion < 0x0300) {
          version = 50;
        } else {
          version = 51;
        }

        transport.debug("Sending v" + (char)version +" client_hello message, requesting version " +
            Utils.versionToString(session.version) + "...");

        if (resuming) {
          transport.debug("Trying to resume session " + session.getIdentifier().toHexString());
        }

        // send it
        sendHandshakeMessage(clientHello);

        break;

      case 2:
        int clientCertType = 256;
        PrivateKey clientKey = null;

        // only send certificate if the server requested one
        if (clientCertificateState == 2) {
          X509Certificate[] clientX509Cert = null;
          KeyAndCert keyAndCert = selectClientCredentials
                                    (certificateRequest, serverPublicKey);

          if (keyAndCert != null) {
            clientX509Cert = keyAndCert.getCertificateChain();
            clientKey = keyAndCert.getPrivateKey();
            clientCertType = Utils.getCertificateType(clientX509Cert[0]);
            if (clientCertType == 256) {
              throw new SSLException("Invalid certificate, unknown type!");
            }
          }

          if ((protocolVersion < 769) &&
              (clientCertType == 256)) {

            transport.debug("No client certificate available, sending " +
                "no_certificate warning...");
            recordOutput.sendAlert(1, 41);

          } else {

            // if no certificate is available we send
            // a certificate message with an empty certificate chain

            if (clientCertType == 256) {
              clientX509Cert = new X509Certificate[0];
              transport.debug("No client certificate available, sending " +
                  "empty certificate message...");
            } else {
              transport.debug("Sending certificate handshake message with " +
                  Utils.certTypeToString(clientCertType) + " client certificate...");
                }

            sendHandshakeMessage(new SSLCertificate(clientX509Cert));
            transport.localCertificates = clientX509Cert;
            session.localCertificates = clientX509Cert;

            clientCertificateState = 6;
          }
        }

        transport.debug("Sending client_key_exchange handshake message (" +
            Utils.getKeyLength(serverPublicKey) + " bit)...");

        // check for Key Length Restrictions
        if (clientContext.hasExportRestrictions() &&
            Utils.exceedsExportKeyLength(cipherSuite, serverPublicKey)
            ){
          recordOutput.sendAlert(2, 60);
          throw new SSLException("Server export key length restriction violation!");
        }

        // RSA key exchange
        byte[] premasterSecret;

        if (keyExchangeAlgorithm.startsWith("RSA")) {
          RSAKeyExchange rke = new RSAKeyExchange(context.getRandomGenerator(), protocolVersion, negotiatedVersion);
          try {
            premasterSecret = rke.createPremasterSecret(serverPublicKey);
          } catch (SSLException e) {
            recordOutput.sendAlert(2, 80);
            throw e;
          }
          sendHandshakeMessage(rke);

          // Diffie-Hellman key exchange
        } else if (keyExchangeAlgorithm.startsWith("DH")) {
          DHKeyExchange dhke = new DHKeyExchange(context.getRandomGenerator());

          // fixed dh key exchange (for dsa_fixed_dh and rsa_fixed_dh
          // client certificates): use the private value of the certificate key
          if ((clientCertType == 3) ||
              (clientCertType == 4)) {

            dhke.setPrivateValue( ((DHPrivateKey)clientKey).getX());
          }

          premasterSecret = dhke.createPremasterSecret(serverPublicKey);
          sendHandshakeMessage(dhke);
        } else  {
          recordOutput.sendAlert(2, 80);
          throw new SSLException("Unsupported key exchange algorithm: " + keyExchangeAlgorithm);
        }

        flushRecord(22); // handshake content type

        /*
         * compute the master secret, set up the read and write cipher objects
         */
        setPremasterSecret(premasterSecret);

        computeKeys();

        // Send a CertificateVerify message only for signing client
        // certificates (rsa_sign, dss_sign); not for fixed DH or if
        // no certificate has been sent.
        if ((clientCertType == 1) ||
            (clientCertType == 2)) {

          transport.debug("Sending certificate_verify handshake message...");

          CertificateVerify cv = new CertificateVerify(clientCertType, clientKey, this, context.getRandomGenerator());
          sendHandshakeMessage(cv);

          flushRecord(22); // handshake content type
        }

        state = 3;

      case 3:
        transport.debug("Sending change_cipher_spec message from client...");

        /* change_cipher_spec */
        recordOutput.writeByte(1);
        flushRecord(20);

        // switch to the negotiated write cipher
        recordOutput.changeWriteState(writeCipherKey, writeMacKey, cipherSuite.getCipherAlgorithm(), compressionMethod);


        // session established: the cipher is set
        state = 4;

        transport.debug("Sending finished message...");

        // send finished message
        FinishedMessage finished = new FinishedMessage(computeFinishedData(2));
        sendHandshakeMessage(finished);

        // save computed finished message for checking server finished
        clientVerifyData = finished.getVerifyData();

        state = 3;

        // Record client side handshake in the Handshake Counter
        SSLCounter.getInstance().trigger(6);

        break;

      default:
        break;
    }

    flushRecord(22);

    recordOutput.setContentType(oldContentType);
  }


  /**
   * Reads the messages arriving from the server. As we receive
   * the renegotiation messages and as we have the statemachine,
   * we can use this for the initial handshake as well as for
   * renegotiation.
   *
   * @return true if an SSL version 2 message has been received and handled
   */
  boolean readServerMessages() throws IOException {

    boolean hasReadFinished = false;


    do
    {
      /*
       * first we have to enter the buffered state again
       */
      input.startBuffering(primaryBuffer, secondaryBuffer);

      int msgType = readRecord();

      if (msgType == 257) {
        if (!context.isAllowedProtocolVersion(2)) {
          recordOutput.sendAlert(2, 10);
          throw new SSLException("Received unexpected SSL version 2 message.");
        }

        // we have a SSL version 2 hello message
        ((SSLv2Handler) this).handleV2Hello();
        return true;
      }

      if (msgType == 22) {
        while (input.available() > 0) {
          int handshakeType = input.readUInt8();

          /*
           * expecting server hello
           */
          if (state == 1) {
            if ( (handshakeType != 2)) {
              recordOutput.sendAlert(2, 10);
              throw new SSLException("First message not ServerHello.");
            }

            transport.debug("Received v3 server_hello handshake message.");

            ServerHello serverHello = new ServerHello(input);
            int serverVersion = serverHello.getVersion();

            transport.debug("Server selected SSL version " + Utils.versionToString(serverVersion) + ".");

            // Remember version info for the connection
            setVersion(serverVersion);
            
            // and check whether this session uses a version we want to use
            if (!context.isAllowedProtocolVersion(serverVersion)) {
              recordOutput.sendAlert(2, 70);
              throw new SSLException("Server selected SSL version " +
                                     Utils.versionToString(serverVersion) + " not enabled or not valid!");
            }

            // copy the server random, since it is needed for master secret generation
            serverRandom = serverHello.getRandom();

            if (SSLContext.logger.isFinestTraceEnabled() &&
                (serverHello.getExtensions().size() > 0)) {
              transport.debug("TLS extensions in server hello:");
              Iterator extIter = serverHello.getExtensions().iterator();
              while (extIter.hasNext()) {
                transport.debug( ((TLSExtension) extIter.next()).getDescription());
              }
            }


            if (renegotiating) {

              if (secureRenegotiation) {
                // secure renegotiation in effect
                if (! serverHello.getExtensions().hasExtension(65281)) {
                  recordOutput.sendAlert(2, 40);
                  throw new SSLException("renegotiation_info extension is missing from server hello");
                }

                TLSRenegotiationInfo reneginfo = (TLSRenegotiationInfo)
                                           serverHello.getExtensions().getExtension(65281);
                transport.debug("Server sent renegotiation info: " + reneginfo.toString());
                verifyRenegotiationInfo(reneginfo);

              } else {
                // check renegotiation mode
                if (allowUnboundRenegotiate) {
                  // ensure that the reneg ext is not in the hello
                  if (serverHello.getExtensions().hasExtension(65281)) {
                    recordOutput.sendAlert(2, 40);
                    throw new SSLException("renegotiation_info extension found during legacy (insecure) renegotiation");
                  }

                } else {
                  // unsafe renegotiation not allowed
                  if (session.version > 768) {
                    recordOutput.sendAlert(1, 100);
                  } else {
                    recordOutput.sendAlert(2, 40);
                  }
                  throw new SSLException("Legacy (insecure) renogotiation is not permitted");
                }
              }
            } else {
              // first negotiation

              if (serverHello.getExtensions().hasExtension(65281)) {
                TLSRenegotiationInfo reneginfo = (TLSRenegotiationInfo)
                      serverHello.getExtensions().getExtension(65281);

                if (reneginfo.getRenegotiatedConnectionLength() != 0) {
                  // nonempty renegotiated_connection
                  recordOutput.sendAlert(2, 40);
                  throw new SSLException("Expected empty renegotiated_connection field from server");
                }

                // ok
                secureRenegotiation = true;

              } else {
                // no indicator extension - peer does not support secure renegotiation
                secureRenegotiation = false;
              }
            }

            // Does the server want to resume a session?
            // if the sent session_id and the session_id of the new session are
            // identical, then the server accepted our request to resume a session.
            // hence, both, client and server side now have to reuse the old
            // session keys.

            if (resuming && (! session.getID().equals(serverHello.getSessionID()))) {
              resuming = false;
            }

            if (resuming) {
              if (session.version != serverVersion) {
                recordOutput.sendAlert(2, 40);
                throw new SSLException("Server tried to resume a session with a different protocol version!");
              }

              // server accepted our session resumption request
              state = 3;
              transport.debug("Server also wants to resume a previous session.");

              // retrieve the session keys
              cipherSuite = session.getCipherSuite();
              keyExchangeAlgorithm = cipherSuite.getKeyExchangeAlgorithm();
              compressionMethod = session.getCompressionMethod();
              transport.debug("Continuing with CipherSuite: " + cipherSuite.getName());
              transport.debug("Continuing with CompressionMethod: " + compressionMethod.getName());

              masterSecret = session.getMasterSecret();

              computeKeys();
            } else {
              // create a new session
              state = 2;

              transport.debug("Server created new session " +
                  serverHello.getSessionID().toHexString());

              session = new Session(serverVersion);
              cipherSuite = serverHello.getCipherSuite();
              keyExchangeAlgorithm = cipherSuite.getKeyExchangeAlgorithm();
              compressionMethod = serverHello.getCompressionMethod();
              session.cipherSuite = cipherSuite;
              session.compressionMethod = compressionMethod;

              transport.debug("CipherSuite selected by server: " + cipherSuite.getName());
              transport.debug("CompressionMethod selected by server: " + compressionMethod.getName());

              // check if the server has selected an enabled cipher suite
              if ( ! context.getEnabledCipherSuiteList().contains(cipherSuite)) {
                recordOutput.sendAlert(2, 40);
                throw new SSLException("Server selected a not enabled cipher suite?!");
              }

              if (keyExchangeAlgorithm.equals("NULL")) {
                // free key + MAC algorithm for encryption + hashing
                readCipherKey = null;
                writeCipherKey = null;
                readMacKey = null;
                writeMacKey = null;

                // Since there is no need to set up Mac Keys or
                // Encryption Keys i switch to the Change Cipher
                // Spec stuff
                state = 3;
              }
            }

            // save session id
            session.sessionID = serverHello.getSessionID();

          } else if (state == 2) {
            switch (handshakeType) {
              case 11: {
                transport.debug("Received certificate handshake message with server certificate.");
                if( serverPublicKey != null ) {
                  recordOutput.sendAlert(2, 10);
                  throw new SSLException("A Certificate Message has already been received.");
                }
                SSLCertificate message = new SSLCertificate(input);

                // check if server did send an empty certificate chain.
                // an empty chain is only allowed from the client, hence it is
                // an error if the server sends an empty cert chain.

                if (message.getChainLength() == 0) {
                  recordOutput.sendAlert(2, 42);
                  throw new SSLException("Server sends empty certificate chain!");
                }

                X509Certificate[] chain = message.getCertificateChain();

                int certType = Utils.getCertificateType(chain[0]);
                int certLen = Utils.getCertificateKeyLength(chain[0]);
                transport.debug("Server sent a " + certLen + " bit " + Utils.certTypeToString(certType) +
                    " certificate, chain has " +
                    chain.length + " elements.");

                if (!verifyServerChain(chain)) {
                  transport.peerCertificates = chain;
                  recordOutput.sendAlert(2, 42);
                  throw new SSLException("Server certificate rejected by ChainVerifier");
                }
                session.peerCertificates = chain;
                transport.peerCertificates = chain;
                serverPublicKey = message.getPublicKey();
                transport.debug("Setting public Key from HandShake Message with Length: "+Utils.getKeyLength(serverPublicKey));
                break;
              }

              case 12: {
                transport.debug("Received server_key_exchange handshake message.");

                if(serverPublicKey ==  null ){

                  // Without a server certificate only an anonymous
                  // key exchange may send a ServerKeyExchange message.
                  if (!keyExchangeAlgorithm.startsWith("DH_anon")) {
                    recordOutput.sendAlert(2, 40);
                    throw new SSLException("Server didn't send his Certificate.");
                  }
                }

                // For these key exchange algorithms the key from the
                // Certificate message is used, no ServerKeyExchange is allowed
                if( keyExchangeAlgorithm.equalsIgnoreCase("RSA") ||
                    keyExchangeAlgorithm.equalsIgnoreCase("DH_DSS") ||
                    keyExchangeAlgorithm.equalsIgnoreCase("DH_RSA")){
                  recordOutput.sendAlert(2, 10);
                  throw new SSLException("Protocol Violation Error, " +
                                         "Server is not allowed to send a ServerkeyExchange when "+
                                         keyExchangeAlgorithm+" is used");
                }

                if ( keyExchangeAlgorithm.equalsIgnoreCase("RSA_EXPORT") &&
                    (Utils.getKeyLength(serverPublicKey) <= 512 )) {
                  recordOutput.sendAlert(2, 10);
                  throw new SSLException("Protocol Violation Error, "+
                            "Server is not allowed to send a ServerkeyExchange when "+
                            "server Certificate is export quality");
                }
                if ( keyExchangeAlgorithm.equalsIgnoreCase("RSA_EXPORT1024") &&
                    (Utils.getKeyLength(serverPublicKey) <= 1024 )) {
                  recordOutput.sendAlert(2, 10);
                  throw new SSLException("Protocol Violation Error, "+
                            "Server is not allowed to send a ServerkeyExchange when "+
                            "server Certificate is export quality");
                }

                KeyExchange ke = null;
                if(keyExchangeAlgorithm.startsWith("RSA_EXPORT")) {
                  ke = new RSAExportKeyExchange(cipherSuite, clientRandom, serverRandom, null);
                }
                else if(keyExchangeAlgorithm.startsWith("DHE")) {
                  ke = new DHEKeyExchange(cipherSuite, clientRandom, serverRandom, transport);
                }
                else if (keyExchangeAlgorithm.startsWith("DH_anon")) {
                     ke = new DHEKeyExchange(cipherSuite, clientRandom, serverRandom, transport);
                } else if(keyExchangeAlgorithm.startsWith("DH"))  {
                  recordOutput.sendAlert(2, 10);
                  throw new SSLException("Diffie-Hellman key exchange error. Server sends ServerKeyExchange message.");
                } else{
                  recordOutput.sendAlert(2, 80);
                  throw new SSLException("Unsupported server key exchange algorithm: "+keyExchangeAlgorithm);

                }
                ke.read(input);

                if (keyExchangeAlgorithm.startsWith("DHE") || keyExchangeAlgorithm.startsWith("DH_anon")) {
                  int mylength = Utils.getKeyLength((PublicKey)ke.getPublicKey());
                  int myneededlength = SSLServerContext.getEphemeralClientDHKeySize();
                  if (!keyExchangeAlgorithm.contains("EXPORT") && mylength < myneededlength) {
                    recordOutput.sendAlert(2, 71);
                    throw new SSLException("The server key exchange message: " + keyExchangeAlgorithm
                                         + " contains a weak DH key.  "
                                         + "The server sent a DH key with length "
                                         + mylength + " bits but the client is configured to receive a key"
                                         + " with length of at least "
                                         + myneededlength + " bits");
                  }
                }

                if (keyExchangeAlgorithm.contains("EXPORT1024")) {
                  int mylength = Utils.getKeyLength((PublicKey) ke.getPublicKey());
                  if ( mylength < 1024) {
                    recordOutput.sendAlert(2, 71);
                    throw new SSLException("The server key exchange message: " + keyExchangeAlgorithm
                                         + " contains a weak export key.  "
                                         + "The server sent a temporary "
                                         + keyExchangeAlgorithm + " key with length "
                                         + mylength + " bits but it should have sent a 1024 bit export key.");
                  }
                }
                // Check the signature of the key exchange parameters with the
                // key from the server certificate, then use the key sent in
                // the key exchange message.
                if(!ke.verifySignature(serverPublicKey)) {
                  recordOutput.sendAlert(2, 51);
                  throw new SSLException("ServerKeyExchange signature error.");
                } else {
                    serverPublicKey = (PublicKey)ke.getPublicKey();
                    transport.debug("Setting public key from Server Key Exchange with Length: "+Utils.getKeyLength(serverPublicKey));
                }
                break;
              }

              case 13: {
                transport.debug("Received certificate_request handshake message.");

                certificateRequest = new CertificateRequest(input);
                certificateRequest.debugPrint(transport);

                if (keyExchangeAlgorithm.startsWith("DH_anon")) {
                  recordOutput.sendAlert(2, 40);
                  throw new SSLException("An anonymous server requested a client certificate.");
                }

                clientCertificateState = 2;

                break;
              }

              case 14: {
                transport.debug("Received server_hello_done handshake message.");

                new ServerHelloDone(input);

                hasReadFinished = true;
                break;
              }

              default:
                break;
            }
          } else {

            if (state != 4) {
              // internal error
              recordOutput.sendAlert(2, 80);
              throw new SSLException("Internal state error.");
            }

            if (handshakeType != 20) {
              recordOutput.sendAlert(2, 10);
              throw new SSLException("Expected finished handshake message.");
            }

            state = 3;

            // leave the statemachine
            hasReadFinished = true;

            transport.debug("Received finished message.");
            FinishedMessage sf = new FinishedMessage(input);

            if ( ! sf.verify(computeFinishedData(1))) {
              recordOutput.sendAlert(2, 51);
              throw new SSLException("Bad hash in Finished message.");
            }
            serverVerifyData = sf.getVerifyData();
          }
          input.stopBuffering(primaryBuffer, secondaryBuffer);
        }
      }

    } while (!hasReadFinished);

    return false;
  }


  /**
   * Check if the given certificate chain is trusted. A chain verifier instance must be
   * set in the SSLContext to do this check.
   *
   * @param certchain The certificate chain containing sender + CA certificates
   * @return boolean True if this entity is trusted else false.
   */
  boolean verifyServerChain(X509Certificate[] certchain) {
    if (trustDecider != null) {
      // check trusted peer ...
      return (trustDecider.isTrustedPeer(new SSLCertificate(certchain)) );
    }

    // legacy stuff: chain verifier present?
    ChainVerifier chainVerifier = context.getChainVerifier() ;

    if (chainVerifier == null) {
      // we do not have this check => accept all chains
      return true;
    }

    return chainVerifier.verifyChain(certchain, transport);
  }


  /**
   * Select the client's credentials for authentication with the server.  This method is only
   * called if the server sends a CertificateRequest message after the
   * server Certificate message and before ServerHelloDone message.  This
   * method may return a null value if no credentials are available.
   *
   * @param request The CertificateRequest message which holds all
   *    information about an requesting server
   * @param serverPublicKey the servers public key
   */
  KeyAndCert selectClientCredentials(CertificateRequest request, PublicKey serverPublicKey )
    throws IOException
  {
    if (trustDecider != null) {
      ClientTrustDecider decider = (ClientTrustDecider)trustDecider;
      // ClientTrustDecider used
      synchronized (decider) {
        X509Certificate[] certChain = null;
        PrivateKey key = null;

        // get client certificate
        SSLCertificate peerCertificate = decider.getCertificate
                  (request.getCertificateTypes(), request.getCertificateAuthorities(), keyExchangeAlgorithm);

        if (peerCertificate != null) {
          certChain = peerCertificate.getCertificateChain();

          // do we have a certificate? -> we must have a key
          if (certChain != null) {
            key = decider.getPrivateKey();
            if (key == null) {
              recordOutput.sendAlert(2, 80);
              throw new SSLException("No private key returned by ClientTrustDecider");
            }

            return new KeyAndCert(peerCertificate.getCertificateChain(), key);
          }
        }
      }

      return null;
    }

    Principal[] xnames = request.getCertificateAuthorities();
    byte[] algorithms = request.getCertificateTypes();
    KeyAndCert[] keyAndCerts = clientContext.getClientCredentials(xnames, algorithms, serverPublicKey);

    if ( (keyAndCerts == null) || (keyAndCerts.length == 0)) {
      return null;

    } else {
      return keyAndCerts[0];
    }
  }


  /**
   * Main method of Hanshake Protocol, Uses the StateMachine to perform the
   * Protocol Steps
   */
  @Override
  void runHandshake ()
    throws IOException
  {
      sendHandshake();
      if (readServerMessages()) {
        // read and process server hello in v2 format
        return;
      }

      // send client key exchange and finished
      sendHandshake();

      // finished is followed by a CCS, but we did not receive them, since the CCS
      // are intercepted, so we need only to read the server finished!

      if(!resuming) {
        // need special treatment if renegotiation in NULL mode!
        if(!keyExchangeAlgorithm.equals("NULL")){
         readServerMessages();
        }
      }
  }

  /**
   * Secure Renegotiation
   *
   * @param force Throw the error?
   */
  @Override
  void renegotiate(boolean force) throws IOException {

    // now the state machine can restarted from reading or writing...
    renegotiating = true;

    // check if we should do a legacy renegotiate
    if ( (!secureRenegotiation) && force && !allowUnboundRenegotiate) {
      throw new IOException("Server does not support secure renegotiation");
    }

    // flush the app data to preseve the transaction
    recordOutput.flush();

    // the serverPublicKey needs to be nulled for cert exchange
    serverPublicKey = null;

    // reset the keying info
    resetKeyingInfo();
  }

  /**
   * Compare the saved client and server verify data from the previous
   * handshake, with the client and server verify data sent in this
   * hello (in the renegotiation_info extension).
   * If it does not match, throw an exception.
   *
   * @param reneginfo TLSRenegotiationInfo ext from server hello
   * @exception SSLException if the data is not as expected
   */
  void verifyRenegotiationInfo(TLSRenegotiationInfo reneginfo) throws IOException {
    ByteArray savedConcat = new ByteArray(clientVerifyData);
    savedConcat.append(serverVerifyData);
    if (!savedConcat.isEqual(reneginfo.getRenegotiatedConnection()) ) {
      recordOutput.sendAlert(2, 40);
      throw new SSLException("Saved renegotiation data does not match data from server");
    }
  }

  /**
   * Adds the renegotiation ciphersuite (SCSV) or else an empty
   * renegotiation_info extension to the client hello.
   *
   * @param chelloExts ExtensionList for client hello
   * @param sendSCSV SCSV cipher should be added
   */
  private void addRenegotiationExtension(ExtensionList chelloExts, boolean sendSCSV) {
    if (sendSCSV) {
      // Cipher suite list includes SCSV
      context.getEnabledCipherSuiteList().add(CipherSuite.EMPTY_RENEGOTIATION_INFO_SCSV);
      transport.debug("Sending secure renegotiation cipher suite");

    } else {
      // send empty renegotiation info
      chelloExts.add(new TLSRenegotiationInfo());
      transport.debug("Sending empty secure renegotiation_info extension");
    }
  }

  /**
   * For test purposes only: send no renegotiation indicator
   * (neither SCSV nor renegotiation_info extension).
   */
  static void setInsecureTestMode(boolean newmode) {
    insecureRenegotiationTest = newmode;
  }
}
