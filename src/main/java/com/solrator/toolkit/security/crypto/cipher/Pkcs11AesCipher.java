/*
 * AES cipher whose work is done by a PKCS#11 token: it fixes the block size and key type, picks
 * the token mechanism from the mode and padding set on the base class, and returns the IV as
 * AES-specific algorithm parameters.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.pkcs11.SymmetricKeyType;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * An AES cipher whose operations are performed by a PKCS#11 token.
 */
final class Pkcs11AesCipher extends AbstractPkcs11Cipher {

    Pkcs11AesCipher() {
        // The 16-byte block size is also the IV length that CBC initialization requires and
        // generates.
        super(16, SymmetricKeyType.AES);
    }


    @Override
    long getMechanism() {
        // The base class rejects padding with ECB, so ECB always maps to the unpadded mechanism.
        if (this.mode == BlockMode.CBC) {
            if (this.padding == PaddingMode.PKCS5) {
                return 4229L; // CKM_AES_CBC_PAD
            }
            return 4226L; // CKM_AES_CBC
        }
        return 4225L; // CKM_AES_ECB
    }


    @Override
    AlgorithmParameters engineGetParameters() {
        // No IV exists when ECB initialization skipped generating one, so there are no parameters.
        if (this.iv == null) {
            return null;
        }
        AlgorithmParameters parameters = null;
        try {
            // Same flow as the base method, but with the AES-specific parameter algorithm name.
            parameters = AlgorithmParameters.getInstance("AES-IV", "Entrust");
        }
        catch (NoSuchAlgorithmException e) {
            throw new EntrustProviderTamperedException("AlgorithmParameters", e);
        }
        catch (NoSuchProviderException e) {
            throw new EntrustProviderMissingException();
        }
        try {
            parameters.init(new IvParameterSpec(this.iv));
        }
        catch (InvalidParameterSpecException e) {
            throw new EntrustLogicError(e);
        }
        return parameters;
    }
}
