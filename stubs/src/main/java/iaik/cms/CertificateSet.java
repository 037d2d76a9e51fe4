// Stand-in for the third-party CMS library: CertificateSet ::= SET OF CertificateChoices (X.509
// certificates, or attribute certificates tagged [2]).
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class CertificateSet {
  private final List<Certificate> certificates = new ArrayList<>();

  public CertificateSet() { }

  /** Parses a SET OF CertificateChoices. */
  public CertificateSet(InputStream in) throws IOException, CMSParsingException {
    DerInputStream set = (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readSet();
    try {
      while (set.nextTag() != -1) {
        boolean tagged = set.nextIsContextSpecific();
        ASN1Object o = DerCoder.decode(set);
        if (!tagged) {
          certificates.add(new X509Certificate(DerCoder.encode(o)));
        } else if (o.getAsnType().getTag() == 2) {
          ((CON_SPEC) o).forceImplicitlyTagged(ASN.SEQUENCE);
          certificates.add(new AttributeCertificate(DerCoder.encode((ASN1Object) o.getValue())));
        }
        // other certificate formats are not kept
      }
    } catch (CodingException | CertificateException e) {
      throw new CMSParsingException("Cannot parse certificate: " + e.getMessage());
    }
  }

  public void setCertificates(Certificate[] certs) {
    certificates.clear();
    if (certs != null) {
      for (Certificate c : certs) {
        if (c != null) {
          certificates.add(c);
        }
      }
    }
  }

  public void addCertificate(Certificate cert) {
    certificates.add(cert);
  }

  public boolean isEmpty() {
    return certificates.isEmpty();
  }

  public boolean containsAttributeCertificates() {
    return certificates.stream().anyMatch(c -> c instanceof AttributeCertificate);
  }

  public Certificate[] getCertificates() {
    return certificates.toArray(new Certificate[0]);
  }

  public X509Certificate[] getX509Certificates() {
    List<X509Certificate> l = new ArrayList<>();
    for (Certificate c : certificates) {
      if (c instanceof java.security.cert.X509Certificate) {
        l.add(toIaik((java.security.cert.X509Certificate) c));
      }
    }
    return l.toArray(new X509Certificate[0]);
  }

  public AttributeCertificate[] getAttributeCertificates() {
    return certificates.stream().filter(c -> c instanceof AttributeCertificate)
        .toArray(AttributeCertificate[]::new);
  }

  /** The first X.509 certificate the identifier names, or null. */
  public X509Certificate getX509Certificate(CertificateIdentifier id) {
    for (X509Certificate c : getX509Certificates()) {
      if (id.identifiesCert(c)) {
        return c;
      }
    }
    return null;
  }

  private static X509Certificate toIaik(java.security.cert.X509Certificate c) {
    if (c instanceof X509Certificate) {
      return (X509Certificate) c;
    }
    try {
      return new X509Certificate(c.getEncoded());
    } catch (CertificateException e) {
      throw new IllegalArgumentException("Cannot read certificate: " + e.getMessage(), e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SET set = new SET();
    for (Certificate c : certificates) {
      try {
        ASN1Object o = DerCoder.decode(c.getEncoded());
        set.addComponent(c instanceof AttributeCertificate ? new CON_SPEC(2, o, true) : o);
      } catch (java.security.cert.CertificateEncodingException e) {
        throw new CodingException("Cannot encode certificate: " + e.getMessage());
      }
    }
    return set;
  }

  public String toString() {
    StringBuilder b = new StringBuilder();
    for (Certificate c : certificates) {
      b.append(c instanceof java.security.cert.X509Certificate
          ? ((java.security.cert.X509Certificate) c).getSubjectX500Principal().getName() : "attribute certificate")
          .append('\n');
    }
    return b.toString();
  }
}
