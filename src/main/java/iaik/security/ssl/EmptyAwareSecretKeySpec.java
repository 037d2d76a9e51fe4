/*
 * Lets an empty key be represented: the superclass gets a substituted 8-byte array, since
 * SecretKeySpec rejects empty keys, and a flag makes getEncoded still report an empty key.
 */
package iaik.security.ssl;

import javax.crypto.spec.SecretKeySpec;

class EmptyAwareSecretKeySpec extends SecretKeySpec
{
  private boolean emptyKey;

  private static final byte [] zeroKey = new byte[8];

  private static final byte [] emptyBytes = new byte[0];

  public byte[] getEncoded()
  {
    if (emptyKey) return emptyBytes;
    return super.getEncoded();
  }

  private static byte[] substituteKey(byte [] key) {
    if (key.length == 0) return zeroKey;
    else return key;
  }

  public EmptyAwareSecretKeySpec(byte [] key, String algorithm)
  {
    super(substituteKey(key), algorithm);
    emptyKey = (key.length == 0);
  }


}
