/*
 * Credential writer that delegates to a SingleLoginWriter bound to the given session and reports
 * its type as "SingleLoginWriter".
 */
package com.solrator.toolkit.credentials;

final class SingleLoginCredentialWriter
        extends CredentialWriter {

    SingleLoginCredentialWriter(JNIELI session) {
        super();
        this.writer = new SingleLoginWriter(session);
    }

    @Override
    public String getType() {
        return "SingleLoginWriter";
    }
}
