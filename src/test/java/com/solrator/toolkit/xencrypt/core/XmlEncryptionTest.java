/*
 * Tests XML encryption and decryption for users whose keys come from PKCS#12 files built in
 * memory. A one-time setup creates an RSA CA and two users, each with a separate signing and
 * encryption key pair, certified by that CA and logged in from a password-protected keystore. The
 * encrypted helper encrypts a namespaced card element for chosen recipients and reparses the
 * serialized result, so decryption always works on a DOM rebuilt from text. Further tests cover a
 * key with no Id, refused recipients and users, and an XML signature whose decryption transform
 * keeps it valid after encryption.
 */
package com.solrator.toolkit.xencrypt.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptorException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.core.Position;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Elements encrypted for users logged in from PKCS#12 files minted here, and decrypted back. */
class XmlEncryptionTest {

  /**
   * Namespace prefix joined to short algorithm names such as "aes128-cbc" to form full algorithm
   * URIs.
   */
  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
  /**
   * One password protects both key entries, the keystore and the login.
   */
  static final String PWD = "Passw0rd!";
  /**
   * Set once in users() and shared by all tests.
   */
  static User alice, bob;
  /**
   * Signs every certificate cert() makes for the users; the forged certificate in the refusal test
   * signs itself instead.
   */
  static KeyPair caKeys;
  /**
   * Incremented on each certificate, so all certificates issued here carry distinct serial
   * numbers.
   */
  static int serial = 1;

