/*
 * Checks that the toolkit's ASN.1 classes for CRMF requests, CMP headers and responses,
 * certificate-type policies, names and algorithm parameters encode to bytes that decode back
 * unchanged, and that Bouncy Castle or the JDK read those bytes the same way. Most tests encode
 * with DerCoder, rebuild the object from the decoded tree, re-encode, and compare byte for byte,
 * which catches lost optional fields or reordered elements; they then read selected fields through
 * the other library. One test drives streamed indefinite-length BER filled by an encode listener,
 * and the last feeds broken encodings that must raise CodingException. The tests share no state.
 */
package com.solrator.toolkit.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.asn1.cmpv1.CertOrEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.CertResponse;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeInfo;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.OptionalValidity;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.RC2ParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;

class Asn1CodingTest {

  @Test
  void crmfCertReqMsgRoundTripsAndBouncyCastleReadsIt() throws Exception {
    // Default EC parameters are enough here: the key only has to sign the proof of possession and
    // appear in the template.
    KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
    Name subject = new Name("CN=Alice,O=Acme,C=US");
    Date notAfter = new Date(4102444800000L); // 2100: written as GeneralizedTime
    CertTemplate template = new CertTemplate();
    template.setSubject(subject);
    template.setPublicKey(kp.getPublic());
    // notBefore is left out, so the encoded validity carries only notAfter and the decoder must
    // accept the absent first field.
    template.setValidity(new OptionalValidity(null, notAfter));
    CertReqMsg msg = new CertReqMsg(new CertRequest(BigInteger.valueOf(7), template));
    POPOSigningKeyInput input = new POPOSigningKeyInput(new GeneralName(GeneralName.directoryName, subject), kp.getPublic());
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(kp.getPrivate());
    // The signature covers the DER of the POPOSigningKeyInput; Bouncy Castle re-encodes that input
    // at 99 and verifies against it, so any difference between the two encodings makes the check
    // at 100 fail.
    signer.update(DerCoder.encode(input.toASN1Object()));
    POPOSigningKey popo = new POPOSigningKey(AlgorithmID.SignatureAlgs.ecdsa_with_Sha256, signer.sign());
    popo.setPOPOSKInput(input);
    // Choice index 1 is the signature alternative of CRMF's ProofOfPossession.
    msg.setPOP(new ProofOfPossession(1, popo));

    byte[] der = DerCoder.encode(msg.toASN1Object());
    CertReqMsg back = new CertReqMsg(DerCoder.decode(der));
    // Re-encoding the decoded message must give the same bytes, so the decoder has to keep every
    // field, including the optional validity and the proof of possession.
    assertArrayEquals(der, DerCoder.encode(back.toASN1Object()));
    assertEquals(BigInteger.valueOf(7), back.getCertReq().getCertReqId());
    assertEquals(subject, back.getCertReq().getCertTemplate().getSubject());
    assertEquals(notAfter, back.getCertReq().getCertTemplate().getValidity().getNotAfter());
    assertArrayEquals(kp.getPublic().getEncoded(), back.getCertReq().getCertTemplate().getPublicKey().getEncoded());

    org.bouncycastle.asn1.crmf.CertReqMsg bc = org.bouncycastle.asn1.crmf.CertReqMsg.getInstance(der);
    // Bouncy Castle re-encodes with DER and gets the same bytes, so the toolkit's output already
    // meets DER's canonical rules as Bouncy Castle applies them.
    assertArrayEquals(der, bc.getEncoded(ASN1Encoding.DER));
    assertEquals(7, bc.getCertReq().getCertReqId().intValueExact());
    assertEquals(new X500Name("CN=Alice,O=Acme,C=US"), bc.getCertReq().getCertTemplate().getSubject());
    assertEquals(notAfter, bc.getCertReq().getCertTemplate().getValidity().getNotAfter().getDate());
    // getObject returns the content of the proof-of-possession choice, which getInstance reads as
    // a POPOSigningKey.
    org.bouncycastle.asn1.crmf.POPOSigningKey bcPopo =
        org.bouncycastle.asn1.crmf.POPOSigningKey.getInstance(bc.getPop().getObject());
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(kp.getPublic());
    verifier.update(bcPopo.getPoposkInput().getEncoded(ASN1Encoding.DER));
    assertTrue(verifier.verify(bcPopo.getSignature().getOctets()));
  }

