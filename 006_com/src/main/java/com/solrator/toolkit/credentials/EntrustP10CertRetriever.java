package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EntrustP10CertRetriever is used to request user certificates in the case
 * where the user knows their reference number and authorization code. The
 * results are stored in each element of EntrustP10CertReqInfo.
 * <p>
 * EntrustP10CertRetriever requires the user's access credentials
 * (reference number and authorization code).
 *
 * @see EntrustP10CertReqInfo
 */
public class EntrustP10CertRetriever
{
    // default protocol encryption keys

    /**
     * Default 1024-bit RSA key (DER encoded)
     */
    private static byte[] rsa1024KeyDer = { /* placeholder: DER-encoded RSA public key */ };

    /**
     * Default 2048-bit RSA key (DER encoded)
     */
    private static byte[] rsa2048KeyDer = { /* placeholder: DER-encoded RSA public key */ };

    /**
     * A map of well-known keys
     */
    private static final Map protocolKeys = new HashMap();

    /**
     * A local certificate-request session object
     */
    private CertRequestSession session;
    
    /**
     * Builds the known key map
     */
    static
    {
        // Both default keys are parsed once at class load. A malformed encoding throws from this
        // static block, which fails class initialization, so the class cannot be used at all.
        try {
            // Keys are stored as "<algorithm>-<keySize>", the same form getProtocolEncryptionKey
            // builds for lookup; for example, "RSA" with 1024 gives "RSA-1024".
            protocolKeys.put( "RSA-1024", new iaik.security.rsa.RSAPublicKey(rsa1024KeyDer) );
            protocolKeys.put( "RSA-2048", new iaik.security.rsa.RSAPublicKey(rsa2048KeyDer) );
        }
        catch (java.security.InvalidKeyException e) { //logic error
            throw new RuntimeException( "Logic Error: Default protocol encryption keys are not correctly formatted" );
        }
    }

    /**
     * EntrustP10CertRetriever constructor
     *
     * @param mgrTransport the transport with which to send CA messages
     * @param targetUser the target end-user info required to process the request
     */
    public EntrustP10CertRetriever(ManagerTransport mgrTransport, User targetUser)
    {
        this.session = new CertRequestSession(mgrTransport, targetUser);
    }

    /**
     * Requests/retrieves a single user certificate given the specified
     * certificate request.
     * <p>
     * Both the reference number and authorization code are required inputs.
     * @param referenceNumber the user's reference number
     * @param authorizationCode the user's authorization code
     * @param newPKICertInfo the certificate request data-set for which the results are expected
     * @throws EntrustPKIXCMPException if an Entrust-protocol error occurs
     */
    public void retrieveUserCert(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, EntrustP10CertReqInfo newPKICertInfo)
    throws EntrustPKIXCMPException
    {
        // The single request is wrapped in a one-element array. A null request therefore adds
        // nothing to the map and fails the empty-request check in requestUserCerts.
        retrieveUserCerts(referenceNumber, authorizationCode, new EntrustP10CertReqInfo[] {newPKICertInfo});
    }

    /**
     * Requests the certification of one or more user certificates. At most
     * one certificate can be requested for each of the user's certificate
     * definitions. The user must be in the 'added' or 'keyrecover' state.
     * <p>
     * Both the reference number and authorization code are required inputs.
     *
     * @param referenceNumber
     *            the user's reference number
     * @param authorizationCode
     *            the user's authorization code
     * @param newPKICertInfos
     *            the certificate request data-sets for which the results are
     *            expected
     * @throws EntrustPKIXCMPException
     *             if an Entrust-protocol error occurs
     */
    public void retrieveUserCerts(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, EntrustP10CertReqInfo[] newPKICertInfos)
    throws EntrustPKIXCMPException
    {
        requestUserCerts(referenceNumber, authorizationCode, newPKICertInfos);
    }

