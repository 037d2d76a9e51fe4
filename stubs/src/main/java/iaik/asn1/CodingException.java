// Stand-in for the third-party ASN.1 library: a small own BER/DER coder (this file: coding error).
package iaik.asn1;

public class CodingException extends Exception {
  public CodingException() { }
  public CodingException(String msg) { super(msg); }
  public CodingException(String msg, Throwable cause) { super(msg, cause); }
}
