// Stand-in for the third-party PKCS#7 library: a PKCS#7 content type encoded and parsed as a stream.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

public interface ContentStream {
  ObjectID getContentType();

  void decode(InputStream in) throws PKCSParsingException, IOException;

  ASN1Object toASN1Object() throws PKCSException;

  void setBlockSize(int blockSize);

  int getBlockSize();
}
