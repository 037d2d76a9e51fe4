// Stand-in for the third-party CMS library: ContentInfo ::= SEQUENCE { contentType, content [0]
// EXPLICIT ANY } around a content held in memory (signed, enveloped or compressed data).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class ContentInfo {
  private ObjectID contentType;
  private Content content;

  public ContentInfo(Content content) {
    this.content = content;
    this.contentType = content.getContentType();
  }

  public ContentInfo(ASN1Object obj) throws CMSParsingException {
    try {
      contentType = (ObjectID) obj.getComponentAt(0);
      if (obj.countComponents() < 2) {
        return;
      }
      ASN1Object inner = (ASN1Object) obj.getComponentAt(1).getValue();
      if (contentType.equals(ObjectID.cms_signedData)) {
        content = new SignedData();
      } else if (contentType.equals(CompressedDataStream.contentType)) {
        content = new CompressedData();
      } else {
        // This stub parses only signed and compressed data and throws for any other type,
        // enveloped data included, whereas the IAIK library's ContentInfo also parses those types.
        throw new CMSParsingException("Unsupported content type " + contentType.getName());
      }
      content.decode(inner);
    } catch (CodingException | ClassCastException e) {
      throw new CMSParsingException("Cannot parse ContentInfo: " + e.getMessage());
    }
  }

  public ObjectID getContentType() {
    return contentType;
  }

  public Content getContent() {
    return content;
  }

  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(contentType);
    seq.addComponent(new CON_SPEC(0, content.toASN1Object()));
    return seq;
  }
}