  @Test
  void cmpHeaderAndErrorContentMatchBouncyCastle() throws Exception {
    // Sender and recipient use two different GeneralName choices, a directory name and a URI, so
    // both tagged forms are exercised.
    PKIHeader header = new PKIHeader(new GeneralName(GeneralName.directoryName, new Name("CN=Client")),
        new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ca"));
    header.setMessageTime(new Date(1700000000000L));
    header.setTransactionID(new byte[] {1, 2, 3});
    header.setSenderNonce(new byte[16]);
    header.addFreeText("hello");
    // The InfoTypeAndValue has only a type, so its optional value is absent from the encoding.
    header.addGeneralInfo(new InfoTypeAndValue(new ObjectID("1.3.6.1.5.5.7.4.1")));
    byte[] der = DerCoder.encode(header.toASN1Object());
    assertArrayEquals(der, DerCoder.encode(new PKIHeader(DerCoder.decode(der)).toASN1Object()));

    org.bouncycastle.asn1.cmp.PKIHeader bc = org.bouncycastle.asn1.cmp.PKIHeader.getInstance(der);
    assertEquals(new X500Name("CN=Client"), X500Name.getInstance(bc.getSender().getName()));
    assertEquals("http://127.0.0.1/ca", bc.getRecipient().getName().toString());
    assertEquals(new Date(1700000000000L), bc.getMessageTime().getDate());
    assertArrayEquals(new byte[] {1, 2, 3}, bc.getTransactionID().getOctets());
    // getStringAtUTF8(0) expects the first free-text entry to be a UTF8String, so this also checks
    // the string type the toolkit writes.
    assertEquals("hello", bc.getFreeText().getStringAtUTF8(0).getString());
    assertEquals("1.3.6.1.5.5.7.4.1", bc.getGeneralInfo()[0].getInfoType().getId());

    // Status 2 is rejection in CMP's PKIStatus.
    ErrorMsgContent error = new ErrorMsgContent(new PKIStatusInfo(2));
    // A negative error code checks two's-complement INTEGER encoding: Bouncy Castle at 129 and the
    // toolkit decoder at 130 must both read -1558 rather than a large positive value.
    error.setErrorCode(BigInteger.valueOf(-1558));
    error.addErrorDetails("bad request");
    byte[] errDer = DerCoder.encode(error.toASN1Object());
    org.bouncycastle.asn1.cmp.ErrorMsgContent bcError = org.bouncycastle.asn1.cmp.ErrorMsgContent.getInstance(errDer);
    assertEquals(2, bcError.getPKIStatusInfo().getStatus().intValue());
    assertEquals(-1558, bcError.getErrorCode().intValueExact());
    assertEquals(BigInteger.valueOf(-1558), new ErrorMsgContent(DerCoder.decode(errDer)).getErrorCode());
  }

  @Test
  void certTypePolicyWithPolicyCertAndReplacementButNoDnDecodes() throws Exception {
    // Both the outer type and its one definition carry the optional policycert and replacement
    // fields; the byte comparison at 143 fails if the decoder assigns an optional element to the
    // wrong field, and 144 reads the replacement back from the nested definition.
    EntrustCertDefnInfo defn = new EntrustCertDefnInfo(new EntrustCertInfoId("Verification", BigInteger.ONE));
    defn.setPolicycert(new INTEGER(1));
    defn.setReplacement(new EntrustCertInfoId("Signing", BigInteger.TWO));
    EntrustCertTypeInfo type = new EntrustCertTypeInfo(new EntrustCertInfoId("ent_default", BigInteger.ONE), new EntrustCertDefnInfo[] {defn});
    type.setPolicycert(new INTEGER(2));
    type.setReplacement(new EntrustCertInfoId("ent_old", BigInteger.TWO));
    byte[] der = DerCoder.encode(type.toASN1Object());
    EntrustCertTypeInfo back = new EntrustCertTypeInfo(DerCoder.decode(der));
    assertArrayEquals(der, DerCoder.encode(back.toASN1Object()));
    assertEquals("Signing", back.getCertdefns()[0].getReplacement().getName());
  }

  @Test
  void caCertResponseFromBouncyCastleDecodes() throws Exception {
    KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
    X500Name ca = new X500Name("CN=CA");
    // Issuer and subject are both CN=CA, so the certificate is self-signed, with serial 10 as
    // checked at 172.
    org.bouncycastle.asn1.x509.Certificate cert = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(ca,
        BigInteger.TEN, new Date(0), new Date(4102444800000L), ca, kp.getPublic())
        .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate()))
        .toASN1Structure();
    org.bouncycastle.asn1.cmp.CMPCertificate cmpCert = new org.bouncycastle.asn1.cmp.CMPCertificate(cert);
    // The trailing null leaves out the response's optional rspInfo.
    org.bouncycastle.asn1.cmp.CertResponse response = new org.bouncycastle.asn1.cmp.CertResponse(
        new org.bouncycastle.asn1.ASN1Integer(7),
        new org.bouncycastle.asn1.cmp.PKIStatusInfo(org.bouncycastle.asn1.cmp.PKIStatus.granted),
        new org.bouncycastle.asn1.cmp.CertifiedKeyPair(new org.bouncycastle.asn1.cmp.CertOrEncCert(cmpCert)), null);
    byte[] der = new org.bouncycastle.asn1.cmp.CertRepMessage(
        new org.bouncycastle.asn1.cmp.CMPCertificate[] {cmpCert},
        new org.bouncycastle.asn1.cmp.CertResponse[] {response}).getEncoded();

