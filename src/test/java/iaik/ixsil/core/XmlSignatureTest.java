/*
 * Tests the IXSIL XML signature library by signing a document in enveloped, enveloping,
 * signature-properties or detached shape and checking the result with the library's own Verifier,
 * and once with the JDK's XML signature API. The @BeforeAll step runs first and fills the static
 * KEYS and CERTS maps with one key pair and one self-signed certificate for each asymmetric
 * algorithm. sign, verify and the Trusting trust manager all read those maps, and HMAC signing and
 * verifying share HMAC_KEY. sign builds one SHA-1 reference whose URI and transforms depend on the
 * shape, adds an X509Data KeyInfo for asymmetric keys, and returns the signed document as a
 * string. verify parses that string at the same base URI, supplies the HMAC key or the trust
 * manager, and verifies.
 */
package iaik.ixsil.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.security.provider.IntegrityCheckedForTests;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithmImplDSA;
import iaik.ixsil.algorithms.SignatureAlgorithmImplECDSA;
import iaik.ixsil.algorithms.SignatureAlgorithmImplHMAC;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplBase64Decode;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.algorithms.TransformImplXSLT;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;

class XmlSignatureTest {

  /**
   * The XML signature namespace, used for three things: the Signature element lookup, the dsig
   * prefix binding in verify, and the SignatureProperties reference type.
   */
  static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
  static final SecretKeySpec HMAC_KEY = new SecretKeySpec(new byte[20], "HmacSHA1");
  /**
   * Keyed by "RSA", "DSA" and "ECDSA", the same strings the alg parameter of sign and verify uses.
   */
  static final Map<String, KeyPair> KEYS = new HashMap<String, KeyPair>();
  /**
   * Trusting.isTrusted accepts exactly the certificates stored here.
   */
  static final Map<String, X509Certificate> CERTS = new HashMap<String, X509Certificate>();

  /**
   * Static, so every test in the class shares one directory; the base URI doc.xml and the detached
   * data.xml both resolve inside it.
   */
  @TempDir
  static Path dir;

