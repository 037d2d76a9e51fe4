/*
 * Maps numeric system and CAPI error codes to shared Error objects. Each constant registers itself
 * in errorsByCode while its constructor runs. intToError looks codes up there and creates and
 * registers a new Error for any code not yet present. So every lookup of the same code returns the
 * same object, and callers such as CryptProvider.close can compare results with ==.
 */
package com.solrator.toolkit.capi;

import java.util.Hashtable;

/**
 * Inside this package the simple name Error refers to this class rather than java.lang.Error, as
 * in CryptProvider.close, so code here that means the JVM error type must write java.lang.Error.
 */
public final class Error extends CapiConstants {

    /**
     * Must stay declared above the constants: static fields initialize in textual order and each
     * constant's constructor puts into this table, so a table declared below them would still be
     * null and class initialization would fail with a NullPointerException. With Hashtable's
     * default load factor of 0.75, a capacity of 400 holds 300 entries before it rehashes.
     */
    private static Hashtable errorsByCode = new Hashtable(400);

    public static Error intToError(int errorCode) {
        // The code is boxed so Hashtable matches keys by value; for example intToError(0x57)
        // returns the ERROR_INVALID_PARAMETER constant itself, not an equal copy.
        Error error = (Error) errorsByCode.get(new Integer(errorCode));
        // An unknown code gets a new Error whose constructor also registers it, so the next call
        // with that code returns this same object.
        if (null == error) {
            error = new Error(errorCode);
        }
        return error;
    }

    Error(int errorCode) {
        super(errorCode);
        // The put overwrites, so if two constants ever shared a code, intToError would return the
        // one declared later.
        errorsByCode.put(new Integer(errorCode), this);
    }

    // System codes
    public static final Error ERROR_FILE_NOT_FOUND = new Error(0x2);
    /**
     * These small codes have the high bit clear and are positive ints; ERROR_INVALID_PARAMETER's
     * 0x57 is 87 and ERROR_NO_MORE_ITEMS's 0x103 is 259.
     */
    public static final Error ERROR_INVALID_HANDLE = new Error(0x6);
    public static final Error ERROR_NOT_ENOUGH_MEMORY = new Error(0x8);
    public static final Error ERROR_INVALID_PARAMETER = new Error(0x57);
    public static final Error ERROR_BUSY = new Error(0x6b);
    public static final Error ERROR_CALL_NOT_IMPLEMENTED = new Error(0x78);
    public static final Error ERROR_MORE_DATA = new Error(0xea);
    public static final Error ERROR_NO_MORE_ITEMS = new Error(0x103);

