package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.CAProtEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustAlgorithmCapabilityList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustApplicationIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCAProtEncCerts;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCAProtEncPos;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilities;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilityList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertPolicy;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertType;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustRoleId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustStrongestRecovery;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.PKMACValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.security.crypto.cipher.GcmParameterSpec;
import com.solrator.toolkit.security.crypto.ec.EcParameterFormat;
import com.solrator.toolkit.security.crypto.ec.EcPrivateKey;
import com.solrator.toolkit.security.crypto.ec.EcPublicKey;
import com.solrator.toolkit.security.crypto.key.X9_63KeyDeriver;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.CAST128MacParameterSpec;
import com.solrator.toolkit.security.spec.MacParameterSpec;
import com.solrator.toolkit.security.spec.PasswordBasedMacParameterSpec;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.BinaryString;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.util.Version;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;
import com.solrator.toolkit.x509.policies.EntrustSigConfig;
import com.solrator.toolkit.x509.policies.EntrustSymmEncConfig;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

/**
 * This abstract class implements the functionality shared by the PKIX-CMP sessions
 * <code>PkixCmpRaClient</code> and <code>ProtocolKeyTransaction</code>.
 */
  abstract class PkixCmpSession {
    // transport frame flags
    private static final byte NO_FLAGS                  = 0;			// no bits are set
    /**
     * Sent in the flag byte of frames that continue the current transport session (types 19, 24
     * and 23).
     */
    private static final byte CONTINUED_SESSION_FLAG    = (byte)5;
	
    // maximum time difference in milliseconds between message time and local time
    private static final int MAX_TIME_SKEW_MILLIS = 7500000;

    // client modes
	static final int MODE_DEFAULT = 0;
	/**
	 * Minimal mode leaves the application identifier out of headers and reads only the common
	 * General Message fields.
	 */
	static final int MODE_MINIMAL = 6;
	/**
	 * Set by createSession when the General Message returned certificate type settings.
	 * processGeneralResponse then requires all five V2 fields.
	 */
	static final int MODE_SESSION_ONLY = 7;

	// the version is version 1 unless set to version 2
    int pkixVersion = 1;
    static final BigInteger SENTINEL_VALUE = BigInteger.valueOf(-1558L); 
    static final int DEFAULT_CAST_KEY_BYTES = 16;
    // seed length in bytes for the transaction ID
    static final int SEED_LENGTH = 4;

    static final String[] FREE_TEXT = {"Entrust Version 5.0" , "Entrust User 5.0"};
    static final InfoTypeAndValue APPLICATION_ID_INFO;
    static final InfoTypeAndValue ALGORITHM_CAPABILITY_INFO;
    // Size of protection salt (10 bytes i.e. 80 bits)
    static final int PROTECTION_SALT_LENGTH = 10;

    // one-way function and iteration count used for password-based MAC
    private static final AlgorithmID  PBM_DIGEST_ALG = AlgorithmID.MessageDigestAlgs.id_sha1; 
    /**
     * This count is written into every PBM parameter set built here. Verification uses whatever
     * count the response carries.
     */
    private static final int  PBM_ITERATION_COUNT = 1000; 
    // MAC algorithm used for password-based MAC (3-DES MAC)
    private static final AlgorithmID  PBM_MAC_ALG ; 
    
    // "passwordBasedMac" (1.2.840.113533.7.66.13)
    private static ObjectID PASSWORD_BASED_MAC_OID = new ObjectID("1.2.840.113533.7.66.13", "passwordBasedMac");
    // 2.16.840.1.114027.50.21 entrustSilentFailWrongVers
    private static ObjectID SILENT_FAIL_OID = new ObjectID("2.16.840.1.114027.50.21", "entrustSilentFailWrongVers");
    
    // sequence number of the written CMP message logs
    private static int logSequence = 1;
    private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.u", "EntrustPKIXCMPv1");
    
	  static {   
		    EntrustApplicationIdentifier applicationInfo = new EntrustApplicationIdentifier(new byte[] { 51 });
		    applicationInfo.setApplicationName("Entrust Authority(TM) Security Toolkit for the Java(R) Platform (JTK)");
		    // Built once at class load and added to every header outside minimal mode.
		    APPLICATION_ID_INFO = new InfoTypeAndValue(EntrustApplicationIdentifier.oid, applicationInfo.toASN1Object());

		    // "bitArray         BIT STRING    DEFAULT {}" see EntrustAlgorithmCapabilityList
		    // a bit is set for each allowed symmetric encryption algorithm

		    BinaryString bitString;
		    try {
		    	bitString = new BinaryString("0111111111111111111111111");
		    } catch (com.solrator.toolkit.exceptions.BinaryStringFormatException e) {
		    	throw new EntrustLogicError(e);
		    }
		    // Bits 0 to 24 come from the 25-character string, and bits 25 to 33 are added for each
		    // allowed algorithm. The list reflects isAllowed as it stands when the class loads.
		    if (EntrustSymmEncConfig.AES_CBC_128.isAllowed())
		    	bitString.setBit(25);
		    if (EntrustSymmEncConfig.AES_CBC_192.isAllowed())
		    	bitString.setBit(26);
		    if (EntrustSymmEncConfig.AES_CBC_256.isAllowed())
		    	bitString.setBit(27);
		    // GCM bits are offered only when Version.JAVA_17_API_AVAILABLE is true.
		    if(Version.JAVA_17_API_AVAILABLE){
			    if (EntrustSymmEncConfig.AES_GCM_128.isAllowed())
			    	bitString.setBit(28);
			    if (EntrustSymmEncConfig.AES_GCM_192.isAllowed())
			    	bitString.setBit(29);
			    if (EntrustSymmEncConfig.AES_GCM_256.isAllowed())
			    	bitString.setBit(30);
		    }
		    if (EntrustSymmEncConfig.TRIPLEDES_CBC_192.isAllowed())
		    	bitString.setBit(31);
		    if (EntrustSymmEncConfig.CAST5_CBC_80.isAllowed())
		    	bitString.setBit(32);
		    if (EntrustSymmEncConfig.CAST5_CBC_128.isAllowed())
		    	bitString.setBit(33);
		    
		    EntrustAlgorithmCapabilityList algCapabilityList = new EntrustAlgorithmCapabilityList(bitString);

		    // This entry is sent in every header, including in minimal mode.
		    ALGORITHM_CAPABILITY_INFO = new InfoTypeAndValue(EntrustAlgorithmCapabilityList.oid, algCapabilityList.toASN1Object());
  		  
	     // The constant is cloned so that setting parameters does not change the shared desEDEMAC
	     // constant.
	     PBM_MAC_ALG = (AlgorithmID)AlgorithmID.MacAlgs.desEDEMAC .clone();
	     PBM_MAC_ALG.setParameters(new MacParameterSpec().toASN1Object());
    }

	// session states
    static final int STATE_IDLE = 0;
    /**
     * Reached after a General Message for an uninitialized user. Initialization and Key Recovery
     * require this state or STATE_ESTABLISHED.
     */
    static final int STATE_GENERAL_MESSAGE_DONE = 1;
    /**
     * Reached after a signed General Message and after a confirmation sent while polling. This
     * state does not allow Initialization or Key Recovery.
     */
    static final int STATE_INITIALIZED = 2;
    /**
     * Set between sending a certificate request and confirming it. confirm and sendError accept
     * this state.
     */
    static final int STATE_IN_PROGRESS = 3;
	/**
	 * Accepted by confirm and sendError; confirm moves it to STATE_INITIALIZED.
	 */
	static final int STATE_POLLING = 4;
	/**
	 * Once established, a session stays in this state, because every state change in this class is
	 * skipped while state is STATE_ESTABLISHED.
	 */
	static final int STATE_ESTABLISHED = 10;

    // communication library to Security Manager
    ManagerTransport transport;

    SecureRandom random;
    
    // client in either default, minimal, session only mode (see above)
    int mode;

    /**
     * Holds one of the STATE_ values, which decide which transactions the methods below accept.
     */
    int state;

    String logPath = null;
    
    /**
     * The certificate whose key signed the last verified response. It is reset for each response
     * in classifyCertificates and may be filled by the fallback in verifyProtection.
     */
    private X509Certificate protectionCertificate;
    byte[] senderNonce;
    /**
     * The server's last sender nonce, echoed in the next header. It is cleared whenever a General
     * Message starts.
     */
    byte[] recipientNonce;
    byte[] transactionId;
    /**
     * The salt of the last MAC-protected header built, used when a response's PBM parameters carry
     * no salt.
     */
    private byte[] protectionSalt;

    // data returned in the general message response
    ClientSettings clientSettings;
    /**
     * processGeneralResponse fails if the server does not return this certificate.
     */
    X509Certificate caProtEncCert;
    EntrustCertTypeSettings certTypeSettings;
    EntrustCertType certType;
    EntrustRoleId roleId;
    EntrustEventIdentifier eventIdentifier;
    EntrustEventInfo eventInfo;
    EntrustCapabilities capabilities;
    EntrustCapabilityList capabilityList;
    EntrustStrongestRecovery strongestRecovery;
    EntrustCAProtEncCerts caProtEncCerts;
    byte[] pollResponse;
    
    List certificateList;
    // the CA certificate of the user's immediate CA
    X509Certificate immediateCaCertificate;
    /**
     * Set by selectImmediateCa when the immediate CA is already known.
     */
    X509Certificate secondCaCertificate;
    // other CA certificates found in a response
    List otherCertificates;
    
    SecureStringBuffer refNum;
    SecureStringBuffer authCode;
    PrivateKey signingKey;
    X509Certificate verificationCertificate;
    ValidationInfo validationInfo;
    List protocolSigningAlgs;
    
    Name userDN;
    Name caDN;

    /**
     * Constructs a <code>PkixCmpSession</code> object.
     */
    PkixCmpSession(ManagerTransport transport) {
        if (transport == null)
            throw new IllegalArgumentException("'managerTransport' cannot be null");

        // the connection check can be turned off through a system property
        if("true".equalsIgnoreCase(System.getProperty("com.solrator.toolkit.checkCAConnection", "true"))){ 
        	// The availability check runs unless the system property is set to something other
        	// than "true" (case ignored).
        	if(!transport.isAvailable()){
            throw new IllegalArgumentException("The connection with the Security Manager is not open; IP/port may be invalid or the Security Manager may not be running");
        	}
            
        }
        this.transport = transport;
        this.random = Entrust.getDefaultSecureRandomInstance();
        setPkixVersion(1);
    }
    /**
     * Leaves transport and random null and skips the connection check. createSession sets both
     * right after construction.
     */
    PkixCmpSession() {
        setPkixVersion(1);
    }
    
    /**
     * This method runs a General Message transaction and creates the session to use afterwards.
     * @param refNum the reference number for the transaction. This parameter must not be null
     * @param authCode the authorization code for the transaction. This parameter must not be null
     * @return the RA client session if certificate type settings were returned, otherwise a <code>ProtocolKeyTransaction</code>.
     */
    static final PkixCmpSession createSession(ManagerTransport transport, SecureStringBuffer refNum, SecureStringBuffer authCode) throws EntrustPKIXCMPException {
        ProtocolKeyTransaction transaction;
        PkixCmpSession session = new PkixCmpRaClient(transport);
        session.mode = MODE_DEFAULT;
        session.startGeneralMessage(refNum, authCode);
        // if certificate type settings were returned, the session is used in session only mode
        if (session.certTypeSettings != null) {
        	// When the response carried certificate type settings, the RA client itself is
        	// returned, switched to session-only mode.
        	session.mode = MODE_SESSION_ONLY;
        	return session;
        }

        // Otherwise the General Message results are copied into a ProtocolKeyTransaction. Only the
        // fields listed move over; nonces, transaction ID, salt, mode, PKIX version and protocol
        // signing algorithms keep the new object's defaults.
        transaction = new ProtocolKeyTransaction();
        transaction.transport = session.transport;
        transaction.random = session.random;
        transaction.clientSettings = session.clientSettings;
        transaction.caProtEncCert = session.caProtEncCert;
        transaction.certTypeSettings = session.certTypeSettings;
        transaction.certType = session.certType;
        transaction.roleId = session.roleId;
        transaction.eventIdentifier = session.eventIdentifier;
        transaction.eventInfo = session.eventInfo;
        transaction.capabilities = session.capabilities;
        transaction.capabilityList = session.capabilityList;
        transaction.strongestRecovery = session.strongestRecovery;
        transaction.caProtEncCerts = session.caProtEncCerts;
        transaction.refNum = session.refNum;
        transaction.authCode = session.authCode;
        transaction.signingKey = session.signingKey;
        transaction.verificationCertificate = session.verificationCertificate;
        transaction.validationInfo = session.validationInfo;
        transaction.userDN = session.userDN;
        transaction.caDN = session.caDN;
        // The state is copied so the transaction can go straight on to Initialization or Key
        // Recovery.
        transaction.state = session.state;
        return transaction;
    }
    
    /**
     * sets the protocol signing algorithm configuration list for use in algorithm negotiation
     * @param protocolSigningAlgs The protocol signing algorithm configuration list
     */
    void setProtocolSigningAlgs(List protocolSigningAlgs)
    {
    	this.protocolSigningAlgs = protocolSigningAlgs;
    }

    /**
     * gets the protocol signing algorithm configuration list for use in algorithm negotiation
     * @return The protocol signing algorithm configuration list
     */
    List getProtocolSigningAlgs()
    {
    	return this.protocolSigningAlgs;
    }

    /**
     * Returns the type of this session.
     */
    abstract int getTransactionType();
    
    /**
     * This method returns the <code>ClientSettings</code> for the associated client.
     * @return The <code>ClientSettings</code> object, or null if not found.
     */
    ClientSettings getClientSettings() {
        return clientSettings;
    }
    /**
     * This method returns the {@link EntrustCertTypeSettings EntrustCertTypeSettings} for the associated client.
     * @return The <code>EntrustCertTypeSettings</code> object, or null if not found.
     */
    EntrustCertTypeSettings getCertTypeSettings() {
        return certTypeSettings;
    }
    /**
     * This method returns the <code>EntrustRoleId</code> for the associated client.
     * @return The <code>EntrustRoleId</code> for the client. Returns null if not found.
     */
    EntrustRoleId getRoleId() {
        return roleId;
    }
    /**
     * This method returns the <code>EntrustEventIdentifier</code> for the associated client.
     * @return The <code>EntrustEventIdentifier</code> for the client. Returns null if not found.
     */
    EntrustEventIdentifier getEventIdentifier() {
        return eventIdentifier;
    }    
    /**
     * This method returns the <code>EntrustEventInfo</code> for the associated client.
     * @return The <code>EntrustEventInfo</code> for the client. Returns null if not found.
     */
    EntrustEventInfo getEventInfo() {
        return eventInfo;
    }  
    /**
     * This method returns the <code>EntrustState</code> from the <code>EntrustEventInfo</code> of the associated client.
     * @return The <code>EntrustState</code> for the client. Returns null if not found.
     */    
    EntrustState getState() {
        return (eventInfo == null) ? null : eventInfo.getState();
    }
    /**
     * This method returns the <code>capabilities</code> for the associated client.
     * @return The <code>EntrustCapabilities</code> for the client. Returns null if not found.
     */     
     EntrustCapabilities getCapabilities() {
        return capabilities;
    } 
     /**
      * This method returns the CA protocol encryption certificates that the client may use for encrypting 
      * data sent to the CA: the CA protocol encryption certificate followed by the non-null
      * certificates of the <code>EntrustCAProtEncCerts</code>.
      * @return The CA certificates; empty if none were found.
      */
      X509Certificate[] getEncryptionCertificates() { 
    	  // Nulls are dropped and the single certificate comes first. Positions here therefore
    	  // match EntrustCAProtEncCerts only when it has no nulls and caProtEncCert is null.
    	  List encryptionCertList = new LinkedList();
    	  if(caProtEncCert != null)
    		  encryptionCertList.add(caProtEncCert);

   	  	  // only add if caProtEncCerts is known
    	  if(caProtEncCerts != null){
    		  X509Certificate[] listCerts = caProtEncCerts.getCAProtEncCerts();
    		  
   	  		  // only add if certList has at least one cert
    		  if(listCerts != null){
    	      	  for(int i = 0; i < listCerts.length; i++){
    	     	  	// only add cert if not null
    	     	  	if(listCerts[i] != null){
    	    	  		encryptionCertList.add(listCerts[i]);
    	  	  		}
    	      	  }
    		  }
    	  }
    	  
    	  return (X509Certificate[])encryptionCertList.toArray(new X509Certificate[encryptionCertList.size()]);
     }     
    /**
     * This method returns the <code>capabilityList</code> for the associated client.
     * @return The <code>EntrustCapabilityList</code> for the client. Returns null if not found.
     */     
     EntrustCapabilityList getCapabilityList() {
         return capabilityList;
     }    
     /**
      * This method returns the <code>EntrustStrongestRecovery</code> for the associated client.
      * @return The <code>EntrustStrongestRecovery</code> for the client. Returns null if not found.
      */     
      EntrustStrongestRecovery getStrongestRecovery() {
        return strongestRecovery;
    }
     /**
      * This method returns the <code>certificateList</code> for the associated client. 
      * @return The List of <code>X509Certificate</code>s for the client. Returns null if not found.
      */     
      List getCertificateList() {
        return certificateList;
    } 

      /**
       * This method returns the <code>immediateCaCertificate</code> for the associated client. This is the CA 
       * certificate of the user's immediate CA.
       * @return The CA certificate. Returns null if not found.
       */     
      X509Certificate getImmediateCaCertificate() {
        return immediateCaCertificate;
    } 
      /**
       * This method returns the second CA certificate found in a response. 
       * @return The CA certificate. Returns null if not found.
       */       	
      X509Certificate getSecondCaCertificate() {
          return secondCaCertificate;
      } 
      /**
       * This method returns the other CA certificates found in a response.
       */ 
      List getOtherCertificates() {
    	  return otherCertificates;
      }
      
     /**
      * This method returns a <code>byte[]</code> containing the last received poll response <code>PKIMessage</code>.
      * <b> The content of the <code>byte[]</code> returned should be treated as opaque 
      * and not modified.</b>
      * @return a byte array containing the <code>PKIMessage</code>. Returns null if not yet 
      * received from the Security Manager.
      */       
    byte[] getPollResponse() {
        return pollResponse;
    }

    /********************************
     * KEY MANAGEMENT WORKFLOW METHODS
     ********************************/

    /**
     * This method sends a GeneralMessage request to the Security Manager and receives a
     * GeneralMessage response from the Security Manager. A collection of Entrust information from the Security Manager is processed.
     */
    final void startGeneralMessage(SecureStringBuffer refNum, SecureStringBuffer authCode) throws EntrustPKIXCMPException {
    	runGeneralMessage(refNum, authCode, false);
    }

    /**
     * This method sends a GeneralMessage request to the Security Manager and receives a
     * GeneralMessage response from the Security Manager. A collection of Entrust information from the Security Manager is processed.
     * @param silentFail if <code>true</code> the 'entrustSilentFailWrongVers' information is added to the request header.
     */
    final void runGeneralMessage(SecureStringBuffer refNum, SecureStringBuffer authCode, boolean silentFail) throws EntrustPKIXCMPException {
        
        if (refNum == null) {
            throw new IllegalArgumentException("'refNum' cannot be null");
        }
        if (authCode == null) {
            throw new IllegalArgumentException("'authCode' cannot be null");
        }
        
        // Earlier General Message results are cleared first, so the fields checked below come from
        // this response.
        resetSessionData();
        
        // The buffers are kept by reference, so clearSession and confirm wipe the caller's own
        // objects.
        this.refNum = refNum; 
        this.authCode = authCode;
        
        // Signing credentials from an earlier initialized General Message are dropped; this
        // exchange runs on the reference number and authorization code.
        signingKey = null;
        verificationCertificate = null;
        validationInfo = null;
        userDN = null;
        caDN = null;

        PKIMessage request;
        
        try {
            request = buildGeneralMessage(refNum, authCode, null, null, null, null, null, silentFail);
            sendMessage(request);
            PKIMessage response = receiveMessage();
            processGeneralResponse(request, response, authCode, null);
        } catch (EntrustPKIXCMPException e1) {
            // Any failure wipes the reference number and authorization code and ends the transport
            // session before the error is rethrown.
            clearSession();
            throw new EntrustPKIXCMPException("PKIX-CMP error during the General Message for an uninitialized User", e1);
        }
        // The transport session is ended here only on success; on failure clearSession ends it.
        transport.endSession();
        
        // The state moves to GENERAL_MESSAGE_DONE, which Initialization and Key Recovery require.
        if(state != STATE_ESTABLISHED){
        	state = STATE_GENERAL_MESSAGE_DONE;
        }
    }


    /**
     * This method sends a signed GeneralMessage request for an initialized user to the
     * Security Manager and receives a GeneralMessage response from the Security Manager.
     * A collection of Entrust information from the Security Manager is processed.
     */
    final void startInitializedGeneralMessage(	PrivateKey signingKey,
    											X509Certificate verificationCert,
    											ValidationInfo validationInfo,
    											Name userDN,
    											Name caDN,
    											EntrustEventIdentifier eventIdentifier) throws EntrustPKIXCMPException {
    	
        if (signingKey == null || verificationCert == null) {
            throw new IllegalArgumentException("The user's CMP signing key and verification certificate are required; null was found");
        }
        if (validationInfo == null) {
            throw new IllegalArgumentException("'certVerifier' cannot be null");
        }
        if (userDN == null) {
            throw new IllegalArgumentException("'userDN' cannot be null");
        }
        if (caDN == null) {
            throw new IllegalArgumentException("'caDN' cannot be null");
        }
        
        resetSessionData();
        
        // save the session data
        this.signingKey = signingKey;
        this.verificationCertificate = verificationCert;
        this.validationInfo = validationInfo;
        this.userDN = userDN;
        this.caDN = caDN;
        
        // Without a reference number, buildGeneralMessage signs the request with the signing key
        // instead of using a MAC.
        refNum = null; 
        authCode = null;
        
        PKIMessage request;
        
        try {
            request = buildGeneralMessage(refNum, authCode, signingKey, verificationCert, userDN, caDN, eventIdentifier, false);
            sendMessage(request);
            PKIMessage response = receiveMessage();
            // Passing no authorization code keeps userDN as given and requires a
            // signature-protected response, checked against validationInfo.
            processGeneralResponse(request, response, null, validationInfo);
        } catch (EntrustPKIXCMPException e) {
            clearSession();
            throw new EntrustPKIXCMPException("PKIX-CMP error during the General Message for an initialized User", e);
        }
        transport.endSession();
        
        if(state != STATE_ESTABLISHED){
        	// An initialized General Message leaves the session in STATE_INITIALIZED.
        	state = STATE_INITIALIZED;
        }
    }

    /**
     * This method sends an Initialization request (in <code>PKIMessage</code> form) to the Security Manager and
     * returns the received response.
     * @param initReq The Initialization request to send
     * @return An <code>PKIMessage</code> containing the Initialization response.
     */
    PKIMessage sendInitialization(PKIMessage initReq) throws EntrustPKIXCMPException {
        // The response is returned as decoded, with no protection or header check here.
        if (state != STATE_ESTABLISHED && state != STATE_GENERAL_MESSAGE_DONE) {
            throw new IllegalStateException("Before an Initialization transaction can be done, a General Message transaction for an uninitialized user must be successfully completed");
        }

        try {
            sendMessage(initReq);
        } catch (EntrustPKIXCMPException e) {
            clearSession();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Initialization", e);
        }

        // The state moves to IN_PROGRESS before the read so that sendError, which rejects
        // GENERAL_MESSAGE_DONE, can report a failed receive.
        if(state != STATE_ESTABLISHED){
        	state = STATE_IN_PROGRESS;
        }

        try {
            return receiveMessage();
        } catch (EntrustPKIXCMPException e) {
        	// No error message is sent back when the failure came from an error the Security
        	// Manager itself reported.
        	if(!e.causedBySecurityManagerError()){
        		sendError( e.getMessageChain() );
        	}
            clearSession();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Initialization", e);
        }
    }
    	
    /**
     * This method sends an Initialization request to the Security Manager, receives the
     * Initialization response and processes the returned certificates.
     */
    void runInitialization(Map certReqInfoMapSC, PublicKey protocolPublicKey, PrivateKey protocolPrivateKey) throws EntrustPKIXCMPException {
        if (state != STATE_ESTABLISHED && state != STATE_GENERAL_MESSAGE_DONE) {
            throw new IllegalStateException("Before an Initialization transaction can be done, a General Message transaction for an uninitialized user must be successfully completed");
        }
        PKIMessage request = null;
        
        try {
            request = buildInitializationRequest(refNum, authCode, certReqInfoMapSC, protocolPublicKey);
            sendMessage(request);
        } catch (EntrustPKIXCMPException e) {
            clearSession();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Initialization", e);
        }
        // The state is set to IN_PROGRESS before the read so that a receive failure can still be
        // reported through sendError.
        if(state != STATE_ESTABLISHED){
        	state = STATE_IN_PROGRESS;
        }
        
        try {
            PKIMessage response = receiveMessage();
            // The response is checked against the authorization code. A signature-protected
            // response fails here because no validation info is passed.
            processCertRepWithKey(request, response, authCode, certReqInfoMapSC, protocolPrivateKey);
        } catch (EntrustPKIXCMPException e1) {
        	if(!e1.causedBySecurityManagerError()){
        		sendError( e1.getMessageChain() );
        	}
            clearSession();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Initialization", e1);
        }
    }
    
	/**
	 * This method sends a Key Recovery request to the Security Manager, receives the
	 * response and processes it.
	 */
	void runKeyRecovery(Map certReqInfoMapSC, PublicKey protocolPublicKey, PrivateKey protocolPrivateKey)throws EntrustPKIXCMPException {

			if (state != STATE_ESTABLISHED && state != STATE_GENERAL_MESSAGE_DONE) {
				throw new IllegalStateException("Before a Key Recovery transaction can be done, a General Message transaction for an uninitialized user must be successfully completed");
			}

			PKIMessage request = null;

			try {
				request = buildKeyRecoveryRequest(refNum, authCode, certReqInfoMapSC, protocolPublicKey);
				sendMessage(request);
			} catch (EntrustPKIXCMPException e1) {
				clearSession();
				throw new EntrustPKIXCMPException("PKIX-CMP error during Key Recovery", e1);
			}
			if(state != STATE_ESTABLISHED){
				state = STATE_IN_PROGRESS;
			}

			try {
				PKIMessage response = receiveMessage();
				// The subclass decides how the Key Recovery response is checked and installed.
				handleResponse(request, response, authCode, certReqInfoMapSC, protocolPrivateKey);
			} catch (EntrustPKIXCMPException e1) {
	        	if(!e1.causedBySecurityManagerError()){
	        		sendError( e1.getMessageChain() );
	        	}
	            clearSession();
	            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Recovery", e1);
			}
	}

    /**
     * This method sends a Confirmation message (in <code>PKIMessage</code> form) to the Security Manager. This is a 
     * session method which will not return any data. The method throws an exception if anything goes wrong.
     * The exception will contain information about what went wrong.
     * The method should only be called after a CMP key management transaction was initiated.
     */
    void confirm() throws EntrustPKIXCMPException {
        
        // This is valid only after a key management transaction has started; a General Message
        // alone is not enough.
        if (state != STATE_ESTABLISHED && state != STATE_IN_PROGRESS && state != STATE_POLLING) {
            throw new IllegalStateException("Before a Confirmation message can be sent, a CMP key management transaction must have been initiated");
        }
        
        // send a confirmation
        try {
			sendMessage( buildConfirmation() );
        } catch (EntrustPKIXCMPException sendExcep) {
			// sendError clears the session and returns the state to IDLE before this exception is
			// thrown.
			sendError( sendExcep.getMessageChain() );
			throw new EntrustPKIXCMPException("PKIX-CMP error during Confirmation", sendExcep);
        }
        
        // read the answer to the confirmation
        try {
			// The transport reads the server's answer to the confirmation, and it is not parsed
			// here. A read failure clears the session.
			transport.readNegPollRep();
        } catch (IOException e) {
        	 clearSession();
		     throw new EntrustPKIXCMPException("PKIX-CMP error during Confirmation", e);
        }
        
		// After a completed confirmation, the reference number and authorization code are wiped.
		if (refNum != null) {
        	refNum.wipe();
        	refNum = null;
        }
        if (authCode != null) {
        	authCode.wipe();
        	authCode = null;
        }

        transport.endSession();
        
        if(state != STATE_ESTABLISHED){
	        // Confirming while polling leaves an initialized user; any other confirmation returns
	        // the session to IDLE.
	        if (state == STATE_POLLING) {
	            state = STATE_INITIALIZED;
	        } else {
	            state = STATE_IDLE;
	        }
        }
    }
    
    /**
     * This method sends an Error message (in <code>PKIMessage</code> form) to the Security Manager.
	 * @param errorMsg the error message
     */
    void sendError(String errorMsg) {
	    // Throws IllegalStateException instead of sending when no transaction is under way, which
	    // is why callers move to IN_PROGRESS first.
	    if (state != STATE_ESTABLISHED && state != STATE_IN_PROGRESS && state != STATE_POLLING) {
	        throw new IllegalStateException("Before an Error message can be sent, a CMP key management transaction must have been initiated");
	    }
	
	     // A failure to send the error is ignored. The session is cleared and set to IDLE either
	     // way.
	     try {
			sendMessage( buildErrorMessage(errorMsg) );
        } catch (EntrustPKIXCMPException da) {
            // just do the clean-up
        } finally {
        	clearSession();
	        if(state != STATE_ESTABLISHED){
	            state = STATE_IDLE;
	        }
        }
    }

    /******************** 
     * CMP MESSAGE BUILDERS
     ********************/


    /**
     * Method used in <code>runGeneralMessage</code> and <code>startInitializedGeneralMessage</code>
     * to build a General Message request.
     * If a reference number is given, the message is protected with a password-based MAC
     * over the authorization code; otherwise, if a signing key is given, it is signed.
     * @return the PKIMessage
     */
    PKIMessage buildGeneralMessage(SecureStringBuffer refNum, SecureStringBuffer authCode, PrivateKey signingKey, X509Certificate verificationCertificate, Name userDN, Name caDN, EntrustEventIdentifier eventIdentifier, boolean silentFail) throws EntrustPKIXCMPException {

        try { 
            // Each General Message gets a fresh sender nonce. Clearing the recipient nonce keeps
            // buildHeader from echoing a nonce from an earlier exchange.
            senderNonce = generateNonce();
            recipientNonce = null;
            
			byte seedBits[] = new byte[SEED_LENGTH];
			random.nextBytes(seedBits);
            // Four random bytes are read as a signed BigInteger, made non-negative and written as
            // decimal ASCII digits. For example, bytes 80 00 00 00 give -2147483648, so the ID is
            // "2147483648". The ID is 1 to 10 digits long, and checkResponseHeader compares later
            // responses against it.
            transactionId = Util.toASCIIBytes( new BigInteger(seedBits).abs().toString() );
            

        	// buildHeader reads senderNonce, recipientNonce and transactionId, so they must be set
        	// before this call.
        	PKIHeader header = buildHeader(refNum, signingKey, verificationCertificate, userDN, caDN);
        	if (eventIdentifier != null)
            header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));
        	// Event identifier and silent-fail entries go into the header's general info, while
        	// the body lists what is being requested.
        	if (silentFail) header.addGeneralInfo(new InfoTypeAndValue(SILENT_FAIL_OID));
            // Each entry is an OID without a value. processGeneralResponse reads values returned
            // under the same OIDs and skips entries returned without one.
            List generalInfo = new LinkedList();
            generalInfo.add( new InfoTypeAndValue(EntrustClientInfo.oid) );
            generalInfo.add( new InfoTypeAndValue(CAProtEncCert.oid) );
            generalInfo.add( new InfoTypeAndValue(EntrustCAProtEncCerts.oid) );
            generalInfo.add( new InfoTypeAndValue(EntrustCapabilities.oid) );
            generalInfo.add( new InfoTypeAndValue(EntrustCapabilityList.oid) );
            generalInfo.add( new InfoTypeAndValue(EntrustStrongestRecovery.oid) );
            generalInfo.add( new InfoTypeAndValue(EntrustEventInfo.oid) );
            generalInfo.add( new InfoTypeAndValue(EntrustCertPolicy.oid) );
            generalInfo.add( new InfoTypeAndValue(EntrustEventIdentifier.oid) );
            generalInfo.add( new InfoTypeAndValue(EntrustRoleId.oid) );
            generalInfo.add( new InfoTypeAndValue(EntrustCertType.oid) );
            // Body type 21 carries the InfoTypeAndValue array, and processGeneralResponse casts
            // the response body the same way.
            PKIBody body = new PKIBody(PKIBody.genm, 
                    ((generalInfo.toArray(new InfoTypeAndValue[generalInfo.size()]))));

            PKIMessage message = new PKIMessage(header, body);
            if (traceLog.isFinestTraceEnabled())
            	traceLog.trace("Der encoded PKIMessage: " + Util.toString(DerCoder.encode(message.toASN1Object())));   

        	// A reference number takes precedence over a signing key. With neither, the message is
        	// sent with no protection.
        	if(refNum != null){ // i.e. non-initialized client
        		// The MAC covers the encoding made before any protection is set. computePbmMac
        		// wipes the password array it receives, so the bytes are taken from authCode for
        		// each call.
        		message.setProtection(computePbmMac(DerCoder.encode(message.toASN1Object()), authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
        	} else if(signingKey != null){
            	protectMessage(message, signingKey);
        	}
        	return message;
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to generate the general message request", e);
        }
    }
    
    abstract PKIMessage buildInitializationRequest(SecureStringBuffer refNum, SecureStringBuffer authCode, Map certReqInfoMapSC, PublicKey protocolPublicKey)throws EntrustPKIXCMPException;
    abstract PKIMessage buildKeyRecoveryRequest(SecureStringBuffer refNum, SecureStringBuffer authCode, Map certReqInfoMapSC, PublicKey protocolPublicKey)throws EntrustPKIXCMPException;

    /**
     * Builds the PKIMessage Confirmation that will be sent to the Security Manager
     * by the <code>confirm</code> method.
     * @return the PKIMessage
     */
    abstract PKIMessage buildConfirmation() throws EntrustPKIXCMPException;

    /**
     * Method used in <code>sendError</code>
     * Builds the PKIMessage Error message that will be sent to the Security Manager.
     * @return the PKIMessage
     */
    abstract PKIMessage buildErrorMessage(String errorMsg) throws EntrustPKIXCMPException;
     
    /**
     * Method used in <code>buildGeneralMessage</code>
     * Method used to build a PKIHeader, with a password-based MAC protectionAlg if a reference number is given
     * or a signature protectionAlg if a verification certificate is given.
     * @param senderDN 
     * @param recipientDN 
     * @param refNum 
     * @param verificationCertificate 
     * @return the PKIHeader
     */
    PKIHeader buildHeader(SecureStringBuffer refNum, PrivateKey signingKey, X509Certificate verificationCertificate, Name senderDN, Name recipientDN) throws EntrustPKIXCMPException {
        try {
        	GeneralName sender;
        	GeneralName recipient;

	        // Both DNs must be present to be used. If either is null, sender and recipient both
	        // become an empty directoryName.
	        if (senderDN != null && recipientDN != null) {
	        	sender = new GeneralName(GeneralName.directoryName, senderDN);
	        	recipient = new GeneralName(GeneralName.directoryName, recipientDN);
		    // otherwise use an empty name
        	} else {
        		sender = recipient = new GeneralName(GeneralName.directoryName, new Name());
        	}
            PKIHeader header = new PKIHeader(sender, recipient);
			header.setPvno( pkixVersion );
            // add PASSWORD BASED MAC protectionAlg
            if(refNum != null){
	            // The salt is kept in the session as well as in the header, because
	            // verifyProtection reuses it when a response's PBM parameters carry an empty salt.
	            // Every header built with a reference number replaces it.
	            protectionSalt = new byte [PROTECTION_SALT_LENGTH];
	            header.setProtectionAlg(createPbmProtection(protectionSalt));
	            // For MAC protection the sender KID is the reference number as US-ASCII bytes. For
	            // signatures it is the verification certificate's key identifier, and with neither
	            // it is empty.
	            header.setSenderKID(refNum.toUSASCIIByteArray());
			} else if (verificationCertificate != null){
				// The protection algorithm is chosen here for the signing key, but the signing
				// itself happens later in protectMessage.
				EntrustSigConfig.SingleAlgSigConfig singleAlgConfig = selectSigConfig(signingKey);
	            header.setProtectionAlg(singleAlgConfig.getSigAlgorithmId());
	            // use the verification certificate's SubjectKeyIdentifier as sender KID
				header.setSenderKID( getSubjectKeyId(verificationCertificate) );
			}
			else header.setSenderKID( new byte[]{} );
			
			// creation time for PKIMessage
            header.setMessageTime(new Date());
            // a transaction ID for correlating requests, responses, and polls 
            header.setTransactionID( transactionId );
            header.setSenderNonce( senderNonce );
            // recipient nonce only once received
            if (recipientNonce != null){
            	header.setRecipNonce( recipientNonce );
            }
            header.setFreeText(FREE_TEXT);
            // client info
            header.addGeneralInfo(ALGORITHM_CAPABILITY_INFO);
            // The algorithm capability list is always sent; the application identifier is sent
            // only outside minimal mode.
            if (mode != MODE_MINIMAL)
            	header.addGeneralInfo(APPLICATION_ID_INFO);
            return header;
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to create the PKIHeader", e);
        }
    }

    /*
     * Fills the given salt array with random bytes and creates a password-based MAC
     * algorithm identifier using that salt.
     * @param salt the array to receive the random salt
     * @return a PASSWORD BASED MAC <code>alg</code> to save in PKIHeader
     */
    AlgorithmID createPbmProtection(byte[] salt) {
        // Fills the caller's array in place. buildHeader passes its protectionSalt array here, so
        // the stored salt matches the one sent.
        random.nextBytes(salt);  
        // The parameters are SHA-1 as the one-way function, 1000 iterations, and a 3-DES MAC
        // carrying MacParameterSpec parameters.
        PasswordBasedMacParameterSpec passwordBasedMacParameterSpec = 
            new PasswordBasedMacParameterSpec(salt, PBM_DIGEST_ALG, PBM_ITERATION_COUNT, PBM_MAC_ALG);
        AlgorithmID alg = new AlgorithmID(PASSWORD_BASED_MAC_OID);
        alg.setParameters(passwordBasedMacParameterSpec.toASN1Object());
        return alg;
    }

    /**
     * Returns true if the header's protection algorithm is PASSWORD BASED MAC
     */
    static boolean isPasswordBasedMac(PKIHeader header) throws EntrustPKIXCMPException {
        AlgorithmID alg = header.getProtectionAlg();
        // A header without a protection algorithm throws here instead of being treated as
        // unprotected.
        if (alg == null) {
            throw new EntrustPKIXCMPException("PKIHeader does not contain a protection algorithm");
        }
        if (!alg.getAlgorithm().equals(PASSWORD_BASED_MAC_OID))
            return false;
        return true;
    }
    
    /**
     * Computes the Proof of Possession
     * @param sigKey the public key for which possession is being proved
     * @param privateKey the private key to sign with
     * @return the POPO
     */
	ProofOfPossession createProofOfPossession(PublicKey sigKey, PrivateKey privateKey, SecureStringBuffer authCode, Principal subject) throws EntrustPKIXCMPException {
		try {
			POPOSigningKey popoSigningKey = buildPopSigningKey( sigKey, privateKey, authCode, subject, null);
			// Choice 1 carries the POPOSigningKey.
			return new ProofOfPossession(1, popoSigningKey);
		} catch (EntrustPKIXCMPException e) {
			throw new EntrustPKIXCMPException("Unable to create proof of possession for the signing key", e);
		}
	}
	
	/**
	 * 
	 * @param sigKey
	 * @param privateKey
	 * @param authCode
	 * @param subject
	 * @return the completed POPOSigningKey struct
	 * @throws EntrustPKIXCMPException
	 */
	POPOSigningKey createPopSigningKey(PublicKey sigKey, PrivateKey privateKey, SecureStringBuffer authCode, Principal subject) throws EntrustPKIXCMPException {
		return buildPopSigningKey(sigKey, privateKey, authCode, subject, null);
	}

	/**
	 * Method used to create and sign a POPOSigningKey.
	 * If the CertReq is null or its template lacks a subject or public key, a POPOSigningKeyInput is built and signed.
	 * Otherwise the signature is computed over the encoded CertReq.
	 * @param sigKey a signing public key
	 * @param privateKey the relevant private key to sign with
	 * @param authCode used to build the POPOSigningKeyInput if set
	 * @param subject used to build the POPOSigningKeyInput if no authCode is set
	 * @param certReq a certificate request, may be null
	 * @return the POPOSigningKey struct
	 */
	POPOSigningKey buildPopSigningKey(PublicKey sigKey, PrivateKey privateKey, SecureStringBuffer authCode, Principal subject, CertRequest certReq) throws EntrustPKIXCMPException {
		try {
			// A CertRequest whose template has both a subject and a public key is signed directly.
			// Otherwise a POPOSigningKeyInput is built, signed and attached.
			boolean isCertReqValid = false;
			if(certReq != null){
				CertTemplate certTemplate = certReq.getCertTemplate();
				if(certTemplate.getSubject() != null && certTemplate.getPublicKey() != null){
					isCertReqValid = true;
				}
			}
			// The algorithm is chosen for the private key, so selectSigConfig must support that
			// key type.
			AlgorithmID alg = selectSigConfig(privateKey).getSigAlgorithmId();
			// if cert req is invalid must build the popo signing key fields
			if(!isCertReqValid){
				POPOSigningKeyInput popoSigningKeyInput = buildPopSigningKeyInput(sigKey, authCode, subject);
				// generate the signature over encoded popo signing key input
				byte [] popoEncBytes = DerCoder.encode(popoSigningKeyInput.toASN1Object());
				byte[] sigBytes = signData(popoEncBytes, privateKey, alg, ProofType.PROOF_OF_POSSESSION);
				POPOSigningKey popoSigningKey = new POPOSigningKey(alg, sigBytes);
				popoSigningKey.setPOPOSKInput(popoSigningKeyInput);
				return popoSigningKey;
			} else {
					byte[] sigBytes = signData(DerCoder.encode(certReq.toASN1Object()) , privateKey, alg, ProofType.PROOF_OF_POSSESSION);
					return new POPOSigningKey(alg, sigBytes);
			}
		} catch (EntrustPKIXCMPException e) {
			throw new EntrustPKIXCMPException("Unable to create proof of possesion signing key structure", e);
		}
	}
	
	/**
	 * Method used to build a POPOSigningKeyInput.
	 * @param sigKey a signing public key
	 * @param authCode if set, used to build the PKMACValue of the input
	 * @param subject the subject DN, used if no authCode is set
	 */
	POPOSigningKeyInput buildPopSigningKeyInput(PublicKey sigKey, SecureStringBuffer authCode, Principal subject) throws EntrustPKIXCMPException {
		// With an authorization code the input is authenticated by a PBM MAC. Without one it names
		// the subject as a directoryName.
		if(authCode != null){
	        // The POP MAC uses its own random salt, which is not stored, so protectionSalt is left
	        // unchanged.
	        AlgorithmID protectionAlg = createPbmProtection(new byte[PROTECTION_SALT_LENGTH]);
			// The MAC is taken over the encoded public key and keyed from the authorization code.
			byte[] macBytes = computePbmMac(sigKey.getEncoded(), authCode.toUSASCIIByteArray(), protectionAlg);
	        PKMACValue pkMACValue = new PKMACValue(protectionAlg, macBytes);		
	        return new POPOSigningKeyInput(pkMACValue, sigKey);
		} else {
	        GeneralName subjectName = new GeneralName(GeneralName.directoryName, subject);
	        return new POPOSigningKeyInput(subjectName, sigKey);
	    }
	}
		
	
    /*
     * Method used in <code>runGeneralMessage</code> and <code>startInitializedGeneralMessage</code>
     * Validates a generalMessage response and extracts the returned information.
     */
    void processGeneralResponse(PKIMessage request, PKIMessage response, SecureStringBuffer authCode, ValidationInfo validationInfo) throws EntrustPKIXCMPException {
        // checkResponseType throws on error bodies and runs the protection and header checks
        // before any field is read.
        checkResponseType(request, response, authCode, validationInfo);

        // This cast is valid only for a General Message response body.
        InfoTypeAndValue [] types = (InfoTypeAndValue[])response.getBody().getValue();
        // gets the user's DN and saves it only when using authCode.
        if (authCode != null) {
    	    // With an authorization code, the user's DN is taken from the response's recipient
    	    // when that is a directoryName (type 4).
    	    PKIHeader respHeader = response.getHeader();
    	    if (respHeader != null) {
				GeneralName recipient = respHeader.getRecipient();
				if (recipient != null && recipient.getType() == GeneralName.directoryName) { 
				    userDN = (iaik.asn1.structures.Name)recipient.getName();
				}
    	    }
    	}
        
        try {
            int size = types.length;
            for (int i = 0; i < size; i++) {
                // get the field
                ObjectID id = types[i].getType();
                ASN1Object field = types[i].getValue();

				// Entries returned without a value are skipped, which leaves their field null for
				// the checks below.
				if(field == null)
					continue;

				// code common to all modes
				if (id.equals(EntrustClientInfo.oid))
				    clientSettings = new ClientSettings(new EntrustClientInfo(field));
		        else if (id.equals(CAProtEncCert.oid))
		            caProtEncCert = new CAProtEncCert(field).getCAProtEncCert();
		        else if (id.equals(EntrustCAProtEncCerts.oid))
		            caProtEncCerts = new EntrustCAProtEncCerts(field);
		        else if (id.equals(EntrustCapabilities.oid))
		            capabilities = new EntrustCapabilities(field);
		        else if (id.equals(EntrustCapabilityList.oid))
		            capabilityList = new EntrustCapabilityList(field);
		        else if (id.equals(EntrustStrongestRecovery.oid))
		            strongestRecovery = new EntrustStrongestRecovery(field);
		        else if (id.equals(EntrustEventInfo.oid))
		            eventInfo = new EntrustEventInfo(field);
		        
		        // not in minimal mode
		        if(this.mode == MODE_MINIMAL)
					continue;

		        // These fields are read in every mode except minimal.
		        if (id.equals(EntrustCertPolicy.oid))
		            certTypeSettings = new EntrustCertTypeSettings(new EntrustCertPolicy(field).getCertPolicy());
		        else if (id.equals(EntrustCertType.oid))
		            certType = new EntrustCertType(field);
		        else if (id.equals(EntrustRoleId.oid))
		            roleId = new EntrustRoleId(field);
		        else if (id.equals(EntrustEventIdentifier.oid))
		            eventIdentifier = new EntrustEventIdentifier(field);
	        }
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Unable to extract the information from the general message response", e);
        }
        
        
        try {
            // Client settings and the CA protocol encryption certificate are required in every
            // mode.
            if (clientSettings == null) throw new Exception("Entrust Client Information");
            if (caProtEncCert == null) throw new Exception("CA Protocol Encryption Certificate");
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("'" + e.getMessage() + "' was requested by not returned by the Security Manager");
        }
        if(this.mode == MODE_MINIMAL)
			return;
        // In default mode, a response with none of the five V2 fields is accepted as it is. If any
        // one of them is present, all five must be.
        if (mode == MODE_DEFAULT &&
			certTypeSettings == null &&
			certType == null &&
			roleId == null &&
			eventIdentifier == null &&
			eventInfo == null)
					return;
        
        // In session-only mode all five fields are always required.
        try {			
            if (certTypeSettings == null) throw new Exception("Entrust Certificate Policy");
            if (certType == null) throw new Exception("Entrust Certificate Type Identifier");
            if (roleId == null) throw new Exception("Entrust Role Identifier");
            if (eventIdentifier == null) throw new Exception("Entrust Event Identifier");
            if (eventInfo == null) throw new Exception("Entrust Event Information");
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Entrust Authority Security Manager (EASM) does not support V2-key-pair PKIX-CMP; an EASM that supports V2-key-pair PKIX-CMP is required (EASM 7.0 or later): '" + e.getMessage() + "' was requested by not returned");
        }
    }

    /*
     * This method is used to validate a certificate response protected with the authorization code
     * and install the returned certificates.
     * @param req the request just sent to the CA
     * @param response the response just received from the CA
     */
    void processCertRepWithKey(PKIMessage req, PKIMessage response, SecureStringBuffer authCode, Map certReqInfoMapSC, PrivateKey protocolPrivateKey) throws EntrustPKIXCMPException {
        // validate response 
         checkResponseType(req, response, authCode, null);
        // cast to the CertReqMessages
        CertReqMsg [] reqs = (CertReqMsg[])req.getBody().getValue();
        // extract the PKIBody certificates
        CertRepMessage certRepMessage = (CertRepMessage) response.getBody().getValue();
        // The casts assume a certificate request body in the request and a certificate response
        // body in the response.
        installCertificates(reqs, certRepMessage, certReqInfoMapSC, protocolPrivateKey);
    }
    
    // protocol specific
    abstract void handleResponse(PKIMessage req, PKIMessage response, SecureStringBuffer authCode, Map certReqInfoMapSC, PrivateKey protocolPrivateKey) throws EntrustPKIXCMPException;
   
    /*
     * This method is used to validate a signature protected certificate response
     * and install the returned certificates.
     * @param req the request just sent to the CA
     * @param response the response just received from the CA
     */
    void processCertRepWithInfo(PKIMessage req, PKIMessage response, ValidationInfo validationInfo, Map certReqInfoMapSC, PrivateKey protocolPrivateKey) throws EntrustPKIXCMPException {
    	  // validate response 
        checkResponseType(req, response, null, validationInfo);
        // cast to the CertReqMessages
        CertReqMsg [] reqs = (CertReqMsg[])req.getBody().getValue();
        // extract the PKIBody certificates
        CertRepMessage certRepMessage = (CertRepMessage) response.getBody().getValue();
        installCertificates(reqs, certRepMessage, certReqInfoMapSC, protocolPrivateKey);
    }

    /**
     * Throws an exception containing the error message from the given error content.
     * @param errorContent
     * @throws EntrustPKIXCMPException
     */
	private void throwErrorContent(ErrorMsgContent errorContent) throws EntrustPKIXCMPException {
    	throw new EntrustPKIXCMPException("The CA returned the following error message: " + errorContent.toMessageString(), errorContent);
    }

	abstract void installCertificates(CertReqMsg[] reqs, CertRepMessage certRepMessage, Map certReqInfoMapSC, PrivateKey protocolPrivateKey) throws EntrustPKIXCMPException;
    
    /**
     * Selects the first self-issued root CA certificate of the given certificates as the immediate
     * CA certificate (or as the second CA certificate if the immediate one is already set).
     * Throws an exception if no immediate CA certificate is known afterwards.
     */
    void selectImmediateCa(X509Certificate[] certsReturned) throws EntrustPKIXCMPException {
		// A null array counts as empty.
		int numCerts = 0;
		if(certsReturned != null)
			numCerts = certsReturned.length;		
		for (int i = 0; i< numCerts; i++) {
			X509Certificate cert = certsReturned[i];
			// Only the first CA certificate that is also a root is taken. It fills the immediate
			// slot if that is empty, otherwise the second slot.
			if (isCaCertificate(cert) && isRootCertificate(cert)) {
				if(this.immediateCaCertificate == null)
			    	this.immediateCaCertificate = cert;
			    else
			    	this.secondCaCertificate  = cert;
			    break;
			}
		}
	    // Throws only if no immediate CA is known after the search, so a value set earlier
	    // satisfies the check.
	    if (this.immediateCaCertificate == null)
	       throw new EntrustPKIXCMPException("The CA certificate of the user's immediate CA was not found in the response");
    }
  

    /**
     * Sorts the extra certificates of a response: the protection certificate (matching the sender KID),
     * the immediate CA certificate (whose subject is the sender) and the other CA certificates.
     */
     private void classifyCertificates(X509Certificate[] certs, byte[] senderKID, Name sender) throws EntrustPKIXCMPException {
    	 
    	 // All four results are reset on each call, so they describe only the current response.
    	 protectionCertificate = null;
		immediateCaCertificate = null;
		secondCaCertificate = null;
		otherCertificates = new LinkedList();
 		
    	if(certs == null)
			return;
    	
		for (int i = 0; i < certs.length; i++) {
			X509Certificate cert = certs[i];
			// At most one certificate becomes the protection certificate, because
			// isSenderCertificate refuses once one is set. That certificate is kept out of the CA
			// lists.
			if(isSenderCertificate(cert, senderKID)){
				protectionCertificate = cert;
			} else if(isCaCertificate(cert)){
				// A CA whose subject equals the sender name is the immediate CA, and a later match
				// overwrites an earlier one. Certificates that are not CAs are dropped.
				if(sender.equals(cert.getSubjectDN_2())){
					immediateCaCertificate = cert;
				} else{
					otherCertificates.add(cert);
				}
			}
		}
    }


	/**
	 * Returns true if the certificate is self-issued and has a SubjectKeyIdentifier, and either has no
	 * AuthorityKeyIdentifier key identifier or one equal to the subject key identifier.
	 *	
	 * @param caCert
	 * @return true if a root certificate
	 */
    private boolean isRootCertificate(X509Certificate caCert) throws EntrustPKIXCMPException {

    	if(caCert == null)
    		return false;
    	
		// Self-issued means the issuer DN equals the subject DN; the signature is not checked
		// here.
		if ( !caCert.getIssuerDN_2().equals( caCert.getSubjectDN_2() ) ) {
			return false;
		}
		
		SubjectKeyIdentifier subjectKID;
		
		try {
			subjectKID = (SubjectKeyIdentifier)caCert.getExtension(SubjectKeyIdentifier.oid);
		} catch (Exception e) {
			throw new EntrustPKIXCMPException("Unable to extract the extensions from certificate '" + caCert.getSerialNumber() + "'", e);
		}
		// A certificate without a subject key identifier is never treated as a root.
		if( subjectKID == null )
			return false;
	
		AuthorityKeyIdentifier authorityKeyId;
			
		try {
			authorityKeyId = (AuthorityKeyIdentifier)caCert.getExtension(AuthorityKeyIdentifier.oid);
		} catch (Exception e) {
			throw new EntrustPKIXCMPException("Unable to extract the extensions from certificate '" + caCert.getSerialNumber() + "'", e);
		}
		
		// authorityKeyId is null/absent is a self-signed root.
		if(authorityKeyId == null)
			return true;
			
		// An AuthorityKeyIdentifier without a key identifier still counts as self-signed. One with
		// a key identifier must equal the subject key identifier.
		byte keyIdentifierOrThrow[] = authorityKeyId.getKeyIdentifier();
		// keyIdentifier is null and is a self-signed root.
		if( keyIdentifierOrThrow == null )
			return true;
		// keyIdentifier is non-null, we can say it is self signed if it is equal
		if( Arrays.equals(keyIdentifierOrThrow, subjectKID.get()) )
    			return true;
				
    	return false;
    }       
    
    /**
     * Returns true if the certificate is a CA Certificate. Uses the validation policy's ForceV1CertAsCA
     * when available, otherwise the value read by <code>CertVerifier.readForceV1CertsAsCAUsage()</code>.
     * @param cert a certificate to test
     * @return true if cert is a CA certificate
     */
    private boolean isCaCertificate(X509Certificate cert) {
    	boolean forceV1CertAsCa = CertVerifier.readForceV1CertsAsCAUsage();
    	// When validationInfo is known, its setting overrides the global one.
    	if (validationInfo != null)
    		forceV1CertAsCa = validationInfo.getForceV1CertAsCA();
    	return X509Certificate.isCertIssuingCaCert(cert, forceV1CertAsCa);
    }
    
    /**
     * Returns true if the certificate looks like the signer of the message: no protection
     * certificate is known yet, it is a CA certificate with the required key usage and its
     * subject key identifier equals the sender KID.
     * @param cert a cert to test
     * @param senderKID the KID used for comparison
     * @return true if the cert looks like a valid signer
     */
    private boolean isSenderCertificate(X509Certificate cert, byte[] senderKID) throws EntrustPKIXCMPException {
		if(senderKID == null)
			return false;
		// avoid overwriting a protection certificate already found
		if (protectionCertificate != null) 
			return false;
 
		// check BasicConstraints CA=true and the KeyUsage
		try {
			// The signer must be a CA with key usage flag 1 set. A certificate whose extensions
			// cannot be read is simply not the signer.
			BasicConstraints bc = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
			if( bc == null || bc.ca() == false )
				return false;
			KeyUsage keyUsage = (KeyUsage)cert.getExtension(KeyUsage.oid);
			if( keyUsage == null || keyUsage.isSet(KeyUsage.digitalSignature) == false )
				return false;
		}
		catch( X509ExtensionException bce ) {
			return false;
		}
		
		SubjectKeyIdentifier subjectKID;
				
		try{
			subjectKID = (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);
		} catch (Exception e) {
			throw new EntrustPKIXCMPException("Unable to extract the extensions from certificate '" + cert.getSerialNumber() + "'", e);
		}
		if( subjectKID == null )
			return false;

		// The match is by subject key identifier against the header's sender KID, not by name.
		if(Arrays.equals(senderKID, subjectKID.get()) )
			return true;
				
    	return false;
    }       
    
    /****************************
     * CMP VERIFICATION SUPPORT (use validationInfo for the cert verifier)
     ****************************/

    /**
	 * Throws the error content of an error response. If an authorization code or
	 * <code>validationInfo</code> is given, verifies the protection and the header
	 * of the response. Finally checks the response type.
	 */
    void checkResponseType(PKIMessage request, PKIMessage response, SecureStringBuffer authCode, ValidationInfo validationInfo) throws EntrustPKIXCMPException {
    	
      // An error body is raised before any protection or header check runs.
      int resType = response.getBody().getType();
    	if (resType == 23) {
    		throwErrorContent( (ErrorMsgContent) response.getBody().getValue() );
    	}

        // Verification needs either an authorization code or validation info. With neither, the
        // response is used without protection or header checks.
        if (authCode != null || validationInfo != null) {
            verifyProtection(response, authCode, validationInfo);
            checkResponseHeader(response.getHeader(), request.getHeader());
        }
        int reqType = request.getBody().getType();  
    	if (resType != reqType+1 && 
			(request.getBody().getType() != PKIBody.certconf ||
				resType != PKIBody.conf)) {
    			throw new EntrustPKIXCMPException("Invalid response received for '" + PKIBody.typeName[reqType] + "' message: expecting = '" + PKIBody.typeName[reqType+1] + "', found = '" + PKIBody.typeName[resType] + "'");
     }
    }

    /*
     * Validates the header of the PKIMessage response for version, timestamp, transaction ID and nonces
     */
    private void checkResponseHeader(PKIHeader response, PKIHeader lastRequest) throws EntrustPKIXCMPException {
        try {
		  int responseVersion = response.getPvno();
		  // The response must use this session's pvno: 1 unless setPkixVersion(2) was called.
		  if (responseVersion != getPkixVersion()) {
				throw new EntrustPKIXCMPException("Invalid PKIX message version: found = " + responseVersion + ", expected = " + getPkixVersion());
		  }
            Date responseTime = response.getMessageTime();
            // but time is optional 
            if (responseTime != null) {
                long currentSec = (System.currentTimeMillis());
                // The allowed skew is 7,500,000 ms, which is 125 minutes either way. Responses
                // without a message time skip this check.
                if (Math.abs(responseTime.getTime() - currentSec) > MAX_TIME_SKEW_MILLIS) {
                    throw new EntrustPKIXCMPException("There is more than a " + MAX_TIME_SKEW_MILLIS + " millisecond time difference between the client and the server");
                }
            }
            // A missing transaction ID is accepted. A present one must match byte for byte.
            byte[] responseTransactionId = response.getTransactionID();
            if (responseTransactionId != null && !Arrays.equals(responseTransactionId, transactionId)) {
                throw new EntrustPKIXCMPException("The transaction ID received does not match the transaction ID sent.");
            }
            // save the nonce if received
        	byte [] responseControlSenderNonce = response.getSenderNonce();
	        if (responseControlSenderNonce != null) {
                // The server's sender nonce is kept so that the next header echoes it as the
                // recipient nonce.
                recipientNonce = responseControlSenderNonce;
	        }
        	// validate the nonce if received
        	byte [] responseControlRecipNonce = response.getRecipNonce();
	        // A missing recipient nonce is accepted. A present one must equal the sender nonce of
	        // the request just sent.
	        if ((responseControlRecipNonce != null) && (!Arrays.equals(responseControlRecipNonce, lastRequest.getSenderNonce()))) {
                throw new EntrustPKIXCMPException("The recipient nonce received does not match the sender nonce sent.");
	        }
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Problem with received PKIHeader", e);
        }
    }       

    /**
     * Verifies the protection of a response, either a password-based MAC over the authorization code
     * or a signature; for a signature the signing certificate is validated as well.
     * @param response the PKIMessage returned from the Security Manager
     * @param authCode the authorization code used for password-based MAC protection
     * @param validationInfo used to validate the signing certificate
     * @throws EntrustPKIXCMPException
     */
    private void verifyProtection(PKIMessage response, SecureStringBuffer authCode, ValidationInfo validationInfo) throws EntrustPKIXCMPException {   
		PKIHeader header = response.getHeader();
        Name userDnNOC = null;     	
        try {
        // With no protection certificate kept from an earlier response, the extra certificates are
        // searched for one whose key identifier equals the sender KID.
        if(protectionCertificate == null){
        	X509Certificate [] extraCerts = response.getExtraCerts();           
 
        	for(int i = 0; i < extraCerts.length; i++){
       	 		if(isSenderCertificate(extraCerts[i], header.getSenderKID())){
       	 			Name extraCN = extraCerts[i].getSubjectDN_2();
       	 			Name sender = (Name)header.getSender().getName(); 
       	 			// If the matching certificate's subject differs from the header sender, the
       	 			// user's DN is moving. Its subject then replaces the sender name used to pick
       	 			// the immediate CA.
       	 			if (!extraCN.equals(sender)) {
       	 				traceLog.trace("User appears to be moving from "+sender.getRFC2253String()+" to "+extraCN.getRFC2253String());
       	 				userDnNOC = extraCerts[i].getSubjectDN_2();
       	 			}
       	 		}
       	 	}
        } else if (!protectionCertificate.getSubjectDN_2().equals((Name)header.getSender().getName())) {
        	userDnNOC = protectionCertificate.getSubjectDN_2();
        }
        
        if (userDnNOC == null)
        	userDnNOC = (Name)header.getSender().getName(); 	
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("The sender of the message must be a 'directoryName'");
        }

	// classifyCertificates resets protectionCertificate and finds it again in the same extra
	// certificates, this time together with the CA certificates.
	classifyCertificates( response.getExtraCerts(), header.getSenderKID(), userDnNOC);

        // extract header fields
        try {
            AlgorithmID protectAlg = header.getProtectionAlg();
            // The header's protection algorithm decides which check runs. Passing an authorization
            // code does not force a MAC check.
            boolean pbmAC = isPasswordBasedMac(header);
            byte[] protection = response.getProtection();
            // A missing protection value fails, even when the header names a protection algorithm.
            if (protection == null) {
                throw new EntrustPKIXCMPException("Response was not protected");
            }
            // The protection is checked over the encoding of a message built from the header and
            // body only, the same form protectMessage and buildGeneralMessage encode before
            // protecting.
            byte[] der = DerCoder.encode( (new PKIMessage(response.getHeader(), response.getBody())).toASN1Object() );
			if (pbmAC) {  
                if (authCode == null) {
                    throw new EntrustPKIXCMPException("Cannot verify MAC protection because authorization code is null");
                }
                PasswordBasedMacParameterSpec pbParms = null;
                try {
                	pbParms = new PasswordBasedMacParameterSpec( protectAlg.getParameters() );
                } catch (CodingException ce) {
                	 throw new EntrustPKIXCMPException("Protection algorithm identifier contains an invalid PBMParameter", ce);
                }
                // if the response carries no salt, use the salt sent in the request
                if(pbParms.getSalt().length == 0){
                	// A response whose PBM parameters hold an empty salt is checked with the salt
                	// from this session's last MAC-protected header. The response's one-way
                	// function, iteration count and MAC algorithm are still used.
                	pbParms = new PasswordBasedMacParameterSpec(protectionSalt, pbParms.getOwf(), pbParms.getIterationCount(), pbParms.getMac());
                	protectAlg = new AlgorithmID(PASSWORD_BASED_MAC_OID);
                	protectAlg.setParameters( pbParms.toASN1Object() );
                }
                
                byte[] newProtection = null;
				try {					
					newProtection = computePbmMac(der, authCode.toUSASCIIByteArray(), protectAlg);
				} catch(EntrustPKIXCMPException e) {
					throw new EntrustPKIXCMPException("Error occured while recalculatiing the MAC on the response", e);
				}
                // The recomputed MAC must equal the received protection exactly.
                if (!CryptoUtils.isEqual(newProtection, protection)) {
                    throw new EntrustPKIXCMPException("Response has been tampered");
                }
            } 
			if (! pbmAC) {
	            if (validationInfo == null) {
	                throw new EntrustPKIXCMPException("Cannot verify signature protection because CertVerifier is null");
		    	}
				// Without a matching extra certificate, the signer is taken to be the immediate CA
				// from this response, or failing that the root of trust.
				if(protectionCertificate == null){
					if(immediateCaCertificate != null)
				    	protectionCertificate = immediateCaCertificate;
					else // otherwise use the root of trust
						protectionCertificate = validationInfo.getRootOfTrust();
				}
				
                // The signature is checked first and the signer's certificate is validated
                // afterwards; both must pass.
                verifySignature( der, protectAlg, protection, protectionCertificate.getPublicKey(), ProofType.MESSAGE_PROTECTION );

	            try {
	                validationInfo.getCertificateStore().validate(protectionCertificate);
	            } catch (CertificationException e) {
					throw new EntrustPKIXCMPException("Could not validate the a CMP verification certificate '" + protectionCertificate.getSerialNumber() + "' that signed the message", e);
	            }
            }
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("The protection on the response could not be verified", e);
        }
    }       
    
    /**
     * Throws an exception if the status is not 0 (granted) or 1 (granted with modifications).
     * @param statusInfo
     * @throws EntrustPKIXCMPException unless the certificate was granted.
     */
     void checkStatus(PKIStatusInfo statusInfo) throws EntrustPKIXCMPException {
    	 // Statuses 0 and 1 pass; every other value throws.
    	 int status = statusInfo.getStatus(); 
    	 if (status != 0 && status != 1) {
    	 	throw new EntrustPKIXCMPException("The certificate request was not granted, the following status information was returned: " + statusInfo.toMessageString());
    	 }
     }

     /*****************************************************
	 * CMP MESSAGE TRANSPORT, CRYPTO AND SOME CA POLICY OPERATIONS 
	 *****************************************************/

	/**
	 * This method takes an PKIMessage and sends it to the Security Manager.
	 * @param msg the PKIMessage to be sent
	 */ 
     void sendMessage(PKIMessage msg) throws EntrustPKIXCMPException {
         int type = msg.getBody().getType();
         byte[] der = DerCoder.encode( msg.toASN1Object() );
         // When basic tracing is on, the message is logged before it is sent, so the log file
         // exists even if the write fails.
         logMessage(der, type);
         if (traceLog.isFineTraceEnabled()) {
         	traceLog.trace("Sending '" + PKIBody.typeName[type] + "' PKIX-CMP message");
         }
     	 writeFrame(der, type);
     }
     	
	/**
     * Receives a PKIMessage response from the Security Manager.
     */
     PKIMessage receiveMessage() throws EntrustPKIXCMPException { 
         byte[] frame = null;

    	 // Read the message
    	 try {
			// Any transport failure, including a runtime exception, is reported as a receive
			// failure.
			frame = transport.readPKIXCMPResponse(true);  
		} catch(Exception e) {
			throw new EntrustPKIXCMPException("Failed receiving PKIX-CMP message", e);
		}
         // Extract the message
         PKIMessage response;
         try {
             response = new PKIMessage(DerCoder.decode( frame ));
         } catch (CodingException e) {
             throw new EntrustPKIXCMPException("Error occured while ANS1 decoding PKIX-CMP response: " + e.getMessage(), e);
         }
         
         // Log message and return response
         int type = response.getBody().getType();
         // A type 22 response also keeps its raw bytes in pollResponse, replacing any earlier one.
         logMessage(frame, type);
         if (traceLog.isFineTraceEnabled()) {
         	traceLog.trace("Receiving '" + PKIBody.typeName[type] + "' PKIX-CMP message");
         }
         
         // save the original poll response bytes
		 if(type == 22)
         	this.pollResponse = frame;
		 return(response);
     }
         
     void writeFrame(byte[] der, int type) throws EntrustPKIXCMPException {
		 // Messages of type 19, 24 and 23 go out on the current transport session with
		 // CONTINUED_SESSION_FLAG in the flag byte. Every other type first calls beginNewSession
		 // and carries no flags.
		 int flag = NO_FLAGS;
	  
		 // message types 19, 24 and 23 continue the session
		 if (!(type != 19 && type != 24 && type != 23))
			 flag = CONTINUED_SESSION_FLAG;
		 // else begin new session
		 else{
			 transport.beginNewSession();
		 }
		 
		 // The frame is a 4-byte big-endian length, one flag byte, then the DER message. The
		 // length counts the flag byte but not the length bytes: a 300-byte message gives a size
		 // of 301 (00 00 01 2D) and a 305-byte frame.
		 byte[] frame = new byte[5 + der.length];
		 // frame the message for CMP transport in SM
		 int size = 1 + der.length;  
		 frame[0] = (byte) (size >>> 24);  
		 frame[1] = (byte) (size >>> 16);
		 frame[2] = (byte) (size  >>> 8);
		 frame[3] = (byte) (size);
		 frame[4] = (byte) flag; 
		 System.arraycopy(der, 0, frame, 5, der.length);
		 OutputStream os;
		 
		try {
			// A null output stream from the transport surfaces as a NullPointerException, which is
			// reported below as a closed connection.
			os = transport.getOutputStream();
			os.write(frame);
			os.flush();
		} catch (IOException e) {
			throw new EntrustPKIXCMPException("Failed sending PKIX-CMP message", e);
		}catch (NullPointerException e){
			throw new EntrustPKIXCMPException("The connection with the Security Manager is not open; IP/port may be invalid or the Security Manager may not be running");
		}
	 }

	/**
     * Computes a password-based MAC value; the password is wiped afterwards.
     *
     * @param data the data to MAC
     * @param password
     * @param pbmAlg the password-based MAC algorithm identifier
     * @return a MAC value
     */
    static byte[] computePbmMac(byte[] data, byte[] password, AlgorithmID pbmAlg) throws EntrustPKIXCMPException {

		byte[] passwordPlusSalt = null;
		int lengthBeforeSalt = 0;
		ExtendedHasher extendedHasher = null;

		try {
	
			lengthBeforeSalt = password.length;
	
			// Only the passwordBasedMac OID is accepted. Any other algorithm fails before the
			// password is used, and the password is still wiped.
			if (!pbmAlg.getAlgorithm().equals(PASSWORD_BASED_MAC_OID))
				throw new EntrustPKIXCMPException("Invalid algorithm identifier, must be a 'passwordBasedMac'");
				
			PasswordBasedMacParameterSpec pbmParams;
			try { 
				pbmParams = new  PasswordBasedMacParameterSpec( pbmAlg.getParameters() );
			} catch (CodingException ce) {
				throw new EntrustPKIXCMPException("Invalid passwordBasedMac algorithm parameters, must be 'pbmParameters'", ce);
			}
			byte[] pbmPlusSalt = pbmParams.getSalt();
			int lengthOfSalt = pbmPlusSalt.length;
	
			// The hasher input is the password followed by the salt. A 12-byte password with the
			// 10-byte salt of PROTECTION_SALT_LENGTH gives 22 bytes.
			passwordPlusSalt = new byte[lengthBeforeSalt + lengthOfSalt];
			System.arraycopy(password, 0, passwordPlusSalt, 0, lengthBeforeSalt);
			System.arraycopy(pbmPlusSalt, 0, passwordPlusSalt, lengthBeforeSalt, lengthOfSalt);
	
			try {
				// The one-way function named in the received parameters chooses the digest. An
				// unknown one fails before any hashing.
				extendedHasher = new ExtendedHasher(pbmParams.getOwf().getMessageDigestInstance());
			} catch (NoSuchAlgorithmException nsae) {
				throw new EntrustPKIXCMPException("Unknown digest algorithm (one-way function) specified in the passwordBasedMac algorithm parameters", nsae);
			}
			extendedHasher.setInput(passwordPlusSalt);
	
			AlgorithmID macAlgId = pbmParams.getMac();
			AlgorithmParameterSpec pbkdf2Parms;
			try {
				pbkdf2Parms = macAlgId.getAlgorithmParameterSpec();
			} catch (InvalidAlgorithmParameterException iape) {
				throw new EntrustPKIXCMPException("Unsupported mac algorithm parameters found in passwordBasedMac algorithm parameters", iape);
			}
			// The key length depends on the MAC algorithm: 24 bytes for 3-DES MAC, 8 for DES MAC
			// and 20 for HMAC-SHA1. For CAST5 MAC it is the parameter key length divided by 8. Any
			// other MAC algorithm throws.
			int desiredBytes = 0;
			if (macAlgId.equalOIDs(AlgorithmID.MacAlgs.cast5MAC)) {
				// Determine the CAST key length
				int castKeyBytes = DEFAULT_CAST_KEY_BYTES;
				try {
					// If the parameter spec is not a CAST128MacParameterSpec, the key stays at
					// DEFAULT_CAST_KEY_BYTES (16).
					castKeyBytes = (((CAST128MacParameterSpec)pbkdf2Parms).getKeyLength()/8);
				} catch (ClassCastException cce) {
					// Ignore this exception and use your default!
				}
				desiredBytes = castKeyBytes;		
			} else if (macAlgId.equalOIDs(AlgorithmID.MacAlgs.desEDEMAC)) { 
				desiredBytes = 24;			
			} else if (macAlgId.equalOIDs(AlgorithmID.MacAlgs.desMAC)) {
				desiredBytes = 8;			
			} else if (macAlgId.equalOIDs(AlgorithmID.MacAlgs.dod_hmacWithSHA1)) { 
				desiredBytes = 20;
			} else {
				// Unsupported MAC algorithm
				throw new EntrustPKIXCMPException("Unsupported mac algorithm found in the passwordBasedMac algorithm parameters: " + macAlgId.toMessageString());
			}
			// The digest is iterated the number of times the parameters give; for parameters built
			// here that is PBM_ITERATION_COUNT (1000).
			byte[] mac = extendedHasher.getOutput(desiredBytes, pbmParams.getIterationCount());
			SecretKey key = new SecretKey(mac, macAlgId.getJCAKeyName());
	
			// Create the integrity check value
			Mac cipher = macAlgId.getMacInstance();
			// The MAC is initialised with the spec from its own algorithm identifier, such as the
			// MacParameterSpec set on PBM_MAC_ALG.
			cipher.init(key, pbkdf2Parms);
			return cipher.doFinal(data);
				
		} catch (EntrustPKIXCMPException pe) {	
			throw new EntrustPKIXCMPException("MAC creation failed", pe);
		} catch (GeneralSecurityException gse) {
			throw new EntrustPKIXCMPException("MAC creation failed", gse);
		} finally {
			// The caller's password array is always wiped, on success and on failure, so it must
			// not be needed afterwards.
			SecureUtils.wipe(password);
		    password = null;
		    SecureUtils.wipe(passwordPlusSalt);
		    passwordPlusSalt = null;
		    if(extendedHasher!=null)
		    	extendedHasher.wipe();
		}
	}
	
   /**
     * Signs data using a signing key and returns a signature
     *
     * @param signingKey the signing key.
     * @param signingAlg an AlgorithmIdentifier containing the signature algorithm OID and 
     * any algorithm parameters
     * @return a signature
     */
    static byte[] signData(byte[] data, PrivateKey signingKey, AlgorithmID signingAlg, ProofType signingPurpose) throws EntrustPKIXCMPException {
                 
      // Every failure, including ones already wrapped above, is wrapped once more with the
      // purpose, key type and algorithm.
      try {
	      Signature cipher;
	      try {
	      	  // configure the signature engine
		      try {
				cipher = signingAlg.getSignatureInstance();
		      } catch (NoSuchAlgorithmException nsae) {
	              throw new EntrustPKIXCMPException("Unsupported digital signature algorithm '" + signingAlg.toMessageString() + "'", nsae);
		      }

		      try {
				signingAlg.initSignatureSign(cipher, signingKey);
		      } catch (InvalidAlgorithmParameterException iape) {
	              throw new EntrustPKIXCMPException("The algorithm parameters that were passed in with the signature algorithm identifier ('" + signingAlg.getAlgorithm().getName() + "') are not supported", iape);
		      } catch (GeneralSecurityException ge) {
	              throw new EntrustPKIXCMPException("Signing key is not valid or not appropriate for the indicated digital signature algorithm", ge);
			   }
	      } catch(Exception e){
	        	throw new EntrustPKIXCMPException("Failed while configuring the signing algorithm for signature generation", e);
	      }

    	  // log crypto parameters for debugging purposes
    	  if (traceLog.isFineTraceEnabled()) {
    		  traceLog.trace("PKIX-CMP message content protection details: "
    		  		+ "[Action: Sign, Purpose: " + signingPurpose + ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(signingKey) + ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(signingAlg) + "]");
    	  }
  
    	  cipher.update(data);
    	  return cipher.sign();  
		} catch(Exception e){
			throw new EntrustPKIXCMPException("Failed while generating signature; purpose: " + signingPurpose
					+ ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(signingKey)
					+ ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(signingAlg), e);
		}
    }

      /**
	   * Selects a signing configuration for a PKIX-CMP request
       *
	   * @param signingKey the signing key for the generated signature
       * @return the selected signing configuration
       */
      EntrustSigConfig.SingleAlgSigConfig selectSigConfig(PrivateKey signingKey) throws EntrustPKIXCMPException {
      	  // The client's list from the General Message is used when known, otherwise the default
      	  // list; both calls receive this.protocolSigningAlgs.
      	  try
      	  {  
    		  List signingAlgs;
      	      // determine the client preferred protocol signing algorithm configuration list (if known) 
      	      if (clientSettings == null)
      	    	// (in case clientSettings is not yet available)
    			  signingAlgs = ClientSettings.getDefaultProtocolSigningAlgs(this.protocolSigningAlgs);
      	      else
      	    	  signingAlgs = clientSettings.getProtocolSigningAlgs(this.protocolSigningAlgs);
   	    	  
      	      // select the algorithm signing configuration
      	      EntrustSigConfig.SingleAlgSigConfig sigAlgConfig = EntrustSigConfig.getSigAlgConfig(signingKey, signingAlgs);
      	      // If no algorithm fits the key type this throws, and the catch below wraps it again.
      	      if (sigAlgConfig==null)
      	    	  throw new EntrustPKIXCMPException("The protocol signing algorithm configuration list does not contain any algorithms that are "
      	    			  + "supported for use with the signing key; protocol signing algorithm configuration list: " + signingAlgs
      	    			  + ", signing key type: " + EntrustAsymKeyType.getAsymKeyTypeString(signingKey));
      	      return sigAlgConfig;
      	  }      	      
      	  catch(Exception e)
      	  {      		  
      		  throw new EntrustPKIXCMPException("Failed while determining algorithm for signature generation operation", e);
      	  } 
       }

    /**
     * This method signs a message with its header's protection algorithm and sets the protection.
     * @param message the PKIMessage to be protected
     * @param signingKey the signing key
     * @return a signature
     */
    static byte[] protectMessage(PKIMessage message, PrivateKey signingKey) throws EntrustPKIXCMPException {
    	// The signature uses the algorithm already in the header, so buildHeader must have set one
    	// that fits this key.
    	AlgorithmID signingAlg = message.getHeader().getProtectionAlg();
    	// Protection is cleared before encoding, so the signature covers the message without a
    	// protection field, the form verifyProtection rebuilds.
    	message.setProtection(null);
    	byte[] encMsg;
    
    	encMsg = DerCoder.encode( message.toASN1Object() );
	
    	byte[] signature = signData(encMsg, signingKey, signingAlg, ProofType.MESSAGE_PROTECTION);
    	message.setProtection(signature);
	
    	return signature;
    }    
            
  
    /**
     * Verifies a signature over some data using a verification key; throws an exception if it does not verify.
     *
     * @param data the data over which to verify the signature
     * @param signatureAlg an AlgorithmIdentifier containing the signature algorithm OID and 
     * any algorithm parameters
     * @param signature a signature to verify
     * @param verificationKey the verification key
     */
    private void verifySignature(byte[] data, AlgorithmID signatureAlg, byte[] signature, PublicKey verificationKey, ProofType signingPurpose) throws EntrustPKIXCMPException {

        try {
        	
	        // log crypto parameters for debugging purposes
	        if (traceLog.isFineTraceEnabled()) {
	      	  traceLog.trace("PKIX-CMP message content protection details: "
	      	  		+ "[Action: Verify, Purpose: " + signingPurpose + ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(verificationKey) + ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(signatureAlg) + "]");
	        }
    	
	    	// Check signature
	        Signature cipher = null; 
	    	try {
	    		cipher = signatureAlg.getSignatureInstance();
	    	} catch (NoSuchAlgorithmException nsae) {
	                throw new EntrustPKIXCMPException("Unsupported digital signature algorithm '" + signatureAlg.toMessageString() + "'", nsae);
	    	}
	    	try {
	    		signatureAlg.initSignatureVerify(cipher, verificationKey);
	    		} catch (InvalidAlgorithmParameterException iape) {
	                throw new EntrustPKIXCMPException("The algorithm parameters found in the signature algorithm identifier ('" + signatureAlg.getAlgorithm().getName() + "') are not supported", iape);
	    		} catch (InvalidKeyException ike) {
	                throw new EntrustPKIXCMPException("Verification key is not valid or not appropriate for the indicated digital signature algorithm", ike);
	    	}
	
	    	cipher.update(data);
	    	boolean verified = cipher.verify(signature);
	    	
	    	// A signature that does not verify throws; this method never reports failure through a
	    	// return value.
	    	if (!verified) {
	    		throw new EntrustPKIXCMPException("Signed data has been modified");
	    	}

        } catch (SignatureException e) {
            throw new EntrustPKIXCMPException("Unable to verify signature; purpose: " + signingPurpose
            		+ ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(verificationKey)
            		+ ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(signatureAlg), e);
        } catch (EntrustPKIXCMPException e){
            throw new EntrustPKIXCMPException("Unable to verify signature; purpose: " + signingPurpose
            		+ ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(verificationKey)
            		+ ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(signatureAlg), e);
        }
    }    
    
    /**
     * Encrypts a private key for the CA. The index of the chosen CA protocol encryption
     * certificate in CAProtEncCerts is written into the value hint as EntrustCAProtEncPos.
     */
    static EncryptedValue encryptPrivateKey(PrivateKey keyToEncrypt, List protocolSymmEncAlgs, X509Certificate[] CAProtEncCerts) throws EntrustPKIXCMPException {
        
    	try{
    		EntrustAsymKeyType keyToEncryptType = EntrustAsymKeyType.getInstance(keyToEncrypt);
		
			// the CA protection encryption certificate not weaker than the key to encrypt, preferring the same key algorithm
			EntrustAsymKeyType strongestCompatibleType = null;
			int caProtEncCertIdxStrongestCompatible = 0;
			// the strongest CA protection encryption certificate
			EntrustAsymKeyType strongestNeededType = null;
			int caProtEncCertIdxStrongestNeeded = 0;
			// Null entries and key types EntrustAsymKeyType does not support are skipped, but they
			// keep their index.
			for(int i=0; i<CAProtEncCerts.length; i++) {
				
				// ignore any non-existent CA protection encryption certs
				if(CAProtEncCerts[i] == null)
					continue;
					
				EntrustAsymKeyType CAProtEncCertType;
				try
				{
					CAProtEncCertType = EntrustAsymKeyType.getInstance( CAProtEncCerts[i].getPublicKey() );
				} catch(IllegalArgumentException e) {
					// ignore unsupported CA protection encryption cert types
					continue;
				}
					
				// find the strongest CA protection encryption cert
				if(CAProtEncCertType.isStrongerThan(strongestNeededType)) {
					// Tracks the strongest usable certificate overall, which is used when no
					// certificate is at least as strong as the key.
					strongestNeededType = CAProtEncCertType;
					caProtEncCertIdxStrongestNeeded = i;
				}
					
				// find a CA protection encryption cert that is not weaker than the key to encrypt
				if(!keyToEncryptType.isStrongerThan(CAProtEncCertType)) {
					// Among certificates not weaker than the key, the first with the same key
					// algorithm is taken at once. Otherwise the first such certificate of any
					// algorithm is kept.
					if (CAProtEncCertType.getKeyAlgorithm().equals(keyToEncryptType.getKeyAlgorithm())) {
						// same key algorithm as the key to encrypt
						strongestCompatibleType = CAProtEncCertType;
						caProtEncCertIdxStrongestCompatible = i;
						break;
					}
					if (strongestCompatibleType==null) {
						strongestCompatibleType = CAProtEncCertType;
						caProtEncCertIdxStrongestCompatible = i;
					}
				}
			}
							
			// choose the CA protection encryption certificate to use
			EntrustAsymKeyType strongestRoot;
			int caProtEncCertIdxToUse;
			if(strongestCompatibleType != null) {
				strongestRoot = strongestCompatibleType;
				caProtEncCertIdxToUse = caProtEncCertIdxStrongestCompatible;
			} else {
				if(strongestNeededType == null) {
					// no usable CA protection encryption certificate
					throw new EntrustLogicError();
				}
				strongestRoot = strongestNeededType;
				caProtEncCertIdxToUse = caProtEncCertIdxStrongestNeeded;
			}
			
			// get the CA protection encryption public key
			PublicKey CAProtEncCertPubKey = CAProtEncCerts[caProtEncCertIdxToUse].getPublicKey();
	            
			// get a supported and compatible protocol symmetric encryption algorithm to protect the key to encrypt
			EntrustSymmEncConfig symmEncAlg = null;
			// The first algorithm in list order that is allowed and gives at least the key's bits
			// of security is used, so the list order sets the preference.
			Iterator symmEncAlgs = protocolSymmEncAlgs.iterator();
	            while(symmEncAlgs.hasNext())
	            {
	            	symmEncAlg = (EntrustSymmEncConfig)symmEncAlgs.next();
	            	if(symmEncAlg.getBitsOfSecurity() >= keyToEncryptType.getBitsOfSecurity() && symmEncAlg.isAllowed())
				    {
					    break;
			        }
					symmEncAlg=null;
				}
			// If no allowed algorithm is strong enough, the whole encryption fails.
			if(symmEncAlg==null) {
				throw new EntrustPKIXCMPException("The client and server do not both support a common symmetric content encryption algorithm that is strong enough to protect the payload; ProtSymmEncAlgList: " + protocolSymmEncAlgs.toString() + ", Payload: " + keyToEncryptType.toString() + " Private Key");
			}
			
			// encrypt and protect the key to encrypt
			AlgorithmID encKeyAlgId = null;
			byte[] sharedSecret=null;
			AlgorithmID contentEncAlgId = new AlgorithmID( symmEncAlg.getAlgorithmOid() );
			javax.crypto.SecretKey contentEncKey;
			byte[] encSymmKey;
			// The key type of the chosen certificate decides key establishment. RSA wraps a random
			// content key; EC runs an ephemeral ECDH exchange.
			if (strongestRoot.isRsaKeyType()) {
				try
				{
					// generate the symmetric content encryption key
					KeyGenerator keyGen = contentEncAlgId.getKeyGeneratorInstance();
					keyGen.init( symmEncAlg.getKeyLengthBits() );
					contentEncKey = keyGen.generateKey();
			
					// protect the symmetric content encryption key
					Cipher cipher = AlgorithmID.CipherAlgs.rsaEncryption.getCipherInstance();
					cipher.init(Cipher.WRAP_MODE, CAProtEncCertPubKey);
					encSymmKey = cipher.wrap( contentEncKey );
				} catch(Exception e) {
					throw new EntrustPKIXCMPException("Error occurred while performing '" + AlgorithmID.CipherAlgs.rsaEncryption + "' key establishment operation", e);
				}
			} else if (strongestRoot.isEcKeyType()) {
				try {
					// specify the ECDH algorithm
					encKeyAlgId = new AlgorithmID(ObjectID.Algorithms.id_PKIXCMP_stdECDHwithX963SHA1, (ASN1Object)null);
					
					// generate an ECDH keypair
					KeyPair keyPair;
					try
					{
						// The ephemeral key pair has the type of the CA certificate's key, so both
						// keys share the same key parameters.
						keyPair = generateKeyPair(strongestRoot);
					} catch(KeyGenerationException e) {
						throw new EntrustPKIXCMPException("Failed while generating the recipient key pair", e);
					}
					
					// encode the recipient public key
					try
					{
						// For ECDH the encSymmKey field carries the ephemeral public key in
						// implicitCA form. decryptValue rebuilds it with the recipient key's
						// parameters.
						encSymmKey = EcPublicKey.getEncoded( (ECPublicKey)keyPair.getPublic(), EcParameterFormat.implicitCA);
					} catch(Exception e) {
						throw new EntrustPKIXCMPException("Failed while encoding the recipient public key", e);
					}

					// generate DH shared secret and derive the symmetric content encryption key
					sharedSecret = deriveEcdhSecret(keyPair.getPrivate(), CAProtEncCertPubKey, symmEncAlg.getAlgorithmOid(), symmEncAlg.getKeyLengthBits() );
					// The derived bytes are used directly as the content encryption key.
					contentEncKey  = new SecretKey(sharedSecret, contentEncAlgId.getJCAKeyName() );					
			    	
				} catch(Exception e) {
					throw new EntrustPKIXCMPException("Error occurred while performing '" + encKeyAlgId.toMessageString() + "' key establishment operation", e);
				}
			} else {
				throw new EntrustPKIXCMPException("Unsupported originator public key type; found '" + strongestRoot + "'; supported: RSA and EC based key types");
			}
			
			// protect the key to encrypt
			Cipher contentCipher;
			byte[] encValue;
			try {
			    	// log crypto parameters for debugging purposes
			    	if (traceLog.isFineTraceEnabled()) {
			    		traceLog.trace("PKIX-CMP message content protection details: "
			    				+ "[Action: Encrypt, ProtSymmEncAlg: " + symmEncAlg + ", ProtAsymKeyType: "
			    				+ strongestRoot + ", Payload: " + keyToEncryptType + " Private Key]");
			    	}

					contentCipher = contentEncAlgId.getCipherInstance();
					// The cipher starts from the configured parameters. Whatever it reports
					// afterwards, such as a generated IV, is what gets recorded in symmAlg.
					contentCipher.init(Cipher.ENCRYPT_MODE, contentEncKey, symmEncAlg.getAlgorithmParams());
					byte[] encodedKeyToEncrypt = null;
					try{
							// A key with no encoding or an empty one cannot be encrypted and fails
							// here.
							encodedKeyToEncrypt = keyToEncrypt.getEncoded();
							if(encodedKeyToEncrypt == null)
							throw new InvalidKeyException("Invalid encoded private key; encoded private key cannot be null");
							if(encodedKeyToEncrypt.length == 0)
							throw new InvalidKeyException("Invalid encoded private key; encoded private key cannot be zero length");
					}catch(Exception e){ 
							throw new InvalidKeyException("The private key cannot be encrypted since it does not support conversion to encoded representation through the getEncoded() API; key class: " + keyToEncrypt.getClass().getName(), e);
					}
					try {
							encValue = contentCipher.doFinal(encodedKeyToEncrypt);
					} finally{
							// The encoded private key is wiped whether or not encryption succeeds.
							SecureUtils.wipe(encodedKeyToEncrypt);
							encodedKeyToEncrypt = null;
					}
					// the IV and other algorithm parameters
					AlgorithmParameters engineParams = contentCipher.getParameters();
					// If the cipher reports no parameters, NULL is recorded as the parameters.
					if(engineParams!=null) {
						contentEncAlgId.setParameters( DerCoder.decode( engineParams.getEncoded() ) );
					}
					else
						contentEncAlgId.setParameters(new NULL());
			    	
			} catch(Exception e) {
				throw new EntrustPKIXCMPException("Unable to encrypt 'encValue'", e);
			} finally {
				SecureUtils.wipe(sharedSecret);
				// Only content keys of the toolkit SecretKey class have their key bytes destroyed
				// here.
				if(contentEncKey instanceof SecretKey) ((SecretKey)contentEncKey).destroyCriticalData();
			}
			
			// build the EncryptedValue data structure
			EncryptedValue encValueStruct = new EncryptedValue(encValue);
			encValueStruct.setSymmAlg(contentEncAlgId);
			encValueStruct.setEncSymmKey(encSymmKey);
			// keyAlg is set only for ECDH. Its absence tells decryptValue to decrypt encSymmKey
			// directly with the recipient key.
			if(encKeyAlgId!=null)encValueStruct.setKeyAlg(encKeyAlgId);
			
			SEQUENCE hint = new SEQUENCE();
			// The hint is a SEQUENCE holding one InfoTypeAndValue with the chosen certificate's
			// index.
			hint.addComponent( new InfoTypeAndValue(EntrustCAProtEncPos.oid, new EntrustCAProtEncPos(caProtEncCertIdxToUse).toASN1Object()).toASN1Object() );
			encValueStruct.setValueHint( DerCoder.encode(hint) );
			
			return encValueStruct;
		
    	} catch(EntrustPKIXCMPException e) {
			throw new EntrustPKIXCMPException("Unable to encrypt EncryptedValue", e);
    	}
    }
    
    /**
     * Decrypts a EncryptedValue of any supported type
     * @param encVal the encryptedValue
     * @param decryptingKey the enc or kea private key to use for decryption
     * @param encResults the object to contain the results
     * @throws EntrustPKIXCMPException
     */
    static void decryptValue(EncryptedValue encVal, PrivateKey decryptingKey, CertDecryptResult encResults) throws EntrustPKIXCMPException {
    	try {
			byte[] encSymmKey = encVal.getEncSymmKey();
			if(encSymmKey == null) 
				throw new EntrustPKIXCMPException("'encSymmKey' was not set, but required for decryption");

			AlgorithmID symmAlg = encVal.getSymmAlg();
			if(symmAlg == null) 
				throw new EntrustPKIXCMPException("'symmAlg' was not set, but required for decryption");

			byte[] encValue = encVal.getEncValue();
			if(encValue == null) 
				throw new EntrustPKIXCMPException("'encValue' was not set, but required for decryption");

			AlgorithmID keyAlg = encVal.getKeyAlg();
			byte[] symmDecrKeyBits;
					
			// Without keyAlg, encSymmKey is the content key encrypted directly under
			// decryptingKey's algorithm.
			if (keyAlg == null) {		
				// decrypt the symmetric content decryption key
				try {
					Cipher decrEngine = SecureUtils.getCipher(decryptingKey.getAlgorithm());
					decrEngine.init(Cipher.DECRYPT_MODE, decryptingKey);
					symmDecrKeyBits = decrEngine.doFinal(encSymmKey);
				} catch(Exception e) {
					throw new EntrustPKIXCMPException("Unable to decrypt 'encSymmKey'", e);				
		    	}
			} else {
				// The only key establishment algorithm accepted is the ECDH OID that
				// encryptPrivateKey writes.
				if(!ObjectID.Algorithms.id_PKIXCMP_stdECDHwithX963SHA1.equals(keyAlg.getAlgorithm())) {
					throw new EntrustPKIXCMPException("Unsupported key establishment algorithm; found: '" + keyAlg.toMessageString() + "', supported [<empty>, '" + ObjectID.Algorithms.dhSinglePass_stdDH_sha1kdf_scheme.getName() + "']");
				}
				try {
					// decode and validate the originator public key
					ECPrivateKey privateKey;
					try {
						privateKey = (ECPrivateKey)decryptingKey;
					} catch (ClassCastException e) {
						throw new EntrustPKIXCMPException("Unsupported recipient private key; found: '" + decryptingKey.getClass().getName() + "', supported: ['" + ECPrivateKey.class.getName() + "']", e);
					}
					EcPublicKey originatorPublicKey;
					try{
						// encSymmKey holds the originator's EC public key without parameters, so
						// the recipient key's parameters are applied to it.
						originatorPublicKey = new EcPublicKey(encSymmKey, privateKey.getParams());
					} catch (InvalidKeyException e){
						throw new EntrustPKIXCMPException("Error occured while decoding the 'EnryptedValue.encSymmKey' component into an EC public key", e);
					}
				    	
					// generate DH shared secret and derive content decryption key
					int contentDecrAlgKeyLength;
					try {
						// The derived key length comes from symmAlg, and it enters both the KDF
						// output length and the KDF shared info.
						contentDecrAlgKeyLength = symmAlg.getSymmetricKeySize();
					} catch(GeneralSecurityException e){
						throw new GeneralSecurityException("Unsupported symmetric content encryption algorithm; an occurred while extracting symmetric key size from 'symmAlg'", e);
					}
					symmDecrKeyBits = deriveEcdhSecret(decryptingKey, originatorPublicKey, symmAlg.getAlgorithm(), contentDecrAlgKeyLength);
				} catch(Exception e) {
					throw new EntrustPKIXCMPException("Error occurred while performing '" + keyAlg.toMessageString() + "' key establishment operation", e);
				}
		    }
		    
		    // decrypt the value field
		    boolean wipeKeyBits = true;
			try {
				SecretKey symmDecrKey = new SecretKey( symmDecrKeyBits, symmAlg.getJCAKeyName() );
				byte[] contentDecrBits;
				try {
		    		Cipher contentCipher = symmAlg.getCipherInstance();
					int encValueLength = encValue.length;
					// GCM parameters are passed as a GcmParameterSpec. Every other algorithm gets
					// its AlgorithmParameters as decoded from symmAlg.
					AlgorithmParameters contentDecrAlgParms = symmAlg.getParametersAsAlgorithmParameters();
					// detect 'gcmParameters' 2.16.840.1.101.3.4.1.6, AES-128-GCM, 2.16.840.1.101.3.4.1.26, AES-192-GCM, 2.16.840.1.101.3.4.1.46, AES-256-GCM
					if(contentDecrAlgParms != null && ("2.16.840.1.101.3.4.1.6".equalsIgnoreCase(contentDecrAlgParms.getAlgorithm())
															|| "2.16.840.1.101.3.4.1.26".equalsIgnoreCase(contentDecrAlgParms.getAlgorithm())
															|| "2.16.840.1.101.3.4.1.46".equalsIgnoreCase(contentDecrAlgParms.getAlgorithm())) ){
						contentCipher.init(Cipher.DECRYPT_MODE, symmDecrKey, contentDecrAlgParms.getParameterSpec(GcmParameterSpec.class));	
					}
					else{
						contentCipher.init(Cipher.DECRYPT_MODE, symmDecrKey, symmAlg.getParametersAsAlgorithmParameters());
					}
					contentDecrBits = contentCipher.doFinal(encValue, 0, encValueLength);
			    } catch(Exception e){
					throw new EntrustPKIXCMPException("Unable to decrypt 'encValue'", e);
				}
				finally {
					// The content key object is destroyed even when decryption fails. The raw key
					// bits are handled in the outer finally.
					symmDecrKey.destroyCriticalData(); // destroy it now that we are done with it
				}
				try 
				{
				// encResults decides how the plaintext is parsed: as a PKCS#8 private key or as an
				// X.509 certificate.
				if(encResults.expectsPrivateKey()) {
					try{
						encResults.setPrivateKey( parsePrivateKey(contentDecrBits) );
					} catch (InvalidKeyException e) {
						throw new EntrustPKIXCMPException("Failed while parsing decrypted value as a private key; invalid private key received", e);
					}
				} else {
					try {
						encResults.setCertificate(  new X509Certificate(contentDecrBits) );
					} catch (CertificateException e) {
						throw new EntrustPKIXCMPException("Failed while parsing decrypted value as an X.509 certificate; invalid X.509 certificate received", e);
					}
				}
				}
				finally {
					// The decrypted bytes are wiped after parsing, whether or not parsing
					// succeeded.
					SecureUtils.wipe(contentDecrBits);
				}
			    	
			    	// log crypto parameters for debugging purposes, after decryption so that the payload type is available
			    	if (traceLog.isFineTraceEnabled()) {
			    		// This is logged after parsing so the payload key type is known. The key
			    		// size shown is the key byte count times 8.
			    		traceLog.trace("PKIX-CMP message content protection details: "
			    				+ "[Action: Decrypt, ProtSymmEncAlg: " + EntrustSymmEncConfig.getSymmEncConfigString(symmAlg, symmDecrKeyBits.length<<3)
			    				+ ", ProtAsymKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(decryptingKey)
			    				+ ", Payload: "
			    				+ EntrustAsymKeyType.getAsymKeyTypeString(encResults.expectsPrivateKey() ? encResults.getPrivateKey() : encResults.getCertificate().getPublicKey())
			    				+ (encResults.expectsPrivateKey() ? " Private Key" : " X.509 Certificate") + "]");
			    	}
			    	
					// capture the shared secret value if we were asked to		
					if( encResults.isSharedSecretRequested() ) {
						// When the shared secret is requested, the key bits pass to encResults and
						// are no longer wiped here.
						encResults.setSharedSecret(symmDecrKeyBits);
						wipeKeyBits = false;
					}
			} finally {
				if (wipeKeyBits)
					SecureUtils.wipe( symmDecrKeyBits );
			}
				
		} catch(EntrustPKIXCMPException pe) {	
			throw new EntrustPKIXCMPException("Unable to decrypt EncryptedValue", pe);
		}
	}
    
    /**
     * Decrypts an EncryptedValue that contains a private key.
     * @param encVal the encryptedValue
     * @param decryptingKey the enc or kea private key to use for decryption
     * @return the decrypted private key
     * @throws EntrustPKIXCMPException
     */
	static PrivateKey decryptPrivateKey(EncryptedValue encVal, PrivateKey decryptingKey) throws EntrustPKIXCMPException {
    	CertDecryptResult encResults = new CertDecryptResult(true, false);
    	decryptValue(encVal, decryptingKey, encResults);
    	return encResults.getPrivateKey();
    }
	
	private static byte[] deriveEcdhSecret(PrivateKey privateKey, PublicKey publicKey, ObjectID keyEncAlgOid, int derivedKeySizeBits) throws GeneralSecurityException {
		// Do the DH transform
        KeyAgreement agreement = SecureUtils.getKeyAgreement("stdECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        // The raw ECDH secret stays inside this method and is wiped after the KDF runs.
        byte[] sharedSecret = agreement.generateSecret();
        
        try
        {
	        // derive the symmetric content encryption/decryption key
			byte[] sharedInfo = buildKdfInfo(keyEncAlgOid, derivedKeySizeBits);
	        // The output length in bytes rounds the bit count up: 128 bits give 16 bytes, and 80
	        // bits give 10.
	        return X9_63KeyDeriver.deriveUsingSHA1(sharedSecret, sharedInfo, (derivedKeySizeBits+7)>>3);
        } finally {
			SecureUtils.wipe(sharedSecret);
        }
	}

	private static byte[] buildKdfInfo(ObjectID keyEncAlgOid, int contentEncKeyLengthBits) {
		SEQUENCE sharedInfo = new SEQUENCE();
		// The KDF shared info is the content algorithm identifier with NULL parameters, then a
		// [2]-tagged OCTET STRING with the key length in bits. Sender and receiver must build the
		// same bytes, or they derive different keys.
		sharedInfo.addComponent( (new AlgorithmID(keyEncAlgOid, new NULL())).toASN1Object() );
		// The length is four big-endian bytes; for example, 256 bits is 00 00 01 00.
		byte[] suppPubInfo = { (byte)(contentEncKeyLengthBits >> 24 & 0xFF), (byte)(contentEncKeyLengthBits >> 16 & 0xFF), (byte)(contentEncKeyLengthBits >> 8 & 0xFF), (byte)(contentEncKeyLengthBits & 0xFF) };
		sharedInfo.addComponent( new CON_SPEC(2, new OCTET_STRING(suppPubInfo)));
		return DerCoder.encode(sharedInfo);
	}

    /**
     * Generates a key pair of the given key type in software, preferring the "Entrust" provider.
	  * @param keyType the key type to generate
	  * @return the key pair
     */
	static KeyPair generateKeyPair( EntrustAsymKeyType keyType ) throws KeyGenerationException {
		try
		{
		        KeyPairGenerator keyPairGenerator = null;
				try {
					// The Entrust provider is tried first. If that fails, any installed provider
					// for the algorithm is used.
					keyPairGenerator = KeyPairGenerator.getInstance(keyType.getKeyAlgorithm(), "Entrust");
				}catch (GeneralSecurityException gs) {
					keyPairGenerator = KeyPairGenerator.getInstance(keyType.getKeyAlgorithm());
				}
	            // Key types that carry explicit parameters are initialised with those parameters;
	            // all others by key size.
	            if(keyType.getKeyParams() == null)
		            keyPairGenerator.initialize (keyType.getKeySizeBits());
	            else
	                keyPairGenerator.initialize (keyType.getKeyParams());
                KeyPair keyPair = keyPairGenerator.generateKeyPair ();
                PrivateKey signingPrivKey = keyPair.getPrivate();
                // EC private keys are given the PKCS#8-Entrust format, the same format
                // parsePrivateKey sets on parsed keys.
                if(signingPrivKey instanceof com.solrator.toolkit.security.crypto.ec.EcPrivateKey) {
                	((com.solrator.toolkit.security.crypto.ec.EcPrivateKey)signingPrivKey).setFormat( "PKCS#8-Entrust" );
                }
        	return keyPair;
		} catch( Exception e ) {
				throw new KeyGenerationException("Unable to generate '"+keyType.getName()+"' key in software", e);
		}
	}
	    
/******************************** CALLBACK ***********************************/
   
	/**
	 * clears the session secrets and ends the transport session
	 */	    
	void clearSession() {
        if (refNum != null) {
        	refNum.wipe();
        	refNum = null;
        }
        if (authCode != null) {
        	authCode.wipe();
        	authCode = null;
        } 
        // Signing credentials and validation info are released too, so signature checks fail until
        // they are set again.
        signingKey = null;
        verificationCertificate = null;
        validationInfo = null;
        // The transport session is always ended, even when no secret was held.
        transport.endSession();
	}

	/**
    * parses a PrivateKey in PKCS#8 format
    * @param encoded the DER encoded key to parse
    * @return the PrivateKey
    * @exception InvalidKeyException if key is invalid or unsupported
    */
	static PrivateKey parsePrivateKey(byte[] encoded) throws InvalidKeyException {
		PrivateKey privateKey = PrivateKeyInfo.getPrivateKey(encoded);
		if(privateKey instanceof EcPrivateKey) ((EcPrivateKey)privateKey).setFormat("PKCS#8-Entrust");
		return privateKey;
	}
	
	
    /**
     * The method gets the key identifier from the <code>SubjectKeyIdentifier</code>
     * X.509 extension in the certificate (if found) else it will just create an identifier from the public key.
     * @param enCert the X.509 certificate
     * @return the <code>SubjectKeyIdentifier</code> of the certificate
     * @throws EntrustPKIXCMPException
     */
    private byte[] getSubjectKeyId(X509Certificate enCert) throws EntrustPKIXCMPException{
		try{
	    	V3Extension v3extension = enCert.getExtension(SubjectKeyIdentifier.oid);
			// Without the extension, a key identifier is computed from the public key.
			if(v3extension != null)
				return ((SubjectKeyIdentifier)v3extension).get();
			else
				// cert did not contain subject key identifier
				return ( new SubjectKeyIdentifier(enCert.getPublicKey()) ).get();
		}catch(Exception ex){
			throw new EntrustPKIXCMPException("Unable to extract key ID from the certificate", ex);
		}
    } 
  
	abstract KeyPair generateKeys(boolean isSignKeyPair, Iterator certReqTypeIter, KeyGenerationUtil keyGenUtil) throws EntrustPKIXCMPException; 	
   
	/**
	 * This method resets the fields not initialized in the constructor for a new use.
	 */     
	void resetSessionData(){
		// Only the values the server returns are reset; credentials, nonces and mode stay as they
		// are.
		this.clientSettings = null;
		this.caProtEncCert = null;
		this.caProtEncCerts = null;
	    this.certTypeSettings = null;
	    this.certType = null;
	    this.roleId = null;
	    this.eventIdentifier = null;
	    this.eventInfo = null;
	    this.capabilities = null;
	    this.capabilityList = null;
	    this.strongestRecovery = null;
	    this.certificateList = null;
		this.immediateCaCertificate = null;
		this.secondCaCertificate = null;
	    this.otherCertificates = null;
	}

	/**
	 * This method writes the contents of the PKIX message byte[] to a directory
	 * pointed to by a system property or to the current directory, if basic tracing is enabled
	 * @param logBytes the contents of the message as byte[]
	 */ 
	void logMessage (byte[] logBytes, int type)  {
      
		if( !traceLog.isBasicTraceEnabled() )
		  return;
      
	    FileOutputStream fileOutputStream = null;
	    String messageTypeStr = PKIBody.typeName[type];
	    // A file name is the body type name plus a shared sequence number, so a request and its
	    // response share a number.
	    String fileName = messageTypeStr + logSequence + ".bin";

		String fullLoggingPath = "";
		// if path not set, set it
		if(logPath == null)
			logPath = getLogDirectory();
		
	    try
	    {
		   // Write errors are ignored and never reach the caller. The directory is resolved once
		   // per session and then reused.
		   fileOutputStream = new FileOutputStream(logPath + fileName);
		   fileOutputStream.write(logBytes);
		   fileOutputStream.flush();
		   fileOutputStream.close();
		   fullLoggingPath = logPath + fileName;
		   traceLog.trace("PKIX CMP LOG written to '" + fullLoggingPath + "'", TraceLevel.FINEST);
	    } catch (IOException e) {
	    	//Catch, but don't bother the user if can't write log
	    } finally {
	    	if (fileOutputStream != null) {
	    		try { fileOutputStream.close(); } catch (IOException e) { }
	    	}
	    }
	    // The number advances after logging types 19, 22 and 23, which starts a new group of
	    // files.
	    if(type == 19 ||
	       type == 22 || 
	       type == 23)
			logSequence ++;
    } 
   
	/**
	 * This method returns the directory given by the system property if it exists and is writable,
	 * otherwise the current directory, followed by the file separator
	 */     
	private String getLogDirectory(){
		  
	 	String dir = System.getProperty("com.solrator.toolkit.credentials.CMPLogPath", "");
	
		// Only one trailing separator is removed. A directory that is empty, missing or not
		// writable falls back to the current working directory.
		if (dir.endsWith(System.getProperty("file.separator"))) {
			dir = dir.substring(0, dir.length() - 1);
		}
	
		String fullLoggingPath = "";
		File f = new File(dir);
		if ( f.exists() && f.canWrite() ) {
			fullLoggingPath = f.getAbsolutePath();
		} else {
			// If all else fails, log to current dir
			fullLoggingPath = (new File("")).getAbsolutePath();
		}
		traceLog.trace("PKIX CMP LOGS will be written to '" + fullLoggingPath + "'", TraceLevel.FINEST );	
		// add a system dependent filename separator
		return(fullLoggingPath + System.getProperty("file.separator"));
	}
	
	/**
     * Checks the <code>EntrustCapabilityList</code> in the <code>GeneralMessage</code> response
     * to determine if key generation policy level one is supported or not
     * @return true if it is supported
     * @throws EntrustPKIXCMPException
     */
    boolean supportsKeyGenPolicyLevelOne() throws EntrustPKIXCMPException {
    	
    	// If no capability list was returned, policy level one is treated as unsupported.
    	if(capabilityList != null) {
    		return capabilityList.isEntrustKeyGenPolicyLevelOneSupported();
    	} else {
    		return false;
    	}	
    }
    
	/**
	  * This method returns the client's 'strongest recovery type' as an <code>EntrustAsymKeyType</code>
	  * @return the strongest recovery type as an <code>EntrustAsymKeyType</code>; or 'null' if no strongest recovery type was returned
     * @throws EntrustPKIXCMPException
	  */ 
	 EntrustAsymKeyType getStrongestRecoveryKeyType() throws EntrustPKIXCMPException {
		if(strongestRecovery == null)
			return null;
     	try {
	    	return EntrustAsymKeyType.getInstance( strongestRecovery.getStrongestRecovery() );
     	} catch (Exception e) {
            throw new EntrustPKIXCMPException("Invalid format for 'entrustStrongestRecovery' received in a PKIX-CMP General Message", e);
     	}
	 }

	 /**
	 * Extracts the 'preferred signing key type' from the client settings as an <code>EntrustAsymKeyType</code>
	 * @param clientSettings the client settings
	 * @return the 'preferred signing key type' extracted as an <code>EntrustAsymKeyType</code>
	 * @throws EntrustPKIXCMPException if an error occurs while extracting or transforming the key type
	 */
	static EntrustAsymKeyType getSigningKeyType(ClientSettings clientSettings) throws EntrustPKIXCMPException{
     	try {
	    	// A null clientSettings passes null to EntrustAsymKeyType.getInstance, and any
	    	// exception from it is wrapped.
	    	return EntrustAsymKeyType.getInstance( clientSettings==null ? null : clientSettings.getSigningKeyType() );
     	} catch (Exception e) {
            throw new EntrustPKIXCMPException("Invalid format for 'entrustSignKeyType' in the role policy certificate", e);
     	}
	 }

	 /**
	 * Extracts the 'preferred encryption key type' from the client settings as an <code>EntrustAsymKeyType</code>
	 * @param clientSettings the client settings
	 * @return the 'preferred encryption key type' extracted as an <code>EntrustAsymKeyType</code>
	 * @throws EntrustPKIXCMPException if an error occurs while extracting or transforming the key type
	 */
	static EntrustAsymKeyType getEncryptionKeyType(ClientSettings clientSettings) throws EntrustPKIXCMPException{
     	try {
	    	return EntrustAsymKeyType.getInstance( clientSettings==null ? null : clientSettings.getEncryptionKeyType() );
     	} catch (Exception e) {
            throw new EntrustPKIXCMPException("Invalid format for 'entrustEncKeyType' in the role policy certificate", e);
     	}
	 }

	 /**
	 * Extracts the 'user preferred encryption key type' from the client settings as an <code>EntrustAsymKeyType</code>
	 * @param clientSettings the client settings
	 * @return the 'user preferred encryption key type' extracted as an <code>EntrustAsymKeyType</code>
	 * @throws EntrustPKIXCMPException if an error occurs while extracting or transforming the key type
	 */
	static EntrustAsymKeyType getUserEncKeyType(ClientSettings clientSettings) throws EntrustPKIXCMPException{
     	try {
	    	return EntrustAsymKeyType.getInstance( clientSettings==null ? null : clientSettings.getUserEncKeyAlgm() );
     	} catch (Exception e) {
            throw new EntrustPKIXCMPException("Invalid format for 'entrustUserEncAlgm' in the main policy certificate", e);
     	}
	 }

	 /**
	  * Returns the candidate key type if it is stronger than the current one and supports key establishment,
	  * otherwise the current key type.
	  */
	 static EntrustAsymKeyType chooseStrongerKeyType( EntrustAsymKeyType currentTypeFound, EntrustAsymKeyType newTypeCandidate ) {
 		// A candidate replaces the current type only when it is non-null, stronger and supports
 		// key establishment.
 		if(newTypeCandidate != null && newTypeCandidate.isStrongerThan(currentTypeFound) && newTypeCandidate.supportsKeyEstablishment())
 			currentTypeFound = newTypeCandidate;
		return currentTypeFound;
	 }
	
	void setPkixVersion(int version){
		// Only versions 1 and 2 are accepted. Any other value throws and leaves the version
		// unchanged.
		if(!(version == 1 |
			 version == 2)
		  ) throw new IllegalArgumentException("The CMP version must be either 1 or 2");
		pkixVersion = version;
	}
	/**
	 * Set <code>validationInfo</code> only if <code>otherInfo</code> is not null
	 * @param otherInfo a <code>ValidationInfo</code>
	 */
	void setValidationInfo(ValidationInfo otherInfo){
		// A null argument keeps the current validation info.
		if(otherInfo != null)
			this.validationInfo = otherInfo;
	}
	
	int getPkixVersion()
	{
		return pkixVersion;
	}
	

    /**
     * Finds the <code>EntrustPKIXCMPInjectedCertReqInfo</code> corresponding to given <code>EntrustCertInfoId</code> in supplied <code>Map</code>
     * @param certId
     * @param insCertReqInfoMap
     * @return the matching entry, or null if none is found
     */
    EntrustPKIXCMPInjectedCertReqInfo findInjectedCertReqInfo(EntrustCertInfoId certId, Map insCertReqInfoMap) {
    	
		// Returns the first equivalent entry in the map's value order and skips null entries.
		if(certId == null || insCertReqInfoMap == null)
			return null;
		
		else {
			EntrustPKIXCMPInjectedCertReqInfo crd;
			Iterator insCertReqInfoIter = insCertReqInfoMap.values().iterator();
			while(insCertReqInfoIter.hasNext()) {
				crd = (EntrustPKIXCMPInjectedCertReqInfo)insCertReqInfoIter.next();
				if(crd == null)
					continue;
				EntrustCertInfoId certDefnId = crd.getCertDefnId();
				if(certDefnId.isEquivalent(certId)) {
					return crd;
				}
			}
		}
		
		return null;
	}
	/**
	 * Generates a 128 bit 'nonce' for use in either a sender or recipient nonce field of a PKIX-CMP PKIMessage.
	 * @return the nonce
	 */
	byte[] generateNonce()
	{
		// 16 random bytes, which is 128 bits.
		byte[] nonceBits = new byte[16];
		random.nextBytes(nonceBits);
		return nonceBits;
	}
	
}