  @BeforeAll
  static void keys() throws Exception {
    System.setProperty("com.solrator.toolkit.xml.confirmSecureProcessingEnabled", "false");
    IntegrityCheckedForTests.installProviders();
    // Each row holds a key algorithm, a key size and a certificate signature algorithm; "ECDSA" is
    // mapped to the JCA name "EC" only for key generation.
    String[][] algs = {{"RSA", "2048", "SHA256withRSA"}, {"DSA", "1024", "SHA1withDSA"}, {"ECDSA", "256", "SHA256withECDSA"}};
    for (String[] a : algs) {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance(a[0].equals("ECDSA") ? "EC" : a[0]);
      kpg.initialize(Integer.parseInt(a[1]));
      KeyPair keys = kpg.generateKeyPair();
      X500Name name = new X500Name("CN=Signer");
      KEYS.put(a[0], keys);
      // Self-signed: issuer and subject are both CN=Signer, the serial is 1, and the certificate
      // is valid for 3600000 ms (one hour) from now. The three certificates therefore differ only
      // in key and signature.
      CERTS.put(a[0], new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
          BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 3600000L), name,
          keys.getPublic()).build(new JcaContentSignerBuilder(a[2]).build(keys.getPrivate()))));
    }
  }

  /**
   * Namespace awareness is needed because the signed document and the stylesheet use prefixed
   * elements (a:item, xsl:).
   */
  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  static String string(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toString("UTF-8");
  }

  /** Signs in the given shape; the signed data holds "text". */
  static String sign(String shape, String alg) throws Exception {
    // The file URI of doc.xml in the temp directory; verify uses the same base, so the relative
    // "data.xml" of the detached shape resolves to the same file.
    URI base = new URI(dir.resolve("doc.xml").toUri().toString());
    // Only the enveloped shape signs an existing document, placing the Signature by a Position on
    // /doc; the other shapes use the constructor that takes only the base URI.
    Signer signer = "enveloped".equals(shape)
        ? new Signer(parse("<doc xmlns:a='urn:a'><a:item>text</a:item></doc>"), base, new Position("/doc", null, 0))
        : new Signer(base);
    SignerSignature sig = signer.getSignature();
    SignerSignedInfo si = sig.getSignerSignedInfo();
    si.setCanonicalizationAlgorithm(new CanonicalizationAlgorithmImplCanonicalXML());
    SignerReference ref = si.createReference();
    if ("enveloped".equals(shape)) {
      // The empty URI selects the whole containing document. The enveloped-signature transform
      // comes first so that the Signature element is removed before canonicalization; otherwise
      // the digest would cover the signature itself.
      ref.setURI(new URI(""));
      ref.insertTransformAt(new TransformImplEnvelopedSignature(), 0);
      ref.insertTransformAt(new TransformImplCanonicalXML(), 1);
    } else if ("enveloping".equals(shape)) {
      // The object holds Base64 text; the Base64Decode transform at 122 turns it back into the
      // bytes that are digested.
      Object object = sig.createObject("dGV4dA==");
      object.setId("data");
      sig.addObject(object);
      ref.setURI(new URI("#data"));
      ref.insertTransformAt(new TransformImplBase64Decode(), 0);
    } else if ("properties".equals(shape)) {
      SignatureProperties properties = signer.createSignatureProperties();
      properties.setId("props");
      // Two properties in a fixed order; signaturePropertiesAreReadBackOnceEach expects exactly p1
      // then p2.
      for (String id : new String[] {"p1", "p2"}) {
        SignatureProperty property = properties.createSignatureProperty(id);
        property.setTarget("#sig");
        properties.addSignatureProperty(property);
      }
      sig.addObject(sig.createObject(properties));
      ref.setURI(new URI("#props"));
      // Marks the reference as pointing at a SignatureProperties element.
      ref.setType(new URI(DSIG + "SignatureProperties"));
    } else {
      // The detached shape writes this file to the temp directory on each call. The XSLT outputs,
      // as plain text, the value of //item, so the digest covers the string "text" rather than the
      // XML.
      Files.writeString(dir.resolve("data.xml"), "<data><item>text</item></data>");
      TransformImplXSLT xslt = new TransformImplXSLT();
      xslt.setStyleSheet(parse("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
          + "<xsl:output method='text'/><xsl:template match='/'><xsl:value-of select='//item'/></xsl:template>"
          + "</xsl:stylesheet>").getDocumentElement(), null);
      ref.setURI(new URI("data.xml"));
      ref.insertTransformAt(xslt, 0);
    }
    // Every reference uses SHA-1, which is why the JDK test turns secure validation off.
    ref.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
    si.addReference(ref);
    if ("HMAC".equals(alg)) {
      SignatureAlgorithmImplHMAC hmac = new SignatureAlgorithmImplHMAC();
      hmac.setSignerKey((Key) HMAC_KEY);
      si.setSignatureAlgorithm(hmac);
    } else {
      // "RSA" and "DSA" select their algorithms; any other value selects ECDSA.
      SignatureAlgorithm sa = "RSA".equals(alg) ? new SignatureAlgorithmImplRSA()
          : "DSA".equals(alg) ? new SignatureAlgorithmImplDSA() : new SignatureAlgorithmImplECDSA();
      sa.setSignerKey(KEYS.get(alg).getPrivate());
      si.setSignatureAlgorithm(sa);
      KeyManagerImpl keyManager = new KeyManagerImpl(signer.toDocument());
      KeyProviderImplX509Data x509 = new KeyProviderImplX509Data(signer.toDocument());
      X509Data data = new X509Data();
      data.insertHintAt(CERTS.get(alg), 0);
      x509.insertX509DataAt(data, 0);
      keyManager.addKeyProvider(x509);
      sig.setKeyManager(keyManager);
    }
    // Called only after the references, the algorithm and the key manager are set; the serialized
    // string then includes the SignatureValue.
    sig.sign();
    return string(signer.toDocument());
  }

  /** Verifies the signature in the document; HMAC with the known key, others through KeyInfo. */
  static VerifierSignature verify(String xml) throws Exception {
    // The last argument binds the prefix dsig to DSIG, so the XPath //dsig:Signature finds the
    // signature element.
    Verifier verifier = new Verifier(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
        new URI(dir.resolve("doc.xml").toUri().toString()), "//dsig:Signature", "dsig " + DSIG);
    VerifierSignature sig = verifier.getSignature();
    SignatureAlgorithm alg = sig.getVerifierSignedInfo().getSignatureAlgorithm();
    // The algorithm is read from the parsed SignedInfo. HMAC has no KeyInfo, so the shared key is
    // given directly; otherwise the first key provider is taken to be the X509Data one that sign
    // added.
    if (alg instanceof SignatureAlgorithmImplHMAC) {
      alg.setVerifierKey(HMAC_KEY);
    } else {
      ((KeyProviderImplX509Data) sig.getKeyManager().getKeyProviders()[0]).setTrustManager(new Trusting());
    }
    // Throws SignatureException when a digest or the signature value does not match, as
    // changedSignedElementFailsVerification expects.
    sig.verify();
    return sig;
  }

  /**
   * Three shapes times four algorithms gives 12 cases; the properties shape is tested separately.
   */
  @ParameterizedTest
  @CsvSource({"enveloped,HMAC", "enveloping,HMAC", "detached,HMAC", "enveloped,RSA", "enveloping,RSA", "detached,RSA",
      "enveloped,DSA", "enveloping,DSA", "detached,DSA", "enveloped,ECDSA", "enveloping,ECDSA", "detached,ECDSA"})
  void signAndVerify(String shape, String alg) throws Exception {
    // Passes as long as verify throws nothing.
    verify(sign(shape, alg));
  }

  @Test
  void jdkValidatesEnvelopedSignature() throws Exception {
    Document doc = parse(sign("enveloped", "RSA"));
    // The RSA public key is given directly, so the JDK does not resolve the KeyInfo.
    DOMValidateContext context = new DOMValidateContext(KEYS.get("RSA").getPublic(),
        doc.getElementsByTagNameNS(DSIG, "Signature").item(0));
    context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the signature uses SHA-1
    assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
  }

  @Test
  void signaturePropertiesAreReadBackOnceEach() throws Exception {
    // The only reference points at the SignatureProperties object, and dereferencing it parses the
    // properties back out.
    SignatureProperty[] read = verify(sign("properties", "HMAC")).getVerifierSignedInfo().getVerifierReferences()[0]
        .dereferenceSignatureProperties().getSignatureProperties();
    assertEquals(2, read.length);
    assertEquals("p1", read[0].getId());
    assertEquals("p2", read[1].getId());
  }

  @Test
  void changedSignedElementFailsVerification() throws Exception {
    // Changing the signed item's content makes the reference digest differ while the HMAC key
    // stays the same.
    String xml = sign("enveloped", "HMAC").replace(">text<", ">test<");
    assertThrows(SignatureException.class, () -> verify(xml));
  }

  /** Trusts the test's certificates. */
  static class Trusting implements X509TrustManagerInterface {
    public void putCertificates(X509Certificate[] certificates) {
    }

    public void putCRL(X509CRL crl) {
    }

    public boolean isTrusted(X509Certificate certificate) {
      return CERTS.containsValue(certificate);
    }

    public X509Certificate getCertificate(byte[] ski) {
      return null;
    }

    public X509Certificate getCertificate(Principal issuer, BigInteger serial) {
      return null;
    }

    public X509Certificate[] getCertificates(Principal subject) {
      return null;
    }
  }
}