    /**
     * Java accepts hex int literals above 0x7FFFFFFF and stores them as negative values, so
     * 0x80090001 becomes -2146893823; intToError finds these constants only when given the same
     * signed int.
     */
    public static final Error NTE_BAD_UID = new Error(0x80090001);
    public static final Error NTE_BAD_HASH = new Error(0x80090002);
    public static final Error NTE_BAD_KEY = new Error(0x80090003);
    public static final Error NTE_BAD_LEN = new Error(0x80090004);
    public static final Error NTE_BAD_DATA = new Error(0x80090005);
    public static final Error NTE_BAD_SIGNATURE = new Error(0x80090006);
    public static final Error NTE_BAD_VER = new Error(0x80090007);
    public static final Error NTE_BAD_ALGID = new Error(0x80090008);
    public static final Error NTE_BAD_FLAGS = new Error(0x80090009);
    /**
     * The NTE codes form one unbroken run from 0x80090001 to 0x80090025, which is 37 codes, one
     * constant each, so any code in that range resolves to a constant declared here.
     */
    public static final Error NTE_BAD_TYPE = new Error(0x8009000A);
    public static final Error NTE_BAD_KEY_STATE = new Error(0x8009000B);
    public static final Error NTE_BAD_HASH_STATE = new Error(0x8009000C);
    public static final Error NTE_NO_KEY = new Error(0x8009000D);
    public static final Error NTE_NO_MEMORY = new Error(0x8009000E);
    public static final Error NTE_EXISTS = new Error(0x8009000F);
    public static final Error NTE_PERM = new Error(0x80090010);
    public static final Error NTE_NOT_FOUND = new Error(0x80090011);
    public static final Error NTE_DOUBLE_ENCRYPT = new Error(0x80090012);
    public static final Error NTE_BAD_PROVIDER = new Error(0x80090013);
    public static final Error NTE_BAD_PROV_TYPE = new Error(0x80090014);
    public static final Error NTE_BAD_PUBLIC_KEY = new Error(0x80090015);
    public static final Error NTE_BAD_KEYSET = new Error(0x80090016);
    public static final Error NTE_PROV_TYPE_NOT_DEF = new Error(0x80090017);
    public static final Error NTE_PROV_TYPE_ENTRY_BAD = new Error(0x80090018);
    public static final Error NTE_KEYSET_NOT_DEF = new Error(0x80090019);
    public static final Error NTE_KEYSET_ENTRY_BAD = new Error(0x8009001A);
    public static final Error NTE_PROV_TYPE_NO_MATCH = new Error(0x8009001B);
    public static final Error NTE_SIGNATURE_FILE_BAD = new Error(0x8009001C);
    public static final Error NTE_PROVIDER_DLL_FAIL = new Error(0x8009001D);
    public static final Error NTE_PROV_DLL_NOT_FOUND = new Error(0x8009001E);
    public static final Error NTE_BAD_KEYSET_PARAM = new Error(0x8009001F);
    public static final Error NTE_FAIL = new Error(0x80090020);
    public static final Error NTE_SYS_ERR = new Error(0x80090021);
    public static final Error NTE_SILENT_CONTEXT = new Error(0x80090022);
    public static final Error NTE_TOKEN_KEYSET_STORAGE_FULL = new Error(0x80090023);
    public static final Error NTE_TEMPORARY_PROFILE = new Error(0x80090024);
    public static final Error NTE_FIXEDPARAMETER = new Error(0x80090025);

    // OS-specific error codes

    public static final Error SEC_E_INSUFFICIENT_MEMORY = new Error(0x80090300);
    public static final Error SEC_E_INVALID_HANDLE = new Error(0x80090301);
    public static final Error SEC_E_UNSUPPORTED_FUNCTION = new Error(0x80090302);
    public static final Error SEC_E_TARGET_UNKNOWN = new Error(0x80090303);
    public static final Error SEC_E_INTERNAL_ERROR = new Error(0x80090304);
    public static final Error SEC_E_SECPKG_NOT_FOUND = new Error(0x80090305);
    public static final Error SEC_E_NOT_OWNER = new Error(0x80090306);
    public static final Error SEC_E_CANNOT_INSTALL = new Error(0x80090307);
    public static final Error SEC_E_INVALID_TOKEN = new Error(0x80090308);
    public static final Error SEC_E_CANNOT_PACK = new Error(0x80090309);
    public static final Error SEC_E_QOP_NOT_SUPPORTED = new Error(0x8009030A);
    public static final Error SEC_E_NO_IMPERSONATION = new Error(0x8009030B);
    public static final Error SEC_E_LOGON_DENIED = new Error(0x8009030C);
    public static final Error SEC_E_UNKNOWN_CREDENTIALS = new Error(0x8009030D);
    public static final Error SEC_E_NO_CREDENTIALS = new Error(0x8009030E);
    public static final Error SEC_E_MESSAGE_ALTERED = new Error(0x8009030F);
    public static final Error SEC_E_OUT_OF_SEQUENCE = new Error(0x80090310);
    public static final Error SEC_E_NO_AUTHENTICATING_AUTHORITY = new Error(0x80090311);

