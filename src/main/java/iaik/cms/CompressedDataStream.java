package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Creates and parses the CompressedData CMS format.
 * <p>
 * A CompressedData encapsulates an arbitrary object and compresses it,
 * given a specified compression algorithm.
 * <p>
 * <pre>
 * CompressedData ::= SEQUENCE {
 *    version CMSVersion,
 *    compressionAlgorithm CompressionAlgorithmIdentifier,
 *    encapContentInfo EncapsulatedContentInfo
 * }
 * </pre>
 */
public class CompressedDataStream implements iaik.cms.ContentStream {

  /**
   * Represents the CompressedData content type:
   * "1.2.840.113549.1.9.16.1.9".
   */
  public final static ObjectID contentType =
    new ObjectID("1.2.840.113549.1.9.16.1.9", "CMS compressedData");

  /**
   * Mode value for implicit mode (default mode).
   * Implicit mode means that the content is included
   * in the EncapsulatedContentInfo.
   */
  public final static int IMPLICIT = 1;

  /**
   * Mode value for explicit mode.
   * Explicit mode means that the content is not included
   * in the EncapsulatedContentInfo.
   */
  public final static int EXPLICIT = 2;
  /**
   * Default block size for EncapsulatedContentInfo
   * if feeded by stream.
   */
  public final static int DEFAULT_BLOCKSIZE = 2048;
  /**
   * Version of this CompressedData.
   */
  protected int m_version = 0;
  /**
   * Compression algorithm used to compress the content.
   */
  protected AlgorithmID m_compressionAlgorithm;

  /**
   * Null until startCompression runs. Each start wraps m_inputStream again, so getInputStream and
   * toASN1Object check this to start the engine only once.
   */
  private InputStreamCompressEngine compressEngine;
  /**
   * Object identifier of the encapsulated content type.
   */
  protected ObjectID m_encapContentType;
  /**
   * DER stream for decoding.
   */
  DerInputStream derStream;
  /**
   * Block size handed to the engine and to EncapsulatedContentInfoStream. It is 2048 unless set,
   * and subclasses may make it non-positive.
   */
  protected int m_blockSize;
  /**
   * The EncapsulatedContentInfo object.
   */
  EncapsulatedContentInfoStream encapContentInfo;

  /**
   * Holds the raw content stream before compression starts. After that, the engine's output stream
   * takes its place.
   */
  protected InputStream m_inputStream;

  /**
   * parseContentInfo resets this to match whether decoded content is present.
   */
  int mode = IMPLICIT;

  CompressionProvider compressionProvider;

  /**
   * Engine mode passed to CompressionProvider. It stays 0 until decode sets it to 1, so objects
   * built from scratch compress and decoded ones decompress.
   */
  int decoded;