  @BeforeAll
  static void users() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    caKeys = g.generateKeyPair();
    // The CA certificate is self-signed with its own key pair, may sign certificates and CRLs, and
    // is marked as a CA.
    java.security.cert.X509Certificate ca = cert("CN=XML CA", caKeys, KeyUsage.keyCertSign | KeyUsage.cRLSign, true, caKeys);
    alice = user("CN=Alice,O=XML", ca, g);
    bob = user("CN=Bob,O=XML", ca, g);
  }

  static java.security.cert.X509Certificate cert(String subject, KeyPair keys, int usage, boolean ca, KeyPair issuer)
      throws Exception {
    // The issuer name is always "CN=XML CA", even for the self-signed forged certificate. Validity
    // runs from one minute ago to 86400000 ms, that is 24 hours, ahead.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=XML CA"),
        BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - 60000),
        new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), keys.getPublic());
    // Key usage and basic constraints are both marked critical.
    b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    // The issuer's private key signs with SHA256withRSA, so only RSA issuers work here.
    return new JcaX509CertificateConverter().getCertificate(
        b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
  }

  /** A user with a signing and an encryption key, logged in from a PKCS#12 file. */
  static User user(String dn, java.security.cert.X509Certificate ca, KeyPairGenerator g) throws Exception {
    KeyPair sign = g.generateKeyPair(), enc = g.generateKeyPair();
    // The Bouncy Castle PKCS#12 keystore is used to write the file that the toolkit's reader then
    // parses.
    KeyStore ks = KeyStore.getInstance("PKCS12", new org.bouncycastle.jce.provider.BouncyCastleProvider());
    // Loading with nulls creates an empty keystore; without it, setKeyEntry would throw.
    ks.load(null, null);
    // Each key entry stores its end-entity certificate followed by the CA certificate. The signing
    // certificate allows only digital signatures and the encryption certificate only key
    // encipherment.
    ks.setKeyEntry("sign", sign.getPrivate(), PWD.toCharArray(),
        new Certificate[] {cert(dn, sign, KeyUsage.digitalSignature, false, caKeys), ca});
    ks.setKeyEntry("enc", enc.getPrivate(), PWD.toCharArray(),
        new Certificate[] {cert(dn, enc, KeyUsage.keyEncipherment, false, caKeys), ca});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ks.store(out, PWD.toCharArray());
    User user = new User();
    // Login reads the serialized PKCS#12 bytes back through the toolkit's reader, exercising the
    // same path as a file.
    user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer(PWD));
    return user;
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for the getElementsByTagNameNS lookups and for the namespace
    // checks after decryption.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  static String string(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    // An identity transform serializes the DOM, including any encrypted elements, to UTF-8 text.
    return out.toString("UTF-8");
  }

  /** The document with its card element encrypted for the recipients. */
  static Document encrypted(String symmetric, String transport, boolean content, User... recipients) throws Exception {
    // The card element carries a namespace, an attribute and text, so the checks after decryption
    // can show all three come back.
    Document doc = parse("<order xmlns:p='urn:p'><p:card number='4111'>Alice</p:card><note>n</note></order>");
    // Alice is the encrypting user whatever the recipients are.
    Encryptor encryptor = new Encryptor(doc, alice);
    encryptor.setSymmetricAlgorithm(XENC + symmetric);
    encryptor.setEncryptedKeyAlgorithm(XENC + transport);
    // True encrypts only the card's content; false encrypts the whole element.
    encryptor.setContentEncryption(content);
    X509Certificate[] certs = new X509Certificate[recipients.length];
    for (int i = 0; i < certs.length; i++) {
      certs[i] = recipients[i].getEncryptionCertificate();
    }
    // Only the card element is encrypted; the note element stays in clear.
    encryptor.encrypt(new Object[] {doc.getElementsByTagNameNS("urn:p", "card").item(0)}, certs);
    // Reparsing the serialized output means decryption sees only what the text carries.
    return parse(string(doc));
  }

  @ParameterizedTest
  @CsvSource({"tripledes-cbc,rsa-1_5,false", "aes128-cbc,rsa-oaep-mgf1p,true", "aes256-cbc,rsa-1_5,false"})
  void elementEncryptedForTwoUsersIsDecryptedBackByEither(String symmetric, String transport, boolean content) throws Exception {
    for (User user : new User[] {alice, bob}) {
      // A fresh document per user, so one user's decryption cannot leave state for the other.
      Document doc = encrypted(symmetric, transport, content, alice, bob);
      assertFalse(string(doc).contains(">Alice<"));
      Decryptor decryptor = new Decryptor(doc);
      decryptor.addUser(user);
      decryptor.decrypt();
      // After decryption the card must again be the first child of order, so it is restored in
      // place.
      Element card = (Element) doc.getDocumentElement().getFirstChild();
      assertEquals("urn:p", card.getNamespaceURI());
      assertEquals("4111", card.getAttribute("number"));
      assertEquals("Alice", card.getTextContent());
      // No EncryptedData element may remain once decryption succeeds.
      assertEquals(0, doc.getElementsByTagNameNS(XENC, "EncryptedData").getLength());
    }
  }

  @Test
  void encryptedKeyWithoutIdIsDecrypted() throws Exception {
    Document doc = encrypted("aes128-cbc", "rsa-oaep-mgf1p", false, alice);
    Element key = (Element) doc.getElementsByTagNameNS(XENC, "EncryptedKey").item(0);
    // Removes the key's Id and the node after it, yet decryption must still find and use the key.
    key.removeAttribute("Id");
    key.getParentNode().removeChild(key.getNextSibling());
    Decryptor decryptor = new Decryptor(doc);
    decryptor.addUser(alice);
    decryptor.decrypt();
    assertEquals("Alice", doc.getDocumentElement().getFirstChild().getTextContent());
  }

  @Test
  void untrustedRecipientOtherRecipientAndNoUserAreRefused() throws Exception {
    KeyPair forger = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // Self-signed by its own key, so this certificate is not issued by the users' CA.
    X509Certificate forged = new X509Certificate(cert("CN=Mallory", forger, KeyUsage.keyEncipherment, false, forger).getEncoded());
    Document plain = parse("<a><b/></a>");
    EncryptorException refused = assertThrows(EncryptorException.class, () -> new Encryptor(plain, alice)
        .encrypt(new Object[] {plain.getDocumentElement().getFirstChild()}, new X509Certificate[] {forged}));
    // The cause's message must start with "EncryptedDataSet.10"; the full message is shown on
    // failure.
    assertTrue(refused.getCause().getMessage().startsWith("EncryptedDataSet.10"), refused.getCause().getMessage());
    // Bob is a user but not a recipient, and null means no user is added at all. Each case has its
    // own message prefix.
    for (User user : new User[] {bob, null}) {
      Document doc = encrypted("aes256-cbc", "rsa-oaep-mgf1p", false, alice);
      Decryptor decryptor = new Decryptor(doc);
      if (user != null) {
        decryptor.addUser(user);
      }
      EncryptedDataException e = assertThrows(EncryptedDataException.class, decryptor::decrypt);
      assertTrue(e.getCause().getCause().getMessage().startsWith(user != null ? "EncryptedKey.01" : "EncryptedKey.16"),
          e.getCause().getCause().getMessage());
    }
  }

  /**
   * A document signed (RSA, the user's confined signing key) through the decryption transform
   * still verifies after an element is encrypted, once the Verifier has the recipient.
   */
  @Test
  void signatureThroughTheDecryptionTransformVerifiesAfterEncryption() throws Exception {
    URI base = new URI("file:/doc.xml");
    Document doc = parse("<order xmlns:p='urn:p'><p:card number='4111'>Alice</p:card><note>n</note></order>");
    // The signature is placed under the order element, and the document is encrypted only after
    // signing.
    Signer signer = new Signer(doc, base, new Position("/order", null, 0));
    SignerSignedInfo si = signer.getSignature().getSignerSignedInfo();
    si.setCanonicalizationAlgorithm(new CanonicalizationAlgorithmImplCanonicalXML());
    SignerReference ref = si.createReference();
    // An empty URI references the whole document.
    ref.setURI(new URI(""));
    // The enveloped-signature transform runs first and then the decryption transform, so the
    // digest covers the document without its signature and with encrypted parts decrypted; this is
    // what lets it verify after encryption.
    ref.insertTransformAt(new TransformImplEnvelopedSignature(), 0);
    ref.insertTransformAt(new TransformImplDecryption(), 1);
    ref.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
    si.addReference(ref);
    SignatureAlgorithmImplRSA rsa = new SignatureAlgorithmImplRSA();
    // Alice's signing key, not her encryption key, signs.
    rsa.setSignerKey(alice.getSigningKey());
    si.setSignatureAlgorithm(rsa);
    signer.getSignature().sign();
    // The card is encrypted for Alice alone, so only she can supply what the decryption transform
    // needs.
    new Encryptor(doc, alice).encrypt(new Object[] {doc.getElementsByTagNameNS("urn:p", "card").item(0)},
        new X509Certificate[] {alice.getEncryptionCertificate()});
    String xml = string(doc);
    assertFalse(xml.contains(">Alice<"));

    // The signature is found by XPath with the dsig prefix bound to the XML signature namespace.
    Verifier verifier = new Verifier(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), base,
        "//dsig:Signature", "dsig http://www.w3.org/2000/09/xmldsig#");
    // Before a user is set, the verifier lists the subject DN of Alice's encryption certificate as
    // the user the decryption transform needs.
    assertEquals(Collections.singletonList(alice.getEncryptionCertificate().getSubjectDN().toString()),
        verifier.getRequiredUsers());
    verifier.setUser(alice);
    verifier.setXMLEinitializer(new XMLEInit());
    // With Alice and the encryption initializer set, no users are still required.
    assertTrue(verifier.getRequiredUsers().isEmpty());
    // The key comes from Alice's verification certificate, matching the signing key used above.
    verifier.getSignature().getVerifierSignedInfo().getSignatureAlgorithm()
        .setVerifierKey(alice.getVerificationCertificate().getPublicKey());
    verifier.getSignature().verify();
  }
}
