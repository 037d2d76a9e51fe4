package iaik.security.smime;

import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Signed S/MIME message. This is an extension to <CODE>SignedDataStream</CODE>
 * to handle with S/MIME style encodings.
 */
public class SMimeSigned extends SignedDataStream
{
  AlgorithmID digestAlgorithm = AlgorithmID.sha;
  int signerIndex = 0;

  /**
   * Creates a <CODE>SMimeSigned</CODE> from supplied data.
   *
   * @param data the data to sign
   * @param mode defines whether the signed content is implicit or explicit
   *
   * @exception IOException
   */
  public SMimeSigned(byte[] data, int mode) throws IOException {
    this( (InputStream)null, mode);

    if (data != null) {
      setInputStream(new ByteArrayInputStream(data));
    }
  }

  /**
   * Creates an <CODE>SMimeSigned</CODE> from the given <CODE>InputStream</CODE>.
   *
   * @param is the data input stream
   * @param mode defines whether the signed content is implicit or explicit
   *
   * @exception IOException
   */
  public SMimeSigned(InputStream is, int mode) throws IOException {
    super(is, mode);
  }

  /**
   * Create a <CODE>SMimeSigned</CODE> from the given <CODE>InputStream</CODE>
   * containing the data to sign.
   *
   * @param is the data input stream
   * @param algorithms selected algorithms for signing
   *
   * @exception IOException
   */
  public SMimeSigned(InputStream is, AlgorithmID[] algorithms) throws
      IOException {
    super(is, algorithms);
  }

  /**
   * Create a <CODE>SMimeSigned</CODE> from an <CODE>InputStream</CODE>.
   *
   * @param is the input stream
   *
   * @exception IOException
   */
  public SMimeSigned(InputStream is) throws IOException {
    decode(is);
  }

  /**
   * Read an <CODE>SMimeSigned</CODE> from an <CODE>InputStream</CODE>.
   *
   * @param in the stream to read from
   * @exception IOException
   */
  public void decode(InputStream in) throws IOException {
    DerInputStream din;

    if (in instanceof DerInputStream) {
      din = (DerInputStream)in;
    } else {
      din = new DerInputStream(in);
    }

    din = din.readSequence();

    // check content type
    ObjectID oid = din.readObjectID();
    if (!oid.equals(ObjectID.pkcs7_signedData)) {
      throw new IOException("Content type not SignedData!");
    }

    // read EXPLICIT tagged data
    din = din.readContextSpecific();

    try {
      super.decode(din);
    } catch (PKCSParsingException ex) {
      throw new IOException("Unable to parse SignedData!");
    }
  }

  /**
   * Add a signer.
   * <P>
   * We create an authenticated attribute including the symmetric capabilities
   * supported by this S/MIME implementation, encoded as a SEQUENCE.<p>
   * The following SMIMEcapabilities are listed:<ul>
   * <li>DES-EDE3-CBC,<li>RC2-CBC with a 128-bit key,
   * <li>RC2-CBC with a 64-bit-key,<li>RC2-CBC with a 40-bit key,
   * <li>DES-CBC</ul>
   *
   * @param private_key the private signature key
   * @param issuer_and_serial_number the corresponding certificate
   *
   * @exception InvalidKeyException
   * @exception SignatureException
   * @exception NoSuchAlgorithmException
   */
  public void addSigner(PrivateKey private_key,
                        IssuerAndSerialNumber issuer_and_serial_number)
      throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
    Attribute a[];
    SignerInfo signer;
    SEQUENCE capabilityList;

    // add autheniticated attributes
    a = new Attribute[3];

    // content type attribute
    a[0] = new Attribute(ObjectID.contentType, new ASN1Object[] {
                         ObjectID.pkcs7_data
    });

    // add a signing time attribute
    a[1] = new Attribute(ObjectID.signingTime,
                         new ASN1Object[] {
                         new iaik.asn1.structures.ChoiceOfTime().toASN1Object()
    });

    // add some S/MIME capabilities
    capabilityList = new SEQUENCE();

    // 3DES
    SEQUENCE temp = new SEQUENCE();
    temp.addComponent(AlgorithmID.des_EDE3_CBC.getAlgorithm());
    capabilityList.addComponent(temp);

    // RC2, 128-bit key
    temp = new SEQUENCE();
    temp.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
    temp.addComponent(new INTEGER(128));
    capabilityList.addComponent(temp);

    // RC2, 64-bit key
    temp = new SEQUENCE();
    temp.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
    temp.addComponent(new INTEGER(64));
    capabilityList.addComponent(temp);

    // RC2, 40-bit key
    temp = new SEQUENCE();
    temp.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
    temp.addComponent(new INTEGER(40));
    capabilityList.addComponent(temp);

