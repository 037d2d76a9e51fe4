package iaik.security.ssl;

import java.io.IOException;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import javax.crypto.interfaces.DHPublicKey;

/**
 * The SSL handshake (server) protocol.
 */
class ServerHandshaker extends Handshaker{

    /**
     * True if the renegotiation was initiated by the client, i.e. the first
     * handshake record of the client has already been read.
     */
    private boolean renegotiating = false;

    /**
     * The server private key used for the Diffie-Hellman key exchange.
     */
    private PrivateKey serverPrivateKey = null;

    /**
     * Our credentials manager.
     */
    private SSLServerContext serverContext;

    /**
     * Certificate types requested from the client.
     */
    private byte[] requestedCertTypes = null;

    /**
     * clients SSL CompressionMethods
     */
    private CompressionMethod[] clientCompressionMethods;

    /**
     * clients SSL CipherSuites
     */
    private CipherSuiteList clientCipherSuites;

    /**
     * true if a client certificate message has been received.
     */
    private boolean clientCertReceived = false;

    private KeyAndCert findCredentials(int keyType){
        try{
            return serverContext.getServerCredentials(keyType);
        }catch(NullPointerException e){
            return null;
        }
    }

    private boolean hasCredentials(String keyExchange){
        if(keyExchange.equals("RSA") == true){
            return (findCredentials(257) != null);
        }
        else if(keyExchange.startsWith("RSA_EXPORT") == true){
            KeyAndCert keyAndCert = findCredentials(257);

            if(keyAndCert != null){
                X509Certificate[] certChain = keyAndCert.getCertificateChain();
                RSAPublicKey publicKey = (RSAPublicKey) certChain[0].getPublicKey();

                if(publicKey.getModulus().bitLength() <= 512){
                    return true;
                }
            }
            return (findCredentials(1) != null);
        }
        else if(keyExchange.startsWith("DHE_DSS")){
            return (findCredentials(2) != null);
        }
        else if(keyExchange.startsWith("DHE_RSA")){
            return (findCredentials(1) != null);
        }
        else if(keyExchange.equals("DH_DSS")){
            return (findCredentials(4) != null);
        }
        else if(keyExchange.equals("DH_RSA")){
            return (findCredentials(3) != null);
        }
        else if(keyExchange.startsWith("DH_anon") || keyExchange.equals("NULL")){
            return true;
        }
        return false;
    }

    /**
     * Renegotiates this connection.
     */
    void renegotiate(boolean fromClient) throws IOException{
        output.flush();
        this.renegotiating = fromClient;

        if(fromClient == false){
            // We initiate the handshake, so we have to send the hello request message
            super.transport.debug("Sending hello_request handshake message to initiate renegotiation...");
            sendMessage(new HelloRequest());
            sendRecord(22);
        }

        doHandshake();
    }

    /**
     * Performs the server side of the handshake protocol.
     */
    void runHandshake() throws IOException{
        // Receive the client hello. Do not read a record if the client initiated
        // the renegotiation, since its record has already been read.
        receiveMessages(this.renegotiating == false);
        sendServerMessages();
        receiveMessages(true);
        if(this.resuming == false && this.keyExchangeAlgorithm.equals("NULL") == false){
            sendServerMessages();
        }
    }

    /**
     * Verifies the given client certificate chain using the configured <code>TrustDecider</code> or
     * via the supplied <code>ChainVerifier</code> instance, using the certificate chain presented by
     * the client to build trust.
     * @param certificateChain the certificate chain presented by the client.
     * @throws IOException if the client certificate chain could not be verified.
     */
    void verifyClientCertificate(final X509Certificate[] certificateChain) throws IOException{
        boolean chainVerified = true;

        // get external trust decider if set
        TrustDecider d = super.trustDecider;

        if(d != null){
            if(!d.isTrustedPeer(new SSLCertificate(certificateChain)) ){
                // first set peer chain
                super.transport.peerCertificateChain = certificateChain;
                this.clientAuthState = 5;
                output.sendAlert(2, 42);
                throw new SSLException("Client certificate rejected by TrustDecider.");
            }
        }else{
            // no trust decider, use externally supplied ChainVerifier, if any
            ChainVerifier verifier = context.getChainVerifier();

            if(verifier != null){
                chainVerified = verifier.verifyChain(certificateChain,super.transport);
            }

            // if chain verification failed, send alert and throw SSLException
            if(!chainVerified){
                super.transport.peerCertificateChain = certificateChain;
                this.clientAuthState = 5;
                output.sendAlert(2, 42);
                throw new SSLException("Client certificate rejected by ChainVerifier.");
            }
        }

        // and store the client certificate chain in the current session
        super.session.peerCertificateChain = certificateChain;
        // the peer certificate chain is also set in the transport
        super.transport.peerCertificateChain = certificateChain;

        // set the status that the client certificate has been verified
        this.clientAuthState = 4;
    }

