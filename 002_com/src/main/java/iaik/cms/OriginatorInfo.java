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
 * OriginatorInfo :: = SEQUENCE { certs [0] IMPLICIT CertificateSet OPTIONAL, crls [1] IMPLICIT SET OF CertificateList
 * OPTIONAL }
 * 
 */

public class OriginatorInfo {

  /**
   * Delegate for keeping and managing CertificateSets.
   */
  CertificateSet certificateSet = new CertificateSet();

  /**
   * The CRL List.
   */
  X509CRL[] crls;

  /**
   * Protected constructor for subclasses.
   */
  protected OriginatorInfo() {
  }

  /**
   * Decode this object from the given input stream.
   * 
   * @param in the input stream holding this object in BER or DER encoding.
   * @exception IOException if this object does not contain a valid OriginatorInfo object or an error occurs while
   *              reading.
   */
  public OriginatorInfo(InputStream in) throws CMSParsingException, IOException {
    // The protected constructor runs first, so certificateSet starts as an empty set before
    // decoding.
    this();
    decode(in);
  }

  /**
   * Decode this object from the given ASN1Object.
   * 
   * @param obj the ASN1Container holding a omplete OriginatorInfo object or SEQUENCE component.
   * @exception CMSParsingException if this object does not contain a valid OriginatorInfo object.
   */
  public OriginatorInfo(ASN1Object obj) throws CMSParsingException {
    this();
    decode(obj);
  }

