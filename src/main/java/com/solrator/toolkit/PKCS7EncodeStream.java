package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.InvalidUserException;
import com.solrator.toolkit.exceptions.PKCS7Exception;
import com.solrator.toolkit.exceptions.PropertyChangeException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.pkcs7.ContentStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.x509.X509Certificate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * This class provides support for the creation of a certificate signature (SignedData), encryption (EnvelopedData),
 * veil operation (SignedAndEnvelopedData) or a PKCS#7 Import Certificate Message (SignedData with no content)
 * specified in the PKCS#7 format, using encode methods similar to those provided
 * with java.io.OutputStream.
 */
public class PKCS7EncodeStream extends FilterOutputStream {
    
    /** The Constant DEBUG. */
    static final boolean DEBUG = false;
  
    /** The Constant SIGN_AND_ENCRYPT. */
    public static final int SIGN_AND_ENCRYPT   = 1;
    
    /** The Constant ENCRYPT_ONLY. */
    public static final int ENCRYPT_ONLY       = 2;
    
    /** The Constant SIGN_ONLY. */
    public static final int SIGN_ONLY          = 3;
    
    /** The Constant EXPORT_CERTIFICATES. */
    public static final int EXPORT_CERTIFICATES= 4;
    
    /** The Constant CLEAR_SIGN. */
    public static final int CLEAR_SIGN         = 5;

    /** The encryption algorithm. */
    private AlgorithmID encryptionAlgorithm = AlgorithmID.cast5_CBC;

    /** The key length. */
    private int keyLength;

    /** The key and cert source. */
    private KeyAndCertificateSource keyAndCertSource;

    /**
     * the Stream for the clear signing operation.
     */
    private OutputStream clearSignStream = null;

    /** The operation. */
    private int operation              = SIGN_AND_ENCRYPT;

    /** The signature stream. */
    private OutputStream signatureStream = null;

    /** The block size. */
    private int blockSize              = 0;

    /**
     * indicates that encode operation has started.
     */
    private boolean encodeStarted      = false;

    /** The digest algorithm. */
    private AlgorithmID digestAlgorithm = AlgorithmID.sha1;

    /** The recipients. */
    private CertificateSet recipients   = null;

    /** The included certificates. */
    private CertificateSet includedCertificates = null;

    /**
     * the stream from which to read the data to be encoded.
     */
    private ConsumerInputStream inputBuffer = new ConsumerInputStream(2048);

    /**
     * the worker Thread doing the actual encode operation.
     */
    private Thread worker              = null;

    /**
     * RSA/OAEP parameters for encrypting session key.
     */
    private RSAOAEPParameterSpec oaepParams = null;

    /** The signed data stream. */
    private SignedDataStream signedDataStream;

    /** The finished flag. */
    private boolean finished;

    /** The time stamp client. */
    private TimeStampClient timeStampClient;

    /** The authenticated attributes. */
    private Attribute[] authenticatedAttributes;

    /**
     * Constructs a PKCSStream to perform a specified operation, using User-encapsulating keys and certificates.
     * The operation can be any of those specified by the following contants:
     * SIGN_AND_ENCRYPT, ENCRYPT_ONLY, SIGN_ONLY, EXPORT_CERTIFICATES or CLEAR_SIGN.
     *
     * @param user The <code>User</code> to be used when obtaining keys and certificates for this operation.
     * @param dataStream The OutputStream receiving the encoded data.
     * @param operation Specifies the operation to perform on the updated input data.
     * @throws InvalidUserException If the user is not logged in or has no certificate chain
     * @throws NullPointerException the null pointer exception
     * @throws IllegalArgumentException the illegal argument exception
     */
    public PKCS7EncodeStream(User user, OutputStream dataStream, int operation)
        throws InvalidUserException, IllegalArgumentException, NullPointerException {

            super(dataStream);

            if (user == null) {
                throw new NullPointerException("user must not be null");
            }
            try {
                if (!user.isLoggedIn()) {
                    throw new InvalidUserException("User is not logged in");
                }
            } catch (UserNotLoggedInException ulie) {
                // The not-logged-in exception passes through unchanged rather than being wrapped.
                throw ulie;
            }

            KeyAndCertificateSource keyAndCertSource;
            try {
                // Both a logged-out user and a missing certificate chain end up as
                // InvalidUserException.
                keyAndCertSource = new KeyAndCertificateSource(user);
            } catch (UserNotLoggedInException e) {
                throw new InvalidUserException("User is not logged in");
            } catch (UserFatalException e) {
                throw new InvalidUserException("No certificate chain available",e);
            }
            initForOperation(keyAndCertSource, dataStream, operation);
    }

    /**
     * Constructs a PKCSStream to perform a specified operation, using the keys and certificates
     * of the given source.
     *
     * @param keyAndCertSource The KeyAndCertificateSource to be used when obtaining keys and certificates for this operation.
     * @param dataStream The OutputStream receiving the encoded data.
     * @param operation Specifies the operation to perform on the updated input data.
     * @throws IllegalArgumentException the illegal argument exception
     * @throws NullPointerException the null pointer exception
     */
    public PKCS7EncodeStream(KeyAndCertificateSource keyAndCertSource, OutputStream dataStream, int operation)
        throws IllegalArgumentException, NullPointerException {

            super(dataStream);

            initForOperation(keyAndCertSource, dataStream, operation);
    }

