/*
 * Signs RSA-PSS with a private key held on a PKCS#11 token, letting the device do the PSS encoding
 * when it can. Initialization first runs the shared configuration from the base class. It then
 * asks the token's slot whether it lists the PSS mechanism and, if so, maps the parameter digest
 * and the MGF1 digest to device codes kept in hashMechanism and mgfMechanism. Signing either hands
 * the precomputed digest to the device in a temporary session or, when the mechanism is absent or
 * the query failed, falls back to the base class's software encoding followed by the primitive's
 * raw private-key operation. Both verify methods throw a SignatureException, and init for
 * verification throws an unchecked exception.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Hardware based {@link RsaSignatureImpl RSA-PSS signature} implementation.
 * 
 *
 */
final class Pkcs11RsaPssSignature extends RsaPssSignatureBase {

    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.security.crypto.rsa", "RsaPssSignatureImplP11");

    /**
     * PKCS#11 RSA primitive holding the token private key.
     */
    private Pkcs11RsaPrimitive pkcs11Primitive;

    /**
     * Indicates whether or not it is possible to perform PSS encoding on the
     * device.
     */
    private boolean mechanismSupported;

    /**
     * PKCS#11 CKM_RSA_PKCS_PSS hash that was negotiated based on the algorithm
     * parameters; this is only meaningful when mechanismSupported is set to
     * <code>true</code>
     */
    private long hashMechanism;

    /**
     * PKCS#11 CKG_MGF1_* mask generating mechanism that was negotiated based on
     * the algorithm parameters; this is only meaningful when
     * mechanismSupported is set to <code>true</code>
     */
    private long mgfMechanism;

    /**
     * Hands a new PKCS#11 primitive to the base class, which stores it in primitive; the cast
     * keeps a typed reference to that same object so the token key can be reached later.
     */
    Pkcs11RsaPssSignature() {
        super(new Pkcs11RsaPrimitive());
        pkcs11Primitive = (Pkcs11RsaPrimitive) primitive;
    }

    @Override
    protected void engineInit(final PrivateKey privateKey, final AlgorithmParameterSpec params)
    throws InvalidKeyException {
        // Must run first: it checks the key and PSS parameters, passes the key to the primitive's
        // initSign, and fills pssParams and maskGen, which the rest of this method and both
        // signing paths read.
        super.engineInit(privateKey, params);

        PKCS11LibraryConnection pkcs11LibConn = null;
        final long hSession = 0;
        try {
            // The token key is read only after super.engineInit has handed the key to the
            // primitive; its library connection and slot identify the device whose mechanism list
            // is queried.
            final TokenRSAPrivateKey tprivateKey = pkcs11Primitive.tokenKey;

            pkcs11LibConn = tprivateKey.getPKCS11LibraryConnection();
            final long slotId = tprivateKey.getSlotID();
            final PKCS11Information p11Info = new PKCS11Information(pkcs11LibConn);

            // 13 = CKM_RSA_PKCS_PSS
            mechanismSupported = p11Info.getMechanismList(slotId).hasMechanism(13L);
        }
        catch (UserFatalException e) {
            // A failure to reach the library or read the mechanism list is not treated as an init
            // error; the signer simply uses the software PSS path already set up by the base
            // class.
            mechanismSupported = false;
            return;
        }
        // Without device support no mechanism mapping is done, so any digest and mask generator
        // the base class accepted remain usable in software.
        if (!mechanismSupported) {
            return;
        }

        // Only these five digests can be mapped to a device hash mechanism; on a device with
        // CKM_RSA_PKCS_PSS any other digest fails init even though software encoding could handle it.
        final AlgorithmID digestAlgId = pssParams.getHashAlgorithm();
        if (digestAlgId.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
            hashMechanism = 544L; // CKM_SHA_1
        }
        else if (digestAlgId.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
            hashMechanism = 597L; // CKM_SHA224
        }
        else if (digestAlgId.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
            hashMechanism = 592L; // CKM_SHA256
        }
        else if (digestAlgId.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
            hashMechanism = 608L; // CKM_SHA384
        }
        else if (digestAlgId.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
            hashMechanism = 624L; // CKM_SHA512
        }
        else {
            throw new InvalidKeyException(
                "Invalid Algorithm Parameters: Unsupported digest algorithm '"
                +digestAlgId.toMessageString()+"'");
        }

        // Only MGF1 mask generators have device equivalents; any other generator the base class
        // accepted makes init fail here, but only on devices that list the PSS mechanism. The MGF1
        // digest is mapped independently of the message digest, so SHA-256 messages with SHA-1
        // MGF1 give the pair 592 and 1.
        if (maskGen instanceof Mgf1Parameters) {
            final AlgorithmID digestAlgId2 = ((Mgf1Parameters) maskGen).getHashAlgorithm();
            if (digestAlgId2.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
                mgfMechanism = 1L; // CKG_MGF1_SHA1
            }
            else if (digestAlgId2.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
                mgfMechanism = 5L; // CKG_MGF1_SHA224
            }
            else if (digestAlgId2.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
                mgfMechanism = 2L; // CKG_MGF1_SHA256
            }
            else if (digestAlgId2.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
                mgfMechanism = 3L; // CKG_MGF1_SHA384
            }
            else if (digestAlgId2.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
                mgfMechanism = 4L; // CKG_MGF1_SHA512
            }
            else {
                throw new InvalidKeyException(
                    "Invalid Algorithm Parameters: Unsupported mask generation function digest algorithm '"
                    +digestAlgId2.toMessageString()+"'");
            }
        }
        else {
            throw new InvalidKeyException(
                "Invalid Algorithm Parameters: Unsupported mask generation function (MGF) '"
                +pssParams.getMaskGenAlgorithm().toMessageString()+"'");
        }
    }

