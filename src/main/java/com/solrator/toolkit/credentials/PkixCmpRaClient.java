package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.CertOrEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.CertResponse;
import com.solrator.toolkit.asn1.cmpv1.CertifiedKeyPair;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.KeyRecRepContent;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertHash;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeAndDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEncCertPOP;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventCertificate;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventVerCert;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustNewCertDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustProofOfRA;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustProofOfRAInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustReqReason;
import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.CertId;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.Controls;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.OptionalValidity;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.crmf.regCtrl.OldCertId;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.KeyAndCertificate;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.PublicKeyUtil;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustSigConfig;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Only the constructor taking a User fills raSigningKey, raVerificationCertificate and
 * certVerifier. With the other constructors they stay null, so addProofOfRa does nothing and
 * sendAdminGeneralMessage refuses to run.
 */
class PkixCmpRaClient
  extends PkixCmpSession
{
  /**
   * validateEventVerCert compares this identifier with each key purpose in the event verification
   * certificate's extended key usage extension.
   */
  private static ObjectID entrustEventSigningOid = new ObjectID("2.16.840.1.114027.40.3", "entrustEventSigning");
  /**
   * checkValidityPeriod applies this margin only to the start of a validity period, never to its
   * end.
   */
  private static final int clockSkewMillis = 7200000;
  /**
   * installRecoveredKeys uses this fallback when the returned definition list has an entry for a
   * certificate but no type and definition. The static block fills it with one id, named "Unknown"
   * with number zero, for both type and definition.
   */
  private static final EntrustCertTypeAndDefn unknownCertTypeAndDefn;
  /**
   * Appears only in the text of the NoSuchAlgorithmException error in addProofOfRa. The hash
   * placed in the proof comes from the signature configuration chosen for the RA key.
   */
  private static final AlgorithmID proofOfRaHashAlg = AlgorithmID.MessageDigestAlgs.id_sha1;
  /**
   * Key that signs the proof of RA. Its non-null value is what switches on the RA behaviour in the
   * request builders and in processGeneralResponse.
   */
  private PrivateKey raSigningKey;
  private X509Certificate raVerificationCertificate;
  /**
   * Becomes the session's validationInfo for the administrator general message, so the RA's
   * verifier checks that response.
   */
  private CertVerifier certVerifier;
  /**
   * Set only after checkEventServerStatus has validated both event certificates. It holds 0 to 15,
   * and resetSessionData clears it.
   */
  private BigInteger eventIndicator;
  /**
   * Holds only a certificate that the server returned. A certificate passed in by the caller is
   * used for checks but is not stored here.
   */
  private X509Certificate eventVerCert;
  /**
   * Hashes of certificates that arrived encrypted and were decrypted here. Each request builder
   * resets this to null, addEncCertPop fills it during response processing, and buildConfirmation
   * copies it into the confirmation header.
   */
  EntrustEncCertPOP encCertPop;
  
  /**
   * Builds a client without a transport and without RA credentials, in session-only mode.
   */
  PkixCmpRaClient()
  {
    this.mode = MODE_SESSION_ONLY;
  }
  
  /**
   * Builds a client without RA credentials, so it produces plain, non-RA requests.
   */
  PkixCmpRaClient(ManagerTransport transport)
  {
    super(transport);
    this.mode = MODE_SESSION_ONLY;
  }
  
  /**
   * Fails fast with IllegalArgumentException if the user is null, is not logged in, or lacks a
   * signing key or verification certificate. The certificate verifier is taken as returned and is
   * not checked for null.
   */
  PkixCmpRaClient(ManagerTransport transport, User raUser)
  {
    this(transport);
    if (raUser == null) {
      throw new IllegalArgumentException("An RA user is required (cannot be null)");
    }
    try
    {
      this.raSigningKey = raUser.getSigningKey();
      this.raVerificationCertificate = raUser.getVerificationCertificate();
      this.certVerifier = raUser.getCertVerifier();
    }
    catch (UserNotLoggedInException e)
    {
      // The UserNotLoggedInException is not kept as the cause; only this message reaches the
      // caller.
      throw new IllegalArgumentException("The RA user must be logged in");
    }
    if ((this.raSigningKey == null) || (this.raVerificationCertificate == null)) {
      throw new IllegalArgumentException("The RA user does not have a signing/verification key/certificate");
    }
  }
  
  /**
   * Runs one general message exchange for a user, proven by the RA's signature instead of the
   * user's own keys. On failure it runs a second, diagnostic exchange to tell the caller whether
   * the server can accept signed proofs of RA.
   */
  void sendAdminGeneralMessage(Name userDN, Name caDN, EntrustEventIdentifier eventIdentifier)
    throws EntrustPKIXCMPException
  {
    if (this.raSigningKey == null) {
      throw new EntrustPKIXCMPException("An administrator protected General Message transaction can only be done when PKIX-CMP has be initialized to operate in Administrator Authenticated (AA) mode");
    }
    if (userDN == null) {
      throw new IllegalArgumentException("'userDN' cannot be null");
    }
    if (caDN == null) {
      throw new IllegalArgumentException("'caDN' cannot be null");
    }
    // Clears the previous session data and then the user signing credentials, refNum and authCode.
    // The general message is then built with no user key or password, and the proof of RA added
    // below is the only protection this method adds.
    resetSessionData();
    this.signingKey = null;
    this.verificationCertificate = null;
    // The response is checked against the RA's verifier, not a user's.
    this.validationInfo = this.certVerifier;
    this.userDN = userDN;
    this.caDN = caDN;
    this.refNum = null;
    this.authCode = null;
    // The event identifier is stored for the key update, signed recovery and confirmation headers
    // that may follow in the same session.
    this.eventIdentifier = eventIdentifier;
    try
    {
      PKIMessage request = buildGeneralMessage(null, null, null, null, userDN, caDN, null, false);
      PKIHeader header = request.getHeader();
      // The proof is computed over the finished header and body, so any other header info must be
      // added before this call.
      addProofOfRa(header, request.getBody());
      sendMessage(request);
      PKIMessage response = receiveMessage();
      // The override calls checkProofOfRaSupported after the base processing, so a server that
      // lacks proof-of-RA support fails here even if the exchange itself succeeded.
      processGeneralResponse(request, response, null, this.validationInfo);
    }
    catch (EntrustPKIXCMPException e)
    {
      // Recovery path: the transport session is closed, and a fresh client without RA credentials
      // runs a regular general message as the RA itself to learn the server's capabilities.
      this.transport.endSession();
      PkixCmpRaClient retryClient = new PkixCmpRaClient(this.transport);
      // The retry client signs with the same protocol algorithms this client negotiated.
      retryClient.protocolSigningAlgs = this.protocolSigningAlgs;
      try
      {
        // The RA's own key and certificate act as the initialized user here, and the RA
        // certificate's subject DN is the user name.
        retryClient.startInitializedGeneralMessage(this.raSigningKey, this.raVerificationCertificate, this.certVerifier, this.raVerificationCertificate.getSubjectDN_2(), this.caDN, null);
      }
      catch (EntrustPKIXCMPException retryFailure)
      {
        throw new EntrustPKIXCMPException("PKIX-CMP error during the Administrator protected General Message for an initialized user; attempted a regular General Message for an initialized user which also failed", retryFailure);
      }
      finally
      {
        // Clears this client's session, not the retry client's, whether or not the retry exchange
        // succeeded.
        clearSession();
      }
      try
      {
        // If the server cannot take signed proofs of RA, that becomes the reported cause.
        // Otherwise the original failure is reported, so this path always ends in an exception.
        retryClient.checkSignedProofOfRaSupported();
      }
      catch (EntrustPKIXCMPException unsupported)
      {
        throw new EntrustPKIXCMPException("PKIX-CMP error during the Administrator protected General Message for an initialized user", unsupported);
      }
      throw new EntrustPKIXCMPException("PKIX-CMP error during the Administrator protected General Message for an initialized user", e);
    }
    // On success the transport session is closed. An INITIALIZED or earlier session becomes
    // INITIALIZED, and an ESTABLISHED one keeps its state.
    this.transport.endSession();
    if (this.state != STATE_ESTABLISHED) {
      this.state = STATE_INITIALIZED;
    }
  }
  
  /**
   * Sends a key update request with one certificate request per non-null map value, then processes
   * the certificate reply through processCertRepWithInfo. Map values must be
   * EntrustPKIXCMPInjectedCertReqInfo instances, because the builder casts them.
   */
  void doKeyUpdate(Map certReqInfoMap, PrivateKey signingKey, X509Certificate verificationCertificate, PublicKey protocolPublicKey, PrivateKey protocolPrivateKey)
    throws EntrustPKIXCMPException
  {
    if ((this.state != STATE_ESTABLISHED) && (this.state != STATE_INITIALIZED)) {
      throw new IllegalStateException("Before a Key Update/Certification transaction can be done, a General Message transaction for an initialized user must be successfully completed");
    }
    // The stored signing credentials are replaced only when both arguments are given. With either
    // one null, the pair from earlier in the session is used.
    if ((signingKey != null) && (verificationCertificate != null))
    {
      this.signingKey = signingKey;
      this.verificationCertificate = verificationCertificate;
    }
    if (certReqInfoMap == null) {
      throw new IllegalArgumentException("The certificate request information cannot be null");
    }
    if (certReqInfoMap.isEmpty()) {
      throw new IllegalArgumentException("The certificate request information must contain at least one request");
    }
    PKIMessage request = null;
    try
    {
      request = buildKeyUpdateRequest(certReqInfoMap, this.signingKey, this.verificationCertificate, protocolPublicKey, true);
      sendMessage(request);
    }
    catch (EntrustPKIXCMPException e)
    {
      clearSession();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update/Certification", e);
    }
    // Only after a successful send does a non-ESTABLISHED session move to POLLING.
    if (this.state != STATE_ESTABLISHED) {
      this.state = STATE_POLLING;
    }
    try
    {
      PKIMessage response = receiveMessage();
      processCertRepWithInfo(request, response, this.validationInfo, certReqInfoMap, protocolPrivateKey);
    }
    catch (EntrustPKIXCMPException e)
    {
      // Errors raised while processing the reply are reported to the server with an error message,
      // unless they came from an error the server itself sent.
      if (!e.causedBySecurityManagerError())
      {
        sendError(e.getMessageChain());
      }
      clearSession();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update/Certification", e);
    }
  }
  
  /**
   * Same send, receive and error flow as doKeyUpdate, but it sends a key recovery request signed
   * by the user and reads a key recovery reply. A null or empty map is allowed, and then a single
   * placeholder request is sent. The stored event identifier must be set, because
   * buildSignedKeyRecoveryRequest encodes it unconditionally.
   */
  void doSignedKeyRecovery(Map certReqInfoMap, PrivateKey signingKey, X509Certificate verificationCertificate, PublicKey protocolPublicKey, PrivateKey protocolPrivateKey)
    throws EntrustPKIXCMPException
  {
    if ((this.state != STATE_ESTABLISHED) && (this.state != STATE_INITIALIZED)) {
      throw new IllegalStateException("Before a Signed Key Recovery transaction can be done, a General Message transaction for an initialized user must be successfully completed");
    }
    // certTypeSettings comes from an earlier general message. Without it, no certificate request
    // can be built.
    if (this.certTypeSettings == null) {
      throw new IllegalStateException("A Signed Key Recovery transaction cannot be done with a pre-7.0 Entrust Security Manager");
    }
    if ((signingKey != null) && (verificationCertificate != null))
    {
      this.signingKey = signingKey;
      this.verificationCertificate = verificationCertificate;
    }
    PKIMessage request = null;
    try
    {
      request = buildSignedKeyRecoveryRequest(certReqInfoMap, this.signingKey, this.verificationCertificate, protocolPublicKey);
      sendMessage(request);
    }
    catch (EntrustPKIXCMPException e)
    {
      clearSession();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Signed Key Recovery", e);
    }
    if (this.state != STATE_ESTABLISHED) {
      this.state = STATE_POLLING;
    }
    try
    {
      PKIMessage response = receiveMessage();
      processSignedKeyRecoveryResponse(request, response, this.validationInfo, certReqInfoMap, protocolPrivateKey);
    }
    catch (EntrustPKIXCMPException e)
    {
      if (!e.causedBySecurityManagerError())
      {
        sendError(e.getMessageChain());
      }
      clearSession();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Signed Key Recovery", e);
    }
  }
  
  /**
   * Asks the event server for the event certificate, and for the event verification certificate
   * when eventVerCert is null. It then validates both against caCert and stores the event
   * indicator. resetSessionData clears any earlier indicator first, so a failure leaves
   * getEventIndicator returning null.
   */
  void checkEventServerStatus(EntrustEventIdentifier eventIdentifier, X509Certificate eventVerCert, ValidationInfo validationInfo, X509Certificate caCert)
    throws EntrustPKIXCMPException
  {
    if (eventIdentifier == null) {
      throw new IllegalArgumentException("'eventIdentifier' cannot be null");
    }
    if (validationInfo == null) {
      throw new IllegalArgumentException("'certVerifier' cannot be null");
    }
    if (caCert == null) {
      throw new IllegalArgumentException("'caCert' cannot be null");
    }
    resetSessionData();
    try
    {
      PKIMessage request = buildEventServerStatusRequest(eventIdentifier, eventVerCert);
      sendMessage(request);
      PKIMessage response = receiveMessage();
      processEventServerStatusResponse(request, response, eventIdentifier, eventVerCert, validationInfo, caCert);
    }
    catch (EntrustPKIXCMPException e)
    {
      // The inner message is repeated in this message as well as kept as the cause.
      throw new EntrustPKIXCMPException("PKIX-CMP error during the Event Server Status: " + e.getMessage(), e);
    }
    finally
    {
      // The transport session is closed on both success and failure.
      this.transport.endSession();
    }
  }
  
  @Override
  int getTransactionType()
  {
    // Returns a fixed code, independent of mode, state or request contents.
    return 7;
  }
  
  /**
   * Null until checkEventServerStatus succeeds in this session. After that it holds a value from 0
   * to 15.
   */
  BigInteger getEventIndicator()
  {
    return this.eventIndicator;
  }
  
  /**
   * Null unless the last event server status reply contained a verification certificate.
   */
  X509Certificate getEventVerCert()
  {
    return this.eventVerCert;
  }
  
  @Override
  PKIMessage buildInitializationRequest(SecureStringBuffer refNum, SecureStringBuffer authCode, Map certReqInfoMap, PublicKey protocolPublicKey)
    throws EntrustPKIXCMPException
  {
    // true selects an initialization body and makes the client protocol key optional unless some
    // request has a server-generated key.
    return buildInitMessage(true, refNum, authCode, certReqInfoMap, protocolPublicKey);
  }
  
  @Override
  PKIMessage buildKeyRecoveryRequest(SecureStringBuffer refNum, SecureStringBuffer authCode, Map certReqInfoMap, PublicKey protocolPublicKey)
    throws EntrustPKIXCMPException
  {
    // false selects a key recovery body, which always needs the client protocol key and gets a
    // placeholder request when the map has no entries.
    return buildInitMessage(false, refNum, authCode, certReqInfoMap, protocolPublicKey);
  }
  
  /**
   * Builds a request protected by a MAC computed from authCode, which must therefore be non-null.
   * The header carries refNum instead of user and CA names. Each request's proof of possession may
   * also use authCode.
   */
  private PKIMessage buildInitMessage(boolean initialization, SecureStringBuffer refNum, SecureStringBuffer authCode, Map certReqInfoMap, PublicKey protocolPublicKey)
    throws EntrustPKIXCMPException
  {
    try
    {
      // A fresh sender nonce starts the transaction, and the recipient nonce is cleared because no
      // reply has been seen yet.
      this.senderNonce = generateNonce();
      this.recipientNonce = null;
      byte[] seed = new byte[SEED_LENGTH];
      this.random.nextBytes(seed);
      // The random seed is read as a signed BigInteger, and abs() drops any minus sign before the
      // decimal text becomes ASCII bytes. For example, a seed whose value is -4711 gives the id
      // "4711".
      this.transactionId = Util.toASCIIBytes(new BigInteger(seed).abs().toString());
      PKIHeader header = buildHeader(refNum, null, null, null, null);
      // a key recovery always needs the client protocol encryption key
      boolean protocolKeyRequired = !initialization;
      LinkedList requests = new LinkedList();
      int requestCount = 0;
      Iterator iterator = certReqInfoMap.values().iterator();
      this.encCertPop = null;
      while (iterator.hasNext())
      {
        EntrustPKIXCMPInjectedCertReqInfo certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo)iterator.next();
        if (certReqInfo != null)
        {
          // A request without a client public key asks the server to generate the key pair. The
          // server's private key then comes back encrypted, which needs the protocol key, as
          // installCertificates shows.
          protocolKeyRequired |= certReqInfo.getPublicKey() == null;
          // Request ids run 0, 1, 2, ... in the map's iteration order. installCertificates later
          // matches replies by these ids.
          requests.add(buildCertReqMsg(requestCount++, authCode, null, certReqInfo, true));
        }
      }
      if ((!initialization) && (requestCount == 0)) {
        // The placeholder has id 0, an empty template and no controls. installRecoveredKeys relies
        // on the missing controls to recognize it.
        requests.add(new CertReqMsg(new CertRequest(BigInteger.ZERO, new CertTemplate())));
      }
      if ((protocolKeyRequired) && (protocolPublicKey == null)) {
        throw new EntrustPKIXCMPException("A client protocol encryption key is required, but one was not provided");
      }
      if (protocolPublicKey != null) {
        try
        {
          // The key's encoded form is decoded back into an ASN.1 structure so it can be embedded
          // as general info.
          ASN1Object publicKeyInfo = DerCoder.decode(protocolPublicKey.getEncoded());
          header.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, publicKeyInfo));
        }
        catch (CodingException e)
        {
          throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", e);
        }
      }
      PKIBody body = new PKIBody(initialization ? PKIBody.ir : PKIBody.krr, (CertReqMsg[])requests.toArray(new CertReqMsg[requests.size()]));
      PKIMessage message = new PKIMessage(header, body);
      // The proof of RA is added before the MAC is computed, so the MAC also covers the proof.
      if (this.raSigningKey != null) {
        addProofOfRa(header, body);
      }
      // The MAC is computed over the full DER encoding, so nothing may change in the message after
      // this point.
      byte[] encoded = DerCoder.encode(message.toASN1Object());
      message.setProtection(computePbmMac(encoded, authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
      return message;
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("Unable to generate the initialization request", e);
    }
  }
  
  /**
   * Builds a key update request that names userDN and caDN and is signed with signingKey when one
   * is given; a null key leaves it unsigned. withControls decides whether each request carries the
   * type-and-definition, old certificate and reason controls. Without those controls,
   * installCertificates cannot match the reply.
   */
  PKIMessage buildKeyUpdateRequest(Map certReqInfoMap, PrivateKey signingKey, X509Certificate verificationCertificate, PublicKey protocolPublicKey, boolean withControls)
    throws EntrustPKIXCMPException
  {
    try
    {
      this.senderNonce = generateNonce();
      this.recipientNonce = null;
      byte[] seed = new byte[SEED_LENGTH];
      this.random.nextBytes(seed);
      this.transactionId = Util.toASCIIBytes(new BigInteger(seed).abs().toString());
      PKIHeader header = buildHeader(null, signingKey, verificationCertificate, this.userDN, this.caDN);
      // The event identifier is added only when the session has one, so it stays optional here.
      if (this.eventIdentifier != null) {
        header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, this.eventIdentifier.toASN1Object()));
      }
      // Unlike a key recovery, the protocol key is required only when some request has a
      // server-generated key.
      boolean protocolKeyRequired = false;
      int requestCount = 0;
      LinkedList requests = new LinkedList();
      this.encCertPop = null;
      Iterator iterator = certReqInfoMap.values().iterator();
      while (iterator.hasNext())
      {
        EntrustPKIXCMPInjectedCertReqInfo certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo)iterator.next();
        if (certReqInfo != null)
        {
          protocolKeyRequired |= certReqInfo.getPublicKey() == null;
          // userDN is passed as the subject for any signed proof of possession.
          requests.add(buildCertReqMsg(requestCount++, null, this.userDN, certReqInfo, withControls));
        }
      }
      if ((protocolKeyRequired) && (protocolPublicKey == null)) {
        throw new EntrustPKIXCMPException("A client protocol encryption key is required, but one was not provided");
      }
      if (protocolPublicKey != null) {
        try
        {
          ASN1Object publicKeyInfo = DerCoder.decode(protocolPublicKey.getEncoded());
          header.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, publicKeyInfo));
        }
        catch (CodingException e)
        {
          throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", e);
        }
      }
      // Body tag 7 marks a key update. The array is sized by requestCount, which equals the list size because
      // requestCount is incremented on every add. A map holding only null values passes the checks in
      // doKeyUpdate and yields an empty request list here.
      PKIBody body = new PKIBody(PKIBody.kur, (CertReqMsg[])requests.toArray(new CertReqMsg[requestCount]));
      PKIMessage message = new PKIMessage(header, body);
      // Proof of RA is computed after the protocol key is added to the header, and before the
      // signature.
      if (this.raSigningKey != null) {
        addProofOfRa(header, body);
      }
      if (signingKey != null) {
        protectMessage(message, signingKey);
      }
      return message;
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("Unable to generate the key update request", e);
    }
  }
  
  /**
   * Builds a signed key recovery request. Unlike the other builders, it always requires a protocol
   * key and an event identifier. When the map has any non-null entry, the subject for proof of
   * possession is taken from verificationCertificate, which must then be non-null.
   */
  private PKIMessage buildSignedKeyRecoveryRequest(Map certReqInfoMap, PrivateKey signingKey, X509Certificate verificationCertificate, PublicKey protocolPublicKey)
    throws EntrustPKIXCMPException
  {
    this.encCertPop = null;
    try
    {
      this.senderNonce = generateNonce();
      this.recipientNonce = null;
      byte[] seed = new byte[SEED_LENGTH];
      this.random.nextBytes(seed);
      this.transactionId = Util.toASCIIBytes(new BigInteger(seed).abs().toString());
      PKIHeader header = buildHeader(null, signingKey, verificationCertificate, this.userDN, this.caDN);
      // The event identifier is encoded without a null check, so the session must already hold
      // one.
      header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, this.eventIdentifier.toASN1Object()));
      LinkedList requests = new LinkedList();
      int requestCount = 0;
      Iterator iterator;
      EntrustPKIXCMPInjectedCertReqInfo certReqInfo;
      if (certReqInfoMap != null)
      {
        iterator = certReqInfoMap.values().iterator();
        while (iterator.hasNext())
        {
          certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo)iterator.next();
          if (certReqInfo != null) {
            requests.add(buildCertReqMsg(requestCount++, null, verificationCertificate.getSubjectDN_2(), certReqInfo, true));
          }
        }
      }
      // This covers a null map, an empty map, or a map holding only null values.
      if (requestCount == 0) {
        requests.add(new CertReqMsg(new CertRequest(BigInteger.ZERO, new CertTemplate())));
      }
      if (protocolPublicKey == null) {
        throw new EntrustPKIXCMPException("A client protocol encryption key is required, but one was not provided");
      }
      try
      {
        ASN1Object publicKeyInfo = DerCoder.decode(protocolPublicKey.getEncoded());
        header.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, publicKeyInfo));
      }
      catch (CodingException e)
      {
        throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", e);
      }
      // The placeholder keeps the body from being empty. It is still a key recovery body, like the
      // unsigned variant.
      PKIBody body = new PKIBody(PKIBody.krr, (CertReqMsg[])requests.toArray(new CertReqMsg[requests.size()]));
      PKIMessage message = new PKIMessage(header, body);
      if (this.raSigningKey != null) {
        addProofOfRa(header, body);
      }
      if (signingKey != null) {
        protectMessage(message, signingKey);
      }
      return message;
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("Unable to generate the signed key recovery request", e);
    }
  }
  
  /**
   * Builds an unprotected general message. The header's sender and recipient are empty directory
   * names. The event certificate is requested by type alone, with no value, and the identifier
   * tells the server which event it refers to.
   */
  private PKIMessage buildEventServerStatusRequest(EntrustEventIdentifier eventIdentifier, X509Certificate eventVerCert)
  {
    GeneralName emptyDirectoryName = new GeneralName(GeneralName.directoryName, new Name());
    PKIHeader header = new PKIHeader(emptyDirectoryName, emptyDirectoryName);
    header.addGeneralInfo(APPLICATION_ID_INFO);
    LinkedList generalInfo = new LinkedList();
    generalInfo.add(new InfoTypeAndValue(EntrustEventCertificate.oid));
    // The verification certificate is asked for only when the caller has none to check against.
    if (eventVerCert == null) {
      generalInfo.add(new InfoTypeAndValue(EntrustEventVerCert.oid));
    }
    generalInfo.add(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));
    PKIBody body = new PKIBody(PKIBody.genm, (InfoTypeAndValue[])generalInfo.toArray(new InfoTypeAndValue[generalInfo.size()]));
    return new PKIMessage(header, body);
  }
  
  /**
   * Builds the confirmation for the last certification exchange. Its header follows the same split
   * as the request: the reference number if refNum is set, otherwise the user and CA names plus
   * the event identifier. Protection is a MAC when authCode is set, otherwise a signature when a
   * signing key is set, and otherwise none.
   */
  @Override
  PKIMessage buildConfirmation()
    throws EntrustPKIXCMPException
  {
    try
    {
      PKIHeader header;
      if (this.refNum != null)
      {
        header = buildHeader(this.refNum, null, null, null, null);
      }
      else
      {
        header = buildHeader(null, this.signingKey, this.verificationCertificate, this.userDN, this.caDN);
        // This path encodes eventIdentifier without a null check, so a signed session must have
        // one before confirming.
        header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, this.eventIdentifier.toASN1Object()));
      }
      // Hashes gathered by addEncCertPop while the reply was processed go back to the server here.
      // encCertPop stays null when no encrypted certificate was decrypted.
      if (this.encCertPop != null) {
        header.addGeneralInfo(new InfoTypeAndValue(EntrustEncCertPOP.oid, this.encCertPop.toASN1Object()));
      }
      PKIBody body = new PKIBody(PKIBody.conf, null);
      PKIMessage message = new PKIMessage(header, body);
      if (this.authCode != null)
      {
        byte[] encoded = DerCoder.encode(message.toASN1Object());
        message.setProtection(computePbmMac(encoded, this.authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
      }
      else if (this.signingKey != null)
      {
        protectMessage(message, this.signingKey);
      }
      return message;
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("Unable to generate the confirmation", e);
    }
  }
  
  /**
   * Builds a rejection error carrying errorMsg as its detail, with the same header and protection
   * choice as buildConfirmation. Here the event identifier is optional.
   */
  @Override
  PKIMessage buildErrorMessage(String errorMsg)
    throws EntrustPKIXCMPException
  {
    try
    {
      PKIHeader header;
      if (this.refNum != null)
      {
        header = buildHeader(this.refNum, null, null, null, null);
      }
      else
      {
        header = buildHeader(null, this.signingKey, this.verificationCertificate, this.userDN, this.caDN);
        if (this.eventIdentifier != null) {
          header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, this.eventIdentifier.toASN1Object()));
        }
      }
      ErrorMsgContent errorContent = new ErrorMsgContent(new PKIStatusInfo(PKIStatusInfo.PKIStatus.rejection));
      // The error code is the shared SENTINEL_VALUE constant, not something derived from errorMsg.
      errorContent.setErrorCode(SENTINEL_VALUE);
      errorContent.addErrorDetails(errorMsg);
      PKIBody body = new PKIBody(PKIBody.error, errorContent);
      PKIMessage message = new PKIMessage(header, body);
      if (this.authCode != null)
      {
        byte[] encoded = DerCoder.encode(message.toASN1Object());
        message.setProtection(computePbmMac(encoded, this.authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
      }
      else if (this.signingKey != null)
      {
        protectMessage(message, this.signingKey);
      }
      return message;
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("Unable to generate the error", e);
    }
  }
  
  /**
   * Builds one certificate request from injected request information and the certificate type
   * settings learned in the general message. certReqId becomes the request id. authCode and
   * subject are passed on only to createProofOfPossession.
   */
  private CertReqMsg buildCertReqMsg(int certReqId, SecureStringBuffer authCode, Principal subject, EntrustPKIXCMPInjectedCertReqInfo certReqInfo, boolean withControls)
    throws EntrustPKIXCMPException
  {
    if (this.certTypeSettings == null) {
      throw new EntrustPKIXCMPException("Cannot create the CertReqMsg because the EntrustCertTypeSettings are not available. Make  sure a General Message transacation has been successfully completed.");
    }
    EntrustCertInfoId certType = this.certTypeSettings.getCerttype();
    EntrustCertInfoId requestedDefn = certReqInfo.getCertDefnId();
    try
    {
      EntrustCertDefnSettings defnSettings = this.certTypeSettings.getCertdefn(certReqInfo.getCertDefnId());
      if (defnSettings == null) {
        // An id that does not appear in the user's certificate type is rejected before anything is
        // built.
        throw new EntrustPKIXCMPException("The certificate definition '" + requestedDefn.toMessageString() + "' does not exist in the user's certificate type '" + certType.toMessageString() + "'; unable to request a certificate corresponding to this unknown certificate definition");
      }
      EntrustCertInfoId certDefn = defnSettings.getCertdefn();
      // Any key usage other than "encryption", in any letter case, counts as signing, and a
      // signing key may need a signed proof of possession.
      boolean signingKeyUsage = !defnSettings.getKeyUsage().equalsIgnoreCase("encryption");
      CertTemplate template = new CertTemplate();
      template.setVersion(2);
      PublicKey publicKey = certReqInfo.getPublicKey();
      if (publicKey != null) {
        template.setPublicKey(publicKey);
      }
      Object validityOrExtensions = certReqInfo.getOptionalValidity();
      // A validity without an end date is dropped, so a validity carrying only a start date is
      // never sent.
      if ((validityOrExtensions != null) && (((OptionalValidity)validityOrExtensions).getNotAfter() != null)) {
        template.setValidity((OptionalValidity)validityOrExtensions);
      }
      // The same variable now holds the extensions, which may be null when none were injected.
      validityOrExtensions = certReqInfo.getX509Extensions();
      // For the "ent_default" type, a missing key usage extension is filled in: keyEncipherment
      // for the "Encryption" definition and digitalSignature for "Verification". Other definitions
      // get nothing.
      if ("ent_default".equals(certType.getName())) {
        if (validityOrExtensions == null) {
          validityOrExtensions = new X509Extensions();
        }
        if (((X509Extensions)validityOrExtensions).getExtensionValue(KeyUsage.oid.getID()) == null) {
          try
          {
            if ("Encryption".equals(defnSettings.getCertdefn().getName())) {
              ((X509Extensions)validityOrExtensions).addExtension(new KeyUsage(KeyUsage.keyEncipherment));
            } else if ("Verification".equals(defnSettings.getCertdefn().getName())) {
              ((X509Extensions)validityOrExtensions).addExtension(new KeyUsage(KeyUsage.digitalSignature));
            }
          }
          catch (X509ExtensionException e)
          {
            throw new RuntimeException("Logic error:" + e.toString());
          }
        }
      }
      // Extensions are attached only when at least one exists.
      if ((validityOrExtensions != null) && (((X509Extensions)validityOrExtensions).hasExtensions())) {
        template.setExtensions((X509Extensions)validityOrExtensions);
      }
      CertRequest certRequest = new CertRequest(BigInteger.valueOf(certReqId), template);
      // Without controls the request still gets an otherwise empty Controls holding the archive
      // options.
      Controls controls = new Controls();
      if (withControls)
      {
        EntrustCertTypeAndDefn typeAndDefn = new EntrustCertTypeAndDefn(certDefn);
        typeAndDefn.setCertTypeId(certType);
        controls = new Controls(new AttributeTypeAndValue(EntrustCertTypeAndDefn.oid, typeAndDefn.toASN1Object()));
      }
      PKIArchiveOptions archiveOptions = null;
      // For a server-generated key, the definition's key backup setting decides archiving. For a
      // client key, injected archive options win, and without them archiving is declined.
      if (publicKey == null) {
        archiveOptions = new PKIArchiveOptions(PKIArchiveOptions.archiveRemGenPrivKey, Boolean.valueOf(defnSettings.isKeyBackup()));
      } else {
        archiveOptions = certReqInfo.getPKIArchiveOptions();
        if (archiveOptions == null) {
          archiveOptions = new PKIArchiveOptions(PKIArchiveOptions.archiveRemGenPrivKey, Boolean.FALSE);
        }
      }
      controls.addControl(archiveOptions);
      if (withControls)
      {
        X509Certificate oldCert = certReqInfo.getCertificate();
        if (oldCert != null) {
          controls.addControl(new OldCertId(oldCert));
        }
      }
      if (withControls)
      {
        EntrustEventReason eventReason = certReqInfo.getEventReason();
        if (eventReason != null) {
          controls.addControl(new AttributeTypeAndValue(EntrustReqReason.oid, new EntrustReqReason(eventReason).toASN1Object()));
        }
      }
      certRequest.setControls(controls);
      CertReqMsg certReqMsg = new CertReqMsg(certRequest);
      ProofOfPossession proofOfPossession = null;
      // Proof of possession is built only for client keys. For a signing key the order is: sign
      // with the injected private key, else use the injected POPOSigningKey as choice 1, else an
      // empty choice 0 when an RA key is present, else fail. An encryption key gets the empty
      // choice 0 only with an RA key, and otherwise gets no proof at all.
      if (publicKey != null)
      {
        PrivateKey privateKey;
        POPOSigningKey popoSigningKey;
        if (signingKeyUsage)
        {
          privateKey = certReqInfo.getPrivateKey();
          if (privateKey != null)
          {
            proofOfPossession = createProofOfPossession(publicKey, privateKey, authCode, subject);
          }
          else
          {
            popoSigningKey = certReqInfo.getPOPOSigningKey();
            if (popoSigningKey != null) {
              proofOfPossession = new ProofOfPossession(1, popoSigningKey);
            } else if (this.raSigningKey != null) {
              proofOfPossession = new ProofOfPossession(0, null);
            } else {
              throw new EntrustPKIXCMPException("A client generated public verification key was injected, but the required proof of possession was not injected");
            }
          }
        }
        else if (this.raSigningKey != null)
        {
          proofOfPossession = new ProofOfPossession(0, null);
        }
      }
      if (proofOfPossession != null) {
        certReqMsg.setPOP(proofOfPossession);
      }
      return certReqMsg;
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("Error occured while generating a certificate request that corresponds to the '" + certReqInfo.getCertDefnId().toMessageString() + "' certificate definition policy", e);
    }
  }
  
  @Override
  void processGeneralResponse(PKIMessage request, PKIMessage response, SecureStringBuffer authCode, ValidationInfo validationInfo)
    throws EntrustPKIXCMPException
  {
    super.processGeneralResponse(request, response, authCode, validationInfo);
    if (this.raSigningKey != null) {
      checkProofOfRaSupported();
    }
  }
  
  /**
   * Processes a key recovery reply from a MAC-protected exchange. The request body must hold
   * CertReqMsg entries, the reply body must be a key recovery reply, and the reply header must
   * carry the certificate definition list.
   */
  @Override
  void handleResponse(PKIMessage request, PKIMessage response, SecureStringBuffer authCode, Map certReqInfoMap, PrivateKey protocolPrivateKey)
    throws EntrustPKIXCMPException
  {
    checkResponseType(request, response, authCode, null);
    installRecoveredKeys((CertReqMsg[])request.getBody().getValue(), (KeyRecRepContent)response.getBody().getValue(), getCertDefnList(response.getHeader()), certReqInfoMap, protocolPrivateKey);
  }
  
  /**
   * Same as handleResponse, but the reply is checked with validationInfo instead of authCode.
   */
  private void processSignedKeyRecoveryResponse(PKIMessage request, PKIMessage response, ValidationInfo validationInfo, Map certReqInfoMap, PrivateKey protocolPrivateKey)
    throws EntrustPKIXCMPException
  {
    checkResponseType(request, response, null, validationInfo);
    installRecoveredKeys((CertReqMsg[])request.getBody().getValue(), (KeyRecRepContent)response.getBody().getValue(), getCertDefnList(response.getHeader()), certReqInfoMap, protocolPrivateKey);
  }
  
  /**
   * Collects the event certificate, and any returned verification certificate, from the reply,
   * then validates them and extracts the indicator. Entries with no value are skipped, and a later
   * entry of the same type overwrites an earlier one.
   */
  private void processEventServerStatusResponse(PKIMessage request, PKIMessage response, EntrustEventIdentifier eventIdentifier, X509Certificate eventVerCert, ValidationInfo validationInfo, X509Certificate caCert)
    throws EntrustPKIXCMPException
  {
    checkResponseType(request, response, null, null);
    InfoTypeAndValue[] infos = (InfoTypeAndValue[])response.getBody().getValue();
    AttributeCertificate eventCertificate = null;
    try
    {
      int infoCount = infos.length;
      for (int j = 0; j < infoCount; j++)
      {
        ObjectID type = infos[j].getType();
        ASN1Object value = infos[j].getValue();
        if (value != null) {
          if (type.equals(EntrustEventCertificate.oid)) {
            eventCertificate = new EntrustEventCertificate(value).getEventCertificate();
          } else if (type.equals(EntrustEventVerCert.oid)) {
            // A returned verification certificate replaces the caller's certificate for the checks
            // below, and is kept for getEventVerCert.
            this.eventVerCert = eventVerCert = new EntrustEventVerCert(value).getEventVerCert();
          }
        }
      }
    }
    catch (CodingException e)
    {
      throw new EntrustPKIXCMPException("Unable to extract the information from the event server status response", e);
    }
    try
    {
      if (eventCertificate == null) {
        // These exceptions only carry the missing item's name into the message built below.
        throw new Exception("Entrust Event Certificate");
      }
      if (eventVerCert == null) {
        throw new Exception("Entrust Event Verification Certificate");
      }
    }
    catch (Exception e)
    {
      throw new EntrustPKIXCMPException("'" + e.getMessage() + " 'was requested by not returned by the Event Server");
    }
    // The CA's subject name is both the expected issuer of the verification certificate and the
    // base of the expected holder name.
    Name caName = caCert.getSubjectDN_2();
    validateEventVerCert(eventVerCert, caName, validationInfo);
    validateEventCertificate(eventCertificate, eventVerCert, eventIdentifier, caName);
    // The indicator is stored only after both certificates pass validation.
    this.eventIndicator = extractEventIndicator(eventCertificate, eventIdentifier);
  }
  
  /**
   * Pairs each request with its reply by request id, checks the status, and builds one
   * CertificateRecord per request in request order. certificateList is replaced at the start, so
   * after a failure it holds only the records added before the failing reply.
   */
  @Override
  void installCertificates(CertReqMsg[] requests, CertRepMessage certRepMessage, Map certReqInfoMap, PrivateKey protocolPrivateKey)
    throws EntrustPKIXCMPException
  {
    try
    {
      CertResponse[] responses = certRepMessage.getResponse();
      int requestCount = requests.length;
      int responseCount = responses.length;
      if (requestCount != responseCount) {
        throw new EntrustPKIXCMPException("Wrong number of certificate responses received; expecting one certificate response for every certificate request sent: found = " + responseCount + ", expected = " + requestCount);
      }
      this.certificateList = new LinkedList();
      for (int k = 0; k < requestCount; k++)
      {
        CertResponse certResponse = null;
        CertReqMsg certReqMsg = requests[k];
        BigInteger certReqId = certReqMsg.getCertReq().getCertReqId();
        // Replies are first looked for at the same index, then by a linear search. For example,
        // requests with ids 0 and 1 and replies ordered 1, 0: for k = 0 the ids differ, and the
        // search finds the reply at index 1.
        if (certReqId.compareTo(responses[k].getCertReqId()) != 0)
        {
          for (int m = 0; m < responseCount; m++) {
            if (certReqId.compareTo(responses[m].getCertReqId()) == 0)
            {
              certResponse = responses[m];
              break;
            }
          }
          if (certResponse == null) {
            throw new EntrustPKIXCMPException("A certificate response was not received for the certificate request sent with ID = " + certReqId);
          }
        }
        else
        {
          certResponse = responses[k];
        }
        EntrustCertInfoId certType = null;
        EntrustCertInfoId certDefn = null;
        try
        {
          // The definition is read back from the request's type-and-definition control. A request
          // built without controls, or without that control, fails here.
          EntrustCertTypeAndDefn typeAndDefn = new EntrustCertTypeAndDefn(certReqMsg.getCertReq().getControls().getControl(EntrustCertTypeAndDefn.oid).getValue());
          certType = typeAndDefn.getCertTypeId();
          certDefn = typeAndDefn.getCertDefnId();
        }
        catch (Exception e)
        {
          throw new EntrustPKIXCMPException("Unable to extract EntrustCertTypeAndDefn control from the request '" + certReqId + "'");
        }
        // The injected request information is found by definition id, not by position in the map.
        EntrustPKIXCMPInjectedCertReqInfo certReqInfo = findInjectedCertReqInfo(certDefn, certReqInfoMap);
        if (certReqInfo == null) {
          throw new EntrustPKIXCMPException("Unable to locate the injected certificate request information for that corresponds to response '" + certReqId + "' and certificate definition '" + certDefn.toMessageString() + "'");
        }
        CertificateRecord record = new CertificateRecord(certType, certDefn);
        try
        {
          checkStatus(certResponse.getStatus());
          CertifiedKeyPair certifiedKeyPair = certResponse.getCertifiedKeyPair();
          EncryptedValue encryptedPrivateKey = certifiedKeyPair.getPrivateKey();
          CertOrEncCert certOrEncCert;
          try
          {
            certOrEncCert = certifiedKeyPair.getCertOrEncCert();
          }
          catch (NullPointerException e)
          {
            throw new EntrustPKIXCMPException("The response does not contain a certificate", e);
          }
          if (certOrEncCert.getType() == CertOrEncCert.certificate)
          {
            record.setCertificate((X509Certificate)certOrEncCert.getValue());
          }
          else
          {
            // Only a client-generated key may come back with an encrypted certificate. A
            // certificate for a server-generated key must arrive in plain form.
            if (certReqInfo.getPublicKey() == null) {
              throw new EntrustPKIXCMPException("The user's certificate, which corresponds to a key that was generated at the server, was returned in encrypted format; this is incorrect, the certificate was expected in plaintext format");
            }
            record.setEncryptedCertificate((EncryptedValue)certOrEncCert.getValue());
            PrivateKey privateKey = certReqInfo.getPrivateKey();
            // Without an injected private key the record holds only the encrypted certificate, and
            // no hash is added for the confirmation.
            if (privateKey != null)
            {
              X509Certificate certificate;
              try
              {
                certificate = decryptCertificate((EncryptedValue)certOrEncCert.getValue(), privateKey);
              }
              catch (Exception e)
              {
                throw new EntrustPKIXCMPException("Failed to decrypt the encrypted encryption certificate", e);
              }
              record.setCertificate(certificate);
              addEncCertPop(certificate, certReqId);
            }
          }
          // Who generated the key decides the rule. A client key must not come back from the
          // server, and the record reuses the injected private key. A server key must come back
          // encrypted, and it is decrypted only when a protocol private key is given; otherwise
          // the record keeps only the encrypted form.
          if (certReqInfo.getPublicKey() != null)
          {
            if (encryptedPrivateKey != null) {
              throw new EntrustPKIXCMPException("A server generated private key was returned in the response; this is incorrect since the request indicated that the key pair was generated by the client");
            }
            record.setPrivateKey(certReqInfo.getPrivateKey());
          }
          else
          {
            if (encryptedPrivateKey == null) {
              throw new EntrustPKIXCMPException("A server generated private key was not returned in the response; this is incorrect since the request indicated that the key pair was to generated by the server");
            }
            record.setEncryptedPrivateKey(encryptedPrivateKey);
            if (protocolPrivateKey != null) {
              try
              {
                record.setPrivateKey(decryptPrivateKey(encryptedPrivateKey, protocolPrivateKey));
              }
              catch (EntrustPKIXCMPException e)
              {
                throw new EntrustPKIXCMPException("Failed to decrypt the encrypted private key returned from the server", e);
              }
            }
          }
          this.certificateList.add(record);
        }
        catch (EntrustPKIXCMPException e)
        {
          throw new EntrustPKIXCMPException("There is a problem with certificate response '" + certReqId + "', corresponding to certificate definition '" + certDefn.toMessageString() + "'", e);
        }
      }
      // The CA certificates are handled only after every reply has produced a record.
      selectImmediateCa(certRepMessage.getCaPubs());
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", e);
    }
  }
  
  /**
   * Builds records from a key recovery reply: one per key history entry in reply order, then one
   * for a new verification certificate if present. The reply header's definition list supplies
   * each certificate's type and definition.
   */
  private void installRecoveredKeys(CertReqMsg[] requests, KeyRecRepContent keyRecRep, EntrustCertDefnList certDefnList, Map certReqInfoMap, PrivateKey protocolPrivateKey)
    throws EntrustPKIXCMPException
  {
    int requestCount = requests.length;
    // a single request without controls is the empty placeholder request
    if ((requestCount == 1) && (requests[0].getCertReq().getControls() == null)) {
      requestCount = 0;
    }
    try
    {
      // A status error ends processing before any record is built.
      checkStatus(keyRecRep.getStatus());
      CertifiedKeyPair[] keyPairHist = keyRecRep.getKeyPairHist();
      X509Certificate newSigCert = keyRecRep.getNewSigCert();
      int historyCount = 0;
      if (keyPairHist != null) {
        historyCount = keyPairHist.length;
      }
      // returnedCount counts the key history plus the new verification certificate, if one was returned. For
      // example, two history entries and a new verification certificate give returnedCount = 3, which covers
      // up to three requests. The server may return more than was requested.
      int returnedCount = historyCount + (newSigCert != null ? 1 : 0);
      if (returnedCount < requestCount) {
        throw new EntrustPKIXCMPException("The response must contain at least as many keys/certificates as were requested: found = " + historyCount + ", expected = " + requestCount);
      }
      this.certificateList = new LinkedList();
      CertificateRecord newSigCertRecord = null;
      if (newSigCert != null)
      {
        // The new verification certificate must have a definition entry, must have been requested,
        // and must belong to a client-generated key. Its private key is taken from the injected
        // information.
        EntrustNewCertDefn newCertDefn = certDefnList.getReturnedCertInfo(new CertId(newSigCert));
        if (newCertDefn == null) {
          throw new EntrustPKIXCMPException("Unable to determine the certificate type and definition of the verification certificate '" + newSigCert.getSerialNumber() + "' that was returned from the server");
        }
        EntrustCertTypeAndDefn typeAndDefn = newCertDefn.getTypeAndDefn();
        if (typeAndDefn == null) {
          throw new EntrustPKIXCMPException("The verification certificate '" + newSigCert.getSerialNumber() + "' was received for which the certificate type and definition is unknown");
        }
        EntrustCertInfoId certType = typeAndDefn.getCertTypeId();
        EntrustCertInfoId certDefn = typeAndDefn.getCertDefnId();
        EntrustPKIXCMPInjectedCertReqInfo certReqInfo = findInjectedCertReqInfo(certDefn, certReqInfoMap);
        if (certReqInfo == null) {
          throw new EntrustPKIXCMPException("The verification certificate '" + newSigCert.getSerialNumber() + "' was received but was not requested");
        }
        if (certReqInfo.getPublicKey() == null) {
          throw new EntrustPKIXCMPException("The verification certificate '" + newSigCert.getSerialNumber() + "' was received but it corresponds to a server generated key pair; this is not possible");
        }
        newSigCertRecord = new CertificateRecord(certType, certDefn);
        newSigCertRecord.setCertificate(newSigCert);
        newSigCertRecord.setPrivateKey(certReqInfo.getPrivateKey());
      }
      for (int m = 0; m < historyCount; m++)
      {
        // Encrypted certificates in the history are decrypted by trying the injected private keys
        // in map order. A key that fails to decrypt is skipped, and the first success wins.
        CertOrEncCert certOrEncCert = keyPairHist[m].getCertOrEncCert();
        X509Certificate certificate;
        if (certOrEncCert.getType() != CertOrEncCert.certificate)
        {
          EncryptedValue encryptedCert = (EncryptedValue)certOrEncCert.getValue();
          certificate = null;
          if (certReqInfoMap != null)
          {
            Iterator iterator = certReqInfoMap.values().iterator();
            while (iterator.hasNext())
            {
              EntrustPKIXCMPInjectedCertReqInfo certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo)iterator.next();
              if (certReqInfo != null)
              {
                try
                {
                  PrivateKey privateKey = certReqInfo.getPrivateKey();
                  if (privateKey == null) {
                    continue;
                  }
                  certificate = decryptCertificate(encryptedCert, privateKey);
                  break;
                }
                catch (EntrustPKIXCMPException ignored) {}
              }
            }
          }
          if (certificate == null) {
            throw new EntrustPKIXCMPException("Unable to decrypt one of the user's certificates that was returned by the server in encrypted format using any of the user's client generated keys");
          }
          // The decrypted certificate is tied back to a request only by an exact match of encoded
          // public keys. If none matches, no hash for it goes into the confirmation. The loop
          // stops at requestCount, so the placeholder request is never examined.
          for (int n = 0; n < requestCount; n++)
          {
            CertRequest certRequest = requests[n].getCertReq();
            PublicKey publicKey = certRequest.getCertTemplate().getPublicKey();
            if (publicKey != null)
            {
              byte[] requestedKey = publicKey.getEncoded();
              byte[] certifiedKey = certificate.getPublicKey().getEncoded();
              if (Arrays.equals(requestedKey, certifiedKey))
              {
                addEncCertPop(certificate, certRequest.getCertReqId());
                break;
              }
            }
          }
        }
        else
        {
          certificate = (X509Certificate)certOrEncCert.getValue();
        }
        // Every history certificate, plain or decrypted, must have an entry in the definition
        // list.
        EntrustNewCertDefn newCertDefn = certDefnList.getReturnedCertInfo(new CertId(certificate));
        if (newCertDefn == null) {
          throw new EntrustPKIXCMPException("Unable to determine the certificate type and definition of the certificate '" + certificate.getSerialNumber() + "' that was returned from the server");
        }
        EntrustCertTypeAndDefn typeAndDefn = newCertDefn.getTypeAndDefn();
        if (typeAndDefn == null) typeAndDefn = unknownCertTypeAndDefn;
        EntrustCertInfoId certType = typeAndDefn.getCertTypeId();
        EntrustCertInfoId certDefn = typeAndDefn.getCertDefnId();
        CertificateRecord record = new CertificateRecord(certType, certDefn);
        record.setCertificate(certificate);
        EncryptedValue encryptedPrivateKey = keyPairHist[m].getPrivateKey();
        // A returned private key is kept in encrypted form and decrypted only when a protocol
        // private key is given.
        if (encryptedPrivateKey != null)
        {
          record.setEncryptedPrivateKey(encryptedPrivateKey);
          try
          {
            if (protocolPrivateKey != null) {
              try
              {
                record.setPrivateKey(decryptPrivateKey(encryptedPrivateKey, protocolPrivateKey));
              }
              catch (Exception e)
              {
                throw new EntrustPKIXCMPException("Failed to decrypt the encrypted private key returned from the server", e);
              }
            }
          }
          catch (EntrustPKIXCMPException e)
          {
            throw new EntrustPKIXCMPException("A error occured while parsing the private key that corresponds to certificate '" + certificate.getSerialNumber() + "'", e);
          }
        }
        else
        {
          EntrustPKIXCMPInjectedCertReqInfo certReqInfo = findInjectedCertReqInfo(certDefn, certReqInfoMap);
          // With no returned private key, the certificate passes if the injected public key
          // matches its key, or if the injected private key matches the certificate. For example,
          // injected information with a matching public key but no private key passes, and the
          // record's private key is then null.
          if (((certReqInfo == null) || (certReqInfo.getPublicKey() == null) || (!PublicKeyUtil.checkPublicKeyMatch(certReqInfo.getPublicKey(), certificate.getPublicKey()))) && ((certReqInfo == null) || (certReqInfo.getPrivateKey() == null) || (!KeyAndCertificate.matchKeyToCert(certReqInfo.getPrivateKey(), certificate)))) throw new EntrustPKIXCMPException("The certificate '" + certificate.getSerialNumber() + "', which corresponds to the '" + certDefn.toMessageString() + "' certificate definition, was returned in the response but a matching private key was not; this is only acceptable when a corresponding certificate request was made containing a matching public key, but one was not");
          record.setPrivateKey(certReqInfo.getPrivateKey());
        }
        this.certificateList.add(record);
      }
      // The new verification certificate record always goes after all history records.
      if (newSigCertRecord != null) {
        this.certificateList.add(newSigCertRecord);
      }
      selectImmediateCa(keyRecRep.getCaCerts());
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", e);
    }
  }
  
  /**
   * Reads the certificate definition list from the reply header's general info. A missing entry
   * and a badly formed one are reported with different messages.
   */
  EntrustCertDefnList getCertDefnList(PKIHeader header)
    throws EntrustPKIXCMPException
  {
    InfoTypeAndValue info = header.getGeneralInfo(EntrustCertDefnList.oid);
    if (info == null) {
      throw new EntrustPKIXCMPException("The EntrustCertDefnList general information is missing from the PKI header");
    }
    try
    {
      return new EntrustCertDefnList(info.getValue());
    }
    catch (CodingException e)
    {
      throw new EntrustPKIXCMPException("An invalid format of the EntrustCertDefnList general information was found in the PKI header", e);
    }
  }
  
  /**
   * Turns the event certificate's event list into the indicator for this event. Only the first
   * value of the event list attribute is read, and the result is always between 0 and 15.
   */
  private BigInteger extractEventIndicator(AttributeCertificate eventCertificate, EntrustEventIdentifier eventIdentifier)
    throws EntrustPKIXCMPException
  {
    try
    {
      Attribute eventListAttribute = eventCertificate.getAttribute(EntrustEventList.oid);
      if (eventListAttribute == null) {
        throw new EntrustPKIXCMPException("The event certificate does not contain an event list");
      }
      ASN1Object[] values = eventListAttribute.getValue();
      if ((values == null) || (values.length == 0)) {
        throw new EntrustPKIXCMPException("The event certificate contains an empty event list");
      }
      byte[] eventList = null;
      try
      {
        eventList = new EntrustEventList(values[0]).getEventList();
      }
      catch (CodingException e)
      {
        throw new EntrustPKIXCMPException("Unable to extract the event list from the event certificate", e);
      }
      // eventPosition is one-based, so slot is the zero-based slot and slot >> 1 is the byte that holds
      // it. For eventPosition 3, slot = 2 and the indicator is in byte 1. For eventPosition 0, slot = -1
      // and slot >> 1 = -1, so the index exception is turned into the error below, which reports slot
      // rather than eventPosition.
      int slot = eventIdentifier.getEventPosition().intValue() - 1;
      int indicator = 0;
      try
      {
        // each byte holds two 4-bit indicators, the even position in the high nibble
        indicator = eventList[(slot >> 1)];
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        throw new EntrustPKIXCMPException("The event certificate does not contain an entry that corresponds to eventPosition = " + slot);
      }
      // The byte is sign-extended when it is widened to int, and only the mask after the shift
      // keeps the result in 0..15. For example, byte 0xA5 is read as -91: at an even slot, -91 >> 4 =
      // -6 and -6 & 0xF = 10; at an odd slot, -91 & 0xF = 5.
      if ((slot & 0x1) == 0) indicator >>= 4;
      indicator &= 0xF;
      return BigInteger.valueOf(indicator);
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("Unable to extract the event indicator from the event certificate", e);
    }
  }
  
  /**
   * Checks the event verification certificate in order: its validity period with start-time skew,
   * the event-signing key purpose, its issuer against the CA's name, that it is a CA certificate,
   * and finally the certificate store. The first failure stops the checks, and every failure is
   * wrapped with the certificate's serial number.
   */
  private void validateEventVerCert(X509Certificate eventVerCert, Name caName, ValidationInfo validationInfo)
    throws EntrustPKIXCMPException
  {
    try
    {
      checkValidityPeriod(eventVerCert.getNotBefore(), eventVerCert.getNotAfter());
      ExtendedKeyUsage extendedKeyUsage;
      try
      {
        extendedKeyUsage = (ExtendedKeyUsage)eventVerCert.getExtension(ExtendedKeyUsage.oid);
      }
      catch (Exception e)
      {
        throw new EntrustPKIXCMPException("Unable to extract extensions from the certificate", e);
      }
      if (extendedKeyUsage == null) {
        throw new EntrustPKIXCMPException("Must contain the 'entrustEventSigning' extend key usage");
      }
      // A key usage extension whose purposes do not include the event-signing one is rejected just
      // like a missing extension.
      ObjectID[] purposes = extendedKeyUsage.getKeyPurposeIDs();
      int purposeCount = purposes.length;
      int j;
      // The scan stops at the first matching purpose. j == purposeCount means entrustEventSigning is absent.
      for (j = 0; (j < purposeCount) && (!purposes[j].equals(entrustEventSigningOid)); j++) {}
      if (j == purposeCount) {
        throw new EntrustPKIXCMPException("Must contain the 'entrustEventSigning' extend key usage");
      }
      Name issuer = eventVerCert.getIssuerDN_2();
      // The issuer must equal the CA subject name exactly. A CA name written differently fails
      // here.
      if (!issuer.equals(caName)) {
        throw new EntrustPKIXCMPException("Must be issued by the user's CA; issuer = '" + issuer + "', expected '" + caName + "'");
      }
      BasicConstraints basicConstraints;
      try
      {
        basicConstraints = (BasicConstraints)eventVerCert.getExtension(BasicConstraints.oid);
      }
      catch (Exception e)
      {
        throw new EntrustPKIXCMPException("Unable to extract extensions from the certificate", e);
      }
      // A certificate with no basic constraints extension counts as not being a CA certificate.
      if ((basicConstraints == null) || (!basicConstraints.ca())) {
        throw new EntrustPKIXCMPException("Must be a CA certificate");
      }
      try
      {
        validationInfo.getCertificateStore().validate(eventVerCert);
      }
      catch (CertificationException e)
      {
        throw new EntrustPKIXCMPException("Verification/Validation failed", e);
      }
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("An invalid event verification certificate '" + eventVerCert.getSerialNumber() + "' was received", e);
    }
  }
  
  /**
   * Checks the event attribute certificate: its validity period, a key-identifier link to the
   * verification certificate, a holder name built from the event partition and the CA name, and
   * finally its signature under the verification certificate's public key.
   */
  private void validateEventCertificate(AttributeCertificate eventCertificate, X509Certificate eventVerCert, EntrustEventIdentifier eventIdentifier, Name caName)
    throws EntrustPKIXCMPException
  {
    try
    {
      checkValidityPeriod(eventCertificate.getNotBeforeTime(), eventCertificate.getNotAfterTime());
      SubjectKeyIdentifier subjectKeyId;
      AuthorityKeyIdentifier authorityKeyId;
      try
      {
        subjectKeyId = (SubjectKeyIdentifier)eventVerCert.getExtension(SubjectKeyIdentifier.oid);
        authorityKeyId = (AuthorityKeyIdentifier)eventCertificate.getExtension(AuthorityKeyIdentifier.oid);
      }
      catch (Exception e)
      {
        throw new EntrustPKIXCMPException("Unable to extract extensions from the certificate", e);
      }
      if ((subjectKeyId == null) || (authorityKeyId == null)) {
        throw new EntrustPKIXCMPException("Must be signed with the event verification certificate");
      }
      // The key identifiers must be present and equal. This ties the certificate to the
      // verification key, while the verify call below checks the signature itself.
      byte[] subjectKeyIdValue = subjectKeyId.get();
      byte[] authorityKeyIdValue = authorityKeyId.getKeyIdentifier();
      if ((subjectKeyIdValue == null) || (authorityKeyIdValue == null) || (!Arrays.equals(subjectKeyIdValue, authorityKeyIdValue))) {
        throw new EntrustPKIXCMPException("Must be signed with the event verification certificate");
      }
      Name holderDN;
      try
      {
        // The holder DN is the CA's name with one CN added in front. For example, partition 4 and
        // a CA of "o=Sample" give "cn=partition4,o=Sample".
        holderDN = new RFC2253NameParser("cn=partition" + eventIdentifier.getEventPartition().intValue() + "," + caName.getRFC2253String()).parse();
      }
      catch (RFC2253NameParserException e)
      {
        throw new EntrustPKIXCMPException("Unable to construct event certificate DN", e);
      }
      GeneralNames holderNames = eventCertificate.getHolder().getEntityName();
      if (holderNames == null) {
        throw new EntrustPKIXCMPException("Invalid holder (owner), must contain DN '" + holderDN + "'");
      }
      Enumeration names = holderNames.getNames();
      GeneralName holderName = null;
      while (names.hasMoreElements())
      {
        holderName = (GeneralName)names.nextElement();
        // holderName is reset to null after each non-matching name, so after the loop it is
        // non-null only when a matching directory name was found.
        if ((holderName.getType() == GeneralName.directoryName) && (holderDN.equals(holderName.getName()))) break;
        holderName = null;
      }
      if (holderName == null) {
        throw new EntrustPKIXCMPException("Invalid holder (owner), must contain DN '" + holderDN + "'");
      }
      try
      {
        eventCertificate.verify(eventVerCert.getPublicKey());
      }
      catch (GeneralSecurityException e)
      {
        throw new EntrustPKIXCMPException("Unable to verify using the event verification certificate", e);
      }
    }
    catch (EntrustPKIXCMPException e)
    {
      throw new EntrustPKIXCMPException("An invalid event certificate '" + eventCertificate.getSerialNumber() + "' was received", e);
    }
  }
  
  /**
   * Picks the strongest key type needed, or returns null when nothing calls for a key. The
   * iterator is consumed.
   */
  EntrustAsymKeyType selectKeyType(boolean createDecryptKey, Iterator certReqInfoIterator)
    throws EntrustPKIXCMPException
  {
    EntrustAsymKeyType keyType = null;
    if (createDecryptKey)
    {
      // For a decryption key, the strongest recovery key type comes first. Only when there is none
      // does the choice come from the strongest of every definition's key type and the client's
      // encryption and user encryption key types.
      keyType = getStrongestRecoveryKeyType();
      if (keyType == null)
      {
        Iterator defnIterator = this.certTypeSettings.getCertdefns();
        while (defnIterator.hasNext())
        {
          keyType = chooseStrongerKeyType(keyType, keyTypeOf((EntrustCertDefnSettings)defnIterator.next()));
        }
        keyType = chooseStrongerKeyType(chooseStrongerKeyType(keyType, getEncryptionKeyType(this.clientSettings)), getUserEncKeyType(this.clientSettings));
      }
    }
    if (certReqInfoIterator != null) {
      while (certReqInfoIterator.hasNext())
      {
        EntrustPKIXCMPInjectedCertReqInfo certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo)certReqInfoIterator.next();
        // Only requests with server-generated keys influence the choice.
        if ((certReqInfo != null) && (certReqInfo.getPublicKey() == null))
        {
          EntrustAsymKeyType requestKeyType = null;
          // With key-gen policy level one, a request's own key type, or else the client encryption
          // type, is used only if it is an elliptic-curve type. Anything else falls back to the
          // user encryption key type.
          if (supportsKeyGenPolicyLevelOne())
          {
            requestKeyType = keyTypeOf(this.certTypeSettings.getCertdefn(certReqInfo.getCertDefnId()));
            if (requestKeyType == null) {
              requestKeyType = getEncryptionKeyType(this.clientSettings);
            }
            if ((requestKeyType != null) && (!requestKeyType.isEcKeyType())) requestKeyType = null;
          }
          if (requestKeyType == null) requestKeyType = getUserEncKeyType(this.clientSettings);
          keyType = chooseStrongerKeyType(keyType, requestKeyType);
        }
      }
    }
    return keyType;
  }
  
  @Override
  KeyPair generateKeys(boolean createDecryptKey, Iterator certReqInfoIterator, KeyGenerationUtil keyGenUtil)
    throws EntrustPKIXCMPException
  {
    // Returns null without generating anything when no key type was chosen. A supplied
    // KeyGenerationUtil takes priority over the built-in generator and receives the usage
    // "encryption".
    EntrustAsymKeyType keyType = selectKeyType(createDecryptKey, certReqInfoIterator);
    if (keyType == null) return null;
    try
    {
      if (keyGenUtil != null) return keyGenUtil.generateKeyPair(new KeyGenerationParams(keyType, "encryption"));
      return generateKeyPair(keyType);
    }
    catch (KeyGenerationException e)
    {
      throw new EntrustPKIXCMPException("Unable to generate protocol encryption key pair", e);
    }
  }
  
  /**
   * Records a hash of a decrypted certificate, tagged with its request id, for the confirmation.
   * The hash algorithm is the one paired with the certificate's own signature algorithm, and the
   * hash covers its full DER encoding.
   */
  private void addEncCertPop(X509Certificate certificate, BigInteger certReqId)
    throws EntrustPKIXCMPException
  {
    try
    {
      iaik.asn1.structures.AlgorithmID certSigAlg = certificate.getSignatureAlgorithm();
      AlgorithmID sigAlg = new AlgorithmID(certSigAlg.getAlgorithm(), certSigAlg.getParameter());
      EntrustSigConfig.SingleAlgSigConfig sigConfig = EntrustSigConfig.getInstance(sigAlg);
      AlgorithmID hashAlg = new AlgorithmID(sigConfig.getHashAlgorithmOid());
      byte[] hash = hashAlg.getMessageDigestInstance().digest(certificate.getEncoded());
      // The first hash creates the structure, and later hashes are appended to it in processing
      // order.
      if (this.encCertPop == null) {
        this.encCertPop = new EntrustEncCertPOP(new EntrustCertHash(hash, certReqId));
      } else {
        this.encCertPop.addEncCertPOP(new EntrustCertHash(hash, certReqId));
      }
    }
    catch (Exception e)
    {
      // Any failure is reported as a hashing failure, whether it came from the algorithm lookup,
      // the digest or the encoding.
      throw new EntrustPKIXCMPException("Unable to compute hash of the client nobackup encryption certificate '" + certificate.getSerialNumber() + "'", e);
    }
  }
  
  /**
   * Also clears the event indicator and verification certificate, so that stale event results
   * never survive into a new exchange.
   */
  @Override
  void resetSessionData()
  {
    super.resetSessionData();
    this.eventIndicator = null;
    this.eventVerCert = null;
  }
  
  /**
   * Throws when the current time is after notAfter, or more than the skew before notBefore. For
   * example, with notBefore at 10:00, a check at 08:30 passes and one at 07:30 fails. The expiry
   * test runs first, so if both tests would fail, the error reports expiry.
   */
  private void checkValidityPeriod(Date notBefore, Date notAfter)
    throws EntrustPKIXCMPException
  {
    try
    {
      Date now = new Date();
      // tolerate two hours of clock skew before the start of the validity period
      Date earliestStart = new Date(notBefore.getTime() - clockSkewMillis);
      if (now.after(notAfter)) throw new CertificateExpiredException("Certificate expired on " + notAfter);
      if (now.before(earliestStart)) throw new CertificateNotYetValidException("Certificate not valid until " + notBefore);
    }
    catch (CertificateException e)
    {
      throw new EntrustPKIXCMPException("Currently not in validity period", e);
    }
  }
  
  /**
   * Signs a proof that covers the RA certificate, a hash algorithm, and the given header and body,
   * then adds it to the header. Header changes made after this call are not covered, so callers
   * add all other general info first and apply MAC or signature protection afterwards. Without RA
   * credentials it returns without changing the header.
   */
  void addProofOfRa(PKIHeader header, PKIBody body)
    throws EntrustPKIXCMPException
  {
    if ((this.raSigningKey == null) || (this.raVerificationCertificate == null)) return;
    EntrustProofOfRA proofOfRa;
    try
    {
      EntrustSigConfig.SingleAlgSigConfig sigConfig = selectSigConfig(this.raSigningKey);
      EntrustProofOfRAInfo proofOfRaInfo;
      try
      {
        // The hash algorithm comes from the signature configuration chosen for the RA key, with
        // NULL parameters.
        proofOfRaInfo = new EntrustProofOfRAInfo(this.raVerificationCertificate, new AlgorithmID(sigConfig.getHashAlgorithmOid(), new NULL()), header, body);
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new EntrustPKIXCMPException("No JCA implementation found for the proof of RA hash algroithm '" + proofOfRaHashAlg + "'", e);
      }
      AlgorithmID sigAlg = sigConfig.getSigAlgorithmId();
      byte[] signature = signData(DerCoder.encode(proofOfRaInfo.toASN1Object()), this.raSigningKey, sigAlg, ProofType.PROOF_OF_RA);
      proofOfRa = new EntrustProofOfRA(proofOfRaInfo, sigAlg, signature);
    }
    catch (Exception e)
    {
      throw new EntrustPKIXCMPException("Generation of proof of RA failed", e);
    }
    header.addGeneralInfo(new InfoTypeAndValue(EntrustProofOfRA.oid, proofOfRa.toASN1Object()));
  }
  
  /**
   * The capability list from the general message takes priority. The older capabilities object is
   * consulted only when there is no list, and having neither counts as unsupported.
   */
  private void checkProofOfRaSupported()
    throws EntrustPKIXCMPException
  {
    boolean supported = false;
    if (this.capabilityList != null) {
      supported = this.capabilityList.isEntrustProofOfRASupported();
    } else if (this.capabilities != null) {
      supported = this.capabilities.isEntrustProofOfRASupported();
    }
    if (!supported) throw new EntrustPKIXCMPException("Entrust Authority Security Manager (EASM) does not support PKIX-CMP in Administrator Authenticated (AA) mode; an EASM that supports PKIX-CMP in AA mode is required (EASM 7.1 patch 96478 or later)");
  }
  
  /**
   * Only the capability list can report support for signed proofs, so a session with only the
   * older capabilities object always fails this check.
   */
  private void checkSignedProofOfRaSupported()
    throws EntrustPKIXCMPException
  {
    boolean supported = false;
    if (this.capabilityList != null) {
      supported = this.capabilityList.isEntrustProofOfRASignedSupported();
    }
    if (!supported) throw new EntrustPKIXCMPException("Entrust Authority Security Manager (EASM) does not support PKIX-CMP in Administrator Authenticated (AA) mode for signed messages; an EASM that supports PKIX-CMP in AA mode for signed messages is required (EASM 7.1 SP1 or later)");
  }
  
  /**
   * Returns null when there are no settings or no key type, so callers can fall back to another
   * type. A key type text that cannot be parsed is reported as a policy format error.
   */
  static EntrustAsymKeyType keyTypeOf(EntrustCertDefnSettings defnSettings)
    throws EntrustPKIXCMPException
  {
    if ((defnSettings == null) || (defnSettings.getKeyType() == null)) return null;
    try
    {
      return EntrustAsymKeyType.getInstance(defnSettings.getKeyType());
    }
    catch (Exception e)
    {
      throw new EntrustPKIXCMPException("Invalid format for 'entrustCertDefnKeyType' in the certificate definition policy certificate", e);
    }
  }
  
  /**
   * Static, so it uses no session state. decryptValue fills the result holder, and the certificate
   * is read from it afterwards.
   */
  static X509Certificate decryptCertificate(EncryptedValue encryptedCert, PrivateKey decryptingKey)
    throws EntrustPKIXCMPException
  {
    CertDecryptResult result = new CertDecryptResult(false, false);
    decryptValue(encryptedCert, decryptingKey, result);
    return result.getCertificate();
  }
  
  /**
   * Builds the fallback type-and-definition whose type and definition both use the same "Unknown"
   * id.
   */
  static
  {
    EntrustCertInfoId unknownId = new EntrustCertInfoId("Unknown", BigInteger.ZERO);
    unknownCertTypeAndDefn = new EntrustCertTypeAndDefn(unknownId);
    unknownCertTypeAndDefn.setCertTypeId(unknownId);
  }
}
