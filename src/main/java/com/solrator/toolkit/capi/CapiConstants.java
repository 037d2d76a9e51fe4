package com.solrator.toolkit.capi;

/**
 * This class contains the constants used to interface with Crypto API.
 */
public class CapiConstants 
{

    /**
     * Algorithm class - any.
     */
    public static final int ALG_CLASS_ANY =					(0);

    /**
    * Algorithm class - signature.
    */
    public static final int ALG_CLASS_SIGNATURE =			(1 << 13);

    /**
     * Algorithm class - message encryption.
     */
    public static final int ALG_CLASS_MSG_ENCRYPT =			(2 << 13);

    /**
    * Algorithm class - data encryption.
    */
    public static final int ALG_CLASS_DATA_ENCRYPT =		(3 << 13);

    /**
    * Algorithm class - hash.
    */
    public static final int ALG_CLASS_HASH =				(4 << 13);

    /**
    * Algorithm class - key exchange.
    */
    public static final int ALG_CLASS_KEY_EXCHANGE =		(5 << 13);

    /**
    * Algorithm class - all.
    */
    public static final int ALG_CLASS_ALL =					(7 << 13);

    /**
    * Algorithm type - any.
    */
    public static final int ALG_TYPE_ANY =					(0);

    /**
    * Algorithm type - DSS.
    */
    public static final int ALG_TYPE_DSS =					(1 << 9);

    /**
    * Algorithm type - RSA.
    */
    public static final int ALG_TYPE_RSA =					(2 << 9);

    /**
    * Algorithm type - block.
    */
    public static final int ALG_TYPE_BLOCK =				(3 << 9);

    /**
    * Algorithm type - stream.
    */
    public static final int ALG_TYPE_STREAM =				(4 << 9);

    /**
    * Algorithm type - Diffie-Hellman.
    */
    public static final int ALG_TYPE_DH =					(5 << 9);

    /**
    * Algorithm type - secure channel.
    */
    public static final int ALG_TYPE_SECURECHANNEL =		(6 << 9);

    /**
    * Algorithm sub-id - RSA key exchange.
    */
    static final int ALG_SID_RSA_KEYX =										(0);

    /**
    * Algorithm sub-id - Diffie-Hellman any.
    */
    static final int ALG_SID_DH_ANY =										(0);

    /**
    * Algorithm sub-id - MD2.
    */
    static final int ALG_SID_MD2 =										(1);

    /**
    * Algorithm sub-id - MD4.
    */
    static final int ALG_SID_MD4 =										(2);

    /**
    * Algorithm sub-id - MD5.
    */
    static final int ALG_SID_MD5 =										(3);

    /**
    * Algorithm sub-id - SHA.
    */
    static final int ALG_SID_SHA =										(4);

    /**
    * Algorithm sub-id - RC2.
    */
    static final int ALG_SID_RC2 =										(0);

    /**
    * Algorithm sub-id - special separate key-ed.
    */
    static final int ALG_SID_SEPARATE_KEYED =										(1);

    /**
    * Algorithm sub-id - RC4.
    */
    static final int ALG_SID_RC4 =										(2);

    /**
    * Algorithm sub-id - DES.
    */
    static final int ALG_SID_DES =										(1);

    /**
    * Algorithm sub-id - 3-DES.
    */
    static final int ALG_SID_3DES =										(3);

    /**
    * Algorithm sub-id - DESX.
    */
    static final int ALG_SID_DESX =										(4);

    /**
    * Algorithm sub-id - IDEA.
    */
    static final int ALG_SID_IDEA =										(5);

    /**
    * Algorithm sub-id - CAST.
    */
    static final int ALG_SID_CAST =										(6);

    /**
    * Algorithm sub-id - SAFER.SK64.
    */
    static final int ALG_SID_SAFERSK64 =										(7);

    /**
    * Algorithm sub-id - SAFER.SK128.
    */
    static final int ALG_SID_SAFERSK128 =										(8);

    /**
    * Algorithm sub-id - 3-DES.TWO.KEY.
    */
    static final int ALG_SID_3DES_TWO_KEY =										(9);

    /**
    * Algorithm sub-id - CYLINK_MEK
    */
    static final int ALG_SID_CYLINK_MEK =										(12);

    /**
    * Algorithm sub-id - RC5.
    */
    static final int ALG_SID_RC5 =										(13);

    /**
    * Algorithm sub-id - AES-128
    */
    static final int ALG_SID_AES_128 =										(14);

    /**
    * Algorithm sub-id - AES-192
    */
    static final int ALG_SID_AES_192 =										(15);

    /**
    * Algorithm sub-id - AES-256
    */
    static final int ALG_SID_AES_256 =										(16);

    /**
    * Algorithm sub-id - SEAL
    */
    static final int ALG_SID_SEAL =										(17);

    /**
    * Algorithm sub-id - ssl3 shamd5.
    */
    static final int ALG_SID_SSL3_SHAMD5 =										(10);

    /**
    * Algorithm sub-id - ssl3_md5.
    */
    static final int ALG_SID_SSL3_MD5 =										(11);

    /**
    * Algorithm sub-id - ssl3 sha1.
    */
    static final int ALG_SID_SSL3_SHA1 =										(2);

