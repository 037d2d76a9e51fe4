/*
 * Reads an archive body by peeling off its layers on demand. The first read parses the header if
 * needed, then wraps the underlying stream: Base64 decoding first, then symmetric decryption with
 * a key unwrapped by RSA, then inflation. The decoded bytes are fed to a signature verifier while
 * reading, and close() runs the final verification. Callers may only trust isSignatureValid after
 * close. The header can arrive either as a separate stream parsed lazily or ready-made through
 * setHeader. The decryption key comes either from a KeyAndCertificateSource or from
 * setDecryptionKey.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.security.crypto.CipherInputStream;
import com.solrator.toolkit.util.ByteArray;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Base64InputStream;
import iaik.utils.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;

public class PemInputStream extends FilterInputStream
{
    /**
     * Used only when no KeyAndCertificateSource was supplied. The id must exactly match a key of
     * the header's recipient key info map, or setUpDecryption fails.
     */
    public void setDecryptionKey(PrivateKey decryptionKey, String decryptionKeyId)
    {
        this.decryptionKey = decryptionKey;
        this.decryptionKeyId = decryptionKeyId;
    }

    /**
     * Forces parsing of the header without setting up decryption, so callers can inspect
     * recipients and options before supplying a key.
     */
    public PemParsedHeader getHeader()
            throws ArchiveException
    {
        ensureOpen();
        checkHeader();
        return header;
    }

    public SignatureException getSignatureException()
    {
        return signatureException;
    }

    /**
     * Stays false until close() has verified the signature. It also stays false if nothing was
     * read before close, since no verifier exists then.
     */
    public boolean isSignatureValid()
    {
        return signatureValid;
    }

    private void ensureOpen()
            throws ArchiveException
    {
        if(in == null || closed)
            throw new ArchiveException("Cannot perform stream operations, stream has been closed.");
        else
            return;
    }

    /**
     * Maps the verification certificate's key algorithm to a Signature instance, accepting "EC" as
     * well as "ECDSA". An unrecognised name leaves signatureVerifier null and is reported as
     * ArchiveAlgorithmException after the try block.
     */
    private void setUpSignatureVerifier()
            throws ArchiveException
    {
        String sig_algorithm = header.getVerificationCertificate().getPublicKey().getAlgorithm();
        try
        {
            if(sig_algorithm.equalsIgnoreCase("RSA"))
                signatureVerifier = Signature.getInstance("SHA-1/RSA");
            else
                if(sig_algorithm.equalsIgnoreCase("DSA"))
                    signatureVerifier = Signature.getInstance("DSA");
                else
                    if(sig_algorithm.equalsIgnoreCase("ECDSA") || sig_algorithm.equalsIgnoreCase("EC"))
                        signatureVerifier = Signature.getInstance("ECDSA");
            if(signatureVerifier != null)
                signatureVerifier.initVerify(header.getVerificationCertificate().getPublicKey());
        }
        catch(Exception e)
        {
            throw new ArchiveException("Entrust Archive signature verification setup failed", e);
        }
        if(signatureVerifier == null)
            throw new ArchiveAlgorithmException(new StringBuffer().append("Entrust Archive signature verification seup failed, the signature algorithm ").append(sig_algorithm).append(" is not supported").toString());
        else
            return;
    }

    /**
     * Finds the RSA private key and its wrapped symmetric key, unwraps the symmetric key, and
     * initialises decryptionCipher with the parameters parsed from the header. A key source takes
     * precedence over an explicitly set key.
     */
    private void setUpDecryption()
            throws ArchiveException
    {
        String id = null;
        PrivateKey privateKey = null;
        byte recipientKeyInfo[] = null;
        if(keySource != null)
        {
            String name = null;
            byte subject[] = null;
            Name subjectDN = null;
            BigInteger serialNumber = null;
            int comma = 0;
            String keyId = null;
            // Each recipient id is split at its first comma into a name and a decimal serial
            // number. Entries that fail to parse as a Name or BigInteger are skipped, and the loop
            // stops at the first id for which the key source returns a key.
            Iterator keyIds = header.getRecipientKeyInfo().keySet().iterator();
            do
            {
                if(privateKey != null || !keyIds.hasNext())
                    break;
                id = (String)keyIds.next();
                comma = id.indexOf(',');
                name = id.substring(0, comma);
                keyId = id.substring(comma + 1);
                subject = Util.toASCIIBytes(name);
                try
                {
                    subjectDN = new Name(subject);
                    serialNumber = new BigInteger(keyId);
                    privateKey = keySource.getDecryptionKey(subjectDN, serialNumber);
                }
                catch(CodingException e) { }
                catch(NumberFormatException e) { }
            } while(true);
            // Reaching here with no key means no recipient entry matched; id then still holds the
            // last id examined, so the lookup below relies on the match having been found.
            if(privateKey == null)
                throw new ArchiveException("Cannot decrypt archive: not on recipient list");
            recipientKeyInfo = (byte[])header.getRecipientKeyInfo().get(id);
        } else
        if(decryptionKey != null && decryptionKeyId != null)
        {
            id = decryptionKeyId;
            privateKey = decryptionKey;
            recipientKeyInfo = (byte[])header.getRecipientKeyInfo().get(id);
            if(recipientKeyInfo == null)
                throw new ArchiveException("Cannot find decryption key matching key id");
        } else
        {
            throw new ArchiveException("Cannot decrypt stream, no decryption key available");
        }
        try
        {
            // Must use the same padding choice as the writer's useOaep flag, otherwise unwrapping
            // the symmetric key fails with a GeneralSecurityException.
            Cipher cipher = Cipher.getInstance(header.isUseOaep() ? "RSA/OAEP/PKCS1Padding" : "RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            ByteArray array = new ByteArray(cipher.doFinal(recipientKeyInfo));
            SecretKey aesKey = new SecretKey(array.getArray(), "RAW");
            // The unwrapped key bytes are wiped once the SecretKey has been built from them.
            array.wipe();
            decryptionCipher = header.getOptions().getEncryptionAlgorithm().getCipherInstance();
            decryptionCipher.init(Cipher.DECRYPT_MODE, aesKey, header.getParams(), null);
            // Decrypting the signature consumes the cipher, so a second instance is created and
            // initialised with the same key and parameters; the body stream must start from the
            // IV, not from where the signature left off.
            if(header.getOptions().isSigned())
            {
                header.decryptSignature(decryptionCipher);
                decryptionCipher = header.getOptions().getEncryptionAlgorithm().getCipherInstance();
                decryptionCipher.init(Cipher.DECRYPT_MODE, aesKey, header.getParams(), null);
            }
        }
        catch(GeneralSecurityException e)
        {
            throw new ArchiveException("Could not decrypt symmetric key", e);
        }
    }

    /**
     * Parses at most once; setHeader also sets the flag, so a header supplied that way is never
     * parsed again.
     */
    private void checkHeader()
            throws ArchiveException
    {
        if(!headerChecked)
            header.parse();
        headerChecked = true;
    }

    /**
     * Streams are wrapped in the reverse order of encoding, so reads undo Base64 first, then
     * encryption, then compression. The verifier therefore sees the fully decoded data. Setup runs
     * once, guarded by decodingSetUp.
     */
    private void setUpStreams()
            throws IOException
    {
        if(!headerChecked)
            header.parse();
        if(!decodingSetUp)
        {
            PemOptions options = header.getOptions();
            if(options.isSigned())
                setUpSignatureVerifier();
            if(options.isBase64Encoded())
                in = new Base64InputStream(in);
            if(options.isEncrypted())
            {
                setUpDecryption();
                in = new CipherInputStream(in, decryptionCipher);
            }
            if(options.isCompressed())
                in = new InflaterInputStream(in);
            decodingSetUp = true;
        }
    }

    /**
     * Required before reading when the two-argument constructor was used, since that constructor
     * leaves header null.
     */
    void setHeader(PemParsedHeader header)
    {
        this.header = header;
        headerChecked = true;
    }

    public boolean markSupported()
    {
        return false;
    }

    public synchronized void reset()
            throws IOException
    {
        throw new IOException("mark/reset not supported");
    }

    public synchronized void mark(int i) { }

    /**
     * Verification happens only here, after the underlying stream is closed, so the signature
     * covers exactly the bytes the caller actually read. A SignatureException is stored for
     * getSignatureException rather than thrown.
     */
    public void close()
            throws IOException
    {
        if(closed)
            return;
        in.close();
        closed = true;
        try
        {
            if(header.getOptions().isSigned() && signatureVerifier != null)
                signatureValid = signatureVerifier.verify(header.getSignature());
        }
        catch(SignatureException e)
        {
            signatureException = e;
            signatureValid = false;
        }
    }

    /**
     * Returns only 1 or 0, never an exact count, because decoding layers make the count of decoded
     * bytes unknown in advance.
     */
    public int available()
            throws IOException
    {
        if(in != null && !closed)
        {
            if(in.available() > 0)
                return 1;
            else
                return 0;
        } else
        {
            return 0;
        }
    }

    public int read(byte b[], int offset, int length)
            throws IOException
    {
        ensureOpen();
        if(!decodingSetUp)
            setUpStreams();
        // Every byte returned to the caller is also passed to the verifier; bytes not read before
        // close are left out of the verification.
        int bytesRead = in.read(b, offset, length);
        if(bytesRead > 0 && header.getOptions().isSigned())
        {
            try
            {
                signatureVerifier.update(b, offset, bytesRead);
            }
            catch(SignatureException e)
            {
                throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
            }
        }
        return bytesRead;
    }

    public int read()
            throws IOException
    {
        ensureOpen();
        if(!decodingSetUp)
            setUpStreams();
        int val = in.read();
        if(val >= 0 && header.getOptions().isSigned())
        {
            try
            {
                signatureVerifier.update((byte)(val & 0xff));
            }
            catch(SignatureException e)
            {
                throw new ArchiveException("Could not calculate signature on protected message", e);
            }
        }
        return val;
    }

    /**
     * Leaves header null; setHeader must be called before any read, getHeader or close.
     */
    PemInputStream(KeyAndCertificateSource keySource, InputStream input)
    {
        super(input);
        this.keySource = keySource;
    }

    public PemInputStream(InputStream input, boolean useOaep, InputStream headerStream, int headerSize)
    {
        super(input);
        header = new PemParsedHeader(headerStream, headerSize);
        header.setUseOaep(useOaep);
    }

    public PemInputStream(KeyAndCertificateSource keySource, InputStream input, boolean useOaep, InputStream headerStream, int headerSize)
    {
        super(input);
        header = new PemParsedHeader(headerStream, headerSize);
        header.setUseOaep(useOaep);
        this.keySource = keySource;
    }

    private boolean closed;
    private boolean decodingSetUp;
    private boolean headerChecked;
    private Signature signatureVerifier;
    private PrivateKey decryptionKey;
    private String decryptionKeyId;
    private Cipher decryptionCipher;
    private PemParsedHeader header;
    private SignatureException signatureException;
    private boolean signatureValid;
    private KeyAndCertificateSource keySource;
}
