package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * X.509 cross certificate pair.
 *
 */
public class CrossCertificatePair {
  /**
   * Either certificate stays null when the pair omits it.
   */
  X509Certificate forwardCertificate;
  X509Certificate reverseCertificate;

  /**
   * Create a CrossCertificatePair ASN1 structure
   *
   * @param  ccPair           byte array containing the encoded pair - a SEQUENCE
   *         of an optional [0] forward and an optional [1] reverse certificate
   * @exception  CertificateException  if the pair cannot be decoded
   */
  public CrossCertificatePair(byte[] ccPair) throws CertificateException {
    this.forwardCertificate = null;
    this.reverseCertificate = null;

    try {
      ASN1Object obj = (new ASN1(ccPair)).toASN1Object();

      // Any structural mismatch raises CodingException, which the catch below rethrows as
      // CertificateEncodingException.
      if (obj.getAsnType() != ASN.SEQUENCE) {
        throw new CodingException();
      }

      int numComponents = obj.countComponents();
      ASN1Object component;
      // An empty SEQUENCE gives a pair with both certificates null.
      if (numComponents == 0) {
        return;
      }

      component = obj.getComponentAt(0);
      if (!component.isA(ASN.CON_SPEC)) {
        throw new CodingException();
      }

      // A [0] first component is the forward certificate, and only a [1] may follow it.
      if (component.getAsnType().getTag() == 0) {
        // Forward certificate, tag 0.
        this.forwardCertificate = new X509Certificate((new ASN1(component.
            getComponentAt(0))).toByteArray());
        if (numComponents > 1) {
          component = obj.getComponentAt(1);
          if (!component.isA(ASN.CON_SPEC)) {
            throw new CodingException();
          }
        } else {
          return;
        }
      }

      // Reached with the first component when it was not [0], or with the second one. Anything but
      // [1] is rejected, and components after the second are ignored.
      if (component.getAsnType().getTag() != 1) {
        throw new CodingException();
      }

      // Reverse certificate, tag 1.
      this.reverseCertificate = new X509Certificate((new ASN1(component.
          getComponentAt(0))).toByteArray());
    } catch (CodingException e) {
      throw new CertificateEncodingException(e.getMessage());
    }

  }

  /**
   * Gets the forwardCertificate attribute of the CrossCertificatePair object
   *
   * @return    The forwardCertificate value
   */
  public X509Certificate getForwardCertificate() {
    return (this.forwardCertificate);
  }

  /**
   * Gets the reverseCertificate attribute of the CrossCertificatePair object
   *
   * @return    The reverseCertificate value
   */
  public X509Certificate getReverseCertificate() {
    return (this.reverseCertificate);
  }
}
