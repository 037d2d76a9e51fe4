// Stand-in for the third-party CMS library: EncapsulatedContentInfo ::= SEQUENCE { eContentType
// ContentType, eContent [0] EXPLICIT OCTET STRING OPTIONAL }, with the content given or read as a stream.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncapsulatedContentInfoStream {
  protected ObjectID contentType;
  protected InputStream content;
  protected int blockSize = -1;

  public EncapsulatedContentInfoStream(ObjectID contentType) {
    this.contentType = contentType;
  }

  public EncapsulatedContentInfoStream(InputStream content, ObjectID contentType) {
    this.contentType = contentType;
    this.content = content;
  }

  /** Parses an EncapsulatedContentInfo; the content is then read from getContentInputStream(). */
  public EncapsulatedContentInfoStream(InputStream in) throws IOException, CMSParsingException {
    DerInputStream seq = (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readSequence();
    contentType = seq.readObjectID();
    if (seq.nextTag() != -1) {
      if (!seq.nextIsContextSpecific()) {
        throw new CMSParsingException("eContent must be [0] EXPLICIT");
      }
      // This stub reads the whole eContent into memory when the object is built, unlike the
      // library's stream class, which hands the content on to the caller as it is read.
      content = new ByteArrayInputStream(seq.readContextSpecific().readOctetString());
    }
  }

  public ObjectID getContentType() {
    return contentType;
  }

  public boolean hasContent() {
    return content != null;
  }

  public InputStream getContentInputStream() {
    return content;
  }

  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  public int getBlockSize() {
    return blockSize;
  }

  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE(blockSize != 0);
    seq.addComponent(contentType);
    if (content != null) {
      try {
        ASN1Object octets = blockSize == 0 ? InputStreamOctetString.readAll(content)
            : new InputStreamOctetString(content, blockSize);
        CON_SPEC tagged = new CON_SPEC(0, octets);
        tagged.setIndefiniteLength(blockSize != 0);
        seq.addComponent(tagged);
      } catch (IOException e) {
        throw new CMSException("Cannot read content: " + e.getMessage());
      }
    }
    return seq;
  }

  public String toString(boolean detailed) {
    // The detailed flag is ignored here, so both forms give only the content type, unlike the
    // library, whose detailed form gives more about the content.
    return "ContentType: " + contentType.getName() + (content == null ? " (no content)" : "");
  }

  public String toString() {
    return toString(false);
  }
}
