package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.RevocationException;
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

import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.util.Arrays;

/**
 * A subclass of X509CRL that is intended for internal library (i.e. non-user) use only.
 *
 * <P>
 * The primary reason for subclassing <code>X509CRL</code> here is to lazy-load and thus avoid the cost of loading all CRL extensions during the CRL-parsing
 * routine.  Besides internal calculation of UID (i.e. hash code), the other main purpose of this class is to allow for reasonable run-time
 * parsing of CRL extensions.  We only drill down and parse CRL extensions when necessary (i.e. when retrieved).
 */
final class InternalX509CRL
    extends X509CRL
  {
    /** Our reference to the tracing entity for the particular object category at hand. */
    static final TraceLog trace = RevocationStore.LOG;

    /**
     * The sentinel for "no revocation entry found". A real reason code is never negative, and an
     * entry without a reason code is recorded as 0.
     */
    private static int defaultReason = -1;

    /**
     * Each flag records that a load was attempted. A missing or malformed extension is therefore
     * looked up only once and then stays null.
     */
    private boolean authorityKeyIdLoaded;
    private boolean crlNumberLoaded;
    private boolean deltaIndicatorLoaded;
    private boolean distributionPointLoaded;
    private boolean freshestCrlLoaded;
    private boolean uidComputed;

    private AuthorityKeyIdentifier authorityKeyId;
    private CRLNumber crlNumber;
    private DeltaCRLIndicator deltaIndicator;
    private IssuingDistributionPoint issuingDistributionPoint;
    private FreshestCRL freshestCrl;
    private byte [] uid;
    /**
     * Set by callers. Nothing in this class reads it except through its getter.
     */
    private X509Certificate issuerCertificate;
    /**
     * When set, it is consulted first by checkRevoked() and it supplies the number returned by
     * getEffectiveCrlNumber().
     */
    private InternalX509CRL baseCrl;

    /* Trace helpers that prefix every message with the class name
     */
    void trace(String message) { trace.trace("InternalX509CRL: " + message); }

    void trace(String message, Throwable ex) { trace.trace("InternalX509CRL: " + message, ex); }

    /**
     * Full constructor for parsing a DER-formatted X.509 CRL presented as a byte array (i.e. standard X.509 CRL at rest).
     *
     * @param encoded the byte array containing the DER-formatted X.509 CRL
     * @exception CRLException If the CRL specified in DER format could not be parsed.
     */
    InternalX509CRL(byte [] encoded)
        throws CRLException
      {
        super(encoded);
      }

    /**
     * Constructs this CRL object with the content of the provided X509CRL object.
     */
    InternalX509CRL(X509CRL other)
      {
        super(other);
      }

    /**
     * Generates a hash code value for the object.
     * <P>
     * The first four bytes of the CRL UID (the SHA-1 digest of the CRL signature) are returned.
     *
     * @return A hash code value for this object.
     */
    @Override
    public int hashCode()
      {
        // bytes[0] needs no mask because shifting it by 24 discards its sign-extended bits. The
        // other bytes must be masked, or sign extension would overwrite the higher bytes. For
        // example, 0x80,0x01,0x02,0x03 gives 0x80010203. The result is consistent with equals()
        // because both use the same UID.
        byte [] bytes = computeUid();

        return (bytes[0] << 24) | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
      }

    /**
     * Compare this CRL with a second CRL.
     */
    @Override
    public boolean equals(Object other)
      {
        if (this == other)
          {
            return true; // The references are exactly identical
          }

        // Only another InternalX509CRL can be equal, even if a plain X509CRL has identical
        // content.
        if (!(other instanceof InternalX509CRL))
          {
            return false; // we do not have to coerce the value; incompatible types of different classes of object
          }

        // Equality is based on the digest of the CRL signature

        return Arrays.equals(computeUid(), // This CRL
                             ((InternalX509CRL) other).computeUid()); // Other CRL
      }

    /**
     * Gets the <code>AuthorityKeyIdentifier</code> extension from the CRL.
     *
     * @return the <code>AuthorityKeyIdentifier</code> or <code>null</code> if no such extension exists or the extension is improperly formatted.
     */
    AuthorityKeyIdentifier getAuthorityKeyIdentifier()
      {
        // do we have the extension already (called earlier)?
        if (!authorityKeyIdLoaded)
          {
            try
              {
                authorityKeyId = (AuthorityKeyIdentifier) getExtension (AuthorityKeyIdentifier.oid);
              }

            catch (Exception e)
              {
                if (trace.isFinerTraceEnabled())
                  {
                    trace("The CRL contains an improperly formatted AuthorityKeyIdentifier extension; continuing without this information", e);
                  }
              }

            // Set even after an exception, so a malformed extension is not re-parsed on every
            // call.
            authorityKeyIdLoaded = true;
          }

        return authorityKeyId;
      }

    /**
     * Gets the <code>CRLNumber</code> extension from the CRL.
     *
     * @return the <code>CRLNumber</code> or <code>null</code> if no such extension exists or the extension is improperly formatted.
     */
    CRLNumber getCrlNumber()
      {
        // do we have the extension already (called earlier)?
        if (!crlNumberLoaded)
          {
            try
              {
                crlNumber = (CRLNumber) getExtension (CRLNumber.oid);
              }

            catch (Exception e)
              {
                if (trace.isFinerTraceEnabled())
                  {
                    trace("The CRL contains an improperly formatted CRLNumber extension; continuing without this information", e);
                  }
              }

            crlNumberLoaded = true;
          }

        return crlNumber;
      }

    /**
     * Gets the <code>DeltaCRLIndicator</code> extension from the CRL.
     *
     * @return the <code>DeltaCRLIndicator</code> or <code>null</code> if no such extension exists or the extension is improperly formatted.
     */
    DeltaCRLIndicator getDeltaIndicator()
      {
        // do we have the extension already (called earlier)?
        if (!deltaIndicatorLoaded)
          {
            try
              {
                // If this fails, the getter returns null, and CrlSet.matches() then treats the CRL
                // as a non-delta CRL.
                deltaIndicator = (DeltaCRLIndicator) getExtension(DeltaCRLIndicator.oid);
              }

            catch (Exception e)
              {
                if (trace.isFinerTraceEnabled())
                  {
                    trace("The CRL contains an improperly formatted DeltaCRLIndicator extension; continuing without this information", e);
                  }
              }

            deltaIndicatorLoaded = true;
          }

        return deltaIndicator;
      }

    /**
     * Gets the <code>IssuingDistributionPoint</code> extension from the CRL.
     *
     * @return the <code>IssuingDistributionPoint</code> or <code>null</code> if no such extension exists or the extension is improperly formatted.
     */
    IssuingDistributionPoint getIssuingDistributionPoint()
      {
        // do we have the extension already (called earlier)?
        if (!distributionPointLoaded)
          {
            try
              {
                issuingDistributionPoint = (IssuingDistributionPoint) getExtension(IssuingDistributionPoint.oid);
              }

            catch (Exception e)
              {
                if (trace.isFinerTraceEnabled())
                  {
                    trace("The CRL contains an improperly formatted IssuingDistributionPoint extension; continuing without this information", e);
                  }
              }

            distributionPointLoaded = true;
          }

        return issuingDistributionPoint;
      }

    /**
     * Gets the <code>FreshestCrl</code> extension from the CRL.
     *
     * @return the <code>FreshestCrl</code> or <code>null</code> if no such extension exists or the extension is improperly formatted.
     */
    FreshestCRL getFreshestCrl()
      {
        // do we have the extension already (called earlier)?
        if (!freshestCrlLoaded)
          {
            try
              {
                freshestCrl = (FreshestCRL) getExtension(FreshestCRL.oid);
              }

            catch (Exception e)
              {
                if (trace.isFinerTraceEnabled())
                  {
                    trace("The CRL contains an improperly formatted FreshestCRL extension; continuing without this information", e);
                  }
              }

            freshestCrlLoaded = true;
          }

        return freshestCrl;
      }

    /**
     * Store the issuer certificate for this CRL
     *
     * @param issuerCertificate The certificate matching this CRL
     */
    void setIssuerCertificate(X509Certificate issuerCertificate) { this.issuerCertificate = issuerCertificate; }

    X509Certificate getIssuerCertificate() { return this.issuerCertificate; }

    void setBaseCrl(InternalX509CRL baseCrl) { this.baseCrl = baseCrl; }

    InternalX509CRL getBaseCrl() { return this.baseCrl; }

    /**
     * Gets the effective CRL number of this CRL.
     *
     * If a Base CRL has been set, the CRL number of the Base CRL is returned. Otherwise, the CRL number of this CRL is returned.
     *
     * @return The effective CRL number of this CRL
     */
    CRLNumber getEffectiveCrlNumber()
      {
        // For a delta with a base attached, this returns the base's number. It may be null if the
        // base carries no readable CRLNumber.
        if (baseCrl != null)
          return baseCrl.getCrlNumber();
        else
          return getCrlNumber();
      }

    /**
     * Checks the specified certificate's revocation status per this CRL and Base CRL.
     *
     * @param crt
     *        the certificate that needs to be checked validity regarding revocation
     * @exception RevocationException
     *            Certificate is revoked.
     */
    void checkRevoked (X509Certificate crt)
        throws com.solrator.toolkit.exceptions.RevocationException
      {
        // Stays at the sentinel unless an entry is found. An entry without a ReasonCode counts as
        // revoked with reason 0.
        int reason = defaultReason;

        RevokedCertificate revokedCertificate = null;

        // The base CRL is checked first. If it lists the certificate, this CRL's own entries are
        // not consulted.
        if (baseCrl != null)
          {
            revokedCertificate = baseCrl.containsCertificate(crt);
            if (revokedCertificate != null)
              {
                ReasonCode reasonCode = revokedCertificate.getReasonCode();
                if (reasonCode != null)
                  {
                    reason = reasonCode.getReasonCode();
                  }
                else
                  {
                    reason = 0;
                  }
              }
          }

        // This CRL is examined only when no base is set or the base had no entry for the
        // certificate.
        if (reason == defaultReason)
          {
            revokedCertificate = containsCertificate(crt);
            if (revokedCertificate != null)
              {
                ReasonCode reasonCode = revokedCertificate.getReasonCode();
                if (reasonCode != null)
                  {
                    reason = reasonCode.getReasonCode();
                  }
                else
                  {
                    reason = 0;
                  }
              }
          }

        // An entry with reason removeFromCRL counts as not revoked.
        if (reason == 8)
          { // removeFromCRL
            reason = defaultReason;
          }

        // revokedCertificate is the entry that set the reason, so the exception carries the base
        // entry or this CRL's entry accordingly.
        if (reason != defaultReason)
          {
            // The certificate HAS been revoked.
            if (trace.isBasicTraceEnabled())
              {
                trace("The certificate HAS been revoked");
              }

            throw new RevocationException(crt, revokedCertificate);
          }
      }

    /**
     * Describes this CRL in a human-friendly manner.
     *
     * @return A string describing this CRL.
     */
    String describe()
      {
        // May trigger the lazy CRLNumber load. A malformed number is described as "not included".
        CRLNumber crlNumber = getCrlNumber();

        if (crlNumber == null)
          {
            return "issuer DN '" + getIssuerDN() + "', CRL number not included";
          }

        return "issuer DN '" + getIssuerDN() + "', CRL number '" + crlNumber.getCRLNumber() + "'";
      }

    /**
     * Compute a unique ID for this CRL: the SHA-1 digest of its signature, computed once.
     */
    private byte [] computeUid()
      {
        // The digest covers only the signature bytes, not the whole encoding. Two CRLs with the
        // same signature value are therefore equal and hash alike.
        if (!uidComputed)
          {
            AlgorithmID alg = null;

            try
              {
                // Compute unique id for this CRL.
                alg = AlgorithmID.MessageDigestAlgs.id_sha1;

                uid = alg.getMessageDigestInstance().digest(getSignature());
              }
            catch (NoSuchAlgorithmException e)
              {
                // alg is already assigned when the digest lookup throws. The checked exception
                // becomes an unchecked SecurityException, so hashCode() and equals() can throw it.
                throw new SecurityException("Calculation of a CRL UID requires a JCA/JCE cryptographic service provider (CSP) be installed that supports the '" +
                                            alg.getJCAAlgName() + "' message digest algorithm: " + e.toString());
              }

            // Set only after a successful digest. If the digest failed, the next call tries again.
            uidComputed = true;
          }
        return uid;
      }
  }
