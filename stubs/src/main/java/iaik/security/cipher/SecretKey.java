// Stand-in for the third-party crypto library: a secret key in RAW format whose key bytes can be
// wiped. Unlike SecretKeySpec it also holds an empty key.
package iaik.security.cipher;

import java.security.MessageDigest;
import java.util.Arrays;

public class SecretKey implements javax.crypto.SecretKey {

  private static final long serialVersionUID = 1L;

  private final byte[] key;

  private final String algorithm;

  public SecretKey(byte[] key, String algorithm) {
    if (key == null || algorithm == null) {
      throw new IllegalArgumentException("Key material and algorithm are required");
    }
    this.key = key.clone();
    this.algorithm = algorithm;
  }

  /** The key is bytes offset to offset + length of the given array. */
  public SecretKey(byte[] key, int offset, int length, String algorithm) {
    this(java.util.Arrays.copyOfRange(key, offset, offset + length), algorithm);
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return key.clone();
  }

  /** Wipes the key bytes. */
  public void destroyCriticalData() {
    Arrays.fill(key, (byte) 0);
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof javax.crypto.SecretKey)) {
      return false;
    }
    javax.crypto.SecretKey other = (javax.crypto.SecretKey) obj;
    return algorithm.equalsIgnoreCase(other.getAlgorithm())
        && MessageDigest.isEqual(key, other.getEncoded());
  }

  public int hashCode() {
    return Arrays.hashCode(key) ^ algorithm.toUpperCase().hashCode();
  }
}
