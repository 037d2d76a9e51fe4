package com.solrator.toolkit.roaming;

import iaik.asn1.ENUMERATED;

/**
 * What a roaming file description asks of the server: replace the file (0) or delete it (1).
 * EntrustFileDesc accepts only these two instances.
 */
public final class EntrustFileOperation {

    private EntrustFileOperation() {
    }

    public static final ENUMERATED REPLACE = new ENUMERATED(0);

    public static final ENUMERATED DELETE = new ENUMERATED(1);
}
