package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ByteStreamSerializer;

import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * This class wraps an individual timestamp which is part of the SCT list
 * extension. Its main purpose is faciltate encoding and decoding only.
 *
 * Decoding and encoding the timestamp is supported using the InputStream
 * and ByteArrayOutputStreams. Connecting an SCT to a Certificate will
 * allow verification.
 * 
 * The timestamp is of the form:
 *    struct {
 *          Version sct_version;  // 1 byte
 *          LogID id;
 *          uint64 timestamp;
 *          CtExtensions extensions;
 *          digitally-signed struct {
 *               Version sct_version; // 1 byte
 *               SignatureType signature_type = certificate_timestamp; //  1 byte
 *               uint64 timestamp;   // 8 bytes
 *               LogEntryType entry_type; // 2 bytes
 *               select(entry_type) {
 *                     case x509_entry: ASN.1Cert;
 *                     case precert_entry: PreCert; 
 *               }; // 3 byte header
 *               CtExtensions extensions; // 2 byte header
 *         };
 *    }; 
 */

public class SignedCertificateTimestamp {

    private int version = 0;
    private byte[] logID; // SHA-256 digest of the log key [32]
    private long timestamp;
    private byte[] extension; // [0..65535]
    private byte[] signatureBytes;
    private AlgorithmID hashAlgorithm;
    private AlgorithmID signatureAlgorithm;
    /**
     * Cache for getEncoded; it is set once and never cleared.
     */
    private byte[] encoded;
    public static final int VERSION_LENGTH = 1;
    public static final int LOG_ENTRY_TYPE_LENGTH = 2;
    public static final int LOG_ENTRY_TYPE_X509 = 0;
    public static final int LOG_ENTRY_TYPE_PRE_CERT = 1;
    public int LOG_ENTRY_TYPE = LOG_ENTRY_TYPE_PRE_CERT;

    /** SignatureType is invariant and will not change for certificate timestamp */
    public static final int SIGNATURE_TYPE_LENGTH = 1;

    public static final int SIGNATURE_TYPE = 0;

    /** Length of the key id**/
    public static final int KEYID_LENGTH = 32;

    //** The length of the timestamp **/
    public static final int TIMESTAMP_LENGTH = 8;

    //** The length of the extensions section **/
    public static final int MAX_EXTENSION_LENGTH = 65535;

    //** The maximum length of the signature **/
    public static final int MAX_SIGNATURE_LENGTH = 65535;

    //** The maximum length of the to BE Signed Certificate **/
    public static final int MAX_CERTIFICATE_LENGTH = 16777215;

    //** The length of the Hash Algorithm field **/
    public static final int HASH_ALG_LENGTH = 1;

    //** The length of the Signature Algorithm field **/
    public static final int SIGNATURE_ALG_LENGTH = 1;

    private static TraceLog log = TraceLogFactory.getInstance()
            .getTraceLogInstance("com.solrator.toolkit.x509.extensions.SignedCertificateTimestamp",
                    "SignedCertificateTimestamp");

    /**
     * Creates a timestamp from its individual parts.
     * @param version the version of the Timestamp (negative values keep the default)
     * @param ID the byte[] for the key ID
     * @param timestamp the timestamp
     * @param extension the extension data
     * @param signatures the encoded hash algorithm, signature algorithm and signature
     * @throws IOException if the signature data cannot be read
     */
    public SignedCertificateTimestamp(int version, byte[] ID, long timestamp, byte[] extension, byte[] signatures)
            throws IOException {
        // A negative version keeps the default 0.
        this.version = version < 0 ? this.version : version;
        if (ID == null || signatures == null) {
            throw new IllegalArgumentException("The keyID, timestamp and signature cannot be null!");
        }
        else {
            this.logID = ID;
            this.timestamp = timestamp;
            this.extension = extension;
            // readSignature also sets hashAlgorithm and signatureAlgorithm. The signatures array
            // must therefore begin with the two one-byte codes, followed by the signature.
            this.signatureBytes = readSignature(new ByteArrayInputStream(signatures));
        }
    }

    public SignedCertificateTimestamp(byte[] bytes) throws IOException {
        decode(new ByteArrayInputStream(bytes));
    }

