package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;

/**
 * This class provides methods to combine and split secret for Secret Sharing.
 *
 */
final class SecretSharing {
    private SecretSharing() {
    }

    /**
     * Combine shares to get the secret.
     *
     * @param shares - exactly 2 shares; the first is hashed into a mask for the second.
     *
     * @return the combined secret bytes.
     *
     * @exception InvalidKeyException declared for callers; not thrown by this implementation.
     */
    static byte[] combineShares(final byte[][] shares) throws InvalidKeyException {
        // Inverse of splitSecret: the output has the length of shares[1]. At least two shares are
        // required, and any extra ones are ignored.
        ExtendedHasher digest = new ExtendedHasher();
        final byte secret[] = new byte[shares[1].length];
        byte mask[] = null;
        try {
            digest.setInput(shares[0]);
            mask = digest.getOutput(secret.length, 1);
            for (int i = 0; i < secret.length; i++) {
                // XOR with the hash of shares[0] undoes the mask applied in splitSecret.
                secret[i] = (byte)((mask[i] & 0x00FF) ^ (shares[1][i] & 0x00FF));
            }
            return secret;
        }
        finally {
            // Only the hash state and its output are wiped; the returned secret belongs to the
            // caller.
            digest.wipe();
            digest = null;
            SecureUtils.wipe(mask);
            mask = null;
        }
    }

    /**
     * Split a secret into 2 shares.
     *
     * @param secret Secret for which 2 random shares will be constructed.
     *
     */
    static final byte[][] splitSecret(final byte[] secret) {
        byte mask[] = null;
        try {
            // 17 random bytes form the first share; neither share alone yields the secret.
            byte share1[] = new byte[17];
            Entrust.getDefaultSecureRandomInstance().nextBytes(share1);

            final ExtendedHasher digestShare = new ExtendedHasher();
            digestShare.setInput(share1);
            // The hash output is stretched to the secret's length, so an empty secret gives an
            // empty second share.
            mask = digestShare.getOutput(secret.length, 1);

            byte share2[] = new byte[secret.length];
            for (int i = 0; i < secret.length; i++) {
                // For example, secret byte 0x5A with hash byte 0x0F gives 0x55, and 0x55 XOR 0x0F
                // gives back 0x5A.
                share2[i] = (byte)((mask[i] & 0x00FF) ^ (secret[i] & 0x00FF));
            }
            return new byte[][] {share1, share2};
        }
        finally {
            SecureUtils.wipe(mask);
            mask = null;
        }
    }
}
