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
 * Client for PKIX-CMP transactions made on behalf of users. When it is built with an RA user, each
 * request also carries a proof of RA signed with that user's key.
 */
class PkixCmpRaClient
  extends PkixCmpSession
{
  private static ObjectID entrustEventSigningOid = new ObjectID("2.16.840.1.114027.40.3", "entrustEventSigning");
  private static final int clockSkewMillis = 7200000;
  private static final EntrustCertTypeAndDefn unknownCertTypeAndDefn;
  private static final AlgorithmID proofOfRaHashAlg = AlgorithmID.MessageDigestAlgs.id_sha1;
  /**
   * The RA user's signing key and certificate are set only by the User constructor, and both must
   * be non-null there. Null in the other constructors.
   */
  private PrivateKey raSigningKey;
  private X509Certificate raVerificationCertificate;
  private CertVerifier certVerifier;
  /**
   * Indicator between 0 and 15 taken from the event certificate. It is null until
   * checkEventServerStatus succeeds.
   */
  private BigInteger eventIndicator;
  private X509Certificate eventVerCert;
  /**
   * Hashes of decrypted certificates to send in the confirmation, reset by every request builder.
   */
  EntrustEncCertPOP encCertPop;
  
  PkixCmpRaClient()
  {
    this.mode = 7;
  }
  
  PkixCmpRaClient(ManagerTransport paramManagerTransport)
  {
    super(paramManagerTransport);
    this.mode = 7;
  }
  
  /**
   * The RA user must be logged in when this constructor runs. Its keys are read once here and kept
   * for the life of the client.
   */
  PkixCmpRaClient(ManagerTransport paramManagerTransport, User paramUser)
  {
    this(paramManagerTransport);
    if (paramUser == null) {
      throw new IllegalArgumentException("An RA user is required (cannot be null)");
    }
    try
    {
      this.raSigningKey = paramUser.getSigningKey();
      this.raVerificationCertificate = paramUser.getVerificationCertificate();
      this.certVerifier = ((CertVerifier)paramUser.getCertVerifier());
    }
    catch (UserNotLoggedInException localUserNotLoggedInException)
    {
      throw new IllegalArgumentException("The RA user must be logged in");
    }
    if ((this.raSigningKey == null) || (this.raVerificationCertificate == null)) {
      throw new IllegalArgumentException("The RA user does not have a signing/verification key/certificate");
    }
  }
  
  void sendAdminGeneralMessage(Name paramName1, Name paramName2, EntrustEventIdentifier paramEntrustEventIdentifier)
    throws EntrustPKIXCMPException
  {
    if (this.raSigningKey == null) {
      throw new EntrustPKIXCMPException("An administrator protected General Message transaction can only be done when PKIX-CMP has be initialized to operate in Administrator Authenticated (AA) mode");
    }
    if (paramName1 == null) {
      throw new IllegalArgumentException("'userDN' cannot be null");
    }
    if (paramName2 == null) {
      throw new IllegalArgumentException("'caDN' cannot be null");
    }
    // The user's own key, reference number and authorization code are cleared, so this General
    // Message carries only the proof of RA. The response is checked with the RA user's verifier.
    resetSessionData();
    this.signingKey = null;
    this.verificationCertificate = null;
    this.validationInfo = this.certVerifier;
    this.userDN = paramName1;
    this.caDN = paramName2;
    this.refNum = null;
    this.authCode = null;
    this.eventIdentifier = paramEntrustEventIdentifier;
    try
    {
      PKIMessage localPKIMessage1 = buildGeneralMessage(null, null, null, null, paramName1, paramName2, null, false);
      PKIHeader localPKIHeader = localPKIMessage1.getHeader();
      addProofOfRa(localPKIHeader, localPKIMessage1.getBody());
      sendMessage(localPKIMessage1);
      PKIMessage localPKIMessage2 = receiveMessage();
      processGeneralResponse(localPKIMessage1, localPKIMessage2, null, this.validationInfo);
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      // On failure the session is ended, and a fresh client repeats the General Message as an
      // initialized user with the RA's own credentials. This serves only to produce a more
      // specific error, and this path always throws.
      this.transport.endSession();
      PkixCmpRaClient localPkixCmpRaClient = new PkixCmpRaClient(this.transport);
      localPkixCmpRaClient.protocolSigningAlgs = this.protocolSigningAlgs;
      try
      {
        localPkixCmpRaClient.startInitializedGeneralMessage(this.raSigningKey, this.raVerificationCertificate, this.certVerifier, this.raVerificationCertificate.getSubjectDN_2(), this.caDN, null);
      }
      catch (EntrustPKIXCMPException localEntrustPKIXCMPException1)
      {
        throw new EntrustPKIXCMPException("PKIX-CMP error during the Administrator protected General Message for an initialized user; attempted a regular General Message for an initialized user which also failed", localEntrustPKIXCMPException1);
      }
      finally
      {
        // This client's session is cleared whatever the outcome of the second attempt.
        clearSession();
      }
      try
      {
        // If the server lacks support for a signed proof of RA, that becomes the reported cause.
        // Otherwise the original failure is reported.
        localPkixCmpRaClient.checkSignedProofOfRaSupported();
      }
      catch (EntrustPKIXCMPException localEntrustPKIXCMPException2)
      {
        throw new EntrustPKIXCMPException("PKIX-CMP error during the Administrator protected General Message for an initialized user", localEntrustPKIXCMPException2);
      }
      throw new EntrustPKIXCMPException("PKIX-CMP error during the Administrator protected General Message for an initialized user", localEntrustPKIXCMPException);
    }
    // The transport is ended on success as well. State becomes 2 unless it is already 10, and
    // either value lets doKeyUpdate and doSignedKeyRecovery proceed.
    this.transport.endSession();
    if (this.state != 10) {
      this.state = 2;
    }
  }
  
  void doKeyUpdate(Map paramMap, PrivateKey paramPrivateKey, X509Certificate paramX509Certificate, PublicKey paramPublicKey, PrivateKey paramPrivateKey1)
    throws EntrustPKIXCMPException
  {
    if ((this.state != 10) && (this.state != 2)) {
      throw new IllegalStateException("Before a Key Update/Certification transaction can be done, a General Message transaction for an initialized user must be successfully completed");
    }
    // The signing key and certificate are replaced only as a pair. If one is null, the pair from
    // the General Message stays.
    if ((paramPrivateKey != null) && (paramX509Certificate != null))
    {
      this.signingKey = paramPrivateKey;
      this.verificationCertificate = paramX509Certificate;
    }
    if (paramMap == null) {
      throw new IllegalArgumentException("The certificate request information cannot be null");
    }
    if (paramMap.isEmpty()) {
      throw new IllegalArgumentException("The certificate request information must contain at least one request");
    }
    PKIMessage localPKIMessage1 = null;
    try
    {
      localPKIMessage1 = buildKeyUpdateRequest(paramMap, this.signingKey, this.verificationCertificate, paramPublicKey, true);
      sendMessage(localPKIMessage1);
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException1)
    {
      clearSession();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update/Certification", localEntrustPKIXCMPException1);
    }
    // State advances only after the request has been sent. A failure while building or sending
    // clears the session first.
    if (this.state != 10) {
      this.state = 4;
    }
    try
    {
      PKIMessage localPKIMessage2 = receiveMessage();
      processCertRepWithInfo(localPKIMessage1, localPKIMessage2, this.validationInfo, paramMap, paramPrivateKey1);
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException2)
    {
      // throwErrorContent is called with the message chain only when the failure is not flagged as
      // a Security Manager error. The session is then cleared and the error wrapped.
      if (!localEntrustPKIXCMPException2.causedBySecurityManagerError())
      {
        sendError(localEntrustPKIXCMPException2.getMessageChain());
      }
      clearSession();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update/Certification", localEntrustPKIXCMPException2);
    }
  }
  
  void doSignedKeyRecovery(Map paramMap, PrivateKey paramPrivateKey, X509Certificate paramX509Certificate, PublicKey paramPublicKey, PrivateKey paramPrivateKey1)
    throws EntrustPKIXCMPException
  {
    if ((this.state != 10) && (this.state != 2)) {
      throw new IllegalStateException("Before a Signed Key Recovery transaction can be done, a General Message transaction for an initialized user must be successfully completed");
    }
    // certTypeSettings is filled in by a successful General Message. Without it no request can be
    // built.
    if (this.certTypeSettings == null) {
      throw new IllegalStateException("A Signed Key Recovery transaction cannot be done with a pre-7.0 Entrust Security Manager");
    }
    if ((paramPrivateKey != null) && (paramX509Certificate != null))
    {
      this.signingKey = paramPrivateKey;
      this.verificationCertificate = paramX509Certificate;
    }
    PKIMessage localPKIMessage1 = null;
    try
    {
      localPKIMessage1 = buildSignedKeyRecoveryRequest(paramMap, this.signingKey, this.verificationCertificate, paramPublicKey);
      sendMessage(localPKIMessage1);
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException1)
    {
      clearSession();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Signed Key Recovery", localEntrustPKIXCMPException1);
    }
    if (this.state != 10) {
      this.state = 4;
    }
    try
    {
      PKIMessage localPKIMessage2 = receiveMessage();
      processSignedKeyRecoveryResponse(localPKIMessage1, localPKIMessage2, this.validationInfo, paramMap, paramPrivateKey1);
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException2)
    {
      if (!localEntrustPKIXCMPException2.causedBySecurityManagerError())
      {
        sendError(localEntrustPKIXCMPException2.getMessageChain());
      }
      clearSession();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Signed Key Recovery", localEntrustPKIXCMPException2);
    }
  }
  
  void checkEventServerStatus(EntrustEventIdentifier paramEntrustEventIdentifier, X509Certificate paramX509Certificate, ValidationInfo paramValidationInfo, X509Certificate paramX509Certificate1)
    throws EntrustPKIXCMPException
  {
    if (paramEntrustEventIdentifier == null) {
      throw new IllegalArgumentException("'eventIdentifier' cannot be null");
    }
    if (paramValidationInfo == null) {
      throw new IllegalArgumentException("'certVerifier' cannot be null");
    }
    if (paramX509Certificate1 == null) {
      throw new IllegalArgumentException("'caCert' cannot be null");
    }
    // Event results from an earlier call are cleared first, and the transport is ended on every
    // path.
    resetSessionData();
    try
    {
      PKIMessage localPKIMessage1 = buildEventServerStatusRequest(paramEntrustEventIdentifier, paramX509Certificate);
      sendMessage(localPKIMessage1);
      PKIMessage localPKIMessage2 = receiveMessage();
      processEventServerStatusResponse(localPKIMessage1, localPKIMessage2, paramEntrustEventIdentifier, paramX509Certificate, paramValidationInfo, paramX509Certificate1);
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException2)
    {
      throw new EntrustPKIXCMPException("PKIX-CMP error during the Event Server Status: " + localEntrustPKIXCMPException2.getMessage(), localEntrustPKIXCMPException2);
    }
    finally
    {
      this.transport.endSession();
    }
  }
  
  @Override
  int getTransactionType()
  {
    return 7;
  }
  
  BigInteger getEventIndicator()
  {
    return this.eventIndicator;
  }
  
  X509Certificate getEventVerCert()
  {
    return this.eventVerCert;
  }
  
  @Override
  PKIMessage buildInitializationRequest(SecureStringBuffer paramSecureStringBuffer, SecureStringBuffer paramSecureStringBuffer1, Map paramMap, PublicKey paramPublicKey)
    throws EntrustPKIXCMPException
  {
    return buildInitMessage(true, paramSecureStringBuffer, paramSecureStringBuffer1, paramMap, paramPublicKey);
  }
  
  @Override
  PKIMessage buildKeyRecoveryRequest(SecureStringBuffer paramSecureStringBuffer, SecureStringBuffer paramSecureStringBuffer1, Map paramMap, PublicKey paramPublicKey)
    throws EntrustPKIXCMPException
  {
    return buildInitMessage(false, paramSecureStringBuffer, paramSecureStringBuffer1, paramMap, paramPublicKey);
  }
  
  private PKIMessage buildInitMessage(boolean paramBoolean, SecureStringBuffer paramSecureStringBuffer1, SecureStringBuffer paramSecureStringBuffer2, Map paramMap, PublicKey paramPublicKey)
    throws EntrustPKIXCMPException
  {
    try
    {
      this.senderNonce = generateNonce();
      this.recipientNonce = null;
      byte[] arrayOfByte1 = new byte[4];
      this.random.nextBytes(arrayOfByte1);
      // Four random bytes read as a signed int, made positive and written as decimal ASCII, so the
      // ID has 1 to 10 digits. For example, bytes FF FF FF FE give -2 and the ID "2". A value and
      // its negation yield the same ID.
      this.transactionId = Util.toASCIIBytes(new BigInteger(arrayOfByte1).abs().toString());
      PKIHeader localPKIHeader = buildHeader(paramSecureStringBuffer1, null, null, null, null);
      // a key recovery always needs the client protocol encryption key
      boolean bool = !paramBoolean;
      LinkedList localLinkedList = new LinkedList();
      int i = 0;
      Iterator localIterator = paramMap.values().iterator();
      this.encCertPop = null;
      while (localIterator.hasNext())
      {
        EntrustPKIXCMPInjectedCertReqInfo localEntrustPKIXCMPInjectedCertReqInfo = (EntrustPKIXCMPInjectedCertReqInfo)localIterator.next();
        if (localEntrustPKIXCMPInjectedCertReqInfo != null)
        {
          // A request with no public key asks the server to generate the key. That private key
          // comes back encrypted and is opened with the protocol encryption private key, so the
          // protocol public key becomes mandatory.
          bool |= localEntrustPKIXCMPInjectedCertReqInfo.getPublicKey() == null;
          localLinkedList.add(buildCertReqMsg(i++, paramSecureStringBuffer2, null, localEntrustPKIXCMPInjectedCertReqInfo, true));
        }
      }
      if ((!paramBoolean) && (i == 0)) {
        // A key recovery with no usable requests still sends one empty request with ID 0 and no
        // controls. installRecoveredKeys recognises it by its missing controls.
        localLinkedList.add(new CertReqMsg(new CertRequest(BigInteger.ZERO, new CertTemplate())));
      }
      if ((bool) && (paramPublicKey == null)) {
        throw new EntrustPKIXCMPException("A client protocol encryption key is required, but one was not provided");
      }
      if (paramPublicKey != null) {
        try
        {
          // The encoded key is the standard SubjectPublicKeyInfo DER. It is decoded back to ASN.1
          // so it can sit inside the general info value.
          ASN1Object localASN1Object = DerCoder.decode(paramPublicKey.getEncoded());
          localPKIHeader.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, localASN1Object));
        }
        catch (CodingException localCodingException)
        {
          throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", localCodingException);
        }
      }
      // Body tag 0 makes this an initialization request and tag 9 a key recovery request. Both
      // carry the same request list.
      PKIBody localPKIBody = new PKIBody(paramBoolean ? 0 : 9, (CertReqMsg[])localLinkedList.toArray(new CertReqMsg[localLinkedList.size()]));
      PKIMessage localPKIMessage = new PKIMessage(localPKIHeader, localPKIBody);
      // The proof of RA is added after the body is complete and the protocol key is in the header,
      // and before the message is protected.
      if (this.raSigningKey != null) {
        addProofOfRa(localPKIHeader, localPKIBody);
      }
      byte[] arrayOfByte2 = DerCoder.encode(localPKIMessage.toASN1Object());
      // The MAC covers the DER encoding of the whole message, including the proof of RA, and is
      // keyed with the second secret as US-ASCII. It must be computed last, because any later
      // change to the header or body no longer matches it. The first secret is only placed in the
      // header by buildHeader.
      localPKIMessage.setProtection(computePbmMac(arrayOfByte2, paramSecureStringBuffer2.toUSASCIIByteArray(), localPKIHeader.getProtectionAlg()));
      return localPKIMessage;
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("Unable to generate the initialization request", localEntrustPKIXCMPException);
    }
  }
  
  PKIMessage buildKeyUpdateRequest(Map paramMap, PrivateKey paramPrivateKey, X509Certificate paramX509Certificate, PublicKey paramPublicKey, boolean paramBoolean)
    throws EntrustPKIXCMPException
  {
    try
    {
      this.senderNonce = generateNonce();
      this.recipientNonce = null;
      byte[] arrayOfByte = new byte[4];
      this.random.nextBytes(arrayOfByte);
      this.transactionId = Util.toASCIIBytes(new BigInteger(arrayOfByte).abs().toString());
      PKIHeader localPKIHeader = buildHeader(null, paramPrivateKey, paramX509Certificate, this.userDN, this.caDN);
      if (this.eventIdentifier != null) {
        localPKIHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, this.eventIdentifier.toASN1Object()));
      }
      boolean bool = false;
      int i = 0;
      LinkedList localLinkedList = new LinkedList();
      this.encCertPop = null;
      Iterator localIterator = paramMap.values().iterator();
      while (localIterator.hasNext())
      {
        EntrustPKIXCMPInjectedCertReqInfo localEntrustPKIXCMPInjectedCertReqInfo = (EntrustPKIXCMPInjectedCertReqInfo)localIterator.next();
        if (localEntrustPKIXCMPInjectedCertReqInfo != null)
        {
          bool |= localEntrustPKIXCMPInjectedCertReqInfo.getPublicKey() == null;
          localLinkedList.add(buildCertReqMsg(i++, null, this.userDN, localEntrustPKIXCMPInjectedCertReqInfo, paramBoolean));
        }
      }
      if ((bool) && (paramPublicKey == null)) {
        throw new EntrustPKIXCMPException("A client protocol encryption key is required, but one was not provided");
      }
      if (paramPublicKey != null) {
        try
        {
          ASN1Object localASN1Object = DerCoder.decode(paramPublicKey.getEncoded());
          localPKIHeader.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, localASN1Object));
        }
        catch (CodingException localCodingException)
        {
          throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", localCodingException);
        }
      }
      // Body tag 7 marks a key update. The array is sized by i, which equals the list size because
      // i is incremented on every add. A map holding only null values passes the checks in
      // doKeyUpdate and yields an empty request list here.
      PKIBody localPKIBody = new PKIBody(7, (CertReqMsg[])localLinkedList.toArray(new CertReqMsg[i]));
      PKIMessage localPKIMessage = new PKIMessage(localPKIHeader, localPKIBody);
      if (this.raSigningKey != null) {
        addProofOfRa(localPKIHeader, localPKIBody);
      }
      // Without a user signing key the request is not signed, and carries only the proof of RA
      // when an RA key is present.
      if (paramPrivateKey != null) {
        protectMessage(localPKIMessage, paramPrivateKey);
      }
      return localPKIMessage;
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("Unable to generate the key update request", localEntrustPKIXCMPException);
    }
  }
  
  private PKIMessage buildSignedKeyRecoveryRequest(Map paramMap, PrivateKey paramPrivateKey, X509Certificate paramX509Certificate, PublicKey paramPublicKey)
    throws EntrustPKIXCMPException
  {
    this.encCertPop = null;
    try
    {
      this.senderNonce = generateNonce();
      this.recipientNonce = null;
      byte[] arrayOfByte = new byte[4];
      this.random.nextBytes(arrayOfByte);
      this.transactionId = Util.toASCIIBytes(new BigInteger(arrayOfByte).abs().toString());
      PKIHeader localPKIHeader = buildHeader(null, paramPrivateKey, paramX509Certificate, this.userDN, this.caDN);
      // eventIdentifier must already be set. It is dereferenced here without the null check that
      // the key update request makes.
      localPKIHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, this.eventIdentifier.toASN1Object()));
      LinkedList localLinkedList = new LinkedList();
      int i = 0;
      Iterator localIterator;
      EntrustPKIXCMPInjectedCertReqInfo localEntrustPKIXCMPInjectedCertReqInfo;
      if (paramMap != null)
      {
        localIterator = paramMap.values().iterator();
        while (localIterator.hasNext())
        {
          localEntrustPKIXCMPInjectedCertReqInfo = (EntrustPKIXCMPInjectedCertReqInfo)localIterator.next();
          if (localEntrustPKIXCMPInjectedCertReqInfo != null) {
            // Each request names the subject of the given signing certificate. That certificate is
            // dereferenced only when at least one request exists.
            localLinkedList.add(buildCertReqMsg(i++, null, paramX509Certificate.getSubjectDN_2(), localEntrustPKIXCMPInjectedCertReqInfo, true));
          }
        }
      }
      if (i == 0) {
        localLinkedList.add(new CertReqMsg(new CertRequest(BigInteger.ZERO, new CertTemplate())));
      }
      // A signed key recovery always requires the protocol encryption key, even when only the
      // placeholder request is sent.
      if (paramPublicKey == null) {
        throw new EntrustPKIXCMPException("A client protocol encryption key is required, but one was not provided");
      }
      try
      {
        ASN1Object localASN1Object = DerCoder.decode(paramPublicKey.getEncoded());
        localPKIHeader.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, localASN1Object));
      }
      catch (CodingException localCodingException)
      {
        throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", localCodingException);
      }
      PKIBody localPKIBody = new PKIBody(9, (CertReqMsg[])localLinkedList.toArray(new CertReqMsg[localLinkedList.size()]));
      PKIMessage localPKIMessage = new PKIMessage(localPKIHeader, localPKIBody);
      if (this.raSigningKey != null) {
        addProofOfRa(localPKIHeader, localPKIBody);
      }
      if (paramPrivateKey != null) {
        protectMessage(localPKIMessage, paramPrivateKey);
      }
      return localPKIMessage;
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("Unable to generate the signed key recovery request", localEntrustPKIXCMPException);
    }
  }
  
  private PKIMessage buildEventServerStatusRequest(EntrustEventIdentifier paramEntrustEventIdentifier, X509Certificate paramX509Certificate)
  {
    // Sender and recipient are directory names holding an empty Name. The request is neither
    // signed nor MAC-protected.
    GeneralName localGeneralName = new GeneralName(4, new Name());
    PKIHeader localPKIHeader = new PKIHeader(localGeneralName, localGeneralName);
    localPKIHeader.addGeneralInfo(APPLICATION_ID_INFO);
    LinkedList localLinkedList = new LinkedList();
    localLinkedList.add(new InfoTypeAndValue(EntrustEventCertificate.oid));
    // The event verification certificate is requested only when the caller has none. The response
    // handler then uses the one the server returns.
    if (paramX509Certificate == null) {
      localLinkedList.add(new InfoTypeAndValue(EntrustEventVerCert.oid));
    }
    localLinkedList.add(new InfoTypeAndValue(EntrustEventIdentifier.oid, paramEntrustEventIdentifier.toASN1Object()));
    PKIBody localPKIBody = new PKIBody(21, (InfoTypeAndValue[])localLinkedList.toArray(new InfoTypeAndValue[localLinkedList.size()]));
    return new PKIMessage(localPKIHeader, localPKIBody);
  }
  
  @Override
  PKIMessage buildConfirmation()
    throws EntrustPKIXCMPException
  {
    try
    {
      PKIHeader localPKIHeader;
      // A reference number means the shared-secret path, with a header built from it and a MAC
      // from authCode. Otherwise the header names the user and CA and carries the event
      // identifier, which must then be non-null.
      if (this.refNum != null)
      {
        localPKIHeader = buildHeader(this.refNum, null, null, null, null);
      }
      else
      {
        localPKIHeader = buildHeader(null, this.signingKey, this.verificationCertificate, this.userDN, this.caDN);
        localPKIHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, this.eventIdentifier.toASN1Object()));
      }
      // Hashes of certificates decrypted while installing the response show the server that the
      // client holds the matching private keys.
      if (this.encCertPop != null) {
        localPKIHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEncCertPOP.oid, this.encCertPop.toASN1Object()));
      }
      PKIBody localPKIBody = new PKIBody(19, null);
      PKIMessage localPKIMessage = new PKIMessage(localPKIHeader, localPKIBody);
      // A MAC with the authorization code takes precedence over a signature. With neither
      // available, the confirmation is sent unprotected.
      if (this.authCode != null)
      {
        byte[] arrayOfByte = DerCoder.encode(localPKIMessage.toASN1Object());
        localPKIMessage.setProtection(computePbmMac(arrayOfByte, this.authCode.toUSASCIIByteArray(), localPKIHeader.getProtectionAlg()));
      }
      else if (this.signingKey != null)
      {
        protectMessage(localPKIMessage, this.signingKey);
      }
      return localPKIMessage;
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("Unable to generate the confirmation", localEntrustPKIXCMPException);
    }
  }
  
  @Override
  PKIMessage buildErrorMessage(String paramString)
    throws EntrustPKIXCMPException
  {
    try
    {
      PKIHeader localPKIHeader;
      if (this.refNum != null)
      {
        localPKIHeader = buildHeader(this.refNum, null, null, null, null);
      }
      else
      {
        localPKIHeader = buildHeader(null, this.signingKey, this.verificationCertificate, this.userDN, this.caDN);
        if (this.eventIdentifier != null) {
          localPKIHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, this.eventIdentifier.toASN1Object()));
        }
      }
      // The status is rejection (2). Unlike the confirmation, the event identifier is optional
      // here.
      ErrorMsgContent localErrorMsgContent = new ErrorMsgContent(new PKIStatusInfo(2));
      localErrorMsgContent.setErrorCode(SENTINEL_VALUE);
      localErrorMsgContent.addErrorDetails(paramString);
      PKIBody localPKIBody = new PKIBody(23, localErrorMsgContent);
      PKIMessage localPKIMessage = new PKIMessage(localPKIHeader, localPKIBody);
      if (this.authCode != null)
      {
        byte[] arrayOfByte = DerCoder.encode(localPKIMessage.toASN1Object());
        localPKIMessage.setProtection(computePbmMac(arrayOfByte, this.authCode.toUSASCIIByteArray(), localPKIHeader.getProtectionAlg()));
      }
      else if (this.signingKey != null)
      {
        protectMessage(localPKIMessage, this.signingKey);
      }
      return localPKIMessage;
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("Unable to generate the error", localEntrustPKIXCMPException);
    }
  }
  
  private CertReqMsg buildCertReqMsg(int paramInt, SecureStringBuffer paramSecureStringBuffer, Principal paramPrincipal, EntrustPKIXCMPInjectedCertReqInfo paramEntrustPKIXCMPInjectedCertReqInfo, boolean paramBoolean)
    throws EntrustPKIXCMPException
  {
    if (this.certTypeSettings == null) {
      throw new EntrustPKIXCMPException("Cannot create the CertReqMsg because the EntrustCertTypeSettings are not available. Make  sure a General Message transacation has been successfully completed.");
    }
    EntrustCertInfoId localEntrustCertInfoId1 = this.certTypeSettings.getCerttype();
    EntrustCertInfoId localEntrustCertInfoId2 = paramEntrustPKIXCMPInjectedCertReqInfo.getCertDefnId();
    try
    {
      EntrustCertDefnSettings localEntrustCertDefnSettings = this.certTypeSettings.getCertdefn(paramEntrustPKIXCMPInjectedCertReqInfo.getCertDefnId());
      if (localEntrustCertDefnSettings == null) {
        throw new EntrustPKIXCMPException("The certificate definition '" + localEntrustCertInfoId2.toMessageString() + "' does not exist in the user's certificate type '" + localEntrustCertInfoId1.toMessageString() + "'; unable to request a certificate corresponding to this unknown certificate definition");
      }
      EntrustCertInfoId localEntrustCertInfoId3 = localEntrustCertDefnSettings.getCertdefn();
      // Any definition whose key usage is not "encryption" (in any letter case) is treated as a
      // signing key that needs a signing proof of possession.
      boolean bool = !localEntrustCertDefnSettings.getKeyUsage().equalsIgnoreCase("encryption");
      CertTemplate localCertTemplate = new CertTemplate();
      // Version 2 denotes an X.509 v3 certificate.
      localCertTemplate.setVersion(2);
      PublicKey localPublicKey = paramEntrustPKIXCMPInjectedCertReqInfo.getPublicKey();
      if (localPublicKey != null) {
        localCertTemplate.setPublicKey(localPublicKey);
      }
      Object localObject = paramEntrustPKIXCMPInjectedCertReqInfo.getOptionalValidity();
      // An injected validity is used only if it has a notAfter. A validity with only notBefore is
      // dropped.
      if ((localObject != null) && (((OptionalValidity)localObject).getNotAfter() != null)) {
        localCertTemplate.setValidity((OptionalValidity)localObject);
      }
      localObject = paramEntrustPKIXCMPInjectedCertReqInfo.getX509Extensions();
      // In the ent_default certificate type a key usage is added only when the caller did not
      // supply one, and only for the "Encryption" and "Verification" definitions. These name
      // checks are case-sensitive, unlike the usage check above.
      if ("ent_default".equals(localEntrustCertInfoId1.getName())) {
        if (localObject == null) {
          localObject = new X509Extensions();
        }
        if (((X509Extensions)localObject).getExtensionValue(KeyUsage.oid.getID()) == null) {
          try
          {
            if ("Encryption".equals(localEntrustCertDefnSettings.getCertdefn().getName())) {
              ((X509Extensions)localObject).addExtension(new KeyUsage(4));
            } else if ("Verification".equals(localEntrustCertDefnSettings.getCertdefn().getName())) {
              ((X509Extensions)localObject).addExtension(new KeyUsage(1));
            }
          }
          catch (X509ExtensionException localX509ExtensionException)
          {
            throw new RuntimeException("Logic error:" + localX509ExtensionException.toString());
          }
        }
      }
      // An empty extension set is left out of the template.
      if ((localObject != null) && (((X509Extensions)localObject).hasExtensions())) {
        localCertTemplate.setExtensions((X509Extensions)localObject);
      }
      CertRequest localCertRequest = new CertRequest(BigInteger.valueOf(paramInt), localCertTemplate);
      Controls localControls = new Controls();
      // installCertificates reads this control back to tie each response to its definition.
      // Requests built without it cannot be installed there.
      if (paramBoolean)
      {
        EntrustCertTypeAndDefn localEntrustCertTypeAndDefn = new EntrustCertTypeAndDefn(localEntrustCertInfoId3);
        localEntrustCertTypeAndDefn.setCertTypeId(localEntrustCertInfoId1);
        localControls = new Controls(new AttributeTypeAndValue(EntrustCertTypeAndDefn.oid, localEntrustCertTypeAndDefn.toASN1Object()));
      }
      PKIArchiveOptions localPKIArchiveOptions = null;
      // For a server generated key, archiving follows the definition's key backup flag. For a
      // client generated key, the injected archive options are used, and archiving defaults to
      // off.
      if (localPublicKey == null) {
        localPKIArchiveOptions = new PKIArchiveOptions(2, Boolean.valueOf(localEntrustCertDefnSettings.isKeyBackup()));
      } else {
        localPKIArchiveOptions = paramEntrustPKIXCMPInjectedCertReqInfo.getPKIArchiveOptions();
        if (localPKIArchiveOptions == null) {
          localPKIArchiveOptions = new PKIArchiveOptions(2, Boolean.FALSE);
        }
      }
      localControls.addControl(localPKIArchiveOptions);
      if (paramBoolean)
      {
        X509Certificate localX509Certificate = paramEntrustPKIXCMPInjectedCertReqInfo.getCertificate();
        if (localX509Certificate != null) {
          localControls.addControl(new OldCertId(localX509Certificate));
        }
      }
      if (paramBoolean)
      {
        EntrustEventReason localEntrustEventReason = paramEntrustPKIXCMPInjectedCertReqInfo.getEventReason();
        if (localEntrustEventReason != null) {
          localControls.addControl(new AttributeTypeAndValue(EntrustReqReason.oid, new EntrustReqReason(localEntrustEventReason).toASN1Object()));
        }
      }
      localCertRequest.setControls(localControls);
      CertReqMsg localCertReqMsg = new CertReqMsg(localCertRequest);
      ProofOfPossession localProofOfPossession = null;
      if (localPublicKey != null)
      {
        PrivateKey localPrivateKey;
        POPOSigningKey localPOPOSigningKey;
        // A signing key needs proof of possession. The options are tried in order: a signature
        // with the injected private key, then an injected POPOSigningKey, then the RA-verified
        // form when an RA key is present. If none applies, the request fails.
        if (bool)
        {
          localPrivateKey = paramEntrustPKIXCMPInjectedCertReqInfo.getPrivateKey();
          if (localPrivateKey != null)
          {
            localProofOfPossession = createProofOfPossession(localPublicKey, localPrivateKey, paramSecureStringBuffer, paramPrincipal);
          }
          else
          {
            localPOPOSigningKey = paramEntrustPKIXCMPInjectedCertReqInfo.getPOPOSigningKey();
            if (localPOPOSigningKey != null) {
              localProofOfPossession = new ProofOfPossession(1, localPOPOSigningKey);
            } else if (this.raSigningKey != null) {
              localProofOfPossession = new ProofOfPossession(0, null);
            } else {
              throw new EntrustPKIXCMPException("A client generated public verification key was injected, but the required proof of possession was not injected");
            }
          }
        }
        else if (this.raSigningKey != null)
        {
          localProofOfPossession = new ProofOfPossession(0, null);
        }
      }
      if (localProofOfPossession != null) {
        localCertReqMsg.setPOP(localProofOfPossession);
      }
      return localCertReqMsg;
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("Error occured while generating a certificate request that corresponds to the '" + paramEntrustPKIXCMPInjectedCertReqInfo.getCertDefnId().toMessageString() + "' certificate definition policy", localEntrustPKIXCMPException);
    }
  }
  
  @Override
  void processGeneralResponse(PKIMessage paramPKIMessage1, PKIMessage paramPKIMessage2, SecureStringBuffer paramSecureStringBuffer, ValidationInfo paramValidationInfo)
    throws EntrustPKIXCMPException
  {
    super.processGeneralResponse(paramPKIMessage1, paramPKIMessage2, paramSecureStringBuffer, paramValidationInfo);
    // In RA mode a server that cannot accept a proof of RA fails the General Message here.
    if (this.raSigningKey != null) {
      checkProofOfRaSupported();
    }
  }
  
  @Override
  void handleResponse(PKIMessage paramPKIMessage1, PKIMessage paramPKIMessage2, SecureStringBuffer paramSecureStringBuffer, Map paramMap, PrivateKey paramPrivateKey)
    throws EntrustPKIXCMPException
  {
    // Plain key recovery is checked against the shared secret, while signed key recovery is
    // checked with the validation info.
    checkResponseType(paramPKIMessage1, paramPKIMessage2, paramSecureStringBuffer, null);
    installRecoveredKeys((CertReqMsg[])paramPKIMessage1.getBody().getValue(), (KeyRecRepContent)paramPKIMessage2.getBody().getValue(), getCertDefnList(paramPKIMessage2.getHeader()), paramMap, paramPrivateKey);
  }
  
  private void processSignedKeyRecoveryResponse(PKIMessage paramPKIMessage1, PKIMessage paramPKIMessage2, ValidationInfo paramValidationInfo, Map paramMap, PrivateKey paramPrivateKey)
    throws EntrustPKIXCMPException
  {
    checkResponseType(paramPKIMessage1, paramPKIMessage2, null, paramValidationInfo);
    installRecoveredKeys((CertReqMsg[])paramPKIMessage1.getBody().getValue(), (KeyRecRepContent)paramPKIMessage2.getBody().getValue(), getCertDefnList(paramPKIMessage2.getHeader()), paramMap, paramPrivateKey);
  }
  
  private void processEventServerStatusResponse(PKIMessage paramPKIMessage1, PKIMessage paramPKIMessage2, EntrustEventIdentifier paramEntrustEventIdentifier, X509Certificate paramX509Certificate1, ValidationInfo paramValidationInfo, X509Certificate paramX509Certificate2)
    throws EntrustPKIXCMPException
  {
    checkResponseType(paramPKIMessage1, paramPKIMessage2, null, null);
    InfoTypeAndValue[] arrayOfInfoTypeAndValue = (InfoTypeAndValue[])paramPKIMessage2.getBody().getValue();
    AttributeCertificate localAttributeCertificate = null;
    try
    {
      int i = arrayOfInfoTypeAndValue.length;
      for (int j = 0; j < i; j++)
      {
        ObjectID localObjectID = arrayOfInfoTypeAndValue[j].getType();
        ASN1Object localASN1Object = arrayOfInfoTypeAndValue[j].getValue();
        if (localASN1Object != null) {
          if (localObjectID.equals(EntrustEventCertificate.oid)) {
            localAttributeCertificate = new EntrustEventCertificate(localASN1Object).getEventCertificate();
          } else if (localObjectID.equals(EntrustEventVerCert.oid)) {
            // A returned verification certificate replaces the caller's certificate for the checks
            // below, and is kept for getEventVerCert.
            this.eventVerCert = paramX509Certificate1 = new EntrustEventVerCert(localASN1Object).getEventVerCert();
          }
        }
      }
    }
    catch (CodingException localCodingException)
    {
      throw new EntrustPKIXCMPException("Unable to extract the information from the event server status response", localCodingException);
    }
    try
    {
      // Both certificates must be present after the loop, whether returned or supplied. Entries
      // with null values were skipped.
      if (localAttributeCertificate == null) {
        throw new Exception("Entrust Event Certificate");
      }
      if (paramX509Certificate1 == null) {
        throw new Exception("Entrust Event Verification Certificate");
      }
    }
    catch (Exception localException)
    {
      throw new EntrustPKIXCMPException("'" + localException.getMessage() + " 'was requested by not returned by the Event Server");
    }
    // The CA certificate's subject serves both as the required issuer of the verification
    // certificate and as the base of the holder DN.
    Name localName = paramX509Certificate2.getSubjectDN_2();
    // The verification certificate is validated before its key is used to check the event
    // certificate. Only then is the indicator read.
    validateEventVerCert(paramX509Certificate1, localName, paramValidationInfo);
    validateEventCertificate(localAttributeCertificate, paramX509Certificate1, paramEntrustEventIdentifier, localName);
    this.eventIndicator = extractEventIndicator(localAttributeCertificate, paramEntrustEventIdentifier);
  }
  
  @Override
  void installCertificates(CertReqMsg[] paramArrayOfCertReqMsg, CertRepMessage paramCertRepMessage, Map paramMap, PrivateKey paramPrivateKey)
    throws EntrustPKIXCMPException
  {
    try
    {
      CertResponse[] arrayOfCertResponse = paramCertRepMessage.getResponse();
      int i = paramArrayOfCertReqMsg.length;
      int j = arrayOfCertResponse.length;
      if (i != j) {
        throw new EntrustPKIXCMPException("Wrong number of certificate responses received; expecting one certificate response for every certificate request sent: found = " + j + ", expected = " + i);
      }
      this.certificateList = new LinkedList();
      for (int k = 0; k < i; k++)
      {
        CertResponse localCertResponse = null;
        CertReqMsg localCertReqMsg = paramArrayOfCertReqMsg[k];
        BigInteger localBigInteger = localCertReqMsg.getCertReq().getCertReqId();
        // Responses are first matched by position. Only on a mismatch is the whole array searched
        // by certReqId, and the first response with that ID is used. Equal counts were checked
        // above, but IDs are not checked for duplicates.
        if (localBigInteger.compareTo(arrayOfCertResponse[k].getCertReqId()) != 0)
        {
          for (int m = 0; m < j; m++) {
            if (localBigInteger.compareTo(arrayOfCertResponse[m].getCertReqId()) == 0)
            {
              localCertResponse = arrayOfCertResponse[m];
              break;
            }
          }
          if (localCertResponse == null) {
            throw new EntrustPKIXCMPException("A certificate response was not received for the certificate request sent with ID = " + localBigInteger);
          }
        }
        else
        {
          localCertResponse = arrayOfCertResponse[k];
        }
        EntrustCertInfoId localEntrustCertInfoId1 = null;
        EntrustCertInfoId localEntrustCertInfoId2 = null;
        try
        {
          // The type-and-definition control exists only when buildCertReqMsg ran with its last
          // argument true. Any failure to read it, including missing controls, becomes the error
          // below.
          EntrustCertTypeAndDefn localEntrustCertTypeAndDefn = new EntrustCertTypeAndDefn(localCertReqMsg.getCertReq().getControls().getControl(EntrustCertTypeAndDefn.oid).getValue());
          localEntrustCertInfoId1 = localEntrustCertTypeAndDefn.getCertTypeId();
          localEntrustCertInfoId2 = localEntrustCertTypeAndDefn.getCertDefnId();
        }
        catch (Exception localException)
        {
          throw new EntrustPKIXCMPException("Unable to extract EntrustCertTypeAndDefn control from the request '" + localBigInteger + "'");
        }
        EntrustPKIXCMPInjectedCertReqInfo localEntrustPKIXCMPInjectedCertReqInfo = findInjectedCertReqInfo(localEntrustCertInfoId2, paramMap);
        if (localEntrustPKIXCMPInjectedCertReqInfo == null) {
          throw new EntrustPKIXCMPException("Unable to locate the injected certificate request information for that corresponds to response '" + localBigInteger + "' and certificate definition '" + localEntrustCertInfoId2.toMessageString() + "'");
        }
        CertificateRecord localCertificateRecord = new CertificateRecord(localEntrustCertInfoId1, localEntrustCertInfoId2);
        try
        {
          checkStatus(localCertResponse.getStatus());
          CertifiedKeyPair localCertifiedKeyPair = localCertResponse.getCertifiedKeyPair();
          EncryptedValue localEncryptedValue = localCertifiedKeyPair.getPrivateKey();
          CertOrEncCert localCertOrEncCert;
          try
          {
            localCertOrEncCert = localCertifiedKeyPair.getCertOrEncCert();
          }
          catch (NullPointerException localNullPointerException)
          {
            throw new EntrustPKIXCMPException("The response does not contain a certificate", localNullPointerException);
          }
          if (localCertOrEncCert.getType() == 0)
          {
            localCertificateRecord.setCertificate((X509Certificate)localCertOrEncCert.getValue());
          }
          else
          {
            // An encrypted certificate is accepted only for a client generated key, because only
            // the client holds the private key that can decrypt it.
            if (localEntrustPKIXCMPInjectedCertReqInfo.getPublicKey() == null) {
              throw new EntrustPKIXCMPException("The user's certificate, which corresponds to a key that was generated at the server, was returned in encrypted format; this is incorrect, the certificate was expected in plaintext format");
            }
            localCertificateRecord.setEncryptedCertificate((EncryptedValue)localCertOrEncCert.getValue());
            PrivateKey localPrivateKey = localEntrustPKIXCMPInjectedCertReqInfo.getPrivateKey();
            // If the injected request has no private key, the certificate stays encrypted in the
            // record and no confirmation hash is added for it.
            if (localPrivateKey != null)
            {
              X509Certificate localX509Certificate;
              try
              {
                localX509Certificate = decryptCertificate((EncryptedValue)localCertOrEncCert.getValue(), localPrivateKey);
              }
              catch (Exception localException2)
              {
                throw new EntrustPKIXCMPException("Failed to decrypt the encrypted encryption certificate", localException2);
              }
              localCertificateRecord.setCertificate(localX509Certificate);
              // The hash is keyed by the request's certReqId, not by the response position, so the
              // confirmation names the request that was sent.
              addEncCertPop(localX509Certificate, localBigInteger);
            }
          }
          // A client generated key must come back without a private key, and a server generated
          // key must come back with one. Each violation fails only this response, and the failure
          // is wrapped with its ID.
          if (localEntrustPKIXCMPInjectedCertReqInfo.getPublicKey() != null)
          {
            if (localEncryptedValue != null) {
              throw new EntrustPKIXCMPException("A server generated private key was returned in the response; this is incorrect since the request indicated that the key pair was generated by the client");
            }
            localCertificateRecord.setPrivateKey(localEntrustPKIXCMPInjectedCertReqInfo.getPrivateKey());
          }
          else
          {
            if (localEncryptedValue == null) {
              throw new EntrustPKIXCMPException("A server generated private key was not returned in the response; this is incorrect since the request indicated that the key pair was to generated by the server");
            }
            localCertificateRecord.setEncryptedPrivateKey(localEncryptedValue);
            // Without the protocol encryption private key, only the encrypted form of the server
            // generated key is kept.
            if (paramPrivateKey != null) {
              try
              {
                localCertificateRecord.setPrivateKey(decryptPrivateKey(localEncryptedValue, paramPrivateKey));
              }
              catch (EntrustPKIXCMPException localEntrustPKIXCMPException2)
              {
                throw new EntrustPKIXCMPException("Failed to decrypt the encrypted private key returned from the server", localEntrustPKIXCMPException2);
              }
            }
          }
          this.certificateList.add(localCertificateRecord);
        }
        catch (EntrustPKIXCMPException localEntrustPKIXCMPException1)
        {
          throw new EntrustPKIXCMPException("There is a problem with certificate response '" + localBigInteger + "', corresponding to certificate definition '" + localEntrustCertInfoId2.toMessageString() + "'", localEntrustPKIXCMPException1);
        }
      }
      // The immediate CA is chosen only after every response has been installed. A failure earlier
      // on skips it, and certificateList is left partly filled.
      selectImmediateCa(paramCertRepMessage.getCaPubs());
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", localEntrustPKIXCMPException);
    }
  }
  
  private void installRecoveredKeys(CertReqMsg[] paramArrayOfCertReqMsg, KeyRecRepContent paramKeyRecRepContent, EntrustCertDefnList paramEntrustCertDefnList, Map paramMap, PrivateKey paramPrivateKey)
    throws EntrustPKIXCMPException
  {
    int i = paramArrayOfCertReqMsg.length;
    // a single request without controls is the empty placeholder request
    if ((i == 1) && (paramArrayOfCertReqMsg[0].getCertReq().getControls() == null)) {
      // A lone request without controls is the placeholder built by the request builders, and
      // counting it as zero lets a response with no keys pass the count check. Real requests
      // always carry controls, because buildCertReqMsg sets them on every request.
      i = 0;
    }
    try
    {
      checkStatus(paramKeyRecRepContent.getStatus());
      CertifiedKeyPair[] arrayOfCertifiedKeyPair = paramKeyRecRepContent.getKeyPairHist();
      X509Certificate localX509Certificate1 = paramKeyRecRepContent.getNewSigCert();
      int j = 0;
      if (arrayOfCertifiedKeyPair != null) {
        j = arrayOfCertifiedKeyPair.length;
      }
      // k counts the key history plus the new verification certificate, if one was returned. For
      // example, two history entries and a new verification certificate give k = 3, which covers
      // up to three requests. The server may return more than was requested.
      int k = j + (localX509Certificate1 != null ? 1 : 0);
      if (k < i) {
        throw new EntrustPKIXCMPException("The response must contain at least as many keys/certificates as were requested: found = " + j + ", expected = " + i);
      }
      this.certificateList = new LinkedList();
      CertificateRecord localCertificateRecord1 = null;
      // The new verification certificate record is built here but appended only after the history
      // loop, so it is always last in certificateList.
      if (localX509Certificate1 != null)
      {
        EntrustNewCertDefn localEntrustNewCertDefn1 = paramEntrustCertDefnList.getReturnedCertInfo(new CertId(localX509Certificate1));
        if (localEntrustNewCertDefn1 == null) {
          throw new EntrustPKIXCMPException("Unable to determine the certificate type and definition of the verification certificate '" + localX509Certificate1.getSerialNumber() + "' that was returned from the server");
        }
        EntrustCertTypeAndDefn localEntrustCertTypeAndDefn1 = localEntrustNewCertDefn1.getTypeAndDefn();
        if (localEntrustCertTypeAndDefn1 == null) {
          throw new EntrustPKIXCMPException("The verification certificate '" + localX509Certificate1.getSerialNumber() + "' was received for which the certificate type and definition is unknown");
        }
        EntrustCertInfoId localEntrustCertInfoId1 = localEntrustCertTypeAndDefn1.getCertTypeId();
        EntrustCertInfoId localEntrustCertInfoId2 = localEntrustCertTypeAndDefn1.getCertDefnId();
        EntrustPKIXCMPInjectedCertReqInfo localEntrustPKIXCMPInjectedCertReqInfo1 = findInjectedCertReqInfo(localEntrustCertInfoId2, paramMap);
        if (localEntrustPKIXCMPInjectedCertReqInfo1 == null) {
          throw new EntrustPKIXCMPException("The verification certificate '" + localX509Certificate1.getSerialNumber() + "' was received but was not requested");
        }
        if (localEntrustPKIXCMPInjectedCertReqInfo1.getPublicKey() == null) {
          throw new EntrustPKIXCMPException("The verification certificate '" + localX509Certificate1.getSerialNumber() + "' was received but it corresponds to a server generated key pair; this is not possible");
        }
        localCertificateRecord1 = new CertificateRecord(localEntrustCertInfoId1, localEntrustCertInfoId2);
        localCertificateRecord1.setCertificate(localX509Certificate1);
        localCertificateRecord1.setPrivateKey(localEntrustPKIXCMPInjectedCertReqInfo1.getPrivateKey());
      }
      for (int m = 0; m < j; m++)
      {
        CertOrEncCert localCertOrEncCert = arrayOfCertifiedKeyPair[m].getCertOrEncCert();
        X509Certificate localX509Certificate2;
        if (localCertOrEncCert.getType() != 0)
        {
          EncryptedValue localEncryptedValue1 = (EncryptedValue)localCertOrEncCert.getValue();
          localX509Certificate2 = null;
          if (paramMap != null)
          {
            Iterator localIterator = paramMap.values().iterator();
            // Each injected private key is tried in map order. Entries without a private key are
            // skipped, decryption failures are ignored, and the first key that decrypts wins.
            while (localIterator.hasNext())
            {
              EntrustPKIXCMPInjectedCertReqInfo localEntrustPKIXCMPInjectedCertReqInfo2 = (EntrustPKIXCMPInjectedCertReqInfo)localIterator.next();
              if (localEntrustPKIXCMPInjectedCertReqInfo2 != null)
              {
                try
                {
                  PrivateKey localPrivateKey = localEntrustPKIXCMPInjectedCertReqInfo2.getPrivateKey();
                  if (localPrivateKey == null) {
                    continue;
                  }
                  localX509Certificate2 = decryptCertificate(localEncryptedValue1, localPrivateKey);
                  break;
                }
                catch (EntrustPKIXCMPException localEntrustPKIXCMPException1) {}
              }
            }
          }
          if (localX509Certificate2 == null) {
            throw new EntrustPKIXCMPException("Unable to decrypt one of the user's certificates that was returned by the server in encrypted format using any of the user's client generated keys");
          }
          // The decrypted certificate is tied back to a request only by an exact match of encoded
          // public keys. If none matches, no hash for it goes into the confirmation. The loop
          // stops at i, so the placeholder request is never examined.
          for (int n = 0; n < i; n++)
          {
            CertRequest localCertRequest = paramArrayOfCertReqMsg[n].getCertReq();
            PublicKey localPublicKey = localCertRequest.getCertTemplate().getPublicKey();
            if (localPublicKey != null)
            {
              byte[] arrayOfByte1 = localPublicKey.getEncoded();
              byte[] arrayOfByte2 = localX509Certificate2.getPublicKey().getEncoded();
              if (Arrays.equals(arrayOfByte1, arrayOfByte2))
              {
                addEncCertPop(localX509Certificate2, localCertRequest.getCertReqId());
                break;
              }
            }
          }
        }
        else
        {
          localX509Certificate2 = (X509Certificate)localCertOrEncCert.getValue();
        }
        EntrustNewCertDefn localEntrustNewCertDefn2 = paramEntrustCertDefnList.getReturnedCertInfo(new CertId(localX509Certificate2));
        if (localEntrustNewCertDefn2 == null) {
          throw new EntrustPKIXCMPException("Unable to determine the certificate type and definition of the certificate '" + localX509Certificate2.getSerialNumber() + "' that was returned from the server");
        }
        EntrustCertTypeAndDefn localEntrustCertTypeAndDefn2 = localEntrustNewCertDefn2.getTypeAndDefn();
        // A returned certificate without a type and definition is filed under the shared "Unknown"
        // placeholder instead of being rejected. This is unlike the new verification certificate
        // above, which must have both.
        if (localEntrustCertTypeAndDefn2 == null) localEntrustCertTypeAndDefn2 = unknownCertTypeAndDefn;
        EntrustCertInfoId localEntrustCertInfoId3 = localEntrustCertTypeAndDefn2.getCertTypeId();
        EntrustCertInfoId localEntrustCertInfoId4 = localEntrustCertTypeAndDefn2.getCertDefnId();
        CertificateRecord localCertificateRecord2 = new CertificateRecord(localEntrustCertInfoId3, localEntrustCertInfoId4);
        localCertificateRecord2.setCertificate(localX509Certificate2);
        EncryptedValue localEncryptedValue2 = arrayOfCertifiedKeyPair[m].getPrivateKey();
        if (localEncryptedValue2 != null)
        {
          localCertificateRecord2.setEncryptedPrivateKey(localEncryptedValue2);
          try
          {
            if (paramPrivateKey != null) {
              try
              {
                localCertificateRecord2.setPrivateKey(decryptPrivateKey(localEncryptedValue2, paramPrivateKey));
              }
              catch (Exception localException)
              {
                throw new EntrustPKIXCMPException("Failed to decrypt the encrypted private key returned from the server", localException);
              }
            }
          }
          catch (EntrustPKIXCMPException localEntrustPKIXCMPException2)
          {
            throw new EntrustPKIXCMPException("A error occured while parsing the private key that corresponds to certificate '" + localX509Certificate2.getSerialNumber() + "'", localEntrustPKIXCMPException2);
          }
        }
        else
        {
          EntrustPKIXCMPInjectedCertReqInfo localEntrustPKIXCMPInjectedCertReqInfo3 = findInjectedCertReqInfo(localEntrustCertInfoId4, paramMap);
          // When no private key comes back, the certificate is accepted only if the injected
          // request for its definition holds a matching public key, or a private key that matches
          // the certificate. Either test is enough. Both tests fail when there is no injected
          // request, so past this line the request is never null.
          if (((localEntrustPKIXCMPInjectedCertReqInfo3 == null) || (localEntrustPKIXCMPInjectedCertReqInfo3.getPublicKey() == null) || (!PublicKeyUtil.checkPublicKeyMatch(localEntrustPKIXCMPInjectedCertReqInfo3.getPublicKey(), localX509Certificate2.getPublicKey()))) && ((localEntrustPKIXCMPInjectedCertReqInfo3 == null) || (localEntrustPKIXCMPInjectedCertReqInfo3.getPrivateKey() == null) || (!KeyAndCertificate.matchKeyToCert(localEntrustPKIXCMPInjectedCertReqInfo3.getPrivateKey(), localX509Certificate2)))) throw new EntrustPKIXCMPException("The certificate '" + localX509Certificate2.getSerialNumber() + "', which corresponds to the '" + localEntrustCertInfoId4.toMessageString() + "' certificate definition, was returned in the response but a matching private key was not; this is only acceptable when a corresponding certificate request was made containing a matching public key, but one was not");
          // The stored private key may still be null here, when only the injected public key
          // matched.
          localCertificateRecord2.setPrivateKey(localEntrustPKIXCMPInjectedCertReqInfo3.getPrivateKey());
        }
        this.certificateList.add(localCertificateRecord2);
      }
      if (localCertificateRecord1 != null) {
        this.certificateList.add(localCertificateRecord1);
      }
      selectImmediateCa(paramKeyRecRepContent.getCaCerts());
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", localEntrustPKIXCMPException);
    }
  }
  
  /**
   * Key recovery responses must carry the definition list in the header. It is the only way to map
   * returned certificates to definitions.
   */
  EntrustCertDefnList getCertDefnList(PKIHeader paramPKIHeader)
    throws EntrustPKIXCMPException
  {
    InfoTypeAndValue localInfoTypeAndValue = paramPKIHeader.getGeneralInfo(EntrustCertDefnList.oid);
    if (localInfoTypeAndValue == null) {
      throw new EntrustPKIXCMPException("The EntrustCertDefnList general information is missing from the PKI header");
    }
    try
    {
      return new EntrustCertDefnList(localInfoTypeAndValue.getValue());
    }
    catch (CodingException localCodingException)
    {
      throw new EntrustPKIXCMPException("An invalid format of the EntrustCertDefnList general information was found in the PKI header", localCodingException);
    }
  }
  
  private BigInteger extractEventIndicator(AttributeCertificate paramAttributeCertificate, EntrustEventIdentifier paramEntrustEventIdentifier)
    throws EntrustPKIXCMPException
  {
    try
    {
      Attribute localAttribute = paramAttributeCertificate.getAttribute(EntrustEventList.oid);
      if (localAttribute == null) {
        throw new EntrustPKIXCMPException("The event certificate does not contain an event list");
      }
      ASN1Object[] arrayOfASN1Object = localAttribute.getValue();
      if ((arrayOfASN1Object == null) || (arrayOfASN1Object.length == 0)) {
        throw new EntrustPKIXCMPException("The event certificate contains an empty event list");
      }
      byte[] arrayOfByte = null;
      try
      {
        arrayOfByte = new EntrustEventList(arrayOfASN1Object[0]).getEventList();
      }
      catch (CodingException localCodingException)
      {
        throw new EntrustPKIXCMPException("Unable to extract the event list from the event certificate", localCodingException);
      }
      // eventPosition is one-based, so i is the zero-based slot and i >> 1 is the byte that holds
      // it. For eventPosition 3, i = 2 and the indicator is in byte 1. For eventPosition 0, i = -1
      // and i >> 1 = -1, so the index exception is turned into the error below, which reports i
      // rather than eventPosition.
      int i = paramEntrustEventIdentifier.getEventPosition().intValue() - 1;
      int j = 0;
      try
      {
        // each byte holds two 4-bit indicators, the even position in the high nibble
        j = arrayOfByte[(i >> 1)];
      }
      catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException)
      {
        throw new EntrustPKIXCMPException("The event certificate does not contain an entry that corresponds to eventPosition = " + i);
      }
      // The byte is sign-extended when it is widened to int, and only the mask after the shift
      // keeps the result in 0..15. For example, byte 0xA5 is read as -91: at an even i, -91 >> 4 =
      // -6 and -6 & 0xF = 10; at an odd i, -91 & 0xF = 5.
      if ((i & 0x1) == 0) j >>= 4;
      j &= 0xF;
      return BigInteger.valueOf(j);
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("Unable to extract the event indicator from the event certificate", localEntrustPKIXCMPException);
    }
  }
  
  private void validateEventVerCert(X509Certificate paramX509Certificate, Name paramName, ValidationInfo paramValidationInfo)
    throws EntrustPKIXCMPException
  {
    try
    {
      checkValidityPeriod(paramX509Certificate.getNotBefore(), paramX509Certificate.getNotAfter());
      ExtendedKeyUsage localExtendedKeyUsage;
      try
      {
        localExtendedKeyUsage = (ExtendedKeyUsage)paramX509Certificate.getExtension(ExtendedKeyUsage.oid);
      }
      catch (Exception localException1)
      {
        throw new EntrustPKIXCMPException("Unable to extract extensions from the certificate", localException1);
      }
      if (localExtendedKeyUsage == null) {
        throw new EntrustPKIXCMPException("Must contain the 'entrustEventSigning' extend key usage");
      }
      ObjectID[] arrayOfObjectID = localExtendedKeyUsage.getKeyPurposeIDs();
      int i = arrayOfObjectID.length;
      int j;
      // The scan stops at the first matching purpose. j == i means entrustEventSigning is absent.
      for (j = 0; (j < i) && (!arrayOfObjectID[j].equals(entrustEventSigningOid)); j++) {}
      if (j == i) {
        throw new EntrustPKIXCMPException("Must contain the 'entrustEventSigning' extend key usage");
      }
      Name localName = paramX509Certificate.getIssuerDN_2();
      // The issuer must equal the CA subject exactly as a Name. A chain through another CA is not
      // accepted.
      if (!localName.equals(paramName)) {
        throw new EntrustPKIXCMPException("Must be issued by the user's CA; issuer = '" + localName + "', expected '" + paramName + "'");
      }
      BasicConstraints localBasicConstraints;
      try
      {
        localBasicConstraints = (BasicConstraints)paramX509Certificate.getExtension(BasicConstraints.oid);
      }
      catch (Exception localException2)
      {
        throw new EntrustPKIXCMPException("Unable to extract extensions from the certificate", localException2);
      }
      // A missing basic constraints extension counts as not being a CA.
      if ((localBasicConstraints == null) || (!localBasicConstraints.ca())) {
        throw new EntrustPKIXCMPException("Must be a CA certificate");
      }
      try
      {
        // Chain validation runs last, after the cheaper local checks.
        paramValidationInfo.getCertificateStore().validate(paramX509Certificate);
      }
      catch (CertificationException localCertificationException)
      {
        throw new EntrustPKIXCMPException("Verification/Validation failed", localCertificationException);
      }
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("An invalid event verification certificate '" + paramX509Certificate.getSerialNumber() + "' was received", localEntrustPKIXCMPException);
    }
  }
  
  private void validateEventCertificate(AttributeCertificate paramAttributeCertificate, X509Certificate paramX509Certificate, EntrustEventIdentifier paramEntrustEventIdentifier, Name paramName)
    throws EntrustPKIXCMPException
  {
    try
    {
      checkValidityPeriod(paramAttributeCertificate.getNotBeforeTime(), paramAttributeCertificate.getNotAfterTime());
      SubjectKeyIdentifier localSubjectKeyIdentifier;
      AuthorityKeyIdentifier localAuthorityKeyIdentifier;
      try
      {
        localSubjectKeyIdentifier = (SubjectKeyIdentifier)paramX509Certificate.getExtension(SubjectKeyIdentifier.oid);
        localAuthorityKeyIdentifier = (AuthorityKeyIdentifier)paramAttributeCertificate.getExtension(AuthorityKeyIdentifier.oid);
      }
      catch (Exception localException1)
      {
        throw new EntrustPKIXCMPException("Unable to extract extensions from the certificate", localException1);
      }
      if ((localSubjectKeyIdentifier == null) || (localAuthorityKeyIdentifier == null)) {
        throw new EntrustPKIXCMPException("Must be signed with the event verification certificate");
      }
      byte[] arrayOfByte1 = localSubjectKeyIdentifier.get();
      byte[] arrayOfByte2 = localAuthorityKeyIdentifier.getKeyIdentifier();
      // The event certificate's authority key ID must equal the verification certificate's subject
      // key ID. A missing ID on either side fails.
      if ((arrayOfByte1 == null) || (arrayOfByte2 == null) || (!Arrays.equals(arrayOfByte1, arrayOfByte2))) {
        throw new EntrustPKIXCMPException("Must be signed with the event verification certificate");
      }
      Name localName;
      try
      {
        // The holder DN is "cn=partition<N>," followed by the CA DN. For example, partition 3
        // under "o=Example,c=US" gives "cn=partition3,o=Example,c=US".
        localName = new RFC2253NameParser("cn=partition" + paramEntrustEventIdentifier.getEventPartition().intValue() + "," + paramName.getRFC2253String()).parse();
      }
      catch (RFC2253NameParserException localRFC2253NameParserException)
      {
        throw new EntrustPKIXCMPException("Unable to construct event certificate DN", localRFC2253NameParserException);
      }
      GeneralNames localGeneralNames = paramAttributeCertificate.getHolder().getEntityName();
      if (localGeneralNames == null) {
        throw new EntrustPKIXCMPException("Invalid holder (owner), must contain DN '" + localName + "'");
      }
      Enumeration localEnumeration = localGeneralNames.getNames();
      GeneralName localGeneralName = null;
      while (localEnumeration.hasMoreElements())
      {
        localGeneralName = (GeneralName)localEnumeration.nextElement();
        // Only directory names take part in the comparison. Any other holder name type is ignored.
        if ((localGeneralName.getType() == 4) && (localName.equals(localGeneralName.getName()))) break;
        localGeneralName = null;
      }
      if (localGeneralName == null) {
        throw new EntrustPKIXCMPException("Invalid holder (owner), must contain DN '" + localName + "'");
      }
      try
      {
        // The signature is verified last, after the key link and the holder have been checked.
        paramAttributeCertificate.verify(paramX509Certificate.getPublicKey());
      }
      catch (GeneralSecurityException localGeneralSecurityException)
      {
        throw new EntrustPKIXCMPException("Unable to verify using the event verification certificate", localGeneralSecurityException);
      }
    }
    catch (EntrustPKIXCMPException localEntrustPKIXCMPException)
    {
      throw new EntrustPKIXCMPException("An invalid event certificate '" + paramAttributeCertificate.getSerialNumber() + "' was received", localEntrustPKIXCMPException);
    }
  }
  
  EntrustAsymKeyType selectKeyType(boolean paramBoolean, Iterator paramIterator)
    throws EntrustPKIXCMPException
  {
    EntrustAsymKeyType localEntrustAsymKeyType1 = null;
    if (paramBoolean)
    {
      // For the protocol key, the strongest recovery key type wins. Failing that, the strongest
      // type across all definitions and the client settings is used.
      localEntrustAsymKeyType1 = getStrongestRecoveryKeyType();
      if (localEntrustAsymKeyType1 == null)
      {
        Iterator localIterator = this.certTypeSettings.getCertdefns();
        while (localIterator.hasNext())
        {
          localEntrustAsymKeyType1 = chooseStrongerKeyType(localEntrustAsymKeyType1, keyTypeOf((EntrustCertDefnSettings)localIterator.next()));
        }
        localEntrustAsymKeyType1 = chooseStrongerKeyType(chooseStrongerKeyType(localEntrustAsymKeyType1, getEncryptionKeyType(this.clientSettings)), getUserEncKeyType(this.clientSettings));
      }
    }
    if (paramIterator != null) {
      while (paramIterator.hasNext())
      {
        EntrustPKIXCMPInjectedCertReqInfo localEntrustPKIXCMPInjectedCertReqInfo = (EntrustPKIXCMPInjectedCertReqInfo)paramIterator.next();
        if ((localEntrustPKIXCMPInjectedCertReqInfo != null) && (localEntrustPKIXCMPInjectedCertReqInfo.getPublicKey() == null))
        {
          EntrustAsymKeyType localEntrustAsymKeyType2 = null;
          // Under key generation policy level one, a server generated request takes its
          // definition's key type, or the encryption type, but only when it is an EC type.
          // Otherwise the user encryption type applies.
          if (supportsKeyGenPolicyLevelOne())
          {
            localEntrustAsymKeyType2 = keyTypeOf(this.certTypeSettings.getCertdefn(localEntrustPKIXCMPInjectedCertReqInfo.getCertDefnId()));
            if (localEntrustAsymKeyType2 == null) {
              localEntrustAsymKeyType2 = getEncryptionKeyType(this.clientSettings);
            }
            if ((localEntrustAsymKeyType2 != null) && (!localEntrustAsymKeyType2.isEcKeyType())) localEntrustAsymKeyType2 = null;
          }
          if (localEntrustAsymKeyType2 == null) localEntrustAsymKeyType2 = getUserEncKeyType(this.clientSettings);
          localEntrustAsymKeyType1 = chooseStrongerKeyType(localEntrustAsymKeyType1, localEntrustAsymKeyType2);
        }
      }
    }
    return localEntrustAsymKeyType1;
  }
  
  @Override
  KeyPair generateKeys(boolean paramBoolean, Iterator paramIterator, KeyGenerationUtil paramKeyGenerationUtil)
    throws EntrustPKIXCMPException
  {
    EntrustAsymKeyType localEntrustAsymKeyType = selectKeyType(paramBoolean, paramIterator);
    // With no key type, no protocol key pair is made and null is returned.
    if (localEntrustAsymKeyType == null) return null;
    try
    {
      // An injected generator takes precedence and is always asked for an "encryption" key.
      if (paramKeyGenerationUtil != null) return paramKeyGenerationUtil.generateKeyPair(new KeyGenerationParams(localEntrustAsymKeyType, "encryption"));
      return generateKeyPair(localEntrustAsymKeyType);
    }
    catch (KeyGenerationException localKeyGenerationException)
    {
      throw new EntrustPKIXCMPException("Unable to generate protocol encryption key pair", localKeyGenerationException);
    }
  }
  
  private void addEncCertPop(X509Certificate paramX509Certificate, BigInteger paramBigInteger)
    throws EntrustPKIXCMPException
  {
    try
    {
      iaik.asn1.structures.AlgorithmID localAlgorithmID1 = paramX509Certificate.getSignatureAlgorithm();
      AlgorithmID localAlgorithmID2 = new AlgorithmID(localAlgorithmID1.getAlgorithm(), localAlgorithmID1.getParameter());
      // The digest algorithm is the one paired with the certificate's own signature algorithm in
      // EntrustSigConfig.
      EntrustSigConfig.SingleAlgSigConfig localSingleAlgSigConfig = EntrustSigConfig.getInstance(localAlgorithmID2);
      AlgorithmID localAlgorithmID3 = new AlgorithmID(localSingleAlgSigConfig.getHashAlgorithmOid());
      byte[] arrayOfByte = localAlgorithmID3.getMessageDigestInstance().digest(paramX509Certificate.getEncoded());
      // The first hash creates the structure and later ones are appended. Each request builder
      // resets it to null, so hashes never carry over between transactions.
      if (this.encCertPop == null) {
        this.encCertPop = new EntrustEncCertPOP(new EntrustCertHash(arrayOfByte, paramBigInteger));
      } else {
        this.encCertPop.addEncCertPOP(new EntrustCertHash(arrayOfByte, paramBigInteger));
      }
    }
    catch (Exception localException)
    {
      throw new EntrustPKIXCMPException("Unable to compute hash of the client nobackup encryption certificate '" + paramX509Certificate.getSerialNumber() + "'", localException);
    }
  }
  
  @Override
  void resetSessionData()
  {
    super.resetSessionData();
    // Event results are cleared with the rest of the session, so a failed status check never
    // leaves a stale indicator.
    this.eventIndicator = null;
    this.eventVerCert = null;
  }
  
  private void checkValidityPeriod(Date paramDate1, Date paramDate2)
    throws EntrustPKIXCMPException
  {
    try
    {
      Date localDate1 = new Date();
      // tolerate two hours of clock skew before the start of the validity period
      Date localDate2 = new Date(paramDate1.getTime() - 7200000L);
      // Expiry has no tolerance. Only the start of the validity period is moved two hours earlier:
      // a notBefore of 12:00 is accepted from 10:00.
      if (localDate1.after(paramDate2)) throw new CertificateExpiredException("Certificate expired on " + paramDate2);
      if (localDate1.before(localDate2)) throw new CertificateNotYetValidException("Certificate not valid until " + paramDate1);
    }
    catch (CertificateException localCertificateException)
    {
      throw new EntrustPKIXCMPException("Currently not in validity period", localCertificateException);
    }
  }
  
  void addProofOfRa(PKIHeader paramPKIHeader, PKIBody paramPKIBody)
    throws EntrustPKIXCMPException
  {
    // Without both RA credentials this is a no-op, so callers may call it unconditionally.
    if ((this.raSigningKey == null) || (this.raVerificationCertificate == null)) return;
    EntrustProofOfRA localEntrustProofOfRA;
    try
    {
      EntrustSigConfig.SingleAlgSigConfig localSingleAlgSigConfig = selectSigConfig(this.raSigningKey);
      EntrustProofOfRAInfo localEntrustProofOfRAInfo;
      try
      {
        // The hash algorithm is the one paired with the RA key's signature configuration, with
        // NULL parameters. The info binds the RA certificate to the header and body passed in.
        localEntrustProofOfRAInfo = new EntrustProofOfRAInfo(this.raVerificationCertificate, new AlgorithmID(localSingleAlgSigConfig.getHashAlgorithmOid(), new NULL()), paramPKIHeader, paramPKIBody);
      }
      catch (NoSuchAlgorithmException localNoSuchAlgorithmException1)
      {
        throw new EntrustPKIXCMPException("No JCA implementation found for the proof of RA hash algroithm '" + proofOfRaHashAlg + "'", localNoSuchAlgorithmException1);
      }
      AlgorithmID localAlgorithmID2 = localSingleAlgSigConfig.getSigAlgorithmId();
      // The signature covers the DER of the proof info and is made with the RA signing key.
      byte[] arrayOfByte = signData(DerCoder.encode(localEntrustProofOfRAInfo.toASN1Object()), this.raSigningKey, localAlgorithmID2, ProofType.PROOF_OF_RA);
      localEntrustProofOfRA = new EntrustProofOfRA(localEntrustProofOfRAInfo, localAlgorithmID2, arrayOfByte);
    }
    catch (Exception localException)
    {
      throw new EntrustPKIXCMPException("Generation of proof of RA failed", localException);
    }
    // The proof is put into the header only after it is signed. Adding general info changes the
    // header, so a MAC or signature over the message must come after this call.
    paramPKIHeader.addGeneralInfo(new InfoTypeAndValue(EntrustProofOfRA.oid, localEntrustProofOfRA.toASN1Object()));
  }
  
  private void checkProofOfRaSupported()
    throws EntrustPKIXCMPException
  {
    boolean bool = false;
    // The newer capability list takes precedence. If neither list is present, the server is
    // treated as not supporting proof of RA.
    if (this.capabilityList != null) {
      bool = this.capabilityList.isEntrustProofOfRASupported();
    } else if (this.capabilities != null) {
      bool = this.capabilities.isEntrustProofOfRASupported();
    }
    if (!bool) throw new EntrustPKIXCMPException("Entrust Authority Security Manager (EASM) does not support PKIX-CMP in Administrator Authenticated (AA) mode; an EASM that supports PKIX-CMP in AA mode is required (EASM 7.1 patch 96478 or later)");
  }
  
  private void checkSignedProofOfRaSupported()
    throws EntrustPKIXCMPException
  {
    boolean bool = false;
    // Only the capability list can report support for a signed proof of RA. Without it the check
    // always fails.
    if (this.capabilityList != null) {
      bool = this.capabilityList.isEntrustProofOfRASignedSupported();
    }
    if (!bool) throw new EntrustPKIXCMPException("Entrust Authority Security Manager (EASM) does not support PKIX-CMP in Administrator Authenticated (AA) mode for signed messages; an EASM that supports PKIX-CMP in AA mode for signed messages is required (EASM 7.1 SP1 or later)");
  }
  
  static EntrustAsymKeyType keyTypeOf(EntrustCertDefnSettings paramEntrustCertDefnSettings)
    throws EntrustPKIXCMPException
  {
    if ((paramEntrustCertDefnSettings == null) || (paramEntrustCertDefnSettings.getKeyType() == null)) return null;
    try
    {
      return EntrustAsymKeyType.getInstance(paramEntrustCertDefnSettings.getKeyType());
    }
    catch (Exception localException)
    {
      throw new EntrustPKIXCMPException("Invalid format for 'entrustCertDefnKeyType' in the certificate definition policy certificate", localException);
    }
  }
  
  static X509Certificate decryptCertificate(EncryptedValue paramEncryptedValue, PrivateKey paramPrivateKey)
    throws EntrustPKIXCMPException
  {
    CertDecryptResult localCertDecryptResult = new CertDecryptResult(false, false);
    decryptValue(paramEncryptedValue, paramPrivateKey, localCertDecryptResult);
    return localCertDecryptResult.getCertificate();
  }
  
  static
  {
    // One shared "Unknown" identifier with ID 0 is used as both type and definition for
    // certificates the server does not classify.
    EntrustCertInfoId localEntrustCertInfoId = new EntrustCertInfoId("Unknown", BigInteger.ZERO);
    unknownCertTypeAndDefn = new EntrustCertTypeAndDefn(localEntrustCertInfoId);
    unknownCertTypeAndDefn.setCertTypeId(localEntrustCertInfoId);
  }
}