    public SignedCertificateTimestamp(InputStream inputStream) throws IOException {
        decode(inputStream);
    }

    /** The version of the Timestamp */
    public int getVersion() {
        return version;
    }

    /**
     * The timestamp log ID (SHA-256 digest of the encoded log public key)
     * for the log to which this timestamp applies
     */
    public byte[] getLogID() {
        return this.logID;
    }

    /** The timestamp when this timestamp was created */
    public long getTimestamp() {
        return timestamp;
    }

    /** The extension data (bytes) */
    public byte[] getExtension() {
        return this.extension;
    }

    /** The Signature Algorithm used to sign this signature */
    public AlgorithmID getSignatureAlgorith() {
        return signatureAlgorithm;
    }

    /** The Hash Algorithm used to sign this certificate */
    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    /** The byte[] of the signature */
    public byte[] getSignatureByte() {
        return signatureBytes;
    }

    /**
     * Decodes the structure from the input stream
     * @param stream the InputStream
     * @throws IOException if the stream cannot be read
     */
    private void decode(InputStream stream) throws IOException {
        // Fields are read in the order getEncoded writes them: version (1), log ID (32), timestamp
        // (8) and extensions. readSignature then reads the hash code, the signature code and the
        // signature.
        version = (int) ByteStreamSerializer.readLongValue(stream, VERSION_LENGTH);
        logID = ByteStreamSerializer.readDefiniteLength(stream, KEYID_LENGTH);
        timestamp = ByteStreamSerializer.readLongValue(stream, TIMESTAMP_LENGTH);
        extension = ByteStreamSerializer.readIndefiniteLength(stream, MAX_EXTENSION_LENGTH);
        signatureBytes = readSignature(stream);
    }

    /**
     * Writes the SCT to a byte array suitable for including in the Timestamp OID
     * @return the encoded array
     * @throws IOException if the encoding cannot be written
     */
    public byte[] getEncoded() throws IOException {
        // The first call fixes the bytes. Later changes to the arrays returned by the getters do
        // not reach the cached encoding.
        if (encoded == null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ByteStreamSerializer.writeLongValue(stream, version, VERSION_LENGTH);
            ByteStreamSerializer.writeDefiniteLength(stream, logID);
            ByteStreamSerializer.writeLongValue(stream, timestamp, TIMESTAMP_LENGTH);
            ByteStreamSerializer.writeIndefiniteLength(stream, extension, MAX_EXTENSION_LENGTH);
            // Unknown digests encode as 0, and 0 decodes as SHA-256, so such a value does not
            // survive a round trip.
            ByteStreamSerializer.writeLongValue(stream, hashAlgorithmCode(hashAlgorithm), HASH_ALG_LENGTH);
            ByteStreamSerializer.writeLongValue(stream, signatureAlgorithmCode(signatureAlgorithm),
                    SIGNATURE_ALG_LENGTH);
            ByteStreamSerializer.writeIndefiniteLength(stream, signatureBytes, MAX_SIGNATURE_LENGTH);
            encoded = stream.toByteArray();
        }
        return encoded;
    }

    /**
     * Decodes the hash and signature algorithms and the signature from the input stream 
     * @param stream the InputStream
     * @return decoded signature bytes
     * @throws IOException if the stream cannot be read
     */
    private byte[] readSignature(InputStream stream) throws IOException {
        // The hash code must be read first, because signatureAlgorithmFor pairs the signature code
        // with this hash.
        hashAlgorithm = hashAlgorithmFromCode((int) ByteStreamSerializer.readLongValue(stream, HASH_ALG_LENGTH));
        signatureAlgorithm = signatureAlgorithmFor(
                (int) ByteStreamSerializer.readLongValue(stream, SIGNATURE_ALG_LENGTH), hashAlgorithm);
        return ByteStreamSerializer.readIndefiniteLength(stream, MAX_SIGNATURE_LENGTH);
    }