    /**
    * Algorithm sub-id - TLS1 sha1.
    */
    static final int ALG_SID_TLS1_SHA1 =										(1);

    /**
    * Algorithm sub-id - TLS1 md5.
    */
    static final int ALG_SID_TLS1_MD5 =										(2);

    /**
    * Algorithm sub-id - DSA.
    */
    static final int ALG_SID_DSA =										(1);

    /**
    * Algorithm sub-id - RSA's perfered signature.
    */
    static final int ALG_SID_RSA_PREFERRED_SIGNATURE =										(2);

    /**
    * Algorithm sub-id - RSA's intermediate signature.
    */
    static final int ALG_SID_RSA_INTERMEDIATE_SIGNATURE =										(3);

    /**
    * Algorithm sub-id - for TLS 1.0
    */
    static final int ALG_SID_TLS1 =										(4);

    /**
    * Algorithm sub-id - Phased Public Key.
    */
    static final int ALG_SID_PHASED_PUBLIC_KEY =										(1);

    /**
    * Algorithm sub-id - One Pass.
    */
    static final int ALG_SID_ONE_PASS =										(2);

    /**
    * Algorithm sub-id - Hybrid.
    */
    static final int ALG_SID_HYBRID =										(3);

    /**
    * Algorithm sub-id - ECDH sub-type.
    */
    static final int ALG_SID_ECDH =										(4);

    /**
    * Algorithm sub-id - for ipsec un-authenicated key exch.
    */
    static final int ALG_SID_IPSEC_UNAUTHENTICATED_KEYX =										(4);

    /**
    * Algorithm sub-id - for ipsec authenicated key exch.
    */
    static final int ALG_SID_IPSEC_AUTHENTICATED_KEYX =										(5);

    /**
    * Algorithm sub-id - kper.
    */
    static final int ALG_SID_KPER_6 =										(6);

    /**
    * Algorithm sub-id - kper
    */
    static final int ALG_SID_KPER_7 =										(7);

    /**
    * Algorithm sub-id - MEK
    */
    static final int ALG_SID_MEK_8 =										(8);

    /**
    * Algorithm sub-id - MEK.
    */
    static final int ALG_SID_MEK_9 =										(9);

    /**
    * Algorithm sub-id - MEK.
    */
    static final int ALG_SID_MEK_10 =										(10);

    /**
    * Algorithm sub-id - Fortezza key exch for TLS.
    */
    static final int ALG_SID_FORTEZZA_KEYX_TLS =										(1);

    /**
    * Algorithm sub-id - Fortezza message encrypt for TLS.
    */
    static final int ALG_SID_FORTEZZA_ENCRYPT_TLS =										(2);

    /**
    * Algorithm sub-id - Fortezza sign for TLS.
    */
    static final int ALG_SID_FORTEZZA_SIGN_TLS =										(3);

    /**
    * Algorithm sub-id - KEA Key exchange algorithm for TLS.
    */
    static final int ALG_SID_KEA_TLS =										(4);

    /**
    * Algorithm sub-id - Secure Channel specific.
    */
    static final int ALG_SID_SCHANNEL =										(5);

    /**
    * Algorithm sub-id - RSA_Trinity exchange.
    */
    static final int ALG_SID_RSA_TRINITY_KEYX =										(6);

    /**
    * Algorithm sub-id - KEA_trinity_KMID_key exchange algorithm for TLS.
    */
    static final int ALG_SID_KEA_TRINITY_KMID =										(7);


    /**
    * No flags.
    */
    public static final int NO_FLAGS =										(0);

    /**
    * CryptAcquireContext flag - verify only.
    */
    public static final int CRYPT_VERIFYCONTEXT =							(0xF0000000);

    /**
    * CryptAcquireContext flag - create a new key set.
    */
    public static final int CRYPT_NEWKEYSET =								(0x00000008);

    /**
    * CryptAcquireContext flag - delete a key set.
    */
    public static final int CRYPT_DELETEKEYSET =							(0x00000010);

    /**
    * CryptAcquireContext flag - used keys in local machine store.
    */
    public static final int CRYPT_MACHINE_KEYSET =							(0x00000020);

    /**
    * CryptAcquireContext flag - do not prompt for UI.
    */
    public static final int CRYPT_SILENT =									(0x00000040);


    /**
    * CryptGenKey flag - make private key exportable.
    */
    public static final int CRYPT_EXPORTABLE =								(0x00000001);

    /**
    * CryptGenKey flag - create salt.
    */
    public static final int CRYPT_CREATE_SALT =								(0x00000004);

    /**
    * CryptGenKey flag - back-import this key from crypt key handle.
    */
    public static final int CRYPT_UPDATE_KEY =								(0x00000008);

    /**
    * CryptGenKey flag - prompt user for key activation.
    */
    public static final int CRYPT_USER_PROTECTED =							(0x00000002);


    /**
    * CryptDeriveKey flag - no salt.
    */
    public static final int CRYPT_NO_SALT =									(0x00000010);

    /**
    * CryptDeriveKey flag - Used to compute Fortezza general keys.
    */
    public static final int CRYPT_PREGEN =									(0x00000040);


