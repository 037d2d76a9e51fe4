/*
 * Hash object parameter ids as typed constants; the package-private constructor stops code outside
 * this package from making other values.
 */
package com.solrator.toolkit.capi;

/**
 * Capi hash object parameters (CryptGetHashParam / CryptSetHashParam).
 */
public final class HashParam extends CapiConstants {

    HashParam(int value) {
        super(value);
    }

    public static final HashParam
        HP_ALGID = new HashParam(1),
        HP_HASHVAL = new HashParam(2),
        HP_HASHSIZE = new HashParam(4);
}