    /**
     * Verifies an SCT against a Certificate or Pre-Certificate without
     * an issuer.
     * @param certificate the certificate (can be a Pre-Certificate)
     * @param secKey the Public key of the log to be verified against the SCT
     * @return true if the signature verifies and the logID matches the log key
     * @throws IOException if the signed data cannot be built
     * @throws CertificateException 
     * @throws InvalidAlgorithmParameterException 
     * @throws SignatureException 
     * @throws NoSuchProviderException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     * @throws X509ExtensionException 
     */
    public boolean verify(X509Certificate certificate, PublicKey secKey) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, InvalidAlgorithmParameterException,
            CertificateException, X509ExtensionException, IOException {
        // No issuer is given, so a pre-certificate is checked with no issuer key hash and no
        // issuer rewriting.
        return verify(certificate, secKey, (PublicKey) null);
    }

    /**
     * Verifies an SCT against a Certificate or Pre-Certificate
     * @param certificate the certificate (can be a Pre-Certificate)
     * @param secKey the Public key of the log to be verified against the SCT
     * @param signerPublicKey the public key of the signer (issuer) of the certificate
     * @return true if the signature verifies and the logID matches the log key
     * @throws IOException if the signed data cannot be built
     * @throws CertificateException 
     * @throws InvalidAlgorithmParameterException 
     * @throws SignatureException 
     * @throws NoSuchProviderException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     * @throws X509ExtensionException 
     */
    public boolean verify(X509Certificate certificate, PublicKey secKey, PublicKey signerPublicKey)
            throws NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            InvalidAlgorithmParameterException, InvalidKeyException, IOException, CertificateException,
            X509ExtensionException {
        return doVerify(certificate, secKey, signerPublicKey);
    }

    /**
     * Verifies the SCT using the certificate of the issuing CA
     * @param certificate the Pre-Certificated/Certificate to sign
     * @param secKey the log Key to check against
     * @param CA the Certificate fo the CA
     * @return the logID <-> pubkeyDigest matches and the signature is valid
     * @throws NoSuchAlgorithmException 
     * @throws NoSuchProviderException 
     * @throws SignatureException 
     * @throws InvalidAlgorithmParameterException 
     * @throws InvalidKeyException 
     * @throws IOException 
     * @throws CertificateException 
     * @throws X509ExtensionException 
     */
    @SuppressWarnings("unused")
    boolean verifyWithIssuer(X509Certificate certificate, PublicKey secKey, X509Certificate CA)
            throws NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            InvalidAlgorithmParameterException, InvalidKeyException, IOException, CertificateException,
            X509ExtensionException {
        // Passing the CA certificate, rather than its key, also allows the issuer rewrite in
        // buildTbsCertificate.
        return doVerify(certificate, secKey, CA);
    }

