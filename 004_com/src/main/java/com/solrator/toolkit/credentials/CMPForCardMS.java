package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cardms.CardMSDigitalIDMgmtInfo;
import com.solrator.toolkit.asn1.cardms.CardMSKeyMgmtInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;

/** 
 * Provides PKIX-CMP communications on behalf of the
 * CardMS API.
 *
 */
public final class CMPForCardMS {
  /* Certificate management transaction descriptions */

  /** Initialization transaction */
  private static final String INITIALIZATION = "Initialization";
  /** Key Recovery transaction */
  private static final String KEY_RECOVERY = "Key Recovery";
  /** Certificate Store Synchronization transaction */
  private static final String CERT_STORE_SYNCH = "Certificate Store Synchronization";
  /** Key Update/Certification transaction */
  private static final String KEY_UPDATE_CERTIFICATION = "Key Update/Certification";

  /* Content for protected storage objects */

  /** Profile Version (A.K.A. Streaming File Format) */
  private static final String PROFILE_VERSION = "4";

  /**
   * Decrypts the supplied encrypted value and returns the private key.
   *
   * @param encryptedValue the encrypted value to be decrypted
   * @param decryptionKey the private key to decrypt the symmetric key
   * that is contained in the encrypted value
   * @return A private key
   * @exception EntrustPKIXCMPException if a problem occurs during
   * the decryption of the encrypted value
   */
  public static PrivateKey decryptEncryptedPrivateKey(EncryptedValue encryptedValue,
                                                      PrivateKey decryptionKey)
									throws EntrustPKIXCMPException {
  	// Delegates to PkixCmpSession, so the rules for the encrypted value and the decryption key are
  	// those of PkixCmpSession.decryptPrivateKey.
  	return PkixCmpSession.decryptPrivateKey(encryptedValue, decryptionKey);
  }

  /** CMP transport */
  private PkixCmpRaClient transaction;
  
  /** DN of the RA user */
  private Name raUserDN;
  
  /** Indicates whether or not user history is to be included as part of a
    * certain query response  */
  private boolean includeUserCertHistory;
  
  /** Desired digital identity management information */
  private CardMSDigitalIDMgmtInfo digitalIdMgmtInfo;
  
  /**
   * Current stream file information.
   * <ul>
   *   <li> key is a CertificateStreamKey
   *   <li> value is a sorted Set of CertKeyEntry objects
   * </ul>
   */
  private Map certStreams;
  
  /** The random token (16 random bytes, base64 encoded) with
    * slashes replaced by underscore characters.
    * This is set during a general message transaction and 
    * is reused for all stream identifiers created
    * during that transaction.
    */
  private String randomToken;
  
  /**  Profile Version (A.K.A. Streaming File Format) */
  private String profileVersion;

  /**
   * Creates an instance of this class
   *
   * @param transport the Entrust Authority Security Manager RA transport
   */
  public CMPForCardMS(ManagerTransport transport) {
    this.transaction = new PkixCmpRaClient(transport);
    this.profileVersion = PROFILE_VERSION;
  }

  /**
   * Creates an instance of this class
   *
   * @param transport the Entrust Authority Security Manager RA transport
   * @param raUser an RA user connected to the Entrust Authority Security Manager
   * that is activated with AA privileges
   */
  public CMPForCardMS(ManagerTransport transport, User raUser) {
	// A non-null raUserDN is what puts this instance in AA mode. Every later check on raUserDN ==
	// null treats the instance as normal mode.
	this.transaction = new PkixCmpRaClient(transport, raUser); 
	try {
	  // The DN kept here is the subject DN of the certificate returned by getCaCertificate(). An
	  // RA user who is not logged in is rejected as an unchecked IllegalArgumentException.
	  this.raUserDN = raUser.getCaCertificate().getSubjectDN_2();
	}
	catch (UserNotLoggedInException unlie) {
	  throw new IllegalArgumentException("The RA user must be logged in");
	}
    this.profileVersion = PROFILE_VERSION;
  }

  /**
   * Creates an instance of this class
   *
   * @param host the host name or IP address of the Entrust Authority
   * Security Manager RA
   * @param port the port number on which the Entrust Authority
   * Security Manager RA is listening
   */
  public CMPForCardMS(String host, int port) {
	if (host == null) throw new IllegalArgumentException("The EASM IP address is requried");
	// Only the host is checked for null; the port is passed to ManagerTransport unchecked.
	this.transaction = new PkixCmpRaClient(new ManagerTransport(host, port));
	this.profileVersion = PROFILE_VERSION;
  }
  
  /**
   * Specifies whether or not user history is to be included as part of a
   * certificate initialization or key recovery response.
   * @param include <code>true</code> if user certificate history is to be 
   * included; <code>false</code> otherwise.
   */
  public void setIncludeUserCertHistory(boolean include) {
	this.includeUserCertHistory = include;
  }
  
  /**
   * Returns <code>true</code> if user certificate history is to be included 
   * as part of a certificate initialization or key recovery response.   
   * @return <code>true</code> if user certificate history is to be included; 
   * <code>false</code> otherwise.
   */
  public boolean getIncludeUserCertHistory() {
	return this.includeUserCertHistory;
  }
  
  /**
   * Sets the list of certificates (cert chain) used to prove the integrity of a
   * PKIX-CMP response that is signed by the Entrust Authority Security Manager.
   *
   * @param certificateList a list of certificates that is consistent with the Entrust Authority
   * Security Manager's signature (protection) certificate.  Each certificate contained in the
   * list must be an instance of iaik.x509.X509Certificate.
   */
  void setCertificateList(List certificateList) {
    this.transaction.setProtocolSigningAlgs(certificateList);
  }
  
  /**
   * Returns the list of certificates (cert chain) that will be used to prove the integrity
   * a PKIX-CMP response signed by the Entrust Authority Security Manager.
   *
   * @return a list of certificates that is consistent with the Entrust Authority Security Manager's
   * signature (protection) certificate
   */
  List getCertificateList() {
    return this.transaction.getProtocolSigningAlgs();
  }
    
  /**
   * Starts a general message transaction with the Entrust Authority Security Manager.  Upon
   * successful completion of the general message transaction, a subsequent initialization,
   * key recovery, key update/certification, or certificate store synchronization transaction
   * can be performed.
   *
   * @param referenceNumber an Entrust Authority Security Manager reference number
   * @param authorizationCode an Entrust Authority Security Manager authorization code
   * @exception EntrustPKIXCMPException if the general message transaction fails
   * @exception IllegalArgumentException if null is provided for either the reference number
   * or authorization code
   */
  public void generalMessage(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode)
  									throws EntrustPKIXCMPException {
    if (referenceNumber == null) throw new IllegalArgumentException("The user's reference number is required");
    if (authorizationCode == null) throw new IllegalArgumentException("The user's authroization code is required");
    this.transaction.startGeneralMessage(referenceNumber, 
    							authorizationCode.getValidatedAuthorizationCode());
	// Only this reference-number variant sets randomToken. The administrator variant keeps
	// whatever token was set before, which is null if this method never ran.
	this.randomToken = generateRandomToken();
	this.digitalIdMgmtInfo = null;
	// The stream map is replaced, not cleared. groupCertificatesByStream writes into it without a
	// null check, so a general message must run before any certificate transaction that returns
	// certificates.
	this.certStreams = new HashMap();
  }

  /**
   * Starts a general message transaction with the Entrust Authority Security Manager
   * on behalf of an Administrator.  This action cannot be performed unless the CardMS API
   * has been configured to operate in AA (Administrator Authenticated) mode.
   *
   * @param userDN the user's DN
   * @exception EntrustPKIXCMPException if the general message transaction fails
   * @exception IllegalArgumentException if the user's DN is null
   * @exception IllegalStateException if CardMS API has be configured to operate in 
   * normal mode (not AA (Administrator Authenticated) mode)
   */
  public void generalMessage(Name userDN) throws EntrustPKIXCMPException {
    if (userDN == null) throw new IllegalArgumentException("The user's DN is required");
    // Administrator general messages are only possible when the RA-user constructor supplied
    // raUserDN.
    if (this.raUserDN == null) throw new IllegalStateException("An administrator protected"
	  								+ " general message transaction for an initialized"
	  								+ " user can only be done when the CardMS API has be"
	  								+ " configured to operate in AA mode");
    // The administrator variant leaves randomToken unchanged. It resets the management information
    // and the stream map the same way the other variant does.
    this.transaction.sendAdminGeneralMessage(userDN, this.raUserDN, null);
    this.digitalIdMgmtInfo = null;
    this.certStreams = new HashMap();
  }
  