    // DES-CBC
    temp = new SEQUENCE();
    temp.addComponent(AlgorithmID.des_CBC.getAlgorithm());
    capabilityList.addComponent(temp);

    a[2] = new Attribute(ObjectID.symmetricCapabilities, new ASN1Object[] {
                         capabilityList
    });

    if (private_key.getAlgorithm().equals("RSA")) {
      signer = new SignerInfo(issuer_and_serial_number,
                              digestAlgorithm, private_key);
    } else if (private_key.getAlgorithm().equals("DSA")) {
      signer = new SignerInfo(issuer_and_serial_number,
                              digestAlgorithm, AlgorithmID.dsaX957, private_key);
    } else if (private_key.getAlgorithm().equals("ECDSA")) {
      signer = new SignerInfo(issuer_and_serial_number,
                              digestAlgorithm, AlgorithmID.ecdsaWithSHA1, private_key);
    } else {
      throw new InvalidKeyException("Invalid key algorithm: " +
                                    private_key.getAlgorithm());
    }
    signer.setAuthenticatedAttributes(a);

    addSignerInfo(signer);
  }

  /**
   * Verify this signature message.
   * Requires that the signing certificate exists in the certificate part of
   * this <CODE>SignedDataStream</CODE>.
   * @return the certificate, which signed this message.
   *
   * @exception SignatureException
   */
  public X509Certificate verify() throws SignatureException {
    return verify(signerIndex);
  }

  /**
   * Verify this signature message using the supplied key to verify the
   * signature.
   *
   * @param verifyKey the key to use to validate the message signature
   *
   * @exception SignatureException
   */
  public void verify(java.security.PublicKey verifyKey)
      throws SignatureException {
    verify(verifyKey, signerIndex);
  }

  /**
   * Get the mode for this signed message (implicit or explicit).
   *
   * @return the mode of this signed message
   */
  public int getMode() {
    return mode;
  }

  /**
   * Get a DER encoded array of the content info object.
   *
   * @return a DER encoded array of the content info object
   *
   * @exception PKCSException
   */
  public byte[] toByteArray() throws PKCSException {
    return DerCoder.encode(new ContentInfoStream(this).toASN1Object());
  }

  /**
   * Get the content info in ASN.1 structure for DER encoding.
   *
   * @return this object in ASN.1 structure
   *
   * @exception PKCSException
   */
  public ASN1Object toASN1Object() throws PKCSException {
    if (block_size < 0) {
      block_size = 2048;
    }
    return toASN1Object(block_size);
  }

  /**
   * Write the signed content as an encoded byte stream into an
   * <CODE>OutputStream</CODE>.
   *
   * @param out the <CODE>OutputStream</CODE> to write this mail into.
   *
   * @exception IOException
   */
  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, 2048);
  }

  /**
   * Write the signed content as an encoded byte stream into an
   * <CODE>OutputStream</CODE>.
   *
   * @param out the <CODE>OutputStream</CODE> to write this mail into
   * @param block_size the size of a block used for encoding.
   *
   * @exception IOException
   */
  public void writeTo(OutputStream out, int block_size) throws IOException {
    this.block_size = block_size;
    try {
      DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), out);
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Returns a String representation of this class.
   *
   * @return a string representation.
   */
  public String toString() {
    StringBuffer mySelf = new StringBuffer();

    mySelf.append("mode: ");
    if (mode == IMPLICIT) {
      mySelf.append("implicit\n");
    } else {
      mySelf.append("explicit\n");
    }

    mySelf.append(super.toString() + "\n\n");

    return mySelf.toString();
  }

  /**
   * Request a time-stamp for the signature value of the last added signer info.
   *
   * @param tspClient the TimeStampingClient used to get timestamps
   * @see SignerInfo#requestTimeStamp
   */
  public void requestTimeStamp(TimeStampClient tspClient) {
    // check if signerInfo exists
    if (signer_infos.isEmpty()) {
      return;
    }
    SignerInfo signerInfo = (SignerInfo)signer_infos.lastElement();
    if (signerInfo == null) {
      return;
    }

    signerInfo.requestTimeStamp(tspClient);
  }

  /**
   * Request a time-stamp for the signature value of the signer info at position
   * index.
   *
   * @param tspClient the TimeStampingClient used to get timestamps
   * @param index the signer index for which the timestamp should be requested;
   * signers are indexed in the order they are added
   * @see SignerInfo#requestTimeStamp
   */
  public void requestTimeStamp(TimeStampClient tspClient, int index) {
    // check if signerInfo exists
    if (signer_infos.isEmpty()) {
      return;
    }
    if (index >= signer_infos.size()) {
      return;
    }
    SignerInfo signerInfo = (SignerInfo)signer_infos.get(index);
    if (signerInfo == null) {
      return;
    }

    signerInfo.requestTimeStamp(tspClient);
  }

}
