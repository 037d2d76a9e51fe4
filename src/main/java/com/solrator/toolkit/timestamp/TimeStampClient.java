package com.solrator.toolkit.timestamp;

import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.asn1.tsp.MessageImprint;
import com.solrator.toolkit.asn1.tsp.TSTInfo;
import com.solrator.toolkit.asn1.tsp.TimeStampReq;
import com.solrator.toolkit.asn1.tsp.TimeStampResp;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Used to request a time-stamp token from a Timestamp Authority (TSA). A Transport is used to 
 * send the request to the TSA (for instance, HTTP). The TSA generates a 
 * time-stamp token and sends it back. The received time-stamp token is verified by using the
 * provided verifier. 
 *
 * @see TimeStampTransport
 * @see HttpTimeStampTransport
 * @see TimeStampVerifier
 */
public class TimeStampClient {

  /**
   * The default hash algorithm used to request time-stamp tokens
   */
  public static final AlgorithmID DEFAULT_HASH_ALGORITHM = AlgorithmID.MessageDigestAlgs.id_sha1;
  
  /**
   * The default value to use for the time-stamp the Certificate request field.
   */
  public static final Boolean DEFAULT_REQUEST_TSA_CERT = Boolean.TRUE;

  /**
   * A random nonce of 64 bytes is used in the time-stamp request to protect
   * against replay attacks
   */
  private static final int NONCE_LENGTH = 64;

  /**
   *  The transport used to actually request the data
   */
  private TimeStampTransport timeStampTransport;

  /**
   * Used to verify received time-stamp tokens
   */
  private TimeStampVerifier timeStampVerifier;
  
  /**
   * The hash algorithm used to requet time-stamp tokens
   */
  private AlgorithmID hashAlgorithm;

  /**
   * The id of the TSA policy in whose guidelines the time-stamp token is issued
   */
  private ObjectID tsaPolicyId;
  
  /**
   * Indicates whether to request the TSA signer certificate of the time-stamp token
   */
  private Boolean requestTsaCert;
  
  /**
   * Used to generate the random TimeStampRequest nonce  
   */
  private SecureRandom secureRandom;
  
  /**
   * Constructs a time-stamp client using the Time-Stamp transport <code>timeStampTransport</code>
   * and the Time-Stamp verifier <code>timeStampVerifier</code>
   *  
   * @param timeStampTransport the transport used to send the request to the TSA and receive its response
   * @param timeStampVerifier the time-stamp verifier used to verify the time-stamp token received from the TSA
   * 
   */
  public TimeStampClient(TimeStampTransport timeStampTransport, TimeStampVerifier timeStampVerifier) {
    // Transport and verifier are required. Every other setting has a default.
    if (timeStampTransport == null) {
      throw new IllegalArgumentException("'timeStampTransport' cannot be null");
    }
    if (timeStampVerifier == null) {
      throw new IllegalArgumentException("'timeStampVerifier' cannot be null");
    }
    this.timeStampTransport = timeStampTransport;
    this.timeStampVerifier = timeStampVerifier;
    // Defaults are SHA-1, TSA certificate requested, and no policy, because tsaPolicyId stays
    // null.
    this.hashAlgorithm = DEFAULT_HASH_ALGORITHM;
    this.requestTsaCert = DEFAULT_REQUEST_TSA_CERT;
    // One SecureRandom per client supplies every request nonce.
    this.secureRandom = Entrust.getDefaultSecureRandomInstance();
  }
  
