// Stand-in for the third-party CMS library: a CMS content type that is encoded and parsed as a stream.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

public interface ContentStream {
  ObjectID getContentType();

  void decode(InputStream in) throws IOException, CMSParsingException;

  ASN1Object toASN1Object() throws CMSException;

  void setBlockSize(int blockSize);

  int getBlockSize();
}