    @Override
    protected void engineInit(final PublicKey publicKey, final AlgorithmParameterSpec params)
    throws InvalidKeyException {
        // Initializing for verification always fails, and it does so with an unchecked exception
        // rather than InvalidKeyException, so callers see a RuntimeException from initVerify.
        throw new RuntimeException(
            "Signature verification on a PKCS#11 hardware device is not supported.");
    }

    @Override
    protected byte[] engineSignUsingDigest(final byte[] digest) throws SignatureException {
        // mechanismSupported is false both when the device lacks the mechanism and when querying
        // it failed during init; the base path then salts, PSS-encodes and signs the encoded block
        // through the PKCS#11 primitive's raw operation.
        if (!mechanismSupported) {
            log.trace(
                "engineSignUsingDigest - Performing PSS encoding in software because the"
                +" CKM_RSA_PKCS_PSS mechanism is not supported by this PKCS#11 device");
            return super.engineSignUsingDigest(digest);
        }

        log.trace("engineSignUsingDigest - Performing PSS encoding on the PKCS#11 device.");

        PKCS11LibraryConnection pkcs11LibConn = null;
        final TokenRSAPrivateKey tprivateKey = pkcs11Primitive.tokenKey;
        JNIPKCS11 p11 = null;
        // Only access to the library is guarded here; a failure becomes a SignatureException
        // before any session is opened.
        try {
            pkcs11LibConn = tprivateKey.getPKCS11LibraryConnection();
            p11 = pkcs11LibConn.getJNIPKCS11();
        }
        catch (UserFatalException e) {
            throw new SignatureException(
                "Signature generation on the"
                +"PKCS#11 device failed; unable to access the PKCS#11 API", e);
        }
        final long slotId = tprivateKey.getSlotID();
        long hSession = 0;
        try {
            // A session is borrowed for each signature; the inner finally returns it whether
            // SignInit or sign throws, and a UserFatalException from opening, signing or releasing
            // is wrapped below.
            hSession = p11.getTemporarySession(slotId);

            try {

                // 13 = CKM_RSA_PKCS_PSS
                p11.SignInitWithRSAPSSParameters(
                    hSession, 13L,
                    tprivateKey.getObjectHandle(), hashMechanism, mgfMechanism, pssParams.getSaltLength());
                // The device receives the message digest, not the message, and builds the PSS
                // encoding itself from the hash and MGF codes chosen at init and the salt length
                // from the parameters; the base class's salt and encodedMessage buffers are not
                // used on this path.
                return p11.sign(hSession, digest);
            }
            finally {
                p11.releaseTemporarySession(slotId, hSession);
            }

        }
        catch (UserFatalException e) {
            throw new SignatureException("Signature generation on the PKCS#11 device failed", e);
        }
    }

    @Override
    protected boolean engineVerifyUsingDigest(final byte[] digest, final byte[] signature)
    throws SignatureException {
        // Both verify overloads refuse with a SignatureException, in line with the refusal in
        // public-key init.
        throw new SignatureException(
            "Signature verification on a PKCS#11 hardware device is not supported");
    }

    @Override
    protected boolean engineVerifyUsingDigest(
        final byte[] digest,
        final byte[] signature,
        final int offset, final int len) throws SignatureException {
        throw new SignatureException(
            "Signature verification on a PKCS#11 hardware device is not supported");
    }
}