    /**
    * Crypt[Import|Export]Key flag - "Phased Public Key"-ed for DH key exchange.
    */
    public static final int CRYPT_RECIPIENT =								(0x00000010);

    /**
    * Crypt[Import|Export]Key flag - to indicate DH_ANON is in use.
    */
    public static final int CRYPT_INITIATOR =								(0x00000040);

    /**
    * Crypt[Import|Export]Key flag - new for DH_HYBRID.
    */
    public static final int CRYPT_ONLINE =									(0x00000080);

    /**
    * Crypt[Import|Export]Key flag - inbound-only data as defined by PKCS #7.
    */
    public static final int CRYPT_SF =										(0x00000100);

    /**
    * Crypt[Import|Export]Key flag - new for DH_HYBRID.
    */
    public static final int CRYPT_CREATE_IV =								(0x00000200);

    /**
    * Crypt[Import|Export]Key flag - new for DH_HYBRID.
    */
    public static final int CRYPT_KEK =										(0x00000400);

    /**
    * Crypt[Import|Export]Key flag - for ipsec; keys are established on a per-host basis and are intended primarily for data encryption.
    */
    public static final int CRYPT_DATA_KEY =								(0x00000800);

    /**
    * Crypt[Import|Export]Key flag - for DH special case.
    */
    public static final int CRYPT_VOLATILE =								(0x00001000);

    /**
    * Crypt[Import|Export]Key flag - Store temporary SGC key.
    */
    public static final int CRYPT_SGCKEY =									(0x00002000);


    /**
    * Import specific flag - allow use of 1024-bit RSA keys.
    */
    public static final int RSA1024BIT_KEY =								(0x04000000);


    /**
    * CryptAcquireContext flag - use system rights.
    */
    public static final int CRYPT_SERVER =									(0x00000400);


    /**
    *  Key length is held in the upper 16 bits.
    */
    public static final int KEY_LENGTH_MASK =								(0xffff0000);


    /**
    * Compression flag - "Y-part-only” mode for DH key exchange.
    */
    public static final int CRYPT_Y_ONLY =									(0x00000001);

    /**
    * Compression flag - an SSL2 client.
    */
    public static final int CRYPT_SSL2_FALLBACK =							(0x00000002);

    /**
    * Compression flag - destroy key.
    */
    public static final int CRYPT_DESTROYKEY =								(0x00000004);

    /**
    * Compression flag - supports OAEP padding with RSA_RAW.
    */
    public static final int CRYPT_OAEP =									(0x00000040);

    /**
    * Compression flag - passed a 128bit SessionID on input.
    */
    public static final int CRYPT_BLOB_VER3 =								(0x00000080);


    // Miscellaneous			

    /**
    * Create an HMAC using the secure hash of the given key.
    */
    public static final int CRYPT_SECRETDIGEST =							(0x00000001);

    /**
    * Little-endian byte order.
    */
    public static final int CRYPT_LITTLE_ENDIAN =							(0x00000001);

    /**
    * Do not automatically incorporate an object identifier.
    */
    public static final int CRYPT_NOHASHOID =								(0x00000001);

    /**
    * Type 2 format.
    */
    public static final int CRYPT_TYPE2_FORMAT =							(0x00000002);

    /**
    * X9.31 format.
    */
    public static final int CRYPT_X931_FORMAT =								(0x00000004);


    // CryptGetProvParam

    /**
    * Information stored in provider.
    */
    public static final int CRYPT_MACHINE_DEFAULT =							(0x00000001);

    /**
    * Information stored in provider.
    */
    public static final int CRYPT_USER_DEFAULT =							(0x00000002);

    /**
    * Information stored in provider.
    */
    public static final int CRYPT_DELETE_DEFAULT =							(0x00000004);


    /**
    * keytype.
    */
    public static final int SIMPLEBLOB =									(0x01);

    /**
    * keytype.
    */
    public static final int PUBLICKEYBLOB =									(0x06);

    /**
    * keytype.
    */
    public static final int PRIVATEKEYBLOB =								(0x07);

    /**
    * keytype.
    */
    public static final int PLAINTEXTKEYBLOB =								(0x08);

    /**
    * keytype.
    */
    public static final int OPAQUEKEYBLOB =									(0x09);

    /**
    * keytype.
    */
    public static final int PUBLICKEYBLOBEX =								(0x0A);

    /**
    * keytype.
    */
    public static final int SYMMETRICWRAPKEYBLOB =							(0x0B);


    // Misc

    /**
    * Fill in the dwParam field.
    */
    public static final int CRYPT_USERDATA =								(0x01);


    // Key padding modes

    /**
    * pad as in PKCS 5.
    */
    public static final int PKCS5_PADDING =									(0x01);

    /**
    * Random padding - pad with any byte values.
    */
    public static final int RANDOM_PADDING =								(0x02);

    /**
    * Zero padding - pad with zero bytes.
    */
    public static final int ZERO_PADDING =									(0x03);


    // Key cipher modes

    /**
    * Cypher-block chaining.
    */
    public static final int CRYPT_MODE_CBC =								(0x01);

    /**
    * Electronic code book.
    */
    public static final int CRYPT_MODE_ECB =								(0x02);

    /**
    * Output feed-back.
    */
    public static final int CRYPT_MODE_OFB =								(0x03);

