// Stand-in for the third-party ASN.1 library: types that convert to and from an ASN1Object.
package iaik.asn1;

public interface ASN1Type {
  ASN1Object toASN1Object() throws CodingException;
  void decode(ASN1Object obj) throws CodingException;
}
