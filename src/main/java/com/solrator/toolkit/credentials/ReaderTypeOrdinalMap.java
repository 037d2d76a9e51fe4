/*
 * Maps each CredentialReaderType constant, by its ordinal, to a fixed number from 1 to 15, filled
 * once when the class is initialised. Each assignment has its own try, so a constant missing from
 * the enum at run time raises NoSuchFieldError only for its own slot, which stays 0, while the
 * other slots are still filled. Lookups index the array with ordinal(); any constant not listed
 * here reads 0.
 */
package com.solrator.toolkit.credentials;

class ReaderTypeOrdinalMap {
    /**
     * Sized to the number of enum constants, so every ordinal is a valid index.
     */
    static final int[] ordinalMap = new int[CredentialReaderType.values().length];
    static {
        try {
            // For example, the slot at the ordinal of STREAM_PROFILE_READER holds 1 and the one
            // for TOKEN_READER holds 4.
            ordinalMap[CredentialReaderType.STREAM_PROFILE_READER.ordinal()] = 1;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.FILENAME_PROFILE_READER.ordinal()] = 2;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.SINGLE_LOGIN_READER_EPF.ordinal()] = 3;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.TOKEN_READER.ordinal()] = 4;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.TOKEN_CREDENTIAL_CREATOR.ordinal()] = 5;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.TOKEN_CREDENTIAL_RECOVERER.ordinal()] = 6;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 7;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.SINGLE_LOGIN_READER_TOKEN.ordinal()] = 8;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.CAPI_READER.ordinal()] = 9;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.CAPI_CREDENTIAL_CREATOR.ordinal()] = 10;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.CAPI_CREDENTIAL_RECOVERER.ordinal()] = 11;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.CAPI_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 12;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.CREDENTIAL_CREATOR.ordinal()] = 13;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.CREDENTIAL_RECOVERER.ordinal()] = 14;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            ordinalMap[CredentialReaderType.CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 15;
        } catch( NoSuchFieldError ignored ) {
        }
    }
}
