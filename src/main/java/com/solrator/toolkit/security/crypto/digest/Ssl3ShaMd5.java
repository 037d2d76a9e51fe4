/*
 * Combined MD5 and SHA-1 digest: one stream of input feeds both hashes, and the result is the
 * 16-byte MD5 value followed by the 20-byte SHA-1 value.
 */
package com.solrator.toolkit.security.crypto.digest;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.Digest;

/**
 * The SSL 3 / TLS 1.0 combined digest signed with RSA: MD5(data) followed by SHA-1(data), 36 bytes.
 */
public final class Ssl3ShaMd5 extends BcDigest {

  public Ssl3ShaMd5() {
    super("SSL3-SHAMD5", new Md5Sha1());
  }

  /** MD5 and SHA-1 run side by side over the same data. */
  private static final class Md5Sha1 implements Digest, org.bouncycastle.util.Memoable {
    private MD5Digest md5 = new MD5Digest();
    private SHA1Digest sha1 = new SHA1Digest();

    public String getAlgorithmName() { return "SSL3-SHAMD5"; }
    public int getDigestSize() { return 36; }
    public void update(byte in) { md5.update(in); sha1.update(in); }
    public void update(byte[] in, int off, int len) { md5.update(in, off, len); sha1.update(in, off, len); }
    /**
     * MD5 fills out[off..off+15] and SHA-1 fills out[off+16..off+35]; BouncyCastle's doFinal
     * resets each hash, so the pair starts over.
     */
    public int doFinal(byte[] out, int off) { md5.doFinal(out, off); sha1.doFinal(out, off + 16); return 36; }
    public void reset() { md5.reset(); sha1.reset(); }
    /**
     * Copies both running states so that BcDigest.clone yields an independent digest.
     */
    public org.bouncycastle.util.Memoable copy() {
      Md5Sha1 c = new Md5Sha1();
      c.md5 = new MD5Digest(md5);
      c.sha1 = new SHA1Digest(sha1);
      return c;
    }
    /**
     * Takes over the states of another pair, which must be an Md5Sha1 or the cast fails.
     */
    public void reset(org.bouncycastle.util.Memoable other) {
      Md5Sha1 o = (Md5Sha1) other;
      md5.reset(o.md5);
      sha1.reset(o.sha1);
    }
  }
}
