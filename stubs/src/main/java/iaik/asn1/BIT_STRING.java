// Stand-in for the third-party ASN.1 library: ASN.1 BIT STRING.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BIT_STRING extends ASN1Object {
  byte[] value = new byte[0];
  int unusedBits;

  BIT_STRING() {
    asnType = ASN.BIT_STRING;
  }

  public BIT_STRING(byte[] value) {
    this();
    this.value = value;
  }

  /** From binary digits, first digit = bit 0 (the most significant bit of the first octet). */
  public BIT_STRING(String binaryDigits) {
    this();
    boolean[] bits = new boolean[binaryDigits.length()];
    for (int i = 0; i < bits.length; i++) {
      char c = binaryDigits.charAt(i);
      if (c != '0' && c != '1') {
        throw new IllegalArgumentException("Not a binary digit: " + c);
      }
      bits[i] = c == '1';
    }
    setBits(bits);
  }

  public BIT_STRING(boolean[] bits) {
    this();
    setBits(bits);
  }

  private void setBits(boolean[] bits) {
    value = new byte[(bits.length + 7) / 8];
    unusedBits = value.length * 8 - bits.length;
    for (int i = 0; i < bits.length; i++) {
      if (bits[i]) {
        value[i / 8] |= 0x80 >> (i % 8);
      }
    }
  }

  public Object getValue() { return value; }

  public void setValue(Object v) {
    value = (byte[]) v;
    unusedBits = 0;
  }

  public String getBinaryString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length * 8 - unusedBits; i++) {
      sb.append((value[i / 8] & (0x80 >> (i % 8))) != 0 ? '1' : '0');
    }
    return sb.toString();
  }

  protected void encode(OutputStream out) throws IOException {
    out.write(unusedBits);
    out.write(value);
  }

  protected void decode(int length, InputStream in) throws IOException, CodingException {
    if (length < 1) {
      throw new CodingException("BIT STRING without the unused-bits octet");
    }
    unusedBits = in.read();
    value = in.readNBytes(length - 1);
    if (unusedBits > 7 || (value.length == 0 && unusedBits != 0)) {
      throw new CodingException("BIT STRING with " + unusedBits + " unused bits");
    }
  }

  public String toString() { return super.toString() + (value.length * 8 - unusedBits) + " bits"; }
}
