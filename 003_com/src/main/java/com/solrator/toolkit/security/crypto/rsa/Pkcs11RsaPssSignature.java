/*
 * Produces RSA-PSS signatures with a private key on a PKCS#11 token, deciding at init whether the
 * device or software does the PSS encoding. engineInit first lets the parent set up the key and
 * PSS parameters. It then asks the key's slot whether it lists the PSS mechanism and converts the
 * hash and MGF to PKCS#11 codes. engineSignUsingDigest reads the resulting flag: when false it
 * falls back to the parent's software encoding, and when true it signs the digest in a temporary
 * session with those codes and the salt length. The verification entry points shown here all
 * throw.
 */
package com.solrator.toolkit.security.crypto.rsa;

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

final class Pkcs11RsaPssSignature extends Pkcs11SignatureBase {

    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.security.crypto.rsa", "RsaPssSignatureImplP11");

    /**
     * The same object as signatureEngine, kept under its concrete type so the token key can be
     * read after super.engineInit has run.
     */
    private DigestComputer keyHolder;
    /**
     * Set on each engineInit. It is also false when the mechanism query fails.
     */
    private boolean pssSupported;
    /**
     * Read only when pssSupported is true, so values left from an earlier init are never used on
     * the software path.
     */
    private long hashMechanism;
    private long mgfMechanism;

    Pkcs11RsaPssSignature() {
        super(new DigestComputer());
        this.keyHolder = (DigestComputer) this.signatureEngine;
    }

    //
    // SignatureSpi
    //

    @Override
    protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Must run first so keyHolder.tokenKey, pssParameters and mgf reflect this key and these
        // params before they are read below.
        super.engineInit(privateKey, params);
        try {
            TokenRSAPrivateKey pkcs11RsaKey = this.keyHolder.tokenKey;
            PKCS11LibraryConnection pkcs11Connection = pkcs11RsaKey.getPKCS11LibraryConnection();
            long slotId = pkcs11RsaKey.getSlotID();
            PKCS11Information p11Info = new PKCS11Information(pkcs11Connection);
            // 13 = CKM_RSA_PKCS_PSS
            this.pssSupported = p11Info.getMechanismList(slotId).hasMechanism(13L);
        } catch (UserFatalException e) {
            this.pssSupported = false;
            return;
        }

        // Also runs when the device lacks the mechanism, so an unsupported hash or MGF throws
        // InvalidKeyException here in that case too.
        this.hashMechanism = RsaCipherUtils.getDigestCode(this.pssParameters.getHashAlgorithm());
        this.mgfMechanism = RsaCipherUtils.getMgfCode(this.mgf);
    }

    @Override
    protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Public keys are rejected with an unchecked exception, so no verification state is ever
        // set up.
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported.");
    }

    @Override
    protected byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
        // pssSupported comes from the last engineInit, so the choice between software and device
        // encoding is fixed until the next init.
        if (!this.pssSupported) {
            // We do the encoding; the PKCS#11 device just signs.
            log.trace("engineSignUsingDigest - Performing PSS encoding in software because the CKM_RSA_PKCS_PSS mechanism is not supported by this PKCS#11 device");
            return super.engineSignUsingDigest(digest);
        } else {
            log.trace("engineSignUsingDigest - Performing PSS encoding on the PKCS#11 device.");

            PKCS11LibraryConnection pkcs11Connection = null;
            JNIPKCS11 jniPkcs11 = null;
            TokenRSAPrivateKey pkcs11RsaKey = this.keyHolder.tokenKey;

            try {
                pkcs11Connection = pkcs11RsaKey.getPKCS11LibraryConnection();
                jniPkcs11 = pkcs11Connection.getJNIPKCS11();
            } catch (UserFatalException e) {
                throw new SignatureException("Signature generation on thePKCS#11 device failed; unable to access the PKCS#11 API", e);
            }
            long slotId = pkcs11RsaKey.getSlotID();
            try {
                long sessionId = jniPkcs11.getTemporarySession(slotId);
                // The inner finally releases the session whether SignInitWithRSAPSSParameters or
                // sign throws. A failure to open the session skips it and goes to the outer catch.
                try {
                    // 13 = CKM_RSA_PKCS_PSS
                    jniPkcs11.SignInitWithRSAPSSParameters(sessionId, 13L, pkcs11RsaKey.getObjectHandle(), this.hashMechanism, this.mgfMechanism, this.pssParameters.getSaltLength());
                    // Only the digest is passed; the device applies the PSS encoding around it
                    // with the configured hash, MGF and salt length.
                    return jniPkcs11.sign(sessionId, digest);
                } finally {
                    jniPkcs11.releaseTemporarySession(slotId, sessionId);
                }
            } catch (UserFatalException e) {
                throw new SignatureException("Signature generation on the PKCS#11 device failed", e);
            }
        }
    }

    @Override
    protected boolean engineVerifyUsingDigest(byte[] signature, byte[] expectedDigest) throws SignatureException {
        throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    @Override
    protected boolean engineVerifyUsingDigest(byte[] signature, byte[] expectedDigest, int expectedDigestOffset, int expectedDigestLength) throws SignatureException {
        throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
    }

}
