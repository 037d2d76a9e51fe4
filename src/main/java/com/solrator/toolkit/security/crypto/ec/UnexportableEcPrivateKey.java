/*
 * Non-exportable form of an ExportableEcPrivateKey, given its stored arrays and key usage and
 * reusing its params without decoding again.
 */
package com.solrator.toolkit.security.crypto.ec;

final class UnexportableEcPrivateKey extends EcConfinedPrivateKey {
    private static final long serialVersionUID = 0L;

    UnexportableEcPrivateKey(ExportableEcPrivateKey key) {
        super(key.obfuscated, key.getKeyUsage());
        this.params = key.params;
    }
}
