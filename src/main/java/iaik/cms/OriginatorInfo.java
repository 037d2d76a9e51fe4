package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Vector;

/**
 * Class representing OriginatorInfo
 *
 * <pre>
 * OriginatorInfo = SEQUENCE {
 *     certs [0] IMPLICIT CertificateSet OPTIONAL,
 *     crls [1] IMPLICIT CertificateRevocationLists OPTIONAL }
 * </pre>
 *
 */
public class OriginatorInfo {
  /** The CertificateSet containing the certificates and attr. certificates. */
  CertificateSet certificateSet = new CertificateSet();

  /** A list of X509 CRLs. */
  X509CRL[] crls;

  /**
   * Creates an empty OriginatorInfo.
   */
  protected OriginatorInfo() {}

  /**
   * Creates a OriginatorInfo from the given InputStream, which is assumed to contain an ASN.1
   * encoded structure.
   *
   * @param  in       the InputStream.
   * @exception CMSParsingException   If the given ASN.1 structure is not a valid
   *                                  OriginatorInfo structure.
   */
  public OriginatorInfo(InputStream in) throws CMSParsingException, IOException {
    // The no-argument constructor runs first, so certificateSet holds an empty set before decode
    // replaces it.
    this();
    decode(in);
  }

  /**
   * Creates a OriginatorInfo from the given ASN.1 object.
   *
   * @param  in       the ASN.1 object.
   * @exception CMSParsingException   If the given ASN.1 structure is not a valid
   *                                  OriginatorInfo structure.
   */
  public OriginatorInfo(ASN1Object in) throws CMSParsingException {
    this();
    decode(in);
  }
  /**
   * Decode the given (DER coded) bits into a OriginatorInfo.
   *
   * @param  in       the bits reprsenting a DER-coded OriginatorInfo.
   * @exception CMSParsingException   If the given ASN.1 structure is not a valid
   *                                  OriginatorInfo structure.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    int implicitTag;
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }

    // The stream must start with a SEQUENCE. Decoding into an existing object does not clear crls,
    // so CRLs decoded earlier stay in place when the new input has no [1].
    DerInputStream sequenceStream = ((DerInputStream)in).readSequence();
    try {
      // The loop runs only while the next element is context-specific. Each field is read by its
      // tag, so [0] and [1] may each be absent.
      while (sequenceStream.nextIsContextSpecific()) {
        implicitTag = sequenceStream.readContextSpecific(17);
        switch (implicitTag) {
          case 0:
            // Tag 0 replaces the whole certificate set, so a repeated [0] keeps only the last one
            // read.
            certificateSet = new CertificateSet(sequenceStream);
            break;

          case 1:
            // crls [1] IMPLICIT CertificateRevocationLists OPTIONAL
            DerInputStream crlStream = sequenceStream.readSet();
            // CRLs are read until the SET is exhausted; an empty SET yields a zero-length array,
            // not null.
            Vector crlsVec = new Vector();
            try {
              while (crlStream.nextTag() > -1) {
                crlsVec.addElement(new X509CRL(crlStream));
              }
            } catch (Exception ex) {
              // Any CRL failure becomes an IOException carrying only the inner message.
              throw new IOException("Cannot parse crl: " + ex.getMessage());
            }
            crls = new X509CRL[crlsVec.size()];
            crlsVec.copyInto(crls);
            break;

          default:
            throw new CMSParsingException("Invalid implicit tag " + implicitTag + "!");
        }
      }
    } catch (CMSParsingException ex) {
      // Every parse error, including an unknown tag, leaves this method as IOException;
      // decode(ASN1Object) turns it back into CMSParsingException.
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  }

  /**
   * Decode the given DER-coded ASN.1 structure.
   *
   * @param  in       the bits reprsenting a DER-coded OriginatorInfo.
   * @exception CMSParsingException   If the given ASN.1 structure is not a valid
   *                                  OriginatorInfo structure.
   */
  public void decode(ASN1Object in) throws CMSParsingException {
    // The ASN.1 object is re-encoded to DER and fed through the stream decoder, so both entry
    // points share one parser.
    byte[] binary = DerCoder.encode(in);
    if (binary == null) {
      throw new CMSParsingException("Cannot decode OriginatorInfo!");
    }
    try {
      decode(new ByteArrayInputStream(binary));
    } catch (Exception ex) {
      // Only the message of the underlying exception is kept.
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Set the list of certificates of this OriginatorInfo.
   *
   * @param  certificates  the certificates.
   */
  public void setCertificates(Certificate[] certificates) {
    certificateSet.setCertificates(certificates);
  }

  public void setCertificateSet(CertificateSet certificateSet) {
    // Null is accepted here, but getCertificates, containsCertificates, isEmpty and toString call
    // through the set, so it must be non-null for those.
    this.certificateSet = certificateSet;
  }

  /**
   * Set the list of CRLs contained in this OriginatorInfo.
   *
   * @param  crls  the crls.
   */
  public void setCRLs(X509CRL[] crls) {
    // The array is stored by reference; getCRLs returns the same array, or null if none was set or
    // decoded.
    this.crls = crls;
  }

  /**
   * Returns the certificates (X509 and AttributeCertificates) contained in the
   * OriginatorInfo. If no certficates are contained in the OriginatorInfo this
   * method returns an empty array.
   *
   * @return the certificates contained in the OriginatorInfo
   */
  public Certificate[] getCertificates() {
    return certificateSet.getCertificates();
  }

  /**
   * Returns the X509 public key certificates contained in the OriginatorInfo. If no X509 public
   * key certificates are contained in the OriginatorInfo this method returns an empty array.
   *
   * @return the X509 public key certificates contained in the OriginatorInfo
   */
  public X509Certificate[] getX509Certificates() {
    return certificateSet.getX509Certificates();
  }

  public AttributeCertificate[] getAttributeCertificates() {
    return certificateSet.getAttributeCertificates();
  }

  public CertificateSet getCertificateSet() {
    return certificateSet;
  }

  /**
   * Get the (X509) certificate, which is identified by the given certificate identifier. If no such
   * certificate is known to this OriginatorInfo, an exception is thrown.
   *
   * @param  certIdentifier       the identifier to search for.
   * @return the X509Certificate that matches the certificate identifier.
   * @exception CMSException    if no certificate, which meets the requirements of
   *                            the certificate identifier is found.
   */
  public X509Certificate getCertificate(CertificateIdentifier certIdentifier) throws CMSException {
    if (certificateSet == null) {
      throw new CMSException("Certificate not found!");
    }

    X509Certificate x509 = certificateSet.getX509Certificate(certIdentifier);
    if (x509 == null) {
      throw new CMSException("Certificate not found!");
    }
    return x509;
  }

  public X509CRL[] getCRLs() {
    return crls;
  }

  /**
   * Check whether this OriginatorInfo contains certificates.
   *
   * @return true if this OrignatorInfo contains at least 1 certificate, false otherwise.
   */
  public boolean containsCertificates() {
    return certificateSet.isEmpty() == false;
  }

  /**
   * Check whether this OriginatorInfo contains CRLs.
   *
   * @return true if this OrignatorInfo contains at least 1 CRL, false otherwise.
   */
  public boolean containsCRLs() {
    // Null and a zero-length array both count as no CRLs.
    return crls != null && crls.length > 0;
  }

  /**
   * Check whether this OriginatorInfo is empty, i.e., it neither contains certificates
   * nor CRLs.
   *
   * @return true if this OriginatorInfo contains no certificates or CRLs.
   */
  public boolean isEmpty() {
    return certificateSet.isEmpty() && (crls == null || crls.length == 0);
  }

  /**
   * Returns this OriginatorInfo as an ASN.1 object.
   *
   * @return an ASN.1 object representing this OriginatorInfo.
   * @exception CMSException   is thrown, if the ASN.1 object cannot be created.
   */
  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE sequence = new SEQUENCE();

    try {
      // The certs field is OPTIONAL, so a null or empty set is left out entirely.
      if (certificateSet != null && !certificateSet.isEmpty()) {
        // add Certificates
        sequence.addComponent(new CON_SPEC(0, certificateSet.toASN1Object(), true));
      }
      // A non-null but empty array still writes an empty [1] set, even though isEmpty reports true
      // for it.
      if (crls != null) {
        // add CRLs
        ASN1Object crlsSeq = ASN.createSetOf(crls);
        // The SET OF replaces its own tag with [1], as the IMPLICIT in the schema requires.
        sequence.addComponent(new CON_SPEC(1, crlsSeq, true));
      }
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return sequence;
  }

  /**
   * DER-encode this OriginatorInfo to the given OutputStream.
   *
   * @param  os         the OutputStream to write the result to.
   * @exception IOException   is thrown, if the ASN.1 object cannot be written to the
   *                          OutputStream.
   */
  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }


    public String toString() {
    StringBuffer out = new StringBuffer();
    if (certificateSet != null) {
      out.append("certificates: \n" + certificateSet);
    }
    if (crls != null) {
      out.append("crls: " + crls.length + "\n");
    }
    return out.toString();
  }

}
