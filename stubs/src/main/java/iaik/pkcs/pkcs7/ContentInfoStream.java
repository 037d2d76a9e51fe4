// Stand-in for the third-party PKCS#7 library: ContentInfo ::= SEQUENCE { contentType, content
// [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL } around one of the PKCS#7 content streams.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentInfoStream {
  private ObjectID contentType;
  private ContentStream content;

  public ContentInfoStream(ContentStream content) {
    this.content = content;
    this.contentType = content.getContentType();
  }

  /** Parses a ContentInfo of signed, enveloped or signed-and-enveloped data. */
  public ContentInfoStream(InputStream in) throws PKCSParsingException, IOException {
    DerInputStream seq = (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readSequence();
    contentType = seq.readObjectID();
    if (contentType.equals(ObjectID.pkcs7_signedData)) {
      content = new SignedDataStream();
    } else if (contentType.equals(ObjectID.pkcs7_envelopedData)) {
      content = new EnvelopedDataStream();
    } else if (contentType.equals(ObjectID.pkcs7_signedAndEnvelopedData)) {
      content = new SignedAndEnvelopedDataStream();
    } else {
      return; // other types are reported by their type only
    }
    if (seq.nextTag() == -1) {
      throw new PKCSParsingException("ContentInfo without content");
    }
    content.decode(seq.readContextSpecific());
  }

  public ObjectID getContentType() {
    return contentType;
  }

  /** The parsed or given content; null for a content type this library does not parse. */
  public ContentStream getContent() {
    return content;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    SEQUENCE seq = new SEQUENCE(true);
    seq.addComponent(contentType);
    CON_SPEC c = new CON_SPEC(0, content.toASN1Object());
    c.setIndefiniteLength(true);
    seq.addComponent(c);
    return seq;
  }

  public void writeTo(OutputStream out) throws PKCSException, IOException {
    DerCoder.encodeTo(toASN1Object(), out);
  }
}
