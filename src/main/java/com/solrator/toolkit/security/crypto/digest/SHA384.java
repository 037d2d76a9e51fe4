/*
 * SHA-384 as a JCA MessageDigest, computed by BouncyCastle's SHA384Digest through BcDigest.
 */
package com.solrator.toolkit.security.crypto.digest;

import org.bouncycastle.crypto.digests.SHA384Digest;

/**
 * The SHA-384 message digest.
 */
public final class SHA384 extends BcDigest {

  public SHA384() {
    super("SHA-384", new SHA384Digest());
  }
}