    /**
     * The SEC_I codes keep the low bits used by nearby SEC_E codes but have the high bit clear, so
     * they are positive ints and separate table keys.
     */
    public static final Error SEC_I_CONTINUE_NEEDED = new Error(0x00090312);
    public static final Error SEC_I_COMPLETE_NEEDED = new Error(0x00090313);
    public static final Error SEC_I_COMPLETE_AND_CONTINUE = new Error(0x00090314);
    public static final Error SEC_I_LOCAL_LOGON = new Error(0x00090315);

    public static final Error SEC_E_BAD_PKGID = new Error(0x80090316);
    public static final Error SEC_E_CONTEXT_EXPIRED = new Error(0x80090317);
    public static final Error SEC_E_INCOMPLETE_MESSAGE = new Error(0x80090318);

    /**
     * Codes 0x80090319 to 0x8009031F have no constant here, so intToError creates and registers a
     * new Error for each of them.
     */
    public static final Error SEC_E_INCOMPLETE_CREDENTIALS = new Error(0x80090320);
    public static final Error SEC_E_BUFFER_TOO_SMALL = new Error(0x80090321);

    /**
     * SEC_I_INCOMPLETE_CREDENTIALS (0x00090320) and SEC_E_INCOMPLETE_CREDENTIALS (0x80090320)
     * differ only in the high bit; as ints they are 590624 and -2146893024, so lookups tell them
     * apart. SEC_I_RENEGOTIATE and SEC_E_BUFFER_TOO_SMALL pair up the same way.
     */
    public static final Error SEC_I_INCOMPLETE_CREDENTIALS = new Error(0x00090320);
    public static final Error SEC_I_RENEGOTIATE = new Error(0x00090321);
    public static final Error SEC_E_WRONG_PRINCIPAL = new Error(0x80090322);
    public static final Error SEC_I_NO_LSA_CONTEXT = new Error(0x00090323);
    public static final Error SEC_E_TIME_SKEW = new Error(0x80090324);

    public static final Error SEC_E_UNTRUSTED_ROOT = new Error(0x80090325);
    public static final Error SEC_E_ILLEGAL_MESSAGE = new Error(0x80090326);
    public static final Error SEC_E_CERT_UNKNOWN = new Error(0x80090327);
    public static final Error SEC_E_CERT_EXPIRED = new Error(0x80090328);

    public static final Error SEC_E_ENCRYPT_FAILURE = new Error(0x80090329);

    /**
     * Values are hexadecimal, so the step from 0x80090329 to 0x80090330 is 7, and codes 0x8009032A
     * to 0x8009032F are not declared.
     */
    public static final Error SEC_E_DECRYPT_FAILURE = new Error(0x80090330);

    public static final Error SEC_E_ALGORITHM_MISMATCH = new Error(0x80090331);

    public static final Error SEC_E_SECURITY_QOS_FAILED = new Error(0x80090332);

    // Crypt errors

