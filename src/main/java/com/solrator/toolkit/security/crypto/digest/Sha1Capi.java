package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

/**
 * SHA-1 computed by an MS-CAPI hash object; see {@link CapiDigest}.
 */
public final class Sha1Capi extends CapiDigest
{
    public Sha1Capi()
    {
        super("SHA-1", HashAlgorithms.CALG_SHA1);
    }
}