  /**
   * Creates CompressedData object from scratch.
   * Use only to create a new CompressedData Object.
   * For decoding existing CompressedData, use CompressedData (InputStream) constructor.
   * @param contentType Encapsulated content type as defined in CMS
   * @param in InputStream containing the data to encapsulate (may be <CODE>null</CODE>).
   * @param compressionAlgorithm Algorithm to be used for compressing inner data
   * @param mode <CODE>IMPLICIT</CODE> for the implicit, EXPLICIT for the explicit mode
   */
  public
  CompressedDataStream(ObjectID contentType, InputStream in,
                       AlgorithmID compressionAlgorithm, int mode) {
    this();
    if (contentType == null) {
      throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    // Only IMPLICIT (1) and EXPLICIT (2) are accepted.
    if ((mode != CompressedData.IMPLICIT)
        && (mode != CompressedData.EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "
          + CompressedData.IMPLICIT + " (implicit) or " + CompressedData.EXPLICIT + " (explicit)");
    }
    m_encapContentType = contentType;
    this.mode = mode;
    // May be null. IMPLICIT encoding then throws until setInputStream is called.
    m_inputStream = in;
    // Later changes, such as encodeAbsentParametersAsNull in toASN1Object, act on this clone.
    m_compressionAlgorithm = (AlgorithmID)compressionAlgorithm.clone();
  }

  protected
  CompressedDataStream() {
    m_blockSize = DEFAULT_BLOCKSIZE;
  }

  /**
   * Creates a CompressedData object by decoding an input stream
   * with an ASN.1 representation of it.
   *
   * @param in InputStream containing the data to be decoded
   */
  public
  CompressedDataStream(InputStream in) throws IOException, CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Creates a new CompressedData packet with data type and
   * Compression algorithm specified.
   *
   * @param in stream containing data to be compressed and encapsulated
   * @param compressionAlgorithm compression algorithm to be used.
   * @param mode mode of CompressedData packet.
   */
  public
  CompressedDataStream(InputStream in, AlgorithmID compressionAlgorithm, int mode) {
    this(ObjectID.cms_data, in, compressionAlgorithm, mode);
  }

  public void decode(InputStream in)
    throws IOException, CMSParsingException {

    // engine mode 1: the content of decoded data gets decompressed
    decoded = 1;
    // Plain streams are wrapped so the DER read methods are available.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }

    DerInputStream seq = ((DerInputStream) in).readSequence();

    // tag 6: OBJECT IDENTIFIER of an enclosing ContentInfo
    if (seq.nextTag() == 6) {
      if (!seq.readObjectID().equals(contentType)) {
        throw new CMSParsingException("Content type not CompressedData!");
      }
      // A ContentInfo wrapper must name compressedData, and the CompressedData SEQUENCE then sits
      // inside the explicit [0] tag.
      derStream = seq.readContextSpecific().readSequence();
    } else {
      // Otherwise the outer SEQUENCE is the CompressedData itself, starting with the version
      // INTEGER.
      derStream = seq;
    }
    // Fields are read in encoding order: version, then algorithm, then the content info.
    m_version = derStream.readInteger().intValue();
    m_compressionAlgorithm = new AlgorithmID(derStream);
    parseContentInfo();
  }

  /**
   * Returns the block size.
   *
   * @return the block size for blockwise handling of the data content.
   */
  public int getBlockSize() {
    return m_blockSize;
  }

  /**
   * Gets the compression algorithm.
   *
   * @return the compression algorithm used in this CompressedData object
   */
  public AlgorithmID getCompressionAlgorithm() {
    return m_compressionAlgorithm;
  }

  /**
   * Returns the content type of this CompressedData.
   *
   * @return an ObjectID representing the content type of this CompressedData
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Returns this EncapsulatedContentInfoStream.
   *
   * @return EncapsulatedContentInfoStream
   */
  public EncapsulatedContentInfoStream getEncapsulatedContentInfoStream() {
    return encapContentInfo;
  }

  /**
   * Gets the content type of the inner content.
   *
   * @return the Object identifier of the content type of the inner content.
   */
  public ObjectID getEncapsulatedContentType() {
    return m_encapContentType;
  }

  /**
   * Returns the InputStream delivering the content as processed by the compression engine.
   *
   * @return the InputStream delivering the processed content.
   */
  public InputStream getInputStream() throws NoSuchAlgorithmException, IOException {
    if (compressEngine == null) {
      startCompression();
    }
    return m_inputStream;
  }

  /**
   * Returns the mode of CompressedData.
   *
   * @return the mode of CompressedData: CompressedData.IMPLICIT or CompressedData.EXPLICIT.
   */
  public int getMode() {
    return mode;
  }

  /**
   * Returns the CMS version of this CompressedData packet.
   *
   * @return the CMS version of this CompressedData packet.
   *
   */
  public int getVersion() {
    return m_version;
  }

  void parseContentInfo()
    throws IOException, CMSParsingException {
    encapContentInfo = new EncapsulatedContentInfoStream(derStream);
    m_encapContentType = encapContentInfo.getContentType();
    // Mode follows the encoding. If content is present, m_inputStream is the still-compressed
    // content, which is decompressed once getInputStream starts the engine.
    if (encapContentInfo.hasContent()) {
      mode = CompressedData.IMPLICIT;
      m_inputStream = encapContentInfo.getContentInputStream();
    } else {
      mode = CompressedData.EXPLICIT;
    }
  }

  /**
   * Sets the block size.
   *
   * @param blockSize the new block size for blockwise handling of the data content.
   */
  public void setBlockSize(int blockSize) {
    this.m_blockSize = blockSize;
  }


  /**
   * Sets the InputStream containing the clear-text data to
   * be encapsulated in this CompressedData object.
   *
   * @param in the InputStream containing the cleartext data.
   *
   */
  public void setInputStream(InputStream in)
    throws NoSuchAlgorithmException, IOException {
    m_inputStream = in;
    // Starts a new engine on every call, so the given stream is wrapped at once. Throws if the
    // algorithm is unset or in is null.
    startCompression();
  }

  /**
   * Gets the compression provider actually used to compress data.
   *
   * @return the compression provider, if set. Otherwise <CODE>null</CODE>.
   */
  public CompressionProvider getCompressionProvider() {
    return compressionProvider;
  }


  /**
   * Sets a specific compression provider for compressing data.
   *
   * @param compressionProvider the compression provider to be set.
   */
  public void setCompressionProvider(CompressionProvider compressionProvider) {
    this.compressionProvider = compressionProvider;
  }

  private void startCompression() throws NoSuchAlgorithmException {
    if (m_compressionAlgorithm == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    if (m_inputStream == null) {
      throw new NullPointerException("Input data stream not set!");
    }

    CompressionProvider provider = null;
    if (compressionProvider != null) {
      provider = compressionProvider;
    } else {
      provider = new CompressionProvider();
    }
    // decoded selects compression or decompression, and m_blockSize sets the engine's block size.
    compressEngine = provider.getInputStreamCompressEngine(
        m_compressionAlgorithm, m_inputStream, decoded, m_blockSize);
    // From here on, readers of m_inputStream get the engine output, not the raw input.
    m_inputStream = compressEngine.getInputStream();
  }

  public ASN1Object toASN1Object()
    throws CMSException {
    return toASN1Object(-1);
  }

  protected
  ASN1Object toASN1Object(int blockSize)
    throws CMSException {

    // A non-positive argument means m_blockSize is used.
    if (blockSize <= 0) {
      blockSize = m_blockSize;
    }
    if (m_compressionAlgorithm == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    // Starts the engine when a stream is set, so IMPLICIT mode encodes processed data.
    // NoSuchAlgorithmException becomes a CMSException.
    if ((m_inputStream != null) && (compressEngine == null)) {
      try {
        startCompression();
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException(ex.toString());
      }
    }

    if (mode == CompressedDataStream.IMPLICIT) {
      if (m_inputStream == null) {
        throw new NullPointerException("InputStream not set!");
      }
      encapContentInfo = new EncapsulatedContentInfoStream(m_inputStream, m_encapContentType);
      encapContentInfo.setBlockSize(blockSize);
    } else {
      // EXPLICIT mode reuses decoded info if present, or else creates one without content.
      if (encapContentInfo == null) {
        encapContentInfo = new EncapsulatedContentInfoStream(m_encapContentType);
      }
    }

    // Always indefinite length here, whatever the block size.
    ConstructedType seq = new SEQUENCE
                              (true); // use indefinite encoding;
    seq.addComponent(new INTEGER(m_version));

    if (m_compressionAlgorithm.getParameter() == null) {
      m_compressionAlgorithm.encodeAbsentParametersAsNull(false);
    }

    seq.addComponent(m_compressionAlgorithm.toASN1Object());
    seq.addComponent(encapContentInfo.toASN1Object());
    return seq;
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean verbose) {
    StringBuffer res = new StringBuffer();
    res.append("Version: " + m_version + "\n");
    res.append("compressionAlgorithm: " + m_compressionAlgorithm.getName() + "\n");
    res.append("encapContentInfo: " + encapContentInfo);
    return res.toString();
  }

  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      // A CMSException surfaces as an IOException carrying its toString text.
      throw new IOException(ex.toString());
    }
  }

  public void writeTo(OutputStream out, int blockSize)
    throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
}