    // Here Bouncy Castle wrote the bytes and the toolkit only reads them; re-encoding at 165 must
    // reproduce them exactly.
    CertRepMessage rep = new CertRepMessage(DerCoder.decode(der));
    assertArrayEquals(der, DerCoder.encode(rep.toASN1Object()));
    assertArrayEquals(cert.getEncoded(), rep.getCaPubs()[0].getEncoded());
    CertResponse first = rep.getResponse()[0];
    assertEquals(BigInteger.valueOf(7), first.getCertReqId());
    // Status 0 is granted in PKIStatus.
    assertEquals(0, first.getStatus().getStatus());
    CertOrEncCert certOrEncCert = first.getCertifiedKeyPair().getCertOrEncCert();
    // Type 0 is the plain certificate alternative of CertOrEncCert rather than an encrypted
    // certificate, which is why the value can be cast to X509Certificate.
    assertEquals(0, certOrEncCert.getType());
    assertEquals(BigInteger.TEN, ((X509Certificate) certOrEncCert.getValue()).getSerialNumber());
  }

  @Test
  void indefiniteLengthStreamingIsReadBackAfterTheListenerFilledTheValue() throws Exception {
    byte[] content = new byte[3000];
    Arrays.fill(content, (byte) 7);
    OCTET_STRING late = new OCTET_STRING();
    // The listener runs when the encoder reaches this component and sets its value to the single
    // byte 42, the id passed as the last argument; the value read at 197 only exists because
    // encoding filled it.
    late.addEncodeListener((obj, id) -> ((OCTET_STRING) obj).setValue(new byte[] {(byte) id}), 42);
    OCTET_STRING streamed = new OCTET_STRING(content);
    // BER allows indefinite length only for constructed encodings, so this octet string is written
    // in constructed form and closed with end-of-contents octets.
    streamed.setIndefiniteLength(true);
    SEQUENCE seq = new SEQUENCE(true);
    seq.addComponent(new INTEGER(1));
    CON_SPEC tagged0 = new CON_SPEC(0, streamed);
    tagged0.setIndefiniteLength(true);
    seq.addComponent(tagged0);
    seq.addComponent(late);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DerCoder.encodeTo(seq, out);
    byte[] ber = out.toByteArray();
    // The second byte is the outer SEQUENCE's length octet; 0x80 marks indefinite length, and
    // masking with 0xff turns the signed byte -128 into 128 for the comparison.
    assertEquals(0x80, ber[1] & 0xff);

    DerInputStream in = new DerInputStream(new ByteArrayInputStream(ber)).readSequence();
    assertEquals(BigInteger.ONE, in.readInteger());
    in.readContextSpecific(); // left unread: the parent skips it
    // Reaching the listener's one-byte value here shows the skipped tagged component was consumed
    // through its end-of-contents octets, the nested indefinite length included.
    assertArrayEquals(new byte[] {42}, in.readOctetString());
    // -1 signals that the outer sequence has no more components.
    assertEquals(-1, in.nextTag());

    ASN1Sequence bc = (ASN1Sequence) new ASN1InputStream(ber).readObject();
    ASN1TaggedObject tagged = (ASN1TaggedObject) bc.getObjectAt(1);
    // Bouncy Castle reads the tagged component as explicit and joins the octet string's segments
    // back into the full 3000 bytes.
    assertArrayEquals(content, ASN1OctetString.getInstance(tagged.getExplicitBaseObject()).getOctets());
    ASN1Object decoded = DerCoder.decode(ber);
    // The toolkit's own decoder must likewise hand back the whole value through getWholeValue.
    assertArrayEquals(content, ((OCTET_STRING) ((CON_SPEC) decoded.getComponentAt(1)).getValue()).getWholeValue());
  }

  @Test
  void nameRoundTripsThroughRfc2253() throws Exception {
    // The DN has an escaped comma inside a value and a multi-valued RDN joined with a plus sign,
    // and the printed form at 211 must reproduce both exactly.
    String dn = "CN=Joe\\, Jr.+UID=jr,OU=Dev,O=Acme,C=US";
    Name name = new RFC2253NameParser(dn).parse();
    assertEquals(dn, name.getRFC2253String());
    // getRDN returns the value unescaped, so the backslash is gone.
    assertEquals("Joe, Jr.", name.getRDN(ObjectID.commonName));
    // The JDK's X500Principal parses the toolkit's DER and prints the same RFC 2253 string, so RDN
    // order and attribute encoding agree between the two.
    assertEquals(dn, new X500Principal(name.getEncoded()).getName());
    assertEquals(name, new Name(new X500Principal(dn).getEncoded()));
    // The RFC 2253 form lists the most specific RDN first, so O and C end the string; the suffix
    // check expects the comparable form to absorb the case and spacing differences in "O=ACME,
    // C=US".
    assertTrue(name.getComparableString().endsWith(new Name("O=ACME,  C=US").getComparableString()));
  }

  @Test
  void algorithmParametersDecodeThroughTheRegisteredSpecs() throws Exception {
    byte[] iv = new byte[8];
    SEQUENCE rc2 = new SEQUENCE();
    // 58 is the RC2 parameter version standing for 128 effective key bits, the value expected back
    // at 227.
    rc2.addComponent(new INTEGER(58));
    rc2.addComponent(new OCTET_STRING(iv));
    // Encoding and decoding first reduces the parameters to a plain decoded ASN.1 tree, so
    // getAlgorithmParameterSpec has to build the RC2ParameterSpec from it through the spec
    // registered for rc2CBC.
    AlgorithmID id = new AlgorithmID(DerCoder.decode(DerCoder.encode(
        new AlgorithmID(AlgorithmID.CipherAlgs.rc2CBC.getAlgorithm(), rc2).toASN1Object())));
    RC2ParameterSpec spec = (RC2ParameterSpec) id.getAlgorithmParameterSpec();
    assertEquals(128, spec.getEffectiveKeyBits());
    assertArrayEquals(iv, spec.getIV());
  }

  @Test
  void malformedInputGivesCodingException() {
    byte[] der = DerCoder.encode(new PKIStatusInfo(0).toASN1Object());
    // Dropping the last byte leaves the sequence shorter than its declared length.
    assertThrows(CodingException.class, () -> DerCoder.decode(Arrays.copyOf(der, der.length - 1)));
    // 0x84 announces four length bytes, giving 0x7fffffff, far more than the single byte that
    // follows.
    assertThrows(CodingException.class, () -> DerCoder.decode(new byte[] {0x30, (byte) 0x84, 0x7f, -1, -1, -1, 2}));
    // An indefinite-length SEQUENCE that ends without end-of-contents octets.
    assertThrows(CodingException.class, () -> DerCoder.decode(new byte[] {0x30, (byte) 0x80, 0x02, 0x01, 0x05}));
    // The OID's only subidentifier byte has its high bit set, announcing more bytes, but the
    // content ends there.
    assertThrows(CodingException.class, () -> DerCoder.decode(new byte[] {0x06, 0x01, (byte) 0x81}));
    SEQUENCE badHeader = new SEQUENCE();
    badHeader.addComponent(new INTEGER(2));
    badHeader.addComponent(new INTEGER(0));
    badHeader.addComponent(new INTEGER(0));
    // The bytes decode as valid DER, but INTEGERs stand where PKIHeader expects the sender and
    // recipient GeneralNames, so the CodingException comes from the structure's constructor rather
    // than from DerCoder.
    assertThrows(CodingException.class, () -> new PKIHeader(DerCoder.decode(DerCoder.encode(badHeader))));
  }
}