  /**
   * Decode this object from the given DER input stream. Note: This method does not reset the instance so far
   * initialized and add decoded parts to the current instance.
   * 
   * @param in the input stream holding this object in DER encoding.
   * @exception IOException if this object does not contain a valid OriginatorInfo object or an error occurs while
   *              reading.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    // Any other stream is wrapped so the DER reading methods are available.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    // Only the outer SEQUENCE is opened here; the loop below consumes its context-specific fields
    // and stops at the first field that is not one.
    DerInputStream derIn = ((DerInputStream)in).readSequence();
    int tag;
    try {
      while (derIn.nextIsContextSpecific()) {
        // implicitly tagged components are read as SET (tag 17)
        tag = derIn.readContextSpecific(17);

        // Tag 0 holds certificates and tag 1 holds CRLs; any other tag aborts, and the
        // CMSParsingException leaves this method as an IOException.
        switch (tag) {
          case 0:
            // Replaces rather than merges: on a reused instance, or if [0] appears twice, only the
            // last set is kept, while absent fields keep their earlier values.
            certificateSet = new CertificateSet(derIn);
            break;

          case 1: // crl
            DerInputStream crlIn = derIn.readSet();
            Vector crlList = new Vector();
            try {
              // Reads until nextTag signals the end of the set with a negative value.
              while (crlIn.nextTag() > -1) {
                crlList.addElement(new X509CRL(crlIn));
              }
            }
            catch (Exception ex) {
              throw new IOException("Cannot parse crl: " + ex.getMessage());
            }
            // An empty [1] set yields a zero-length array, not null; containsCRLs then reports
            // false.
            this.crls = new X509CRL[crlList.size()];
            crlList.copyInto(this.crls);
            break;

          default:
            throw new CMSParsingException("Invalid implicit tag " + tag + "!");
        }
      }
    }
    catch (CMSParsingException ex) {
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  }

  /**
   * Decode this object from the given ASN1Object.
   * 
   * @param obj the ASN.1 structure holding a SEQUENCE representing the OriginatorInfo object or a
   *          SEQUENCE_OF(ANY) component from an OriginatorInfo object.
   * @exception CMSParsingException if this object does not contain a valid OriginatorInfo object.
   */
  public void decode(ASN1Object obj) throws CMSParsingException {
    // The object is re-encoded to DER and parsed by the stream decoder, so both decode paths share
    // one parser.
    byte[] encoding = DerCoder.encode(obj);
    if (encoding == null) {
      throw new CMSParsingException("Cannot decode OriginatorInfo!");
    }
    try {
      decode(new ByteArrayInputStream(encoding));
    }
    catch (Exception ex) {
      // Read errors and parse errors both surface as a CMSParsingException with only the message.
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Set the <tt>Certificate</tt>s to include in this object.
   * 
   * @param certificates the <tt>Certificate</tt>s to include in this object.
   */
  public void setCertificates(Certificate[] certificates) {
    this.certificateSet.setCertificates(certificates);
  }

  /**
   * Set the <tt>CertificateSet</tt> to include in this object.
   * 
   * @param certificateSet the <tt>CertificateSet</tt> to include in this object.
   */
  public void setCertificateSet(CertificateSet certificateSet) {
    // A null set is stored as is; toASN1Object, toString and getCertificate allow for it, but
    // containsCertificates, isEmpty and the certificate getters then throw NullPointerException.
    this.certificateSet = certificateSet;
  }

  /**
   * Set the <tt>X509CRL</tt>s included in the <tt>EnvelopedData</tt> object.
   * 
   * @param crls the <tt>X509CRL</tt>s to include in the <tt>EnvelopedData</tt> object.
   */
  public void setCRLs(X509CRL[] crls) {
    this.crls = crls;
  }

  /**
   * Get all <tt>Certificate</tt>s included in this object.
   * 
   * @return the <tt>Certificate</tt>s included in this object.
   */
  public Certificate[] getCertificates() {
    return this.certificateSet.getCertificates();
  }

  /**
   * Get all <tt>X509Certificate</tt>s included in this object.
   * 
   * @return the contained <tt>X509Certificate</tt>s.
   */
  public X509Certificate[] getX509Certificates() {
    return this.certificateSet.getX509Certificates();
  }

  /**
   * Get all <tt>AttributeCertificate</tt>s included in this object.
   * 
   * @return the contained <tt>AttributeCertificate</tt>s.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return this.certificateSet.getAttributeCertificates();
  }

  /**
   * Get the <tt>CertificateSet</tt> included in this object.
   * 
   * @return the <tt>CertificateSet</tt> included in this object.
   */
  public CertificateSet getCertificateSet() {
    return this.certificateSet;
  }

  /**
   * Returns the <tt>X509Certificate</tt> specified by the given <tt>CertificateIdentifier</tt>.
   * 
   * @param id the <tt>CertificateIdentifier</tt> specifying the <tt>X509Certificate</tt> to return.
   * @return the <tt>X509Certificate</tt> identified by the given <tt>CertificateIdentifier</tt>.
   * @exception CMSException if the certificate could not be found.
   */
  public X509Certificate getCertificate(CertificateIdentifier id) throws CMSException {
    if (this.certificateSet == null) {
      throw new CMSException("Certificate not found!");
    }
    X509Certificate ret = certificateSet.getX509Certificate(id);
    if (ret == null) {
      throw new CMSException("Certificate not found!");
    }
    return ret;
  }

  /**
   * Get all <tt>X509CRL</tt>s included in this object.
   * 
   * @return the contained <tt>X509CRL</tt>s.
   */
  public X509CRL[] getCRLs() {
    return this.crls;
  }

  public boolean containsCertificates() {
    return !this.certificateSet.isEmpty();
  }

  public boolean containsCRLs() {
    return this.crls != null && this.crls.length > 0;
  }

  public boolean isEmpty() {
    // Null and zero-length CRL arrays both count as no CRLs.
    return this.certificateSet.isEmpty() && (this.crls == null || this.crls.length == 0);
  }

  /**
   * Returns this object in its ASN1 object representation.
   * 
   * @return the ASN1 sequence holding a OriginatorInfo object.
   * @exception CMSException if the certificates or CRLs cannot be encoded.
   */
  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE ret = new SEQUENCE();
    try {
      // An empty certificate set is left out because the field is OPTIONAL.
      if (this.certificateSet != null && !this.certificateSet.isEmpty()) {
        ASN1Object asn1CertificateSet = this.certificateSet.toASN1Object();
        ret.addComponent(new CON_SPEC(0, asn1CertificateSet, true));
      }

      // Unlike certificates, a non-null but empty CRL array is still written, as an empty [1] set,
      // even though isEmpty reports true.
      if (crls != null) {
        ASN1Object asn1CRLset = ASN.createSetOf(crls);
        ret.addComponent(new CON_SPEC(1, asn1CRLset, true));
      }
    }
    catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return ret;
  }

  /**
   * Writes this object in its DER encoding to the given <tt>OutputStream</tt>.
   * 
   * @param out the <tt>OutputStream</tt> to write this object to.
   * @exception IOException if there occur errors while writing to <tt>out</tt>.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(this.toASN1Object(), out);
    }
    catch (CMSException ex) {
      // Encoding errors are reported as IOException to fit the stream API.
      throw new IOException(ex.toString());
    }
  }

  /**
   * Gives a string representation of this object.
   * 
   * @return a string representation of this object.
   */
  public String toString() {
    StringBuffer b = new StringBuffer();
    if (certificateSet != null) {
      b.append("certificates: \n" + this.certificateSet);
    }
    if (this.crls != null) {
      // Only the number of CRLs is shown, not their content.
      b.append("crls: " + this.crls.length + "\n");
    }
    return b.toString();
  }

}
