// Stand-in for the third-party PKCS#7 library: SignerInfo ::= SEQUENCE { version, issuerAndSerialNumber,
// digestAlgorithm, authenticatedAttributes [0] IMPLICIT OPTIONAL, digestEncryptionAlgorithm,
// encryptedDigest OCTET STRING, unauthenticatedAttributes [1] IMPLICIT OPTIONAL }. The signature is
// made over the DER SET OF the authenticated attributes (with the messageDigest added), or over the
// content digest when there are none; a requested time-stamp token over the signature value is
// added as unauthenticated attribute.
package iaik.pkcs.pkcs7;

import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DigestInfo;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

public class SignerInfo implements ASN1Type {
  protected int version = 1;
  protected IssuerAndSerialNumber issuerAndSerialNumber;
  protected AlgorithmID digestAlgorithm;
  protected AlgorithmID digestEncryptionAlgorithm;
  protected Attribute[] authenticatedAttributes;
  protected Attribute[] unauthenticatedAttributes;
  protected byte[] encryptedDigest;
  /** The DER SET OF the authenticated attributes as signed. */
  private byte[] signedAttributes;
  private PrivateKey privateKey;
  private TimeStampClient timeStampClient;

  public SignerInfo() { }

  public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(issuerAndSerialNumber, digestAlgorithm, defaultSignatureAlgorithm(privateKey), privateKey);
  }

  public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm,
      AlgorithmID digestEncryptionAlgorithm, PrivateKey privateKey) {
    this.issuerAndSerialNumber = issuerAndSerialNumber;
    this.digestAlgorithm = digestAlgorithm;
    this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
    this.privateKey = privateKey;
  }

  public SignerInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  private static AlgorithmID defaultSignatureAlgorithm(PrivateKey key) {
    String k = Signing.keyName(key);
    return k.equals("DSA") ? AlgorithmID.dsaWithSHA1 : k.equals("ECDSA") ? AlgorithmID.ecdsaWithSHA1 : AlgorithmID.rsaEncryption;
  }

  public void decode(ASN1Object obj) throws CodingException {
    int i = 0;
    version = ((BigInteger) obj.getComponentAt(i++).getValue()).intValue();
    issuerAndSerialNumber = new IssuerAndSerialNumber(obj.getComponentAt(i++));
    digestAlgorithm = new AlgorithmID(obj.getComponentAt(i++));
    ASN1Object o = obj.getComponentAt(i);
    if (o.isA(ASN.CON_SPEC)) {
      CON_SPEC attrs = (CON_SPEC) o;
      attrs.forceImplicitlyTagged(ASN.SET);
      ASN1Object set = (ASN1Object) attrs.getValue();
      signedAttributes = DerCoder.encode(set);
      authenticatedAttributes = attributes(set);
      i++;
    }
    digestEncryptionAlgorithm = new AlgorithmID(obj.getComponentAt(i++));
    encryptedDigest = (byte[]) obj.getComponentAt(i++).getValue();
    if (i < obj.countComponents()) {
      CON_SPEC attrs = (CON_SPEC) obj.getComponentAt(i);
      attrs.forceImplicitlyTagged(ASN.SET);
      unauthenticatedAttributes = attributes((ASN1Object) attrs.getValue());
    }
  }

  private static Attribute[] attributes(ASN1Object set) throws CodingException {
    Attribute[] a = new Attribute[set.countComponents()];
    for (int i = 0; i < a.length; i++) {
      a[i] = new Attribute(set.getComponentAt(i));
    }
    return a;
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (encryptedDigest == null) {
      throw new CodingException("SignerInfo not signed yet");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version));
    seq.addComponent(issuerAndSerialNumber.toASN1Object());
    seq.addComponent(digestAlgorithm.toASN1Object());
    if (signedAttributes != null) {
      seq.addComponent(new CON_SPEC(0, DerCoder.decode(signedAttributes), true));
    }
    seq.addComponent(digestEncryptionAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedDigest));
    if (unauthenticatedAttributes != null && unauthenticatedAttributes.length > 0) {
      seq.addComponent(new CON_SPEC(1, ASN.createSetOf(unauthenticatedAttributes, true), true));
    }
    return seq;
  }

  /**
   * Signs the content digest: the authenticated attributes get the messageDigest (and the content
   * type, if missing); then the signature and, if requested, its time-stamp token.
   */
  void sign(byte[] contentDigest, ObjectID contentType) throws GeneralSecurityException, CodingException {
    if (privateKey == null) {
      return; // a parsed or already signed SignerInfo
    }
    String name = Signing.digestName(digestAlgorithm) + "with" + Signing.keyName(privateKey);
    if (authenticatedAttributes != null && authenticatedAttributes.length > 0) {
      List<Attribute> attrs = new ArrayList<>();
      boolean hasType = false;
      for (Attribute a : authenticatedAttributes) {
        if (!a.getType().equals(ObjectID.messageDigest)) {
          attrs.add(a);
          hasType |= a.getType().equals(ObjectID.contentType);
        }
      }
      if (!hasType) {
        attrs.add(new Attribute(ObjectID.contentType, new ASN1Object[] {contentType}));
      }
      attrs.add(new Attribute(ObjectID.messageDigest, new ASN1Object[] {new OCTET_STRING(contentDigest)}));
      authenticatedAttributes = attrs.toArray(new Attribute[0]);
      signedAttributes = DerCoder.encode(ASN.createSetOf(authenticatedAttributes, true));
      Signature sig = Signing.signature(name, privateKey);
      sig.update(signedAttributes);
      encryptedDigest = sig.sign();
    } else {
      encryptedDigest = signRaw(contentDigest);
    }
    privateKey = null;
    // The time-stamp step is this stub's own addition: it calls the toolkit's TimeStampClient, a
    // class the library's SignerInfo does not depend on. A failed request comes out as a
    // CodingException after encryptedDigest is set and privateKey is cleared.
    if (timeStampClient != null) {
      try {
        ASN1Object token = timeStampClient.requestTimeStampToken(encryptedDigest).toASN1Object();
        List<Attribute> un = new ArrayList<>();
        if (unauthenticatedAttributes != null) {
          un.addAll(List.of(unauthenticatedAttributes));
        }
        un.add(new Attribute(ObjectID.timeStampToken, new ASN1Object[] {token}));
        unauthenticatedAttributes = un.toArray(new Attribute[0]);
      } catch (TimeStampException e) {
        throw new CodingException("Cannot time-stamp the signature: " + e.getMessage(), e);
      }
    }
  }

  private byte[] signRaw(byte[] digest) throws GeneralSecurityException {
    String k = Signing.keyName(privateKey);
    Signature sig = Signing.signature("NONEwith" + k, privateKey);
    sig.update(k.equals("RSA") ? new DigestInfo(digestAlgorithm, digest).toByteArray() : digest);
    return sig.sign();
  }

  /** Checks the signature value (as decrypted, for signed-and-enveloped data) against the content digest. */
  boolean verify(PublicKey key, byte[] contentDigest, byte[] signatureValue) throws SignatureException {
    try {
      String k = Signing.keyName(key);
      if (signedAttributes != null) {
        byte[] md = getDigest();
        if (md == null || !java.security.MessageDigest.isEqual(md, contentDigest)) {
          return false;
        }
        Signature sig = Signing.signature(Signing.digestName(digestAlgorithm) + "with" + k, key);
        sig.update(signedAttributes);
        return sig.verify(signatureValue);
      }
      Signature sig = Signing.signature("NONEwith" + k, key);
      sig.update(k.equals("RSA") ? new DigestInfo(digestAlgorithm, contentDigest).toByteArray() : contentDigest);
      return sig.verify(signatureValue);
    } catch (GeneralSecurityException e) {
      throw new SignatureException("Cannot verify the signature: " + e.getMessage(), e);
    }
  }

  /** The messageDigest authenticated attribute, or null. */
  public byte[] getDigest() {
    Attribute a = getAuthenticatedAttribute(ObjectID.messageDigest);
    return a == null ? null : (byte[]) a.getValue()[0].getValue();
  }

  public void setAuthenticatedAttributes(Attribute[] attributes) {
    authenticatedAttributes = attributes;
  }

  public Attribute getAuthenticatedAttribute(ObjectID type) {
    return find(authenticatedAttributes, type);
  }

  public Attribute getUnauthenticatedAttribute(ObjectID type) {
    return find(unauthenticatedAttributes, type);
  }

  private static Attribute find(Attribute[] attrs, ObjectID type) {
    if (attrs != null) {
      for (Attribute a : attrs) {
        if (a.getType().equals(type)) {
          return a;
        }
      }
    }
    return null;
  }

  /** A time-stamp token over the signature value is requested from the client when signing. */
  public void requestTimeStamp(TimeStampClient client) {
    timeStampClient = client;
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public byte[] getEncryptedDigest() {
    return encryptedDigest;
  }

  public void setEncryptedDigest(byte[] encryptedDigest) {
    this.encryptedDigest = encryptedDigest;
  }

  public String toString() {
    return "Version: " + version + "\n" + issuerAndSerialNumber + "\ndigestAlgorithm: " + digestAlgorithm
        + "\ndigestEncryptionAlgorithm: " + digestEncryptionAlgorithm + "\n";
  }
}
