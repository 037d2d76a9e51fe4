/*
 * DSA signature that hashes its input with SHA-1 and hands only the finished digest to an
 * EntrustRawDSAPKCS11, which signs on a token or verifies in software. Data goes through
 * engineUpdate into messageDigest; engineSign and engineVerify finish the digest, feed it to
 * rawSigner, record it in lastDigest and return the raw result. Init and parameter calls go
 * straight to rawSigner, and getDigest exposes the digest of the latest sign or verify. The
 * constructor fixes the digest algorithm, and a missing SHA-1 provider ends construction with an
 * unchecked SecurityException.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * EntrustDSAPKCS11 implements DSA with SHA1, delegating the raw
 * signature operation to EntrustRawDSAPKCS11.
 */
public final class EntrustDSAPKCS11 extends EntrustDSA
{

    //////////////////// Public method-Signature interface /////////////////

    public EntrustDSAPKCS11()
    {
        AlgorithmID algid = null;
        try
        {
            algid = AlgorithmID.MessageDigestAlgs.id_sha1;
            messageDigest = algid.getMessageDigestInstance();
        } catch (NoSuchAlgorithmException e)
        {
            // algid is assigned before getMessageDigestInstance runs, so it is set when this
            // message is built.
            throw new SecurityException("The 'DSA' digital signature algorithm requires a JCA/JCE cryptographic service provider (CSP) be installed that supports the '" + algid.getJCAAlgName() + "' message digest algorithm: " + e.toString());
        }
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        // Clearing lastDigest makes getDigest return null until the next sign or verify after
        // re-initialising.
        lastDigest = null;
        rawSigner.engineInitVerify(publicKey);
    }

    protected void engineInitSign(java.security.PrivateKey privateKey)
            throws InvalidKeyException
    {
        lastDigest = null;
        rawSigner.engineInitSign(privateKey);
    }

    protected void engineUpdate(byte b) throws SignatureException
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
        // digest() resets messageDigest, so the next message starts clean; its 20 bytes match the
        // exact 20-byte input EntrustRawDSAPKCS11 demands when signing with a token key.
        byte[] digest = messageDigest.digest();
        rawSigner.engineUpdate(digest, 0, digest.length);
        // Stored after rawSigner took the digest but before signing, so it is set even if the raw
        // sign then throws.
        lastDigest = digest;
        return rawSigner.engineSign();
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] digest = messageDigest.digest();
        rawSigner.engineUpdate(digest, 0, digest.length);
        lastDigest = digest;
        return rawSigner.engineVerify(sigBytes);
    }

    protected void engineSetParameter(String key, Object value) throws InvalidParameterException
    {
        // Goes through rawSigner on to its EntrustRawDSA software signer.
        rawSigner.engineSetParameter(key, value);
    }

    protected Object engineGetParameter(String key) throws InvalidParameterException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return rawSigner.engineGetParameter(key);
    }


 /**
  * Returns the digest computed by the last sign or verify operation.
  */
 public byte[] getDigest()
 {
     SecurityEngine.assertCryptoOperationsAllowed();
     // Returns the stored array itself, so callers holding it share those bytes with this object.
     return lastDigest;
 }

    //////////////////// private data members ///////////////////////////
    private MessageDigest       messageDigest;
    /**
     * Each signature object owns its own raw signer, created by the field initialiser before the
     * constructor body runs.
     */
    private EntrustRawDSAPKCS11 rawSigner = new EntrustRawDSAPKCS11();
    private byte[]              lastDigest;
}
