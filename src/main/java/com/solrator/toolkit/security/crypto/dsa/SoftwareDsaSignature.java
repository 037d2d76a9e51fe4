/*
 * Signs and verifies DSA signatures in software over a digest computed before the engine methods
 * are reached. Either engineInit routes to initKey, which accepts a plain DSA private or public
 * key. It also accepts a confined DSA private key, which is unmasked into a decoded private key
 * only when its key usage allows signing. initKey stores x or y together with the domain
 * parameters p, q and g. Signing draws a fresh k for each call and returns r and s as a DER
 * SEQUENCE of two INTEGERs; verification decodes that form and checks it against y. The static
 * factory builds a concrete implementation by class name under doPrivileged.
 */
package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * <br>
 * <b>***** Implementation for internal toolkit use only. *****</b>
 */
abstract class SoftwareDsaSignature extends DigitalSignatureWithSoftDigestImpl
{
     /**
      * Set by each successful init; signDigest and verifySignature read p, q and g from it.
      */
     DSAParams params;       // The DSA domain parameters

     /**
      * Read by signDigest, so signing requires a private-key init.
      */
     private BigInteger privateValue; // The 'x' value
     /**
      * Read by verifySignature, so verification requires a public-key init; because initKey clears
      * both values, only the one matching the last key is set.
      */
     private BigInteger publicValue;  // The 'y' value


