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
 *<p>
 *This class provides methods for requesting a Time-Stamp from a 
 *Time-Stamp Authority (TSA).
 *</p><p>
 *See {@link TimeStampTransport TimeStampTransport} and 
 *{@link TimeStampVerifier TimeStampVerifier} for more 
 *details.
 *</p>
 */
public class TimeStampClient
{
    /**
     * The default hash algorithm used to create the message imprint that is 
     * placed in the Time-Stamp request is SHA-1.
     */
    public static final AlgorithmID DEFAULT_HASH_ALGORITHM = 
        AlgorithmID.MessageDigestAlgs.id_sha1;

    /** 
     * The default value for the request requester certificate flag is 
     * <code>true</code>
     */
    public static final Boolean DEFAULT_REQUEST_TSA_CERT = Boolean.TRUE;

    /**
     * The size in bytes of the nonce that is placed in the Time-Stamp request 
     * to help detect possible replay attacks.
     */
    private static final int NONCE_SIZE = 64;


    // the transport instance used to send the Time-Stamp request to the TSA
    private TimeStampTransport transport;

    // the Time-Stamp verifier used to verify the Time-Stamp response
    private TimeStampVerifier verifier;

    // the hash algorithm used to create the message imprint
    private AlgorithmID hashAlgorithm;

    // the Time-Stamp Authority policy identifier requested to have used to 
    // create the Time-Stamp
    private ObjectID tsaPolicyId;

    // the request requester certificate flag -- determines if the 
    // requester certificate will be returned in the Time-Stamp response
    private Boolean requestTsaCert;

    // the source of randomness to generate the nonces
    private SecureRandom random;


    /*****************************************************************
     *                          CONSTRUCTOR                          *
     ******************************************************************/

    /**
     *<p>
     * Constructs a TimeStampClient instance with the passed 
     * TimeStampTransport and TimeStampVerifier with the default hash 
     * algorithm and request TSA certificate flag.  The default Entrust JCA 
     * Provider class <code>SecureRandom</code> instance is used as the source 
     * of randomness for internally generated nonces.
     *</p>
     * 
     * @param transport the implementation to be used to communicate with the 
     *          Time-Stamp service
     * @param timeStampVerifier the implementation to be used to verify the 
     *          Time-Stamp service responses
     * 
     * @throws IllegalArgumentException if a null TimeStampTransport or 
     *          TimeStampVerifier instance is provided
     * 
     * @see #setHashAlgorithm setHashAlgorithm
     * @see #setRequestTSACert setRequestTSACert
     */
    public TimeStampClient(TimeStampTransport transport,
                           TimeStampVerifier timeStampVerifier)
    {
        // Both collaborators are required, because every request uses both of them.
        if (transport == null)
        {
            throw new IllegalArgumentException("'timeStampTransport' cannot be null");
        }
        if (timeStampVerifier == null)
        {
            throw new IllegalArgumentException("'timeStampVerifier' cannot be null");
        }
        this.transport = transport;
        this.verifier = timeStampVerifier;
        // Defaults: SHA-1 imprint, TSA certificate requested, and no policy, since tsaPolicyId
        // starts as null.
        this.hashAlgorithm = DEFAULT_HASH_ALGORITHM;
        this.requestTsaCert = DEFAULT_REQUEST_TSA_CERT;

        // Get the default source of randomness from the Entrust JCA Provider
        // class instance.
        random = Entrust.getDefaultSecureRandomInstance();
    }

    /*****************************************************************
     *                  INSTANCE BASED ACCESSOR METHODS              *
     ******************************************************************/

    /**
     * The hash algorithm is used to create the message imprint in the 
     * Time-Stamp request.  The default value is DEFAULT_HASH_ALGORITHM.
     * 
     * @return the hash algorithm currently in use
     * 
     * @see #DEFAULT_HASH_ALGORITHM
     */
    public AlgorithmID getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    /**
     * This flag indicates to the TSA whether this implementation expects to 
     * receive the TSA certificate in the Time-Stamp response.  The default 
     * value is DEFAULT_REQUEST_TSA_CERT.
     *
     * @return the request TSA certificate flag currently in use
     */
    public Boolean getRequestTSACert()
    {
        return requestTsaCert;
    }

    /**
     * The Time-Stamp policy identifier is used to indicate to the TSA which 
     * policy should be used to create the Time-Stamp.  No policy identifier
     * is set by default.
     * 
     * @return the TSA policy identifier currently in use.
     * 
     * @see #setTSAPolicyId
     */
    public ObjectID getTSAPolicyId()
    {
        return tsaPolicyId;
    }

   /*****************************************************************
    *                   INSTANCE BASED MUTATOR METHODS               *
    ******************************************************************/