    public static final Error CRYPT_E_MSG_ERROR = new Error(0x80091001);
    public static final Error CRYPT_E_UNKNOWN_ALGO = new Error(0x80091002);
    public static final Error CRYPT_E_OID_FORMAT = new Error(0x80091003);
    public static final Error CRYPT_E_INVALID_MSG_TYPE = new Error(0x80091004);
    public static final Error CRYPT_E_UNEXPECTED_ENCODING = new Error(0x80091005);
    public static final Error CRYPT_E_AUTH_ATTR_MISSING = new Error(0x80091006);
    public static final Error CRYPT_E_HASH_VALUE = new Error(0x80091007);
    public static final Error CRYPT_E_INVALID_INDEX = new Error(0x80091008);
    public static final Error CRYPT_E_ALREADY_DECRYPTED = new Error(0x80091009);
    public static final Error CRYPT_E_NOT_DECRYPTED = new Error(0x8009100A);
    public static final Error CRYPT_E_RECIPIENT_NOT_FOUND = new Error(0x8009100B);
    public static final Error CRYPT_E_CONTROL_TYPE = new Error(0x8009100C);
    public static final Error CRYPT_E_ISSUER_SERIALNUMBER = new Error(0x8009100D);
    public static final Error CRYPT_E_SIGNER_NOT_FOUND = new Error(0x8009100E);
    public static final Error CRYPT_E_ATTRIBUTES_MISSING = new Error(0x8009100F);
    public static final Error CRYPT_E_STREAM_MSG_NOT_READY = new Error(0x80091010);
    public static final Error CRYPT_E_STREAM_INSUFFICIENT_DATA = new Error(0x80091011);
    /**
     * A second CRYPT_E block starts at 0x80092001, so codes 0x80091012 through 0x80092000 resolve
     * to newly created Error objects.
     */
    public static final Error CRYPT_E_BAD_LEN = new Error(0x80092001);
    public static final Error CRYPT_E_BAD_ENCODE = new Error(0x80092002);
    public static final Error CRYPT_E_FILE_ERROR = new Error(0x80092003);
    public static final Error CRYPT_E_NOT_FOUND = new Error(0x80092004);
    public static final Error CRYPT_E_EXISTS = new Error(0x80092005);
    public static final Error CRYPT_E_NO_PROVIDER = new Error(0x80092006);
    public static final Error CRYPT_E_SELF_SIGNED = new Error(0x80092007);
    public static final Error CRYPT_E_DELETED_PREV = new Error(0x80092008);
    public static final Error CRYPT_E_NO_MATCH = new Error(0x80092009);
    public static final Error CRYPT_E_UNEXPECTED_MSG_TYPE = new Error(0x8009200A);
    public static final Error CRYPT_E_NO_KEY_PROPERTY = new Error(0x8009200B);
    public static final Error CRYPT_E_NO_DECRYPT_CERT = new Error(0x8009200C);
    public static final Error CRYPT_E_BAD_MSG = new Error(0x8009200D);
    public static final Error CRYPT_E_NO_SIGNER = new Error(0x8009200E);
    public static final Error CRYPT_E_PENDING_CLOSE = new Error(0x8009200F);
    public static final Error CRYPT_E_REVOKED = new Error(0x80092010);
    public static final Error CRYPT_E_NO_REVOCATION_DLL = new Error(0x80092011);
    public static final Error CRYPT_E_NO_REVOCATION_CHECK = new Error(0x80092012);
    public static final Error CRYPT_E_REVOCATION_OFFLINE = new Error(0x80092013);
    public static final Error CRYPT_E_NOT_IN_REVOCATION_DATABASE = new Error(0x80092014);
    /**
     * Codes 0x80092015 to 0x8009201F, between CRYPT_E_NOT_IN_REVOCATION_DATABASE and this
     * constant, have no constant.
     */
    public static final Error CRYPT_E_INVALID_NUMERIC_STRING = new Error(0x80092020);
    public static final Error CRYPT_E_INVALID_PRINTABLE_STRING = new Error(0x80092021);
    public static final Error CRYPT_E_INVALID_IA5_STRING = new Error(0x80092022);
    public static final Error CRYPT_E_INVALID_X500_STRING = new Error(0x80092023);
    public static final Error CRYPT_E_NOT_CHAR_STRING = new Error(0x80092024);
    public static final Error CRYPT_E_FILERESIZED = new Error(0x80092025);
    public static final Error CRYPT_E_SECURITY_SETTINGS = new Error(0x80092026);
    public static final Error CRYPT_E_NO_VERIFY_USAGE_DLL = new Error(0x80092027);
    public static final Error CRYPT_E_NO_VERIFY_USAGE_CHECK = new Error(0x80092028);
    public static final Error CRYPT_E_VERIFY_USAGE_OFFLINE = new Error(0x80092029);
    public static final Error CRYPT_E_NOT_IN_CTL = new Error(0x8009202A);
    public static final Error CRYPT_E_NO_TRUSTED_SIGNER = new Error(0x8009202B);
    public static final Error CRYPT_E_MISSING_PUBKEY_PARA = new Error(0x8009202C);

    // ASN1 error codes

    public static final Error CRYPT_E_OSS_ERROR = new Error(0x80093000);

