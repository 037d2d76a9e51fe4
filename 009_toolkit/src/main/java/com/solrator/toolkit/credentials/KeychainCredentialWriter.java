package com.solrator.toolkit.credentials;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

/**
 * A credential writer used to write private key material to a Mac OS
 * Keychain credential store.
 */

public class KeychainCredentialWriter extends CredentialWriter {

    /**
     * The filter classes in this package also write their trace messages through this log.
     */
    final static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance
            ("com.solrator.toolkit.credentials.KeychainCredentialWriter", "KeychainCredentialWriter");

    /**
     * Retrieves the type of this
     * {@code KeychainCredentialWriter}.
     *
     * @return "KeychainCredentialWriter"
     */
    public String getType() {
        return "KeychainCredentialWriter";
    }

    /**
     * Constructor for KeychainCredentialWriter.
     *
     * @param card : passed to the underlying writer implementation.
     */
    public KeychainCredentialWriter(String card) {
        // Writing is delegated to the implementation built from card. This class holds no other
        // state.
        this.a = new am(card);
    }
}
