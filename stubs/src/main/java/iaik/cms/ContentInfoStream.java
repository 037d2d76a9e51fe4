// Stand-in for the third-party CMS library: ContentInfo ::= SEQUENCE { contentType, content [0]
// EXPLICIT ANY } around a streamed content; written with indefinite lengths.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.OutputStream;

public class ContentInfoStream {
  private final ObjectID contentType;
  private final ContentStream content;

  public ContentInfoStream(ContentStream content) {
    this.content = content;
    this.contentType = content.getContentType();
  }

  public ObjectID getContentType() {
    return contentType;
  }

  public ContentStream getContent() {
    return content;
  }

  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE(true);
    seq.addComponent(contentType);
    CON_SPEC c = new CON_SPEC(0, content.toASN1Object());
    c.setIndefiniteLength(true);
    seq.addComponent(c);
    return seq;
  }

  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