  /**
   * Starts an initialization transaction with the Entrust Authority Security Manager
   * for all of the user's certificate definitions.
   */
  public void initializeAll(CardMSCertReqInfo[] certReqInfo, X509Certificate pvCertificate) 
  																	throws EntrustPKIXCMPException {
	// A null PV certificate gives a null package key, and checkKeyAlgorithm lets a null key
	// through.
	initializeAll((pvCertificate == null ? null : pvCertificate.getPublicKey()), certReqInfo);
  }

  /**
   * @see #initializeAll(CardMSCertReqInfo[], X509Certificate)
   */
  public void initializeAll(PublicKey cardPackagePublicKey, CardMSCertReqInfo[] certReqInfo) 
  																	throws EntrustPKIXCMPException {
  	checkKeyAlgorithm(cardPackagePublicKey);
    this.transaction.runInitialization(buildCertReqMap(certReqInfo, INITIALIZATION, null),
    									cardPackagePublicKey, null);
	groupCertificatesByStream();    						  
  }
  
  /**
   * Starts an initialization transaction with the Entrust Authority Security Manager
   * for the certificate definitions contained in the certificate request information.
   *
   * @see #initializeAll(CardMSCertReqInfo[], X509Certificate)
   */
  public void initializeSelected(CardMSCertReqInfo[] certReqInfo, X509Certificate pvCertificate)
  																	throws EntrustPKIXCMPException {
	initializeSelected((pvCertificate == null ? null : pvCertificate.getPublicKey()), certReqInfo);
  }

  /**
   * @see #initializeSelected(CardMSCertReqInfo[], X509Certificate)
   */
  public void initializeSelected(PublicKey cardPackagePublicKey, CardMSCertReqInfo[] certReqInfo)
  																	throws EntrustPKIXCMPException {
  	checkKeyAlgorithm(cardPackagePublicKey);
	// A non-null filter set makes buildCertReqMap reject an empty array. It also skips certificate
	// definitions that have no request entry instead of filling them in.
	Map certReqMap = buildCertReqMap(certReqInfo, INITIALIZATION, new HashSet());
    this.transaction.runInitialization(certReqMap, cardPackagePublicKey, null);
	groupCertificatesByStream();    						  
  }  
  
  /**                                                     
   * Starts a recovery transaction with the Entrust Authority Security Manager
   * for all of the user's certificates and corresponding private keys.
   *
   * @see #initializeAll(CardMSCertReqInfo[], X509Certificate)
   */
  public void recoverAll(CardMSCertReqInfo[] certReqInfo, X509Certificate pvCertificate)
     															throws EntrustPKIXCMPException {
	recoverAll((pvCertificate == null ? null : pvCertificate.getPublicKey()), certReqInfo);
  }
  
  /**
   * @see #recoverAll(CardMSCertReqInfo[], X509Certificate)
   */
  public void recoverAll(PublicKey cardPackagePublicKey, CardMSCertReqInfo[] certReqInfo)
     															throws EntrustPKIXCMPException {
  	checkKeyAlgorithm(cardPackagePublicKey);
	// For key recovery, buildCertReqMap keeps only client-generated entries that carry a public
	// key. The map can therefore be empty even when certReqInfo is not.
	Map certReqMap = buildCertReqMap(certReqInfo, KEY_RECOVERY, null);
	this.transaction.runKeyRecovery(certReqMap, cardPackagePublicKey, null);
	groupCertificatesByStream();    						  
  }
  
  /**                           
   * Starts a recovery transaction with the Entrust Authority Security Manager
   * for the certificate definitions contained in the certificate request information.
   * Retrieved certificates of other certificate definitions are discarded.
   *
   * @see #recoverAll(CardMSCertReqInfo[], X509Certificate)
   */
  public void recoverSelected(CardMSCertReqInfo[] certReqInfo, X509Certificate pvCertificate)
     															throws EntrustPKIXCMPException {
  	recoverSelected((pvCertificate == null ? null : pvCertificate.getPublicKey()), certReqInfo);
  }
  
  /**
   * @see #recoverSelected(CardMSCertReqInfo[], X509Certificate)
   */
  public void recoverSelected(PublicKey cardPackagePublicKey, CardMSCertReqInfo[] certReqInfo)
     															throws EntrustPKIXCMPException {
  	checkKeyAlgorithm(cardPackagePublicKey);
    Set certDefnFilter = new HashSet();
    Map certReqMap = buildCertReqMap(certReqInfo, KEY_RECOVERY, certDefnFilter);
	this.transaction.runKeyRecovery(certReqMap, cardPackagePublicKey, null);
	// This prunes the transaction's own certificate list in place, before grouping. Dropped
	// entries are gone for getDigitalIdRepresentation as well, and entries with no certificate
	// definition ID are always dropped.
	for (Iterator i = this.transaction.certificateList.iterator(); i.hasNext();) {
	  EntrustCertInfoId thisCertDefn = ((CertKeyEntry)i.next()).getCertDefnId();
	  if (thisCertDefn == null || !certDefnFilter.contains(thisCertDefn)) {
		i.remove();
	  }
	}
	groupCertificatesByStream();    						  
  }
  
  /**
   * Starts a key update/certification transaction with the Entrust Authority Security Manager
   * using the provided digital identity management information.  Management requests for
   * which certificates were returned are cleared from the management information.
   *
   * @see #initializeAll(CardMSCertReqInfo[], X509Certificate)
   */
  public void keyUpdateAndCertification(CardMSCertReqInfo[] certReqInfo,
  										X509Certificate pvCertificate,
                                        CardMSDigitalIDMgmtInfo digitalIDMgmtInfo) 
  													throws EntrustPKIXCMPException {
    keyUpdateAndCertification((pvCertificate == null ? null : pvCertificate.getPublicKey()),
    								certReqInfo, digitalIDMgmtInfo);
  }
    
  /**
   * @see #keyUpdateAndCertification(CardMSCertReqInfo[], X509Certificate, CardMSDigitalIDMgmtInfo)
   */
  public void keyUpdateAndCertification(PublicKey cardPackagePublicKey,
  										CardMSCertReqInfo[] certReqInfo,
                                        CardMSDigitalIDMgmtInfo digitalIDMgmtInfo) 
  													throws EntrustPKIXCMPException {
    checkKeyAlgorithm(cardPackagePublicKey);
	Map certReqMap = buildCertReqMap(certReqInfo, KEY_UPDATE_CERTIFICATION, null);
  	// Validation must follow buildCertReqMap because it writes the latest certificate and the
  	// management reason into the request objects in certReqMap. It must also precede doKeyUpdate
  	// so those values are sent.
  	validateDigitalIdMgmtInfo(KEY_UPDATE_CERTIFICATION, digitalIDMgmtInfo, certReqMap);
    this.transaction.doKeyUpdate(certReqMap, null, null, cardPackagePublicKey, null);
    groupCertificatesByStream();
    // The caller's object is kept by reference and changed in place below. Once it is set,
    // getDigitalIdRepresentation refuses to run and the MS-CAPI representation takes its non-null
    // branch.
    this.digitalIdMgmtInfo = digitalIDMgmtInfo;  
    
    /* Remove management requests that were successfully processed */
	for (Iterator i = digitalIDMgmtInfo.getKeyMgmtInfo(); i.hasNext();) {
	  CardMSKeyMgmtInfo keyInfo = (CardMSKeyMgmtInfo)i.next();
	  if (keyInfo.getMgmtReqReason() == null) continue;
	  EntrustCertInfoId certTypeId = keyInfo.getCertTypeId();
	  EntrustCertInfoId certDefnId = keyInfo.getCertDefnId();
  	  for (Iterator j = this.transaction.getCertificateList().iterator(); j.hasNext();) {
  	  	CertKeyEntry certKeyEntry = (CertKeyEntry)j.next();
  	  	if (certKeyEntry != null && certTypeId.isEquivalent(certKeyEntry.getCertTypeId())
                             && certDefnId.isEquivalent(certKeyEntry.getCertDefnId())) {
		  keyInfo.setMgmtReqReason(null);
		  break;
        }                           
      }
    }
  }
  
