/*
 * ECDSA signature engine whose hash is not fixed but read at initialization from an
 * EcdsaWithSpecifiedParameterSpec. Each engineInit first maps the spec's hash OID to digest
 * information, then initializes the base engine without parameters, then installs the digest, so a
 * bad spec fails before any base state changes. Verification passes requireSpec false and signing
 * passes true, which only changes the message for a missing spec.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl.DigestAlgorithmInfo;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

final class EcdsaSpecifiedSignature extends ECDSASignatureBase {
    EcdsaSpecifiedSignature() {
        // No digest information until an engineInit call supplies it.
        super(null);
    }

    /**
     * Maps the hash algorithm of the SPECIFIEDwithECDSA parameters to its digest information.
     * Parameters must be given when {@code requireSpec} is false (signature verification).
     */
    static DigestAlgorithmInfo digestInfoFor(boolean requireSpec, AlgorithmParameterSpec specification) throws InvalidKeyException {
        try {
            // Null parameters are rejected here, with a specific message when requireSpec is
            // false, which is the verification path.
            if (requireSpec == false && specification == null)
                throw new InvalidAlgorithmParameterException("Algorithm parameters are required, but were not provided; when initializing SPECIFIEDwithECDSA for signature verification, SPECIFIEDwithECDSA algorithm parameters must be provided");
            if (specification == null)
                throw new InvalidAlgorithmParameterException("Algorithm parameters are required, but were not provided; SPECIFIEDwithECDSA algorithm parameters must be provided");

            EcdsaWithSpecifiedParameterSpec ecdsaSpecification;
            try {
                // A spec of any other type becomes a RuntimeException, which the catch below does
                // not turn into InvalidKeyException.
                ecdsaSpecification = (EcdsaWithSpecifiedParameterSpec) specification;
            } catch (ClassCastException cce) {
                throw new RuntimeException("Logic Error: Incorrect internal usage of SPECIFIEDwithECDSA implementation; the algorithm parameter specification is unsupported");
            }
            // The OID is tested against SHA-1, SHA-224, SHA-256, SHA-384 and SHA-512 in turn; for
            // example an id_sha256 hash algorithm returns SHA256, and any other OID throws with
            // its message string.
            AlgorithmID hashAlgorithm = ecdsaSpecification.getHashAlgorithm();
            if (AlgorithmID.MessageDigestAlgs.id_sha1.equalOIDs(hashAlgorithm))
                return DigestAlgorithmInfo.SHA1;
            else if (AlgorithmID.MessageDigestAlgs.id_sha224.equalOIDs(hashAlgorithm))
                return DigestAlgorithmInfo.SHA224;
            else if (AlgorithmID.MessageDigestAlgs.id_sha256.equalOIDs(hashAlgorithm))
                return DigestAlgorithmInfo.SHA256;
            else if (AlgorithmID.MessageDigestAlgs.id_sha384.equalOIDs(hashAlgorithm))
                return DigestAlgorithmInfo.SHA384;
            else if (AlgorithmID.MessageDigestAlgs.id_sha512.equalOIDs(hashAlgorithm))
                return DigestAlgorithmInfo.SHA512;
            else
                throw new InvalidAlgorithmParameterException("Unsupported hash algorithm;"
                        + " found: '" + hashAlgorithm.toMessageString() + "'"
                        + ", supported: ['id_sha1', 'id_sha224', 'id_sha256', 'id_sha384', 'id_sha512']"
                );
        } catch (InvalidAlgorithmParameterException iape) {
            // Every parameter failure above is reported as InvalidKeyException with the original
            // as cause, the one checked exception engineInit declares here.
            throw new InvalidKeyException("Invalid algorithm parameters", iape);
        }
    }

    @Override
    protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        DigestAlgorithmInfo digestAlgInfo = digestInfoFor(false, params);    // throws InvalidKeyException if specification is invalid
        super.engineInit(publicKey, null);                                // initialize the generic signature
        // Reached only when the base initialization returned normally, so a failing init does not
        // install the new digest.
        setDigestAlgInfo(digestAlgInfo);
    }

    @Override
    protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        DigestAlgorithmInfo digestAlgInfo = digestInfoFor(true, params);    // throws InvalidKeyException if specification is invalid
        super.engineInit(privateKey, null);                                    // initialize the generic signature
        // As for verification, the digest is set only after the base initialization succeeds.
        setDigestAlgInfo(digestAlgInfo);
    }
}
