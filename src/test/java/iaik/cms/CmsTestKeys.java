package iaik.cms;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Key pairs with self-signed certificates for the CMS, S/MIME and archive tests. */
public final class CmsTestKeys {
  public final KeyPair keys;
  public final X509Certificate cert;

  public CmsTestKeys(String cn) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    keys = g.generateKeyPair();
    X500Name name = new X500Name("CN=" + cn + ",O=Test");
    long now = System.currentTimeMillis();
    byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
        new Date(now + 86400000L), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
    cert = new X509Certificate(der);
  }
}