    /**
    * Cypher feed-back.
    */
    public static final int CRYPT_MODE_CFB =								(0x04);

    /**
    * Cipher text stealing (RC2 only).
    */
    public static final int CRYPT_MODE_CTS =								(0x05);

    /**
    * CBC with input feedback this represents the same algorithm as in ISO/IEC 9797.
    */
    public static final int CRYPT_MODE_CBCI =								(0x06);

    /**
    * Cipher feedback using plain text.
    */
    public static final int CRYPT_MODE_CFBP =								(0x07);

    /**
    * Output feedback using plain text.
    */
    public static final int CRYPT_MODE_OFBP =								(0x08);

    /**
    * Cypher block chaining with outer masking.
    */
    public static final int CRYPT_MODE_CBCOFM =								(0x09);

    /**
    * Cypher block chaining with inner and outer masking.
    */
    public static final int CRYPT_MODE_CBCOFMI =							(0x0A);


    /**
    * CryptSetKeyParam flag - encryption allowed.
    */
    public static final int CRYPT_ENCRYPT =									(0x01);

    /**
    * CryptSetKeyParam flag - decryption allowed.
    */
    public static final int CRYPT_DECRYPT =									(0x02);

    /**
    * CryptSetKeyParam flag - key exchange allowed.
    */
    public static final int CRYPT_EXPORT =									(0x04);

    /**
    * CryptSetKeyParam flag - read allowed.
    */
    public static final int CRYPT_READ =									(0x08);

    /**
    * CryptSetKeyParam flag - modification allowed.
    */
    public static final int CRYPT_WRITE =									(0x10);

    /**
    * CryptSetKeyParam flag - use with MACs.
    */
    public static final int CRYPT_MAC =										(0x20);

    /**
    * CryptSetKeyParam flag - use to encrypt/decrypt exported keys.
    */
    public static final int CRYPT_EXPORT_KEY =								(0x40);

    /**
    * CryptSetKeyParam flag - use to encrypt/decrypt imported keys.
    */
    public static final int CRYPT_IMPORT_KEY =								(0x80);


    // CryptVerifySignatureEx API flags

    /**
    * Only used with security providers.
    */
    public static final int CRYPT_FIRST =									(0x01);

    /**
    * Only used with security providers.
    */
    public static final int CRYPT_NEXT =									(0x02);

    /**
    * Only used with security providers.
    */
    public static final int CRYPT_SGC_ENUM =								(0x04);


    // CertGetCertificateContextProperty API constants

    /**
    * Security Descriptor.
    */
    public static final int CRYPT_SEC_DESCR =								(0x01);

    /**
    * Property store.
    */
    public static final int CRYPT_PSTORE =									(0x02);

    /**
    * UI prompt.
    */
    public static final int CRYPT_UI_PROMPT =								(0x04);


    // CryptSetProvider or CryptSetProviderEx API contstants

    /**
    * Exclusively for Windows NT/2000. for SChannel usage.
    */
    public static final int CRYPT_FLAG_PCT1 =								(0x01);

    /**
    * Exclusively for Windows NT/2000. for SChannel usage.
    */
    public static final int CRYPT_FLAG_SSL2 =								(0x02);

    /**
    * Exclusively for Windows NT/2000. for SChannel usage.
    */
    public static final int CRYPT_FLAG_SSL3 =								(0x04);

    /**
    * Exclusively for Windows NT/2000. for SChannel usage.
    */
    public static final int CRYPT_FLAG_TLS1 =								(0x08);

    /**
    * Exclusively for Windows NT/2000. for SChannel usage.
    */
    public static final int CRYPT_FLAG_IPSEC =								(0x10);

    /**
    * For Authenticode signature.
    */
    public static final int CRYPT_FLAG_SIGNING =							(0x20);


    // default providers

    /**
    * Default provider.
    */
    public static final String MS_DEF_PROV =										("Microsoft Base Cryptographic Provider v1.0");

    /**
    * Enhanced provider.
    */
    public static final String MS_ENHANCED_PROV =									("Microsoft Enhanced Cryptographic Provider v1.0");

    /**
    * Extra Strong Cryptographic Provider.
    */
    public static final String MS_STRONG_PROV =										("Microsoft Strong Cryptographic Provider");

    /**
    * Default RSA Signature Cryptographic Provider.
    */
    public static final String MS_DEF_RSA_SIG_PROV =								("Microsoft RSA Signature Cryptographic Provider");

    /**
    * Default RSA Schannel Cryptographic Provider.
    */
    public static final String MS_DEF_RSA_SCHANNEL_PROV =							("Microsoft RSA SChannel Cryptographic Provider");

    /**
    * Default DSS Cryptographic Provider.
    */
    public static final String MS_DEF_DSS_PROV =									("Microsoft Base DSS Cryptographic Provider");

    /**
    * Base DSS and Diffie-Hellman Cryptographic Provider.
    */
    public static final String MS_DEF_DSS_DH_PROV =									("Microsoft Base DSS and Diffie-Hellman Cryptographic Provider");

    /**
    * Enhanced DSS and Diffie-Hellman Cryptographic Provider.
    */
    public static final String MS_ENH_DSS_DH_PROV =									("Microsoft Enhanced DSS and Diffie-Hellman Cryptographic Provider");

