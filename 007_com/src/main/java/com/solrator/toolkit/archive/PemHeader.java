/*
 * Builds and writes the ASCII text header of an archive in a PEM-like, CRLF-terminated "Name:
 * value" layout. The owner first fills the header through the package-private setters
 * (certificates, signature, symmetric key, an already initialised cipher), then calls write once.
 * write picks sections from the PemOptions flags. createDekInfo and appendKeyInfo add the cipher
 * description and the RSA-wrapped symmetric key. The recipient list and the cipher state are the
 * only state shared between those helpers and write.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class PemHeader
{
    /**
     * Chooses the RSA transformation used in appendKeyInfo: OAEP when true, PKCS#1 v1.5 otherwise;
     * whoever reads the archive must be told the same choice, since the header text does not
     * record it.
     */
    private boolean useOaep;
    /**
     * Raw signature bytes; write emits them as is for a signed-only archive, or encrypted under
     * symmetricKey when the archive is also encrypted.
     */
    private byte[] signature;
    /**
     * Untyped list that holds only X509Certificate entries; write casts each one and emits them in
     * insertion order, and duplicates are written twice.
     */
    private List recipientCertificates;
    private X509Certificate originatorCertificate;
    private X509Certificate verificationCertificate;
    /**
     * Key under which the archive body is encrypted; it is wrapped once for the originator and
     * once per recipient, and also used to re-initialise the cipher for encrypting the signature.
     */
    private SecretKey symmetricKey;
    /**
     * Must already be initialised before write is called, because createDekInfo reads its IV,
     * block size or encoded parameters from it.
     */
    private Cipher cipher;
    private PemOptions options;

    void setUseOaep(boolean set)
    {
        useOaep = set;
    }

    void addRecipientCertificate(X509Certificate cert)
    {
        recipientCertificates.add(cert);
    }

    void setVerificationCertificate(X509Certificate cert)
    {
        verificationCertificate = cert;
    }

    void setOriginatorCertificate(X509Certificate cert)
    {
        originatorCertificate = cert;
    }

    void setSignature(byte[] sig)
    {
        signature = sig;
    }

    void setSymmetricKey(SecretKey key)
    {
        symmetricKey = key;
    }

    void setCipher(Cipher cipher)
    {
        this.cipher = cipher;
    }

    private String getRecipientId(X509Certificate cert)
    {
        return new X509CertificateWrapper(cert).getHistoryName();
    }

    private String toHexString2(byte[] bytes)
    {
        return new ByteArray(bytes).toHexString();
    }

    /**
     * Turns the configured encryption algorithm into one DEK-Info line, taking the IV from the
     * live cipher and the key length from the options; any algorithm outside the recognised set
     * throws instead of writing a partial header.
     */
    private String createDekInfo()
            throws ArchiveAlgorithmException
    {
        String dekInfo;
        // For AES the line carries hex IV, key bits and block bits, e.g. AES-256 gives "DEK-Info:
        // AES-CBC,<hex IV>,256,128" since a 16-byte block times 8 is 128.
        if(options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.id_aes256_CBC) ||
           options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.id_aes192_CBC) ||
           options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.id_aes128_CBC))
            dekInfo = "DEK-Info: AES-CBC," + toHexString2(cipher.getIV()) + ","
                      + options.getKeyLength() + "," + cipher.getBlockSize() * 8 + "\r\n";
        else
            if(options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast5CBC))
                dekInfo = "DEK-Info: CAST5-CBC," + toHexString2(cipher.getIV()) + "," + options.getKeyLength() + "\r\n";
            else
                if(options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast3CBC))
                    dekInfo = "DEK-Info: CAST3-CBC," + toHexString2(cipher.getIV()) + "," + options.getKeyLength() + "\r\n";
                else
                    if(options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.des_EDE3_CBC))
                        dekInfo = "DEK-Info: DES-EDE3-CBC," + toHexString2(cipher.getIV()) + "\r\n";
                    else
                        if(options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.desCBC))
                            dekInfo = "DEK-Info: DES-CBC," + toHexString2(cipher.getIV()) + "\r\n";
                        else
                            if(options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.ideaCBC))
                                dekInfo = "DEK-Info: IDEA-CBC," + toHexString2(cipher.getIV()) + "," + options.getKeyLength() + "\r\n";
                            else
                                if(options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.rc2CBC))
                                {
                                    // RC2 is described by its full DER-encoded AlgorithmParameters
                                    // in Base64 rather than a hex IV, so the reader gets
                                    // everything the cipher needs in one field.
                                    byte enc[] = null;
                                    AlgorithmParameters algparams = cipher.getParameters();
                                    try
                                    {
                                        enc = algparams.getEncoded();
                                    }
                                    catch(IOException e)
                                    {
                                        throw new ArchiveAlgorithmException("Could not encode RC2 parameters for encryption", e);
                                    }
                                    dekInfo = "DEK-Info: RC2-CBC," + Util.toASCIIString(Util.Base64Encode(enc)) + "\r\n";
                                } else
                                {
                                    throw new ArchiveAlgorithmException("Unknown encryption algorithm used to encrypt archive!");
                                }
        return dekInfo;
    }

    /**
     * Wraps the symmetric key with the public key of the given certificate and appends a
     * "Key-Info: RSA," line followed by the wrapped key in Base64 on its own line. Any provider or
     * key failure is rethrown as ArchiveException.
     */
    private void appendKeyInfo(StringBuffer sb, X509Certificate cert, javax.crypto.SecretKey aesKey)
            throws ArchiveException
    {
        byte enckey[] = null;
        try
        {
            Cipher rsaCipher;
            if(useOaep)
                rsaCipher = Cipher.getInstance("RSA/OAEP/PKCS1Padding");
            else
                rsaCipher = Cipher.getInstance("RSA/2/PKCS1Padding");
            // Passing a certificate to Cipher.init makes JCE use its public key, so only the
            // holder of the matching private key can unwrap the symmetric key.
            rsaCipher.init(Cipher.WRAP_MODE, cert);
            enckey = rsaCipher.wrap(aesKey);
        }
        catch(Exception e)
        {
            throw new ArchiveException("Could not protect Archive symmetric encryption key", e);
        }
        sb.append("Key-Info: RSA,\r\n");
        sb.append(Util.toASCIIString(Util.Base64Encode(enckey)));
        sb.append("\r\n");
    }

    /**
     * Assembles the whole header in memory and then writes it in one call, returning the number of
     * bytes written so the caller knows where the body starts. Preconditions: the options must be
     * set; encryption needs the cipher, symmetricKey and originatorCertificate; signing needs
     * verificationCertificate and signature. The order of sections is fixed: processing type,
     * encryption info, signer info, recipients, compression.
     */
    public int write(OutputStream output)
            throws ArchiveException, IOException
    {
        StringBuffer sb = new StringBuffer(16384);
        if(options.isEncrypted())
            sb.append("Proc-Type: 4,ENCRYPTED\r\n");
        else
            sb.append("Proc-Type: 4,MIC-ONLY\r\n");
        sb.append("Content-Domain: RFC822\r\n");
        sb.append("EntrustFile-Version: 2.0\r\n");
        // The originator's own certificate and wrapped key come before any recipient, so the
        // originator can later decrypt the archive too.
        if(options.isEncrypted())
        {
            sb.append(createDekInfo());
            sb.append("Originator-Certificate:\r\n");
            try
            {
                sb.append(Util.toASCIIString(Util.Base64Encode(originatorCertificate.getEncoded())));
                sb.append("\r\n");
            }
            catch(Exception e)
            {
                throw new ArchiveException("Could not encode originator encryption certificate for PEM header", e);
            }
            appendKeyInfo(sb, originatorCertificate, symmetricKey);
        }
        if(options.isSigned())
        {
            sb.append("Originator-Certificate:\r\n");
            try
            {
                sb.append(Util.toASCIIString(Util.Base64Encode(verificationCertificate.getEncoded())));
                sb.append("\r\n");
            }
            catch(Exception e)
            {
                throw new ArchiveException("Could not encode originator verification certificate for PEM header", e);
            }
            // The MIC-Info label follows the signer's public key algorithm, compared without
            // regard to case; any name other than RSA, DSA or ECDSA aborts the write with
            // ArchiveAlgorithmException.
            String sig_algorithm = verificationCertificate.getPublicKey().getAlgorithm();
            if(sig_algorithm.equalsIgnoreCase("RSA"))
                sb.append("MIC-Info: SHA1, RSA,\r\n");
            else
                if(sig_algorithm.equalsIgnoreCase("DSA"))
                    sb.append("MIC-Info: SHA1, DSA,\r\n");
                else
                    if(sig_algorithm.equalsIgnoreCase("ECDSA"))
                        sb.append("MIC-Info: SHA1, ECDSA,\r\n");
                    else
                        throw new ArchiveAlgorithmException("The signature algorithm used to sign is " + sig_algorithm + ", but Entrust Archive format only supports RSA with SHA-1, DSA, and ECDSA");
            byte bsignature[] = null;
            if(options.isEncrypted())
            {
                try
                {
                    // Re-initialising in mode 1 (Cipher.ENCRYPT_MODE) with the parameters the
                    // cipher already holds restarts it at the same IV, so the signature is
                    // encrypted independently of any data the cipher has processed; the reader
                    // likewise decrypts the signature with a freshly initialised cipher.
                    AlgorithmParameters params = cipher.getParameters();
                    cipher.init(1, symmetricKey, params);
                    bsignature = cipher.doFinal(signature);
                }
                catch(Exception e)
                {
                    throw new ArchiveException("Could not encrypt Entrust Archive signature", e);
                }
            } else
            {
                bsignature = signature;
            }
            sb.append(Util.toASCIIString(Util.Base64Encode(bsignature)));
            sb.append("\r\n");
        }
        if(options.isEncrypted())
        {
            // One Recipient-ID block plus key info per certificate; an empty list simply leaves
            // the archive readable only by the originator.
            for(int i = 0; i < recipientCertificates.size(); i++)
            {
                sb.append("Recipient-ID-Asymmetric:\r\n");
                sb.append(getRecipientId((X509Certificate)recipientCertificates.get(i)));
                sb.append("\r\n");
                appendKeyInfo(sb, (X509Certificate)recipientCertificates.get(i), symmetricKey);
            }

        }
        if(options.isCompressed())
            sb.append("Compress-Info: CM-1\r\n");
        // The header is encoded as ASCII bytes, so the returned length equals the number of
        // characters in the buffer.
        byte bheader[] = Util.toASCIIBytes(sb.toString());
        output.write(bheader);
        return bheader.length;
    }

    /**
     * Keeps the given options by reference, so later changes to them still affect what write
     * emits; the recipient list starts empty.
     */
    PemHeader(PemOptions opts)
    {
        options = opts;
        recipientCertificates = new ArrayList();
    }
}
