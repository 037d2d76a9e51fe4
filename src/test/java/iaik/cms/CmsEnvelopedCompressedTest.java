/*
 * Tests the streaming CMS classes for enveloped and compressed data, with each encoding decoded
 * both here and by Bouncy Castle. The contentInfo helper wraps a bare structure in a ContentInfo
 * so Bouncy Castle can parse it. Enveloped data is opened once per kind of recipient: key
 * transport, a key-encryption key, and ESDH key agreement.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrator.toolkit.CmsPki;

import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.junit.jupiter.api.Test;

class CmsEnvelopedCompressedTest {
  /**
   * The 66-character text repeated 80 times gives 5280 bytes, more than a single block.
   */
  static final byte[] DATA = "streamed CMS content, long enough to need more than one block ... ".repeat(80)
      .getBytes(StandardCharsets.US_ASCII);

  /**
   * Builds SEQUENCE { type, [0] content } around the decoded structure.
   */
  static byte[] contentInfo(ObjectID type, byte[] content) throws Exception {
    SEQUENCE ci = new SEQUENCE();
    ci.addComponent(type);
    ci.addComponent(new CON_SPEC(0, DerCoder.decode(content)));
    return DerCoder.encode(ci);
  }

  @Test
  void envelopedDataForKeyTransportAndKekRecipients() throws Exception {
    CmsPki pki = new CmsPki();
    java.security.KeyPair keys = CmsPki.keys();
    iaik.x509.X509Certificate cert = pki.cert("CN=Recipient,O=Test", keys, false, 0x20, null);
    SecretKeySpec kek = new SecretKeySpec(new byte[16], "AES");
    // The identifier that names the key-encryption key, for matching the recipient when
    // decrypting.
    byte[] kekId = {1, 2, 3};
    // The content itself is encrypted with AES-128 in CBC mode; each recipient receives that
    // content key.
    EnvelopedDataStream env = new EnvelopedDataStream(new ByteArrayInputStream(DATA), AlgorithmID.aes_128_CBC);
    env.addRecipientInfo(new KeyTransRecipientInfo(cert, AlgorithmID.rsaEncryption));
    // The same content key is also wrapped with AES key wrap under the 16-byte KEK.
    env.addRecipientInfo(new KEKRecipientInfo(new KEKIdentifier(kekId), AlgorithmID.aes_128_wrap, kek));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writing in blocks of 100 bytes splits the 5280 bytes into 53 blocks, the last holding 80
    // bytes.
    env.writeTo(out, 100);
    byte[] enc = out.toByteArray();

    EnvelopedDataStream byKey = new EnvelopedDataStream(new ByteArrayInputStream(enc));
    byKey.setupCipher(keys.getPrivate(), cert);
    // Opening by private key and certificate selects the key-transport recipient.
    assertArrayEquals(DATA, byKey.getInputStream().readAllBytes());

    EnvelopedDataStream byKek = new EnvelopedDataStream(new ByteArrayInputStream(enc));
    // Opening by KEK and identifier selects the KEK recipient in the same encoding.
    byKek.setupCipher(kek, new KEKIdentifier(kekId));
    assertArrayEquals(DATA, byKek.getInputStream().readAllBytes());

    EnvelopedDataStream wrongKek = new EnvelopedDataStream(new ByteArrayInputStream(enc));
    // A 15-byte key taken from offset 1 has the wrong length for the AES KEK, and setup fails with
    // CMSException.
    assertThrows(CMSException.class, () -> wrongKek.setupCipher(new SecretKeySpec(new byte[16], 1, 15, "AES"),
        new KEKIdentifier(kekId)));

    CMSEnvelopedData bc = new CMSEnvelopedData(contentInfo(ObjectID.cms_envelopedData, enc));
    // Bouncy Castle finds the recipient by issuer name and serial number and decrypts with the
    // same private key.
    byte[] plain = bc.getRecipientInfos().get(new KeyTransRecipientId(
        new org.bouncycastle.asn1.x500.X500Name(cert.getIssuerX500Principal().getName()), cert.getSerialNumber()))
        .getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate()));
    assertArrayEquals(DATA, plain);
  }

  @Test
  void envelopedDataForAKeyAgreementRecipient() throws Exception {
    // The RFC 7919 2048-bit group supplies p, g and q for the ESDH parameters.
    org.bouncycastle.crypto.params.DHParameters group = org.bouncycastle.crypto.agreement.DHStandardGroups.rfc7919_ffdhe2048;
    java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("ESDH", "IAIK");
    kpg.initialize(new iaik.security.dh.ESDHParameterSpec(group.getP(), group.getG(), group.getQ()));
    java.security.KeyPair recipient = kpg.generateKeyPair();
    // The root certificate's issuer and serial serve only as the recipient identifier; the key
    // pair was generated separately.
    IssuerAndSerialNumber rid = new IssuerAndSerialNumber(new CmsPki().root);
    EnvelopedDataStream env = new EnvelopedDataStream(new ByteArrayInputStream(DATA), AlgorithmID.aes_128_CBC);
    // ESDH agreement derives a 192-bit key that wraps the content key with triple-DES key wrap.
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(AlgorithmID.esdhKeyAgreement, AlgorithmID.cms_3DES_wrap, 192);
    kari.addRecipient(rid, recipient.getPublic());
    env.addRecipientInfo(kari);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    env.writeTo(out);

    EnvelopedDataStream read = new EnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // The private key and the same identifier locate the agreement recipient.
    read.setupCipher(recipient.getPrivate(), rid);
    assertArrayEquals(DATA, read.getInputStream().readAllBytes());
  }

  @Test
  void compressedDataRoundTrip() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // IMPLICIT places the compressed content inside the encoding.
    new CompressedDataStream(new ByteArrayInputStream(DATA), CompressionProvider.zlib_compress,
        CompressedDataStream.IMPLICIT).writeTo(out);
    byte[] enc = out.toByteArray();
    assertArrayEquals(DATA, new CompressedDataStream(new ByteArrayInputStream(enc)).getInputStream().readAllBytes());
    // Bouncy Castle inflates the wrapped encoding with its zlib expander.
    assertArrayEquals(DATA, new CMSCompressedData(contentInfo(CompressedDataStream.contentType, enc))
        .getContent(new ZlibExpanderProvider()));
  }

  @Test
  void compressedDataDecodedGivesItsContentBack() throws Exception {
    byte[] enc = new CompressedData(DATA, CompressionProvider.zlib_compress, CompressedDataStream.IMPLICIT).getEncoded();
    assertArrayEquals(DATA, new CompressedData(new ByteArrayInputStream(enc)).getContent());
  }

  @Test
  void compressedDataDecodedEncodesAsReceived() throws Exception {
    byte[] enc = new CompressedData(DATA, CompressionProvider.zlib_compress, CompressedDataStream.IMPLICIT).getEncoded();
    // Re-encoding the decoded object must give the exact received bytes.
    assertArrayEquals(enc, new CompressedData(new ByteArrayInputStream(enc)).getEncoded());
  }
}