    /**
     * Sets the hash algorithm to be used to create the message imprint in a 
     * Time-Stamp request.
     * <p>
     * Passing a <code>null</code> value to this method sets the hash algorithm 
     * back to the default hash algorithm value DEFAULT_HASH_ALGORITHM.
     * <p>
     *
     * @param hashAlgorithm the algorithm ID of the hash algorithm to be used
     * 
     * @throws IllegalArgumentException if the passed algorithm ID does not 
     *          represent a message digest algorithm implemented by any of 
     *          the installed JCA Providers.
     * 
     * @see #getHashAlgorithm
     * @see #DEFAULT_HASH_ALGORITHM
     */
    public void setHashAlgorithm(AlgorithmID hashAlgorithm)
    {
        // Null resets the algorithm to the default. A non-null algorithm is tried first so that an
        // unsupported digest fails here rather than when a request is made.
        if (hashAlgorithm != null)
        {
            // ensure the passed algorithm is supported
            try
            {
                // The digest instance is thrown away. Only a NoSuchAlgorithmException matters
                // here.
                hashAlgorithm.getMessageDigestInstance();
            }
            catch (NoSuchAlgorithmException nsae)
            {
                throw new IllegalArgumentException("Algorithm ID '" + hashAlgorithm +
                        "' does not represent a message digest algorithm implemented by any of " +
                        "the installed JCA Providers: " + nsae.getMessage());
            }
            this.hashAlgorithm = hashAlgorithm;
        }
        else
        {
            // set back to the default hash algorithm choice
            this.hashAlgorithm = DEFAULT_HASH_ALGORITHM;
        }
    }

    /**
     * Sets the flag indicating to the Time-Stamp Authority the intention to 
     * receive a copy of the TSA certificate
     * 
     * @param requestTsaCert the indicator flag of whether the TSA is to send 
     *          its X.509 certificate in any future Time-Stamp response
     *
     */
    public void setRequestTSACert(Boolean requestTsaCert)
    {
        // Stored as given, including null, and copied into each request by buildRequest.
        this.requestTsaCert = requestTsaCert;
    }

    /**
     * Sets the TimeStamp Authority Policy identifier to be sent to the TSA in 
     * the Time-Stamp requests.
     * <p>
     * Passing <code>null</code> to this method will indicate to the TSA to use 
     * the best policy for the Time-Stamp, if such a choice exists.
     * <p>
     * The default policy identifier is null.
     *
     * @param tsaPolicyId the TimeStamp Authority policy identifier, or null if 
     *          the TimeStamp Authority is to be given the opportunity to 
     *          choose the best policy for the Time-Stamp
     * 
     * @see #getTSAPolicyId
     */
    public void setTSAPolicyId(ObjectID tsaPolicyId)
    {
        // With null, validateResponse skips the policy comparison and accepts whatever policy the
        // TSA used.
        this.tsaPolicyId = tsaPolicyId;
    }