  /**
   * Starts a certificate store synchronization transaction with the Entrust Authority Security
   * Manager using the provided digital identity management information.  Management requests
   * that were satisfied by the returned certificates are cleared from the management information.
   *
   * @see #initializeAll(CardMSCertReqInfo[], X509Certificate)
   */
  public void certStoreSynch(X509Certificate pvCertificate,
  							 CardMSDigitalIDMgmtInfo digitalIdMgmtInfo)	throws EntrustPKIXCMPException {
    certStoreSynch(digitalIdMgmtInfo, (pvCertificate == null ? null : pvCertificate.getPublicKey()));
  }
  
  /**
   * @see #certStoreSynch(X509Certificate, CardMSDigitalIDMgmtInfo)
   */
  public void certStoreSynch(CardMSDigitalIDMgmtInfo digitalIdMgmtInfo, 
  							 PublicKey cardPackagePublicKey) throws EntrustPKIXCMPException {
    checkKeyAlgorithm(cardPackagePublicKey);
  	// A null request map means no latest certificate or reason is injected; only the checks run.
  	validateDigitalIdMgmtInfo(CERT_STORE_SYNCH, digitalIdMgmtInfo, null);
    this.transaction.doSignedKeyRecovery(null, null, null, cardPackagePublicKey, null);
    groupCertificatesByStream();
    this.digitalIdMgmtInfo = digitalIdMgmtInfo;  
    
	// The synchronization flag is cleared before the reasons are examined, whether or not any
	// reason is cleared afterwards.
	digitalIdMgmtInfo.setCertStoreSynch(false);
	Date eventInfoDate = this.transaction.getEventInfo().getEventTime();
	for (Iterator i = digitalIdMgmtInfo.getKeyMgmtInfo(); i.hasNext();) {
	  CardMSKeyMgmtInfo keyInfo = (CardMSKeyMgmtInfo)i.next();
	  EntrustEventReason eventReason = keyInfo.getMgmtReqReason();
	  if (eventReason == null) continue;
	  // forceUpdate and dnChange need a certificate issued at or after the event time. Any other
	  // reason only needs a certificate newer than the latest one already held.
	  boolean reissueOperation = (eventReason.equals(EntrustEventReason.forceUpdate)
                                 || eventReason.equals(EntrustEventReason.dnChange));
      Date latestMgmtReqCertTime = null;
      X509Certificate latestMgmtReqCert = keyInfo.getLatestCert();
      if (latestMgmtReqCert != null) latestMgmtReqCertTime = latestMgmtReqCert.getNotBefore();
	  EntrustCertInfoId certTypeId = keyInfo.getCertTypeId();
	  EntrustCertInfoId certDefnId = keyInfo.getCertDefnId();
  	  for (Iterator j = this.transaction.getCertificateList().iterator(); j.hasNext();) {
  	  	CertKeyEntry certKeyEntry = (CertKeyEntry)j.next();
  	  	if (certKeyEntry != null && certTypeId.isEquivalent(certKeyEntry.getCertTypeId())
                             	 && certDefnId.isEquivalent(certKeyEntry.getCertDefnId())) {
          if (reissueOperation) {  //Issuance is to follow the management request event
            // A certificate whose notBefore is before the event time does not count. One with
            // notBefore equal to the event time clears the reason. With no event time, any
            // matching certificate clears it.
            if (eventInfoDate != null && eventInfoDate.after(certKeyEntry.getCertificate().getNotBefore())) continue;
        	keyInfo.setMgmtReqReason(null);
            break;
          }
          // notBefore must be strictly later than the held certificate. With held time T and a
          // returned certificate at T, the reason stays; at T plus one second, it is cleared. With
          // no held certificate, any match clears it.
          if (latestMgmtReqCertTime == null
          	  || latestMgmtReqCertTime.before(certKeyEntry.getCertificate().getNotBefore())) {
			keyInfo.setMgmtReqReason(null);
            break;  
          }                               
        }  
      }  
	}
  }
  
  /** 
   * Makes a confirmation request for all previously retrieved
   * certificates
   */
  public void confirmation() throws EntrustPKIXCMPException {
  	this.transaction.confirm();
  }
  
  /** 
   * Makes an error request
   */
  public void error(String error) {
  	this.transaction.sendError(error);
  }    
  
  /**
   * Returns a POP object for the supplied public key and authorization code.
   * The authorization code is used to generate a password based MAC.
   *
   * @param publicKey the public key for which a POP will be generated
   * @return a proof of possession object for the supplied public key
   */
  public POPOSigningKeyInput generatePOPOSigningKeyInput(PublicKey publicKey, 
  														 AuthorizationCode authorizationCode) {
    checkKeyAlgorithm(publicKey);
    POPOSigningKeyInput popoSigningKeyInput = null;
    
	try {
  	  /* Generate the POP object */
      popoSigningKeyInput = 
    	this.transaction.buildPopSigningKeyInput(publicKey,
    											 authorizationCode.getValidatedAuthorizationCode(), 
                 					 			 null);
	}
	catch (EntrustPKIXCMPException cmpe) {
	  // The checked exception becomes an unchecked SecurityException, and its cause is not
	  // attached.
	  throw new SecurityException("Unable to calculate a password based MAC: Please ensure "
	  								+ "that the Entrust provider is installed");
	}
												   
    return popoSigningKeyInput;
  }  

  /** 
   * Returns a CRMF PKIArchiveOptions object that contains the supplied 
   * client generated private key encrypted for the backup certificates.
   *
   * @param privateKey the client generated private key to be backed up
   * @return a CRMF PKIArchiveOptions object that contiains the 
   * encrypted client private key
   * @exception EntrustPKIXCMPException a problem occured while encrypting the private key
   */
  public PKIArchiveOptions generatePKIArchiveOptionsForClientGenBackup(PrivateKey privateKey) 
  																					throws EntrustPKIXCMPException {
    checkKeyAlgorithm(privateKey);
  	ClientSettings clientSettings = this.transaction.getClientSettings();
  	
  	/* Retrieve appropriate client protocol and client policy user info */
  	X509Certificate[] encryptionCertificates = this.transaction.getEncryptionCertificates();
  	// Both values come from a completed general message. Without one, the key cannot be encrypted
  	// for backup.
  	if (clientSettings == null || encryptionCertificates == null) {
  	  throw new IllegalStateException("Before a client generated private key can be encrypted "
  	  									+ "for backup, a General Message transaction must be successfully completed");
    }	
  	
  	/* Generate the encrypted value */
	EncryptedValue encryptedKey = null;
	try {
	  // Any failure during encryption, checked or unchecked, is wrapped with its cause in
	  // EntrustPKIXCMPException.
	  encryptedKey = PkixCmpSession.encryptPrivateKey
	  							(privateKey, clientSettings.getProtocolSymmetricEncAlgs(), 
                               	 encryptionCertificates);
	}
	catch (Exception e) {
	  throw new EntrustPKIXCMPException("Unable to encrypt the client generated private key that requires backup", e);
	}
                                   
    /* Generate the PKIArchiveOptions object (choice 0: encrypted private key) */
  	PKIArchiveOptions pkiArchiveOptions = new PKIArchiveOptions(0, encryptedKey);
    return pkiArchiveOptions;
  }
  
  /**
   * Returns the retrieved client-only settings defined in the
   * user's certificate type
   *
   * @return a collection of client-only settings defined in
   * the user's certificate type
   */
  public ClientSettings getClientSettings() {
  	return this.transaction.getClientSettings();
  }
  
  /**
   * Returns the retrieved certificate policies defined in the
   * user's certificate type
   *
   * @return a collection of certificate policies defined in the
   * user's certificate type
   */
  public EntrustCertTypeSettings getCertPolicySettings() {
    return this.transaction.getCertTypeSettings();
  }

