// Stand-in for the third-party X.509 library: an X.509 attribute certificate (RFC 5755),
// read with BouncyCastle. Only reading is done here.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.Bridge;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AttCertIssuer;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;

public class AttributeCertificate extends java.security.cert.Certificate implements ASN1Type {

  private static final long serialVersionUID = 1L;

  private transient org.bouncycastle.asn1.x509.AttributeCertificate structure;
  private transient byte[] encoded;

  public AttributeCertificate() {
    super("X.509");
  }

  public AttributeCertificate(byte[] encoding) throws CertificateException {
    this();
    set(encoding);
  }

  private void set(byte[] encoding) throws CertificateException {
    try {
      structure = org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(encoding);
      encoded = structure.getEncoded("DER");
    } catch (IOException | RuntimeException e) {
      throw new CertificateException("Cannot parse attribute certificate: " + e.getMessage(), e);
    }
  }

  private AttributeCertificateInfo info() {
    if (structure == null) {
      throw new IllegalStateException("Attribute certificate not initialised");
    }
    return structure.getAcinfo();
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      set(DerCoder.encode(obj));
    } catch (CertificateException e) {
      throw new CodingException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    info();
    try {
      return DerCoder.decode(encoded);
    } catch (CodingException e) {
      // the encoding was parsed when it was set
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    info();
    return encoded.clone();
  }

  public BigInteger getSerialNumber() {
    return info().getSerialNumber().getValue();
  }

  public Date getNotBeforeTime() {
    return time(info().getAttrCertValidityPeriod().getNotBeforeTime());
  }

  public Date getNotAfterTime() {
    return time(info().getAttrCertValidityPeriod().getNotAfterTime());
  }

  private static Date time(org.bouncycastle.asn1.ASN1GeneralizedTime t) {
    try {
      return t.getDate();
    } catch (ParseException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public Holder getHolder() {
    org.bouncycastle.asn1.x509.GeneralNames names = info().getHolder().getEntityName();
    return new Holder(names == null ? null : names(names));
  }

  public iaik.x509.attr.AttCertIssuer getIssuer() {
    AttCertIssuer issuer = info().getIssuer();
    ASN1Encodable form = issuer.getIssuer();
    if (form instanceof org.bouncycastle.asn1.x509.V2Form) {
      org.bouncycastle.asn1.x509.GeneralNames names = ((org.bouncycastle.asn1.x509.V2Form) form).getIssuerName();
      return new V2Form(names == null ? null : names(names));
    }
    return new V1Form(names(org.bouncycastle.asn1.x509.GeneralNames.getInstance(form)));
  }

  private static GeneralNames names(org.bouncycastle.asn1.x509.GeneralNames names) {
    try {
      return new GeneralNames(Bridge.fromBC(names));
    } catch (CodingException | X509ExtensionException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** The attribute of the given type, or null. */
  public Attribute getAttribute(ObjectID type) {
    for (int i = 0; i < info().getAttributes().size(); i++) {
      org.bouncycastle.asn1.x509.Attribute a =
          org.bouncycastle.asn1.x509.Attribute.getInstance(info().getAttributes().getObjectAt(i));
      if (a.getAttrType().getId().equals(type.getID())) {
        try {
          return new Attribute(Bridge.fromBC(a));
        } catch (CodingException | X509ExtensionException e) {
          throw new IllegalStateException(e.getMessage(), e);
        }
      }
    }
    return null;
  }

  /** The extension object for the identifier, or null. */
  public iaik.x509.V3Extension getExtension(ObjectID oid) throws iaik.x509.X509ExtensionInitException {
    if (info().getExtensions() == null) {
      return null;
    }
    try {
      return new iaik.x509.X509Extensions(Bridge.fromBC(info().getExtensions())).getExtension(oid);
    } catch (X509ExtensionException e) {
      throw new iaik.x509.X509ExtensionInitException(oid, false, e.getMessage());
    }
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(key, (String) null);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    try {
      String alg = new org.bouncycastle.operator.DefaultAlgorithmNameFinder()
          .getAlgorithmName(structure.getSignatureAlgorithm());
      java.security.Signature sig = sigProvider == null ? java.security.Signature.getInstance(alg)
          : java.security.Signature.getInstance(alg, sigProvider);
      sig.initVerify(key);
      sig.update(info().getEncoded("DER"));
      if (!sig.verify(structure.getSignatureValue().getOctets())) {
        throw new SignatureException("Attribute certificate signature does not verify");
      }
    } catch (IOException e) {
      throw new CertificateEncodingException(e.getMessage());
    }
  }

  public PublicKey getPublicKey() {
    return null;
  }

  public String toString() {
    return structure == null ? "AttributeCertificate (empty)" : "AttributeCertificate: serial " + getSerialNumber();
  }
}
