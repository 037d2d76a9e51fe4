package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

/**
 * The SSL 3.0 MD5 and SHA-1 pair computed by an MS-CAPI hash object; see {@link CapiDigest}.
 */
public final class Ssl3ShaMd5Capi extends CapiDigest
{
    public Ssl3ShaMd5Capi()
    {
        super("SSL3-SHAMD5", HashAlgorithms.CALG_SSL3_SHAMD5);
    }
}
