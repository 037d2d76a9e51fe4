/*
 * Private EC key that may be exported. The constructor decodes the stored arrays into a temporary
 * buffer and parses it as an EcPrivateKey only to keep its parameters. It wipes the buffer in a
 * finally block even when parsing fails.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureUtils;

import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;

final class ExportableEcPrivateKey extends EcConfinedPrivateKey implements ConfinedPrivateKey.Exportable {
    private static final long serialVersionUID = 0L;

    ExportableEcPrivateKey(byte[][] obfuscated, KeyUsage keyUsage) throws InvalidKeyException {
        super(obfuscated, keyUsage);
        byte[] unlocked = deobfuscate(obfuscated);
        try {
            params = new EcPrivateKey(unlocked).getParams();
        } finally {
            SecureUtils.wipe(unlocked);
            unlocked = null;
        }
    }

    public byte[][] getObfuscated() {
        // Returns the stored arrays themselves, not a copy.
        return obfuscated;
    }

    public ConfinedPrivateKey toUnexportableInstance() {
        return new UnexportableEcPrivateKey(this);
    }
}
