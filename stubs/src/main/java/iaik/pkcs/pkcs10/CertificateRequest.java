// Stand-in for the third-party PKCS library: a PKCS#10 certificate request, read from its DER
// encoding; BouncyCastle parses it and checks its signature.
package iaik.pkcs.pkcs10;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class CertificateRequest {
  private final byte[] encoding;
  private final JcaPKCS10CertificationRequest request;

  public CertificateRequest(byte[] encoding) throws PKCSParsingException {
    this.encoding = encoding.clone();
    try {
      request = new JcaPKCS10CertificationRequest(this.encoding);
    } catch (IOException | RuntimeException e) {
      throw new PKCSParsingException("Cannot parse the certificate request: " + e.getMessage(), e);
    }
  }

  public CertificateRequest(InputStream in) throws PKCSParsingException, IOException {
    this(in.readAllBytes());
  }

  public PublicKey getPublicKey() {
    try {
      return request.getPublicKey();
    } catch (Exception e) {
      return null;
    }
  }

  /** Checks the request's signature with the public key it carries. */
  public boolean verify() throws SignatureException {
    try {
      return request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey()));
    } catch (Exception e) {
      throw new SignatureException("Cannot verify the certificate request: " + e.getMessage(), e);
    }
  }

  /** The attributes of the given type; an empty array if there are none. */
  public Attribute[] getAttributes(ObjectID type) {
    List<Attribute> l = new ArrayList<>();
    for (org.bouncycastle.asn1.pkcs.Attribute a : request.getAttributes(new ASN1ObjectIdentifier(type.getID()))) {
      try {
        ASN1Object values = DerCoder.decode(a.getAttrValues().getEncoded());
        ASN1Object[] v = new ASN1Object[values.countComponents()];
        for (int i = 0; i < v.length; i++) {
          v[i] = values.getComponentAt(i);
        }
        l.add(new Attribute(type, v));
      } catch (IOException | CodingException e) {
        throw new IllegalArgumentException("Bad attribute in the certificate request: " + e.getMessage(), e);
      }
    }
    return l.toArray(new Attribute[0]);
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(encoding);
  }
}
