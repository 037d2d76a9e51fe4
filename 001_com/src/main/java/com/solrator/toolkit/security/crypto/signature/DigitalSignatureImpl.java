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
 * DigitalSignatureImpl is the abstract base class for all digital signature algorithm
 * implementations. A digital signature algorithm is responsible for using a specific cryptographic
 * algorithm to generate signatures against data using an appropriate signing key pair.
 * 
 * <p>
 * An DigitalSignatureImpl algorithm MUST be initialized prior to performing operations. The
 * algorithm is initialized using the following: algorithm parameters (type AlgorithmParameterSpec;
 * optional), an initialization mode (sign or verify), and a key.
 */
public abstract class DigitalSignatureImpl {

    /** Information about the digest algorithm being used (if any) **/
    private DigestAlgorithmInfo digestAlgInfo;

    /** Used to store the PRNG supplied by the application **/
    private SecureRandom prng;

    /** Used to cache the default provider PRNG **/
    private SecureRandom defaultPrng;

    /**
     * Constructor for use by derived classes.
     */
    protected DigitalSignatureImpl() {
    }

    /**
     * Sets the application SecureRandom implementation object that the algorithm can use; null
     * selects the default provider PRNG.
     */
    final void setPrng(SecureRandom provPrng) {
        // Replaces any earlier value; null selects the default provider PRNG again.
        prng = provPrng;
    }

    /**
     * Gets the underlying PRNG.
     * 
     * @return The underlying PRNG
     */
    protected final SecureRandom getPrng() {

        // If the application has specified a PRNG, then use that one.
        if (prng != null) {
            return prng;
        }

        // Otherwise use the default provider PRNG, retrieved on first use and cached.
        if (defaultPrng == null) {
            // Fetched lazily and cached per implementation object. The cache survives while an
            // application PRNG is set and is reused if that PRNG is later cleared.
            defaultPrng = Entrust.getDefaultSecureRandomInstance();
        }
        return defaultPrng;
    }

    protected final void setDigestAlgInfo(DigestAlgorithmInfo info) {
        digestAlgInfo = info;
    }

    protected final DigestAlgorithmInfo getDigestAlgInfo() {
        return digestAlgInfo;
    }

    /**
     * Called by DigitalSignature after every engineInitSign and engineInitVerify, with the flag
     * fixed at construction.
     */
    protected abstract void configureDigestAlg(boolean useAlternateDigest);

    /******************************************************************************************
     ** Key initialization methods 
     ******************************************************************************************/

    /**
     * See {@link java.security.Signature} Mechanism specific method to initialize a signing
     * operation.
     * 
     * @throws InvalidKeyException
     *             The private key is null or otherwise not valid for performing digital signature
     *             operations (not suppported by the algorithm).
     */
    protected abstract void engineInitSign(PrivateKey privateKey,
            AlgorithmParameterSpec algParameters) throws InvalidKeyException;

    /**
     * See {@link java.security.Signature} Mechanism specific method to initialize a verification
     * operation.
     * 
     * @throws InvalidKeyException
     *             The public key is null or otherwise not valid for performing digital signature
     *             operations (not suppported by the algorithm).
     */
    protected abstract void engineInitVerify(PublicKey publicKey,
            AlgorithmParameterSpec algParameters) throws InvalidKeyException;

    /******************************************************************************************
     ** Digital Signature methods: update, sign, and verify
     ******************************************************************************************/
    /**
     * See {@link java.security.Signature} Mechanism specific method to buffer a byte of data.
     * 
     * @throws SignatureException
     *             If the algorithm has not been initialized
     */
    protected abstract void engineUpdate(byte b) throws SignatureException;

    /**
     * See {@link java.security.Signature} Mechanism specific method to buffer data.
     * 
     * @throws SignatureException
     *             If the algorithm has not been initialized
     */
    protected abstract void engineUpdate(byte[] data, int offset, int length)
            throws SignatureException;

    /**
     * See {@link java.security.Signature} Mechanism specific method to generate a signature.
     */
    protected abstract byte[] engineSign() throws SignatureException;

    /**
     * See {@link java.security.Signature} Mechanism specific method to generate a signature into
     * the supplied buffer.
     */
    protected abstract int engineSign(byte[] outBuf, int outOffset, int outLen)
            throws SignatureException;

    /**
     * See {@link java.security.Signature}, verifies the signature against the previously buffered
     * data ('engineUpdate' calls).
     * 
     * @return TRUE if the signature is verified.
     */
    protected abstract boolean engineVerify(byte[] sigBytes) throws SignatureException;