    /**
     * Initializes this stream for the specified operation.
     *
     * @param keyAndCertSource The KeyAndCertificateSource to be used when obtaining keys and certificates for this operation.
     * @param operation Specifies the operation to perform on the updated input data.
     * @throws NullPointerException If keyAndCertSource or dataStream is null
     * @throws IllegalArgumentException If the operation requires an encryption certificate but user does not contain one
     *                                  If the operation requires a signing key but user does not contain one
     */
    private void initForOperation(KeyAndCertificateSource keyAndCertSource, OutputStream dataStream, int operation)
        throws IllegalArgumentException, NullPointerException {

            if (keyAndCertSource == null) {
                throw new NullPointerException("keyAndCertSource must not be null");
            }

            if (dataStream == null) {
                throw new NullPointerException("data stream must not be null");
            }

            // Only 1 through 5, the values of the public operation constants, are accepted.
            if (operation < SIGN_AND_ENCRYPT || operation > CLEAR_SIGN) {
                throw new IllegalArgumentException("Illegal PKCS7 operation specified");
            }
            try {
                this.keyAndCertSource = keyAndCertSource;
                // Key checks run before any other field is set. EXPORT_CERTIFICATES needs neither
                // a signing key nor an encryption certificate here; CLEAR_SIGN needs a signing key.
                if (this.keyAndCertSource.getSigningKey() == null &&
                        (operation == SIGN_ONLY || operation == SIGN_AND_ENCRYPT || operation == CLEAR_SIGN)) {
                    throw new IllegalArgumentException("A signing operation is being performed, but no signing key is available.");
                }
                if (this.keyAndCertSource.getVerificationCertificate() == null &&
                        (operation == SIGN_ONLY || operation == SIGN_AND_ENCRYPT)) {
                    throw new IllegalArgumentException("A signing operation is being performed, but no verification certificate is available.");
                }
                if (this.keyAndCertSource.getEncryptionCertificate() == null &&
                        (operation == ENCRYPT_ONLY || operation == SIGN_AND_ENCRYPT)) {
                    throw new IllegalArgumentException("An encryption operation is being performed, but no encryption certificate is available.");
                }

                this.operation = operation;
                signatureStream = null;
                // A null algorithm marks that step as absent. setDigestAlgorithm then returns
                // without change. With no encryption algorithm, recipients stays null, and
                // setRecipients and setTrustedRecipients do nothing.
                if( this.operation == EXPORT_CERTIFICATES ) {
                    digestAlgorithm = null;
                    encryptionAlgorithm = null;
                }
                else if( this.operation == ENCRYPT_ONLY ) {
                    digestAlgorithm = null;
                }
                else if( this.operation == SIGN_ONLY || this.operation == CLEAR_SIGN ) {
                    encryptionAlgorithm = null;
                }

                if (encryptionAlgorithm != null) {
                    recipients = new CertificateSet();
                    // The sender's own encryption certificate is always a recipient, so messages
                    // can be decrypted with the sender's key too.
                    recipients.addElement(this.keyAndCertSource.getEncryptionCertificate());
                }

                // ENCRYPT_ONLY carries no certificates, so includedCertificates stays null and
                // setIncludedCertificates returns null.
                if (this.operation == ENCRYPT_ONLY) {
                    return;
                }

                // Included certificates start in this order: verification certificate, encryption
                // certificate if present, then the chain. setIncludedCertificates replaces all of
                // them.
                includedCertificates = new CertificateSet();
                includedCertificates.addElement(this.keyAndCertSource.getVerificationCertificate());
                if( this.keyAndCertSource.getEncryptionCertificate() != null ) {
                    includedCertificates.addElement(this.keyAndCertSource.getEncryptionCertificate());
                }
                X509Certificate chain[] = this.keyAndCertSource.getCertificateChain();
                for( int i=0; i<chain.length; i++ )
                    includedCertificates.addElement(chain[i]);

            } catch (ClassNotFoundException e) {
                // Failure to create a CertificateSet is reported as NullPointerException so the
                // constructors keep their declared exceptions.
                throw new NullPointerException("class iaik.x509.X509Certificate not found");
            }
    }

    /**
     * Constructs a PKCSStream to perform the Clear Sign operation, using User-encapsulating keys and certificates.
     *
     * @param user The <code>User</code> to be used when obtaining keys and certificates for this operation.
     * @param dataStream The OutputStream in which to place the clear data while preparing
     *                   the signature stream
     * @param signatureStream The OutputStream where the data will be clear signed
     * @throws InvalidUserException If the user is not logged in.
     * @throws NullPointerException If user or signatureStream is null
     * @throws IllegalArgumentException If the operation requires a signing key but user does not contain one
     *                                  If the operation requires a verification certificate but user does not contain one
     */
    public PKCS7EncodeStream(User user, OutputStream dataStream, OutputStream signatureStream)
        throws InvalidUserException, NullPointerException, IllegalArgumentException {

            // The signature stream becomes out, so the encoded signature goes there while clear
            // data goes to dataStream. dataStream is not checked and may be null.
            super(signatureStream);

            if (user == null) {
                throw new NullPointerException("user must not be null");
            }
            try {
                if (!user.isLoggedIn()) {
                    throw new InvalidUserException();
                }
            } catch (UserNotLoggedInException ulie) {
                throw ulie;
            }

            KeyAndCertificateSource keyAndCertSource;
            try {
                keyAndCertSource = new KeyAndCertificateSource(user);
            } catch (UserNotLoggedInException e) {
                throw new InvalidUserException("User is not logged in");
            } catch (UserFatalException e) {
                throw new InvalidUserException("No certificate chain available",e);
            }
            initForSignature(keyAndCertSource, dataStream, signatureStream);
    }

    /**
     * Constructs a PKCSStream to perform the Clear Sign operation, using the keys and certificates
     * of the given source.
     *
     * @param keyAndCertSource The KeyAndCertificateSource to be used when obtaining keys and certificates for this operation.
     * @param dataStream The OutputStream in which to place the clear data while preparing
     *                   the signature stream
     * @param signatureStream The OutputStream where the data will be clear signed
     * @throws NullPointerException If keyAndCertSource or signatureStream is null
     * @throws IllegalArgumentException If the operation requires a signing key but the source does not contain one
     *                                  If the operation requires a verification certificate but the source does not contain one
     */
    public PKCS7EncodeStream(
            KeyAndCertificateSource keyAndCertSource,
            OutputStream dataStream,
            OutputStream signatureStream)
        throws NullPointerException, IllegalArgumentException {

            super(signatureStream);

            initForSignature(keyAndCertSource, dataStream, signatureStream);
    }

    /**
     * Initializes this stream for the Clear Sign operation.
     *
     * @param keyAndCertSource The KeyAndCertificateSource to be used when obtaining keys and certificates for this operation.
     * @param dataStream The OutputStream in which to place the clear data while preparing
     *                   the signature stream
     * @param signatureStream The OutputStream where the data will be clear signed
     * @throws NullPointerException If keyAndCertSource or signatureStream is null
     * @throws IllegalArgumentException If the operation requires a signing key but the source does not contain one
     *                                  If the operation requires a verification certificate but the source does not contain one
     */
    private void initForSignature(KeyAndCertificateSource keyAndCertSource, OutputStream dataStream, OutputStream signatureStream)
        throws NullPointerException, IllegalArgumentException {

            if (keyAndCertSource == null) {
                throw new NullPointerException("keyAndCertSource must not be null");
            }

            if (signatureStream == null) {
                throw new NullPointerException("signature stream must not be null");
            }

            try {
                this.keyAndCertSource = keyAndCertSource;
                if (this.keyAndCertSource.getSigningKey() == null) {
                    throw new IllegalArgumentException("A signing operation is being performed, but no signing key is available.");
                }
                if (this.keyAndCertSource.getVerificationCertificate() == null) {
                    throw new IllegalArgumentException("A signing operation is being performed, but no verification certificate is available.");
                }

                operation = CLEAR_SIGN;
                clearSignStream = dataStream;
                this.signatureStream = signatureStream;

                try {
                    // The field starts as sha1, so this call returns at the equality check. The
                    // checked exceptions are turned into NullPointerException so the constructor
                    // keeps its declared exceptions.
                    setDigestAlgorithm(AlgorithmID.sha1);
                } catch( PropertyChangeException pce ) {
                    throw new NullPointerException("PropertyChangeException thrown");
                } catch( NoSuchAlgorithmException nsae ) {
                    throw new NullPointerException("NoSuchAlgorithmException thrown");
                }

                // Always include the verification certificate, the encryption certificate if present, and the chain
                includedCertificates = new CertificateSet();
                includedCertificates.addElement(this.keyAndCertSource.getVerificationCertificate());
                if( this.keyAndCertSource.getEncryptionCertificate() != null ) {
                    includedCertificates.addElement(this.keyAndCertSource.getEncryptionCertificate());
                }
                X509Certificate chain[] = this.keyAndCertSource.getCertificateChain();
                for( int i=0; i<chain.length; i++ )
                    includedCertificates.addElement(chain[i]);

            } catch (ClassNotFoundException e) {
                throw new NullPointerException("class iaik.x509.X509Certificate not found");
            }
    }

