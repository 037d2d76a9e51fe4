package com.solrator.toolkit.credentials;

final class SingleLoginCredentialWriter
        extends CredentialWriter {

    SingleLoginCredentialWriter() {
        super();
        // All behaviour comes from SingleLoginWriter, which never writes a store.
        this.writerImpl = new SingleLoginWriter();
    }

    @Override
    public String getType() {
        return "SingleLoginWriter";
    }
}
