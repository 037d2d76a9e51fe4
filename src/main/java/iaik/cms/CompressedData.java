/*
 * Wraps CMS CompressedData around a byte array held in memory, reusing the parsing and ASN.1
 * layout of CompressedDataStream but keeping the content in the data field instead of a stream.
 * Building from bytes compresses them at once through CompressionProvider. Decoding reads the
 * encapsulated content fully into data and leaves it untouched until getContent runs it through
 * the engine in the mode set by decode. The compressed flag records whether data has already been
 * processed, so getContent and toASN1Object do not process it twice, and toASN1Object wraps data
 * in an EncapsulatedContentInfo.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public class CompressedData extends CompressedDataStream implements Content {
  private byte[] data;
  private boolean compressed;

  /**
   * Replaces the 2048 default set by the superclass with -1, so toASN1Object falls back to a
   * non-positive block size and encodes with definite length unless a positive size is passed.
   */
  protected
  CompressedData() {
    super();
    m_blockSize = -1;
    compressed = false;
  }

  /**
   * Creates CompressedData object from scratch.
   * Use only to create a new CompressedData Object.
   * For decoding existing CompressedData, use CompressedData (InputStream) constructor.
   *
   */
  public
  CompressedData(ObjectID contentType, byte[] content, AlgorithmID compressionAlgorithm, 
                 int mode) throws NoSuchAlgorithmException, IOException {
    // The content is cloned, then compressed with engine mode 0 because decoded is still 0; a null
    // content leaves data unset until setContent is called.
    this();
    if (contentType == null) {
      throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    if ((mode != CompressedDataStream.IMPLICIT)
        && (mode != CompressedDataStream.EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "
          + CompressedData.IMPLICIT + " (implicit) or " + CompressedData.EXPLICIT + " (explicit)");
    }
    m_encapContentType = contentType;
    this.mode = mode;
    m_compressionAlgorithm = (AlgorithmID)compressionAlgorithm.clone();
    if (content != null) {
      this.data  = content.clone();
      compressData();
      compressed = true;
    }
  }

  public
  CompressedData(InputStream in) throws IOException, CMSParsingException {
    this();
    decode(in);
  }

  public
  CompressedData(byte[] content, AlgorithmID algorithm, int mode)
    throws NoSuchAlgorithmException, IOException {
    this(ObjectID.cms_data, content, algorithm, mode);
  }

  private void compressData() throws NoSuchAlgorithmException, IOException {
    if (m_compressionAlgorithm == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    if (data == null) {
      throw new NullPointerException("Input data not set!");
    }

    CompressionProvider provider = null;
    if (compressionProvider != null) {
      provider = compressionProvider;
    } else {
      provider = new CompressionProvider();
    }
    // The result replaces data; the engine mode comes from decoded, which is 0 for built objects
    // and 1 after decode, where the superclass marks mode 1 as decompression.
    data = provider.compress(m_compressionAlgorithm, data, super.decoded);
  }

  /**
   * Holds the content as encoded; the engine mode is now decompression, so getContent expands it
   * on the first call.
   */
  public void decode(InputStream in)
    throws IOException, CMSParsingException {
    super.decode(in);
    if (m_inputStream != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The whole encapsulated content is read into memory; in explicit mode parsing sets no
      // content stream, so data stays as it was.
      Utils.copyStream(m_inputStream, bos, null);
      data = bos.toByteArray();
    }
  }

  public void decode(ASN1Object asn1)
    throws CMSParsingException {
    try {
      // Re-encodes the ASN.1 object to DER and parses it through the stream path; an IOException
      // becomes a CMSParsingException carrying only its message.
      decode(new ByteArrayInputStream(iaik.asn1.DerCoder.encode(asn1)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  public byte[] getContent() throws NoSuchAlgorithmException, IOException {
    // Only unprocessed data is run through the engine, and the flag keeps later calls from
    // processing it again.
    if ((!compressed) && (data != null)) {
      compressData();
      compressed = true;
    }
    return data;
  }

  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bos);
      return bos.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  public InputStream getInputStream() throws NoSuchAlgorithmException, IOException {
    ByteArrayInputStream in = null;
    getContent();
    // Returns null when no content is set; otherwise each call gives a new stream over the current
    // data.
    if (data != null) {
      in = new ByteArrayInputStream(data);
    }
    return in;
  }

  public void setContent(byte[] data) throws NoSuchAlgorithmException, IOException {
    if (data == null) {
      this.data = null;
    } else {
      // The new bytes are cloned and processed at once with the current engine mode.
      this.data = data.clone();
      compressData();
      compressed = true;
    }
  }
  
  protected
  ASN1Object toASN1Object(int blockSize)
    throws CMSException {

    // Non-positive sizes fall back to m_blockSize, which is -1 here unless setBlockSize changed
    // it; for example toASN1Object() passes -1, and that yields a definite-length SEQUENCE.
    if (blockSize <= 0) {
      blockSize = m_blockSize;
    }
    if (m_compressionAlgorithm == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }

    if (mode == CompressedDataStream.IMPLICIT) {
      if (data == null) {
        throw new NullPointerException("Content data not set!");
      }      
      // Parsed data (decoded 1) is already in compressed form and is emitted unchanged; built data
      // not yet processed is compressed here.
      if ((!compressed) && (super.decoded != 1)) {
        try {
          compressData();
        } catch (Exception ex) {
          throw new CMSException("Error compressing content: " + ex.toString());
        }
        compressed = true;
      }
      super.encapContentInfo = new EncapsulatedContentInfo(data, m_encapContentType);
      super.encapContentInfo.setBlockSize(blockSize);
    } else {
      // Explicit mode reuses a parsed EncapsulatedContentInfo or creates one holding only the
      // content type.
      if (super.encapContentInfo == null) {
        super.encapContentInfo = new EncapsulatedContentInfo(m_encapContentType);
      }
    }

    ConstructedType seq = new SEQUENCE
                              (blockSize > 0); // indefinite length encoding only for a positive block size

    seq.addComponent(new INTEGER(m_version));

    if (m_compressionAlgorithm.getParameter() == null) {
      // Absent algorithm parameters are left out instead of being written as NULL.
      m_compressionAlgorithm.encodeAbsentParametersAsNull(false);
    }

    seq.addComponent(m_compressionAlgorithm.toASN1Object());
    seq.addComponent(super.encapContentInfo.toASN1Object());

    return seq;
  }
}