    /**
     * The ASN1 constants sit in separate sub-blocks at 0x80093000, 0x800931xx and 0x800932xx, with
     * no constant from 0x8009310F to 0x80093132.
     */
    public static final Error CRYPT_E_ASN1_ERROR = new Error(0x80093100);
    public static final Error CRYPT_E_ASN1_INTERNAL = new Error(0x80093101);
    public static final Error CRYPT_E_ASN1_EOD = new Error(0x80093102);
    public static final Error CRYPT_E_ASN1_CORRUPT = new Error(0x80093103);
    public static final Error CRYPT_E_ASN1_LARGE = new Error(0x80093104);
    public static final Error CRYPT_E_ASN1_CONSTRAINT = new Error(0x80093105);
    public static final Error CRYPT_E_ASN1_MEMORY = new Error(0x80093106);
    public static final Error CRYPT_E_ASN1_OVERFLOW = new Error(0x80093107);
    public static final Error CRYPT_E_ASN1_BADPDU = new Error(0x80093108);
    public static final Error CRYPT_E_ASN1_BADARGS = new Error(0x80093109);
    public static final Error CRYPT_E_ASN1_BADREAL = new Error(0x8009310A);
    public static final Error CRYPT_E_ASN1_BADTAG = new Error(0x8009310B);
    public static final Error CRYPT_E_ASN1_CHOICE = new Error(0x8009310C);
    public static final Error CRYPT_E_ASN1_RULE = new Error(0x8009310D);
    public static final Error CRYPT_E_ASN1_UTF8 = new Error(0x8009310E);
    public static final Error CRYPT_E_ASN1_PDU_TYPE = new Error(0x80093133);
    public static final Error CRYPT_E_ASN1_NYI = new Error(0x80093134);

    public static final Error CRYPT_E_ASN1_EXTENDED = new Error(0x80093201);
    public static final Error CRYPT_E_ASN1_NOEOD = new Error(0x80093202);

    // Certificate server errors

    public static final Error CERTSRV_E_BAD_REQUESTSUBJECT = new Error(0x80094001);
    public static final Error CERTSRV_E_NO_REQUEST = new Error(0x80094002);
    public static final Error CERTSRV_E_BAD_REQUESTSTATUS = new Error(0x80094003);
    public static final Error CERTSRV_E_PROPERTY_EMPTY = new Error(0x80094004);
    public static final Error CERTSRV_E_INVALID_CA_CERTIFICATE = new Error(0x80094005);
    public static final Error CERTSRV_E_SERVER_SUSPENDED = new Error(0x80094006);
    public static final Error CERTSRV_E_ENCODING_LENGTH = new Error(0x80094007);

    /**
     * The certificate server constants jump from 0x80094007 to 0x80094800, leaving the codes
     * between them to intToError's fallback.
     */
    public static final Error CERTSRV_E_UNSUPPORTED_CERT_TYPE = new Error(0x80094800);
    public static final Error CERTSRV_E_NO_CERT_TYPE = new Error(0x80094801);

    // TRUST_E Certificate Trust errors

    public static final Error TRUST_E_SYSTEM_ERROR = new Error(0x80096001);
    public static final Error TRUST_E_NO_SIGNER_CERT = new Error(0x80096002);
    public static final Error TRUST_E_COUNTER_SIGNER = new Error(0x80096003);
    public static final Error TRUST_E_CERT_SIGNATURE = new Error(0x80096004);
    public static final Error TRUST_E_TIME_STAMP = new Error(0x80096005);
    /**
     * The TRUST_E constants are sparse: after 0x80096005 only 0x80096010, 0x80096019 and
     * 0x8009601E are declared, and any other code in this range gets a newly registered Error.
     */
    public static final Error TRUST_E_BAD_DIGEST = new Error(0x80096010);
    public static final Error TRUST_E_BASIC_CONSTRAINTS = new Error(0x80096019);
    public static final Error TRUST_E_FINANCIAL_CRITERIA = new Error(0x8009601E);

}
