/*
 * AES cipher that runs each block through a BouncyCastle AES engine with 16-byte blocks and
 * accepts 16, 24 or 32-byte keys. When the mode name is GCM, in any letter case, the parameter
 * paths switch from an IV to GCM parameters: incoming specs pass through untouched,
 * AlgorithmParameters are read as a GCMParameterSpec, and outgoing parameters are built under the
 * GCM name instead of AES-IV.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES for software (RAW) keys, loaded by name by AesCipher. In GCM mode the parameters are GCM
 * parameters rather than an IV.
 */
final class cb extends BlockEngineCipher {

    cb() {
        super(16, "AES");
    }

    @Override
    BlockCipher newEngine() {
        return AESEngine.newInstance();
    }

    @Override
    int checkKeyLength(int keyLength) throws InvalidKeyException {
        if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
            throw badLength("AES", keyLength, "[16, 24, 32]");
        }
        // The key size is given in bits, so a 24-byte key gives 192.
        return keyLength * 8;
    }

    private boolean isGcm() {
        return "GCM".equalsIgnoreCase(getModeName());
    }

    /**
     * Outside GCM the base class turns the spec into an IV spec.
     */
    @Override
    AlgorithmParameterSpec extractIvSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        // The GCM mechanism reads its own parameter types.
        return isGcm() ? spec : super.extractIvSpec(spec);
    }

    @Override
    AlgorithmParameterSpec specFromParameters(AlgorithmParameters params) throws InvalidAlgorithmParameterException {
        if (!isGcm()) {
            return super.specFromParameters(params);
        }
        try {
            return params.getParameterSpec(GCMParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("Only GCM parameters are allowed in the 'GCM' block mode", e);
        }
    }

    @Override
    AlgorithmParameters engineGetParameters() {
        // When the mechanism gives no spec there are no parameters to report, so null is returned.
        AlgorithmParameterSpec spec = getMechanism().getParameterSpec();
        if (spec == null) {
            return null;
        }
        try {
            // Each failure maps to a toolkit error: an unknown algorithm is reported as a tampered
            // provider, an unknown provider as a missing one, and a spec the parameters refuse as
            // a logic error.
            AlgorithmParameters params = AlgorithmParameters.getInstance(isGcm() ? "GCM" : "AES-IV", "Entrust");
            params.init(spec);
            return params;
        } catch (NoSuchAlgorithmException e) {
            throw new EntrustProviderTamperedException("AlgorithmParameters", e);
        } catch (NoSuchProviderException e) {
            throw new EntrustProviderMissingException();
        } catch (InvalidParameterSpecException e) {
            throw new EntrustLogicError(e);
        }
    }
}
