/*
 * RIPEMD-160 as a JCA MessageDigest, computed by BouncyCastle's RIPEMD160Digest through BcDigest.
 */
package com.solrator.toolkit.security.crypto.digest;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * The RIPEMD-160 message digest.
 */
public final class RipeMd160 extends BcDigest {

  public RipeMd160() {
    super("RIPEMD-160", new RIPEMD160Digest());
  }
}