    /**
    * Default DH Schannel Cryptographic Provider.
    */
    public static final String MS_DEF_DH_SCHANNEL_PROV =							("Microsoft DH SChannel Cryptographic Provider");

    /**
    * Default Smart Card Cryptographic Provider.
    */
    public static final String MS_SCARD_PROV =										("Microsoft Base Smart Card Crypto Provider");


    // For the Reference Implementation Provider

    /**
     * Enhanced Cryptographic Provider.
     */
    public static final String ENTRUST_ENHANCED_PROV =									("Entrust Enhanced Cryptographic Provider");

    /**
    * Symmetric Cryptographic Provider.
    */
    public static final String ENTRUST_SYMMETRIC_PROV =								("Entrust Symmetric Cryptographic Provider");



    /**
    * Maximum user id length.
    */
    public static final int MAXUIDLEN =										(64);

    /**
    * Verify signature.
    */
    public static final int CERT_STORE_SIGNATURE_FLAG =						(0x00000001);

    /**
    * Check time validity.
    */
    public static final int CERT_STORE_TIME_VALIDITY_FLAG =					(0x00000002);

    /**
    * Check revocation list.
    */
    public static final int CERT_STORE_REVOCATION_FLAG =					(0x00000004);

    /**
    * Absence of a revocation list should be ignored.
    */
    public static final int CERT_STORE_NO_CRL_FLAG =						(0x00010000);

    /**
    * The issuer certificate is not checked for revocation.
    */
    public static final int CERT_STORE_NO_ISSUER_FLAG =						(0x00020000);

    /**
    * Certificate has a base CRL.
    */
    public static final int CERT_STORE_BASE_CRL_FLAG =						(0x00000100);

    /**
    * Certificate has a delta CRL.
    */
    public static final int CERT_STORE_DELTA_CRL_FLAG =						(0x00000200);


    // Store specific flags

    /**
    * CertStoreOpen dwFlags.
    */
    public static final int CERT_STORE_NO_CRYPT_RELEASE_FLAG =					(0x00000001);

    /**
    * CertStoreOpen dwFlags.
    * Set LocalizedName.
    */
    public static final int CERT_STORE_SET_LOCALIZED_NAME_FLAG =				(0x00000002);

    /**
    * CertStoreOpen dwFlags.
    */
    public static final int CERT_STORE_DEFER_CLOSE_UNTIL_LAST_FREE_FLAG =		(0x00000004);

    /**
    * CertStoreOpen dwFlags.
    * Delete this store.
    */
    public static final int CERT_STORE_DELETE_FLAG =							(0x00000010);

    /**
    * CertStoreOpen dwFlags.
    */
    public static final int CERT_STORE_SHARE_STORE_FLAG =						(0x00000040);

    /**
    * CertStoreOpen dwFlags.
    */
    public static final int CERT_STORE_SHARE_CONTEXT_FLAG =					(0x00000080);

    /**
    * CertStoreOpen dwFlags.
    */
    public static final int CERT_STORE_MANIFOLD_FLAG =						(0x00000100);

    /**
    * CertStoreOpen dwFlags.
    * Enumerate archived certificates.
    */
    public static final int CERT_STORE_ENUM_ARCHIVED_FLAG =					(0x00000200);

    /**
    * CertStoreOpen dwFlags.
    * Update public key identifiers.
    */
    public static final int CERT_STORE_UPDATE_KEYID_FLAG =					(0x00000400);

    /**
    * CertStoreOpen dwFlags.
    * for backup and restore.
    */
    public static final int CERT_STORE_BACKUP_RESTORE_FLAG =				(0x00000800);

    /**
    * CertStoreOpen dwFlags.
    */
    public static final int CERT_STORE_READONLY_FLAG =						(0x00008000);

    /**
    * CertStoreOpen dwFlags.
    */
    public static final int CERT_STORE_OPEN_EXISTING_FLAG =					(0x00004000);

    /**
    * CertStoreOpen dwFlags.
    */
    public static final int CERT_STORE_CREATE_NEW_FLAG =					(0x00002000);

    /**
    * CertStoreOpen dwFlags.
    */
    public static final int CERT_STORE_MAXIMUM_ALLOWED_FLAG =				(0x00001000);

    /**
     * CertStoreOpen flags.
     */
     public static final int CERT_SYSTEM_STORE_UNPROTECTED_FLAG            = (0x40000000);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_LOCATION_MASK               =  (0x00FF0000);

     /**
       * CertStoreOpen flags.
       */
     public static final int CERT_SYSTEM_STORE_LOCATION_SHIFT              =  (16);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_CURRENT_USER_ID		       =  (1);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE_ID		       =  (2);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_CURRENT_SERVICE_ID		   =  (4);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_SERVICES_ID		           =  (5);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_USERS_ID		               =  (6);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_CURRENT_USER_GROUP_POLICY_ID = (7);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE_GROUP_POLICY_ID = (8);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE_ENTERPRISE_ID =  (9);