    /**
     * Returns the operation being performed by this PKCS#7 processor.
     *
     * @return The operation being performed.
     */
    public int getOperation() { return operation; }

    /**
     * Sets the data block size for this stream.
     *
     * @param size New block size.
     * @throws PropertyChangeException If encoding has started, a block size of at least 1
     *                                 was set before, and the new size is less than 1.
     */
    public void setBlockSize(int size)
        throws PropertyChangeException {

            // After encoding starts, only a change from a positive size to one below 1 is refused.
            // Other values are stored but do not affect the running encoding.
            if( encodeStarted && blockSize >= 1 && size < 1 )
                throw new PropertyChangeException();
            blockSize = size;
    }

    /**
     * Set the RSA/OAEP parameters used for encrypting the session key.
     * This parameters have no influence for other operations than
     * SIGN_AND_ENCRYPT or ENCRYPT_ONLY.
     *
     * @param params The desired parameter set.
     * @throws InvalidParameterSpecException If the specification parameter set is not
     *                                       of type RSAOAEPParameterSpec.
     */
    public void setOAEPParams(AlgorithmParameterSpec params)
        throws InvalidParameterSpecException {

            if (!(params instanceof RSAOAEPParameterSpec)) {
                throw new InvalidParameterSpecException("Parameters must be RSA/OAEP parameters.");
            }
            oaepParams = (RSAOAEPParameterSpec)params;
    }

    /**
     * Changes the digest algorithm, which is used for message authentication code calculation or signing.
     *
     * @param algorithm The algorithm to be used for computing message digests.
     * @throws PropertyChangeException If algorithm is set while encoding is already in progress.
     * @throws NullPointerException If algorithm is null
     * @throws NoSuchAlgorithmException If algorithm does not exist.
     */
    public void setDigestAlgorithm(AlgorithmID algorithm)
        throws PropertyChangeException, NullPointerException, NoSuchAlgorithmException {

            try {
                // Operations without a signature keep a null digest and silently ignore any
                // algorithm passed in.
                if( digestAlgorithm == null )
                    return; // no digest for this operation

                if( algorithm == null )
                    throw new NullPointerException();

                // This check comes before the encodeStarted check, so re-setting the current
                // algorithm after encoding starts does not throw.
                if( algorithm.equals(digestAlgorithm) )
                    return;	

                if( encodeStarted )
                    throw new PropertyChangeException();

                // Does this certificate/algorithm match?
                // RSA -> SHA, SHA-1, MD5, SHA-256, SHA-384, SHA-512
                // DSA -> SHA-1
                // EC  -> SHA, SHA-1, SHA-256, SHA-384, SHA-512
                if( keyAndCertSource != null ) {
                    try {
                        String alg = keyAndCertSource.getSigningKey().getAlgorithm();

                        if( alg.equals("DSA") ) {
                            if( !algorithm.equals(AlgorithmID.sha1) ) {
                                throw new NoSuchAlgorithmException("DSA signing keys can only be used with SHA-1.");
                            }
                        }
                        else if( "EC".equalsIgnoreCase(alg) || "ECDSA".equalsIgnoreCase(alg) ) {
                            if( !(algorithm.equals(AlgorithmID.sha) ||
                                    algorithm.equals(AlgorithmID.sha1) ||
                                    algorithm.equals(AlgorithmID.sha256) ||
                                    algorithm.equals(AlgorithmID.sha384) ||
                                    algorithm.equals(AlgorithmID.sha512)) ) {
                                throw new NoSuchAlgorithmException("Unsupported digest algorithm.");
                            }
                        }
                        else if( alg.equals("RSA") ) {
                            if( !(algorithm.equals(AlgorithmID.sha) ||
                                    algorithm.equals(AlgorithmID.sha1) ||
                                    algorithm.equals(AlgorithmID.md5) ||
                                    algorithm.equals(AlgorithmID.sha256) ||
                                    algorithm.equals(AlgorithmID.sha384) ||
                                    algorithm.equals(AlgorithmID.sha512)) ) {
                                throw new NoSuchAlgorithmException("RSA signing keys cannot be used with the specified digest algorithm.");
                            }
                        }
                    } catch (NullPointerException npe) {
                        // No signing key available; ignore and let the failure surface elsewhere.
                    }
                }
                // Availability is tested before assignment, so on failure the previous algorithm
                // stays in place.
                algorithm.getMessageDigestInstance(); //throws if not supported
                digestAlgorithm = algorithm;

            } catch (NullPointerException e) {
                throw e;
            }
    }

    /**
     * Determines which message digest algorithm is used for signing the output.
     *
     * @return The actual message digest algorithm.
     */
    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Changes the cipher algorithm used for input data encryption.
     *
     * @param algorithm The encryption algorithm.
     * @throws PropertyChangeException If algorithm is set while encoding is already in progress.
     * @throws NoSuchAlgorithmException If algorithm does not exist.
     */
    public void setEncryptionAlgorithm(AlgorithmID algorithm)
        throws PropertyChangeException, NoSuchAlgorithmException {
        // -1 is kept as the key length unless the algorithm fixes one below.
        setEncryptionAlgorithm(algorithm, -1);
    }

    /**
     * Changes the cipher algorithm used for input data encryption.
     *
     * @param algorithm The encryption algorithm.
     * @param keyLength Number of bits in the effective key.
     * @throws PropertyChangeException If algorithm is set while encoding is already in progress.
     * @throws NoSuchAlgorithmException If algorithm does not exist.
     */
    public void setEncryptionAlgorithm(AlgorithmID algorithm, int keyLength)
        throws PropertyChangeException, NoSuchAlgorithmException {

            try {
                // A null algorithm and non-encrypting operations are ignored without error, even
                // after encoding has started.
                if (algorithm == null) { return; }
                //If this operation has nothing to do with encryption simply return.
                if (operation != ENCRYPT_ONLY &&
                        operation != SIGN_AND_ENCRYPT) { return; }
                if (encodeStarted) {
                    throw new PropertyChangeException(
                            "The encryption algorithm cannot be set " +
                    "once the encode operation has begun");
                }
                // check availability of cipher and key generator
                try {
                    algorithm.getCipherInstance();
                } catch (GeneralSecurityException e) {
                    throw new NoSuchAlgorithmException("A Cipher implementation for the '" +
                            algorithm.getImplementationName() +
                    "' algorithm is not provided by any of the installed JCA Security Providers");
                }

                try {
                    algorithm.getKeyGeneratorInstance();
                } catch (GeneralSecurityException e) {
                    throw new NoSuchAlgorithmException("A KeyGenerator implementation for the '" +
                            algorithm.getImplementationName() +
                    "' algorithm is not provided by any of the installed JCA Security Providers");
                }
                // For AES the key length comes from the algorithm and overrides the keyLength
                // passed in.
                if (algorithm.equals(AlgorithmID.aes_128_CBC)
                        || algorithm.equals(AlgorithmID.aes_128_ECB)
                        || algorithm.equals(AlgorithmID.aes_128_GCM)) {
                    keyLength = 128;
                } else if (algorithm.equals(AlgorithmID.aes_192_CBC)
                        || algorithm.equals(AlgorithmID.aes_192_ECB)
                        || algorithm.equals(AlgorithmID.aes_192_GCM)) {
                    keyLength = 192;
                } else if (algorithm.equals(AlgorithmID.aes_256_CBC)
                        || algorithm.equals(AlgorithmID.aes_256_ECB)
                        || algorithm.equals(AlgorithmID.aes_256_GCM)) {
                    keyLength = 256;
                }
                // For CAST5 the length is read from the algorithm's parameters. If that throws,
                // the passed keyLength is kept.
                if (algorithm.equals(AlgorithmID.cast5_CBC)) {
                    try {
                        keyLength = new CAST128ParameterSpec(algorithm.getParameter()).getKeyLength();
                    }
                    catch (Exception e) {}
                }
                // A clone is stored rather than the caller's instance.
                encryptionAlgorithm = (AlgorithmID) algorithm.clone();
                this.keyLength = keyLength;
            } catch(GeneralSecurityException e) {
                throw e;
            }
    }

