package com.solrator.toolkit.credentials;

/**
 * The kinds of credential store a writer engine writes to.
 */
enum WriterType {
    FILENAME_PROFILE_WRITER,
    PKCS12_WRITER,
    ROAMING_WRITER,
    STREAM_PROFILE_WRITER,
    TOKEN_WRITER,
    INLINE_PKCS11_WRITER,
    CAPI_WRITER,
    CAPI_CREDENTIAL_CREATOR,
    CAPI_CREDENTIAL_RECOVERER,
    CAPI_CREDENTIAL_CREATOR_OR_RECOVERER,
    CUSTOM_WRITER
}
