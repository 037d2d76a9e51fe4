// Stand-in for the third-party X.509 library: an X.509 certificate. Parsing, signature checks and
// the JCA getters hand on to the JDK's certificate; the structure (names, extensions, re-encoding
// of a changed to-be-signed part) is read with BouncyCastle. Own code written from its callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public class X509Certificate extends java.security.cert.X509Certificate implements ASN1Type {

  private static final long serialVersionUID = 1L;

  private transient java.security.cert.X509Certificate cert;
  private transient Certificate structure;
  private transient Name subject;
  private transient Name issuer;
  private transient X509Extensions extensions;

  public X509Certificate() { }

  /** Reads a DER (or PEM) encoded certificate. */
  public X509Certificate(byte[] encoding) throws CertificateException {
    set(encoding);
  }

  /** Reads one DER (or PEM) encoded certificate from the stream. */
  public X509Certificate(InputStream in) throws IOException, CertificateException {
    set(parse(in).getEncoded());
  }

  /** The JDK's own parser (named, so that no installed provider is asked back for this class). */
  static CertificateFactory factory() throws CertificateException {
    try {
      return CertificateFactory.getInstance("X.509", "SUN");
    } catch (NoSuchProviderException e) {
      return CertificateFactory.getInstance("X.509");
    }
  }

  private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
    return (java.security.cert.X509Certificate) factory().generateCertificate(in);
  }

  private void set(byte[] encoding) throws CertificateException {
    cert = parse(new ByteArrayInputStream(encoding));
    try {
      structure = Certificate.getInstance(cert.getEncoded());
      TBSCertificate tbs = structure.getTBSCertificate();
      subject = new Name(tbs.getSubject().getEncoded("DER"));
      issuer = new Name(tbs.getIssuer().getEncoded("DER"));
      extensions = tbs.getExtensions() == null ? new X509Extensions()
          : new X509Extensions(Bridge.fromBC(tbs.getExtensions()));
    } catch (IOException | CodingException | X509ExtensionException | RuntimeException e) {
      throw new CertificateParsingException("Cannot parse certificate: " + e.getMessage(), e);
    }
  }

  private java.security.cert.X509Certificate cert() {
    if (cert == null) {
      throw new IllegalStateException("Certificate not initialised");
    }
    return cert;
  }

  /** Re-encodes the certificate after a change of its to-be-signed part; the old signature stays. */
  private void rebuild() throws CertificateException {
    TBSCertificate t = structure.getTBSCertificate();
    V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
    g.setSerialNumber(t.getSerialNumber());
    g.setSignature(t.getSignature());
    g.setIssuer(X500Name.getInstance(issuer.getEncoded()));
    g.setStartDate(t.getStartDate());
    g.setEndDate(t.getEndDate());
    g.setSubject(t.getSubject());
    g.setSubjectPublicKeyInfo(t.getSubjectPublicKeyInfo());
    if (t.getIssuerUniqueId() != null) {
      g.setIssuerUniqueID(new org.bouncycastle.asn1.DERBitString(t.getIssuerUniqueId().getBytes(), t.getIssuerUniqueId().getPadBits()));
    }
    if (t.getSubjectUniqueId() != null) {
      g.setSubjectUniqueID(new org.bouncycastle.asn1.DERBitString(t.getSubjectUniqueId().getBytes(), t.getSubjectUniqueId().getPadBits()));
    }
    try {
      if (extensions.hasExtensions()) {
        g.setExtensions(Extensions.getInstance(Bridge.toBC(extensions.toASN1Object())));
      }
      ASN1EncodableVector v = new ASN1EncodableVector();
      v.add(g.generateTBSCertificate());
      v.add(structure.getSignatureAlgorithm());
      v.add(structure.getSignature());
      set(new DERSequence(v).getEncoded("DER"));
    } catch (IOException | X509ExtensionException | RuntimeException e) {
      throw new CertificateEncodingException("Cannot re-encode certificate: " + e.getMessage());
    }
  }

  // ---- ASN.1 and encodings

  public void decode(ASN1Object obj) throws CodingException {
    try {
      set(DerCoder.encode(obj));
    } catch (CertificateException e) {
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
      return cert().getEncoded();
    } catch (CertificateEncodingException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(toByteArray());
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return cert().getEncoded();
  }

  /**
   * The to-be-signed part of the current contents; with forceEncoding it is encoded anew by the
   * ASN.1 coder rather than copied from the certificate's encoding.
   */
  public byte[] getTBSCertificate(boolean forceEncoding) throws CertificateEncodingException, CodingException {
    byte[] tbs = getTBSCertificate();
    return forceEncoding ? DerCoder.encode(DerCoder.decode(tbs)) : tbs;
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert().getTBSCertificate();
  }

  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm).digest(toByteArray());
  }

  public byte[] getFingerprint() {
    try {
      return getFingerprint("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- names

  /** The subject as a Name. */
  public Principal getSubjectDN() {
    return getSubjectDN_2();
  }

  /** The issuer as a Name. */
  public Principal getIssuerDN() {
    return getIssuerDN_2();
  }

  public Name getSubjectDN_2() {
    cert();
    return subject;
  }

  public Name getIssuerDN_2() {
    cert();
    return issuer;
  }

  /** Sets the issuer; the certificate is re-encoded and keeps its (now non-matching) signature. */
  public void setIssuerDN(Name issuerName) throws CertificateException {
    cert();
    issuer = issuerName;
    rebuild();
  }

  public X500Principal getSubjectX500Principal() {
    return cert().getSubjectX500Principal();
  }

  public X500Principal getIssuerX500Principal() {
    return cert().getIssuerX500Principal();
  }

  // ---- extensions

  /** The extension object, or null if absent. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions == null ? null : extensions.getExtension(oid);
  }

  /** All extensions as extension objects (ErrorExtension for one that cannot be read); null if none. */
  public Enumeration listExtensions() {
    return extensions == null ? null : extensions.listExtensions();
  }

  public boolean hasExtensions() {
    return extensions != null && extensions.hasExtensions();
  }

  public int countExtensions() {
    return extensions == null ? 0 : extensions.countExtensions();
  }

  /** Adds or replaces the extension; the certificate is re-encoded with its old signature. */
  public boolean addExtension(V3Extension extension) throws X509ExtensionException {
    cert();
    boolean had = extensions.addExtension(extension);
    try {
      rebuild();
    } catch (CertificateException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return had;
  }

  /** Removes the extension; true if it was there. The certificate is re-encoded. */
  public boolean removeExtension(ObjectID oid) throws X509ExtensionException {
    cert();
    boolean had = extensions.removeExtension(oid);
    if (had) {
      try {
        rebuild();
      } catch (CertificateException e) {
        throw new X509ExtensionException(e.getMessage());
      }
    }
    return had;
  }

  /** The KeyUsage extension, or null; one that cannot be read is an IllegalArgumentException. */
  public KeyUsage getKeyUsageExtension() {
    try {
      return (KeyUsage) getExtension(KeyUsage.oid);
    } catch (X509ExtensionInitException e) {
      throw new IllegalArgumentException("The KeyUsage extension cannot be read: " + e.getMessage(), e);
    }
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
    return cert().getExtensionValue(oid);
  }

  // ---- issuer relations

  /** Subject and issuer are the same name. */
  public boolean isSelfIssued() {
    return getSubjectDN_2().equals(getIssuerDN_2());
  }

  /** Self-issued and signed with its own key. */
  public boolean isSelfSigned() {
    if (!isSelfIssued()) {
      return false;
    }
    try {
      cert().verify(cert().getPublicKey());
      return true;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  /**
   * Whether issuerCert issued cert: the issuer name of cert is the subject name of issuerCert,
   * where both key identifiers are present they are the same, and the signature of cert verifies
   * with the key of issuerCert.
   */
  public static boolean isIssuer(X509Certificate issuerCert, X509Certificate cert) {
    if (!cert.getIssuerDN_2().equals(issuerCert.getSubjectDN_2())) {
      return false;
    }
    try {
      AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid);
      SubjectKeyIdentifier ski = (SubjectKeyIdentifier) issuerCert.getExtension(SubjectKeyIdentifier.oid);
      if (aki != null && ski != null && aki.getKeyIdentifier() != null) {
        if (!Arrays.equals(aki.getKeyIdentifier(), ski.get())) {
          return false;
        }
      }
      cert.cert().verify(issuerCert.getPublicKey());
      return true;
    } catch (X509ExtensionInitException | GeneralSecurityException e) {
      return false;
    }
  }

  /**
   * Whether the certificate may issue certificates: a v3 certificate needs basic constraints with
   * cA set and, if it has key usage, keyCertSign; a v1/v2 certificate counts as a CA only when
   * forceV1CertAsCA is set.
   */
  public static boolean isCertIssuingCaCert(X509Certificate cert, boolean forceV1CertAsCA) {
    if (cert.getVersion() < 3) {
      return forceV1CertAsCA;
    }
    try {
      BasicConstraints bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
      if (bc == null || !bc.ca()) {
        return false;
      }
      KeyUsage ku = (KeyUsage) cert.getExtension(KeyUsage.oid);
      return ku == null || ku.isSet(KeyUsage.keyCertSign);
    } catch (X509ExtensionInitException e) {
      return false;
    }
  }

  // ---- the JCA view, handed on to the JDK's certificate

  public AlgorithmID getSignatureAlgorithm() {
    try {
      return new AlgorithmID(Bridge.fromBC(structure.getSignatureAlgorithm()));
    } catch (CodingException | X509ExtensionException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert().checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert().checkValidity(date);
  }

  public int getVersion() {
    return cert().getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert().getSerialNumber();
  }

  public Date getNotBefore() {
    return cert().getNotBefore();
  }

  public Date getNotAfter() {
    return cert().getNotAfter();
  }

  public byte[] getSignature() {
    return cert().getSignature();
  }

  public String getSigAlgName() {
    return cert().getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert().getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert().getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert().getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert().getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert().getKeyUsage();
  }

  public List<String> getExtendedKeyUsage() throws CertificateParsingException {
    return cert().getExtendedKeyUsage();
  }

  public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
    return cert().getSubjectAlternativeNames();
  }

  public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
    return cert().getIssuerAlternativeNames();
  }

  public int getBasicConstraints() {
    return cert().getBasicConstraints();
  }

  public PublicKey getPublicKey() {
    return cert().getPublicKey();
  }

  /** Verifies the signature with the certificate's own public key (a self-signed certificate). */
  public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    cert().verify(cert().getPublicKey());
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert().verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert().verify(key, sigProvider);
  }

  public void verify(PublicKey key, Provider sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    cert().verify(key, sigProvider);
  }

  public String toString() {
    return cert == null ? "X509Certificate (empty)"
        : "X509Certificate: subject " + subject + ", issuer " + issuer + ", serial " + getSerialNumber();
  }
}
