/*
 * Reads a PKCS#7 message as a stream: the constructor parses the ContentInfo from the wrapped
 * stream and picks the decrypted or embedded content stream, and read calls then hand out the
 * plain content. Enveloped messages are decrypted with the first key the KeyAndCertificateSource
 * yields, searching from the last recipient entry backwards. For signed content, reaching end of
 * stream triggers a single signature check, after which signer certificates, signer infos,
 * included certificates and revocation warnings become available. Detached signatures are handled
 * by decoding the signature separately, digesting the data as it is read, and merging the buffered
 * signature in before the check.
 */
package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertNotTrustedException;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.FormatException;
import com.solrator.toolkit.exceptions.InvalidUserException;
import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.PKCS7Exception;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.ContentStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PKCS7DecodeStream extends FilterInputStream
{

    /**
     * Requires a logged-in user and builds a KeyAndCertificateSource from it; login and
     * missing-chain failures in that step are rethrown as InvalidUserException. The message header
     * is parsed before the constructor returns, so format and recipient errors surface here.
     */
    public PKCS7DecodeStream(User user, InputStream stream)
        throws InvalidUserException, NullPointerException, IOException, NoSuchAlgorithmException
    {
        // Field defaults are set before the argument checks, and super leaves the raw stream in
        // in, which parseContentInfo reads from.
        super(stream);
        encryptionAlgorithm = null;
        operation = 0;
        finished = false;
        signerInfos = null;
        content = null;
        signerCertificates = new Vector();
        signedDataCopy = null;
        includedCertificates = null;
        inputStream = stream;
        if(user == null)
            throw new NullPointerException("user must not be null");
        if(stream == null)
            throw new NullPointerException("inputStream must not be null");
        if(!user.isLoggedIn())
            throw new InvalidUserException("User is not logged in");
        try
        {
            keyAndCertificateSource = new KeyAndCertificateSource(user);
        }
        catch(UserNotLoggedInException ex)
        {
            throw new InvalidUserException("User is not logged in");
        }
        catch(UserFatalException ex)
        {
            throw new InvalidUserException("No certificate chain available", ex);
        }
        // Must run last, because it needs keyAndCertificateSource set and replaces in with the
        // content stream.
        parseContentInfo();
    }

    /**
     * Same as the User constructor but takes an already built key source, so no login check is
     * made.
     */
    public PKCS7DecodeStream(KeyAndCertificateSource kacs, InputStream stream)
        throws NullPointerException, IOException, NoSuchAlgorithmException
    {
        super(stream);
        encryptionAlgorithm = null;
        operation = 0;
        finished = false;
        signerInfos = null;
        content = null;
        signerCertificates = new Vector();
        signedDataCopy = null;
        includedCertificates = null;
        inputStream = stream;
        if(kacs == null)
            throw new NullPointerException("keyAndCertificateSource must not be null");
        if(stream == null)
            throw new NullPointerException("data must not be null");
        keyAndCertificateSource = kacs;
        parseContentInfo();
    }

    /**
     * Detached-signature variant: data is the signed content, and signature holds the PKCS#7
     * signature without content (see initClearSign).
     */
    public PKCS7DecodeStream(User user, InputStream data, InputStream signature)
        throws InvalidUserException, NullPointerException, IOException, NoSuchAlgorithmException
    {
        super(data);
        encryptionAlgorithm = null;
        operation = 0;
        finished = false;
        signerInfos = null;
        content = null;
        signerCertificates = new Vector();
        signedDataCopy = null;
        includedCertificates = null;
        inputStream = data;
        if(user == null)
            throw new NullPointerException("user must not be null");
        if(data == null)
            throw new NullPointerException("data stream must not be null");
        if(!user.isLoggedIn())
            throw new InvalidUserException();
        KeyAndCertificateSource kacs;
        try
        {
            kacs = new KeyAndCertificateSource(user);
        }
        catch(UserNotLoggedInException ex)
        {
            throw new InvalidUserException("User is not logged in");
        }
        catch(UserFatalException ex)
        {
            throw new InvalidUserException("No certificate chain available", ex);
        }
        initClearSign(kacs, data, signature);
    }

    public PKCS7DecodeStream(KeyAndCertificateSource kacs, InputStream data, InputStream signature)
        throws NullPointerException, IOException, NoSuchAlgorithmException
    {
        super(data);
        encryptionAlgorithm = null;
        operation = 0;
        finished = false;
        signerInfos = null;
        content = null;
        signerCertificates = new Vector();
        signedDataCopy = null;
        includedCertificates = null;
        inputStream = data;
        if(kacs == null)
            throw new NullPointerException();
        if(data == null)
            throw new NullPointerException();
        initClearSign(kacs, data, signature);
    }

    /**
     * The signature is decoded with the same key source unless it already is a PKCS7DecodeStream,
     * and it must report CLEAR_SIGN; one the source cannot open is also reported as a format
     * error. A new SignedDataStream over the data, using the signature's digest algorithms,
     * digests the bytes as they pass through in. The signature structure is serialized into
     * signedDataCopy so verifySignatures can decode it into that stream once the data is
     * exhausted.
     */
    private void initClearSign(KeyAndCertificateSource kacs, InputStream data, InputStream signature)
        throws NullPointerException, IOException, NoSuchAlgorithmException
    {
        keyAndCertificateSource = kacs;
        operation = CLEAR_SIGN;
        PKCS7DecodeStream decodeSignature = null;
        if(signature instanceof PKCS7DecodeStream)
            decodeSignature = (PKCS7DecodeStream)signature;
        else
            try
            {
                decodeSignature = new PKCS7DecodeStream(kacs, signature);
            }
            catch(NotARecipientException ex)
            {
                throw new FormatException("not clear-sign signature");
            }
        if(decodeSignature.getOperation() != CLEAR_SIGN)
            throw new FormatException("not clear-sign signature");
        content = new SignedDataStream(data, ((SignedDataStream)decodeSignature.content).getDigestAlgorithms());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ((SignedDataStream)decodeSignature.content).writeTo(bos);
        signedDataCopy = new ByteArrayInputStream(bos.toByteArray());
        in = ((SignedDataStream)content).getInputStream();
    }

    public int getOperation()
    {
        return operation;
    }

    public AlgorithmID getEncryptionAlgorithm()
    {
        return encryptionAlgorithm;
    }

    /**
     * Stays 0 until the content has been read to its end, because only verifySignatures fills
     * signerInfos.
     */
    public int getNumberOfSignatures()
    {
        if(signerInfos == null)
            return 0;
        else
            return signerInfos.length;
    }

    public AlgorithmID getDigestAlgorithm(int index)
    {
        if(signerInfos == null)
            return null;
        else
            return signerInfos[index].getDigestAlgorithm();
    }

    /**
     * Certificates are stored in signer order during verification, so index i matches
     * getSignerInfo(i).
     */
    public X509Certificate getSignerCertificate(int index)
    {
        if(signerInfos == null)
            return null;
        else
            return (X509Certificate)signerCertificates.elementAt(index);
    }

    public SignerInfo getSignerInfo(int index)
    {
        if(signerInfos == null)
            return null;
        else
            return signerInfos[index];
    }

    public CertificateSet getIncludedCertificates()
    {
        return includedCertificates;
    }

    /**
     * Keys are signer indexes as Integer and values are the RevocationWarningException raised for
     * that signer; before verification an empty iterator is returned.
     */
    public Iterator getRevocationWarnings()
    {
        if(revocationWarnings == null)
            return new HashMap().entrySet().iterator();
        return revocationWarnings.entrySet().iterator();
    }

    /**
     * The first -1 from the content stream triggers verifySignatures, so a bad signature is thrown
     * from the read that reaches the end, and later reads just return -1. With no content stream,
     * as for a detached signature or a certificates-only message, -1 comes back at once and no
     * check runs.
     */
    public int read()
        throws IOException
    {
        if(in == null)
            return -1;
        int result = in.read();
        if(result == -1 && !finished)
            verifySignatures();
        return result;
    }

    public int read(byte b[], int off, int len)
        throws IOException
    {
        if(in == null)
            return -1;
        int count = in.read(b, off, len);
        if(count == -1 && !finished)
            verifySignatures();
        return count;
    }

    /**
     * Reads through the content instead of skipping it, so the digests still cover every byte, and
     * handles at most 1024 bytes per call. For example, n of 5000 reads up to 1024 bytes and n of
     * 10 reads up to 10. End of stream gives 0 and may start verification.
     */
    public long skip(long n)
        throws IOException
    {
        if(n <= 0L)
            return 0L;
        int bufferSize = 1024;
        if(bufferSize > n)
            bufferSize = (int)n;
        byte buffer[] = new byte[bufferSize];
        int count = read(buffer);
        return count < 0 ? 0L : (long)count;
    }

    /**
     * Reports only whether data is waiting, as 1 or 0, not a byte count.
     */
    public int available()
        throws IOException
    {
        if(in == null)
            return 0;
        return in.available() <= 0 ? 0 : 1;
    }

    /**
     * Signed content not yet fully read is drained in 100-byte reads so its signatures are still
     * checked, which means verification errors can come out of close. The nested finally blocks
     * close the content stream and then the original stream even when draining fails. Both fields
     * are then nulled, so a second close does nothing.
     */
    public void close()
        throws IOException
    {
        try
        {
            if(in != null)
            {
                try
                {
                    if((content instanceof SignedDataStream) && !finished)
                    {
                        byte buffer[] = new byte[100];
                        do
                            if(read(buffer) == -1)
                                break;
                        while(true);
                    }
                }
                finally
                {
                    in.close();
                    in = null;
                }
            }
        }
        finally
        {
            if(inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }
        }
    }

    /**
     * Marking is not supported: mark is ignored and reset always fails.
     */
    public void mark(int readlimit)
    {
    }

    public void reset()
        throws IOException
    {
        throw new IOException("mark/reset not supported");
    }

    public boolean markSupported()
    {
        return false;
    }

    /**
     * Dispatches on the ContentInfo type read from in, and counts the operation with PKCS7Counter
     * only after set-up has succeeded. Library exceptions are wrapped: parsing and coding problems
     * become FormatException, key and other PKCS problems become PKCS7Exception, and a logged-out
     * user becomes InvalidUserException. Any other content type fails with FormatException.
     */
    private void parseContentInfo()
        throws NotARecipientException, NoSuchAlgorithmException, IOException
    {
        try
        {
            ContentInfoStream cis = new ContentInfoStream(in);
            content = cis.getContent();
            if(content == null)
                throw new IOException("Null content in ContentInfo.");
            if(cis.getContentType().equals(ObjectID.pkcs7_envelopedData))
            {
                initEnvelopedData((EnvelopedDataStream)content);
                PKCS7Counter.getInstance().trigger(PKCS7Counter.PKCS7_DECRYPTION);
            } else
            if(cis.getContentType().equals(ObjectID.pkcs7_signedAndEnvelopedData))
            {
                initSignedAndEnvelopedData((SignedAndEnvelopedDataStream)content);
                PKCS7Counter.getInstance().trigger(PKCS7Counter.PKCS7_DECRYPTION);
                PKCS7Counter.getInstance().trigger(PKCS7Counter.PKCS7_VERIFICATION);
            } else
            if(cis.getContentType().equals(ObjectID.pkcs7_signedData))
            {
                initSignedData((SignedDataStream)content);
                PKCS7Counter.getInstance().trigger(PKCS7Counter.PKCS7_VERIFICATION);
            } else
            {
                throw new FormatException((new StringBuffer("unsupported PKCS#7 message type: ")).append(cis.getContentType().getName()).toString());
            }
        }
        catch(InvalidKeyException ike)
        {
            // InvalidKeyException is a KeyException, so this handler must stay ahead of the
            // KeyException one below.
            throw new PKCS7Exception("internal error", ike);
        }
        catch(CodingException ce)
        {
            throw new FormatException("internal error", ce);
        }
        catch(PKCSParsingException pe)
        {
            throw new FormatException("internal error", pe);
        }
        catch(PKCSException pe)
        {
            throw new PKCS7Exception("internal error", pe);
        }
        catch(KeyException ke)
        {
            throw new PKCS7Exception("internal error", ke);
        }
        catch(UserNotLoggedInException ne)
        {
            throw new InvalidUserException("user not logged in", ne);
        }
    }

    /**
     * Walks the recipient infos from last to first and stops at the first one the key source has a
     * key for; with three entries and keys for entries 0 and 2, entry 2 is used. If none matches,
     * ri ends at -1 and NotARecipientException is thrown before setupCipher runs.
     */
    private void initEnvelopedData(EnvelopedDataStream ed)
        throws NotARecipientException, CodingException, NoSuchAlgorithmException, InvalidKeyException, PKCSException, KeyException, UserNotLoggedInException
    {
        operation = ENCRYPT_ONLY;
        RecipientInfo recipientInfos[] = ed.getRecipientInfos();
        PrivateKey key = null;
        int ri;
        for(ri = recipientInfos.length - 1; ri >= 0; ri--)
        {
            IssuerAndSerialNumber issuerAndSerialNumber = recipientInfos[ri].getIssuerAndSerialNumber();
            key = keyAndCertificateSource.getDecryptionKey(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber());
            if(key != null)
                break;
        }

        if(key == null)
            throw new NotARecipientException();
        ed.setupCipher(key, ri);
        encryptionAlgorithm = ed.getEncryptedContentInfo().getContentEncryptionAlgorithm();
        in = ed.getInputStream();
    }

    /**
     * Embedded content means SIGN_ONLY, and no content stream means a detached signature
     * (CLEAR_SIGN). No content and no signer infos means a certificates-only message
     * (EXPORT_CERTIFICATES), whose certificates are exposed at once.
     */
    private void initSignedData(SignedDataStream sd)
    {
        operation = SIGN_ONLY;
        encryptionAlgorithm = null;
        in = sd.getInputStream();
        if(in == null)
        {
            operation = CLEAR_SIGN;
            if(sd.getSignerInfos() == null || sd.getSignerInfos().length == 0)
            {
                operation = EXPORT_CERTIFICATES;
                includedCertificates = new CertificateSet(sd.getCertificates());
            }
        }
    }

    /**
     * Uses the same recipient search as initEnvelopedData, last entry first, but marks the
     * operation SIGN_AND_ENCRYPT.
     */
    private void initSignedAndEnvelopedData(SignedAndEnvelopedDataStream sed)
        throws NotARecipientException, CodingException, NoSuchAlgorithmException, InvalidKeyException, PKCSException, KeyException, UserNotLoggedInException
    {
        operation = SIGN_AND_ENCRYPT;
        RecipientInfo recipientInfos[] = sed.getRecipientInfos();
        PrivateKey key = null;
        int ri;
        for(ri = recipientInfos.length - 1; ri >= 0; ri--)
        {
            IssuerAndSerialNumber issuerAndSerialNumber = recipientInfos[ri].getIssuerAndSerialNumber();

            key = keyAndCertificateSource.getDecryptionKey(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber());
            if(key != null)
                break;
        }
        if(key == null)
            throw new NotARecipientException();
        sed.setupCipher(key, ri);
        encryptionAlgorithm = sed.getEncryptedContentInfo().getContentEncryptionAlgorithm();
        in = sed.getInputStream();
    }

    private void verifySignatures()
        throws IOException
    {
        // Set first, so the check runs at most once even if it throws.
        finished = true;
        if(!(content instanceof SignedDataStream))
            return;
        SignedDataStream signedData = (SignedDataStream)content;
        // Only detached signatures have a copy; decoding it attaches signer infos and certificates
        // to the stream whose digests were computed from the data.
        if(signedDataCopy != null)
            try
            {
                signedData.decode(signedDataCopy);
            }
            catch(PKCSParsingException pe)
            {
                throw new FormatException("parsing error", pe);
            }
        X509Certificate certs[] = signedData.getCertificates();
        if(certs != null)
            includedCertificates = new CertificateSet(certs);
        // signerInfos becomes non-null here, which is what the index getters test.
        signerInfos = signedData.getSignerInfos();
        revocationWarnings = new HashMap();
        CertVerifier cv = keyAndCertificateSource.getCertVerifier();
        int n = signerInfos.length;
        for(int i = 0; i < n; i++)
        {
            X509Certificate cert = null;
            try
            {
                // Verifies signature i and, with the verifier, its certificate. A revocation
                // warning does not stop processing: it is recorded under the index and the signer
                // certificate is looked up by issuer and serial instead. Signature, time-stamp and
                // certification failures abort with an exception naming the index, leaving the
                // remaining signers unchecked.
                cert = signedData.verifyAndValidate(i, cv);
            }
            catch(RevocationWarningException ex)
            {
                revocationWarnings.put(new Integer(i), ex);
                try
                {
                    cert = signedData.getCertificate(signedData.getSignerInfos()[i].getIssuerAndSerialNumber());
                }
                catch(PKCSException ex1)
                {
                    throw new RuntimeException((new StringBuffer("Logic Error: Unable to find signer certificate for signature with index ")).append(i).toString());
                }
            }
            catch(SignatureException se)
            {
                throw new com.solrator.toolkit.exceptions.SignatureException((new StringBuffer("The signature with index '")).append(i).append("' could not be verified").toString(), se);
            }
            catch(TimeStampException tse)
            {
                throw new CertNotTrustedException((new StringBuffer("The signature with index '")).append(i).append("' contains an invalid time-stamp").toString(), tse);
            }
            catch(CertificationException ce)
            {
                throw new CertNotTrustedException((new StringBuffer("The signer certificate that corresponds to signature with index '")).append(i).append("' cannot be trusted").toString(), ce);
            }
            // Appended in loop order, so positions line up with signerInfos.
            signerCertificates.add(cert);
        }

    }

    /**
     * Returns null before verification, when the content is not a SignedDataStream, or when
     * getMessageDigest fails for any reason.
     */
    public byte[] getDigest(int index)
    {
        AlgorithmID algorithm = getDigestAlgorithm(index);
        if(algorithm == null)
            return null;
        SignedDataStream sd = null;
        try
        {
            sd = (SignedDataStream)content;
        }
        catch(ClassCastException cce)
        {
            return null;
        }
        try
        {
            return sd.getMessageDigest(algorithm);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private InputStream inputStream;
    private AlgorithmID encryptionAlgorithm;
    /**
     * Holds one of the constants below, and stays 0 until the content type has been recognised.
     */
    private int operation;
    private KeyAndCertificateSource keyAndCertificateSource;
    private boolean finished;
    private SignerInfo signerInfos[];
    private ContentStream content;
    private Vector signerCertificates;
    private Map revocationWarnings;
    /**
     * Serialized detached signature, kept until the data has been read.
     */
    private ByteArrayInputStream signedDataCopy;
    private CertificateSet includedCertificates;
    public static final int SIGN_AND_ENCRYPT = 1;
    public static final int ENCRYPT_ONLY = 2;
    public static final int SIGN_ONLY = 3;
    public static final int EXPORT_CERTIFICATES = 4;
    public static final int CLEAR_SIGN = 5;
}
