/*
 * ECDSA signature that does no hashing of its own and passes each operation unchanged to an
 * EcdsaWithNoneSignature built in the constructor. EntrustECDSA feeds it a finished SHA-1 digest,
 * so the bytes given to update are what gets signed or verified. The constructor calls
 * Entrust.checkLicense before creating the inner signer. Every parameter method throws, and
 * getDigest reports the digest kept by the inner signer.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.ec.EcdsaWithNoneSignature;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * EntrustRawECDSA implements raw ECDSA.
 *
 **/
public final class EntrustRawECDSA extends Signature
{

    //////////////////// Public method-Signature interface /////////////////

    public EntrustRawECDSA()
    {
        // Although this class does no hashing, Signature.getAlgorithm reports this name for it.
        super("SHAwithECDSA");
        // The license check runs first, so the inner signer is only created if it returns
        // normally.
        Entrust.checkLicense();
        ecdsaSigner = new EcdsaWithNoneSignature();

    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        ecdsaSigner.initVerify(publicKey);
    }

    protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException
    {
        ecdsaSigner.initSign(privateKey);
    }

    protected void engineUpdate(byte b) throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        ecdsaSigner.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        ecdsaSigner.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The result comes straight from the inner signer, with no re-encoding here.
        return ecdsaSigner.sign();
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        return ecdsaSigner.verify(sigBytes);
    }

    protected void engineSetParameter(String key, Object value) throws InvalidParameterException
    {
        // Refused outright, as are the spec-based setter and engineGetParameter below, so the
        // inner signer cannot be configured or read through this object.
        throw new InvalidParameterException("The method engineSetParameter is not supported.");
    }

    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
    {
        throw new InvalidParameterException("The method engineSetParameter is not supported.");
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        throw new InvalidParameterException("The getParameter(String param) method is not supported for security reasons.");
    }

    public byte[] getDigest()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Whatever the inner signer kept from its latest sign or verify is returned here.
        return ecdsaSigner.getDigest();
    }

    //////////////////// private data members ///////////////////////////
    private EcdsaWithNoneSignature ecdsaSigner;

}
