/*
 * SHA-512 as a JCA MessageDigest, computed by BouncyCastle's SHA512Digest through BcDigest.
 */
package com.solrator.toolkit.security.crypto.digest;

import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * The SHA-512 message digest.
 */
public final class SHA512 extends BcDigest {

  public SHA512() {
    super("SHA-512", new SHA512Digest());
  }
}
