/*
 * ECDSA signature over SHA-1: input is hashed here and the digest is passed to an EntrustRawECDSA
 * that signs or verifies it. Both init methods reset messageDigest and clear lastDigest, so a
 * reused object drops any partly hashed data. engineSign and engineVerify finish the digest, hand
 * it to rawSigner, record it for getDigest and return the raw signer's result. Every parameter
 * setter and getter throws, so nothing can be tuned through the JCA parameter calls.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.signature.ExtendedSignature;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ObjectID;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * EntrustECDSA implements ECDSA with SHA1.
 *
 **/
public class EntrustECDSA extends Signature implements ExtendedSignature
{

    //////////////////// Public method-Signature interface /////////////////

    public EntrustECDSA()
    {
        // Signature.getAlgorithm reports this name for the object.
        super("SHAwithECDSA");
        AlgorithmID algid = null;
        try
        {
            algid = AlgorithmID.MessageDigestAlgs.id_sha1;
            messageDigest = algid.getMessageDigestInstance();
        } catch (NoSuchAlgorithmException e)
        {
            // A missing SHA-1 provider ends construction with an unchecked SecurityException
            // rather than a checked exception.
            throw new SecurityException("The 'SHAwithECDSA' digital signature algorithm requires a JCA/JCE cryptographic service provider (CSP) be installed that supports the '" + algid.getJCAAlgName() + "' message digest algorithm: " + e.toString());
        }
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        lastDigest = null;
        // Without this reset, bytes hashed before a re-init would be folded into the next
        // signature or check.
        messageDigest.reset();
        rawSigner.engineInitVerify(publicKey);
    }

    protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException
    {
        lastDigest = null;
        messageDigest.reset();
        rawSigner.engineInitSign(privateKey);
    }

    protected void engineUpdate(byte b)
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        messageDigest.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        messageDigest.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        // digest() resets messageDigest as it returns, so the next message is hashed from empty.
        byte[] digest = messageDigest.digest();
        rawSigner.engineUpdate(digest, 0, digest.length);
        lastDigest = digest;
        return rawSigner.engineSign();
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] digest = messageDigest.digest();
        rawSigner.engineUpdate(digest, 0, digest.length);
        // Recorded even when verification returns false, so getDigest shows which digest was
        // checked.
        lastDigest = digest;
        return rawSigner.engineVerify(sigBytes);
    }

    protected void engineSetParameter(String key, Object value) throws InvalidParameterException
    {
        // Refused outright, as are the spec-based setter and engineGetParameter below, so neither
        // the digest nor rawSigner can be changed or read this way.
        throw new InvalidParameterException("The method engineSetParameter is not supported.");

    }

    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException("The method engineSetParameter is not supported.");
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        throw new InvalidParameterException("The getParameter(String param) method is not supported for security reasons.");
    }

    public byte[] getDigest()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Returns the stored array itself, or null before the first sign or verify after an init.
        return lastDigest;
    }

    //////////////////// private data members ///////////////////////////
    private MessageDigest  messageDigest;
    /**
     * Each instance owns its raw signer, created before the constructor body runs.
     */
    private EntrustRawECDSA rawSigner = new EntrustRawECDSA();
    private byte[]         lastDigest;

    public static final ObjectID ecdsaWithSHA1 = new ObjectID("1.2.840.10045.4.1");
    public static final ObjectID ecdsa = new ObjectID("1.2.840.10045.4");

    private static final String ALGORITHM_NAME = "SHAwithECDSA";

}
