// Stand-in for the third-party CMS library: an EncapsulatedContentInfo whose content is held in memory.
package iaik.cms;

import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;

public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {
  public EncapsulatedContentInfo(ObjectID contentType) {
    super(contentType);
  }

  public EncapsulatedContentInfo(byte[] content, ObjectID contentType) {
    super(content == null ? null : new ByteArrayInputStream(content), contentType);
    blockSize = 0;
  }
}