    /**
     * Verifies an SCT against a Certificate or Pre-Certificate;
     * for a Pre-Cert the issuer of the certificate is used in the signed data
     * @param certificate the certificate (can be a Pre-Certificate)
     * @param secKey the Public key of the log to be verified against the SCT
     * @param CAo the issuer certificate or public key (or null)
     * @return true if the signature verifies, false if the logID does not match the log key
     * @throws IOException if the signed data cannot be built
     * @throws CertificateException 
     * @throws InvalidAlgorithmParameterException 
     * @throws SignatureException if the signature does not verify
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     * @throws X509ExtensionException 
     */
    private boolean doVerify(X509Certificate certificate, PublicKey secKey, Object CAo) throws NoSuchAlgorithmException,
            InvalidKeyException, X509ExtensionInitException, CertificateException, X509ExtensionException,
            SignatureException, IOException, InvalidAlgorithmParameterException {
        if (secKey != null && certificate != null) {
            log.trace("SCT LogID Digest:  " + Util.toString(logID), TraceLevel.FINEST);
            // The digest covers the whole encoded log key, and logID must equal it byte for byte.
            byte[] digest = hashPublicKey(secKey); 
            log.trace("Public Key Digest: " + Util.toString(digest), TraceLevel.FINEST);
            // There are three outcomes. The result is true when the signature holds, and false
            // when the SHA-256 of the encoded log key differs from logID. A SignatureException is
            // thrown when the key matches but the signature fails.
            if (Arrays.equals(digest, logID)) {
                // The instance comes from the algorithm decoded with the SCT, not from the log
                // key.
                Signature signature = signatureAlgorithm.getSignatureInstance();
                try {
                    signatureAlgorithm.initSignatureVerify(signature, secKey);
                }
                catch (InvalidAlgorithmParameterException e) {
                    // Rethrown with the algorithm name, keeping the original exception as the
                    // cause.
                    throw new InvalidAlgorithmParameterException(
                            "The algorithm parameters that are set in the signature Algorithm Identifier ('"
                                    + signatureAlgorithm.getAlgorithm().getName() + "') are not supported",
                            e);
                }
                byte[] data;
                // The entry type is picked from the certificate. Either the SCT list or the poison
                // extension marks it as a pre-certificate entry, signed over the rebuilt TBS;
                // otherwise the whole encoded certificate is signed.
                if (certificate.getExtension(SignedCertificateTimestampList.oid) != null
                        || certificate.getExtension(CertificateTransparencyPoison.oid) != null) {
                    data = buildSignedData(certificate, CAo, LOG_ENTRY_TYPE_PRE_CERT);
                    log.trace("Data signed over Pre-Cert: " + Util.toString(data), TraceLevel.FINEST);
                    signature.update(data);
                }
                else {
                    data = buildSignedData(certificate, CAo, LOG_ENTRY_TYPE_X509);
                    log.trace("Data Signed over Certificate: " + Util.toString(data), TraceLevel.FINEST);
                    signature.update(data);
                }
                if (signature.verify(signatureBytes)) {
                    log.trace("SCT Validated Successfully!", TraceLevel.FINEST);
                    return true;
                }
                log.trace("SCT Validation Failed!", TraceLevel.FINEST);
                throw new SignatureException("The Signed Certificate Timestamp does not validate");
            }
            else {
                return false;
            }
        }
        // Reached only when the certificate or the log key is null.
        log.trace("The Certificate and key must not be null otherwise the SCT cannot be validated", TraceLevel.FINEST);
        throw new IllegalArgumentException(
                "The Certificate and key must not be null otherwise the SCT cannot be validated");
    }

