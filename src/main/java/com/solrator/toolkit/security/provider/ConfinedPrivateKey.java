package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.dsa.DsaConfinedPrivateKey;
import com.solrator.toolkit.security.crypto.ec.EcConfinedPrivateKey;
import com.solrator.toolkit.security.crypto.rsa.RsaConfinedPrivateKey;

import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;

/**
 * A private key whose encoding is kept in memory only in masked form (split into two shares),
 * bound to the key usage of its certificate. The key is unmasked only while it is used.
 */
public abstract class ConfinedPrivateKey extends SecurePrivateKey {

    private static final long serialVersionUID = 0L;

    private static final String RSA_OID = "1.2.840.113549.1.1.1";
    private static final String DSA_OID = "1.2.840.10040.4.1";
    private static final String EC_OID = "1.2.840.10045.2.1";

    /**
     * A confined private key that may leave the security boundary in its masked form.
     */
    public interface Exportable {

        /**
         * Returns the two shares of the key's PKCS #8 encoding: the mask seed and the masked
         * encoding.
         */
        byte[][] getObfuscated();

        /**
         * Returns a key like this one that cannot be exported.
         */
        ConfinedPrivateKey toUnexportableInstance();
    }

    /**
     * Masks the PKCS #8 encoding of an RSA, DSA or EC private key into an exportable confined key.
     *
     * @param encodedKey the PKCS #8 encoding; not changed.
     * @param keyUsage the key usage bound to the key; null allows every use.
     */
    public static Exportable getExportableInstance(byte[] encodedKey, KeyUsage keyUsage)
        throws InvalidKeyException
    {
        String algorithm;
        try {
            algorithm = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(encodedKey)
                .getPrivateKeyAlgorithm().getAlgorithm().getId();
        } catch (RuntimeException e) {
            throw new InvalidKeyException("The private key is not a PKCS #8 encoded private key", e);
        }
        byte[][] shares = SecretSharing.splitSecret(encodedKey);
        if (RSA_OID.equals(algorithm)) {
            return RsaConfinedPrivateKey.getExportableInstance(shares, keyUsage);
        } else if (DSA_OID.equals(algorithm)) {
            return DsaConfinedPrivateKey.getExportableInstance(shares, keyUsage);
        } else if (EC_OID.equals(algorithm)) {
            return EcConfinedPrivateKey.getExportableInstance(shares, keyUsage);
        }
        throw new InvalidKeyException("Unsupported private key algorithm: " + algorithm);
    }

    private final KeyUsage keyUsage;

    protected ConfinedPrivateKey(KeyUsage keyUsage) {
        this.keyUsage = keyUsage;
    }

    /**
     * Returns the key usage bound to this key; null if none was bound.
     */
    public final KeyUsage getKeyUsage() {
        return keyUsage;
    }

    /**
     * True if the bound key usage allows digital signatures (or no key usage is bound).
     */
    public final boolean isSigningAllowed() {
        return keyUsage == null || keyUsage.isSet(KeyUsage.digitalSignature);
    }

    /**
     * True if the bound key usage allows key encipherment (or no key usage is bound).
     */
    public final boolean isDecryptionAllowed() {
        return keyUsage == null || keyUsage.isSet(KeyUsage.keyEncipherment);
    }

    public final String getType() {
        return "ConfinedPrivateKey";
    }
}
