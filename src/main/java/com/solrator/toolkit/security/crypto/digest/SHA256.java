/*
 * SHA-256 as a JCA MessageDigest, computed by BouncyCastle's SHA256Digest through BcDigest.
 */
package com.solrator.toolkit.security.crypto.digest;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * The SHA-256 message digest.
 */
public final class SHA256 extends BcDigest {

  public SHA256() {
    super("SHA-256", new SHA256Digest());
  }
}