    /**
     * Internal implementation
     */
    private void requestUserCerts(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, EntrustP10CertReqInfo[] newPKICertInfos)
    throws EntrustPKIXCMPException
    {
        if (referenceNumber == null) {
            throw new IllegalArgumentException("The user's reference number is required; 'referenceNumber' cannot be null");
        }
        if (authorizationCode == null) {
            throw new IllegalArgumentException("The user's authorization code is required; 'authorizationCode' cannot be null");
        }

        // set credentials
        session.setCredentials( referenceNumber, authorizationCode.getValidatedAuthorizationCode() );

        // build certificate request map
        Map certRequests = new HashMap();
        // A null array counts as empty. Null elements are skipped below, so only non-null requests
        // are sent and later checked.
        int size = (newPKICertInfos != null) ? newPKICertInfos.length : 0;
        EntrustCertDefnSettings newCredRequest;
        int currentSize;
        EntrustCertTypeSettings certType = session.getCertTypeSettings();
        for (int i=0; i<size; i++)
        {
            if (newPKICertInfos[i] != null)
            {
                // find cred-request info (policy is required)
                newCredRequest = certType.getCertdefn( newPKICertInfos[i].getCertDefnId() );
                // Every request must name a definition in the user's certificate type. One unknown
                // definition rejects the whole batch before anything is sent.
                if (newCredRequest == null) {
                    throw new IllegalArgumentException(
                        "A certificate request was provided for a certificate definition that does not belong to the user's certificate type '" +
                        newPKICertInfos[i].getCertDefnId().toMessageString() +
                        "'; a user certificate cannot be requested for a certificate definition that is not included in the user's certificate type" );
                }
                // check duplicate
                currentSize = certRequests.size();
                // Duplicates are detected by the map not growing; the map is keyed by the
                // definition's own identifier. The later request has already replaced the earlier
                // one, but the exception aborts the call anyway.
                certRequests.put(newCredRequest.getCertdefn(), newPKICertInfos[i] );
                if (currentSize == certRequests.size()) {
                    throw new IllegalArgumentException(
                        "More than one certificate was requested for the '" + newPKICertInfos[i].getCertDefnId().toMessageString() +
                        "' certificate definition; at most, only one user certificate can be requested for each of the user's certificate definitions" );
                }
            }
        }
        // This is reached when the array is null, empty or holds only null elements.
        if (certRequests.size() == 0) {
            throw new IllegalArgumentException(
                "Certification for one or more user certificates must be requested; 'certReqInfo' cannot be null or empty" );
        }

        // request certificates based upon user state
        EntrustState userState = session.getUserInfo().getState();
        // Only 'added' and 'keyrecover' users are served, and only recovery is given a protocol
        // encryption key.
        if ( userState.equals(EntrustState.added) ) { //initialization
            session.requestInitialCerts(certRequests, null, null);
        } else if ( userState.equals(EntrustState.keyrecover) ) { //recovery
            session.requestRecoveryCerts(certRequests, getProtocolEncryptionKey(), null);
        } else { //illegal user state
            throw new EntrustPKIXCMPException( "The user must be either in the 'added' or 'keyrecover' state; actual state was '" +
                userState.intValue() + "'" );
        }

        // process and validate responses
        session.processResponses();
        EntrustP10CertReqInfo credKmReqInfo;
        // The session results are cast unchecked, so each element must be a CertResult.
        for (CertResult result : (List<CertResult>) session.results)
        {
            X509Certificate userCert = result.getCertificate();
            // One unreadable certificate fails the whole call. Requests matched earlier in this
            // loop keep the certificates already set on them.
            if (userCert == null) {
                throw new EntrustPKIXCMPException(
                    "A certificate was requested for the '" + result.getCertDefnId().toMessageString() +
                    "' certificate definition, however, the certificate that was returned is not in plaintext format (plaintext format is expected)" );
            }
            // Results are matched to requests first by definition identifier, then by encoded
            // public key. A result whose key differs is skipped silently here and caught by the
            // completeness check below.
            credKmReqInfo = (EntrustP10CertReqInfo)certRequests.get( result.getCertDefnId() );
            if (credKmReqInfo != null &&
                java.util.Arrays.equals(credKmReqInfo.getPublicKey().getEncoded(), userCert.getPublicKey().getEncoded()) )
            {
                credKmReqInfo.setUserCertificate(userCert);
            }
        }

        // Ensure that all requests were satisfied
        for (int resultIndex=0; resultIndex<size; resultIndex++) {
            if (newPKICertInfos[resultIndex] != null && newPKICertInfos[resultIndex].getUserCertificate() == null) {
                throw new EntrustPKIXCMPException( "A certificate was requested for the '" +
                    newPKICertInfos[resultIndex].getCertDefnId().toMessageString() +
                    "' certificate definition, but was not returned by the Entrust Authority Security Manager (EASM)" );
            }
        }
    }

    /**
     * Get EASM message-protocol encryption key
     */
    private PublicKey getProtocolEncryptionKey()
    throws EntrustPKIXCMPException
    {
        KeyTypeSpec keyType = session.getProtocolKeyType(true);

        // lookup default key
        Object returnValue = protocolKeys.get(keyType.getAlgorithm() + "-" + keyType.getKeySize());
        // Only the key types present in protocolKeys have a fixed default; any other algorithm and
        // size falls through to generation.
        if (returnValue != null) {
            return (PublicKey)returnValue;
        } else { //no default key; generate one of the required type
            try {
                // A new key pair is generated on every such call, and only its public half is
                // returned.
                return KeyPairFactory.generateKeyPair(keyType.getAlgorithm(), keyType.getKeySize(), null).getPublic();
            }
            catch (java.security.GeneralSecurityException e) {
                throw new EntrustPKIXCMPException("Unable to generate protocol encryption key-pair", e);
            }
        }
    }
}
