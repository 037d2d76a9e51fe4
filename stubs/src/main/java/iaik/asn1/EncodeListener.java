// Stand-in for the third-party ASN.1 library: called just before an object is encoded.
package iaik.asn1;

public interface EncodeListener {
  void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
