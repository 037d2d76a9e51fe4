/*
 * Builds and parses CMS SignedData wrapped in a ContentInfo, on top of SignedDataStream. For
 * signing, a constructor taking content feeds the inherited stream, each addSigner call adds one
 * SignerInfo, and writeTo encodes the whole ContentInfo with the block size it stores in
 * blockSize_. For reading, the constructor taking only a stream calls decode, after which verify
 * checks the first signer. digestAlgorithm is shared state: it starts as SHA-1, and the variants
 * that take algorithms store the digest they end up using, which then becomes the default for
 * later signers.
 */
package iaik.smime;

import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public class SMimeSigned extends SignedDataStream {

  private static boolean debug_ = false;

  static {
    debug_ = false;
    debug_ = (DebugCMS.getDebugMode() && debug_);
  }

  AlgorithmID digestAlgorithm = AlgorithmID.sha1;

  int signingMode = 0;


  public SMimeSigned(InputStream inStream, int signingMode) {
    super(inStream, signingMode);
  }



  public SMimeSigned(InputStream inStream,
		     AlgorithmID[] digestAlgorithms)
    throws IOException
  {
    super(inStream, digestAlgorithms);
  }


  public SMimeSigned(InputStream inStream)
    throws IOException
  {
    // Expects a complete ContentInfo, so the stream must start with its outer SEQUENCE, not with
    // the SignedData itself.
    decode(inStream);
  }


  public void decode(InputStream in)
    throws IOException
  {
  // Wrapping lets a plain stream go through the DER reading calls below.
  if (!(in instanceof DerInputStream)) {
    in = new DerInputStream(in);
  }

  // Reads the ContentInfo SEQUENCE and its content type; anything but signedData is rejected
  // before the body is touched.
  DerInputStream derIn = ((DerInputStream)in).readSequence();
  ObjectID dataType = derIn.readObjectID();
  if (!dataType.equals(ObjectID.cms_signedData)) {
    throw new IOException("Content type not SignedData!");
  }

  // The SignedData sits inside the context-specific [0] of the ContentInfo, and the inherited
  // decode reads it from there.
  derIn = derIn.readContextSpecific();
  try {
    super.decode(derIn);
  } catch (CMSParsingException cpe) {
    throw new IOException("Unable to parse SignedData!");
  }
  }


  public void addSigner(PrivateKey key,
			IssuerAndSerialNumber issuerAndSerNum)
    throws NoSuchAlgorithmException
  {
    // No signature algorithm is passed, so the SignerInfo constructor decides it; the current
    // default digest is used and left unchanged.
    addSigner(key, issuerAndSerNum, null, false);
  }

  public void addSigner(PrivateKey key,
			IssuerAndSerialNumber issuerAndSerNum,
			CertificateIdentifier certId,
			boolean useMsoeCertId)
    throws NoSuchAlgorithmException
  {
    SignerInfo signer = new SignerInfo(issuerAndSerNum, digestAlgorithm, key);
    addSigningAttributes(signer, certId, useMsoeCertId);
    addSignerInfo(signer);
  }

  public void addSigner(PrivateKey key,
			IssuerAndSerialNumber issuerAndSerNum,
			AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm)
    throws NoSuchAlgorithmException
  {
    addSigner(key, issuerAndSerNum, digestAlgorithm, signatureAlgorithm, null, false);
  }

  public void addSigner(PrivateKey key,
			IssuerAndSerialNumber issuerAndSerNum,
			AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm,
			CertificateIdentifier certId,
			boolean useMsoeCertId)
    throws NoSuchAlgorithmException
  {
    // With digest D and a null signature algorithm, the signer uses D with rsaEncryption, and D
    // becomes the default for later calls such as addSigner(key, issuerAndSerNum).
    if (digestAlgorithm == null) {
      digestAlgorithm = this.digestAlgorithm;
    }
    if (signatureAlgorithm == null) {
      signatureAlgorithm = AlgorithmID.rsaEncryption;
    }
    SignerInfo signer = new SignerInfo(issuerAndSerNum, digestAlgorithm,
                                       signatureAlgorithm, key);
    this.digestAlgorithm = digestAlgorithm;
    addSigningAttributes(signer, certId, useMsoeCertId);
    addSignerInfo(signer);
  }

  public void addSigner(PrivateKey key,
			IssuerAndSerialNumber issuerAndSerNum,
			AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm,
			Attribute[] attributes
			)
    throws NoSuchAlgorithmException

  {
    if (digestAlgorithm == null) {
      digestAlgorithm = this.digestAlgorithm;
    }
    if (signatureAlgorithm == null) {
      signatureAlgorithm = AlgorithmID.rsaEncryption;
    }

    SignerInfo signer = new SignerInfo(issuerAndSerNum, digestAlgorithm,
                                       signatureAlgorithm, key);
    this.digestAlgorithm = digestAlgorithm;
    // The given array is the whole signed attribute set; the standard contentType, signingTime and
    // capability attributes are not added.
    signer.setSignedAttributes(attributes);
    addSignerInfo(signer);
  }

  public X509Certificate verify()
    throws SignatureException
  {
    // Index 0 means the first SignerInfo; the result is whatever the inherited verify(0) returns.
    return verify(0);
  }


  public void verify(PublicKey publicKey)
    throws SignatureException
  {
    verify(publicKey, 0);
  }

  public int getMode(){
    return mode_;
  }

  public ASN1Object toASN1Object()
    throws CMSException
  {
    // Only negative values fall back to 2048; 0 is passed on as it is.
    if (blockSize_ < 0) {
      blockSize_ = 2048;
    }
    return toASN1Object(blockSize_);
  }


  public void writeTo(OutputStream out)
    throws IOException
  {
    writeTo(out, 2048);
  }


  public void writeTo(OutputStream out, int blockSize)
    throws IOException
  {
    // Stores the block size for later toASN1Object calls, then DER-encodes this object wrapped in
    // a ContentInfo; any failure becomes an IOException holding the cause's toString.
    blockSize_ = blockSize;
    try {
      DerCoder.encodeTo((new ContentInfoStream(this)).toASN1Object(), out);
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("mode: ");
    // Only mode_ 1 prints implicit; every other value prints explicit.
    if (mode_ == 1) {
      sb.append("implicit\n");
    }
    else {
      sb.append("explicit\n");
    }
    sb.append(super.toString() + "\n\n");
    return sb.toString();
  }


  /**
   * Slots 0 to 2 always hold contentType, signingTime and symmetric capabilities. A certId adds
   * the key preference at slot 3, and the msoeIdType attribute goes at slot 4 only when
   * useMsoeCertId is set and the key id type is 0.
   */
  private static void addSigningAttributes(SignerInfo signerInfo, CertificateIdentifier certId, boolean useMsoeCertId) {
    Attribute att;

    Attribute[] attributes;
    if (certId != null) {
      if (useMsoeCertId && certId.getKeyIdType() == 0) {
        attributes = new Attribute[5];
        try {
          ObjectID msoeIdType = new ObjectID("1.3.6.1.4.1.311.16.4");
          attributes[4] = new Attribute(msoeIdType, new ASN1Object[] { certId.toASN1Object() });
        } catch (Exception ex) {
          throw new InternalErrorException("Cannot add MSOE encryption cert id attribute: " + ex.getMessage(), ex);
        }
      } else {
        attributes = new Attribute[4];
      }

      // context-specific tag of the SMIMEEncryptionKeyPreference choice
      int keyIdType;
      // Maps key id types to choice tags: 0 to 0, 1 to 2, 2 to 1; any other type throws before any
      // attribute is set.
      switch (certId.getKeyIdType()) {
        case 1: {
          keyIdType = 2;
          break;
        }
        case 0: {
          keyIdType = 0;
          break;
        }
        case 2: {
          keyIdType = 1;
          break;
        }
        default: {
          throw new InternalErrorException("Invalid recipient id for SMIMEEncryptionKeyPreference attribute: " + certId.getKeyIdType());
        }
      }
      try {
        att = new Attribute(ObjectID.encrypKeyPref,
          new ASN1Object[] {new CON_SPEC(keyIdType, certId.toASN1Object(), true)});
        attributes[3] = att;
      } catch (Exception ex) {
        throw new InternalErrorException("Cannot add SMIMEEncryptionKeyPreference attribute: " + ex.getMessage(), ex);
      }
    } else {
      attributes = new Attribute[3];
    }

    // The contentType attribute always states plain data, and signingTime comes from a new
    // ChoiceOfTime built here.
    att = new Attribute(ObjectID.contentType, new ASN1Object[]{ObjectID.cms_data});
    attributes[0] = att;
    ChoiceOfTime choiceOfTime = new ChoiceOfTime();
    att = new Attribute(ObjectID.signingTime, new ASN1Object[]{choiceOfTime.toASN1Object()});
    attributes[1] = att;

    // Capabilities are listed in this order: triple DES, RC2 with 128, 64 and 40 bits, then single
    // DES.
    SEQUENCE sc = new SEQUENCE();

    SEQUENCE des3 = new SEQUENCE();
    des3.addComponent(AlgorithmID.des_EDE3_CBC.getAlgorithm());
    sc.addComponent(des3);

    SEQUENCE rcTwo128 = new SEQUENCE();
    rcTwo128.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
    rcTwo128.addComponent(new INTEGER(128));
    sc.addComponent(rcTwo128);

    SEQUENCE rcTwo64 = new SEQUENCE();
    rcTwo64.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
    rcTwo64.addComponent(new INTEGER(64));
    sc.addComponent(rcTwo64);

    SEQUENCE rcTwo40 = new SEQUENCE();
    rcTwo40.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
    rcTwo40.addComponent(new INTEGER(40));
    sc.addComponent(rcTwo40);

    SEQUENCE des = new SEQUENCE();
    des.addComponent(AlgorithmID.des_CBC.getAlgorithm());
    sc.addComponent(des);

    att = new Attribute(ObjectID.symmetricCapabilities, new ASN1Object[]{sc});
    attributes[2] = att;
    signerInfo.setSignedAttributes(attributes);

  }


  /**
   * Only the most recently added signer is stamped; nothing happens when there are no signers.
   */
  public void requestTimeStamp(TimeStampClient client)  {
    if(this.signerInfos_.isEmpty())
      return;

    SignerInfo signerInfo = (SignerInfo)this.signerInfos_.lastElement();
    if (signerInfo == null)
      return;

    signerInfo.requestTimeStamp(client);
  }

  public void requestTimeStamp(TimeStampClient client, int index) {
    if(this.signerInfos_.isEmpty())
      return;

    // An index at or past the number of signers returns quietly instead of throwing.
    if(index >= this.signerInfos_.size())
      return;

    SignerInfo signerInfo = (SignerInfo)this.signerInfos_.get(index);
    if (signerInfo == null)
        return;

    signerInfo.requestTimeStamp(client);
  }

}
