/*
 * Extends the IAIK X509CRL with what revocation checking needs: a link to a base CRL when this one
 * is a delta, the certificate that signed it, and extensions parsed on first use. checkCertificate
 * consults the base CRL before this one and throws RevocationException when the certificate is
 * listed as revoked. Each extension getter parses once and caches the result with a flag, turning
 * a parse failure into a logged null. Equality and hash code come from a SHA-1 digest of the
 * signature, also computed once.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.security.crypto.digest.SHA1;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.security.cert.CRLException;
import java.util.Arrays;

/**
 * This internal class is used to represent an X.509 certificate revocation list.
 *
 */
final class InternalX509CRL extends X509CRL {

  // Base CRL when this is a delta CRL
  private InternalX509CRL baseCRL;

    // <Issuer Certificate>
    private X509Certificate issuerCertificate;
    // </Issuer Certificate>

  // SHA-1 hash of the signature, computed lazily and used for equality
  private byte[] signatureHash;

  private byte[] signatureDigest() {
    // The separate flag, not a null test, marks the digest as computed.
    if (!signatureHashComputed) {
      signatureHash = (new SHA1()).digest(getSignature());
      signatureHashComputed = true;
    }
    return signatureHash;
  }

  /**
   * Builds text for messages, for example issuer DN 'CN=Root', CRL number '42', or a note when the
   * CRL carries no number.
   */
  String describe() {
    CRLNumber n = getCRLNumber();
    if (n == null) {
      return "issuer DN '" + getIssuerDN() + "', CRL number not included";
    } else {
      return "issuer DN '" + getIssuerDN() + "', CRL number '" + n.getCRLNumber() + "'";
    }
  }

  void checkCertificate(X509Certificate cert) throws RevocationException {
    // Starts at the sentinel, meaning no revoked entry found yet.
    int reason = notRevokedReason;
    RevokedCertificate rc = null;

    // Always check the base CRL first if there is one
    if (baseCRL != null) {
      // A hit in the base CRL decides the reason and stops the lookup. An entry without a reason
      // code counts as unspecified, which is still revoked.
      rc = baseCRL.containsCertificate(cert);
      if (rc != null) {
        ReasonCode rr = rc.getReasonCode();
        if (rr != null) {
          reason = rr.getReasonCode();
        } else {
          reason = ReasonCode.unspecified;
        }
      }
    }

    if (reason == notRevokedReason) {
      // This CRL is searched only when the base CRL did not list the certificate.
      rc = containsCertificate(cert);
      if (rc != null) {
        ReasonCode rr = rc.getReasonCode();
        if (rr != null) {
          reason = rr.getReasonCode();
        } else {
          reason = ReasonCode.unspecified;
        }
      }
    }
    // removeFromCRL
    if (reason == ReasonCode.removeFromCRL) {
      // An entry whose reason is removeFromCRL counts as not revoked. Because a base hit stops the
      // lookup, a certificate revoked in the base and marked removeFromCRL in this delta is still
      // reported as revoked.
      reason = notRevokedReason;
    }
    if (reason != notRevokedReason) {

      if (log.isBasicTraceEnabled()) {
        traceInfo("The certificate HAS been revoked");
      }
      // rc is the matching entry, from the base CRL or from this one.
      throw new RevocationException(cert, rc);
    }
  }

  // If there is no base CRL this is the CRL number of this CRL itself
  CRLNumber resolveCRLNumber() {
    // For a delta CRL the number comes from the linked base CRL, which may itself have none.
    if (baseCRL != null) {
      return baseCRL.getCRLNumber();
    }
    return getCRLNumber();
  }

  InternalX509CRL getBaseCRL() {
    return baseCRL;
  }

  void setBaseCRL(InternalX509CRL c) {
    baseCRL = c;
  }

  // <Issuer Certificate>
  /**
   * Get issuer certificate of this CRL. This certificate represents the
   * signer of this CRL.
   *
   */
  X509Certificate getIssuerCertificate() {
    return issuerCertificate;
  }

  void setIssuerCertificate(X509Certificate c) {
    issuerCertificate = c;
  }
  // </Issuer Certificate>

  // Lazily parsed extensions
  private FreshestCRL freshestCRL;
  private boolean freshestCRLParsed;

  FreshestCRL getFreshestCRL() {
    if (!freshestCRLParsed) {
      try {
        // A parse failure leaves the field null but still sets the parsed flag, so the failure is
        // logged once and never retried; the other extension getters below follow the same
        // pattern.
        freshestCRL = (FreshestCRL) getExtension(FreshestCRL.oid);
      } catch (Exception e) {

        if (log.isFinerTraceEnabled()) {
          traceError("The CRL contains an improperly formatted FreshestCRL extension; continuing without this information", e);
        }
      }
      freshestCRLParsed = true;
    }
    return freshestCRL;
  }

