/*
 * Credential writer for the keychain: the constructor sets the inherited writer to a
 * KeychainCredentialSink for the named profile, and getType reports the simple class name.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

public class KeychainCredentialWriter extends CredentialWriter
{
    private static final String CLASS_NAME = KeychainCredentialWriter.class.getName();
    private static final String CONTEXT_NAME = KeychainCredentialWriter.class.getSimpleName();
    /**
     * Trace log keyed by the full class name, with the simple name as context.
     */
    static final TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(CLASS_NAME, CONTEXT_NAME);

    public KeychainCredentialWriter(final String profileName)
    {
        writer = new KeychainCredentialSink(profileName);
    }

    @Override
    public String getType()
    {
        return (KeychainCredentialWriter.class.getSimpleName());
    }
}
