/*
 * Holds an issuer, as a set of general names, and a serial number that together point at one
 * certificate. Instances come from explicit values, from an IssuerAndSerialNumber, from an X.509
 * or attribute certificate, or by decoding an ASN.1 structure. toASN1Object writes them back as a
 * SEQUENCE of the issuer names followed by an INTEGER. identifiesCert builds a second instance
 * from a candidate certificate and relies on equals, which compares both fields.
 */
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.IssuerAndSerialNumber;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttCertIssuer;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V1Form;
import iaik.x509.attr.V2Form;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class ESSIssuerSerial {
   private GeneralNames issuer;
   private BigInteger serialNumber;

   public ESSIssuerSerial(GeneralNames issuer, BigInteger serialNumber) {
      this.issuer = issuer;
      this.serialNumber = serialNumber;
   }

   public ESSIssuerSerial(IssuerAndSerialNumber ands) {
      this(ands.getIssuer(), ands.getSerialNumber());
   }

   /**
    * Wraps the single name as a one-entry GeneralNames of the directoryName kind, the same shape
    * initFromX509Certificate builds from a certificate's issuer.
    */
   public ESSIssuerSerial(Name issuerName, BigInteger serialNumber) {
      // 4 = directoryName
      GeneralName generalName = new GeneralName(4, issuerName);
      issuer = new GeneralNames(generalName);
      this.serialNumber = serialNumber;
   }

   public ESSIssuerSerial(Certificate certificate) throws CertificateException {
      if (certificate instanceof X509Certificate) {
         initFromX509Certificate((X509Certificate)certificate);
      } else if (certificate instanceof AttributeCertificate) {
         initFromAttributeCertificate((AttributeCertificate)certificate);
      } else {
         // Other certificate types throw an unchecked exception, which identifiesCert does not
         // catch.
         throw new IllegalArgumentException("Only iaik.x509.X509Certificate and " + "iaik.x509.attr.AttributeCertificate objects are allowed!");
      }
   }

   public ESSIssuerSerial(ASN1Object aSN1Object) throws CodingException {
      decode(aSN1Object);
   }

   private void initFromX509Certificate(X509Certificate cert) {
      // 4 = directoryName
      GeneralName generalName = new GeneralName(4, cert.getIssuerDN_2());
      issuer = new GeneralNames(generalName);
      serialNumber = cert.getSerialNumber();
   }

   private void initFromAttributeCertificate(AttributeCertificate cert) throws CertificateException {
      AttCertIssuer attCertIssuer = cert.getIssuer();
      // Form 1 carries its general names directly; any other form value is treated as V2Form,
      // whose issuer names may be absent.
      if (attCertIssuer.getVForm() == 1) {
         V1Form form = (V1Form)attCertIssuer;
         issuer = form.getGeneralNames();
      } else {
         V2Form form = (V2Form)attCertIssuer;
         GeneralNames generalNames = form.getIssuerName();
         if (generalNames != null) {
            issuer = generalNames;
         } else {
            // Without issuer names no instance can be built, so identifiesCert reports false for
            // such certificates.
            throw new CertificateException("Cannot create IssuerSerial from given attribute certificate: insufficient issuer information!");
         }
      }

      serialNumber = cert.getSerialNumber();
   }

   public boolean identifiesCert(Certificate certificate) {
      try {
         ESSIssuerSerial issuerSerial = new ESSIssuerSerial(certificate);
         return this.equals(issuerSerial);
      } catch (CertificateException e) {
         return false;
      }
   }

   /**
    * Expects an object whose first component encodes GeneralNames and whose second has a
    * BigInteger value; a second component of another type fails the cast.
    */
   public void decode(ASN1Object object) throws CodingException {
      issuer = new GeneralNames(object.getComponentAt(0));
      serialNumber = (BigInteger)object.getComponentAt(1).getValue();
   }

   public ASN1Object toASN1Object() {
      SEQUENCE result = new SEQUENCE();

      try {
         result.addComponent(issuer.toASN1Object());
         result.addComponent(new INTEGER(serialNumber));
         return result;
      } catch (CodingException e) {
         // An encoding failure here is turned into an unchecked error, so callers see no checked
         // exception.
         throw new InternalErrorException(e);
      }
   }

   public GeneralNames getIssuer() {
      return issuer;
   }

   public BigInteger getSerialNumber() {
      return serialNumber;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof ESSIssuerSerial) {
         ESSIssuerSerial issuerSerial = (ESSIssuerSerial)obj;
         // compareTo matches serials by numeric value; for BigInteger this agrees with equals,
         // which keeps hashCode consistent.
         if (issuer.equals(issuerSerial.issuer) && serialNumber.compareTo(issuerSerial.serialNumber) == 0) {
            return true;
         }
      }

      return false;
   }

   @Override
   public int hashCode() {
      return issuer.hashCode() + serialNumber.hashCode();
   }

   @Override
   public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append("SerialNumber: " + serialNumber + "\n");
      buff.append("Issuer: " + issuer + "\n");
      return buff.toString();
   }
}