    SoftwareDsaSignature(DigestAlgorithmInfo digestAlgInfo) { setDigestAlgInfo(digestAlgInfo); }    
    
    
    /** 
     * Static factory to return instances of the desired implementation if it is known
     * by its class name. Any failure results in an UNCHECKED exception that should be
     * caught by the JCA/JCE framework.
     */
    static DigitalSignatureImpl createImplementation(String implClassName)
        throws RuntimeException
    {
    // ImplInstantiator loads the class reflectively, makes its no-argument constructor accessible
    // and calls it; doPrivileged runs that reflection with this code's permissions rather than the
    // caller's.
    try
        {
        /* Attempt to instantiate the desired implementation. */
        return (DigitalSignatureImpl) AccessController.doPrivileged(
            new ImplInstantiator(implClassName));              
        }
    catch (Exception e)
        {
        // Any failure, such as an unknown class, a missing constructor or a class that is not a
        // DigitalSignatureImpl, is rethrown unchecked with the class name.
        throw new RuntimeException(
            "Unable to instantate an instance of the DSA signature implementation '" + 
            implClassName + "'", e);
        } 
    }
    
    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineInit(java.security.PublicKey, 
     *                 java.security.spec.AlgorithmParameterSpec)
     */
    protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params)
        throws InvalidKeyException
    {
        initKey(publicKey, params);
    }
    
    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineInit(java.security.PrivateKey, 
     *                 java.security.spec.AlgorithmParameterSpec)
     */
    protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec params) 
        throws InvalidKeyException
    {
        initKey(privateKey, params);
    }

    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineSignUsingDigest(byte[])
     */
    protected final byte[] engineSignUsingDigest(byte[] digest) 
        throws SignatureException
    {
        return signDigest(digest);
    }

    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineSignUsingDigest(byte[], byte[], int, int)
     */
    protected final int engineSignUsingDigest(byte[] digest, byte[] outbuf, int offset, int length) 
        throws SignatureException
    {
        // The DER length varies because INTEGER drops leading zero bytes and adds a zero byte when
        // the top bit is set; for a 160-bit q the result is at most 48 bytes.
        byte[] signature = signDigest(digest);
        try
            {
            // Only length is compared with the signature; if offset plus the signature length runs
            // past the end of outbuf, arraycopy throws instead.
            if (length < signature.length)
                throw new SignatureException("The output buffer length is too small for the signature");
            System.arraycopy(signature, 0, outbuf, offset, signature.length); 
            return signature.length; 
            }
        finally { SecureUtils.wipe(signature); }
    }

    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineVerifyUsingDigest(byte[], byte[])
     */
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) 
        throws SignatureException
    {
        return verifySignature(digest, signature);
    }

    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl#
     *      engineVerifyUsingDigest(byte[], byte[], int, int)
     */
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int length) 
        throws SignatureException
    {
        // The signature slice is copied so the decoder sees exactly length bytes; the copy is
        // wiped afterwards.
        byte[] sig = new byte[length];
        System.arraycopy(signature, offset, sig, 0, length);
        try { return verifySignature(digest, sig); }
        finally { SecureUtils.wipe(sig); }
    }


    private void initKey(Key key, AlgorithmParameterSpec params) 
        throws InvalidKeyException
    {
        // Any non-null parameter spec is refused, so p, q and g always come from the key.
        if (params != null) 
            throw new InvalidKeyException(
                "Invalid parameters for an DSA signature algorithm; parameters are not supported");

        // Clearing the earlier state first means a failed init never leaves the previous key's
        // values in place.
        privateValue = publicValue = null;
        this.params = null;
        // DsaConfinedPrivateKey implements DSAKey but not DSAPrivateKey, so confined keys reach
        // the third branch.
        if (key instanceof DSAPrivateKey)
            initPrivateKey((DSAPrivateKey)key);
        else if (key instanceof DSAPublicKey)
            initPublicKey((DSAPublicKey)key);
        else if (key instanceof DsaConfinedPrivateKey)
            {
            final DsaConfinedPrivateKey confinedKey = (DsaConfinedPrivateKey)key; 
            // The key usage bound to the confined key is checked before unmasking, so a key
            // without signing usage is never decoded here.
            if (!confinedKey.isSigningAllowed())
                throw new InvalidKeyException(
                    "An attempt was made to sign, but signing is not permitted " +
                    "by the key usage bound to this confined DSA private key");
            // toPrivateKey unmasks the stored data, parses it and wipes the plain bytes; only x
            // and the parameters are kept afterwards.
            initPrivateKey(confinedKey.toPrivateKey());
            }
        else throw new InvalidKeyException(
            "This DSA signature algorithm implementation only operates with certain DSA keys " +
            "that exist in software (memory); unsupported key found " +
            "(" + key.getClass().getName() + ")");
    }

    private void initPublicKey(DSAPublicKey publicKey) throws InvalidKeyException
    {
        publicValue = publicKey.getY();
        DSAParams dsaParams = publicKey.getParams();
        // A public key without domain parameters is rejected, because verification needs p, q and
        // g.
        if (dsaParams == null) 
            throw new InvalidKeyException("The DSA private key is invalid",            
            new InvalidAlgorithmParameterException("DSA domain parameters are missing"));
        this.params = dsaParams;
    }

    private void initPrivateKey(DSAPrivateKey privateKey) throws InvalidKeyException
    {
        // The parameters are taken exactly as the key supplies them.
        privateValue = privateKey.getX();        
        params = privateKey.getParams();
    }

    
    private byte[] signDigest(byte[] digest) throws SignatureException
    {
        BigInteger dsaP = params.getP();
        BigInteger dsaQ = params.getQ();
        BigInteger dsaG = params.getG();

        // Each call draws a new k, so signing the same digest twice gives different signatures.
        SecureRandom prng = getPrng();
          
        byte[] buf = new byte[10];                    // Random bytes drawn but not used
        // For a 160-bit q, elemLength is 20 and k is built from 40 random bytes, so the 320-bit
        // value reduced mod q spreads almost evenly over [0, q).
        int elemLength = (dsaQ.bitLength() + 7) / 8;  // Buffer for k
        byte[] kBuf0 = new byte[elemLength];
        byte[] kBuf1 = new byte[elemLength];
        byte[] kBuf = new byte[2 * elemLength];
        prng.nextBytes(buf);
        prng.nextBytes(kBuf0);
        prng.nextBytes(kBuf1);
        System.arraycopy(kBuf0, 0, kBuf, 0, kBuf0.length);
        System.arraycopy(kBuf1, 0, kBuf, kBuf0.length, kBuf1.length);
        BigInteger k = new BigInteger(1, kBuf).mod(dsaQ);
        // r = (g^k mod p) mod q, the first half of the signature.
        BigInteger r = dsaG.modPow(k, dsaP).mod(dsaQ);
        // s = k^-1 (H + x*r) mod q, with the digest read as an unsigned big-endian integer and
        // truncated to the bit length of q.
        BigInteger s = k.modInverse(dsaQ)
                             .multiply(digestToInteger(digest, dsaQ)
                             .add(privateValue.multiply(r)))
                             .mod(dsaQ);
    
        // The pair is encoded as SEQUENCE { INTEGER r, INTEGER s }, the form that verifySignature
        // decodes.
        SEQUENCE asnSignature = new SEQUENCE();
        asnSignature.addComponent(new INTEGER(r));
        asnSignature.addComponent(new INTEGER(s));
        return DerCoder.encode(asnSignature);
    }

    
    private boolean verifySignature(byte[] digest, byte[] encodedSignature) 
        throws SignatureException 
    {
        BigInteger r, s;
        try 
            {
            // Any decoding failure or unexpected structure makes the signature count as invalid
            // (false) rather than raising SignatureException.
            SEQUENCE asnSignature = (SEQUENCE)DerCoder.decode(encodedSignature);
            r = (BigInteger)(((INTEGER)(asnSignature.getComponentAt(0))).getValue());
            s = (BigInteger)(((INTEGER)(asnSignature.getComponentAt(1))).getValue());
            }
        catch (Exception e) { return false; }

        BigInteger dsaP = params.getP();
        BigInteger dsaQ = params.getQ();
        BigInteger dsaG = params.getG();

        /* Sanity checks */
        if ((r.signum() != 1) || (s.signum() != 1)) return false;
        // Both r and s must lie in [1, q-1], which also keeps s invertible mod the prime q.
        if ((r.compareTo(dsaQ) >= 0) || (s.compareTo(dsaQ) >= 0)) return false;

        // w = s^-1 mod q; then u1 = H*w and u2 = r*w, both reduced mod q.
        BigInteger w = s.modInverse(dsaQ);
        BigInteger u1 = digestToInteger(digest, dsaQ).multiply(w).mod(dsaQ);
        BigInteger u2 = r.multiply(w).mod(dsaQ);

        // The signature is valid when ((g^u1 * y^u2) mod p) mod q equals r, with y being
        // publicValue from the public-key init.
        return r.equals(dsaG.modPow(u1, dsaP)
               .multiply(publicValue.modPow(u2, dsaP))
               .mod(dsaP)
               .mod(dsaQ));
    }


    /**
     * Keeps the leftmost digest bits up to the bit length of q. A 32-byte SHA-256 digest with a
     * 160-bit q gives an excess of 256 - 160 = 96, so h is shifted right by 96 bits. A 20-byte
     * digest with a 256-bit q gives a negative excess, so h is used whole.
     */
    private static BigInteger digestToInteger(byte[] digest, BigInteger q)
    {
        BigInteger h = new BigInteger(1, digest);
        int excess = digest.length * 8 - q.bitLength();
        return (excess > 0) ? h.shiftRight(excess) : h;
    }
}
