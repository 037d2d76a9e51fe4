package com.solrator.toolkit.roaming;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.jsse.JSSEUtils;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import iaik.asn1.ASN1;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class is used to deregister users in a Roaming Server and to change
 * Roaming files listed in the Profile File of a user.
 */
public class RoamingFileUpdater
{
    private RoamingConfiguration configuration;

    private User user;

    private X509Certificate[] certificateChain;

    private PrivateKey signingKey;

    /**
     * Null unless setPasswordInfo supplied one. While null, no shared secret is added to update
     * requests.
     */
    private SecureStringBuffer sharedSecret;

    private String userId;

    /**
     * False unless setPasswordInfo set it. It controls only whether update() sends the BMPString
     * user ID.
     */
    private boolean useUserId;

    /**
     * The constant representing version 5.0 of the Roaming Server.
     */
    public static final byte[] SERVER_VERSION_50 = RoamingConnection.noneMarker;

    /**
     * The constant representing version 5.1 of the Roaming Server.
     */
    public static final byte[] SERVER_VERSION_51 = RoamingConnection.clearMarker;

    /**
     * The extended key usage purpose that the Roaming Server's end-entity certificate must list.
     */
    private static final ObjectID serverAuthOid = new ObjectID(
            "1.2.840.113533.7.74.1");

    private String loginName;

    /**
     * Create a RoamingFileUpdater for a given {@link User}. Updating Roaming
     * files requires setting up a TLS private key and certificate chain and
     * validating the RoamingServer. This information can come from different
     * sources, depending on the state of the User object.
     * <p>
     * When calling this constructor:
     * </p>
     * <ul>
     * <li>If <code>User.isLoggedIn()</code> returns false, the signing
     * certificate and signing private key from the specified
     * <code>User</code> object is used for client authentication and the
     * Roaming Server's certificate is verified against the last certificate
     * of the user's certificate chain.</li>
     * <li>If <code>User.isLoggedIn()</code> returns true, the signing
     * certificate and signing private key from the specified
     * <code>User</code> object is used for client authentication and the
     * Roaming Server's certificate must validate against a Trust Certificate in
     * the <code>User</code> object.</li>
     * </ul>
     * 
     * @param configuration
     *            configuration information for the Roaming Server.
     * @param user
     *            a <code>User</code> object.
     * @exception RoamingException
     *                RoamingException
     * @exception UserNotLoggedInException
     *                UserNotLoggedInException
     * 
     */

    public RoamingFileUpdater(RoamingConfiguration configuration, User user)
            throws RoamingException, UserNotLoggedInException
    {
        this.configuration = configuration;
        this.user = user;
        // getSigningKey may throw UserNotLoggedInException, so this constructor needs key material
        // already available in the User.
        this.signingKey = user.getSigningKey();

        X509Certificate cert = user.getVerificationCertificate();
        try {
            X509Certificate[] chain = user.getCertificateStore().validate(cert);
            certificateChain = new X509Certificate[chain.length];
            for (int i = 0; i < certificateChain.length; i++) {
                // Reverses the validated chain, so a result [a, b, c] is stored as [c, b, a].
                // connect() relies on this order and uses the last stored element as the trust
                // anchor when the user is not logged in.
                certificateChain[i] = chain[chain.length - i - 1];
            }
        }
        catch (CertificationException ce) {
            // The CertificationException cause is not attached, so only this fixed message reaches
            // the caller.
            throw new RoamingException(
                    "Could not find a certificate chain for the user");
        }
    }

    /**
     * Create a RoamingFileUpdater for a given {@link User} and given TLS
     * signing private key and certificate chain. The signing private key and
     * certificate chain are used for client authentication.
     * 
     * @param configuration
     *            configuration information for the Roaming Server.
     * @param user
     *            a <code>User</code> object.
     * @param certChain
     *            the signing certificate chain.
     * @param signingKey
     *            the signing private key.
     */
    public RoamingFileUpdater(RoamingConfiguration configuration, User user,
            X509Certificate[] certChain, PrivateKey signingKey)
    {
        // The caller supplies the chain and key directly. The user must still be non-null, because
        // connect() calls user.isLoggedIn() and, when not logged in, reads its directory and
        // client settings.
        this.configuration = configuration;
        this.certificateChain = certChain;
        this.signingKey = signingKey;
        this.user = user;
    }