  /**
   * Gets the Algorithm ID of the message digest algorithm used to hash time-stamped message.
   * This algorithm is also sent to the TSA when requesting a time-stamp token 
   * 
   * @return the hash algorithm
   */
  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }
  
  /**
   * Gets the the value to use for the time-stamp request Certificate request field.
   * 
   * @return the value to use for the time-stamp request Certificate request field.
   */
  public Boolean getRequestTSACert() {
    return requestTsaCert;
  }
 
  /**
   * Gets the the id of the TSA policy in whose guidelines the time-stamp tokens
   * will be requested in.
   * 
   * @return the id of the TSA policy in whose guidelines the time-stamp tokens
   * will be requested in
   */
  public ObjectID getTSAPolicyId() {
    return tsaPolicyId;
  }
  
  /**
   * Sets the the id of the TSA policy in whose guidelines the time-stamp tokens
   * will be requested in.
   * This can be null if no TSA policy is required to be in a time-stamp token. A time-stamp
   * token is usually issued in accordance to the TSA published policy.
   * 
   * @param tsaPolicyId the id of the TSA policy in whose guidelines the time-stamp tokens or null
   * if no TSA policy is required in a time-stamp token   
   */
  public void setTSAPolicyId(ObjectID tsaPolicyId) {
    // Null requests no policy. checkResponse then accepts whatever policy the token carries.
    this.tsaPolicyId = tsaPolicyId;
  }

  /**
   * Sets the message digest algorithm used to hash a time-stamped message and sent to the TSA when
   * requesting a time-stamp token 
   * 
   * @param hashAlgorithm the hash algorithm or null to use the default hash algorithm ({@link #DEFAULT_HASH_ALGORITHM})
   * 
   * @throws IllegalArgumentException thrown if the specified hash algorithm is not an implemented message digest algorithm
   * 
   * @see #DEFAULT_HASH_ALGORITHM
   */
  public void setHashAlgorithm(AlgorithmID hashAlgorithm) {
    // The algorithm is checked by asking for a digest instance. Null resets to the default instead
    // of being stored.
    if (hashAlgorithm != null) {
      try {
        hashAlgorithm.getMessageDigestInstance();
      } catch (NoSuchAlgorithmException nsaEx) {
        throw new IllegalArgumentException("Algorithm ID '" + hashAlgorithm + "' does not represent a message digest algorithm implemented by any of the installed JCA Providers: " + nsaEx.getMessage());
      }
      this.hashAlgorithm = hashAlgorithm;
    } else {
      this.hashAlgorithm = DEFAULT_HASH_ALGORITHM;
    }
  }
  
  /**
   * Sets the value of the time-stamp request Certificate request field.
   * The TSA should only add the TSA certificate to the time-stamp token if the corresponding request
   * contained Certificate request field set to true.
   *  
   * @param requestTsaCert the value of the time-stamp request Certificate request field
   */
  public void setRequestTSACert(Boolean requestTsaCert) {
    // Stored as given, null included. createRequest passes it unchanged to setCertReq.
    this.requestTsaCert = requestTsaCert;
  }
  
  /**
   * Requests a time-stamp token of the given <code>data</code>.
   * The hash algorithm used to hash the data prior to sending the request is the hash algorithm
   * that was set using {@link #setHashAlgorithm(AlgorithmID)}. If it was not explicitly set,
   * the default hash algorithm is used ({@link #DEFAULT_HASH_ALGORITHM}).
   * 
   * @param data the data to time-stamp
   * 
   * @return a time-stamp token
   * 
   * @throws IllegalArgumentException thrown if <code>data</code> is null
   * @throws TimeStampException thrown if there is an error requesting or obtaining a time-stamp token
   */
  public TimeStampToken requestTimeStampToken(byte[] data) throws TimeStampException {
    // An empty array is allowed and hashed like any other input.
    if (data == null) {
      throw new IllegalArgumentException("'data' cannot be null");
    }
    
    // Need to hash the data before sending it to get timestamped
    MessageImprint messageImprint = null;
    try {
      messageImprint = new MessageImprint(hashAlgorithm);
      messageImprint.calculateHashedMessage(data);
    } catch (Exception ex) {
      throw new TimeStampException("An error occurred while hashing the data the time-stamp is being requested over", ex);
    }
    
    // Send request to the TSA and receive its response. Throws a TimeStampException if an error occurs and/or the request
    // is rejected
    return sendRequest(messageImprint);
  }

  
  /**
   * Requests a time-stamp token of the data provided by the given <code>dataStream</code>
   * The hash algorithm used to hash the data prior to sending the request is the hash algorithm
   * that was set using {@link #setHashAlgorithm(AlgorithmID)}. If it was not explicitly set,
   * the default hash algorithm is used ({@link #DEFAULT_HASH_ALGORITHM}).
   * 
   * @param dataStream the data to time-stamp
   * 
   * @return a time-stamp token
   * 
   * @throws IllegalArgumentException thrown if <code>dataStream</code> is null
   * @throws TimeStampException thrown if there is an error requesting or obtaining a time-stamp token
   */
  public TimeStampToken requestTimeStampToken(InputStream dataStream) throws TimeStampException {
    if (dataStream == null) {
      throw new IllegalArgumentException("'data' cannot be null");
    }

    // Need to hash the data before sending it to get timestamped
    MessageImprint messageImprint = null;
    try {
      messageImprint = new MessageImprint(hashAlgorithm);
      // dataStream is not closed by this method.
      messageImprint.calculateHashedMessage(dataStream);
    } catch (Exception ex) {
      throw new TimeStampException("An error occurred while hashing the data the time-stamp is being requested over", ex);
    }
    
    // Send request to the TSA and receive its response. Throws a TimeStampException if an error occurs and/or the request
    // is rejected
    return sendRequest(messageImprint);
  }
  
  /**
   * Creates the TimeStampRequest, communicates with TSA, and verifies the response time-stamp token
   * 
   * @param messageImprint the message-imprint 
   * 
   * @return the time-stamp token received from the TSA
   * 
   * @throws TimeStampException thrown if the request fails or the response is not valid
   */
  private TimeStampToken sendRequest(MessageImprint messageImprint) throws TimeStampException {
    // Build, send, check, then return. No token is returned unless checkResponse has passed.
    TimeStampReq timeStampReq = createRequest(messageImprint);
    TimeStampResp timeStampResp = null;
    try {
      // Only IOException is wrapped. Runtime exceptions from the transport pass through unchanged.
      timeStampResp = timeStampTransport.requestTimeStamp(timeStampReq);
    } catch (IOException ioEx) {
      throw new TimeStampException("An error occurred while communicating with the Time-Stamp Authority", ioEx);
    }
    checkResponse(timeStampReq, timeStampResp);
    return timeStampResp.getTimeStampToken();
  }
  
  /**
   * Creates the <code>TimeStampReq</code> for the given message-imprint, with the configured
   * TSA policy, a random nonce and the certificate request flag.
   * 
   * @param messageImprint the message-imprint
   * 
   * @return the created <code>TimeStampReq</code>
   * 
   * @throws TimeStampException thrown if the request could not be created
   */
  private TimeStampReq createRequest(MessageImprint messageImprint) throws TimeStampException {
    // Create the time-stamp request
    TimeStampReq timeStampReq = null;
    try {
      // A new request is built on every call, so each gets its own nonce.
      timeStampReq = new TimeStampReq(messageImprint);
    } catch (Exception ex) {
      throw new TimeStampException("An error occurred while generating the time-stamp request", ex);
    }
    
    // Set the TSA policy ID
    timeStampReq.setReqPolicy(tsaPolicyId);
    
    // Set the nonce
    byte[] bytes = new byte[NONCE_LENGTH];
    secureRandom.nextBytes(bytes);
    // Signum 1 keeps the nonce non-negative. A leading 0xFF byte counts as 255, not as a sign bit,
    // giving values up to 512 bits.
    timeStampReq.setNonce(new BigInteger(1, bytes));
    
    // Set the certificate request
    timeStampReq.setCertReq(requestTsaCert);
    
    return timeStampReq;
  }
  
  /**
   * Checks the timeStampResp to determine if TSA granted the request and if so, verifies the time-stamp token
   * 
   * @param timeStampReq the time-stamp request
   * @param timeStampResp the time-stamp response
   * 
   * @throws TimeStampException thrown if the request was not granted, or if the time-stamp token contains false info
   */
  private void checkResponse(TimeStampReq timeStampReq, TimeStampResp timeStampResp) throws TimeStampException {
    // Check the status of the time-stamp request (0 = granted, 1 = granted with modifications)
    PKIStatusInfo status = timeStampResp.getStatus();
    // Only 0 and 1 pass. Every other status value fails.
    int responseStatus = status.getStatus();
    if ((responseStatus != 0) && (responseStatus != 1)) {
      throw new TimeStampException("The time-stamp request was not graned: " + status.toMessageString());
    }
    
    // Validate the time-stamp token
    TimeStampToken timeStampToken = timeStampResp.getTimeStampToken();
    
    // Verify that the time-stamp token contains the same message imprint as was requested
    // Note: We are not verifying that it is "the correct" message imprint, that is not relevant here
    TSTInfo tstInfo = timeStampToken.getTstInfo();
    MessageImprint tstMessageImprint = tstInfo.getMessageImprint();
    // MessageImprint equality covers both the hash algorithm and the hashed bytes.
    if (!timeStampReq.getMessageImprint().equals(tstMessageImprint)) {
      throw new TimeStampException("The time-stamp token contains a different message-imprint than was requested");
    }
    
    // Make sure the returned timeStampToken contains the requested TSA policy ID
    ObjectID reqPolicy = timeStampReq.getReqPolicy();
    ObjectID tstPolicy = tstInfo.getPolicy();
    // The policy is compared only when one was requested.
    if ((reqPolicy != null) && (!reqPolicy.equals(tstPolicy))) {
      throw new TimeStampException("The time-stamp token contains a TSA policy identifier that is different than what was requested: requested '" + reqPolicy + "' , received ' " + tstPolicy + "'");
    }
    
    // Compare the nonce present in the timeStampToken with the one sent in the request
    BigInteger nonce = timeStampReq.getNonce();
    BigInteger tstNonce = tstInfo.getNonce();
    // createRequest always sets a nonce, so this check always runs here. A token without a nonce
    // fails because equals(null) is false.
    if ((nonce != null) && (!nonce.equals(tstNonce))) {
      throw new TimeStampException("The time-stamp token nonce does match the nonce in the time-stamp request (a replay attack has occurred)");
    }
    
    // If the TSA cert was requested from the TSA, then check if the TSA cert is present in the time-stamp token
    if (timeStampReq.isCertReq() && (timeStampToken.getTsaCert() == null)) {
      // If no certificate was requested, a token that carries one anyway is still accepted.
      throw new TimeStampException("The time-stamp token does not contain the TimeStamp Authority certificate, but it was requested");
    }
    
    // Verify the timeStampToken
    try {
      // Checks the signer and validates its certificate. Any exception, TimeStampException
      // included, is wrapped again.
      timeStampVerifier.resolveTsaCert(timeStampToken);
    } catch (Exception ex) {
      throw new TimeStampException("The time-stamp token returned by the TimeStamp Authority is not valid", ex);
    }
  }

}
