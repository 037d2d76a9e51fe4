package com.solrator.toolkit.capi;

/**
 * This class represents the specification type of a key to be generated.
 */
public final class KeySpec extends CapiConstants {

    /**
     * Package-private, so code outside the package cannot add key specs beyond these two.
     */
    KeySpec(int specNum) {
        super(specNum);
    }

    /**
     * The generated key is intended for key exchange.
     */
    public static final KeySpec AT_KEYEXCHANGE = new KeySpec(1);
    /**
     * The generated key is intended for signatures.
     */
    public static final KeySpec AT_SIGNATURE = new KeySpec(2);
}
