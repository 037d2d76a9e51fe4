// Stand-in for the third-party crypto library: X.509 / PKCS#8 encodings of ESDH keys
// (dhpublicnumber with X9.42 DomainParameters), built with BouncyCastle's ASN.1 classes.
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ValidationParams;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

final class ESDHKeyEncoding {

  private ESDHKeyEncoding() {
  }

  static AlgorithmIdentifier algorithm(ESDHParameterSpec p) {
    ValidationParams validation = p.getSeed() == null ? null : new ValidationParams(p.getSeed(), p.getPGenCounter());
    return new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber,
        new DomainParameters(p.getP(), p.getG(), p.getQ(), p.getJ(), validation));
  }

  static ESDHParameterSpec params(AlgorithmIdentifier alg) throws InvalidKeyException {
    if (!X9ObjectIdentifiers.dhpublicnumber.equals(alg.getAlgorithm())) {
      throw new InvalidKeyException("Not an ESDH (dhpublicnumber) key");
    }
    if (alg.getParameters() == null) {
      return null; // a CMS originator key goes without domain parameters (RFC 3370): the recipient's apply
    }
    DomainParameters d = DomainParameters.getInstance(alg.getParameters());
    ValidationParams v = d.getValidationParams();
    return new ESDHParameterSpec(d.getP(), d.getG(), d.getQ(), d.getJ(), v == null ? null : v.getSeed(),
        v == null ? -1 : v.getPgenCounter().intValue());
  }

  static byte[] encodePublic(BigInteger y, ESDHParameterSpec p) {
    try {
      // Encoding here needs BouncyCastle's ASN.1 classes on the class path, and an IOException
      // gives null, while the library builds the DER with its own ASN.1 classes.
      return new SubjectPublicKeyInfo(algorithm(p), new ASN1Integer(y)).getEncoded("DER");
    } catch (IOException e) {
      return null;
    }
  }

  static byte[] encodePrivate(BigInteger x, ESDHParameterSpec p) {
    try {
      return new PrivateKeyInfo(algorithm(p), new ASN1Integer(x)).getEncoded("DER");
    } catch (IOException e) {
      return null;
    }
  }
}
