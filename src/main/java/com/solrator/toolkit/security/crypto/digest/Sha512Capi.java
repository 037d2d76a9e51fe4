package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

/**
 * SHA-512 computed by an MS-CAPI hash object; see {@link CapiDigest}.
 */
public final class Sha512Capi extends CapiDigest
{
    public Sha512Capi()
    {
        super("SHA-512", HashAlgorithms.CALG_SHA_512);
    }
}
