// Stand-in for the third-party crypto library: the RFC 2631 key-derivation input for ESDH: the
// key-wrap algorithm, the KEK length in bits (suppPubInfo), the optional partyAInfo and the counter.
package iaik.security.dh;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

public class ESDHKEKParameterSpec implements AlgorithmParameterSpec {

  private final ObjectID keyWrapAlgorithm;

  private final int keyLength;

  private byte[] partyAInfo;

  private int counter = 1;

  /**
   * @param keyWrapAlgorithm the algorithm the derived KEK is for
   * @param keyLength the KEK length in bits
   */
  public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
    this.keyWrapAlgorithm = keyWrapAlgorithm;
    this.keyLength = keyLength;
  }

  public void setPartyAInfo(byte[] partyAInfo) {
    this.partyAInfo = partyAInfo == null ? null : partyAInfo.clone();
  }

  public byte[] getPartyAInfo() {
    return partyAInfo == null ? null : partyAInfo.clone();
  }

  public ObjectID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  public int getSuppPubInfoAsInt() {
    return keyLength;
  }

  public int getCounter() {
    return counter;
  }

  /** Back to counter 1 for a new derivation. */
  public void resetCounter() {
    counter = 1;
  }
}
