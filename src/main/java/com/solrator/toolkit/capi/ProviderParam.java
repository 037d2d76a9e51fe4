/*
 * Supplies the provider parameter codes as typed constants rather than raw ints. Each constant is
 * a ProviderParam built once when the class initializes, from its number passed to the
 * CapiConstants constructor. Callers share these instances, and code outside the package cannot
 * create new ones.
 */
package com.solrator.toolkit.capi;

/** 
 * parameters used for the Capi functions CryptGetProvParam and
 * CryptSetProvParam
 */
public final class ProviderParam extends CapiConstants {
	/**
	 * Only passes the value to CapiConstants; being package-private keeps the set closed to
	 * outside code.
	 */
	ProviderParam(int value) { super(value); }

    /**
     * The numbers are not contiguous: 1 to 10, 16 to 22, 25 to 27 and 31 to 40 are defined, so a
     * raw number in the gaps, such as 12 or 29, matches no constant here.
     */
    public static final ProviderParam  
        PP_ENUMALGS             = new ProviderParam(1),  
        PP_ENUMCONTAINERS       = new ProviderParam(2),  
        PP_IMPTYPE          = new ProviderParam(3),  
        PP_NAME             = new ProviderParam(4),  
        PP_VERSION          = new ProviderParam(5),  
        PP_CONTAINER            = new ProviderParam(6),  
        PP_CHANGE_PASSWORD      = new ProviderParam(7),  
        PP_KEYSET_SEC_DESCR     = new ProviderParam(8),  
        PP_CERTCHAIN            = new ProviderParam(9),  
        PP_KEY_TYPE_SUBTYPE     = new ProviderParam(10),  
        PP_PROVTYPE         = new ProviderParam(16),  
        PP_KEYSTORAGE           = new ProviderParam(17),  
        PP_APPLI_CERT           = new ProviderParam(18),  
        PP_SYM_KEYSIZE          = new ProviderParam(19),  
        PP_SESSION_KEYSIZE      = new ProviderParam(20),  
        PP_UI_PROMPT            = new ProviderParam(21),  
        PP_ENUMALGS_EX          = new ProviderParam(22),  
        PP_ENUMMANDROOTS        = new ProviderParam(25),  
        PP_ENUMELECTROOTS       = new ProviderParam(26),  
        PP_KEYSET_TYPE          = new ProviderParam(27),  
        PP_ADMIN_PIN            = new ProviderParam(31),  
        PP_KEYEXCHANGE_PIN      = new ProviderParam(32),  
        PP_SIGNATURE_PIN        = new ProviderParam(33),  
        PP_SIG_KEYSIZE_INC      = new ProviderParam(34),  
        PP_KEYX_KEYSIZE_INC     = new ProviderParam(35),  
        PP_UNIQUE_CONTAINER     = new ProviderParam(36),  
        PP_SGC_INFO             = new ProviderParam(37),  
        PP_USE_HARDWARE_RNG     = new ProviderParam(38),  
        PP_KEYSPEC              = new ProviderParam(39),  
        PP_ENUMEX_SIGNING_PROT  = new ProviderParam(40);  
}
