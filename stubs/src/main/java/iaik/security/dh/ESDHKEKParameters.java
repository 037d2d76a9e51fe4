// Stand-in for the third-party crypto library: the DER OtherInfo of RFC 2631 section 2.1.2
// (KeySpecificInfo with the 4-byte counter, [0] partyAInfo, [2] suppPubInfo), built with
// BouncyCastle's ASN.1 classes.
package iaik.security.dh;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.Pack;

public class ESDHKEKParameters extends AlgorithmParametersSpi {

  private ESDHKEKParameterSpec spec;

  private int counter;

  public ESDHKEKParameters() {
  }

  public ESDHKEKParameters(ESDHKEKParameterSpec spec) {
    this.spec = spec;
    this.counter = spec.getCounter();
  }

  /** Moves to the next counter value, for the next block of key material. */
  public void incrementCounter() {
    counter++;
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof ESDHKEKParameterSpec)) {
      throw new InvalidParameterSpecException("ESDHKEKParameterSpec required");
    }
    this.spec = (ESDHKEKParameterSpec) paramSpec;
    this.counter = spec.getCounter();
  }

  /**
   * Every encoding is refused, whereas AlgorithmParameters.init(byte[]) is meant to decode the
   * ASN.1 form, so these parameters can be set only from an ESDHKEKParameterSpec.
   */
  protected void engineInit(byte[] params) throws IOException {
    throw new IOException("Decoding of ESDH OtherInfo is not supported");
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    if (paramSpec.isInstance(spec)) {
      return spec;
    }
    throw new InvalidParameterSpecException("Only ESDHKEKParameterSpec is supported");
  }

  protected byte[] engineGetEncoded() throws IOException {
    ASN1EncodableVector keyInfo = new ASN1EncodableVector();
    keyInfo.add(new ASN1ObjectIdentifier(spec.getKeyWrapAlgorithm().getID()));
    keyInfo.add(new DEROctetString(Pack.intToBigEndian(counter)));
    ASN1EncodableVector otherInfo = new ASN1EncodableVector();
    otherInfo.add(new DERSequence(keyInfo));
    byte[] partyAInfo = spec.getPartyAInfo();
    if (partyAInfo != null) {
      otherInfo.add(new DERTaggedObject(true, 0, new DEROctetString(partyAInfo)));
    }
    otherInfo.add(new DERTaggedObject(true, 2, new DEROctetString(Pack.intToBigEndian(spec.getSuppPubInfoAsInt()))));
    return new DERSequence(otherInfo).getEncoded("DER");
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return "ESDH OtherInfo: counter " + counter + ", key length " + spec.getSuppPubInfoAsInt();
  }
}
