package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CompressedDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents an S/MIME compressed content.
 *
 */

public class SMimeCompressed extends CompressedDataStream {

  public void writeTo(OutputStream out, int blockSize) throws IOException {
    // The value is stored as given. Unlike toASN1Object(int), a negative value is not replaced by
    // 2048 here.
    m_blockSize = blockSize;
    try {
      DerCoder.encodeTo(this.toASN1Object(), out);
    } catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, DEFAULT_BLOCKSIZE);
  }

  /**
   * Produces a ContentInfo: the content type OID, then the compressed data under explicit tag [0].
   * A negative block size becomes 2048, while 0 is kept.
   */
  public ASN1Object toASN1Object(int blockSize) throws CMSException {
    m_blockSize = blockSize;
    if (m_blockSize < 0)
      m_blockSize = DEFAULT_BLOCKSIZE;

    SEQUENCE contentInfo = new SEQUENCE(true);
    contentInfo.addComponent(getContentType());
    CON_SPEC contentConSpec = new CON_SPEC(0, super.toASN1Object(m_blockSize));
    // Indefinite length lets the content be encoded without knowing its total length in advance.
    contentConSpec.setIndefiniteLength(true);
    contentInfo.addComponent(contentConSpec);
    return contentInfo;
  }

  public void setCompressionAlgorithm(AlgorithmID compressionAlgorithm) {
    // Stores a clone, so the caller's AlgorithmID object is not shared.
    m_compressionAlgorithm = (AlgorithmID)compressionAlgorithm.clone();
  }

  /**
   * Creates a CompressedData object from its DER-encoded representation read from the
   * passed input stream.
   *
   * @param  inStream the input stream to read the ASN.1 encoding from.
   * @exception  CMSParsingException if the given stream doesn't contain a valid ASN.1
   *             encoding of a CompressedData type.
   * @exception  IOException if reading from the stream fails.
   */
  public SMimeCompressed(InputStream inStream) throws CMSParsingException, IOException {
    super(inStream);
  }

  /**
   * Creates an empty CompressedData instance having ObjectID.cms_data as encapsulated
   * content type.
   */
  public SMimeCompressed() {
    super();
    // A new instance encapsulates plain cms_data unless changed.
    this.m_encapContentType = ObjectID.cms_data;
  }
}
