/*
 * Defines the per-key-type signature engine that DigitalSignature delegates to, with abstract
 * init, update, sign, verify and digest hooks for subclasses. It stores the digest description a
 * subclass picks and a PRNG. That PRNG is either the one the front end sets before sign init or a
 * default created on first use and kept for the instance's life. The nested DigestAlgorithmInfo is
 * a fixed table of supported digests, each with a JCA name, an optional CAPI name, a length in
 * bytes and an AlgorithmID, found by algorithm identifier.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.NULL;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

public abstract class DigitalSignatureImpl
{
    /**
     * Null until a subclass calls setDigestAlgInfo.
     */
    private DigestAlgorithmInfo digestAlgInfo;

    /**
     * Caller-supplied generator; may be null.
     */
    private SecureRandom prng;

    /**
     * Created at most once and reused by later inits on the same instance, even after a caller
     * PRNG is cleared.
     */
    private SecureRandom defaultPrng;



    protected DigitalSignatureImpl()
    {
    }

    

    /**
     * Called by DigitalSignature before each sign init; a null argument drops any earlier caller
     * PRNG.
     */
    final void setPrng(SecureRandom prng)
    {
        this.prng = prng;
    }



    protected final SecureRandom getPrng()
    {
        // A caller-supplied generator always takes precedence over the default.
        if(prng != null)
            return prng;

        //We need a PRNG but none was provided to us by the user; create a default PRNG.

        if(defaultPrng == null)
            defaultPrng = Entrust.getDefaultSecureRandomInstance();

        return defaultPrng;
    }



    protected final void setDigestAlgInfo(DigestAlgorithmInfo digestAlgInfo)
    {
        // Rejecting null means getDigestAlgInfo returns non-null after any successful call.
        if(digestAlgInfo == null)
            throw new IllegalArgumentException("Digest algorithm information is required; 'digestAlgInfo' cannot be null");

        this.digestAlgInfo = digestAlgInfo;
    }



    protected final DigestAlgorithmInfo getDigestAlgInfo()
    {
        return digestAlgInfo;
    }



    /**
     * Called by DigitalSignature right after every sign or verify init, with the flag given to its
     * constructor.
     */
    protected abstract void configureDigestAlg(boolean capiDigest);


    protected abstract void engineInitSign(PrivateKey privateKey, AlgorithmParameterSpec params)
        throws InvalidKeyException;

    protected abstract void engineInitVerify(PublicKey publicKey, AlgorithmParameterSpec params)
        throws InvalidKeyException;


    protected abstract void engineUpdate(byte b)
        throws SignatureException;

    protected abstract void engineUpdate(byte[] b, int off, int len)
        throws SignatureException;



    protected abstract byte[] engineSign()
        throws SignatureException;

    protected abstract int engineSign(byte[] output, int offset, int len)
        throws SignatureException;

    protected abstract boolean engineVerify(byte[] signature)
        throws SignatureException;

    protected abstract boolean engineVerify(byte[] signature, int offset, int len)
        throws SignatureException;



    /**
     * Reached through DigitalSignature.getDigest once an impl exists.
     */
    protected abstract byte[] getDigest();


    /**
     * The private constructor limits instances to the seven constants below.
     */
    public static final class DigestAlgorithmInfo
    {
        public static final DigestAlgorithmInfo MD2;
        public static final DigestAlgorithmInfo MD5;
        public static final DigestAlgorithmInfo SHA1;
        public static final DigestAlgorithmInfo SSL3_SHAMD5;
        public static final DigestAlgorithmInfo SHA256;
        public static final DigestAlgorithmInfo SHA384;
        public static final DigestAlgorithmInfo SHA512;

        /**
         * Keyed by AlgorithmID.getAlgorithm(); six entries, since SSL3_SHAMD5 has no AlgorithmID
         * and is not registered.
         */
        private static final Map byAlgorithm;

        private String jcaName;
        /**
         * Null for MD2, SHA256, SHA384 and SHA512, which have no CAPI digest here.
         */
        private String capiName;
        /**
         * Digest length in bytes, e.g. 20 for SHA1.
         */
        private int digestLength;
        private AlgorithmID algId;


        public static DigestAlgorithmInfo getInstance(AlgorithmID algId)
            throws NoSuchAlgorithmException
        {
            DigestAlgorithmInfo dai = null;

            // The match depends only on getAlgorithm(), not on any parameters on the caller's
            // AlgorithmID.
            if(algId != null)
                dai = (DigestAlgorithmInfo) byAlgorithm.get(algId.getAlgorithm());

            // Any identifier not in the table, or a null algId, ends here.
            if(dai == null)
                throw new NoSuchAlgorithmException("The digest algorithm '" + algId.toMessageString() + "' is not supported in the Entrust digital signature algorithm architecture");

            return dai;
        }



        static
        {
            byAlgorithm = new HashMap(10);

            // Sets explicit NULL parameters on a clone, not on the shared MessageDigestAlgs
            // constant itself.
            AlgorithmID algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.md2.clone();
            algId.setParameters(new NULL());
            MD2 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 16, algId);
            byAlgorithm.put(algId.getAlgorithm(), MD2);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.md5.clone();
            algId.setParameters(new NULL());
            MD5 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "MD5CAPI", 16, algId);
            byAlgorithm.put(algId.getAlgorithm(), MD5);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha1.clone();
            algId.setParameters(new NULL());
            SHA1 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA1CAPI", 20, algId);
            byAlgorithm.put(algId.getAlgorithm(), SHA1);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha256.clone();
            algId.setParameters(new NULL());
            SHA256 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 32, algId);
            byAlgorithm.put(algId.getAlgorithm(), SHA256);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha384.clone();
            algId.setParameters(new NULL());
            SHA384 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 48, algId);
            byAlgorithm.put(algId.getAlgorithm(), SHA384);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha512.clone();
            algId.setParameters(new NULL());
            SHA512 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 64, algId);
            byAlgorithm.put(algId.getAlgorithm(), SHA512);

            // Built with a null AlgorithmID and left out of byAlgorithm, so getInstance never
            // returns it; it is reachable only through the constant.
            SSL3_SHAMD5 = new DigestAlgorithmInfo("SSL3-SHAMD5", "SSL3-SHAMD5CAPI", 36, null);
        }



        private DigestAlgorithmInfo(String jcaName, String capiName, int digestLength, AlgorithmID algId)
        {
            this.jcaName = jcaName;
            this.capiName = capiName;
            this.digestLength = digestLength;
            this.algId = algId;
        }



        String getJcaName()
        {
            return jcaName;
        }



        String getCapiName()
        {
            return capiName;
        }



        int getDigestLength()
        {
            return digestLength;
        }



        AlgorithmID getAlgId()
        {
            return algId;
        }
    }
}