    /**
     * Determines which message encryption algorithm is used for securing the output.
     *
     * @return the encryption algorithm
     */
    public AlgorithmID getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Sets the Attributes which will be signed in addition to the required by PKCS#7 attributes:
     * the content type and the signing time.
     *
     * @param attrs The received Attributes to be included in the signature.
     */
    public void setAuthenticatedAttributes(Attribute[] attrs) {
        try {
            // Null leaves earlier attributes in place; this method cannot clear them.
            if (attrs != null) {
                authenticatedAttributes = attrs;
            }
        } catch(NullPointerException e) {
            throw e;
        }
    }

    /**
     * Returns the Attributes to be signed in addition to the required by PKCS#7 attributes
     * ONLY if the Attributes were set using the setAuthenticatedAttributes() method.
     *
     * @return Returns the Attributes to be signed in addition to the default PKCS7 attributes
     */
    public Attribute[] getAuthenticatedAttributes() {
        return authenticatedAttributes;
    }

    /**
     * builds a union of authenticated attributes signed by default
     * and authenticated attributes signed on request.
     * @return attribute array containing all authenticated attributes to be signed
     */
    private Attribute[] buildAuthenticatedAttributes() {
        ArrayList<Attribute> authAttrs = new ArrayList<Attribute>();
        // Content type and signing time always come first. Caller attributes follow unchanged and
        // are not checked for repeats of these two. This runs during startEncoding, so the
        // signing-time value is created at the first write or at close.
        authAttrs.add(new Attribute(ObjectID.contentType, new ASN1Object[]{ObjectID.pkcs7_data}));
        authAttrs.add(new Attribute(ObjectID.signingTime, new ASN1Object[]{new ChoiceOfTime().toASN1Object()}));

        if (authenticatedAttributes != null) {
            try {
                for (int i = 0; i < authenticatedAttributes.length; i++) {
                    authAttrs.add(authenticatedAttributes[i]);
                }
            } catch (NullPointerException npe) {
                throw npe;
            }
        }

        return authAttrs.toArray(new Attribute[0]);
    }

    /**
     * Defines the recipients that will be able to decrypt the data.
     * Only verified recipients are added; unverified, untrusted or expired
     * certificates are returned.
     *
     * @param cset The set of recipient Certificates.
     * @return The set of recipient Certificates that were rejected because of
     * verification failure
     * @throws PropertyChangeException if this PKCS#7 processing is already in encode/decode state
     */
    public CertificateSet setRecipients(CertificateSet cset)
        throws PropertyChangeException {
            try {
                // recipients is null when the operation does not encrypt. In that case cset is
                // ignored and null is returned.
                if (recipients == null) {
                    return null;
                }
                if (encodeStarted) {
                    throw new PropertyChangeException();
                }
                // Resets the set to the sender's encryption certificate alone. A null cset leaves
                // just that certificate.
                recipients.removeAll();
                recipients.addElement(keyAndCertSource.getEncryptionCertificate());
                if (cset == null) {
                    return null;
                }
                CertificateSet rejected = null;
                try {
                    rejected = new CertificateSet();
                } catch(ClassNotFoundException e) {
                    throw new NullPointerException ("iaik.x509.X509Certificate not found");
                }
                Enumeration<X509Certificate> ces = cset.elements();
                while (ces.hasMoreElements()) {
                    X509Certificate cert = ces.nextElement();
                    boolean verified = true;
                    try {
                        // A certificate is added only if validation returns normally. A
                        // CertificationException or NullPointerException during validation puts it
                        // into the rejected set instead.
                        keyAndCertSource.getCertVerifier().validate(cert);
                        try {
                            recipients.addElement(cert);
                        } catch (ClassCastException e) {
                            throw new NullPointerException("ClassCastException on cert");
                        }
                    } catch(CertificationException e) {
                        verified = false;
                    } catch (NullPointerException ne) {
                        verified = false;
                    }
                    if (!verified) {
                        rejected.addElement(cert);
                    }
                }
                // cset is rewritten only when something was rejected. It then holds every accepted
                // recipient, including the sender's own certificate. When all pass, the caller's
                // set is untouched and null is returned.
                if (rejected.size() == 0) {
                    rejected = null;
                } else {
                    cset.removeAll();
                    Enumeration<X509Certificate> newes = recipients.elements();
                    while (newes.hasMoreElements()) {
                        cset.addElement(newes.nextElement());
                    }
                }
                return rejected;
            } catch (NullPointerException e) {
                throw e;
            }
    }

    /**
     * Defines the recipients that will be able to decrypt the data.
     * No further verification is performed; the certificates are expected
     * to have been verified outside this method.
     *
     * @param cset The set of pre verified recipient Certificates.
     * @throws PropertyChangeException if this PKCS#7 processing is already in encode/decode state
     */
    public void setTrustedRecipients(CertificateSet cset)
        throws PropertyChangeException {
            try {
                if (recipients == null) {
                    return;
                }
                if (encodeStarted) {
                    throw new PropertyChangeException();
                }
                try {
                    // Replaces the set without any validation, then appends the sender's
                    // encryption certificate after the caller's certificates.
                    recipients = (cset == null) ? new CertificateSet() : new CertificateSet(cset);
                } catch(ClassNotFoundException e) {
                    throw new NullPointerException("iaik.x509.X509Certificate not found");
                }
                recipients.addElement(keyAndCertSource.getEncryptionCertificate());
            } catch (NullPointerException e) {
                throw e;
            }
    }

    /**
     * Get recipients that will be able to decrypt the data.
     *
     * @return The set of recipient Certificates.
     */
    public CertificateSet getRecipients() {
        try {
            if (recipients == null) {
                return null;
            } else {
                return new CertificateSet(recipients);
            }
        } catch (NullPointerException e) {
            throw e;
        }
    }

