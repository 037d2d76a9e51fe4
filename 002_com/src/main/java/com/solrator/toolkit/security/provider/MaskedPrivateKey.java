/*
 * Keeps a private key's PKCS#8 bytes only in masked form. The constructor parses the bytes to
 * learn the algorithm and key size, draws a 17-byte random mask, and XORs the key with output that
 * ExtendedHasher derives from that mask, zeroing the caller's array as it goes. The signing and
 * encryption permissions live inside the mask itself, as the low two bits of the XOR of all its
 * bytes, so there are no separate flag fields. concatenateParts returns mask and masked bytes
 * together, isSigningKey reads the signing bit back, and wipe zeroes both arrays; the copy
 * constructor shares those arrays, so wiping either object clears the key bytes for both.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.ec.EcPrivateKey;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;
import java.security.SecureRandom;

/**
 * This class holds the bytes of a PKCS8 representation of a private key,
 * masked with a random value. The random value is stored in the randomMask
 * field, while the masked key is stored in the maskedKeyPart field.
 * 
 */
final class MaskedPrivateKey {

    /**
     * Key type codes accepted by splitKey; KEY_NONE asks it to detect the type by trying RSA, then
     * DSA, then EC.
     */
    private final static int KEY_NONE = 0;

    private final static int KEY_RSA = 1;

    private final static int KEY_DSA = 2;

    private final static int KEY_EC = 3; // Eliptic Curve

    private transient int keyType = KEY_NONE;

    private transient String algorithmName;

    /**
     * The key bytes XORed with mixer output, the same length as the PKCS#8 input.
     */
    transient byte[] maskedKeyPart;

    /**
     * Seventeen random bytes; besides seeding the mixer, the parity of all of them carries the
     * usage flags, bit 0 for signing and bit 1 for encryption.
     */
    transient byte[] randomMask;

    private transient SecureRandom random;

    private transient int keySize;

    /**
     * Copies references, not contents: both objects point at the same maskedKeyPart and randomMask
     * arrays, and only the SecureRandom is fetched anew.
     */
    MaskedPrivateKey(MaskedPrivateKey pk) {
        maskedKeyPart = pk.maskedKeyPart;
        randomMask = pk.randomMask;
        algorithmName = pk.algorithmName;
        keyType = pk.keyType;
        keySize = pk.keySize;
        random = Entrust.getDefaultSecureRandomInstance();
    }

    MaskedPrivateKey(int kt, byte data[], boolean sig, boolean enc, X509Certificate cert)
        throws InvalidKeyException {

        try {
            // Usages can only be narrowed here, never widened, and only when KeyUsage is critical:
            // bits 0 and 1 (digitalSignature, nonRepudiation) permit signing, bits 2 and 3
            // (keyEncipherment, dataEncipherment) permit encryption. Any exception while reading
            // the extension leaves sig and enc as passed.
            if (cert.getExtension(KeyUsage.oid).isCritical()) {
                boolean[] keyUsage = cert.getKeyUsage();
                if (!(keyUsage[0] || keyUsage[1])) {
                    sig = false;
                }
                if (!(keyUsage[2] || keyUsage[3])) {
                    enc = false;
                }
            }
        } catch (Exception x) {
        }
        // random must be set before splitKey, which draws the mask from it.
        random = Entrust.getDefaultSecureRandomInstance();
        splitKey(kt, data, sig, enc);
    }

