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

/**
 * Base class for all digital signature algorithm provider implementation
 * classes.
 */
public abstract class DigitalSignatureImpl
{
    /**
     * Set by subclass constructors; null until then.
     */
    private DigestAlgorithmInfo digestAlgInfo;

    private SecureRandom explicitPrng;
    private SecureRandom defaultPrng;

    /**
     * Protected constructor to prevent direct instantiation.
     */
    protected DigitalSignatureImpl() { }

    /**
     * Sets explicit PRNG to use for this digital signature algorithm
     * implementation. This method is package-private.
     *
     * @param prng the explicit PRNG to use; may be null in which case the
     *        default PRNG of the Entrust provider will be used.
     */
    final void setPrng(SecureRandom prng) { this.explicitPrng = prng; }

    /**
     * Gets the PRNG to be used by this digital signature algorithm.
     *
     * @return the PRNG.
     */
    protected final SecureRandom getPrng()
    {
        // An explicit PRNG always wins. Because each initSign calls setPrng, a null there discards
        // a PRNG given to an earlier initSign.
        if (explicitPrng != null) { return explicitPrng; }
        // The provider default is fetched on first use and then cached in this instance.
        if (defaultPrng == null) { defaultPrng = Entrust.getDefaultSecureRandomInstance(); }
        return defaultPrng;
    }

    /**
     * Sets the hashing/digesting algorithm to be used for this digital
     * signature algorithm.
     *
     * @param digestAlgInfo the digest algorithm to be used.
     */
    protected final void setDigestAlgInfo(DigestAlgorithmInfo digestAlgInfo)
    {
        this.digestAlgInfo = digestAlgInfo;
    }

    /**
     * Gets the digest algorithm to be used for this digital signature algorithm.
     *
     * @return the digest algorithm to be used; will be null if the algorithm
     *         hasn't been set.
     */
    protected final DigestAlgorithmInfo getDigestAlgInfo() { return digestAlgInfo; }

    /**
     * true: the data passed to update is digested by the implementation. false: the data passed to
     * update is already a digest value.
     */
    protected abstract void configureDigestAlg(boolean hashValue);

    protected abstract void engineInitSign
        (PrivateKey key, AlgorithmParameterSpec params) throws InvalidKeyException;

    protected abstract void engineInitVerify
        (PublicKey key, AlgorithmParameterSpec params) throws InvalidKeyException;

    protected abstract void engineUpdate(byte input) throws SignatureException;

    protected abstract void engineUpdate(byte[] input, int offset, int len)
            throws SignatureException;

    protected abstract byte[] engineSign() throws SignatureException;

    protected abstract int engineSign
            (byte[] outbuf, int offset, int len) throws SignatureException;

    protected abstract boolean engineVerify(byte[] sigBytes)
            throws SignatureException;

    protected abstract boolean engineVerify(byte[] sigBytes, int offset, int len)
            throws SignatureException;

    /**
     * Gets the digest value of the data that was signed, or to be verified.
     *
     * @return the digest value; may be null if no digest value is available.
     */
    protected abstract byte[] getDigest();

    /**
     * Describes a digest: its JCA name, its MS-CAPI digest name (null where there is none) and its
     * output size in bytes.
     */
    public static final class DigestAlgorithmInfo
    {
        public static final DigestAlgorithmInfo MD2;
        public static final DigestAlgorithmInfo MD5;

        public static final DigestAlgorithmInfo SHA1;
        public static final DigestAlgorithmInfo SHA224;
        public static final DigestAlgorithmInfo SHA256;
        public static final DigestAlgorithmInfo SHA384;
        public static final DigestAlgorithmInfo SHA512;

        /**
         * Combined digest of 36 bytes = 20 (SHA-1) + 16 (MD5).
         */
        public static final DigestAlgorithmInfo SSL3_SHAMD5;

        /**
         * Keyed by the OID from AlgorithmID.getAlgorithm(); SSL3_SHAMD5 is not entered, so it
         * cannot be found by getInstance.
         */
        private static final Map algorithmsByOid = new HashMap(10);

