// Stand-in for the third-party CMS library: PKCS#1 DigestInfo ::= SEQUENCE { digestAlgorithm
// AlgorithmIdentifier, digest OCTET STRING }, as signed with RSA.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

public class DigestInfo {
  private AlgorithmID digestAlgorithm;
  private byte[] digest;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest;
  }

  public DigestInfo(byte[] encoding) throws CodingException {
    ASN1Object o = DerCoder.decode(encoding);
    digestAlgorithm = new AlgorithmID(o.getComponentAt(0));
    digest = (byte[]) o.getComponentAt(1).getValue();
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public byte[] getDigest() {
    return digest;
  }

  public byte[] toByteArray() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(digestAlgorithm.toASN1Object(true));
    seq.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(seq);
  }
}