    /**
     * Set information on how to update the password information for the Roaming
     * Server. The password information must be set whenever the Roaming file
     * changes contain a new password, otherwise the next login would fail due
     * to the wrong password.
     * 
     * @param userId
     *            the user Id.
     * @param sharedSecret
     *            the shared secret. Can be null, in which case no shared
     *            secret is sent.
     * @param useUserId
     *            true if the userId should be updated
     */
    public void setPasswordInfo(String userId, SecureStringBuffer sharedSecret,
            boolean useUserId)
    {
        this.userId = userId;
        this.sharedSecret = sharedSecret;
        this.useUserId = useUserId;
    }

    /**
     * Updates the Roaming files of a user in the Roaming Server.
     * 
     * @param profileFileContents
     *            - the new Roaming file
     * @exception RoamingException
     *                RoamingException.
     * @exception IOException
     *                IOException
     */

    public void update(byte[] profileFileContents) throws RoamingException,
            IOException
    {
        CombinedUpdateRegReq combUpdateReq = new CombinedUpdateRegReq();
        // Every update request carries the file encryption key type from the configuration.
        combUpdateReq.setFileEncKeyType(configuration.getKeyAlgorithm());
        EntrustFileDesc entrustFileDesc = new EntrustFileDesc();
        entrustFileDesc.setContent(new OCTET_STRING(
                toIso88591Bytes(profileFileContents)));
        // REPLACE with the roaming profile type means the server's stored profile is overwritten
        // by these contents.
        entrustFileDesc.setFileOperation(EntrustFileOperation.REPLACE);
        entrustFileDesc.setFileType(EntrustFileContentType.entrustRoamingProfile);
        EntrustFiles entrustFiles = new EntrustFiles();
        entrustFiles.addFile(entrustFileDesc);

        combUpdateReq.setFiles(entrustFiles);

        // The shared secret is sent only after setPasswordInfo supplied one. The userId is used
        // when encoding it even if useUserId is false.
        if (sharedSecret != null) {
            ByteArray encryptedSharedSecret = SpekeExchange.deriveToken(userId,
                    sharedSecret);
            combUpdateReq.setSharedSecret(new OCTET_STRING(
                    encryptedSharedSecret.getArray()));
        }

            // The user ID is sent only when setPasswordInfo set useUserId to true. By default it
            // is false and no user ID is sent.
            if (useUserId) {
                combUpdateReq.setUserId(new BMPString(userId));
            }

        // Encode and send the request
        sendRequest(combUpdateReq);
    }

    /**
     * This method is used to update some files.
     */
    public void update(EntrustFiles files) throws RoamingException, IOException
    {
        CombinedUpdateRegReq combUpdateReq = new CombinedUpdateRegReq();
        combUpdateReq.setFileEncKeyType(configuration.getKeyAlgorithm());
        combUpdateReq.setFiles(files);
        if (sharedSecret != null) {
            ByteArray encryptedSharedSecret = SpekeExchange.deriveToken(userId,
                    sharedSecret);
            combUpdateReq.setSharedSecret(new OCTET_STRING(
                    encryptedSharedSecret.getArray()));
        }
            if (useUserId) {
                combUpdateReq.setUserId(new BMPString(userId));
            }
        sendRequest(combUpdateReq);
    }

    /**
     * Shared by both update() methods. The request is DER-encoded before any connection is opened,
     * so an encoding failure never opens a socket.
     */
    private void sendRequest(CombinedUpdateRegReq combUpdateReq)
            throws RoamingException, IOException
    {
        byte[] payLoad = DerCoder.encode(combUpdateReq.toASN1Object());

        // Stays null if connect() throws. connect() closes its own socket in that case, so finally
        // has nothing to close.
        RoamingConnection conn = null;

        try {
            SSLSocket sslSocket = connect();

            conn = new RoamingConnection(sslSocket);

            // send update request
            conn.sendMessage(4, 9, payLoad);

            // read response
            RoamingMessage resp = conn.receiveExpected(4, 10);

            ByteArrayInputStream code = new ByteArrayInputStream(resp.getBody());
            DerInputStream der = new DerInputStream(code);

            RoamResult rr;
            try {
                rr = new RoamResult(der);
            }
            catch (CodingException e) {
                throw new RoamingException(
                        "Failed decoding response from Roaming Server", e);
            }
            // A nonzero result code means the server rejected the request. The message combines
            // the server's result message, error code and result string.
            if (rr.getResultCode() != 0) {
                throw new RoamingException(rr.getResultMessage() + " "
                        + "error code " + rr.getErrorCode() + " "
                        + rr.getResultString());
            }
        }
        finally {
            if (conn != null) {
                    conn.close();
            }
        }
    }

