package iaik.asn1;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Abstract base class for all string-types.
 * </p>
 */
public abstract class ASN1String extends ASN1Object {

  /**
   * The value of this <code>ASN1String</code>.
   */
  protected byte[] value;

  protected ASN1String() {
    isStringType = true;
  }

  /**
   * Writes only the raw content octets; the tag and length are not written here.
   */
  protected void encode(OutputStream out) throws IOException {
    out.write(value);
  }

  protected void decode(int length, InputStream in) throws IOException {
    // A negative length is rejected up front, because allocating the array would otherwise throw
    // NegativeArraySizeException instead of an IOException.
    if (length < 0) {
      throw new IOException("Bad " + asnType.getName() + " (length = " + length + "): Invalid length");
    }
    try {
      value = new byte[length];
      Util.fillArray(value, in);
    } catch (OutOfMemoryError e) {
      throw new IOException("Fail to decode " + asnType.getName() + " (length = " + length + "): " + e.toString());
    }
  }

  public String toString() {
    return super.toString() + "\"" + getValue() + "\"";
  }

  /**
   * Compares two <code>ASN1String</code> objects, which could contain the same binary data. This
   * method also tests if the type of this object is the same (is this string a
   * <code>TeletexString</code>, <code>IA5String</code>,...)
   * 
   * @param obj the object to compare with.
   * @return <code>true</code> if both strings have the same type (e.g., both are
   *         <code>TeletexString</code> or <code>IA5String</code>) and the same value,
   *         otherwise <code>false</code>.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ASN1String)) {
      return false;
    }
    ASN1String other = (ASN1String) obj;
    if (!asnType.equals(other.asnType)) {
      return false;
    }
    return CryptoUtils.equalsBlock(value, other.value);
  }

  public int hashCode() {
    // Mixes in the type as well as the bytes, matching equals, which needs both to match.
    return asnType.hashCode() ^ Util.calculateHashCode(value);
  }

}