  private IssuingDistributionPoint issuingDistributionPoint;
  private boolean issuingDistributionPointParsed;

  IssuingDistributionPoint getIssuingDistributionPoint() {
    if (!issuingDistributionPointParsed) {
      try {
        issuingDistributionPoint = (IssuingDistributionPoint) getExtension(IssuingDistributionPoint.oid);
      } catch (Exception e) {

        if (log.isFinerTraceEnabled()) {
          traceError("The CRL contains an improperly formatted IssuingDistributionPoint extension; continuing without this information", e);
        }
      }
      issuingDistributionPointParsed = true;
    }
    return issuingDistributionPoint;
  }

  private DeltaCRLIndicator deltaCRLIndicator;
  private boolean deltaCRLIndicatorParsed;

  DeltaCRLIndicator getDeltaCRLIndicator() {
    if (!deltaCRLIndicatorParsed) {
      try {
        deltaCRLIndicator = (DeltaCRLIndicator) getExtension(DeltaCRLIndicator.oid);
      } catch (Exception e) {

        if (log.isFinerTraceEnabled()) {
          traceError("The CRL contains an improperly formatted DeltaCRLIndicator extension; continuing without this information", e);
        }
      }
      deltaCRLIndicatorParsed = true;
    }
    return deltaCRLIndicator;
  }

  private CRLNumber crlNumber;
  private boolean crlNumberParsed;

  CRLNumber getCRLNumber() {
    if (!crlNumberParsed) {
      try {
        // The cached number is what describe and resolveCRLNumber report.
        crlNumber = (CRLNumber) getExtension(CRLNumber.oid);
      } catch (Exception e) {

        if (log.isFinerTraceEnabled()) {
          traceError("The CRL contains an improperly formatted CRLNumber extension; continuing without this information", e);
        }
      }
      crlNumberParsed = true;
    }
    return crlNumber;
  }

  private AuthorityKeyIdentifier authorityKeyIdentifier;
  private boolean authorityKeyIdentifierParsed;

  AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
    if (!authorityKeyIdentifierParsed) {
      try {
        authorityKeyIdentifier = (AuthorityKeyIdentifier) getExtension(AuthorityKeyIdentifier.oid);
      } catch (Exception e) {

        if (log.isFinerTraceEnabled()) {
          traceError("The CRL contains an improperly formatted AuthorityKeyIdentifier extension; continuing without this information", e);
        }
      }
      authorityKeyIdentifierParsed = true;
    }
    return authorityKeyIdentifier;
  }

  /**
   * Compare two X.509 certificate revocation lists for equality.
   *
   * The comparison is based on the hash of the signature.
   *
   */
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof InternalX509CRL)) {
      return false;
    }
    // Two CRLs are equal when their signature digests match, whatever the rest of the encoding
    // holds.
    return Arrays.equals(signatureDigest(), ((InternalX509CRL) object)
        .signatureDigest());
  }

  /**
   * Return a hash code value for this certificate revocation list.
   *
   * The hash code is based on the signature hash, consistent with
   * <code>equals</code>.
   *
   */
  public int hashCode() {
    byte[] sh = signatureDigest();
    // Packs the first four digest bytes big-endian: digest bytes 12 34 56 78 in hex give
    // 0x12345678. The unmasked first byte sign-extends, but the shift by 24 pushes those extra
    // bits out.
    return (((sh[0]) << 24) | ((sh[1] & 0xff) << 16) | ((sh[2] & 0xff) << 8) | sh[3] & 0xff);
  }

  InternalX509CRL(X509CRL c) {
    super(c);
  }

  InternalX509CRL(byte[] encoding) throws CRLException {
    super(encoding);
  }

  void traceError(String s, Throwable e) {
    log.trace(new StringBuffer().append("InternalX509CRL: ")
        .append(s).toString(), e);
  }

  void traceInfo(String s) {
    log.trace(new StringBuffer().append("InternalX509CRL: ")
        .append(s).toString());
  }

  private boolean signatureHashComputed;

  /**
   * Sentinel reason meaning the certificate was found in no CRL, or was removed from one.
   */
  private static int notRevokedReason = -1;

  /**
   * Shares the revocation store's logger, so its trace level settings govern this class too.
   */
  static final TraceLog log = RevocationStore.log;

}