    /**
     * Builds the byte array that will be used for the signature verification
     * @param certificate the Certificate being verified 
     * @param CAo either the issuer cert or Issuer public key
     * @param entryType LOG_ENTRY_TYPE_PRE_CERT for a Pre-Cert, LOG_ENTRY_TYPE_X509 for a cert
     * @return the byte array to validate against/verify the signature
     * @throws IOException if the data cannot be written
     * @throws NoSuchAlgorithmException 
     * @throws CertificateException 
     * @throws X509ExtensionException 
     */
    private byte[] buildSignedData(X509Certificate certificate, Object CAo, int entryType)
            throws IOException, NoSuchAlgorithmException, CertificateException, X509ExtensionException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Field order and widths follow the digitally-signed struct: 1-byte version, 1-byte
        // signature type (always 0), 8-byte timestamp and 2-byte entry type. That puts 12 bytes
        // before the certificate part.
        ByteStreamSerializer.writeLongValue(output, version, VERSION_LENGTH);
        ByteStreamSerializer.writeLongValue(output, SIGNATURE_TYPE, SIGNATURE_TYPE_LENGTH);
        ByteStreamSerializer.writeLongValue(output, timestamp, TIMESTAMP_LENGTH);
        // The entry type is written from the argument, so any other value reaches the default
        // branch and writes no certificate part.
        ByteStreamSerializer.writeLongValue(output, entryType, LOG_ENTRY_TYPE_LENGTH);
        byte[] tbsCert;
        switch (entryType) {
            case LOG_ENTRY_TYPE_X509:
                // An X.509 entry signs the complete encoded certificate, up to 16777215 bytes,
                // which fits a 3-byte length.
                ByteStreamSerializer.writeIndefiniteLength(output, certificate.getEncoded(), MAX_CERTIFICATE_LENGTH);
                break;
            case LOG_ENTRY_TYPE_PRE_CERT:
                tbsCert = buildTbsCertificate(certificate, CAo); 
                // For a pre-certificate, the issuer key hash goes before the TBS bytes.
                // hashIssuerKey gives null when CAo is neither a certificate nor a public key, as
                // with the two-argument verify.
                ByteStreamSerializer.writeDefiniteLength(output, this.hashIssuerKey(CAo));
                ByteStreamSerializer.writeIndefiniteLength(output, tbsCert, MAX_CERTIFICATE_LENGTH);
                break;
            default:
                break;
        }
        // The extensions close the signed data in both entry types, matching the struct.
        ByteStreamSerializer.writeIndefiniteLength(output, extension, MAX_EXTENSION_LENGTH);
        return output.toByteArray();
    }

    /**
     * Hashes the encoded form of the supplied key using the SHA256 algorithm
     * @param publicKey The key to hash
     * @return A byte array representing the hash results
     * 
     * @throws NoSuchAlgorithmException Thrown if the SHA256 cryptographic algorithm is
     *                                  unavailable
     */
    private static byte[] hashPublicKey(PublicKey publicKey) throws NoSuchAlgorithmException {
        // Get an instance of the SHA256 algorithm
        MessageDigest hashAlgorithm = MessageDigest.getInstance("SHA-256");
        // Get the encoded key
        byte[] publicKeyHash = publicKey.getEncoded();
        // Return the hash
        return hashAlgorithm.digest(publicKeyHash);
    }

    /**
     * Accepts an issuer certificate or a public key; anything else, null included, gives null.
     */
    private static byte[] hashIssuerKey(Object CAo) throws NoSuchAlgorithmException {
        if (CAo instanceof X509Certificate) 
            return hashPublicKey(((X509Certificate)CAo).getPublicKey());
        else if ( CAo instanceof PublicKey) {            
            return hashPublicKey((PublicKey)CAo);
        } else
            return null;
    }

    /**
     * Returns the tbsCertificate bytes
     * @param certificate the Certificate
     * @param CAo the issuer (or issuers public key)
     * @return the signed data structure to sign or the byte array to verify
     * @throws X509ExtensionException 
     */
    private byte[] buildTbsCertificate(X509Certificate certificate, Object CAo) throws X509ExtensionException , CertificateException{
	    // The signature is calculated over a copy of the Pre-Certificate
	    // without the CT extensions and with the SubjectAltName
	    // processed for redaction.
	    try {
		// Parsing a copy from the encoding keeps the extension removal from touching the caller's
		// certificate.
		X509Certificate certCopy = new X509Certificate(certificate.getEncoded());
		boolean sctListRemoved = certCopy.removeExtension(SignedCertificateTimestampList.oid);
		boolean poisonExtensionRemoved = certCopy.removeExtension(CertificateTransparencyPoison.oid);

		// Both removals succeeding means both extensions were present, which is refused.
		if (sctListRemoved && poisonExtensionRemoved) {
		    throw new CertificateException("The Certificate contains both the CT Poison extension and SCT Extension which is not allowed!");
		}
		// Read before removal so it can be applied, then removed so it is not part of the signed
		// data.
		V3Extension redactExtension = certCopy.getExtension(CertificateTransparencyRedaction.oid);
		certCopy.removeExtension(CertificateTransparencyRedaction.oid);
		if (redactExtension != null) {
		    V3Extension subjectAltName = certCopy
				.getExtension(SubjectAltName.oid);
		    SubjectAltName replacementSubjectAltName = (SubjectAltName) subjectAltName;
		    if (subjectAltName != null) {
			replacementSubjectAltName = ((CertificateTransparencyRedaction) redactExtension)
				.processRedaction(replacementSubjectAltName); // Returns a
			// COPY
			if (replacementSubjectAltName != null) {
			    certCopy.addExtension(replacementSubjectAltName);
			}
		    }
		}

		// The issuer is rewritten only when a CA certificate was passed and the copy carried the
		// poison extension. A bare public key never triggers it.
		if (CAo instanceof X509Certificate && poisonExtensionRemoved) {
		    X509Certificate CA = (X509Certificate) CAo;
		    V3Extension issuerKeyId = CA.getExtension(AuthorityKeyIdentifier.oid);
		    V3Extension subjectKeyId = certCopy.getExtension(AuthorityKeyIdentifier.oid);
		    @SuppressWarnings("rawtypes")
			List extendedKeyUsages = CA.getExtendedKeyUsage();
		    boolean precertSigning = false;
		    if (extendedKeyUsages != null) {
			    // A CA whose Extended Key Usage list holds this OID string is refused below.
			    if (extendedKeyUsages.contains("1.3.6.1.4.1.11129.2.4.4")) {
			    	precertSigning = true;
			    }
		        }
		    // CA certificates whose Extended Key Usage allows the
		    // issuing of Pre-Certificates are not supported.
		    if (precertSigning == true) {
			throw new CertificateException("Validation using the PreCertificate Signing Certificate is not supported");
		    }
		    // The certificate's own authority key identifier is compared with one derived from the
		    // CA public key. When they differ, the issuer name and the identifier are rewritten to
		    // point at the CA.
		    if (issuerKeyId != null && subjectKeyId != null) {
			AuthorityKeyIdentifier auth = (AuthorityKeyIdentifier) subjectKeyId;
			AuthorityKeyIdentifier auth1 = new AuthorityKeyIdentifier(
										  new SubjectKeyIdentifier(CA.getPublicKey()).get());
			if (!Arrays.equals(auth.getKeyIdentifier(), auth1.getKeyIdentifier())) { 
			    // Replace the issuer details with those of the CA
			    certCopy.setIssuerDN(CA.getSubjectDN_2());
			    // A self-signed CA lends its own authority key identifier. Otherwise the new
			    // identifier also names the CA serial number and the CA's issuer.
			    if (CA.isSelfSigned()) {
				    certCopy.addExtension(issuerKeyId);
			    } else {
				    auth1.setAuthorityCertSerialNumber(CA.getSerialNumber());
				    GeneralName name = new GeneralName(GeneralName.directoryName, CA.getIssuerDN_2() );
				    auth1.setAuthorityCertIssuer( new GeneralNames(name));
				    certCopy.addExtension(auth1);
			    }
			}
		    }
		}
		// These TBS bytes of the modified copy are what the signature is checked against.
		return certCopy.getTBSCertificate(true);
	    } catch (CertificateEncodingException e) {
		throw new CertificateEncodingException(
						       "Could not create TBS Certificate: " + e.getMessage());
	    } catch (NoSuchAlgorithmException nsa) {
		throw new CertificateEncodingException(
						       "Could not create TBS Certificate: " + nsa.getMessage());
	    } catch (CodingException ce) {
		throw new CertificateEncodingException(
						       "Could not create TBS Certificate: " + ce.getMessage());
	    }
    }

    /**
     * Prints the SCT
     * @return the Timestamp in String format
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Version: " + version + "\n");
        buffer.append("Log KeyID: " + Util.toString(logID) + "\n");
        // The timestamp is read as milliseconds since the epoch.
        buffer.append("Timestamp: " + new Date(timestamp) + "\n");
        buffer.append("Extensions: "
                + ((this.extension == null || this.extension.length == 0) ? "none\n" : Util.toString(extension)));
        buffer.append("Hash Algorithm: " + hashAlgorithm + "\n");
        buffer.append("Signature Algorithm: " + signatureAlgorithm + "\n");
        buffer.append("Signature Bytes: " + Util.toString(signatureBytes) + "\n");
        return buffer.toString();
    }

    /*-------------------------------------------------------------------------
          Helper functions for determining Signature Algorithms 
      -------------------------------------------------------------------------*/

    private AlgorithmID hashAlgorithmFromCode(int hashAlg) {
        // Codes 1 to 6 map to MD5 through SHA-512; 0 and any unknown code give SHA-256.
        switch (hashAlg) {
            case 1:
                return AlgorithmID.MessageDigestAlgs.md5;
            case 2:
                return AlgorithmID.MessageDigestAlgs.id_sha1;
            case 3:
                return AlgorithmID.MessageDigestAlgs.id_sha224;
            case 4:
                return AlgorithmID.MessageDigestAlgs.id_sha256;
            case 5:
                return AlgorithmID.MessageDigestAlgs.id_sha384;
            case 6:
                return AlgorithmID.MessageDigestAlgs.id_sha512;
            case 0:
            default:
                return AlgorithmID.MessageDigestAlgs.id_sha256;
        }
    }

    /**
     * Reverse of hashAlgorithmFromCode; unknown digests give 0.
     */
    private int hashAlgorithmCode(AlgorithmID digitalSignatureAlgorithm) {
        if (digitalSignatureAlgorithm.equals(AlgorithmID.MessageDigestAlgs.md5)) {
            return 1;
        }
        else if (digitalSignatureAlgorithm.equals(AlgorithmID.MessageDigestAlgs.id_sha1)) {
            return 2;
        }
        else if (digitalSignatureAlgorithm.equals(AlgorithmID.MessageDigestAlgs.id_sha224)) {
            return 3;
        }
        else if (digitalSignatureAlgorithm.equals(AlgorithmID.MessageDigestAlgs.id_sha256)) {
            return 4;
        }
        else if (digitalSignatureAlgorithm.equals(AlgorithmID.MessageDigestAlgs.id_sha384)) {
            return 5;
        }
        else if (digitalSignatureAlgorithm.equals(AlgorithmID.MessageDigestAlgs.id_sha512)) {
            return 6;
        }
        else
            return 0;
    }

    /**
     * Code 1 pairs RSA with the hash, 2 is DSA with SHA-1, and 3 pairs ECDSA with the hash. Code
     * 0, unknown codes and ECDSA with an unpaired hash give ecdsa_with_Sha256, so (3, MD5) yields
     * ecdsa_with_Sha256.
     */
    private AlgorithmID signatureAlgorithmFor(int signAlg, AlgorithmID hash) {
        AlgorithmID sig = AlgorithmID.SignatureAlgs.ecdsa_with_Sha256;
        switch (signAlg) {
            case 1:
                if (hash.equals(AlgorithmID.MessageDigestAlgs.md5)) {
                    return AlgorithmID.SignatureAlgs.md5WithRSAEncryption;
                }
                else if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha1)) {
                    return AlgorithmID.SignatureAlgs.sha1WithRSAEncryption;
                }
                else if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha224)) {
                    return AlgorithmID.SignatureAlgs.sha224WithRSAEncryption;
                }
                else if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha256)) {
                    return AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;
                }
                else if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha384)) {
                    return AlgorithmID.SignatureAlgs.sha384WithRSAEncryption;
                }
                else if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha512)) {
                    return AlgorithmID.SignatureAlgs.sha512WithRSAEncryption;
                }
                return AlgorithmID.SignatureAlgs.dsaWithSHA1;
            case 2:
                return AlgorithmID.SignatureAlgs.dsaWithSHA1;
            case 3:
                if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha1)) {
                    return AlgorithmID.SignatureAlgs.ecdsaWithSHA1;
                }
                else if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha224)) {
                    return AlgorithmID.SignatureAlgs.ecdsa_with_Sha224;
                }
                else if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha256)) {
                    return AlgorithmID.SignatureAlgs.ecdsa_with_Sha256;
                }
                else if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha384)) {
                    return AlgorithmID.SignatureAlgs.ecdsa_with_Sha384;
                }
                else if (hash.equals(AlgorithmID.MessageDigestAlgs.id_sha512)) {
                    return AlgorithmID.SignatureAlgs.ecdsa_with_Sha512;
                }
                break;
            case 0:
            default:
                break;
        }
        return sig;
    }

    /**
     * Algorithms are grouped by key type. Any algorithm not listed, md5WithRSAEncryption included,
     * encodes as 0.
     */
    private int signatureAlgorithmCode(AlgorithmID sigAlg) {
        if (sigAlg.equals(AlgorithmID.SignatureAlgs.sha1WithRSAEncryption)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.sha224WithRSAEncryption)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.sha256WithRSAEncryption)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.sha384WithRSAEncryption)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.sha512WithRSAEncryption))
            return 1;
        else if (sigAlg.equals(AlgorithmID.SignatureAlgs.dsaWithSHA1))
            return 2;
        else if (sigAlg.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Specified)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Recommended)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.ecdsaWithSHA1)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Sha224)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Sha256)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Sha384)
                || sigAlg.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Sha512))
            return 3;
        else
            return 0;
    }

}
