/*
 * Generates elliptic-curve key pairs as a JCA key pair generator and derives public keys from
 * private ones. Either initialize method resolves the domain parameters, rejects curves under 160
 * bits, and then stores the parameters, the random source and a point-multiplication helper.
 * generateKeyPair reads that state, falling back to the default named curve and a lazily created
 * provider random when none was set. Each new pair is a random scalar d with Q = d·G. In FIPS mode
 * or engine state 1, the pair is checked by recomputing Q and by an ECDSA sign/verify round trip;
 * failures put the security engine into an error state instead of throwing.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.exceptions.ExceptionWithInnerException;
import com.solrator.toolkit.exceptions.UnsupportedECDomainException;
import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.CodingException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.logging.Level;

public final class EcKeyPairGenerator extends KeyPairGeneratorSpi {

    /**
     * Fixed three-byte message that the pairwise consistency test signs and then verifies.
     */
    private static final byte[] testMessage = { (byte) 'a', (byte) 'b',
            (byte) 'c' };
    /**
     * Rebuilt for the current domain by each initialize and by the fallback in generateKeyPair;
     * the previous instance is passed to EcArithmetic.create every time.
     */
    private EcArithmetic pointMultiplier;
    /**
     * Stays null until an initialize call succeeds or generateKeyPair falls back to the default
     * curve; generateKeyPair treats a non-null value as initialized.
     */
    private ECParameterSpec domainParams;
    /**
     * Caller-supplied source, which may be null; in that case generateKeyPair uses defaultRandom.
     */
    private SecureRandom random;
    /**
     * Created from the provider on first need and then reused by later generateKeyPair calls on
     * this generator.
     */
    private SecureRandom defaultRandom;

    /**
     * Calculate the public component of the given EC private key.
     * 
     * @param privateKey
     *            an EC private key (must not be null)
     * @return the public component of the EC key pair
     * @throws UnsupportedECDomainException
     *             if the domain parameters of the EC private key are not valid,
     *             or are not supported
     */
    public static ECPublicKey calculatePublicKey(
            final ECPrivateKey privateKey) throws UnsupportedECDomainException {
        // The audit entry is written before the permission check, so refused calls are logged too.
        Fips140AuditLogger.writeFipsAuditLog("Key Generation: Calculating ECPublic Key");
        SecurityEngine.assertCryptoOperationsAllowed();
        final ECParameterSpec params = privateKey.getParams();
        try {
            // Computes Q = s·G on the key's own domain with a fresh arithmetic object and no
            // previous instance, so no state is shared with any generator.
            final ECPoint point = EcArithmetic.create(params, null).multiply(
                    privateKey.getS(), params.getGenerator());
            return new EcPublicKey(point, params);
        } catch (final InvalidAlgorithmParameterException e) {
            Fips140AuditLogger.writeFipsAuditLog("Key Generation: Error when calculating ECPublic Key: " + e.getMessage(),
                    Level.SEVERE);
            // The exception carries the field size of the rejected curve, for example 256 for a
            // 256-bit prime field.
            throw new UnsupportedECDomainException(params.getCurve().getField()
                    .getFieldSize());
        }
    }

    @Override
    public void initialize(final AlgorithmParameterSpec params,
            final SecureRandom random) throws InvalidAlgorithmParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();
        AlgorithmParameterSpec localParams;
        // Null parameters select the same default named curve that generateKeyPair falls back to.
        if (params == null) {
            localParams = EcParameterFactory.getInstance();
        } else {
            localParams = params;
        }

        ECParameterSpec domainParams;
        if (localParams instanceof ECParameterSpec) {
            domainParams = (ECParameterSpec) localParams;
        } else if (localParams instanceof ECGenParameterSpec) {
            try {
                domainParams = EcParameterFactory
                        .getInstance(((ECGenParameterSpec) localParams)
                                .getName());
            } catch (final UnsupportedECDomainException e) {
                throw new InvalidAlgorithmParameterException(
                        "Unsupported EC domain name '"
                                + ((ECGenParameterSpec) localParams).getName()
                                + "'", e);
            }
        } else if (localParams instanceof ECParameters) {
            try {
                // ECParameters is turned into its ASN.1 form and parsed by the same factory that
                // decodes encoded keys.
                domainParams = EcParameterFactory
                        .getInstance(((ECParameters) localParams)
                                .toASN1Object());
            } catch (final CodingException e) {
                throw new InvalidAlgorithmParameterException(
                        "The EC domain parameters do not have a valid encoding",
                        e);
            }
        } else {
            throw new InvalidAlgorithmParameterException(
                    "Unsupported algorithm parameters; found: '"
                            + localParams.getClass()
                            + "', supported: ['" + ECParameterSpec.class
                            + "', '" + ECGenParameterSpec.class
                            + "']");
        }
        // Strength is judged here by the bit length of the group order n. A 192-bit order passes,
        // while a 112-bit order throws the unchecked InvalidParameterException rather than the
        // declared checked exception.
        checkKeySize(domainParams.getOrder().bitLength());

        // Both fields below are assigned only after this call returns. If create throws, the
        // earlier initialization stays in effect.
        pointMultiplier = EcArithmetic
                .create(domainParams, pointMultiplier);
        this.domainParams = domainParams;
        this.random = random;
    }

    @Override
    public void initialize(final int keysize, final SecureRandom random)
            throws InvalidParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();
        ECParameterSpec domainParams;
        try {
            // The requested size is mapped to a named curve; a size with no curve is rethrown as
            // InvalidParameterException with the factory exception as its cause.
            domainParams = EcParameterFactory.getInstance(keysize);
        } catch (final UnsupportedECDomainException e) {
            throw (InvalidParameterException) new InvalidParameterException(
                    "Unsupported key size '" + keysize + "'").initCause(e);
        }
        // This variant checks the field size, not the order length that the other initialize
        // checks.
        final int keySize = domainParams.getCurve().getField().getFieldSize();
        checkKeySize(keySize);
        try {
            pointMultiplier = EcArithmetic
                    .create(domainParams, pointMultiplier);
        } catch (final InvalidAlgorithmParameterException e) {
            // not expected for a supported named curve
            throw new EntrustLogicError(
                    "EC domain parameter validation failed on a supported named curve (this should be impossible)",
                    e);
        }
        this.domainParams = domainParams;
        this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        Fips140AuditLogger.writeFipsAuditLog("Key Generation: Generating EC KeyPair");
        SecurityEngine.assertCryptoOperationsAllowed();
        if (domainParams == null) {
            // not initialized: fall back to the default named curve
            final EcParameterSpecWithName ecParameters = EcParameterFactory
                    .getInstance();
            try {
                pointMultiplier = EcArithmetic.create(ecParameters,
                        pointMultiplier);
            } catch (final InvalidAlgorithmParameterException e) {
                // not expected for a supported named curve
                Fips140AuditLogger.writeFipsAuditLog("Generating RSA KeyPair: EC domain parameter validation failed on a supported named curve (this should be impossible) ");
                throw new EntrustLogicError(
                        "EC domain parameter validation failed on a supported named curve (this should be impossible)",
                        e);
            }
            // After the fallback the default curve stays stored, so later calls skip rebuilding
            // the helper.
            domainParams = ecParameters;
        }
        // A local copy is used so that the caller's null random is not overwritten; only the
        // cached default is stored.
        SecureRandom random = this.random;
        if (random == null) {
            if (defaultRandom == null) {
                defaultRandom = Entrust.getDefaultSecureRandomInstance();
            }
            random = defaultRandom;
        }
        final BigInteger n = domainParams.getOrder();
        // The 64 extra random bits keep the reduction modulo n−1 close to uniform.
        final int nLength = n.bitLength() + 64;
        BigInteger d = null;
        do {
            // d = (r mod (n−1)) + 1 always lies in [1, n−1]. For example, with n = 11, r = 25
            // gives 25 mod 10 = 5 and d = 6, and r = 9 gives d = 10 = n−1.
            d = new BigInteger(nLength, random).mod(
                    n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
        } while (d.compareTo(n) != -1 || d.equals(BigInteger.ZERO));
        final ECPoint q = pointMultiplier.multiply(d,
                domainParams.getGenerator());
        final EcPublicKey publicKey = new EcPublicKey(q, domainParams);
        final EcPrivateKey privateKey = new EcPrivateKey(d, domainParams);

        // The consistency tests run only in FIPS mode or when the engine state is 1.
        if (SecurityEngine.isInFIPSMode() || SecurityEngine.getState() == 1) {

            // pairwise consistency test : EC key agreement
            try {
                // Recomputes d·G from the private key object and compares it with the stored
                // public point, which catches any mismatch between the two key objects.
                final ECPoint keyAgreementPoint = pointMultiplier
                        .multiply(privateKey.getS(), privateKey.getParams()
                                .getGenerator());
                if (!keyAgreementPoint.equals(publicKey.getW())) {
                    throw new SecurityException("Q != dG");
                }
            } catch (final Exception e) {
                // Every exception, including the Q != dG mismatch, is caught here. The engine
                // enters its error state, and the pair is still returned at the end.
                Fips140AuditLogger.writeFipsAuditLog("Generating RSA KeyPair: EC key agreement pairwise consistency test failed!"
                        + ExceptionWithInnerException
                                .getMessageChain(e));
                SecurityEngine.setErrorState("EC key agreement pairwise consistency test failed: "
                        + ExceptionWithInnerException.getMessageChain(e));
            }

            // pairwise consistency test : ECDSA Sign/Verify with SHA-1 hash
            try {
                Signature signer;
                try {
                    // Asks for the provider by the name "Entrust"; a missing algorithm is reported
                    // as tampering and a missing provider as absence.
                    signer = Signature.getInstance("SHA1withECDSA",
                            "Entrust");
                } catch (final NoSuchAlgorithmException e) {
                    throw new EntrustProviderTamperedException("Signature", e);
                } catch (final NoSuchProviderException e) {
                    throw new EntrustProviderMissingException();
                }
                // Signs with the new private key and verifies with the new public key on one
                // Signature object; initVerify resets it, so the message has to be fed again.
                signer.initSign(privateKey);
                signer.update(testMessage);
                final byte[] signature = signer.sign();

                signer.initVerify(publicKey);
                signer.update(testMessage);

                if (!signer.verify(signature)) {
                    throw new GeneralSecurityException(
                            "Digital signature verification failed");
                }
            } catch (final GeneralSecurityException e) {
                SecurityEngine.setErrorState("ECDSA-SHA1 digital signature sign/verify pairwise consistency test failed: "
                        + ExceptionWithInnerException
                                .getMessageChain(e));
                Fips140AuditLogger.writeFipsAuditLog("Generating RSA KeyPair: ECDSA-SHA1 digital signature sign/verify pairwise consistency test failed: "
                        + ExceptionWithInnerException
                        .getMessageChain(e));
            }
        }
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * 160 is the inclusive minimum, so 160 passes and 159 throws. The exception is unchecked, so
     * it passes through both initialize variants.
     */
    private void checkKeySize(final int keySize) {
        if (keySize < 160) {
            throw new InvalidParameterException(
                    "Unsupported key size; Key sizes smaller than 160 bits are not supported (they are too weak); found: "
                            + keySize + " bits");
        }
    }
}
