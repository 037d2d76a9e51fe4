// Stand-in for the third-party CMS library: SignedData whose content is held in memory (a
// time-stamp token carries its TSTInfo so), built on the streaming SignedDataStream.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SignedData extends SignedDataStream implements Content {
  private byte[] content;

  protected SignedData() {
    super();
  }

  public SignedData(byte[] content, ObjectID contentType, int mode) {
    super(new ByteArrayInputStream(content), contentType, mode);
    this.content = content.clone();
  }

  public SignedData(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /** Parses the SignedData and reads its content, so the signer infos are parsed and the digests known. */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    super.decode(in);
    InputStream c = getInputStream();
    if (c != null) {
      content = c.readAllBytes();
    }
  }

  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (IOException e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  /** The content, or null for a detached signature. */
  public byte[] getContent() {
    return content;
  }

  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new CMSException(e.getMessage());
    }
  }

  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (content != null) {
      setInputStream(new ByteArrayInputStream(content));
    }
    return super.toASN1Object(blockSize < 0 ? 0 : blockSize);
  }
}