    /**
     * Creates a <code>CertificateRequest</code> handshake message.
     * @return a <code>CertificateRequest</code> handshake message.
     */
    private CertificateRequest2 createCertificateRequest() throws IOException{
        Principal[] caNames = null;
        byte[] certTypes = null;

        if(super.trustDecider != null){
            // TrustDecider used
            caNames = serverContext.certificateAuthorities;
            certTypes = serverContext.certificateTypes;

            if((certTypes == null) || (caNames == null)){
                output.sendAlert(2, 80);
                throw new SSLException("Configuration error: CertificateRequest information missing.");
            }

            // also store the request certificate types for a later check
            this.requestedCertTypes = certTypes;

            return new CertificateRequest2(certTypes,caNames);
        }
        else{
            // no TrustDecider, use externally supplied ChainVerifier
            // get trusted CAs for creation of CertificateRequest message
            ChainVerifier verifier = context.getChainVerifier();

            if(verifier != null){
                caNames = verifier.getTrustedPrincipalsArray();
            }
            // no ChainVerifier or no Principals available => empty CA list
            if(caNames == null){
                caNames = new Principal[0];
            }

            // the server sends all certificate types that are allowed and valid
            int[] certificateTypes = serverContext.getAllowedCertificateTypes();
            int[] validCertificateTypes = new int[certificateTypes.length];
            int validCount = 0;

            for(int i=0; i<certificateTypes.length; i++){
                int certificateType = certificateTypes[i];
                if(!Utils.isValidCertificateType(certificateType)){
                    continue;
                }
                // filter out the certificate types that the selected cipher suite group does not
                // support
                if(this.keyExchangeAlgorithm.startsWith("RSA") == true){
                    if((certificateType == 1) ||
                        (certificateType == 2)){
                        validCertificateTypes[validCount++] = certificateType;
                    }
                }else{
                    // other key exchanges(DH, DHE) support all of them, no test
                    validCertificateTypes[validCount++] = certificateType;
                }

            }

            certTypes = new byte[validCount];
            for(int i=0; i<validCount; i++){
                certTypes[i] = (byte) validCertificateTypes[i];
            }
            // also store the request certificate types for a later check
            this.requestedCertTypes = certTypes;

            return new CertificateRequest2(certTypes,caNames);
        }
    }

