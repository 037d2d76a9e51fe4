// Stand-in for the third-party X.509 library: one entry of a CRL (serial number, revocation date,
// entry extensions), read with BouncyCastle. Own code written from its callers.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.ReasonCode;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.TBSCertList;

public class RevokedCertificate extends java.security.cert.X509CRLEntry {

  private final TBSCertList.CRLEntry entry;
  private final X509Extensions extensions;
  /** The issuer of the revoked certificate when it is not the CRL issuer (indirect CRL), else null. */
  private final X500Principal certificateIssuer;

  RevokedCertificate(TBSCertList.CRLEntry entry, X500Principal certificateIssuer) throws CRLException {
    this.entry = entry;
    this.certificateIssuer = certificateIssuer;
    try {
      extensions = entry.getExtensions() == null ? new X509Extensions()
          : new X509Extensions(Bridge.fromBC(entry.getExtensions()));
    } catch (X509ExtensionException e) {
      throw new CRLException("Invalid CRL entry extensions: " + e.getMessage());
    }
  }

  /**
   * An entry for the serial number revoked at the given date, with a ReasonCode entry extension
   * when reasonCode is not negative.
   */
  public RevokedCertificate(BigInteger serialNumber, Date revocationDate, int reasonCode) throws CRLException {
    this(entry(serialNumber, revocationDate, reasonCode), null);
  }

  private static TBSCertList.CRLEntry entry(BigInteger serial, Date date, int reason) throws CRLException {
    org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
    v.add(new org.bouncycastle.asn1.ASN1Integer(serial));
    v.add(new org.bouncycastle.asn1.x509.Time(date));
    try {
      if (reason >= 0) {
        v.add(new org.bouncycastle.asn1.x509.Extensions(new org.bouncycastle.asn1.x509.Extension(
            org.bouncycastle.asn1.x509.Extension.reasonCode, false,
            org.bouncycastle.asn1.x509.CRLReason.lookup(reason).getEncoded())));
      }
    } catch (IOException e) {
      throw new CRLException(e.getMessage());
    }
    return TBSCertList.CRLEntry.getInstance(new org.bouncycastle.asn1.DERSequence(v));
  }

  public BigInteger getSerialNumber() {
    return entry.getUserCertificate().getValue();
  }

  public Date getRevocationDate() {
    return entry.getRevocationDate().getDate();
  }

  public X500Principal getCertificateIssuer() {
    return certificateIssuer;
  }

  public byte[] getEncoded() throws CRLException {
    try {
      return entry.getEncoded("DER");
    } catch (IOException e) {
      throw new CRLException(e.getMessage());
    }
  }

  /** The ReasonCode entry extension, or null if absent or unreadable (the entry still revokes). */
  public ReasonCode getReasonCode() {
    try {
      return (ReasonCode) getExtension(ReasonCode.oid);
    } catch (X509ExtensionInitException e) {
      return null;
    }
  }

  public CRLReason getRevocationReason() {
    try {
      ReasonCode rc = getReasonCode();
      return rc == null ? null : CRLReason.values()[rc.getReasonCode()];
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions.getExtension(oid);
  }

  /** The entry extensions; null if none. */
  public Enumeration listExtensions() {
    return extensions.listExtensions();
  }

  public boolean hasExtensions() {
    return extensions.hasExtensions();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return extensions.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return hasExtensions() ? extensions.getCriticalExtensionOIDs() : null;
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return hasExtensions() ? extensions.getNonCriticalExtensionOIDs() : null;
  }

  public byte[] getExtensionValue(String oid) {
    byte[] v = extensions.getRawExtensionValue(ObjectID.getObjectID(oid));
    try {
      return v == null ? null : new org.bouncycastle.asn1.DEROctetString(v).getEncoded();
    } catch (IOException e) {
      return null;
    }
  }

  public String toString() {
    return "RevokedCertificate: serial " + getSerialNumber() + ", revoked " + getRevocationDate();
  }
}
