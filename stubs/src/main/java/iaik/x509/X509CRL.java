// Stand-in for the third-party X.509 library: an X.509 CRL. Parsing and signature checks hand on
// to the JDK's CRL; names, entries and extensions are read with BouncyCastle. Not final: the
// toolkit subclasses it. Own code written from its callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.CertificateIssuer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.TBSCertList;

public class X509CRL extends java.security.cert.X509CRL implements ASN1Type {

  private java.security.cert.X509CRL crl;
  private CertificateList structure;
  private Name issuer;
  private X509Extensions extensions;
  private Vector<RevokedCertificate> revoked;

  public X509CRL() { }

  public X509CRL(byte[] encoding) throws CRLException {
    set(encoding);
  }

  public X509CRL(InputStream in) throws CRLException, IOException {
    set(in.readAllBytes());
  }

  /** Reads the next CRL from a DER stream. */
  public X509CRL(DerInputStream in) throws CRLException, IOException {
    try {
      set(DerCoder.encode(DerCoder.decode(in)));
    } catch (CodingException e) {
      throw new CRLException(e.getMessage());
    }
  }

  /** A copy of the given CRL. */
  public X509CRL(X509CRL other) {
    crl = other.crl;
    structure = other.structure;
    issuer = other.issuer;
    extensions = other.extensions;
    revoked = other.revoked;
  }

  private void set(byte[] encoding) throws CRLException {
    try {
      crl = (java.security.cert.X509CRL) X509Certificate.factory()
          .generateCRL(new ByteArrayInputStream(encoding));
      structure = CertificateList.getInstance(crl.getEncoded());
      TBSCertList tbs = structure.getTBSCertList();
      issuer = new Name(tbs.getIssuer().getEncoded("DER"));
      extensions = tbs.getExtensions() == null ? new X509Extensions()
          : new X509Extensions(Bridge.fromBC(tbs.getExtensions()));
      revoked = new Vector<>();
      X500Principal certIssuer = null;
      for (Enumeration<?> e = tbs.getRevokedCertificateEnumeration(); e.hasMoreElements(); ) {
        TBSCertList.CRLEntry entry = (TBSCertList.CRLEntry) e.nextElement();
        certIssuer = entryIssuer(entry, certIssuer);
        revoked.addElement(new RevokedCertificate(entry, certIssuer));
      }
    } catch (CertificateException | IOException | CodingException | X509ExtensionException
        | RuntimeException e) {
      throw new CRLException("Cannot parse CRL: " + e.getMessage(), e);
    }
  }

  /** An entry's CertificateIssuer extension applies to it and the entries after it. */
  private X500Principal entryIssuer(TBSCertList.CRLEntry entry, X500Principal previous) throws IOException {
    if (entry.getExtensions() == null
        || entry.getExtensions().getExtension(Bridge.oid(CertificateIssuer.oid)) == null) {
      return previous;
    }
    org.bouncycastle.asn1.x509.GeneralNames names = org.bouncycastle.asn1.x509.GeneralNames.getInstance(
        entry.getExtensions().getExtension(Bridge.oid(CertificateIssuer.oid)).getParsedValue());
    for (GeneralName n : names.getNames()) {
      if (n.getTagNo() == GeneralName.directoryName) {
        X500Principal p = new X500Principal(n.getName().toASN1Primitive().getEncoded("DER"));
        return p.equals(crl.getIssuerX500Principal()) ? null : p;
      }
    }
    return previous;
  }

  private java.security.cert.X509CRL crl() {
    if (crl == null) {
      throw new IllegalStateException("CRL not initialised");
    }
    return crl;
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      set(DerCoder.encode(obj));
    } catch (CRLException e) {
      throw new CodingException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(toByteArray());
    } catch (CodingException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public byte[] toByteArray() {
    try {
      return crl().getEncoded();
    } catch (CRLException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(toByteArray());
  }

  public byte[] getEncoded() throws CRLException {
    return crl().getEncoded();
  }

  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm).digest(toByteArray());
  }

  // ---- entries

  /** The revoked certificates, in CRL order; null if there are none. */
  public Enumeration listCertificates() {
    return revoked == null || revoked.isEmpty() ? null : revoked.elements();
  }

  public Set<RevokedCertificate> getRevokedCertificates() {
    return revoked == null || revoked.isEmpty() ? null : new LinkedHashSet<>(revoked);
  }

  /** The entry for the serial number issued by the CRL issuer, or null. */
  public RevokedCertificate getRevokedCertificate(BigInteger serialNumber) {
    return find(serialNumber, null);
  }

  public RevokedCertificate getRevokedCertificate(java.security.cert.X509Certificate cert) {
    return containsCertificate(cert);
  }

  /** The entry that revokes the certificate (serial number and issuer), or null. */
  public RevokedCertificate containsCertificate(java.security.cert.X509Certificate cert) {
    X500Principal certIssuer = cert.getIssuerX500Principal();
    return find(cert.getSerialNumber(), certIssuer.equals(crl().getIssuerX500Principal()) ? null : certIssuer);
  }

  private RevokedCertificate find(BigInteger serial, X500Principal certIssuer) {
    if (revoked == null) {
      return null;
    }
    for (RevokedCertificate r : revoked) {
      if (r.getSerialNumber().equals(serial)
          && (certIssuer == null ? r.getCertificateIssuer() == null : certIssuer.equals(r.getCertificateIssuer()))) {
        return r;
      }
    }
    return null;
  }

  public boolean isRevoked(Certificate cert) {
    return cert instanceof java.security.cert.X509Certificate
        && containsCertificate((java.security.cert.X509Certificate) cert) != null;
  }

  // ---- extensions

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions == null ? null : extensions.getExtension(oid);
  }

  /** The CRL extensions (ErrorExtension for one that cannot be read); null if none. */
  public Enumeration listExtensions() {
    return extensions == null ? null : extensions.listExtensions();
  }

  public boolean hasExtensions() {
    return extensions != null && extensions.hasExtensions();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return extensions != null && extensions.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return hasExtensions() ? extensions.getCriticalExtensionOIDs() : null;
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return hasExtensions() ? extensions.getNonCriticalExtensionOIDs() : null;
  }

  public byte[] getExtensionValue(String oid) {
    return crl().getExtensionValue(oid);
  }

  // ---- the JCA view, handed on to the JDK's CRL

  /** The issuer as a Name. */
  public Principal getIssuerDN() {
    crl();
    return issuer;
  }

  public X500Principal getIssuerX500Principal() {
    return crl().getIssuerX500Principal();
  }

  public AlgorithmID getSignatureAlgorithm() {
    try {
      return new AlgorithmID(Bridge.fromBC(structure.getSignatureAlgorithm()));
    } catch (CodingException | X509ExtensionException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public int getVersion() {
    return crl().getVersion();
  }

  public Date getThisUpdate() {
    return crl().getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl().getNextUpdate();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl().getTBSCertList();
  }

  public byte[] getSignature() {
    return crl().getSignature();
  }

  public String getSigAlgName() {
    return crl().getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl().getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl().getSigAlgParams();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl().verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl().verify(key, sigProvider);
  }

  public void verify(PublicKey key, Provider sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    crl().verify(key, sigProvider);
  }

  public String toString() {
    return crl == null ? "X509CRL (empty)"
        : "X509CRL: issuer " + issuer + ", thisUpdate " + getThisUpdate() + ", "
            + (revoked == null ? 0 : revoked.size()) + " entries";
  }
}
