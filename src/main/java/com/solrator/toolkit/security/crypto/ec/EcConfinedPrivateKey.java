package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;

/**
 * An EC private key confined to the providers: its PKCS #8 encoding is kept masked and unmasked
 * only while the key is used.
 */
public abstract class EcConfinedPrivateKey extends ConfinedPrivateKey implements ECKey {

    private static final long serialVersionUID = 0L;

    /**
     * The mask seed and the masked encoding; not serialized.
     */
    transient byte[][] obfuscated;

    /**
     * The EC domain parameters of the key.
     */
    ECParameterSpec params;

    /**
     * Creates an exportable confined EC private key from the masked PKCS #8 encoding.
     */
    public static ConfinedPrivateKey.Exportable getExportableInstance(byte[][] obfuscated, KeyUsage keyUsage)
        throws InvalidKeyException {
        return new ExportableEcPrivateKey(obfuscated, keyUsage);
    }

    /**
     * Returns the unmasked PKCS #8 encoding; the caller wipes it.
     */
    static byte[] deobfuscate(byte[][] obfuscated) {
        ExtendedHasher hasher = new ExtendedHasher();
        byte[] key = new byte[obfuscated[1].length];
        byte[] mask = null;
        try {
            hasher.setInput(obfuscated[0]);
            mask = hasher.getOutput(key.length, 1);
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) ((mask[i] & 0xFF) ^ (obfuscated[1][i] & 0xFF));
            }
            return key;
        } finally {
            hasher.wipe();
            SecureUtils.wipe(mask);
        }
    }

    EcConfinedPrivateKey(byte[][] obfuscated, KeyUsage keyUsage) {
        super(keyUsage);
        this.obfuscated = obfuscated;
    }

    public final ECParameterSpec getParams() {
        return params;
    }

    public final String getAlgorithm() {
        return "EC";
    }

    public final void destroyCriticalData() {
        if (obfuscated != null) {
            SecureUtils.wipe(obfuscated[0]);
            obfuscated[0] = null;
            SecureUtils.wipe(obfuscated[1]);
            obfuscated[1] = null;
            obfuscated = null;
        }
    }

    /**
     * Unmasks the key for one use.
     */
    final EcPrivateKey toEcPrivateKey() throws InvalidKeyException {
        byte[] key = deobfuscate(obfuscated);
        try {
            return new EcPrivateKey(key);
        } catch (InvalidKeyException e) {
            throw new InvalidKeyException("The Entrust private key does not represent a properly encoded EC private key", e);
        } finally {
            SecureUtils.wipe(key);
        }
    }
}
