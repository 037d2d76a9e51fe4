package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

/**
 * SHA-384 computed by an MS-CAPI hash object; see {@link CapiDigest}.
 */
public final class Sha384Capi extends CapiDigest
{
    public Sha384Capi()
    {
        super("SHA-384", HashAlgorithms.CALG_SHA_384);
    }
}