     /**
     * CertStoreOpen flags.  Current user store.
     */
     public static final int CERT_SYSTEM_STORE_CURRENT_USER               = (CERT_SYSTEM_STORE_CURRENT_USER_ID << CERT_SYSTEM_STORE_LOCATION_SHIFT);
     
	 /**
	  * CertStoreOpen flags. Local machine store.
	  */
     public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE              = (CERT_SYSTEM_STORE_LOCAL_MACHINE_ID << CERT_SYSTEM_STORE_LOCATION_SHIFT);
     
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_CURRENT_SERVICE            = (CERT_SYSTEM_STORE_CURRENT_SERVICE_ID << CERT_SYSTEM_STORE_LOCATION_SHIFT);
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_SERVICES                   = (CERT_SYSTEM_STORE_SERVICES_ID << CERT_SYSTEM_STORE_LOCATION_SHIFT);
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_USERS                      = (CERT_SYSTEM_STORE_USERS_ID << CERT_SYSTEM_STORE_LOCATION_SHIFT);
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_CURRENT_USER_GROUP_POLICY  = (CERT_SYSTEM_STORE_CURRENT_USER_GROUP_POLICY_ID << CERT_SYSTEM_STORE_LOCATION_SHIFT);
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE_GROUP_POLICY = (CERT_SYSTEM_STORE_LOCAL_MACHINE_GROUP_POLICY_ID << CERT_SYSTEM_STORE_LOCATION_SHIFT);
     /**
      * CertStoreOpen flags.
      */
     public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE_ENTERPRISE   = (CERT_SYSTEM_STORE_LOCAL_MACHINE_ENTERPRISE_ID << CERT_SYSTEM_STORE_LOCATION_SHIFT);

	 
    /**
    * CertCloseStore flag - force close.
    */
    public static final int CERT_CLOSE_STORE_FORCE_FLAG =					(0x00000001);

    /**
    * CertCloseStore flag - check.
    */
    public static final int CERT_CLOSE_STORE_CHECK_FLAG =					(0x00000002);

    // Trust error status constants.

    /**
    * No error.
    */
    public static final int CERT_TRUST_NO_ERROR =							(0x00000000);

    /**
    * Cert is not time valid.
    */
    public static final int CERT_TRUST_IS_NOT_TIME_VALID =					(0x00000001);

    /**
    * Cert is not time nested.
    */
    public static final int CERT_TRUST_IS_NOT_TIME_NESTED =					(0x00000002);

    /**
    * Cert is revoked.
    */
    public static final int CERT_TRUST_IS_REVOKED =							(0x00000004);

    /**
    * Cert is not signature valid.
    */
    public static final int CERT_TRUST_IS_NOT_SIGNATURE_VALID =			(0x00000008);

    /**
    * Cert is not valid for usage.
    */
    public static final int CERT_TRUST_IS_NOT_VALID_FOR_USAGE =				(0x00000010);

    /**
    * Cert chain roots to an untrusted root.
    */
    public static final int CERT_TRUST_IS_UNTRUSTED_ROOT =					(0x00000020);

    /**
    * Cert revocation status is unknown.
    */
    public static final int CERT_TRUST_REVOCATION_STATUS_UNKNOWN =			(0x00000040);

    /**
    * Cert part of cyclic chain.
    */
    public static final int CERT_TRUST_IS_CYCLIC =							(0x00000080);

    /**
    * Cert has an invalid extension.
    */
    public static final int CERT_TRUST_INVALID_EXTENSION =					(0x00000100);

    /**
    * Invalid policy constraints.
    */
    public static final int CERT_TRUST_INVALID_POLICY_CONSTRAINTS =			(0x00000200);

    /**
    * Invalid basic constraints.
    */
    public static final int CERT_TRUST_INVALID_BASIC_CONSTRAINTS =			(0x00000400);

    /**
    * Invalid name constraints.
    */
    public static final int CERT_TRUST_INVALID_NAME_CONSTRAINTS =			(0x00000800);

    /**
    * Has a name constraint that is not supported.
    */
    public static final int CERT_TRUST_HAS_NOT_SUPPORTED_NAME_CONSTRAINT =	(0x00001000);

    /**
    * Has a name constraint that has not been defined.
    */
    public static final int CERT_TRUST_HAS_NOT_DEFINED_NAME_CONSTRAINT =	(0x00002000);

    /**
    * Has a name constraint that is not permitted.
    */
    public static final int CERT_TRUST_HAS_NOT_PERMITTED_NAME_CONSTRAINT =	(0x00004000);

    /**
    * Has an excluded name constraint.
    */
    public static final int CERT_TRUST_HAS_EXCLUDED_NAME_CONSTRAINT =		(0x00008000);

    /**
    * Is offline revocation.
    */
    public static final int CERT_TRUST_IS_OFFLINE_REVOCATION =				(0x01000000);

    /**
    * No issuance chain policy.
    */
    public static final int CERT_TRUST_NO_ISSUANCE_CHAIN_POLICY =			(0x02000000);

    /**
    * Could not be traced to a self-signed root.
    */
    public static final int CERT_TRUST_IS_PARTIAL_CHAIN =					(0x00010000);

    /**
    * CTL is not time valid.
    */
    public static final int CERT_TRUST_CTL_IS_NOT_TIME_VALID =				(0x00020000);

