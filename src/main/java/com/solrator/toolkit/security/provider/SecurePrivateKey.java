package com.solrator.toolkit.security.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Base class for private keys whose encoded form is never exposed and which cannot be serialized.
 *
 */
public abstract class SecurePrivateKey implements EntrustPrivateKey {

    /**
     * Present even though both serialization hooks below always refuse.
     */
    private final static long serialVersionUID = 0L;

    /**
     * Returns null; the encoded key is not available.
     *
     *
     * @return null
     */
    public final byte[] getEncoded() {
        // Callers must handle null; the key material is never handed out in encoded form.
        return null;
    }

    /**
     * Returns null; the key has no encoding format.
     *
     *
     * @return null
     */
    public final synchronized String getFormat() {
        return null;
    }

    /**
     * Java serialization calls these private hooks, so any attempt to write or read an instance
     * fails with IOException.
     */
    private final void writeObject(ObjectOutputStream out) throws IOException {
        throw new IOException("Entrust SecurePrivateKey objects do not support serialization");
    }

    private final void readObject(ObjectInputStream in) throws IOException {
        throw new IOException("Entrust SecurePrivateKey objects do not support serialization");
    }

}