        static
        {
            /* START MD2 class initialization */
                final AlgorithmID md2AlgId =
                    (AlgorithmID) AlgorithmID.MessageDigestAlgs.md2.clone();
                // Parameters are set on a clone rather than on the shared AlgorithmID constant.
                md2AlgId.setParameters(new NULL());
                // 16-byte output; with no MS-CAPI name, initCapiDigest rejects MD2.
                MD2 = new DigestAlgorithmInfo(md2AlgId.getJCAAlgName(), null, 16);
                algorithmsByOid.put(md2AlgId.getAlgorithm(), MD2);
            /* END MD2 class initialization */

            /* START MD5 class initialization */
                final AlgorithmID md5AlgId =
                    (AlgorithmID) AlgorithmID.MessageDigestAlgs.md5.clone();
                md5AlgId.setParameters(new NULL());
                MD5 = new DigestAlgorithmInfo(md5AlgId.getJCAAlgName(), "MD5CAPI", 16);
                algorithmsByOid.put(md5AlgId.getAlgorithm(), MD5);
            /* END MD5 class initialization */

            /* START SHA1 class initialization */
                final AlgorithmID sha1AlgId =
                    (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha1.clone();
                sha1AlgId.setParameters(new NULL());
                SHA1 = new DigestAlgorithmInfo(sha1AlgId.getJCAAlgName(), "SHA1CAPI", 20);
                algorithmsByOid.put(sha1AlgId.getAlgorithm(), SHA1);
            /* END SHA1 class initialization */

            /* START SHA224 class initialization */
                final AlgorithmID sha224AlgId =
                    (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha224.clone();
                sha224AlgId.setParameters(new NULL());
                // 28-byte output and no MS-CAPI name.
                SHA224 = new DigestAlgorithmInfo(sha224AlgId.getJCAAlgName(), null, 28);
                algorithmsByOid.put(sha224AlgId.getAlgorithm(), SHA224);
            /* END SHA224 class initialization */

            /* START SHA256 class initialization */
                final AlgorithmID sha256AlgId =
                    (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha256.clone();
                sha256AlgId.setParameters(new NULL());
                SHA256 = new DigestAlgorithmInfo(sha256AlgId.getJCAAlgName(), "SHA256CAPI", 32);
                algorithmsByOid.put(sha256AlgId.getAlgorithm(), SHA256);
            /* END SHA256 class initialization */

            /* START SHA384 class initialization */
                final AlgorithmID sha384AlgId =
                    (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha384.clone();
                sha384AlgId.setParameters(new NULL());
                SHA384 = new DigestAlgorithmInfo(sha384AlgId.getJCAAlgName(), "SHA384CAPI", 48);
                algorithmsByOid.put(sha384AlgId.getAlgorithm(), SHA384);
            /* END SHA384 class initialization */

            /* START SHA512 class initialization */
                final AlgorithmID sha512AlgId =
                    (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha512.clone();
                sha512AlgId.setParameters(new NULL());
                SHA512 = new DigestAlgorithmInfo(sha512AlgId.getJCAAlgName(), "SHA512CAPI", 64);
                algorithmsByOid.put(sha512AlgId.getAlgorithm(), SHA512);
            /* END SHA512 class initialization */

            // Combined SHA-1/MD5 digest; not registered for lookup by OID
            SSL3_SHAMD5 = new DigestAlgorithmInfo("SSL3-SHAMD5", "SSL3-SHAMD5CAPI", 36);
        }

        private String jcaAlgName;
        private String capiAlgName;
        private int digestSize;

        /**
         * Gets the DigestAlgorithmInfo instance for the specified algorithm.
         *
         * @param algId the algorithm whose DigestAlgorithmInfo is to be returned; cannot be null.
         *
         * @throws java.security.NoSuchAlgorithmException if the given algorithm is not supported.
         */
        public static DigestAlgorithmInfo getInstance(AlgorithmID algId)
            throws NoSuchAlgorithmException
        {
            DigestAlgorithmInfo digestAlg = null;

            if (algId != null) { digestAlg = (DigestAlgorithmInfo) algorithmsByOid.get(algId.getAlgorithm()); }

            // Any OID not in the table ends here.
            if (digestAlg == null) {
                throw new NoSuchAlgorithmException(
                    "The digest algorithm '" + algId.toMessageString() + "' is not supported in the " +
                    "Entrust digital signature algorithm architecture"
                );
            }

            return digestAlg;
        }

        /**
         * Private, so the static constants built in this class are the only instances.
         */
        private DigestAlgorithmInfo(String jcaAlgName, String capiAlgName, int digestSize)
        {
            this.jcaAlgName = jcaAlgName;
            this.capiAlgName = capiAlgName;
            this.digestSize = digestSize;
        }

        /**
         * Package-private accessors; getDigestAlgName is the public view of the same JCA name.
         */
        String getJcaAlgName() { return this.jcaAlgName; }
        String getCapiAlgName() { return this.capiAlgName; }
        public String getDigestAlgName() { return this.jcaAlgName; }
        public int getDigestSize() { return this.digestSize; }
    }
}