    /**
     * Receives messages from the client until one that needs a response
     * from the server is received. The method then returns.
     */
    void receiveMessages(final boolean readRecord) throws IOException{
        // handshake record unless a record is read
        int recordType = 22;
        int messageType;
        int status = 0;
        boolean sentFinished = false;
        X509Certificate[] peerCertificateChain = null;
        int clientCertType = 256;
        ClientKeyExchange clientKeyExchange;
        DHClientKeyExchange dhClientKeyExchange;
        byte[] preMasterSecret;
        boolean keyExchangeProcessed = false;

        do{

            if(readRecord == true){
                recordType = receiveRecord();
            }
            // this means that a v2 client hello is next
            if(recordType == 257 && this.state == 1){
                super.transport.debug("Received v2 client hello message.");
                processClientHello(new ClientHello(input,2));

                input.hashMessage(md5Digest,super.shaDigest);
                return;
            }
            if(recordType != 20){
                if(recordType != 22){
                    output.sendAlert(2, 10);
                    throw new SSLException("Unexpected message: "+ContentType.typeToString(recordType));
                }

                // keep on reading until we have processed all messages
                // in the record
                while(input.available() > 0){

                    messageType = input.readHandshakeType();

                    switch(this.state){

                    case 1:
                        if(messageType != 1){
                            // no ClientHello received -> terminate connection
                            output.sendAlert(2, 10);
                            throw new SSLException("First message not ClientHello.");
                        }
                        super.transport.debug("Received v3 client_hello handshake message.");
                        processClientHello(new ClientHello(input,768));

                        sentFinished = true;
                        status = 1;
                        break;

                    // Certificate, ClientKeyExchange and CertificateVerify messages come here.
                    case 2:
                        status = 2;
                        switch(messageType){
                        case 11:
                            super.transport.debug("Received certificate handshake message with client certificate.");
                            this.clientCertReceived = true;
                            SSLCertificate certificate = new SSLCertificate(input);
                            if(certificate.getCertificateCount() == 0){
                                // the client certificate is empty - no error
                                super.transport.debug("Certificate message is empty, client has no certificate.");
                            }else{
                                peerCertificateChain = certificate.getCertificateChain();
                                this.clientAuthState = 3;

                                clientCertType = Utils.getCertificateType(peerCertificateChain[0]);
                                int keyLength = Utils.getKeyLength(peerCertificateChain[0]);
                                super.transport.debug("Client sent a "+keyLength+" bit "
                                        +Utils.certTypeToString(clientCertType)+" certificate, chain has "
                                        +peerCertificateChain.length+" elements.");

                                // the certificate must be of one of the requested types
                                if(Utils.containsCertificateType(clientCertType,this.requestedCertTypes) == false){
                                    output.sendAlert(2, 43);
                                    throw new SSLException("Client certificate is not of the requested types!");
                                }
                            }
                            // signing certificates are verified when the certificate verify
                            // message has been received
                            if((clientCertType == 2) ||
                                (clientCertType == 1)){
                                break;
                            }
                            this.verifyClientCertificate(peerCertificateChain);
                            break;
                        case 15:
                            super.transport.debug("Received certificate_verify handshake message.");
                            if((this.clientAuthState != 3) ||
                                (peerCertificateChain == null)){
                                // certificate message omitted
                                output.sendAlert(2, 40);
                                throw new SSLException("Client sends certificate verify but no certificate.");
                            }
                            CertificateVerify certVerify = new CertificateVerify(input);
                            if(certVerify.verify(peerCertificateChain[0].getPublicKey(),this) == false){
                                output.sendAlert(2, 42);
                                throw new SSLException("Certificate verify message signature error!");
                            }
                            this.verifyClientCertificate(peerCertificateChain);
                            status = 3;
                            break;
                        case 16:
                            super.transport.debug("Received client_key_exchange handshake message.");

                            if((this.clientCertReceived == false) && (this.clientAuthState == 2)){
                                // requested client certificate omitted
                                output.sendAlert(2, 40);
                                throw new SSLException("Received no client certificate message though required");
                            }

                            preMasterSecret = null;

                            if(this.keyExchangeAlgorithm.startsWith("RSA") == true){
                                clientKeyExchange = new ClientKeyExchange(input, this.serverContext.getRandomGenerator(),this.clientHelloVersion);
                                PrivateKey key;

                                if(this.sendServerKeyExchange == true){
                                    int keyType;
                                    if(this.keyExchangeAlgorithm.equals("RSA_EXPORT") == true){
                                        keyType = 0;
                                    }else{
                                        keyType = 1;
                                    }
                                    KeyPair serverKeyPair = (KeyPair) this.serverContext.getTemporaryKeyPair(super.transport, keyType);
                                    key = serverKeyPair.getPrivate();
                                }else{
                                    key = this.serverContext.getServerPrivateKey(257);
                                }

                                try{
                                    preMasterSecret = clientKeyExchange.decryptPreMasterSecret(key);
                                }catch(SSLException ssle){
                                    output.sendAlert(2, 80);
                                    throw ssle;
                                }
                            }
                            else if(this.keyExchangeAlgorithm.startsWith("DH") == true){
                                dhClientKeyExchange = new DHClientKeyExchange(input);
                                if((clientCertType == 3) ||
                                    (clientCertType == 4)){
                                    // the client's public value is taken from its fixed DH certificate
                                    dhClientKeyExchange.setClientPublicValue(((DHPublicKey) peerCertificateChain[0].getPublicKey()).getY());
                                }

                                preMasterSecret = dhClientKeyExchange.computePreMasterSecret(this.serverPrivateKey);
                            }else{
                                output.sendAlert(2, 80);
                                throw new SSLException("Unsupported key exchange algorithm "+
                                    this.keyExchangeAlgorithm);
                            }
                            // create the master secret
                            computeMasterSecret(preMasterSecret);

                            generateKeys();

                            keyExchangeProcessed = true;

                            // a certificate verify message is still expected if a
                            // client certificate has been received
                            if(this.clientAuthState != 3){
                                status = 3;
                            }
                            break;

                        default:
                            output.sendAlert(2, 80);
                            throw new SSLException("Unknown handshake type: "+
                                messageType);
                        }
                        break;

                    case 4:
                        if(messageType != 20){
                            output.sendAlert(2, 10);
                            throw new SSLException("Expected finished handshake message.");
                        }
                        super.transport.debug("Received finished message.");
                        status = 3;
                        sentFinished = true;
                        ChangeCipherSpecMessage changeCipherSpec = new ChangeCipherSpecMessage(input);
                        if(changeCipherSpec.verify(computeFinishedHash(2)) == false){
                            output.sendAlert(2, 51);
                            throw new SSLException("Bad hash in Finished message.");
                        }
                        break;

                    default:
                        output.sendAlert(2, 40);
                        throw new SSLException("Client sent unexpected handshake message: "+
                            messageType);
                    }
                    input.hashMessage(md5Digest,super.shaDigest);
                }
                // carry our state to next level only after whole record received and
                // processed
                this.state = status;

            }else if(this.resuming == false && this.keyExchangeAlgorithm.equals("NULL") == false){
                // ChangeCipherSpec received
                if(this.clientAuthState == 3){
                    output.sendAlert(2, 40);
                    throw new SSLException("Client didn't send a certificate verify.");
                }
                if(keyExchangeProcessed == false){
                    output.sendAlert(2, 40);
                    throw new SSLException("Client didn't send client key exchange message.");
                }
            }

        }while(sentFinished == false);

    }

