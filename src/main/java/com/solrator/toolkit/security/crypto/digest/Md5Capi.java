package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

/**
 * MD5 computed by an MS-CAPI hash object; see {@link CapiDigest}.
 */
public final class Md5Capi extends CapiDigest
{
    public Md5Capi()
    {
        super("MD5", HashAlgorithms.CALG_MD5);
    }
}
