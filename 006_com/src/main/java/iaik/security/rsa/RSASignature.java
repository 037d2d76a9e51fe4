/*
 * Implements RSA signing and verifying for the JCA Signature API. Data fed through engineUpdate
 * goes into the subclass's MessageDigest. Signing wraps the digest in a DigestInfo-shaped SEQUENCE
 * (algorithm ID, then digest OCTET STRING) and encrypts it with a PKCS#1-padded RSA cipher.
 * Verifying decrypts the signature and compares it with a precomputed encoding that has the fresh
 * digest copied into its tail. engineInitSign or engineInitVerify must run first, because only
 * they create the cipher.
 */
package iaik.security.rsa;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ASN1;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

/**
 * Subclasses choose the digest: they pass the AlgorithmID and a matching MessageDigest to the
 * constructor.
 */
public abstract class RSASignature extends Signature {

    protected MessageDigest hash = null;

    private AlgorithmID algorithmId = null;

    private Cipher cipher;
    /**
     * Holds the DER encoding of the SEQUENCE with a zero-filled digest. The digest is the last
     * field, so its bytes are the final getDigestLength() bytes, for example the last 20 for a
     * 20-byte digest.
     */
    private byte[] digestInfoTemplate;


    /**
     * Joins the AlgorithmID's name with "withRSA", so the name "X" gives "XwithRSA". The result is
     * used as the Signature algorithm name and in error messages.
     */
    static String getAlgorithmName(AlgorithmID signatureAlgorithm) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(signatureAlgorithm.getName());
        buffer.append("withRSA");

        return buffer.toString();
    }


    /**
     * Turns NoSuchAlgorithmException into an unchecked SecurityException. signatureAlgorithm is
     * used only to build the message text.
     */
    static MessageDigest getMessageDigest(AlgorithmID signatureAlgorithm,
                                                 com.solrator.toolkit.asn1.structures.AlgorithmID digestAlgorithm)
    {
        try {
            return digestAlgorithm.getMessageDigestInstance();
        } catch (NoSuchAlgorithmException e) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("The '");
            buffer.append(getAlgorithmName(signatureAlgorithm));
            buffer.append("' digital signature algorithm requires a JCA/JCE cryptographic service provider ");
            buffer.append("(CSP) be installed that supports the '");
            buffer.append(digestAlgorithm.getJCAAlgName());
            buffer.append("' message digest algorithm: ");
            buffer.append(e.toString());

            throw new SecurityException(buffer.toString());
        }
    }


    protected RSASignature(AlgorithmID algorithmId, MessageDigest hash) {
        super(getAlgorithmName(algorithmId));
        this.algorithmId = algorithmId;
        this.hash = hash;

        // The template is built once per instance and reused by every verify call.
        SEQUENCE s = new SEQUENCE();
        s.addComponent(this.algorithmId.toASN1Object());
        s.addComponent(new OCTET_STRING(new byte[hash.getDigestLength()]));

        this.digestInfoTemplate = DerCoder.encode(s);
    }

    //--------------------------------------------------------------------------
    // implementation for java.security.Signature
    //--------------------------------------------------------------------------

    protected void engineInitVerify(java.security.PublicKey puk)
        throws java.security.InvalidKeyException {
        try {
            // A new cipher comes from a named provider on each init. The public key in
            // DECRYPT_MODE recovers the padded block. Failures other than InvalidKeyException are
            // rethrown as InvalidKeyException.
            this.cipher = Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust");
            this.cipher.init(Cipher.DECRYPT_MODE, puk);
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidKeyException("InitVerify error: " + ex.toString()); 
        }
    }


    protected void engineInitSign(java.security.PrivateKey prk)
        throws java.security.InvalidKeyException {
        try {
            this.cipher = Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust");
            this.cipher.init(Cipher.ENCRYPT_MODE, prk);
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidKeyException("InitSign error: " + ex.toString());
        }
    }


    protected byte[] engineSign()
        throws SignatureException {
	    SecurityEngine.assertCryptoOperationsAllowed();
        // digest() also resets the hash, so the object can sign again after a new round of
        // updates.
        byte[] digestValue = hash.digest();

        SEQUENCE s = new SEQUENCE();
        s.addComponent(this.algorithmId.toASN1Object());
        s.addComponent(new OCTET_STRING(digestValue));

        byte[] result = null;
        try {
            // Any cipher failure, including one from a missing init, is reported as
            // SignatureException.
            result = cipher.doFinal(new ASN1(s).toByteArray());
        } catch (Exception ex) {
            throw new SignatureException("Signing error: " + ex.toString());
        }

        return result;
    }


    protected boolean engineVerify(byte[] sigBytes)
        throws java.security.SignatureException {
		SecurityEngine.assertCryptoOperationsAllowed();
        // The digest is taken before decryption, so the hash is reset even when decryption throws.
        byte[] digestValue = hash.digest();

        byte[] decryptedBytes;
        try {
            decryptedBytes = cipher.doFinal(sigBytes);
        } catch (Exception ex) {
            throw new SignatureException("Signature decryption error: " + ex.toString());
        }

        // Overwrites the template's trailing digest bytes in place. Verification passes only if
        // the algorithm encoding, lengths and digest all match byte for byte; Arrays.equals also
        // returns false when the lengths differ.
        System.arraycopy(digestValue, 0, digestInfoTemplate, digestInfoTemplate.length - digestValue.length, digestValue.length);

        return java.util.Arrays.equals(digestInfoTemplate, decryptedBytes);
    }


    protected void engineUpdate(byte b) {
		SecurityEngine.assertCryptoOperationsAllowed();
        hash.update(b);
    }


    protected void engineUpdate(byte[] buffer, int offset, int len) {
		SecurityEngine.assertCryptoOperationsAllowed();
        hash.update(buffer, offset, len);
    }


    /**
     * @param param Not used!
     * @param objparam Not used!
     */
    protected void engineSetParameter(String param, Object objparam) throws InvalidParameterException
    {
        // No parameters are supported, so any call throws.
        throw new InvalidParameterException("Method not supported!");
    }


    /**
     * @param param Not used!
     */
    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        throw new InvalidParameterException("Method not supported!");
    }

}