    /**
     * Processes a <code>ClientHello</code> message sent by the client.
     * @param clientHello the <code>ClientHello</code> handshake message.
     */
    void processClientHello(final ClientHello clientHello) throws IOException{
        int clientVersion = clientHello.getVersion();
        int[] protocolVersions = context.getAllowedProtocolVersions();
        int greatestCommonVersion = Utils.selectVersion(clientVersion,protocolVersions[1]);

        super.transport.debug("Client requested SSL version "+Utils.versionToString(clientVersion)+", selecting version "+
            Utils.versionToString(greatestCommonVersion)+".");

        setVersion(greatestCommonVersion);

        if(greatestCommonVersion < protocolVersions[0]){
            output.sendAlert(2, 70);
            throw new SSLException("Client requested SSL version "
                +Utils.versionToString(greatestCommonVersion)+" not enabled or not valid!");
        }

        // set the SSL version of the input
        input.setVersion(greatestCommonVersion);

        if(clientHello.getSessionId().isEmpty() == false){
            super.transport.debug("Client is trying to resume session "+clientHello.getSessionId().toDisplayString());
        }

        this.clientCipherSuites = clientHello.getCipherSuites();
        this.clientCompressionMethods = clientHello.getCompressionMethods();

        super.session = null;

        // try to retrieve a previous session first
        SessionManager sessionManager = context.getSessionManager();
        if(sessionManager != null){
            super.session = sessionManager.getSession(super.transport,clientHello.getSessionId());
        }
        // check if the version of the session matches the selected version,
        // if not, create new session

        if((super.session != null) && (super.session.version != greatestCommonVersion)){
            super.session = null;
        }

        if(super.session == null){
            // session not found, create a new one
            super.session = new Session(context.getRandomGenerator(),greatestCommonVersion);
            this.resuming = false;

            super.transport.debug("Creating new session "+ super.session.getSessionIdentifier().toDisplayString());

            // debug display of the cipher suites
            super.transport.debug("CipherSuites supported by the client:");
            Enumeration enumeration = this.clientCipherSuites.elements();
            while(enumeration.hasMoreElements()){
                super.transport.debug(enumeration.nextElement().toString());
            }

            // debug display of the compression methods
            super.transport.debug("CompressionMethods supported by the client:");
            for(int i=0;i<this.clientCompressionMethods.length;i++){
                super.transport.debug(this.clientCompressionMethods[i].getName());
            }
        }else{
            this.resuming = true;
            super.transport.debug("Resuming previous session...");
        }

        this.clientRandom = clientHello.getRandom();
    }