    /**
     * Defines additional certificates that will be send to the receiver.
     * Only verified certificates are added; the rejected ones are returned.
     *
     * @param cset The set of Certificates to be included.
     * @return The set of Certificates that were rejected because of verification failure.
     * @throws PropertyChangeException If this PKCS#7 processing is already in encode/decode state.
     */
    public CertificateSet setIncludedCertificates(CertificateSet cset)
        throws PropertyChangeException {

            try {
                if (includedCertificates == null) {
                    return null;
                }
                if (encodeStarted) {
                    throw new PropertyChangeException();
                }
                // This also clears the certificates added during initialization. Afterwards only
                // validated certificates from cset are included, and a null cset leaves none.
                includedCertificates.removeAll();
                if (cset == null) {
                    return null;
                }
                CertificateSet rejected = null;
                try {
                    rejected = new CertificateSet();
                } catch(ClassNotFoundException e) {
                    throw new NullPointerException("iaik.x509.X509Certificate not found");
                }
                Enumeration<X509Certificate> ces = cset.elements();
                while (ces.hasMoreElements()) {
                    X509Certificate cert = ces.nextElement();
                    boolean verified = true;
                    // Unlike setRecipients, a NullPointerException from validation is not caught
                    // here and ends the call.
                    try {
                        keyAndCertSource.getCertVerifier().validate(cert);
                        try {
                            includedCertificates.addElement(cert);
                        } catch (ClassCastException e) {
                            throw new NullPointerException("ClassCastException on cert");
                        }
                    } catch(CertificationException e) {
                        verified = false;
                    }
                    if (!verified) {
                        rejected.addElement(cert);
                    }
                }
                // As in setRecipients, cset is rewritten only when something was rejected.
                if (rejected.size() == 0) {
                    rejected = null;
                } else {
                    cset.removeAll();
                    Enumeration<X509Certificate> newes = includedCertificates.elements();
                    while (newes.hasMoreElements()) {
                        cset.addElement(newes.nextElement());
                    }
                }
                return rejected;
            } catch (NullPointerException e) {
                throw e;
            }
    }

    /**
     * Returns additional certificates that will be included.
     *
     * @return The set of Certificates to be included.
     */
    public CertificateSet getIncludedCertificates() {
        try {
            if (includedCertificates == null) {
                return null;
            } else {
                return new CertificateSet(includedCertificates);
            }
        } catch (NullPointerException e) {
            throw e;
        }
    }

    /**
     * Writes data to this stream. The supplied byte is encoded in the
     * PKCS#7 format and then written to the underlying encoded stream.
     *
     * @param c The data to be encoded.
     * @throws IOException if an I/O error occurs.
     */
    public void write(int c) throws IOException {
        try {
            if (!encodeStarted) {
                startEncoding();
            }
            // Clear signing copies each byte to the clear-data stream before buffering it for the
            // signature. When CLEAR_SIGN was chosen through the operation constructor,
            // clearSignStream is null and only the signature is produced.
            if (operation == CLEAR_SIGN) {
                try {
                    if (clearSignStream != null) { clearSignStream.write(c); }
                } catch(IOException io) { throw io; }
            }
            // Certificate export carries no content, so written data is dropped; a write only
            // serves to start encoding.
            if (operation != EXPORT_CERTIFICATES) {
                inputBuffer.write(c);
            }
        } catch(IOException io) {
            throw io;
        }
    }

