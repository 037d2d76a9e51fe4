package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

/**
 * SHA-256 computed by an MS-CAPI hash object; see {@link CapiDigest}.
 */
public final class Sha256Capi extends CapiDigest
{
    public Sha256Capi()
    {
        super("SHA-256", HashAlgorithms.CALG_SHA_256);
    }
}