    /**
     * Calculates the message imprint over the InputStream data, and requests a 
     * Time-Stamp over the message imprint.
     *
     * @param data the content stream that is to be time-stamped.
     * 
     * @return a Time-Stamp token returned by the Time-Stamp Authority
     * 
     * @throws IllegalArgumentException if the content is null
     * @throws TimeStampException if any errors occured while trying to generate 
     *          the time-stamp request 
     *          <UL>
     *              <LI>sending the request to or receiving a response from the TSA</LI>
     *              <LI>creating the message imprint</LI>
     *              <LI>verifying the response contents</LI>
     *          </UL>
     */
    public TimeStampToken requestTimeStampToken(InputStream data)
            throws TimeStampException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("'data' cannot be null");
        }

        // Calculate the message imprint from the data passed as a stream
        MessageImprint messageImprint = null;
        try
        {
            messageImprint = new MessageImprint(this.hashAlgorithm);
            // Any failure while reading or hashing the stream becomes a TimeStampException.
            messageImprint.calculateHashedMessage(data);
        }
        catch (Exception e)
        {
            throw new TimeStampException("An error occurred while hashing the " +
                    "data the time-stamp is being requested over", e);
        }

        // The stream form and the byte-array form share the same request, send and validate path.
        return requestToken(messageImprint);
    }

    /**
     * Calculates the message imprint over the passed content, and 
     * requests a Time-Stamp over the message imprint.
     *
     * @param content the content that is to be time-stamped.
     * 
     * @return a Time-Stamp token returned by the Time-Stamp Authority
     * 
     * @throws IllegalArgumentException if the content is null
     * @throws TimeStampException if any errors occured while trying to generate 
     *          the time-stamp request 
     *          <UL>
     *              <LI>sending the request to or receiving a response from the TSA</LI>
     *              <LI>creating the message imprint</LI>
     *              <LI>verifying the response contents</LI>
     *          </UL>
     */
    public TimeStampToken requestTimeStampToken(byte[] content)
            throws TimeStampException
    {
        if (content == null)
        {
            throw new IllegalArgumentException("'data' cannot be null");
        }

        // Calculate the message imprint from the data passed as a byte array
        MessageImprint messageImprint = null;
        try
        {
            messageImprint = new MessageImprint(this.hashAlgorithm);
            messageImprint.calculateHashedMessage(content);
        }
        catch (Exception e)
        {
            throw new TimeStampException("An error occurred while hashing the " +
                    "data the time-stamp is being requested over", e);
        }

        return requestToken(messageImprint);
    }


    /*******************************
     * PRIVATE METHODS
     ********************************/
    /**
     * @param messageImprint The message imprint over which to request the
     *                       TimeStampToken.
     * @return The TimeStampToken received in response to this
     *         Time-Stamp token request.
     * @throws TimeStampException if any failures occur during the communication
     *                            with the TimeStamp Authority (such as a
     *                            communication failure, an unsuccessful
     *                            Time-Stamp reponse, or a problem verifying
     *                            the Time-Stamp response).
     */
    private TimeStampToken requestToken(MessageImprint messageImprint)
            throws TimeStampException
    {
        // Generate the Time-Stamp request
        TimeStampReq req = buildRequest(messageImprint);

        // Send the request to the Time Stamp service and receive the response
        TimeStampResp response = null;
        try
        {
            // Only IOException is wrapped here. Runtime exceptions from the transport pass through
            // unchanged.
            response = transport.requestTimeStamp(req);
        }
        catch (IOException ioe)
        {
            throw new TimeStampException("An error occurred while communicating " +
                    "with the Time-Stamp Authority", ioe);
        }

        // Verify the response to see if it is as expected.
        validateResponse(req, response);

        // Reached only after every check in validateResponse has passed, so an unverified token is
        // never returned.
        return response.getTimeStampToken();
    }

    private TimeStampReq buildRequest(MessageImprint messageImprint)
            throws TimeStampException
    {
        TimeStampReq req = null;
        try
        {
            req = new TimeStampReq(messageImprint);
        }
        catch (Exception e)
        {
            throw new TimeStampException("An error occurred while generating the time-stamp request", e);
        }

        // A null policy is passed on as well, which leaves the request without a policy.
        req.setReqPolicy(this.tsaPolicyId);

        // generate a random number to prevent possible replay attacks
        byte[] nonceBytes = new byte[NONCE_SIZE];
        random.nextBytes(nonceBytes);
        // A new nonce is made for each request. Signum 1 makes the 64 bytes a non-negative value
        // of up to 512 bits; without it, a first byte of 0x80 would give a negative nonce.
        req.setNonce(new BigInteger(1, nonceBytes));

        // set certReq flag from local copy
        req.setCertReq(requestTsaCert);

        return req;
    }

    private void validateResponse(TimeStampReq request, TimeStampResp response)
            throws TimeStampException
    {
        // Verify the status is granted (0) or granted with modifications (1)
        PKIStatusInfo status = response.getStatus();
        // Status 0 means granted and 1 means granted with modifications. Any other status, such as
        // rejection or waiting, is refused.
        int statusCode = status.getStatus();
        if ((statusCode != 0) && (statusCode != 1))
        {
            throw new TimeStampException("The time-stamp request was not graned: " +
                    status.toMessageString());
        }

        // Get the Time-Stamp token -- NOTE that the response contains
        // a PKIStatusInfo which indicates the request was granted.
        // Therefore, the TimeStampToken will not be null.
        TimeStampToken timeStampToken = response.getTimeStampToken();
        // This relies on a granted status always carrying a token.
        TSTInfo tstInfo = timeStampToken.getTstInfo();

        // Verify the Time-Stamp contains information that is as expected
        MessageImprint message = tstInfo.getMessageImprint();
        // The token has to cover exactly the imprint that was sent, so a token over different data
        // is rejected.
        if (!request.getMessageImprint().equals(message))
        {
            throw new TimeStampException("The time-stamp token contains a " +
                    "different message-imprint than was requested");
        }

        // verify if a TSA policy was requested, that it was used.
        ObjectID requestPolicy = request.getReqPolicy();
        ObjectID usedPolicy = tstInfo.getPolicy();
        // Checked only when a policy was requested.
        if ((requestPolicy != null) &&
                (!requestPolicy.equals(usedPolicy)))
        {
            throw new TimeStampException("The time-stamp token contains a TSA " +
                    "policy identifier that is different than what was requested: " +
                    "requested '" + requestPolicy + "' , received ' " +
                    usedPolicy + "'");
        }

        // if a nonce was placed in the request, ensure it was returned in the response.
        BigInteger requestNonce = request.getNonce();
        BigInteger responseNonce = tstInfo.getNonce();
        // buildRequest always sets a nonce, so this check always applies here. A response without
        // a nonce fails it.
        if ((requestNonce != null) && (!requestNonce.equals(responseNonce)))
        {
            throw new TimeStampException("The time-stamp token nonce does match " +
                    "the nonce in the time-stamp request (a replay attack has occurred)");
        }

        // if the TSA cert was requested, ensure it is part of the response.
        if (request.isCertReq() && timeStampToken.getTsaCert() == null)
        {
            throw new TimeStampException("The time-stamp token does not contain the " +
                    "TimeStamp Authority certificate, but it was requested");
        }

        // Finally, verify the Time-Stamp token is as expected by calling the 
        // verification method on the verifier object.
        try
        {
            // The verifier runs last, after the structural checks. Any exception it throws is
            // reported as an invalid token.
            verifier.verifyToken(timeStampToken);
        }
        catch (Exception e)
        {
            throw new TimeStampException("The time-stamp token returned by " +
                    "the TimeStamp Authority is not valid", e);
        }
    }
}
