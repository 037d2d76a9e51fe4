package iaik.security.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidKeyException;

import javax.crypto.spec.DESKeySpec;

/** 
 * This class implements a generator for DES keys.
 * 
 * @see iaik.security.cipher.SymmetricKeyGenerator
 * @see javax.crypto.KeyGenerator
 */
public class DESKeyGenerator extends SymmetricKeyGenerator
{

  /**
   * DES key generator constructor, using the algorithm name "DES" and
   * a key size of 64 bits.
   */
  public DESKeyGenerator()
  {
    super("DES", 64);
  }

  // local byte array containing masks to check and set parity
  private static final byte
  parityMasks[] = new byte[]{(byte)0x01, (byte)0x02, (byte)0x04, (byte)0x08, (byte)0x10, (byte)0x20, (byte)0x40, (byte)0x80};

  /** Generates a new key.
   *
   * @return the new key
   * @exception RuntimeException if a generation error occurs 
   */
  protected javax.crypto.SecretKey engineGenerateKey()
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    try {
      byte[] keyBytes;
      // Parity is set before the weak-key test, so the bytes tested are the bytes returned. Weak
      // keys are discarded and a new key is generated.
      do {
        keyBytes = super.engineGenerateKey().getEncoded();
        // adjust the parity of the generated key
        adjustParity(keyBytes, 0);
      } while (
              DESKeySpec.isWeak(
              keyBytes,
              0));
      return new SecretKey(keyBytes, "DES");
    } catch (InvalidKeyException ike) {
      // this should not happen because otherwise there are no DES keys and no
      // DES key generator
      throw new RuntimeException(ike.toString());
    }
  }

  public static void adjustParity(byte[] keyBytes, int offset)
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    // Works on exactly 8 bytes starting at offset, so the array needs at least offset + 8 bytes.
    for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
      int bitCnt = 0;
      // Starts at mask index 1 so that only bits 1..7 are counted. Bit 0 is then set or cleared to
      // give every byte an odd number of one bits. For example, 0x02 has one bit and stays 0x02,
      // while 0x06 has two bits and becomes 0x07.
      for (int bitIndex = 1; bitIndex < parityMasks.length; bitIndex++) {
        /* skip first bit */
        if ((keyBytes[byteIndex
        + offset]
        & parityMasks[bitIndex])
        == parityMasks[bitIndex]) {
          bitCnt++;
        }
      }
      /* if bit count is odd we reset the parity bit */
      if ((bitCnt
      & 0x01)
      > 0) {
        keyBytes[byteIndex
        + offset]
        &=
        (byte)
        (~
        parityMasks[0]);
        /* otherwise we set the parity bit */
      } else {
        keyBytes[byteIndex
        + offset]
        |=
        parityMasks[0];
      }
    }
  }

  public static boolean checkParity(byte[] keyBytes, int offset, boolean isOdd)
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    byte byteIndex, bitIndex;
    int bitCnt;

    // Unlike adjustParity, all 8 bits are counted here. The method returns false at the first byte
    // whose bit count does not match isOdd.
    for (byteIndex = 0; byteIndex < 8; byteIndex++) {
      bitCnt = 0;
      for (bitIndex = 0; bitIndex < parityMasks.length; bitIndex++) {
        if ((keyBytes[byteIndex
        + offset]
        & parityMasks[bitIndex])
        == parityMasks[bitIndex]) {
          bitCnt++;
        }
      }
      /* if bit count is odd and parity is expected to be odd 
           or bit count is even and parity is expected to be even
           everything is ok */
      if ((bitCnt
      & 0x01)
      > 0) {
        if (!isOdd) {
          return false;
        }
      } else if (isOdd) {
        return false;
      }
    }
    return true;
  }

}