    /**
    * CTL is not signature valid.
    */
    public static final int CERT_TRUST_CTL_IS_NOT_SIGNATURE_VALID =			(0x00040000);

    /**
    * CTL is not valid for usage.
    */
    public static final int CERT_TRUST_CTL_IS_NOT_VALID_FOR_USAGE =			(0x00080000);


    // Trust info status

    /**
    * Chain element issuer.
    */
    public static final int CERT_TRUST_HAS_EXACT_MATCH_ISSUER =				(0x00000001);

    /**
    * Chain element issuer.
    */
    public static final int CERT_TRUST_HAS_KEY_MATCH_ISSUER =				(0x00000002);

    /**
    * Chain element issuer.
    */
    public static final int CERT_TRUST_HAS_NAME_MATCH_ISSUER =				(0x00000004);

    /**
    * Chain element issuer.
    */
    public static final int CERT_TRUST_IS_SELF_SIGNED =						(0x00000008);


    // Trust info status

    /**
    * Has a preferred issuer.
    */
    public static final int CERT_TRUST_HAS_PREFERRED_ISSUER =				(0x00000100);

    /**
    * Has an issuance chain policy.
    */
    public static final int CERT_TRUST_HAS_ISSUANCE_CHAIN_POLICY =			(0x00000200);

    /**
    * Has valid name constraints.
    */
    public static final int CERT_TRUST_HAS_VALID_NAME_CONSTRAINTS =			(0x00000400);

    /**
    * Chain is complex.
    */
    public static final int CERT_TRUST_IS_COMPLEX_CHAIN =					(0x00010000);

    /**
    * Certificate chain flag.
    */
    public static final int CERT_CHAIN_CACHE_END_CERT =						(0x00000001);

    /**
    * Certificate flag. Thread based CertStore and Verify sync.
    */
    public static final int CERT_CHAIN_THREAD_STORE_SYNC =					(0x00000002);

    /**
    * Certificate flag. Use only cached URL information and do not try to connect.
    */
    public static final int CERT_CHAIN_CACHE_ONLY_URL_RETRIEVAL =			(0x00000004);

    /**
    * Certificate flag. Treat hStore as Local Machine; not User
    */
    public static final int CERT_CHAIN_USE_LOCAL_MACHINE_STORE =			(0x00000008);

    /**
    * Certificate flag. Automatic refresh of cached URL information enabled.
    */
    public static final int CERT_CHAIN_ENABLE_CACHE_AUTO_UPDATE =			(0x00000010);

    /**
    * Certificate flag. Share a CertStore.
    */
    public static final int CERT_CHAIN_ENABLE_SHARE_STORE =					(0x00000020);

    /**
    * Certificate flag. CertVerifyRevocation. Online End Cert revocation.
    */
    public static final int CERT_CHAIN_REVOCATION_CHECK_END_CERT =			(0x10000000);

    /**
    * Certificate flag. CertVerifyRevocation. Check full chain revocation.
    */
    public static final int CERT_CHAIN_REVOCATION_CHECK_CHAIN =				(0x20000000);

    /**
    * Certificate flag. CertVerifyRevocation. Exclude Current Chain Rootcertificate from Revocation check.
    */
    public static final int CERT_CHAIN_REVOCATION_CHECK_CHAIN_EXCLUDE_ROOT =(0x40000000);

    /**
    * Certificate flag. CertVerifyRevocation. Use cached revocation only.
    */
    public static final int CERT_CHAIN_REVOCATION_CHECK_CACHE_ONLY =		(0x80000000);


    /**
    * Certificate chain flag.
    */
    public static final int CERT_CHAIN_DISABLE_PASS1_QUALITY_FILTERING =	(0x00000040);

    /**
    * CertChainFindByIssuer.
    */
    public static final int CERT_CHAIN_RETURN_LOWER_QUALITY_CONTEXTS =		(0x00000080);

    /**
    * CertChainFindByIssuer.
    */
    public static final int CERT_CHAIN_DISABLE_AUTH_ROOT_AUTO_UPDATE =		(0x00000100);

   
    /**
     * Encoding flags
     */
    public static final int X509_ASN_ENCODING         = 0x00000001;
    public static final int X509_NDR_ENCODING         = 0x00000002;
    /**
     * PKCS #7 encodings sit in the upper 16 bits and X.509 encodings in the lower 16 bits, so one
     * of each can be ORed into a single encoding-type value. For example, X509_ASN_ENCODING |
     * PKCS_7_ASN_ENCODING gives 0x00010001.
     */
    public static final int PKCS_7_ASN_ENCODING       = 0x00010000;
    public static final int PKCS_7_NDR_ENCODING       = 0x00020000;


    /**
     * This is the wrapped value that constantToBytes serialises and toString prints. It is private
     * and this class writes it only in the constructor, so an instance's value never changes after
     * creation.
     */
    private int value;

    /**
     * Package-private, so only classes in this package can create wrapped constants. Any int is
     * accepted, including zero and negative values such as the flags with the top bit set.
     */
    CapiConstants(int value) 
    {
        this.value = value;
    }

    /**
     * Package-private accessor. Code outside the package sees the value only through toString or
     * constantToBytes.
     */
    int getValue() 
    {
        return value;
    }