    /**
     * Writes data to this stream. The content of the supplied byte array is
     * encoded in the DER-encoded PKCS#7 format and then written to the
     * underlying encoded stream.
     * @param b The data to be encoded.
     * @throws IOException if an I/O error occurs.
     */
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Writes data to this stream. The content of the supplied byte array is
     * encoded in the PKCS#7 format and then written to the underlying encoded
     * stream.
     * @param b The data to be encoded.
     * @param off The start offset of the data.
     * @param len The number of bytes to be written.
     * @throws IOException if an I/O error occurs.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            if (!encodeStarted) {
                startEncoding();
            }
            if (operation == CLEAR_SIGN) {
                try {
                    if (clearSignStream != null) { clearSignStream.write(b, off, len); }
                } catch(IOException io) { throw io; }
            }
            if (operation != EXPORT_CERTIFICATES) {
                inputBuffer.write(b, off, len);
            }
        } catch(IOException io) {
            throw io;
        }
    }

    /**
     * Writing to this stream is automatically flushed.
     */
    public void flush() throws IOException {
    }

    /**
     * This method blocks until all the contents is written to the out stream.
     * @throws IOException if an I/O error occurs.
     */
    public void close() throws IOException {

        // Closing without any write still starts encoding, so empty input yields a complete
        // structure. EXPORT_CERTIFICATES depends on this, since its data is never buffered.
        if (!encodeStarted) {
            startEncoding();
        }

        // Closing the buffer makes the worker's reads return -1, which ends the content. Without
        // this, join would wait on a worker blocked in read.
        inputBuffer.close();

        try {
            worker.join();
        } catch (InterruptedException e) {
            throw new PKCS7Exception("interrupted exception", e);
        }

        // Checked only after the worker has ended, so an exception left in the buffer reaches the
        // caller. In that case out is still closed, but finished stays false.
        IOException pending = inputBuffer.getException();
        out.close();
        if (pending != null) {
            throw pending;
        }

        // Set only after out closed without error, so getDigest answers only for a completed
        // encoding.
        finished = true;
    }

    /**
     * add a request for a time stamp to be added.
     * @param timeStampClient client used for retrieving time stamp signature
     */
    public void requestTimeStamp(TimeStampClient timeStampClient) {
        this.timeStampClient = timeStampClient;
    }

    private void startEncoding()
        throws IOException {

            // getDigest returns null until close sets this back to true.
            finished = false;
            ContentStream contentStream = null;
            InputStream detachedInputStream = null;
            if (operation == SIGN_ONLY) {
                contentStream = createSignedDataStream();
                PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_SIGNING );
            } else if (operation == CLEAR_SIGN) {
                SignedDataStream sds = createDetachedSignedDataStream();
                detachedInputStream = sds.getInputStream();
                contentStream = sds;
                PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_SIGNING );
            } else if (operation == EXPORT_CERTIFICATES) {
                contentStream = createExportStream();
            } else if (operation == ENCRYPT_ONLY) {
                contentStream = createEnvelopedDataStream();
                PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_ENCRYPTION );
            } else {
                contentStream = createSignedAndEnvelopedDataStream();
                PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_SIGNING );
                PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_ENCRYPTION );
            }
            // The block size is handed over only here, so later setBlockSize calls do not reach
            // this content stream.
            contentStream.setBlockSize(blockSize);
            // Set only after the content stream was built successfully. If building throws, the
            // property setters stay usable and the next write or close calls startEncoding again.
            encodeStarted = true;
            // The caller's thread only fills inputBuffer. The worker reads it through the content
            // stream and writes the encoding to out; for clear signing it also gets the detached
            // input stream. As a daemon thread it does not keep the JVM from exiting while it
            // waits for input.
            worker = new Thread(new ContentWriter(this, contentStream, inputBuffer, out, detachedInputStream));
            worker.setDaemon(true);
            worker.start();
    }

    /**
     * Creates the SignedDataStream.
     *
     * @return The described SignedDataStream.
     * @throws PKCS7Exception
     */
    private ContentStream createSignedDataStream()
        throws IOException {

            SignedDataStream sigStream = null;
            try {
                sigStream = new SignedDataStream(inputBuffer, SignedDataStream.IMPLICIT);
                sigStream.setCertificates(includedCertificates.getCertificates());
                SignerInfo si = null;
                IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(keyAndCertSource.getVerificationCertificate());
                PrivateKey pk = keyAndCertSource.getSigningKey();

                String keyAlgo = pk.getAlgorithm();

                // Determine encryption algorithm from key certificate and digest
                if (keyAlgo.equals("DSA")) {
                    AlgorithmID ea;
                    // DSA and EC signature algorithms follow the digest here. Because
                    // setDigestAlgorithm accepts only sha1 for a DSA key, the dsaWithSHA1 branch
                    // is the one normally taken for DSA.
                    if (digestAlgorithm.equals(AlgorithmID.sha224)) {
                        ea = AlgorithmID.dsa_with_Sha224;
                    } else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
                        ea = AlgorithmID.dsa_with_Sha256;
                    } else if (digestAlgorithm.equals(AlgorithmID.sha1)) {
                        ea = AlgorithmID.dsaWithSHA1;
                    } else {
                        ea = AlgorithmID.dsaX957;
                    }
                    si = new SignerInfo(iasn,
                            digestAlgorithm,
                            ea,
                            pk);
                } else if (keyAlgo.equals("RSA")) {
                    si = new SignerInfo(iasn,
                            digestAlgorithm,
                            AlgorithmID.rsaEncryption,
                            pk);
                } else if ("EC".equalsIgnoreCase(keyAlgo) || "ECDSA".equalsIgnoreCase(keyAlgo)) {
                    AlgorithmID ea;
                    if (digestAlgorithm.equals(AlgorithmID.sha224)) {
                        ea = AlgorithmID.ecdsa_with_Sha224;
                    } else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
                        ea = AlgorithmID.ecdsa_with_Sha256;
                    } else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
                        ea = AlgorithmID.ecdsa_with_Sha384;
                    } else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
                        ea = AlgorithmID.ecdsa_with_Sha512;
                    } else {
                        // Covers sha and sha1, the remaining digests setDigestAlgorithm accepts
                        // for EC keys.
                        ea = AlgorithmID.ecdsaWithSHA1;
                    }
                    si = new SignerInfo(iasn,
                            digestAlgorithm,
                            ea,
                            pk);
                }
                else {
                    throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(keyAlgo));
                }
                // Signed attributes are built here, so they reflect setAuthenticatedAttributes
                // calls made before the first write or close.
                si.setAuthenticatedAttributes(buildAuthenticatedAttributes());
                if (timeStampClient != null) {
                    si.requestTimeStamp(timeStampClient);
                }
                try {
                    sigStream.addSignerInfo(si);
                } catch(NoSuchAlgorithmException nsae) {
                    throw new PKCS7Exception("unknown algorithm: " + keyAlgo, nsae);
                }
                // Kept so getDigest can read the message digest after close.
                signedDataStream = sigStream;
                return sigStream;

            } catch (Exception e) {
                // The rethrow compiles because the try body can throw only IOException subclasses
                // and unchecked exceptions.
                throw e;
            }
    }

    /**
     * Creates the detached SignedDataStream.
     *
     * @return The described SignedDataStream.
     * @throws PKCS7Exception
     */
    private SignedDataStream createDetachedSignedDataStream()
        throws IOException {

            SignedDataStream sigStream = null;
            try {
                sigStream = new SignedDataStream(inputBuffer, SignedDataStream.EXPLICIT);
                sigStream.setCertificates(includedCertificates.getCertificates());
                SignerInfo si = null;
                IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(keyAndCertSource.getVerificationCertificate());
                PrivateKey pk = keyAndCertSource.getSigningKey();

                String keyAlgo = pk.getAlgorithm();

                // Determine encryption algorithm from key certificate
                if (keyAlgo.equals("DSA")) {
                    // Unlike createSignedDataStream, the DSA signature algorithm is fixed here
                    // and does not follow digestAlgorithm.
                    si = new SignerInfo(iasn,
                            digestAlgorithm,
                            AlgorithmID.dsaX957,
                            pk);
                } else if (keyAlgo.equals("RSA")) {
                    si = new SignerInfo(iasn,
                            digestAlgorithm,
                            AlgorithmID.rsaEncryption,
                            pk);
                } else if ("EC".equalsIgnoreCase(keyAlgo) || "ECDSA".equalsIgnoreCase(keyAlgo)) {
                    AlgorithmID alg = AlgorithmID.ecdsaWithSHA1;
                    if (digestAlgorithm.equals(AlgorithmID.sha224)) {
                        alg = AlgorithmID.ecdsa_with_Sha224;
                    } else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
                        alg = AlgorithmID.ecdsa_with_Sha256;
                    } else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
                        alg = AlgorithmID.ecdsa_with_Sha384;
                    } else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
                        alg = AlgorithmID.ecdsa_with_Sha512;
                    }
                    si = new SignerInfo(iasn,
                            digestAlgorithm,
                            alg,
                            pk);
                }
                else {
                    throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(keyAlgo));
                }
                si.setAuthenticatedAttributes(buildAuthenticatedAttributes());
                if (timeStampClient != null) {
                    si.requestTimeStamp(timeStampClient);
                }
                try {
                    sigStream.addSignerInfo(si);
                } catch(NoSuchAlgorithmException nsae) {
                    throw new PKCS7Exception("unknown algorithm: " + keyAlgo, nsae);
                }
                signedDataStream = sigStream;
                return sigStream;

            } catch (Exception e) {
                throw e;
            }
    }

    /**
     * Creates the SignedDataStream for exporting certificates.
     *
     * @return The SignedDataStream with only certificates included
     */
    private ContentStream createExportStream() {

        // No SignerInfo is added, so the output carries certificates only. The input buffer
        // receives no data and ends empty at close.
        SignedDataStream sds = new SignedDataStream(inputBuffer, SignedDataStream.EXPLICIT);

        // add certificates to the SignedData
        sds.setCertificates(includedCertificates.getCertificates());

        return sds;
    }

    /**
     * Creates the EnvelopedDataStream.
     *
     * @return The described EnvelopedDataStream.
     * @throws PKCS7Exception
     */
    private ContentStream createEnvelopedDataStream()
        throws IOException {

            EnvelopedDataStream envData = null;
            try {
                envData = new EnvelopedDataStream(inputBuffer, encryptionAlgorithm, keyLength);
            } catch (Exception e) {
                throw new PKCS7Exception("internal error", e);
            }
            // recipients was created in initForOperation for every encrypting operation. Each
            // certificate, including the sender's own, gets a RecipientInfo.
            Enumeration<X509Certificate> ces = recipients.elements();
            while (ces.hasMoreElements()) {
                X509Certificate recipientCert = ces.nextElement();
                try {
                    AlgorithmID keyEncryptionAlgorithm = null;
                    // When OAEP parameters are set, their encoding goes into the rsaESOAEP
                    // identifier for every recipient; otherwise rsaEncryption is used.
                    if (oaepParams != null) {
                        keyEncryptionAlgorithm = new AlgorithmID(AlgorithmID.rsaESOAEP.getAlgorithm(), oaepParams.getEncoded());
                    } else {
                        keyEncryptionAlgorithm = AlgorithmID.rsaEncryption;
                    }
                    envData.addRecipientInfo(new RecipientInfo(recipientCert, keyEncryptionAlgorithm));
                } catch (Exception e) {
                    throw new PKCS7Exception("internal error", e);
                }
            }
            return envData;
    }

    /**
     * Creates the SignedAndEnvelopedDataStream.
     *
     * @return The described SignedAndEnvelopedDataStream.
     * @throws PKCS7Exception
     */
    private ContentStream createSignedAndEnvelopedDataStream()
        throws IOException {

            SignedAndEnvelopedDataStream sigEnvStream = null;
            try {
                sigEnvStream = new SignedAndEnvelopedDataStream(inputBuffer,
                        encryptionAlgorithm,
                        keyLength);
            } catch (Exception e) {
                throw new PKCS7Exception("internal error", e);
            }
            sigEnvStream.setCertificates(includedCertificates.getCertificates());
            X509Certificate recipientCert = null;
            SignerInfo si = null;
            IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(keyAndCertSource.getVerificationCertificate());
            PrivateKey pk = keyAndCertSource.getSigningKey();

            String keyAlgo = pk.getAlgorithm();
            // Determine encryption algorithm from key certificate
            if (keyAlgo.equals("DSA")) {
                // The signature algorithm is fixed per key type here as well, regardless of
                // digestAlgorithm.
                si = new SignerInfo(iasn,
                        digestAlgorithm,
                        AlgorithmID.dsaX957,
                        pk);
            } else if (keyAlgo.equals("RSA")) {
                si = new SignerInfo(iasn,
                        digestAlgorithm,
                        AlgorithmID.rsaEncryption,
                        pk);
            } else if ("EC".equalsIgnoreCase(keyAlgo) || "ECDSA".equalsIgnoreCase(keyAlgo)) {
                si = new SignerInfo(iasn,
                        digestAlgorithm,
                        AlgorithmID.ecdsaWithSHA1,
                        pk);
            }
            else {
                throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(keyAlgo));
            }
            try {
                si.setAuthenticatedAttributes(buildAuthenticatedAttributes());
                if (timeStampClient != null) {
                    si.requestTimeStamp(timeStampClient);
                }
            } catch (Exception e) {
                throw e;
            }
            try {
                sigEnvStream.addSignerInfo(si);
            } catch (Exception e) {
                throw new PKCS7Exception("internal error", e);
            }
            Enumeration<X509Certificate> ces = recipients.elements();
            while (ces.hasMoreElements()) {
                recipientCert = ces.nextElement();
                try {
                    AlgorithmID keyEncryptionAlgorithm = null;
                    if (oaepParams != null) {
                        keyEncryptionAlgorithm = new AlgorithmID(AlgorithmID.rsaESOAEP.getAlgorithm(), oaepParams.getEncoded());
                    } else {
                        keyEncryptionAlgorithm = AlgorithmID.rsaEncryption;
                    }
                    sigEnvStream.addRecipientInfo(new RecipientInfo(recipientCert, keyEncryptionAlgorithm));
                } catch (Exception e) {
                    throw new PKCS7Exception("internal error", e);
                }
            }
            // Stored so getDigest works for sign-and-encrypt as well.
            signedDataStream = sigEnvStream;
            return sigEnvStream;
    }

    /**
     * If the operation produces signature, then the method produces
     * a digest of the digest algorithm previously set.
     * @return The message digest.
     *
     */
    public byte[] getDigest() {
        try {
            if (signedDataStream == null) {
                return null;
            }
            if (!finished) {
                return null;
            }
            // Null is returned before close, for operations without a signature, and whenever
            // reading the digest throws.
            return signedDataStream.getMessageDigest(digestAlgorithm);
        } catch(Exception exc) {
            return null;
        }
    }

    /**
     * This stream implements a circular buffer used as buffer between threads:
     * one thread writes into a buffer and awaits data while the blocked
     * waiting for available buffer space, and other thread consumes data from
     * that buffer; the consumer thread awaits upon an empty buffer;
     * the buffer is not allowed to become completely full.
     */
    public class ConsumerInputStream extends InputStream {
        /** buffer containing data to be processed - [readIndex, writeIndex-1] */
        private byte[] buffer = null;

        /** maximum length of byte[] buffer */
        private int bufferSize = 0;

        /** address where next byte is written into byte[] buffer */
        private int writeIndex = 0;

        /** address where next byte is read out from byte[] buffer */
        private int readIndex = 0;

        /** flag informing the stream has been closed */
        private boolean closed = false;

        /** exception to be thrown by the consumer */
        private IOException pendingException = null;

        /**
         * Creates new ConsumerInputStream with byte[] buffer of given size.
         * @param size Length of the buffer.
         * @throws IllegalArgumentException If size is less than 2.
         */
        public ConsumerInputStream(int size) throws IllegalArgumentException {
            // Below 2, the always-empty slot would leave no room for data.
            if (size < 2) {
                throw new IllegalArgumentException("buffer size too small: " + size);
            }
            bufferSize = size;
            buffer = new byte[bufferSize];
        }

        /**
         * produces a byte into buffer, notifying the consumer
         * @param c Data to be added to the buffer.
         * @throws IOException if I/O error occurs.
         */
        public synchronized void write(int c)
            throws IOException {

                // The buffer counts as full when advancing writeIndex would land on readIndex. One
                // slot always stays empty, so readIndex == writeIndex can only mean "empty". With
                // the outer class's size of 2048, readIndex 0 and writeIndex 2047 give (2047 + 1)
                // % 2048 = 0. So at most 2047 bytes are pending before the producer waits here for
                // the consumer.
                while ((writeIndex + 1) % bufferSize == readIndex) {
                    try {
                        if (pendingException != null) {
                            throw pendingException;
                        }
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
                // The closed flag is checked only after space is found. A pending exception is
                // thrown once and then cleared; later writes get a plain "stream closed"
                // IOException.
                if (closed) {
                    if (pendingException != null) {
                        IOException x = pendingException;
                        pendingException = null;
                        throw x;
                    } else {
                        throw new IOException("stream closed");
                    }
                }
                buffer[writeIndex] = (byte) c;
                writeIndex = (writeIndex + 1) % bufferSize;
                notifyAll();
        }

        /**
         * Writes len bytes starting at specified offset of byte array into buffer.
         * The write operation blocks until total len bytes are appended to the out's byte array.
         * @param data Data to be added to out's byte array buffer.
         * @param off Offset, where to start adding data in data's buffer.
         * @param len Length of data to be added to the buffer.
         * @throws ArrayIndexOutOfBoundsException If not valid write data
         * @throws IOException if I/O error occurs
         */
        public void write(byte[] data, int off, int len)
            throws IOException {

                // The offset is checked before the length. An offset at the end of the array,
                // as in an empty array, is allowed, so a write with len 0 returns.
                if(off < 0 || off > data.length) {
                    throw new ArrayIndexOutOfBoundsException("off = " + off);
                }

                if (len <= 0) {
                    return;
                }

                if(off+len > data.length) {
                    throw new ArrayIndexOutOfBoundsException("off + len = " + (off+len) );
                }

                int written = 0;
                int possible = 0;
                while(len > 0) {
                    // The lock is held per chunk and released between chunks, so the consumer can
                    // drain the buffer while a long array is still being written. A write larger
                    // than the free space completes over several passes. For example, readIndex 10
                    // and writeIndex 2040 first take 8 bytes, wrapping writeIndex to 0.
                    synchronized (this) {
                        while ((writeIndex + 1) % bufferSize == readIndex) {
                            try {
                                // Before each wait, a pending exception is thrown to the producer
                                // but left in place. close() in the outer class can therefore
                                // still see it through getException.
                                if (pendingException != null) {
                                    throw pendingException;
                                }
                                wait();
                            } catch (InterruptedException ie) {
                            }
                        }
                        if (closed) {
                            if (pendingException != null) {
                                IOException x = pendingException;
                                pendingException = null;
                                throw x;
                            } else {
                                throw new IOException("stream closed");
                            }
                        }
                        // Space is counted only up to the end of the array or to one slot before
                        // readIndex, so each pass copies one contiguous run. When readIndex is 0
                        // the last slot must stay free, or writeIndex would wrap onto readIndex
                        // and a full buffer would look empty. For example, readIndex 0 and
                        // writeIndex 100 give 2048 - 100 - 1 = 1947 bytes.
                        if (readIndex <= writeIndex) {
                            possible = bufferSize - writeIndex;
                            if (readIndex == 0) {
                                possible--;
                            }
                        } else {
                            // Here the writer has wrapped behind the reader, so the free space is
                            // the gap minus the reserved slot. For example, readIndex 500 and
                            // writeIndex 100 give 500 - 100 - 1 = 399 bytes.
                            possible = readIndex - writeIndex - 1;
                        }

                        if (possible > len) {
                            possible = len;
                        }
                        System.arraycopy(data, off, buffer, writeIndex, possible);
                        off += possible;
                        len -= possible;
                        writeIndex = (writeIndex + possible) % bufferSize;
                        notifyAll();
                    }
                }
        }

        /**
         * Returns the number of bytes which are present in the buffer.
         *
         * @return The number of bytes in the buffer.
         */
        public synchronized int available() {
            // When wrapped, the count spans the array end. For example, readIndex 2000 and
            // writeIndex 10 in a 2048 buffer give 2048 + 10 - 2000 = 58 bytes.
            return (readIndex <= writeIndex) ? writeIndex - readIndex :
                bufferSize + writeIndex - readIndex;
        }

        /**
         * Reads data out from buffer
         * if data is available, returns immediately, otherwise blocks.
         * @return Returns the next byte in this input stream.
         * If end of stream has been reached, the integer -1 is returned.
         */
        public synchronized int read() {
            // Returns -1 only when the buffer is both empty and closed, so bytes still buffered at
            // close are delivered first. An interrupt is ignored and the wait resumes.
            while (readIndex == writeIndex) {
                if (closed)
                    return -1;
                else
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
            }
            // Java bytes are signed. Adding 256 and taking the remainder maps them to 0..255, so
            // -1 stays reserved for end of stream. For example, byte -1 becomes 255 and byte 127
            // stays 127.
            int data = ((buffer[readIndex] + 256) % 256);
            readIndex = (readIndex + 1) % bufferSize;
            notifyAll();
            return data;
        }

        /**
         * Reads data from buffer if data is available.
         * Returns immediately, otherwise blocks.
         * @param data Data to read into byte array buffer.
         * @return Number of bytes copied into data's buffer.
         */
        public int read(byte[] data) {
            return read(data, 0, data.length);
        }

        /**
         * Reads data from buffer if data is available.
         * Returns immediately, otherwise blocks.
         * @param data Data to read into byte array buffer.
         * @param off Offset, where to start adding data into data's buffer.
         * @param len Maximum length of data to be added to data's buffer.
         * @return Number of bytes copied into byte array buffer.
         */
        public int read(byte[] data, int off, int len) {

            // Same check order as in write: an empty destination array throws instead of returning
            // 0.
            if (off < 0 || off >= data.length) {
                throw new ArrayIndexOutOfBoundsException("off = " + off);
            }
            if(off+len > data.length)
                throw new ArrayIndexOutOfBoundsException("off + len = " + (off+len) );
            if (len <= 0) {
                return 0;
            }
            int real = 0;
            synchronized (this) {
                while (readIndex == writeIndex) {
                    if (closed) {
                        return -1;
                    } else {
                        try {
                            wait();
                        } catch (InterruptedException ie) {
                        }
                    }
                }

                // When the data wraps, only the run up to the end of the array is copied. For
                // example, readIndex 2000 and writeIndex 10 in a 2048 buffer return at most 48
                // bytes, and the next call continues from index 0.
                if (readIndex > writeIndex) {
                    real = bufferSize - readIndex;
                } else {
                    real = writeIndex - readIndex;
                }
                if (real > len) {
                    real = len;
                }
                System.arraycopy(buffer, readIndex, data, off, real);
                readIndex = (readIndex + real) % bufferSize;
                notifyAll();
            }
            return real;
        }

        /**
         * Skips len characters from buffer.
         * @param len Number of bytes skipped.
         * @return Number of bytes skipped.
         */
        public synchronized long skip(long len) {

            if(len <= 0) {
                return 0;
            }

            // Never blocks: it skips only what is buffered now, possibly 0. The notify lets a
            // producer waiting for space continue.
            int avail = writeIndex - readIndex;
            if (avail < 0) {
                avail += bufferSize;
            }

            if (avail > len) {
                avail = (int) len;
            }

            readIndex = (readIndex + avail) % bufferSize;

            notifyAll();

            return avail;
        }

        /**
         * Mark buffer's current read position, using specified read limit.
         * Just a dummy.
         * @param readlimit Maximum limit of bytes that can be read.
         */
        public void mark (int readlimit) {
        }

        /**
         * Resets this InputStream, "rewinding" it to the marked position.
         * Just a dummy implementation.
         */
        public void reset()
            throws IOException {

                throw new IOException("reset not supported");
        }

        /**
         * Tests if this ConsumerInputStream supports the mark and reset methods.
         * @return true if this stream instance supports the mark and reset methods; false otherwise
         */
        public boolean markSupported() { return false; }

        /**
         * Sets the IOException to be thrown when there is no more data in the buffer.
         * @param x IOException to be thrown by the consumer.
         */
        public void setException(IOException x) {
            pendingException = x;
        }

        /**
         * Returns the set IOException.
         * @return The set IOException.
         */
        public IOException getException() {
            return pendingException;
        }

        /**
         * Closes the stream, terminating the buffer operation.
         */
        public synchronized void close() {
            // Wakes a waiting reader, which returns -1 once the buffer is drained, as well as any
            // waiting writer.
            closed = true;
            notifyAll();
        }
    }
}