    /**
     * See {@link java.security.Signature}, verifies the signature against the previously buffered
     * data ('engineUpdate' calls).
     * 
     * @return TRUE if the signature is verified.
     */
    protected abstract boolean engineVerify(byte[] sigBytes, int offset, int length)
            throws SignatureException;

    /**
     * Read through DigitalSignature.getDigest only after an implementation has been selected.
     */
    protected abstract byte[] getDigest();

    public static final class DigestAlgorithmInfo {

        public static final DigestAlgorithmInfo MD2;
        public static final DigestAlgorithmInfo MD5;
        public static final DigestAlgorithmInfo SHA1;
        public static final DigestAlgorithmInfo SHA224;
        public static final DigestAlgorithmInfo SHA256;
        public static final DigestAlgorithmInfo SHA384;
        public static final DigestAlgorithmInfo SHA512;
        public static final DigestAlgorithmInfo SSL3_SHAMD5;

        /**
         * Keyed by algorithm OID only, so a lookup matches no matter what parameters the given
         * AlgorithmID carries.
         */
        private static final Map OID_TO_ALGORITHM_MAP = new HashMap(10);
        static {
            // Cloned so setting explicit ASN.1 NULL parameters does not modify the shared
            // MessageDigestAlgs constant.
            AlgorithmID algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.md2.clone();
            algId.setParameters(new NULL());
            // The third argument is the digest length in bytes: 16 for MD2 and MD5, 20 for SHA-1,
            // up to 64 for SHA-512.
            MD2 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 16, algId);
            OID_TO_ALGORITHM_MAP.put(algId.getAlgorithm(), MD2);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.md5.clone();
            algId.setParameters(new NULL());
            // A null CAPI name, as for MD2 and SHA-224, means there is no MS-CAPI counterpart.
            MD5 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "MD5CAPI", 16, algId);
            OID_TO_ALGORITHM_MAP.put(algId.getAlgorithm(), MD5);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha1.clone();
            algId.setParameters(new NULL());
            SHA1 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA1CAPI", 20, algId);
            OID_TO_ALGORITHM_MAP.put(algId.getAlgorithm(), SHA1);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha224.clone();
            algId.setParameters(new NULL());
            SHA224 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 28, algId);
            OID_TO_ALGORITHM_MAP.put(algId.getAlgorithm(), SHA224);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha256.clone();
            algId.setParameters(new NULL());
            SHA256 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA256CAPI", 32, algId);
            OID_TO_ALGORITHM_MAP.put(algId.getAlgorithm(), SHA256);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha384.clone();
            algId.setParameters(new NULL());
            SHA384 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA384CAPI", 48, algId);
            OID_TO_ALGORITHM_MAP.put(algId.getAlgorithm(), SHA384);

            algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha512.clone();
            algId.setParameters(new NULL());
            SHA512 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA512CAPI", 64, algId);
            OID_TO_ALGORITHM_MAP.put(algId.getAlgorithm(), SHA512);

            // 36 bytes = MD5 (16) + SHA-1 (20). It has no AlgorithmID and is not in the OID map,
            // so getInstance can never return it.
            SSL3_SHAMD5 = new DigestAlgorithmInfo("SSL3-SHAMD5", "SSL3-SHAMD5CAPI", 36, null);
        }

        /**
         * A null algId or an OID outside the map raises NoSuchAlgorithmException; null is never
         * returned.
         */
        public static DigestAlgorithmInfo getInstance(AlgorithmID algId) throws NoSuchAlgorithmException {

            DigestAlgorithmInfo info = null;
            if (algId != null) {
                info = (DigestAlgorithmInfo) OID_TO_ALGORITHM_MAP.get(algId.getAlgorithm());
            }

            if (info == null) {
                throw new NoSuchAlgorithmException("The digest algorithm '"
                        + (algId != null ? algId.toMessageString() : "null")
                        + "' is not supported in the Entrust digital signature " + "algorithm architecture");
            }

            return info;
        }

        private String jcaName;
        private String capiName;
        private int digestLength;
        private AlgorithmID algorithmId;

        private DigestAlgorithmInfo(String jName, String cName, int digestLength, AlgorithmID algId) {
            this.jcaName = jName;
            this.capiName = cName;
            this.digestLength = digestLength;
            this.algorithmId = algId;
        }

        String getJcaName() {
            return jcaName;
        }

        String getCapiName() {
            return capiName;
        }

        int getDigestLength() {
            return digestLength;
        }

        AlgorithmID getAlgorithmId() {
            return algorithmId;
        }
    }
}