  /**
   * Generates a protocol encryption key pair
   * that is used to protect the private key(s) during transport
   *
   * @param keyRequirements protocol encryption key pair requirements
   * information = Iterator of com.solrator.toolkit.x509.policies.Algorithm
   * @return the protocol encryption private/public key pair
   */
  public KeyPair generateClientProtlEncKeys(boolean purelyLocalToolkitUsage, 
  											Iterator keyRequirements)
  											throws EntrustPKIXCMPException {
    return this.transaction.generateKeys(purelyLocalToolkitUsage, keyRequirements, null);
  }

  /**
   * Retrieved user state information 
   * 
   * @return a user state
   */
  public EntrustState getUserState() {
  	return transaction.getState();
  }

  /** 
   * Retrieves the digital identity in the form of an array of PKCS#11 token 
   * objects.  Only available following an initialization or key recovery transaction.
   * 
   * @param optPasswordHistory a password history to be 
   * stored with the user's digital identity; or null if a password history is not 
   * to be stored with the user's digital identity
   * @return an array of PKCS#11 token objects
   */
  public P11StorageObject[] getDigitalIdRepresentation(SecureStringBuffer optPasswordHistory) {
	// certStreams is null until a general message runs. digitalIdMgmtInfo is non-null only after a
	// key update or certificate store synchronization. Either condition blocks this method.
	if (this.certStreams == null || this.digitalIdMgmtInfo != null) {
  	  throw new IllegalStateException("The digital identity representation can only be"
  	  									+ " accessed (using this API) following an initialization or key"
  	  									+ " recovery transaction");
  	}
  	
  	List p11objects = new LinkedList();
  	
  	// Client settings must already be retrieved, so this also depends on a prior general message.
  	boolean publicTokenCerts = this.transaction.getClientSettings().getPublicTokenCerts();
  	Mac publicTokenMac = null; 
  	if (publicTokenCerts) {
  	  // The 16-byte secret is stored on the token as AuxProtSecret so the MACs written below can
  	  // be checked later. One Mac instance built from it covers every certificate in this call.
  	  byte[] secret = new byte[16];
  	  this.transaction.random.nextBytes(secret);
  	  p11objects.add(new P11DataObject(Boolean.TRUE, "AuxProtSecret", secret));
  	  Key key = TokenMacUtil.createKey(secret);
  	  publicTokenMac = TokenMacUtil.createMac(key);
  	}
  	
	// This uses the constant, not profileVersion. Every constructor sets both to the same value.
	p11objects.add(new P11DataObject(Boolean.TRUE, "Password Token", null, "Profile Version=" 
  										+ PROFILE_VERSION));
  	
  	// Without a password history, the Protected object is still written, with an empty value.
  	String protectedValue = "";
  	if (optPasswordHistory != null) {
  	  String encodedHist = Util.toASCIIString(Util.Base64Encode((new PasswordHistoryEncoder(optPasswordHistory)).getEncoded()));
  	  protectedValue = "pwHistory=" + encodedHist;
    }
	p11objects.add(new P11DataObject(Boolean.TRUE, "Protected", null, protectedValue));
  	
    Options options = new Options();
    options.load(this.transaction);
    StringBuffer buffer = new StringBuffer();
    // Each option becomes one "key=value" line ending in a newline, in the iteration order of the
    // map returned by Options.
    for (Iterator i = options.getValues().entrySet().iterator(); i.hasNext();) {
	  Map.Entry entry = (Map.Entry)i.next();
	  buffer.append(entry.getKey());
	  buffer.append('=');
	  buffer.append(entry.getValue());  
	  buffer.append('\n');
	}
    p11objects.add(new P11DataObject(Boolean.TRUE, "Options", null, buffer.toString()));
  	
  	// CA and root certificates pass macToId true, so with public token certificates their MAC
  	// object is labelled after the certificate label. Intermediate certificates pass false and get
  	// a MAC-derived label instead.
  	addCertificateObjects(p11objects, publicTokenCerts, "CA Certificates", null, 
  								this.transaction.getImmediateCaCertificate(), true, publicTokenMac, null, null, null);
    
    X509Certificate rootCert = this.transaction.getSecondCaCertificate();
    if (rootCert != null) {
      addCertificateObjects(p11objects, publicTokenCerts, "ROOT CA", null, 
      							rootCert, true, publicTokenMac, null, null, null);
    }
  	
    List otherCerts = this.transaction.getOtherCertificates();
    if (otherCerts != null) {
 	  for (Iterator i = otherCerts.iterator(); i.hasNext();) {
  		X509Certificate extraCert = (X509Certificate)i.next();
  		// Intermediate certificates use the label from TokenCertificate.createLabel, as ASCII
  		// bytes, for their ID.
  		addCertificateObjects(p11objects, publicTokenCerts, "Intermediate CA Certificates", 
  							  Util.toASCIIBytes(TokenCertificate.createLabel(extraCert)), 
  							  extraCert, false, publicTokenMac, null, null, null);
  	  }
  	}

    /* Move all certificates to a list of token certificates in a uniform format */
	PrivateKeyProtector keyProtector = new PrivateKeyProtector();
	try {
	  keyProtector.protect(this.transaction);
	} catch (KeyException ke) {
	  // A KeyException here is rethrown as an unchecked RuntimeException that carries only the
	  // message.
	  throw new RuntimeException("Logic Error: An error occured while protecting a user private key in memory, but this"
	  								+ " should be impossible because private key does not exist in memory,"
	  								+ " it exists on a token: " + ke.getMessage());
	}
	Iterator i = this.transaction.getCertificateList().iterator();
	// Both dates start at zero, so only a certificate with notBefore after the epoch can be
	// selected. The strict comparison keeps the first certificate seen when two share a notBefore.
	long encKeyDate = 0, verKeyDate = 0;
	BigInteger encryptionKeyId = null;
	BigInteger verificationKeyId = null;
	Map privateKeys = new HashMap();
	/* Find the most recent encryption and verification keys */
	while(i.hasNext()) {
	  CertKeyEntry entry = (CertKeyEntry)i.next();
	  // The IDs recorded for the latest encryption and verification entries are certificate type
	  // IDs. Later they are compared with details.getId() of each token certificate.
	  BigInteger id = entry.getCertTypeId().getId();
	  X509Certificate tkCert = entry.getCertificate();
	  long creationDate = tkCert.getNotBefore().getTime();
	  if (tkCert != null) checkKeyAlgorithm(tkCert.getPublicKey());
	  // Encrypted keys are indexed by certificate object. The key object below looks them up with
	  // the certificate taken from the token certificate list.
	  privateKeys.put(tkCert, entry.getEncryptedPrivateKey());
  	  String certDefnString = entry.getCertDefnId().getName();
  	  if ("Encryption".equals(certDefnString)) {
  	    if (creationDate > encKeyDate) {
  	  	  encKeyDate = creationDate;
  	  	  encryptionKeyId = id;
        }
  	  }
  	  else if ("Verification".equals(certDefnString)) {
  	    if (creationDate > verKeyDate) {
  	  	  verKeyDate = creationDate;
  	  	  verificationKeyId = id;
        }
  	  }
    }
    
    /* Add certificates and associated keys in reverse order */
    List tokenCertificates = keyProtector.getTokenCertificates();
    // The list is walked from its last element to its first, so objects are added in reverse of
    // the order getTokenCertificates returns.
    for (ListIterator li = tokenCertificates.listIterator(tokenCertificates.size()); li.hasPrevious();) {
      TokenCertificate tkCert = (TokenCertificate)li.previous();
      CertificateDetails details = tkCert.getDetails();
      BigInteger thisId = details.getId();
      String certDefn = details.getCertDefnName();
      String label = tkCert.getLabel();
      byte[] id = Util.toASCIIBytes(label);
      Boolean cryptDecryptPerm = Boolean.TRUE;
      Boolean signVerifyPerm = Boolean.TRUE;
      Integer permissions= tkCert.getDetails().getPermissions();
      // With no permissions, both flags stay TRUE. Bit value 4 alone controls crypt/decrypt.
      // Sign/verify is cleared only when bits 1 and 2 are both off. For example, 3 gives crypt
      // FALSE and sign TRUE, 4 gives crypt TRUE and sign FALSE, and 0 gives both FALSE.
      if (permissions != null) {
      	int iper = permissions.intValue();
      	if ((iper & 4) == 0) {
      	  cryptDecryptPerm = Boolean.FALSE;
        }
      	if ((iper & 1) == 0
      		&& (iper & 2) == 0) {
      	  signVerifyPerm = Boolean.FALSE;
        }
      }
      String streamingFileName = formatStreamId(this.profileVersion, details.getCertTypeId(), details.getCertDefnId(),
      											details.getStreamIndex().intValue(), this.randomToken); 
      // Only the entry matching both the "Encryption" definition name and the selected ID is
      // marked current. The signing key is chosen the same way for "Verification".
      boolean iscur = (objectsEqual("Encryption", certDefn)
                      	&& objectsEqual(encryptionKeyId, thisId));
      boolean isSigningKey = objectsEqual("Verification",
                              certDefn) && objectsEqual(verificationKeyId, thisId);
      String types = "Keys";
      if (iscur) types = "Private Keys";
      else if (isSigningKey) types = "Signing Key";
      X509Certificate certificate = tkCert.getCertificate();
      // The key object and its data object are added even for historical certificates, and before
      // the history setting is checked.
      P11PrivateKeyObject p11KeyObj = new P11PrivateKeyObject(types, id, Boolean.TRUE, cryptDecryptPerm, signVerifyPerm,
                        Boolean.FALSE, details.getCertDefnId(), (EncryptedValue)privateKeys.get(certificate), streamingFileName);
      p11objects.add(p11KeyObj);
      String dataName = TokenMacUtil.getDataObjectLabel(label);
      p11objects.add(new P11DataObject(Boolean.TRUE, dataName, "Entrust", details.getDataValue()));
  	  String certTypes = "Certificates";
      // When history is excluded, a historical certificate skips only the certificate objects. Its
      // private key and data objects are already in the list.
      if (details.isHistorical()== true) {
        if (!this.includeUserCertHistory) continue;
      }
      else {
        if (iscur) certTypes = "User Certificate";
        else if (isSigningKey) certTypes = "Signing Certificate";
        // The Certificate History object is added only for the current encryption certificate,
        // with the same ID as its key.
        if (iscur) p11objects.add(new P11DataObject(Boolean.TRUE, "Certificate History", id));
      }                            
      // macToId is true only for the generic "Certificates" label. Current and signing
      // certificates therefore get a MAC-derived label.
      addCertificateObjects(p11objects, publicTokenCerts, certTypes, id, 
      						certificate, certTypes.equals("Certificates"), publicTokenMac, 
      						details.getCertDefnId(), streamingFileName, p11KeyObj);
    }

    return (P11StorageObject[])p11objects.toArray(new P11StorageObject[p11objects.size()]);
  }

