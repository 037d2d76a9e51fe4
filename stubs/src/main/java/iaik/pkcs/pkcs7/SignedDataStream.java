// Stand-in for the third-party PKCS#7 library: SignedData ::= SEQUENCE { version, digestAlgorithms
// SET, contentInfo, certificates [0] IMPLICIT OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos SET }.
// Encoding streams the content (IMPLICIT) or only digests it (EXPLICIT); the signer infos are signed
// when they are reached, after the content. A parsed object gives the content on getInputStream()
// (digested as it is read) and verifies its signers against the digests and the toolkit's verifier.
package iaik.pkcs.pkcs7;

import com.solrator.toolkit.asn1.tsp.CMSTimeStampToken;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampVerifier;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.InputStreamOctetString;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SignedDataStream implements ContentStream, EncodeListener {
  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  protected int version = 1;
  protected int mode = IMPLICIT;
  protected int block_size = -1;
  protected ObjectID content_type = ObjectID.pkcs7_data;
  protected Vector signer_infos = new Vector();
  protected X509Certificate[] certificates;
  protected X509CRL[] crls;
  /** The content as given (encoding) or parsed (decoding), before digesting. */
  protected InputStream input_stream;
  private InputStream digesting;
  private final Map<String, AlgorithmID> digestAlgorithms = new LinkedHashMap<>();
  private final Map<String, MessageDigest> digests = new LinkedHashMap<>();
  private final Map<String, byte[]> digestValues = new LinkedHashMap<>();

  protected SignedDataStream() { }

  public SignedDataStream(InputStream in, int mode) {
    this.input_stream = in;
    this.mode = mode;
  }

  /** For a detached signature: the content is digested with the given algorithms as it is read. */
  public SignedDataStream(InputStream in, AlgorithmID[] digestAlgorithms) throws IOException {
    this.input_stream = in;
    this.mode = EXPLICIT;
    try {
      for (AlgorithmID a : digestAlgorithms) {
        addDigestAlgorithm(a);
      }
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("No implementation for digest algorithm: " + e.getMessage(), e);
    }
  }

  public SignedDataStream(InputStream in) throws PKCSParsingException, IOException {
    decode(in);
  }

  private void addDigestAlgorithm(AlgorithmID alg) throws NoSuchAlgorithmException {
    String id = alg.getAlgorithm().getID();
    if (!digestAlgorithms.containsKey(id)) {
      digests.put(id, Signing.digest(alg));
      digestAlgorithms.put(id, alg);
      digesting = null;
    }
  }

  /** The content, digested with every digest algorithm as it is read. */
  public InputStream getInputStream() {
    if (digesting == null && input_stream != null) {
      InputStream in = input_stream;
      for (MessageDigest md : digests.values()) {
        in = new DigestInputStream(in, md);
      }
      digesting = in;
    }
    return digesting;
  }

  public void setInputStream(InputStream in) {
    input_stream = in;
    digesting = null;
  }

  public byte[] getMessageDigest(AlgorithmID alg) throws NoSuchAlgorithmException {
    String id = alg.getAlgorithm().getID();
    byte[] v = digestValues.get(id);
    if (v == null) {
      MessageDigest md = digests.get(id);
      if (md == null) {
        throw new NoSuchAlgorithmException("No digest computed with " + alg.getName());
      }
      v = md.digest();
      digestValues.put(id, v);
    }
    return v;
  }

  public void setMessageDigest(AlgorithmID alg, byte[] digest) throws NoSuchAlgorithmException {
    addDigestAlgorithm(alg);
    digestValues.put(alg.getAlgorithm().getID(), digest);
  }

  public AlgorithmID[] getDigestAlgorithms() {
    return digestAlgorithms.values().toArray(new AlgorithmID[0]);
  }

  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    addDigestAlgorithm(signerInfo.getDigestAlgorithm());
    signer_infos.addElement(signerInfo);
  }

  public SignerInfo[] getSignerInfos() {
    return (SignerInfo[]) signer_infos.toArray(new SignerInfo[0]);
  }

  public void setCertificates(Certificate[] certs) {
    if (certs == null) {
      certificates = null;
      return;
    }
    certificates = new X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      try {
        certificates[i] = certs[i] instanceof X509Certificate ? (X509Certificate) certs[i]
            : new X509Certificate(certs[i].getEncoded());
      } catch (CertificateException e) {
        throw new IllegalArgumentException("Bad certificate: " + e.getMessage(), e);
      }
    }
  }

  /** The certificates carried; an empty array if there are none. */
  public X509Certificate[] getCertificates() {
    return certificates == null ? new X509Certificate[0] : certificates.clone();
  }

  public X509Certificate getCertificate(IssuerAndSerialNumber id) throws PKCSException {
    for (X509Certificate c : getCertificates()) {
      if (id.isIssuerOf(c)) {
        return c;
      }
    }
    throw new PKCSException("Certificate not found: " + id);
  }

  public void setCRLs(X509CRL[] crls) {
    this.crls = crls;
  }

  public X509CRL[] getCRLs() {
    return crls;
  }

  public ObjectID getContentType() {
    return ObjectID.pkcs7_signedData;
  }

  public void setBlockSize(int blockSize) {
    block_size = blockSize;
  }

  public int getBlockSize() {
    return block_size;
  }

  // ---- signing ----

  /** The signature value as carried (signed-and-enveloped data encrypts it). */
  protected byte[] encryptSignature(byte[] signature) throws GeneralSecurityException {
    return signature;
  }

  protected byte[] decryptSignature(byte[] encrypted) throws GeneralSecurityException {
    return encrypted;
  }

  /** Reads what is left of the content (EXPLICIT) and signs every signer info. */
  protected void signAll() throws CodingException {
    try {
      InputStream in = getInputStream();
      if (in != null) {
        in.transferTo(OutputStream.nullOutputStream());
      }
      for (Object o : signer_infos) {
        SignerInfo si = (SignerInfo) o;
        if (si.getEncryptedDigest() == null) {
          si.sign(getMessageDigest(si.getDigestAlgorithm()), content_type);
          si.setEncryptedDigest(encryptSignature(si.getEncryptedDigest()));
        }
      }
    } catch (IOException | GeneralSecurityException e) {
      throw new CodingException("Cannot sign: " + e.getMessage(), e);
    }
  }

  /** Fills the signer infos placeholder once the content has been written. */
  public void encodeCalled(ASN1Object obj, int id) throws CodingException {
    signAll();
    SET set = ASN.createSetOf(signer_infos.toArray(), false);
    obj.setValue(set.getValue());
  }

  protected SET digestAlgorithmSet() {
    SET set = new SET();
    for (AlgorithmID a : digestAlgorithms.values()) {
      set.addComponent(a.toASN1Object());
    }
    return set;
  }

  protected void addCertificatesAndCRLs(SEQUENCE seq) throws PKCSException {
    try {
      if (certificates != null && certificates.length > 0) {
        SET set = new SET();
        for (X509Certificate c : certificates) {
          set.addComponent(DerCoder.decode(c.getEncoded()));
        }
        seq.addComponent(new CON_SPEC(0, set, true));
      }
      if (crls != null && crls.length > 0) {
        SET set = new SET();
        for (X509CRL c : crls) {
          set.addComponent(DerCoder.decode(c.getEncoded()));
        }
        seq.addComponent(new CON_SPEC(1, set, true));
      }
    } catch (CodingException | java.security.cert.CRLException | CertificateException e) {
      throw new PKCSException("Cannot encode certificates: " + e.getMessage(), e);
    }
  }

  /** A SET to be filled with the signed signer infos when it is encoded. */
  protected SET signerInfoSet() {
    SET set = new SET();
    set.addEncodeListener(this, 0);
    return set;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    return toASN1Object(block_size);
  }

  protected ASN1Object toASN1Object(int blockSize) throws PKCSException {
    SEQUENCE seq = new SEQUENCE(blockSize != 0);
    seq.addComponent(new INTEGER(version));
    seq.addComponent(digestAlgorithmSet());
    SEQUENCE ci = new SEQUENCE(blockSize != 0);
    ci.addComponent(content_type);
    InputStream in = getInputStream();
    if (mode == IMPLICIT && in != null) {
      try {
        CON_SPEC c = new CON_SPEC(0, blockSize == 0 ? InputStreamOctetString.readAll(in)
            : new InputStreamOctetString(in, blockSize));
        c.setIndefiniteLength(blockSize != 0);
        ci.addComponent(c);
      } catch (IOException e) {
        throw new PKCSException("Cannot read the content: " + e.getMessage(), e);
      }
    }
    seq.addComponent(ci);
    addCertificatesAndCRLs(seq);
    seq.addComponent(signerInfoSet());
    return seq;
  }

  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, block_size);
  }

  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (PKCSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  // ---- parsing ----

  public void decode(InputStream in) throws PKCSParsingException, IOException {
    DerInputStream seq = (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readSequence();
    version = seq.readInteger().intValue();
    readDigestAlgorithms(seq);
    DerInputStream ci = seq.readSequence();
    content_type = ci.readObjectID();
    if (ci.nextTag() != -1) {
      setInputStream(new ByteArrayInputStream(readContent(ci.readContextSpecific())));
      mode = IMPLICIT;
    } else {
      mode = EXPLICIT;
    }
    readCertificatesAndSignerInfos(seq);
  }

  static byte[] readContent(DerInputStream explicit) throws IOException, PKCSParsingException {
    try {
      ASN1Object o = DerCoder.decode(explicit);
      return o.isA(ASN.OCTET_STRING) ? (byte[]) o.getValue() : DerCoder.encode(o);
    } catch (CodingException e) {
      throw new PKCSParsingException("Cannot read the content: " + e.getMessage(), e);
    }
  }

  protected void readDigestAlgorithms(DerInputStream seq) throws IOException, PKCSParsingException {
    try {
      ASN1Object set = DerCoder.decode(seq);
      for (int i = 0; i < set.countComponents(); i++) {
        addDigestAlgorithm(new AlgorithmID(set.getComponentAt(i)));
      }
    } catch (CodingException | NoSuchAlgorithmException e) {
      throw new PKCSParsingException("Cannot read the digest algorithms: " + e.getMessage(), e);
    }
  }

  protected void readCertificatesAndSignerInfos(DerInputStream seq) throws IOException, PKCSParsingException {
    try {
      while (seq.nextIsContextSpecific()) {
        int tag = seq.readContextSpecific(17);
        ASN1Object set = DerCoder.decode(seq);
        if (tag == 0) {
          List<X509Certificate> certs = new ArrayList<>();
          for (int i = 0; i < set.countComponents(); i++) {
            if (set.getComponentAt(i).isA(ASN.SEQUENCE)) {
              certs.add(new X509Certificate(DerCoder.encode(set.getComponentAt(i))));
            }
          }
          certificates = certs.toArray(new X509Certificate[0]);
        } else if (tag == 1) {
          crls = new X509CRL[set.countComponents()];
          for (int i = 0; i < crls.length; i++) {
            crls[i] = new X509CRL(DerCoder.encode(set.getComponentAt(i)));
          }
        } else {
          throw new PKCSParsingException("Unexpected [" + tag + "] in SignedData");
        }
      }
      ASN1Object set = DerCoder.decode(seq);
      signer_infos = new Vector();
      for (int i = 0; i < set.countComponents(); i++) {
        signer_infos.addElement(new SignerInfo(set.getComponentAt(i)));
      }
    } catch (CodingException | CertificateException | java.security.cert.CRLException e) {
      throw new PKCSParsingException("Cannot parse SignedData: " + e.getMessage(), e);
    }
  }

  // ---- verification ----

  private SignerInfo signer(int index) throws SignatureException {
    if (index < 0 || index >= signer_infos.size()) {
      throw new SignatureException("No signer info with index " + index);
    }
    return (SignerInfo) signer_infos.elementAt(index);
  }

  /** Checks signature index with the key; the content must have been read. */
  public void verify(PublicKey key, int index) throws SignatureException {
    SignerInfo si = signer(index);
    try {
      byte[] value = decryptSignature(si.getEncryptedDigest());
      if (!si.verify(key, getMessageDigest(si.getDigestAlgorithm()), value)) {
        throw new SignatureException("Signature " + index + " is not valid");
      }
    } catch (GeneralSecurityException e) {
      if (e instanceof SignatureException) {
        throw (SignatureException) e;
      }
      throw new SignatureException("Cannot verify signature " + index + ": " + e.getMessage(), e);
    }
  }

  /** Checks signature index with the signer's certificate carried in the message and returns it. */
  public X509Certificate verify(int index) throws SignatureException {
    X509Certificate cert;
    try {
      cert = getCertificate(signer(index).getIssuerAndSerialNumber());
    } catch (PKCSException e) {
      throw new SignatureException(e.getMessage());
    }
    verify(cert.getPublicKey(), index);
    return cert;
  }

  /**
   * Checks signature index and validates its signer's certificate (taken from the message, else
   * from the verifier's trusted certificates) with the verifier; a time-stamped signature is checked
   * against its token and the certificate validated at the time of the stamp.
   */
  public X509Certificate verifyAndValidate(int index, CertVerifier verifier)
      throws SignatureException, CertificationException, TimeStampException, RevocationWarningException {
    SignerInfo si = signer(index);
    X509Certificate cert = null;
    try {
      cert = getCertificate(si.getIssuerAndSerialNumber());
    } catch (PKCSException e) {
      X509Certificate[] trusted = verifier.getCertificateStore().getTrustedCertificates();
      for (int i = 0; trusted != null && i < trusted.length && cert == null; i++) {
        if (trusted[i] != null && si.getIssuerAndSerialNumber().isIssuerOf(trusted[i])) {
          cert = trusted[i];
        }
      }
      if (cert == null) {
        throw new SignatureException("No certificate for signer " + si.getIssuerAndSerialNumber());
      }
    }
    verify(cert.getPublicKey(), index);
    Attribute stamp = si.getUnauthenticatedAttribute(ObjectID.timeStampToken);
    if (stamp == null) {
      verifier.validate(cert);
      return cert;
    }
    TimeStampToken token;
    try {
      token = new CMSTimeStampToken(stamp.getValue()[0]);
    } catch (CodingException e) {
      throw new TimeStampException("The signature carries a malformed time-stamp", e);
    }
    try {
      new TimeStampVerifier(verifier).verify(decryptSignature(si.getEncryptedDigest()), token);
    } catch (GeneralSecurityException e) {
      throw new SignatureException("Cannot read signature " + index + ": " + e.getMessage(), e);
    }
    verifier.validate(cert, token.getTstInfo().getGenTime());
    return cert;
  }

  public SignerInfo verifyAndValidate(X509Certificate signerCert, CertVerifier verifier)
      throws SignatureException, CertificationException, TimeStampException, RevocationWarningException {
    for (int i = 0; i < signer_infos.size(); i++) {
      if (((SignerInfo) signer_infos.elementAt(i)).getIssuerAndSerialNumber().isIssuerOf(signerCert)) {
        verifyAndValidate(i, verifier);
        return (SignerInfo) signer_infos.elementAt(i);
      }
    }
    throw new SignatureException("The certificate belongs to no signer of this message");
  }

  public String toString() {
    return "Version: " + version + "\nmode: " + (mode == IMPLICIT ? "implicit" : "explicit") + "\ncertificates: "
        + (certificates == null ? 0 : certificates.length) + "\nsignerInfos: " + signer_infos.size() + "\n";
  }
}
