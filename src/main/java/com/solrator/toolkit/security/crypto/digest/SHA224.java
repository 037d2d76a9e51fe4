/*
 * SHA-224 as a JCA MessageDigest, computed by BouncyCastle's SHA224Digest through BcDigest.
 */
package com.solrator.toolkit.security.crypto.digest;

import org.bouncycastle.crypto.digests.SHA224Digest;

/**
 * The SHA-224 message digest.
 */
public final class SHA224 extends BcDigest {

  public SHA224() {
    super("SHA-224", new SHA224Digest());
  }
}