  /**
   * Retrieves the digital identity, in the form of a sorted array of MS-CAPI key
   * containers.  Only available following a certificate management transaction.
   * 
   * @return an array of MSCAPI key containers 
   */
  public MscapiKeyContainer[] getMscapiDigitalIdRepresentation() {
	if(this.certStreams == null) {
  	  throw new IllegalStateException("The MS-CAPI digital identity representation can only "
  	  									+ "be accessed following an certificate management transaction "
  	  									+ "(initialization, key recovery, certificate store "
  	  									+ "synchronization, key update/certification)");
  	}
  	
  	List keyContainers = new LinkedList();
  	
  	Iterator i = this.certStreams.entrySet().iterator();
  	
  	// With no management information (initialization or recovery), every stream is written from
  	// index 0 upward, in the set's iteration order. Each ID uses profileVersion and randomToken.
  	if (this.digitalIdMgmtInfo == null) {
	  while (i.hasNext()) {
		int streamFileIndex = -1;
		for (Iterator j = ((Set)((Map.Entry)i.next()).getValue()).iterator(); j.hasNext();) {
		  CertKeyEntry entry = (CertKeyEntry)j.next();
		  streamFileIndex++;
		  if (entry != null && entry.getCertificate() != null) checkKeyAlgorithm((entry.getCertificate()).getPublicKey());
		  String streamingFileName = formatStreamId(this.profileVersion, entry.getCertTypeId(),
		  											entry.getCertDefnId(), streamFileIndex, this.randomToken);
		  keyContainers.add(new MscapiKeyContainer(entry, streamingFileName));
		}
	  }
  	}
  	else {
  	  // With management information, stream IDs take the format ID and the ID string from that
  	  // information instead of profileVersion and randomToken.
  	  String formatId = this.digitalIdMgmtInfo.getFormatId();
  	  String entrustId = this.digitalIdMgmtInfo.getEntrustId(); 	  
	  while (i.hasNext()) {
		Map.Entry entry = (Map.Entry)i.next();
        CertificateStreamKey key = (CertificateStreamKey)entry.getKey();
        EntrustCertInfoId certTypeId = key.getCertTypeId();
      	EntrustCertInfoId certDefnId = key.getCertDefnId();
      	
   		/* Get the management information object that corresponds to the current certificate stream */
   		CardMSKeyMgmtInfo matchingKeyMgmtInfo = null;
   		for (Iterator j = this.digitalIdMgmtInfo.getKeyMgmtInfo(); j.hasNext();) {
     	  CardMSKeyMgmtInfo keyMgmtInfo = (CardMSKeyMgmtInfo)j.next();
     	  if (certTypeId.isEquivalent(keyMgmtInfo.getCertTypeId())
     	  	  && certDefnId.isEquivalent(keyMgmtInfo.getCertDefnId())) {
     	  	matchingKeyMgmtInfo = keyMgmtInfo;
     	  	break;
     	  }
        }                                     
		// Streams that have no matching management entry produce no containers.
		if (matchingKeyMgmtInfo == null) continue;
  		
  		X509Certificate latestCertFromCardPackage = matchingKeyMgmtInfo.getLatestCert();
  		
  		/* Add all certificates for the current certificate stream */
  		int streamFileIndex = -1;
  		// Numbering continues after the stored index because of the pre-increment below. A stored
  		// index of 2 makes the first new container 3. With no stored index, the first is 0.
  		if (matchingKeyMgmtInfo.getStreamIndex ()!=null) 
  			streamFileIndex = matchingKeyMgmtInfo.getStreamIndex().intValue(); 
	    for (Iterator j = ((Set)entry.getValue()).iterator(); j.hasNext();) {
  		  CertKeyEntry certKeyEntry = (CertKeyEntry)j.next();
  		  if (certKeyEntry != null && certKeyEntry.getCertificate() != null) checkKeyAlgorithm((certKeyEntry.getCertificate()).getPublicKey());
  		  /* Skip certificates that are not newer than the latest certificate already held */
  		  if (latestCertFromCardPackage != null) {
  			Date backTimeOfCertOnCardPackage = latestCertFromCardPackage.getNotBefore();
  			Date yetAnotherCertTime = certKeyEntry.getCertificate().getNotBefore();
  			// Only a certificate strictly newer than the one on the card package is added. Once
  			// one is found, the reference is cleared, and every later entry in the set's iteration
  			// order is added without comparison.
  			if (yetAnotherCertTime.after(backTimeOfCertOnCardPackage)) latestCertFromCardPackage = null;
			else continue;
		  }
		  
		  String streamingFileName = formatStreamId(formatId, certKeyEntry.getCertTypeId(), certKeyEntry.getCertDefnId(), 
		                                            ++streamFileIndex, entrustId);
  		  keyContainers.add(new MscapiKeyContainer(certKeyEntry, streamingFileName));
		}
      }
  	}
    
    /* Sort the key containers */
    Collections.sort(keyContainers, new MscapiContainerComparator());
    
	return (MscapiKeyContainer[])keyContainers.toArray(new MscapiKeyContainer[keyContainers.size()]);
  }
  