    private static boolean validateServerCertificate(Certificate[] peerCerts)
            throws RoamingException, CertificateException,
            CertificateEncodingException
    {
        if (peerCerts == null || peerCerts.length < 1) {
            throw new RoamingException(
                    "Could not get Roaming Server's certificate");
        }
        boolean allowedToRunServer = false;
        X509Certificate peerCert;
        try {
            // Re-parses the first peer certificate from its encoding so the extension API of this
            // X509Certificate class is available. Only the first certificate is checked here; the
            // rest of the chain is left to the trust manager.
            peerCert = new X509Certificate(peerCerts[0].getEncoded());

            ExtendedKeyUsage eku = (ExtendedKeyUsage) peerCert
                    .getExtension(ExtendedKeyUsage.oid);
            // A certificate with no extended key usage extension leaves allowedToRunServer false
            // and is rejected, just like one whose key purposes lack serverAuthOid.
            if (eku != null) {
                // Look for the Roaming Server key purpose
                ObjectID[] keyPurposes = eku.getKeyPurposeIDs();
                for (int i = 0; i < keyPurposes.length; i++) {
                    if (keyPurposes[i].equals(serverAuthOid)) {
                        allowedToRunServer = true;
                        break;
                    }
                }
            }
            if (!allowedToRunServer) {
                throw new RoamingException(
                        "Roaming Server's certificate is not valid for running a Roaming Server.");
            }

            return true;
        }
        catch (X509ExtensionInitException eie) {
            throw new RoamingException(
                    "Could not validate Roaming Server's certificate", eie);
        }
        catch (ClassCastException cce) {
            // Thrown if the extension found under the extended key usage OID is not an
            // ExtendedKeyUsage instance.
            throw new RoamingException(
                    "Could not validate Roaming Server's certificate", cce);
        }
    }

    private SSLSocket connect() throws RoamingException, IOException
    {
        // Create the connection.
        SSLSocket sslSocket = null;

        try {
            SSLContext context = JSSEUtils.getSSLContext();

            JSSEX509KeyManager keyManager = new JSSEX509KeyManager(
                    certificateChain, signingKey);

            X509TrustManager trustManager;
            if (user.isLoggedIn()) {
                trustManager = new JSSEX509TrustManager(user);
            }
            else {
                // Used only when the user is not logged in. The server chain is checked against
                // the last certificate of certificateChain, so a chain passed to the four-argument
                // constructor must follow the same order.
                X509Certificate versionCert = certificateChain[certificateChain.length - 1];
                CertVerifier verifier = new CertVerifier(versionCert,
                        user.getDirectory(), user.getClientSettings());
                trustManager = new JSSEX509TrustManager(verifier);
            }
            context.init(new X509KeyManager[] { keyManager },
                    new X509TrustManager[] { trustManager },
                    Entrust.getDefaultSecureRandomInstance());

            // Create and TLS connect to the Roaming server.
            SocketFactory factory = context.getSocketFactory();

            sslSocket = (SSLSocket) factory.createSocket(configuration
                    .getRoamingServerIP(), configuration.getRoamingSSLPort());
            // Set timeout to 60 seconds.
            sslSocket.setSoTimeout(60 * 1000);

            // Force the TLS handshake to start to ensure the certificate has
            // been sent.
            sslSocket.startHandshake();
            // Get certificate chain
            SSLSession sslSession = sslSocket.getSession();

            // Validate the certificate received from the server.
            Certificate[] peerCerts = sslSession.getPeerCertificates();
            if (!validateServerCertificate(peerCerts)) {
                throw new RoamingException(
                        "Roaming Server's certificate is not valid for running a Roaming Server.");
            }

            return sslSocket;
        }
        catch (Exception ge) {
            try {
                if (sslSocket != null) {
                        sslSocket.close();
                }
            }
            catch (IOException ioe) {
            }
            throw new RoamingException(ge.getMessage(), ge);
        }
    }

    /**
     * Deregister the user.
     * 
     * @param userid
     *            userid.
     * @exception RoamingException
     *                RoamingException
     * @exception IOException
     *                IOException
     */

