package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Maps toolkit algorithm identifiers to the numeric PKCS#11 constants passed to the JNI layer.
 */
public class RsaCipherUtils {

    /**
     * Converts the input {@link AlgorithmID} to the corresponding PKCS#11 code for the digest algorithm.
     *
     * @param digestAlgorithm the digest algorithm
     * @return the PKCS#11 mechanism code of the digest algorithm
     * @throws InvalidKeyException if the digest algorithm is not supported
     */

    static long getDigestCode(AlgorithmID digestAlgorithm) throws InvalidKeyException {
        // Matching compares OIDs only, so any parameters attached to the AlgorithmID play no part.
        // Only SHA-1, SHA-224, SHA-256, SHA-384 and SHA-512 are mapped, and anything else throws.
        if (digestAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
            return 544L; // CKM_SHA_1
        } else if (digestAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
            return 597L; // CKM_SHA224
        } else if (digestAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
            return 592L; // CKM_SHA256
        } else if (digestAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
            return 608L; // CKM_SHA384
        } else if (digestAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
            return 624L; // CKM_SHA512
        } else {
            // Unsupported digests are reported as InvalidKeyException, the checked exception the
            // init paths that call this already declare.
            throw new InvalidKeyException("Invalid Algorithm Parameters: Unsupported digest algorithm '" + digestAlgorithm.toMessageString() + "'");
        }
    }

    /**
     * Converts the input {@link MgfAlgorithmFactory} to the corresponding PKCS#11 code for the mask generation function digest algorithm.
     *
     * @param mgfAlgorithm the mask generation function
     * @return the PKCS#11 code of the mask generation function
     * @throws InvalidKeyException if the mask generation function or its digest algorithm is not supported
     */

    static long getMgfCode(MgfAlgorithmFactory mgfAlgorithm) throws InvalidKeyException {
        long mfgAlgo;
        // Only MGF1 has a PKCS#11 code here, and any other MgfAlgorithmFactory subtype is
        // rejected.
        if (mgfAlgorithm instanceof Mgf1Algorithm) {
            AlgorithmID mgfDigestAlgo = ((Mgf1Algorithm) mgfAlgorithm).getDigestAlgorithm();
            if (mgfDigestAlgo.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
                // The MGF1 codes do not follow digest size: SHA-224 is 5 while SHA-256, SHA-384
                // and SHA-512 are 2, 3 and 4. The branches cannot be replaced by arithmetic.
                mfgAlgo = 1L; // CKG_MGF1_SHA1
            } else if (mgfDigestAlgo.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
                mfgAlgo = 5L; // CKG_MGF1_SHA224
            } else if (mgfDigestAlgo.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
                mfgAlgo = 2L; // CKG_MGF1_SHA256
            } else if (mgfDigestAlgo.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
                mfgAlgo = 3L; // CKG_MGF1_SHA384
            } else if (mgfDigestAlgo.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
                mfgAlgo = 4L; // CKG_MGF1_SHA512
            } else {
                throw new InvalidKeyException("Invalid Algorithm Parameters: Unsupported mask generation function digest algorithm '" + mgfDigestAlgo.toMessageString() + "'");
            }
            return mfgAlgo;
        } else {
            throw new InvalidKeyException("Invalid Algorithm Parameters: Unsupported mask generation function (MGF) '" + mgfAlgorithm.toString() + "'");
        }
    }

    // Resolves the mask generation function from its algorithm ID and returns its PKCS#11 code.
    static long getMgf1Code(AlgorithmID mgf) throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Parsing the AlgorithmID can itself throw NoSuchAlgorithmException or
        // InvalidAlgorithmParameterException before the MGF type is checked.
        MgfAlgorithmFactory mgfFactory = MgfAlgorithmFactory.fromAlgorithmID(mgf);
        return getMgfCode(mgfFactory);
    }

}