    /**
     * Method equals.  Defers the call to java.lang.Object
     *
     * @param obj the object to be compared for equality
     * @return boolean indicating if this object is equal to that object
     */
    public final boolean equals(Object obj) 
    {
        // Equality is by identity only, so two instances wrapping the same value are not equal.
        // Both equals and hashCode are final, which keeps subclasses from changing one without the
        // other.
        return super.equals(obj);
    }

    /**
     * Method hashCode.  Defers the call to java.lang.Object
     *
     * @return int hash code for this CapiConstants
     */
    public final int hashCode() 
    {
        // This is an identity hash, consistent with the identity equals. The wrapped value plays
        // no part, so instances cannot be found by value in hashed collections.
        return super.hashCode();
    }

    /**
     * Method toString.
     *
     * @return a string representation of the object
     */
    public String toString() 
    {
        // Prints the signed decimal form. A value with the top bit set prints as negative:
        // 0xF0000000 prints as -268435456.
        return new String(value + "");
    }

    /*
        * Assumes bytes are stored big-endian
        */
    static int readInt(byte [] bytes, int offset) 
    {
        // Four whole bytes starting at offset must lie inside the array, and this is checked
        // before any read. For a 6-byte array the largest allowed offset is 2. A null array throws
        // NullPointerException unless the offset is negative.
        if (offset < 0 || offset + 4 > bytes.length) 
        {
            // Thrown without a message, so the stack trace is the only clue to which read failed.
            throw new ArrayIndexOutOfBoundsException();
        }
        int value = 0;
        // This is the index of the least significant byte in the 4-byte window. Byte i is shifted
        // left by 8 * (3 - i) bits, so the byte at offset lands in the top 8 bits.
        int end = 3;

        // Walks from the last byte to the first, so the shift grows from 0 to 24.
        for (int i = end; i >= 0; i--) 
        {
            // Masking with 0xFF stops sign extension of a negative byte from filling the upper
            // bits. Bytes {0x00, 0x00, 0x01, 0x02} give 0x00000102 = 258. Bytes {0xFF, 0xFF, 0xFF,
            // 0xFE} give -2.
            value |= ((bytes[i + offset] & 0xFF) << (8 * (end - i)));
        }
        // A first byte of 0x80 or more yields a negative int, because no unsigned range is kept.
        return value;
    }

    /*
        * Reads a DWORD as the native layer hands it over: little-endian
        */
    static int bytesToInt(byte [] bytes, int offset)
    {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
            | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    /*
        * This is for interpreting bytes as Unicode
        */
    static char[] bytesToChars(byte [] bytes) {
        // Each char takes two bytes, so an odd trailing byte is dropped. An empty array gives an
        // empty result, and a null array throws NullPointerException.
        char[] result = new char[bytes.length / 2];
        for (int i = 0; i < result.length; i++) {
            // Each pair is read as a little-endian UTF-16 unit: the second byte of the pair is the
            // high half. {0x41, 0x00} becomes 'A' (0x0041), and {0x00, 0x01} becomes 0x0100.
            // Surrogate halves pass through unchecked.
            result[i] = (char) ((bytes[2 * i + 1] & 0xFF) << 8 | (bytes[2 * i] & 0xFF));
        }
        return result;
    }

    /**
     * Removes at most one trailing NUL char, such as the terminator of a native string; earlier
     * NULs stay. The string must be non-null and non-empty, because the last index is read. An
     * empty string throws StringIndexOutOfBoundsException.
     */
    static String stripTrailingNul(String str) {
        if (str.charAt(str.length() - 1) == 0) {
            return str.substring(0, str.length() - 1);
        } else {
            return str;
        }
    }

    // Assumes bytes are stored big-endian
    public static byte[] constantToBytes(CapiConstants constant) {
        // The output is always exactly four bytes in big-endian order, matching readInt. So
        // readInt(constantToBytes(c), 0) returns c's value.
        byte[] result = new byte[4];
        // A null constant throws NullPointerException here.
        int value = constant.getValue();
        for (int i = 3; i >= 0; i--) {
            // The lowest byte goes into the last slot. The value 0x00008004 gives {0x00, 0x00,
            // 0x80, 0x04}.
            result[i] = (byte) (value & 0xFF);
            // An arithmetic shift keeps copying the sign bit. This is harmless because only four
            // bytes are taken: -2 gives {0xFF, 0xFF, 0xFF, 0xFE}.
            value >>= 8;
        }
        return result;
    }

    /**
     * Extracts the class bits of an algorithm id. An id is built as class | type | sub-id: the
     * class is in bits 13 to 15, the type starts at bit 9, and every sub-id is below bit 9.
     */
    static int getAlgorithmClass(int algId)
    {
        // ALG_CLASS_ALL is 7 << 13 = 0xE000, which covers all three class bits. For example,
        // ALG_CLASS_HASH | ALG_TYPE_ANY | ALG_SID_SHA is 0x8000 | 0 | 4 = 0x8004, and 0x8004 &
        // 0xE000 = 0x8000 = ALG_CLASS_HASH. The result can be compared directly with the ALG_CLASS
        // constants.
        return (algId & ALG_CLASS_ALL);
    }



}
