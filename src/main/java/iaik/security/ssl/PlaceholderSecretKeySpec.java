package iaik.security.ssl;

import javax.crypto.spec.SecretKeySpec;

/**
 * A PlaceholderSecretKeySpec object allows SecretKeys to be created with empty (0 length) keys.
 * Behaves identically to {@link SecretKeySpec}. The only difference is that 0-length keys are
 * allowed;
 */
class PlaceholderSecretKeySpec extends SecretKeySpec {

    private static final byte[] ZERO_KEY_BYTES = new byte[8];
    private static final byte[] EMPTY_BYTES = new byte[0];

    private boolean empty;

    /**
     * SecretKeySpec rejects a zero-length key, so an empty array is swapped for eight zero bytes
     * before the super call.
     */
    public PlaceholderSecretKeySpec(final byte[] keyData, final String algName) {
        super(defaultIfEmpty(keyData), algName);
        // Records the caller's length so getEncoded can report the empty key again.
        empty = keyData.length == 0;
    }

    private static byte[] defaultIfEmpty(final byte[] keyData) {
        if (keyData.length == 0) {
            return ZERO_KEY_BYTES;
        }
        return keyData;
    }

    @Override
    public byte[] getEncoded() {
        if (empty) {
            return EMPTY_BYTES;
        }
        return super.getEncoded();
    }
}
