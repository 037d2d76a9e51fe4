/*
 * Adapts a BouncyCastle Digest to the JCA MessageDigest SPI: updates and final steps go straight
 * to the wrapped digest after SecurityEngine.assertCryptoOperationsAllowed is called, while reset
 * and length queries skip that call.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.DigestException;
import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.Memoable;

/**
 * Base of the toolkit's digests whose compression function is handed on to a BouncyCastle digest.
 */
abstract class BcDigest extends MessageDigest implements Cloneable {

  private Digest digest;

  BcDigest(String algorithm, Digest digest) {
    super(algorithm);
    this.digest = digest;
  }

  @Override
  protected final void engineUpdate(byte b) {
    SecurityEngine.assertCryptoOperationsAllowed();
    digest.update(b);
  }

  @Override
  protected final void engineUpdate(byte[] input, int offset, int len) {
    SecurityEngine.assertCryptoOperationsAllowed();
    digest.update(input, offset, len);
  }

  @Override
  protected final byte[] engineDigest() {
    SecurityEngine.assertCryptoOperationsAllowed();
    byte[] out = new byte[digest.getDigestSize()];
    // doFinal also resets the BouncyCastle digest, which gives the fresh state MessageDigest
    // expects after a digest.
    digest.doFinal(out, 0);
    return out;
  }

  @Override
  protected final int engineDigest(byte[] buf, int offset, int len) throws DigestException {
    int size = digest.getDigestSize();
    // The length check comes first, so a short buffer fails with DigestException before the gate
    // is called.
    if (len < size) {
      throw new DigestException("The output buffer must be at least " + size + " bytes long");
    }
    SecurityEngine.assertCryptoOperationsAllowed();
    return digest.doFinal(buf, offset);
  }

  @Override
  protected final void engineReset() {
    digest.reset();
  }

  @Override
  protected final int engineGetDigestLength() {
    return digest.getDigestSize();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    BcDigest copy = (BcDigest) super.clone();
    // super.clone shares the wrapped digest, so it is replaced by a Memoable copy that continues
    // on its own; a digest that is not Memoable fails this cast.
    copy.digest = (Digest) ((Memoable) digest).copy();
    return copy;
  }
}