    public void deregister(String userid) throws RoamingException, IOException
    {
        // The deregister payload is the user ID alone, encoded as a BMPString.
        BMPString asn1userId = new BMPString(userid);
        ASN1 payloadASN1;
        try {
            payloadASN1 = new ASN1(asn1userId);
        }
        catch (CodingException ce) {
            throw new RoamingException("Failed creating request message. "
                    + ce.getMessage());
        }
        byte[] payLoad = payloadASN1.toByteArray();

        // Connect to the Roaming server and setup Entrust TLS.
        SSLSocket sslSocket = connect();
        RoamingConnection conn = new RoamingConnection(sslSocket);

        RoamingMessage resp;
        try {
            // send deregister request
            conn.sendMessage(2, 5, payLoad);

            // read response
            resp = conn.receiveExpected(2, 6);
        }
        finally {
            // The connection is closed before the response is decoded, so decoding uses only the
            // payload already held in resp.
            conn.close();

        }
        DerInputStream ASN1code = new DerInputStream(new ByteArrayInputStream(resp.getBody()));
        RoamResult rr;
        try {
            rr = new RoamResult(ASN1code);
        }
        catch (CodingException ce) {
            throw new RoamingException("Failed decoding response. "
                    + ce.getMessage());
        }

            if (rr.getResultCode() != 0) {
                throw new RoamingException(rr.getResultMessage() + " "
                        + "error code " + rr.getErrorCode() + " "
                        + rr.getResultString());
            }
    }

    /**
     * This method stores the payload as the new Entrust File for the specified
     * user.
     */
    void updateFilesForUser(String userId, EntrustFiles files)
            throws RoamingException, IOException
    {
        SEQUENCE seq = new SEQUENCE();
        // This payload is a SEQUENCE of the user ID as a UTF8String followed by the request.
        // Unlike update(), it never carries a shared secret or a BMPString user ID, whatever
        // setPasswordInfo set.
        seq.addComponent(new UTF8String(userId));
        CombinedUpdateRegReq combUpdateReq = new CombinedUpdateRegReq();
        combUpdateReq.setFileEncKeyType(configuration.getKeyAlgorithm());
        combUpdateReq.setFiles(files);
        seq.addComponent(combUpdateReq.toASN1Object());

        byte[] payLoad = DerCoder.encode(seq);

        // Connect to the Roaming server and setup Entrust TLS.
        SSLSocket sslSocket = connect();
        RoamingConnection conn = new RoamingConnection(sslSocket);

        RoamingMessage resp;
        try {
            // send update request
            conn.sendMessage(5, 11, payLoad);

            // read response
            resp = conn.receiveExpected(5, 12);
        }
        finally {
            conn.close();
        }

        ByteArrayInputStream code = new ByteArrayInputStream(resp.getBody());
        DerInputStream der = new DerInputStream(code);

        RoamResult rr;
        try {
            rr = new RoamResult(der);
        }
        catch (CodingException e) {
            throw new RoamingException("Failed decoding response.", e);
        }
            if (rr.getResultCode() != 0) {
                throw new RoamingException(rr.getResultMessage() + " "
                        + "error code " + rr.getErrorCode() + " "
                        + rr.getResultString());
            }
    }

    /**
     * This method finds out the version number of the Roaming server.
     * 
     * @param userid
     *            userid.
     * @exception RoamingException
     *                RoamingException
     * @exception IOException
     *                IOException
     * @return version number of the Roaming server
     */
    public byte[] getServerVersion(String userid) throws RoamingException,
            IOException
    {
        BMPString asn1userId = new BMPString(userid);
        ASN1 payloadASN1;
        try {
            payloadASN1 = new ASN1(asn1userId);
        }
        catch (CodingException ce) {
            throw new RoamingException("Failed creating request message. "
                    + ce.getMessage());
        }
        byte[] payload = payloadASN1.toByteArray();
        // Plain socket on the non-TLS server port. No client certificate or key is used and the
        // server is not validated, so this call works even without a signing key or chain.
        Socket sock = new Socket(configuration.getRoamingServerIP(),
                configuration.getRoamingServerPort());
        RoamingConnection conn = new RoamingConnection(sock);
        RoamingMessage resp;
        try {
            conn.sendMessage(3, 7, payload);
            resp = conn.receiveExpected(3, 8);
        }
        finally {
            conn.close();
        }
        // Returns the raw version bytes from the response header, which can be compared with
        // SERVER_VERSION_50 or SERVER_VERSION_51.
        return resp.getHeader().getPayload();
    }

    void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    static byte[] toIso88591Bytes(byte[] profileFileContents)
            throws RoamingException
    {
        try {
            String defaultEncoding = System.getProperty("file.encoding");
            String convertedEncodingText = new String(profileFileContents,
                    defaultEncoding);
            // Decodes with the JVM default file.encoding, then re-encodes as ISO-8859-1, giving
            // one byte per character. The result depends on the platform default, so the same
            // input bytes can encode differently on different machines.
            return convertedEncodingText.getBytes(Util.ISO8859_1);
        }
        catch (UnsupportedEncodingException e) {
            throw new RoamingException(
                    "Failed to get ISO8859-1 encoded bytes", e);
        }
    }
}