  /**
   * Only the algorithm names "EC" and "ECDSA" are rejected. A null key or a null algorithm name
   * passes. The rejection is an unchecked RuntimeException.
   */
  private void checkKeyAlgorithm(Key key) {
  	if (key == null) return;
	String algorithm = key.getAlgorithm();
	if (algorithm != null) algorithm.toUpperCase();
	if ("EC".equals(algorithm) || "ECDSA".equals(algorithm)) {
	  throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by"
	  							 + " the CardMS API");
	}
  }
  
  private void addCertificateObjects(List p11objects, boolean createAsData, String label, 
  									 byte[] id, X509Certificate tkCert, boolean macToId, Mac publicTokenMac, 
  									 EntrustCertInfoId certDefnId, String streamID, 
  									 P11PrivateKeyObject corespondingPrivate) {
	byte[] encodecCert = DerCoder.encode(tkCert.toASN1Object());
  	// This encodes the subject DN of tkCert, and that value is what is passed in the issuer
  	// position.
  	byte[] issuer = DerCoder.encode(tkCert.getSubjectDN_2().toASN1Object());
  	// The first argument is the inverse of createAsData. With public token certificates, the
  	// certificate object is created with that flag false and a MAC data object is added beside it.
  	P11X509CertificateObject x509CertificateObject = new P11X509CertificateObject(!createAsData, label, issuer, id, 
  										   									 	  encodecCert, certDefnId, streamID);
  	p11objects.add(x509CertificateObject);
  	// The certificate object is linked back to its private key object so the two can be paired.
  	if (corespondingPrivate != null) corespondingPrivate.setCertificateObject(x509CertificateObject);
  	
  	if (createAsData) {
  	  // publicTokenMac is non-null exactly when createAsData is true, because both come from
  	  // getPublicTokenCerts. doFinal resets the Mac, so the same instance can serve the next
  	  // certificate.
  	  byte[] certificateMac = publicTokenMac.doFinal(encodecCert);
  	  // With macToId, the MAC is the value of an object labelled after the certificate. Otherwise
  	  // the MAC, as a string, becomes the label of an empty object.
  	  if (macToId) p11objects.add(new P11DataObject(Boolean.TRUE, label + "-MAC", certificateMac));
  	  else p11objects.add(new P11DataObject(Boolean.TRUE, Util.toString(certificateMac, "") + "-MAC",  "Entrust", null));  
    }
  }
  
  /**
   * Creates a map that holds the supplied cert def/cert req information combinations and checks
   * the cert req info against the user's certificate type.
   *
   * <ul>
   *		<li> key is cert def id; value is cert req info object
   * </ul>
   *
   * @param certReqInfo elements that comprise the certificate request operation
   * @param transactionDescription text description of the transaction
   * @param injectedCertDefnIds a set to retrieve each injected cert def ID that was provided; may be null
   * @return a map of cert req info keyed by cert def ID
   */
  private Map buildCertReqMap(CardMSCertReqInfo[] certReqInfo, String transactionDescription, Set injectedCertDefnIds) {
  	/* Check certificate request information array for basic structure problems */
  	if (certReqInfo == null || (injectedCertDefnIds != null && certReqInfo.length == 0)) throw new IllegalArgumentException(
																		"Certificate request information is required");
  	
  	/* Convenience assignments and variables */
  	Map returnCertReqMap = new HashMap();
  	// Without certificate type settings, no entry is checked, and an empty map is returned.
  	EntrustCertDefnSettings certDefnSettings;
	boolean hasBackup, hasEncUsage;
	
    if (this.transaction.certTypeSettings!=null) {
      /* Check that all of the supplied certificate definitions are under user's certificate type.  Also build 
       * certificate request info map in which the certificate definitions are unique 
       */
      for (int i = 0; i < certReqInfo.length; i++) {
    	CardMSCertReqInfo certReqInfoElement = certReqInfo[i];
    	if (certReqInfoElement == null) continue;
    	
    	/* Check that injected certificate definition ID is under the user's certificate type */
    	EntrustCertInfoId certDefnId = certReqInfoElement.getCertDefnId();
    	// The supplied ID is resolved through the user's certificate type. An unknown definition
    	// ID is rejected, and null elements are skipped.
    	certDefnSettings = this.transaction.certTypeSettings.getCertdefn(certDefnId);
    	if (certDefnSettings == null) {
      	  throw new IllegalArgumentException("Invalid certificate request information: A certificate definition identifier"
      	  									   + " was injected for a certificate definition that does not exist in"
      	  									   + " the user's certificate type: '" + certDefnId.toMessageString() + "'");
   	    }
   	    
   	    /* Check that certificate definition is not in the set more than once, using the cert def ID
   	     * taken from the certificate definition settings
   	     */
   	    EntrustCertInfoId settingsCertDefnId = certDefnSettings.getCertdefn();
   	    // The map is keyed by the ID from the settings, not the supplied ID. Two supplied IDs that
   	    // resolve to the same definition are therefore reported as duplicates.
   	    if (returnCertReqMap.containsKey(settingsCertDefnId)) {
      	  throw new IllegalArgumentException("Invalid certificate request information: Multiple certificate request information objects were provided for the '"
                                                + settingsCertDefnId.toMessageString()
                                                + "' certificate definition; only a single certificate request information object is allowed for each certificate definition");
        }
        
		/* Place certificate request information in the map */
		returnCertReqMap.put(settingsCertDefnId, certReqInfoElement);
		
		// The filter receives the settings' ID, which is the same form recoverSelected compares
		// with returned certificates.
		if (injectedCertDefnIds != null) injectedCertDefnIds.add(settingsCertDefnId);
		
   	    /* Check that x509 extensions are not included when operating in normal mode */
   	    if (this.raUserDN == null && certReqInfoElement.getX509Extensions() != null) {
      	  throw new IllegalArgumentException("Invalid certificate request information: Requested X.509 certificate"
      								+ " extensions were provided while operating PKIX-CMP in normal mode (not"
      								+ " AA mode); X.509 certificate extensions can only be requested when operating"
      								+ " PKIX-CMP in AA mode");
      	}   	     	 
   	    
   	    /* Reject unsupported key algorithms */
   	    checkKeyAlgorithm(certReqInfoElement.getPublicKey());
  	  }  
  	    
  	  /* Check the request information against every certificate definition of the user's certificate type */
  	  for (Iterator i = this.transaction.certTypeSettings.getCertdefns(); i.hasNext();) {
  	  	certDefnSettings = (EntrustCertDefnSettings)i.next();
  	  	EntrustCertInfoId certDefn = certDefnSettings.getCertdefn();
  	  	CardMSCertReqInfo addThisCertReqInfoAfterChecks = (CardMSCertReqInfo)returnCertReqMap.get(certDefn);
  	  	if (addThisCertReqInfoAfterChecks == null) {
    	  // Selected variants and key update skip definitions that have no request, so no default
    	  // entry or client-generation check is applied to them. These comparisons use identity,
    	  // which holds because only the constants are passed in.
    	  if (injectedCertDefnIds != null || transactionDescription == KEY_UPDATE_CERTIFICATION) continue; 
    	  
    	  /* For an initialization, an empty request object is added for every missing certificate definition */
          if (transactionDescription == INITIALIZATION) returnCertReqMap.put(certDefn, new CardMSCertReqInfo(certDefn));
  	    }
        
  	    if (certDefnSettings.isKeyClientGen()) {
  	  	  /* Disallow client key gen, no backup, encrypt when in normal mode (not AA mode) */
  	  	  hasBackup = certDefnSettings.isKeyBackup();
  	  	  hasEncUsage = "encryption".equals(certDefnSettings.getKeyUsage());
  	  	  // In normal mode, a client-generated encryption key with no backup is refused whatever
  	  	  // the transaction.
  	  	  if (!hasBackup && hasEncUsage && this.raUserDN == null) {
      	    throw new IllegalArgumentException("A certificate was requested for the '"
      										  + certDefn.toMessageString()
      										  + "' certificate definition that indicates client key generation, no key"
      										  + " backup, and encryption key usage; client generated not backed up"
                                              + " encryption keys are not supported through the Card Management System API"
                                              + " when not operating in Administrator Authenticated mode");
  	  	  }	
  	  	  
  	  	  /* Check for missing cert req info set on cert def that indicates client key generation */
  	  	  if (addThisCertReqInfoAfterChecks == null) {
    	    // For initialization, and for recovery without backup, a client-generated definition
    	    // with no request information is an error. Recovery with backup may omit it.
    	    if (transactionDescription == INITIALIZATION
    	  	  	|| (transactionDescription == KEY_RECOVERY && !hasBackup)) {
      	      throw new IllegalArgumentException("While attempting "
      											+ transactionDescription 
      								            + " for all a user's certificates, certificate request information"
      								            + " was not provided for the '"
      								            + certDefn.toMessageString()
      								            + "' certificate definition that indicates client key generation "
      								            + (transactionDescription == KEY_RECOVERY ? "and no key backup" : "")
      								            + "; certificate request information containing a public key is required for this"
      								            + " certificate definition");
      	    }	
          }
          else {
            /* Injected public key is mandatory for a key update/certification, an initialization,
             * or a recovery operation where key backup is not indicated
             */
  	        if (addThisCertReqInfoAfterChecks.getPublicKey() == null
    	        && (transactionDescription == INITIALIZATION
    	  	        || (transactionDescription == KEY_RECOVERY && !hasBackup)
                    || transactionDescription == KEY_UPDATE_CERTIFICATION)) {
      	      throw new IllegalArgumentException("While attempting " 
      										  + transactionDescription
      					                      + ", certificate request information was provided for the '"
      					                      + certDefn.toMessageString()
      					                      + "' certificate definition that indicates client key generation "
      					                      + (transactionDescription == KEY_RECOVERY ? "and no key backup" : "")
      					                      + ", but it does not contain a public key; injected public key is required");
      		} 
      		
      	    /* In normal mode, POP is required for verification keys */ 
      	    if (this.raUserDN == null 
                 && ("verification".equals(certDefnSettings.getKeyUsage()) 
                    || "both".equals(certDefnSettings.getKeyUsage()))
        	     && addThisCertReqInfoAfterChecks.getPOPOSigningKey() == null
        	     && (transactionDescription == INITIALIZATION
        	  	     || (transactionDescription == KEY_RECOVERY && addThisCertReqInfoAfterChecks.getPublicKey() != null)
                     || transactionDescription == KEY_UPDATE_CERTIFICATION)) {
      		  throw new IllegalArgumentException("While attempting " 
              									+ transactionDescription
				                                + " using non AA mode PKIX-CMP, certificate"
				                                + " request information containing a client generated public key but no"
				                                + " proof-of-possession for the the public key was provided for the '"
				                                + certDefn.toMessageString()
				                                + "' certificate definition that indicates client key generation and a key"
      								            + " usage of 'verification' or 'both'; injected proof-of-possession is required");
      	    }
      		
      	    /* Client generated encryption keys with backup require an injected encrypted private key */
      	    if (certDefnSettings.isKeyBackup() && hasEncUsage
      	  	    && (addThisCertReqInfoAfterChecks.getPKIArchiveOptions() == null
      	  	  	    || addThisCertReqInfoAfterChecks.getPKIArchiveOptions().getChoiceType() != 0)
      		    && (transactionDescription == INITIALIZATION
      	  	  	    || (transactionDescription == KEY_RECOVERY && addThisCertReqInfoAfterChecks.getPublicKey() != null)
                    || transactionDescription == KEY_UPDATE_CERTIFICATION)) {
      		  throw new IllegalArgumentException("While attempting " 
      											+ transactionDescription
		                                        + ", certificate"
		                                        + " request information containing a public key but no encrypted"
		                                        + " private key was provided for the '"
		                                        + certDefn.toMessageString()
		                                        + "' certificate definition that indicates client key generation,"
		                                        + " key backup, and a key usage of 'encryption'; an injected"
		                                        + " encrypted private key is required");
      	    }
          }
      		
  	    } else if (addThisCertReqInfoAfterChecks != null && addThisCertReqInfoAfterChecks.getPublicKey() != null) {
      		throw new IllegalArgumentException("Certificate request information was provided for the '"
      			                                  	  + certDefn.toMessageString()
				                                      + "' certificate definition that indicates server key generation,"
				                                      + " including an injected public key; public key must not be injected"
      							                      + " (will be generated by server)");
      	}
         
        /* X509 certificate extensions must not be requested for a certificate returned from backup */
  	    if (addThisCertReqInfoAfterChecks != null 
  	      && addThisCertReqInfoAfterChecks.getPublicKey() == null
          && addThisCertReqInfoAfterChecks.getX509Extensions() != null
          && certDefnSettings.isKeyBackup()
  				&& transactionDescription == KEY_RECOVERY) {
  		  throw new IllegalArgumentException("Certificate request information was provided for the '"
        										+ certDefn.toMessageString()
        										+ "' certificate definition that indicates backup, including an injected"
        										+ " public key and requested X.509 certificate extensions during a key"
        										+ " recovery operation; X.509 certificate extensions cannot be requested for"
  											+ " a certificate that is being returned from backup ");
  	    }        

 	    /* For a key recovery, only keep client key generation requests with an injected public key */
		if (transactionDescription == KEY_RECOVERY
			&& (!certDefnSettings.isKeyClientGen()
			  || addThisCertReqInfoAfterChecks == null
			  || addThisCertReqInfoAfterChecks.getPublicKey() == null))
	      returnCertReqMap.remove(certDefn);  
  	  }
    }
  	
  	return returnCertReqMap;
  }
  
  private boolean objectsEqual(Object obj1, Object obj2) {
  	// Two nulls, or the same reference, compare equal. Otherwise the first argument's equals
  	// decides.
  	if (obj1 == obj2) return true;
  	if (obj1 == null || obj2 == null) return false;
  	return obj1.equals(obj2);
  }

  String generateRandomToken() {
	byte[] tokenBytes = new byte[16];
	this.transaction.random.nextBytes(tokenBytes);
	// Sixteen bytes give 24 Base64 characters, the last two being '=' padding. Slashes become
	// underscores so the token can appear in a file name; the other Base64 characters stay.
	String base64RandomToken = Util.toASCIIString(Util.Base64Encode(tokenBytes)).replace('/', '_');  // Replace slashes so filename works
	return base64RandomToken;
  }
  
  /**
   * Fields are joined with '|'. For example, format "4", type ID 1, definition ID 2, index 0 and
   * token T give "4|1|2|0|T". A null token appears as "null".
   */
  private String formatStreamId(String formatId, EntrustCertInfoId certTypeId, EntrustCertInfoId certDefnId, 
  								int streamFileIndex, String randomToken) {
	StringBuffer buffer = new StringBuffer();
	buffer.append(formatId);
	buffer.append('|');
	buffer.append(certTypeId.getId());
	buffer.append('|');
	buffer.append(certDefnId.getId());
	buffer.append('|');
	buffer.append(streamFileIndex);
	buffer.append('|');
	buffer.append(randomToken);
	return buffer.toString();
  }

  private void validateDigitalIdMgmtInfo(String transactionDescription, 
  										 CardMSDigitalIDMgmtInfo digitalIdMgmtInfo,
  										 Map certReqMap)
  										 throws EntrustPKIXCMPException {
  	
  	/* Check digital identity management information object for basic structure problems */
  	if (digitalIdMgmtInfo == null) throw new IllegalArgumentException(
					"Digital identity management information is required; a " + transactionDescription 
					+ " transaction cannot be performed without digital identity management information");
  	
  	/* Convenience assignments and variables */
  	EntrustCertTypeSettings certTypeSettings = this.transaction.getCertTypeSettings();
    Name mgmtInfoUserDN = digitalIdMgmtInfo.getUserDN();
  	
  	/* Validation is only performed when certificate type settings and a user DN are available */
    if (certTypeSettings != null && mgmtInfoUserDN != null) {
      
  	  /* Check that the supplied user DN matches that of the most recent general message transaction */
  	  if (!mgmtInfoUserDN.equals(this.transaction.userDN)) {
  	    throw new IllegalArgumentException("The user DN in the digital identity management information ("
        							     + mgmtInfoUserDN
        							     + ") does not match the user DN that was used during the previous general message transaction;"
        							     + " before a digital management operation can be done for a user, a general message"
        							     + " transaction must be successfully completed for the user");  
      }
      
  	  if (transactionDescription.equals(CERT_STORE_SYNCH) && !digitalIdMgmtInfo.isCertStoreSynch()) {
  	    throw new IllegalArgumentException("A " + transactionDescription + " operation can only"
  										+ " be performed when the digital identity management information indicates"
  										+ " synchronization is necessary");
      }
    
  	  // Key update is refused while synchronization is still flagged. Synchronization clears the
  	  // flag on the same object, so it must run first.
  	  if (transactionDescription.equals(KEY_UPDATE_CERTIFICATION) && digitalIdMgmtInfo.isCertStoreSynch()) {
  	    throw new IllegalArgumentException("A " + transactionDescription + " operation cannot"
  										+ " be performed when the digital identity management information indicates"
  										+ " synchronization is necessary; a certificate store synchronization operation"
  										+ " must be performed first");
      }
      
      /* Check that the certificate type in the digital identity management information is the user's */
  	  EntrustCertInfoId digitalIdCertTypeId = digitalIdMgmtInfo.getCertTypeId();
  	  if (!digitalIdCertTypeId.isEquivalent(certTypeSettings.getCerttype())) {
  	    throw new IllegalArgumentException("The digital identity management information contains"
									  	 + " a different certificate type than is assigned to the"
									  	 + " user; the digital idenity management is either stale"
									  	 + " or incorrect");  
      }
      
      /* Management operations are only permitted in the activated state */
      EntrustState userState = this.transaction.getEventInfo().getState();
  	  // Unlike the structural checks, a wrong user state is reported as EntrustPKIXCMPException,
  	  // not IllegalArgumentException.
  	  if (!EntrustState.activated.equals(userState)) {
        throw new EntrustPKIXCMPException("A user's digital identity can only be managed via the CardMS API"
        								+ " when that user is in the '" + EntrustState.activated.toMessageString()
        								+ "' state; the user is currently in the '" + userState.toMessageString()
        								+ "' state");
      }
      
  	  /* Check that there is only one CardMSKeyMgmtInfo per certificate stream and that no management is
  	   * requested for streams outside the user's certificate type
  	   */
  	  Map streams = new HashMap();
  	  for (Iterator i = digitalIdMgmtInfo.getKeyMgmtInfo(); i.hasNext();) {
  	    CardMSKeyMgmtInfo keyMgmtInfo = (CardMSKeyMgmtInfo)i.next();
  	    EntrustCertInfoId certTypeId = keyMgmtInfo.getCertTypeId();
  	    EntrustCertInfoId certDefnId = keyMgmtInfo.getCertDefnId();
  	  
  	    CertificateStreamKey streamKey = new CertificateStreamKey(certTypeId, certDefnId);
  	    // Each type and definition pair may appear only once, including pairs under other
  	    // certificate types.
  	    if (streams.containsKey(streamKey)) {
  		  throw new IllegalArgumentException("The digital identity managnement information contains"
				  						   + " multiple entries for the certicate stream '"
				  						   + certTypeId.toMessageString() + ":" 
				  						   + certDefnId.toMessageString() + "';"
				  						   + " only a single entry per certificate stream is permitted");
    	}
  	  
  	    // Entries for another certificate type are tolerated only when they request no management.
  	    if (!certTypeId.isEquivalent(digitalIdCertTypeId) && keyMgmtInfo.getMgmtReqReason() != null) {
	      throw new IllegalArgumentException("The digital identity management information indicates"
				    						  + " that management of one or more certificate streams that are"
				    						  + " not under the user's current certificate type is necessary;"
				    						  + " the digital identity management is either stale or incorrect");
        }
        
  	    streams.put(streamKey, keyMgmtInfo);
      }
      
  	  /* Check that every certificate definition of the user's certificate type has a management entry */
  	  for (Iterator i = certTypeSettings.getCertdefns(); i.hasNext();) {
  	    EntrustCertInfoId certDefnId = ((EntrustCertDefnSettings)i.next()).getCertdefn();
  	    CertificateStreamKey streamKey = new CertificateStreamKey(digitalIdCertTypeId, certDefnId);
 	    CardMSKeyMgmtInfo keyMgmtInfo = (CardMSKeyMgmtInfo)streams.get(streamKey);
 	    // Every definition of the current type must have an entry, even one with no management
 	    // reason.
 	    if (keyMgmtInfo == null) {
   			throw new IllegalArgumentException("The digital identity management information"
	   			   							   + " does not contain an entry for"
	   			   							   + " each certificate stream under the user's current"
	   			   							   + " certificate type; the digital identity managment"
	   			   							   + " information is either stale or incorrect");
        }
      
        /* Inject the latest certificate and management reason into the certificate request information */
  	    if (certReqMap != null) {
  	      CardMSCertReqInfo certReqInfo = (CardMSCertReqInfo)certReqMap.get(certDefnId);
  	      if (certReqInfo != null) {
    	    X509Certificate latestCert = keyMgmtInfo.getLatestCert();
    	    // certStreams holds certificates grouped since the last general message, so a freshly
    	    // reset map contributes nothing here.
    	    if (this.certStreams != null) { 
    	      Set keyCertSet = (Set)this.certStreams.get(streamKey);
    	      if (keyCertSet != null) {
       	        /* Get the most current certificate from the transaction */
       	        CertKeyEntry latestKeyCert = null;
      	        // Keeps the last entry in the set's iteration order.
      	        for (Iterator j = keyCertSet.iterator(); j.hasNext();) latestKeyCert = (CertKeyEntry)j.next();
   			    /* Use whichever of the management information certificate and the retrieved
   			     * certificate is most current
      		     */
      	        if (latestCert == null 
      	  		    || (latestKeyCert != null && compareByNotBeforeAndSerial(latestCert, latestKeyCert.getCertificate()) < 0)) {
        	      latestCert = latestKeyCert.getCertificate();
      		    }
       	      }
            }
      
            certReqInfo.setLatestCert(latestCert);
      
            EntrustEventReason eventReason = keyMgmtInfo.getMgmtReqReason();
            // A request with no management reason is sent with the reason "other", never null.
            if (eventReason == null) eventReason = EntrustEventReason.other;
            certReqInfo.setMgmtReqReason(eventReason);
          }
        }
      }
      return;
    }
  }
  
  /** Groups certificates into their respective certificate streams and adds them
   * to the certStreams key->value map for future processing
   */
  private void groupCertificatesByStream() {
	List certList = this.transaction.getCertificateList();
	// A null or empty list leaves certStreams untouched. Otherwise entries are added to the
	// existing sets, so repeated transactions after one general message accumulate.
	if (certList == null || certList.size() < 1) return;
	Iterator i = certList.iterator();
	EntryComparator comparator = new EntryComparator();
	while (i.hasNext()) {
	  CertKeyEntry keyCertEntry = (CertKeyEntry)i.next();
	  if (keyCertEntry == null) continue;
	  CertificateStreamKey streamKey = new CertificateStreamKey(keyCertEntry.getCertTypeId(), keyCertEntry.getCertDefnId());
	  Set entries = (Set)this.certStreams.get(streamKey);
	  if (entries == null) {
	    // The TreeSet orders each stream by EntryComparator. Entries that comparator treats as
	    // equal are stored only once.
	    entries = new TreeSet(comparator);
	    this.certStreams.put(streamKey, entries);
	  }
	  entries.add(keyCertEntry);
	}
  }

  
  /**
   * Orders by notBefore, then by serial number. Two certificates with equal notBefore and serials
   * 5 and 7 compare below zero, and the one with serial 7 counts as newer.
   */
  static int compareByNotBeforeAndSerial(X509Certificate cert1, X509Certificate cert2) {
    int result = cert1.getNotBefore().compareTo(cert2.getNotBefore());
	if (result == 0) {
	  /* When the times are equal, compare by serial number */
	  result = cert1.getSerialNumber().compareTo(cert2.getSerialNumber());
	}
	return result;
  }
}