    /**
     * Sends the response messages of the server.
     */
    void sendServerMessages() throws IOException{
        // temporarily save message type and set new one
        int minorType = output.getContentType();

        // set message type to handshake
        output.setContentType(22);

        // send the appropriate messages according to the state we are in.
        switch(this.state){
        case 1:
            super.transport.debug("Sending server_hello handshake message.");

            // check if we want to resume the session or not. if not, we need to
            // select a cipher suite and a compression method
            if(this.resuming == false){
                CipherSuiteList commonCipherSuites = context.getEnabledCipherSuiteList();

                // select cipher suite in client's preference order
                boolean found = false;
                CipherSuite cipherSuite = null;
                super.transport.clientCipherSuiteList = this.clientCipherSuites;
                Enumeration enumeration = this.clientCipherSuites.elements();
                while(enumeration.hasMoreElements()){
                    cipherSuite = (CipherSuite) enumeration.nextElement();
                    // select if enabled by the server and server has credentials
                    if(commonCipherSuites.contains(cipherSuite)){
                        if(hasCredentials(cipherSuite.getKeyExchangeAlgorithm()) == true){
                            found = true;
                            break;
                        }
                    }
                }

                if(found == false){
                    output.sendAlert(2, 40);
                    throw new SSLException("No common cipher suites.");
                }
                // found a common cipher suite, store it
                super.session.cipherSuite = cipherSuite;

                // get the compression methods that we allow
                CompressionMethod[] compressionMethods = context.getEnabledCompressionMethods();
                super.transport.serverCompressionMethods = compressionMethods;

                // check all compression methods enabled in server
                boolean compressionMethodFound = false;
                for(int sepicked=0;sepicked<compressionMethods.length&&!compressionMethodFound;sepicked++){
                    for(int clicompi=0;clicompi<this.clientCompressionMethods.length&&!compressionMethodFound;clicompi++){
                        if(compressionMethods[sepicked].equals(this.clientCompressionMethods[clicompi])){
                            compressionMethodFound = true;
                            super.session.compressionMethod = this.clientCompressionMethods[clicompi];
                            break;
                        }
                    }
                }

                // no common compression method, use no compression
                if(compressionMethodFound == false){
                    super.session.compressionMethod = new NullCompression();
                }
            }

            super.transport.debug("Selecting CipherSuite: "+super.session.getCipherSuite().getName());
            super.transport.debug("Selecting CompressionMethod: "+super.session.getCompressionMethod().getName());

            this.currentCipherSuite = super.session.getCipherSuite();
            // set the key exchange for computing the pre master secret when handling the client key exchange
            this.keyExchangeAlgorithm = this.currentCipherSuite.getKeyExchangeAlgorithm();
            this.compressionMethod = super.session.getCompressionMethod();

            // generate and send the server hello message.
            ServerHello serverHello = new ServerHello(super.session,context);
            this.serverRandom = serverHello.getRandom();

            sendMessage(serverHello);

            if(this.resuming == true){
                this.masterSecret = super.session.getMasterSecret();
                generateKeys();

                sendRecord(22);
                this.state = 3;
                break;
            }else{
                if(this.keyExchangeAlgorithm.equals("NULL") == true){
                    this.clientWriteKey = null;
                    super.serverWriteKey = null;
                    this.clientMacSecret = null;
                    super.serverMacSecret = null;
                    sendRecord(22);
                    this.state = 3;
                    break;
                }
            }

            this.state = 2;

            X509Certificate[] certificateToSend = null;
            ServerKeyExchange key = null;
            this.sendServerKeyExchange = true;

            // retrieve the server certificate
            if(this.keyExchangeAlgorithm.startsWith("RSA") == true){
                try{
                    certificateToSend = this.serverContext.getServerCertificateChain(257);

                    // determine whether a temporary key must be sent for this cipher suite
                    this.sendServerKeyExchange = Utils.needsTemporaryKey(this.currentCipherSuite,certificateToSend[0].getPublicKey());

                }catch(NullPointerException e){
                    this.sendServerKeyExchange = true;
                }

                if(this.sendServerKeyExchange == true){
                    certificateToSend = this.serverContext.getServerCertificateChain(1);
                    // generate a server key exchange message
                    key = new RSAServerKeyExchange(this.currentCipherSuite,this.clientRandom,this.serverRandom,super.transport);
                    // initialize server key exchange message
                    key.init(this.serverContext);
                }

            }else if(keyExchangeAlgorithm.startsWith("DHE") == true){
                // DHE uses DSS or RSA as signature algorithm
                if(keyExchangeAlgorithm.startsWith("DHE_RSA") == true){
                    certificateToSend = this.serverContext.getServerCertificateChain(1);
                }else if(keyExchangeAlgorithm.startsWith("DHE_DSS") == true){
                    certificateToSend = this.serverContext.getServerCertificateChain(2);
                }

                // create a DH server key exchange message
                key = new DHServerKeyExchange(this.currentCipherSuite,this.clientRandom,this.serverRandom,super.transport);
                key.init(this.serverContext);
                // get the server private key from the server key exchange message
                this.serverPrivateKey = (PrivateKey) key.getPrivateKey();

            }else if(keyExchangeAlgorithm.startsWith("DH_anon") == true){
                // create a DH server key exchange message
                key = new DHServerKeyExchange(this.currentCipherSuite,this.clientRandom,this.serverRandom,super.transport);
                key.init(this.serverContext);
                // get the server private key from the server key exchange message
                this.serverPrivateKey = (PrivateKey) key.getPrivateKey();

            }else if(keyExchangeAlgorithm.startsWith("DH") == true){
                // key exchange using DH - look for fixed certificate with DH key
                KeyAndCert keyAndCert;
                if(keyExchangeAlgorithm.startsWith("DH_RSA") == true){
                    keyAndCert = this.serverContext.getServerCredentials(3);
                }else{
                    keyAndCert = this.serverContext.getServerCredentials(4);
                }
                certificateToSend = keyAndCert.getCertificateChain();
                this.serverPrivateKey = keyAndCert.getPrivateKey();
                this.sendServerKeyExchange = false;
            }else{
                // unsupported key exchange algorithm
                output.sendAlert(2, 80);
                throw new SSLException("Unsupported key exchange algorithm "+keyExchangeAlgorithm);
            }

            if(certificateToSend != null){
                super.transport.debug("Sending certificate handshake message with server certificate...");
                sendMessage(new SSLCertificate(certificateToSend));
            }

            if(this.sendServerKeyExchange == true){
                super.transport.debug("Sending server_key_exchange handshake message...");
                sendMessage(key);
            }

            if(this.clientAuthState == 2){
                super.transport.debug("Sending certificate_request handshake message...");
                // client auth not available for DH_anon
                if(keyExchangeAlgorithm.startsWith("DH_anon") == true){
                    super.transport.debug("Client authentication not available for DH_anon, assuming no certificate.");
                    this.verifyClientCertificate((X509Certificate[]) null);
                }else{
                    sendMessage(createCertificateRequest());
                }

            }

            super.transport.debug("Sending server_hello_done handshake message...");

            sendMessage(new ServerHelloDone());

            sendRecord(22);
            // regain old message type
            output.setContentType(minorType);
            return;
        case 3:
            break;
        default:
            // nothing to do here, just send a normal handshake record
            sendRecord(22);
            // regain old message type
            output.setContentType(minorType);
            return;
        }

        super.transport.debug("Sending change_cipher_spec message...");

        output.writeByte(1);
        sendRecord(20);

        output.changeCipherSpec(super.serverWriteKey,super.serverMacSecret,this.currentCipherSuite.getBulkCipherSpec(),this.compressionMethod);

        this.state = 4;
        super.transport.debug("Sending finished message...");
        sendMessage(new ChangeCipherSpecMessage(computeFinishedHash(1)));
        this.state = 3;
        SSLCounter.getInstance().trigger(5);
        sendRecord(22);

        // regain old message type
        output.setContentType(minorType);

    }

    ServerHandshaker(SSLTransport transport){
        super(transport);
        this.serverContext = (SSLServerContext) context;
        // request a client certificate if configured
        if(this.serverContext.getRequestClientCertificate()){
            this.clientAuthState = 2;
        }
    }
}