    private void splitKey(int kt, byte data[], boolean sig, boolean enc) throws InvalidKeyException {
        // An unrecognised kt returns with nothing masked; null data returns after recording the
        // type, leaving algorithmName and keySize unset.
        if (kt == KEY_RSA || kt == KEY_DSA || kt == KEY_EC || kt == KEY_NONE) {
            keyType = kt;
        } else {
            return;
        }
        if (data == null) {
            return;
        }
        PrivateKeyInfo pKey = null;
        try {
            if (keyType == KEY_RSA) {
                pKey = new RSAPrivateKey(data);
            } else if (keyType == KEY_DSA) {
                pKey = new DSAPrivateKey(data);
            } else if (keyType == KEY_EC) {
                pKey = new EcPrivateKey(data);
            }

        } catch (Exception e) {
            pKey = null;
            // A parse failure for an explicitly given type is reported at once, with no fallback
            // to the other types.
            throw new InvalidKeyException(e.getMessage(), e);
        }
        Exception ee = null;
        if (pKey == null) {
            // no key type given; try each supported type in turn.

            try {

                pKey = new RSAPrivateKey(data);
                keyType = KEY_RSA;
            } catch (Exception e) {
                ee = e;
                try {
                    pKey = new DSAPrivateKey(data);
                    keyType = KEY_DSA;
                } catch (Exception e1) {
                    try {
                        pKey = new EcPrivateKey(data);
                        keyType = KEY_EC;

                    } catch (Exception e2) {
                        pKey = null;

                        // When all three parsers fail, the exception carries the RSA parser's
                        // message and cause, not those of the later attempts.
                        throw new InvalidKeyException(ee.getMessage(), ee);
                    }
                }
            }
        }

        if (keyType == KEY_RSA) {
            algorithmName = "RSA";
            // keySize is the RSA modulus length, the DSA prime P length or the EC curve's field
            // size, all in bits.
            keySize = ((RSAPrivateKey) pKey).getModulus().bitLength();
        } else if (keyType == KEY_DSA) {
            algorithmName = "DSA";
            keySize = ((DSAPrivateKey) pKey).getParams().getP().bitLength();
        } else if (keyType == KEY_EC) {
            algorithmName = "EC";
            keySize = ((EcPrivateKey) pKey).getParams_2().getCurve().getField().getFieldSize();
        }

        // The parsed key was needed only to validate the bytes and read algorithm and size; it is
        // dropped before masking.
        pKey = null;

        byte bits[] = null;
        try {
            randomMask = new byte[17];
            random.nextBytes(randomMask);

            // the parity bits of the mask record the signing and encryption usage
            byte xor = randomMask[0];
            for (int i = 1; i < randomMask.length; i++) {
                xor = (byte) (xor ^ randomMask[i]);
            }
            // Flipping a bit of randomMask[0] flips the same bit of the total XOR, forcing bit 0
            // to equal sig. Example: xor 0x02 with sig true has bit 0 clear, so randomMask[0] is
            // XORed with 0x01 and the parity becomes 0x03; with enc true, bit 1 is already set and
            // the encryption check changes nothing.
            if ((sig && ((xor & 0x01) == 0)) || (!sig && (xor & 0x01) != 0)) {
                randomMask[0] = (byte) (randomMask[0] ^ 0x01);
            }
            // xor is not recomputed, which is harmless because the signing flip touched only bit
            // 0.
            if ((enc && ((xor & 0x02) == 0)) || (!enc && (xor & 0x02) != 0)) {
                randomMask[0] = (byte) (randomMask[0] ^ 0x02);
            }

            // create the masked key from the data bytes.
            ExtendedHasher mixer = new ExtendedHasher();
            mixer.setInput(randomMask);
            // Derives exactly data.length bytes from the mask, one per key byte.
            bits = mixer.getOutput(data.length, 1);
            maskedKeyPart = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                maskedKeyPart[i] = (byte) ((bits[i] & 0xff) ^ (data[i] & 0xff));
                // The caller's array is zeroed in place, so callers cannot reuse data afterwards.
                data[i] = 0;
            }
            data = null;
            SecureUtils.wipe(bits);
            bits = null;
            return;
        } catch (Throwable t) {
            SecureUtils.wipe(data);
            SecureUtils.wipe(bits);

            bits = null;
            pKey = null;
            throw new InvalidKeyException();
        }
    }

    public synchronized String getAlgorithm() {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (algorithmName != null)
            return algorithmName;
        // Returned when no key was parsed, for example when data was null or kt was not one of the
        // known codes.
        return "Unknown";
    }

    public String getFormat() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return null;
    }

    /**
     * Zeroes both arrays before dropping them, so objects made with the copy constructor lose the
     * key bytes too; keyType and algorithmName are kept.
     */
    final void wipe() {
        int i;
        keySize = 0;
        if (maskedKeyPart != null) {
            for (i = 0; i < maskedKeyPart.length; i++) {
                maskedKeyPart[i] = 0;
            }
        }
        if (randomMask != null) {
            for (i = 0; i < randomMask.length; i++) {
                randomMask[i] = 0;
            }
        }
        maskedKeyPart = null;
        randomMask = null;
    }

    protected final boolean isSigningKey() {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Wiped or never-masked objects count as not signing.
        if (randomMask == null) {
            return false;
        }
        byte xor = randomMask[0];
        for (int i = 1; i < randomMask.length; i++) {
            xor = (byte) (xor ^ randomMask[i]);
        }
        // Recomputes the parity written in splitKey; bit 1, the encryption flag, is not read here.
        return ((xor & 0x01) != 0);
    }

    final byte[] concatenateParts() {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Layout is the 17 mask bytes followed by the masked key. Both arrays must be non-null,
        // which no longer holds after wipe() or when splitKey returned early.
        byte[] result = new byte[randomMask.length + maskedKeyPart.length];
        System.arraycopy(randomMask, 0, result, 0, randomMask.length);
        System.arraycopy(maskedKeyPart, 0, result, randomMask.length, maskedKeyPart.length);
        return result;
    }

    /**
     * Returns the size of the key represented by this object, in bits.
     * 
     * @returns The size of the key, in bits.
     */
    int getKeySize() {
        // Stays 0 when no key was parsed and is reset to 0 by wipe().
        return keySize;
    }

}
