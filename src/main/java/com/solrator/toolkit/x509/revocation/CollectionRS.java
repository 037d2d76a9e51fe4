package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.asn1.structures.OldDistributionPoint;
import com.solrator.toolkit.asn1.structures.OldDistributionPointName;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistPointsSyntax;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <b>Class intended for internal use only.</b>
 *
 * <p>Revocation Status Collection.</p>
 *
 * @see	com.solrator.toolkit.x509.revocation.CachedCRLRS
 * @see	com.solrator.toolkit.x509.revocation.DirectoryCRLRS 
 * @see	com.solrator.toolkit.x509.revocation.HttpCRLRS
 * @see	com.solrator.toolkit.x509.ValidationInfo
 *
 */

public final class CollectionRS implements RevocationChecker
{
	private ClientSettings clientSettings;
	private ValidationInfo validationInfo;
	private boolean crlRequired;

	private CachedCRLRS memoryCRLCache;
	private List revocationStores;	

	// Certificate chains whose CRL issuer validation is in progress on the current thread
	private static ThreadLocal nestedIssuerChains = new ThreadLocal();

	static final TraceLog traceLog = TraceLogFactory.getInstance().
		getTraceLogInstance("com.solrator.toolkit.x509.revocation", 
			"Revocation");

	/**
	 * The grace period is taken from the client settings in hours, with 2 hours when there are
	 * none. For example, 2 gives 2 × 3,600,000 = 7,200,000 ms.
	 */
	static long getGracePeriodMillis(ValidationInfo vi)
	{
		ClientSettings csettings = vi.getClientSettings();

		long gracePeriod;

		if (csettings != null)
		{
			gracePeriod = csettings.getCRLGracePeriod();
		}
		else
		{
			gracePeriod = 2L;
		}

		return (gracePeriod * (60 * 60 * 1000));
	}

	//private method to check for CRL scope based on CRL IssuingDistributionPoint and the subject being revoked.
	private boolean isScopeCompatible(boolean isConstraintCert,IssuingDistributionPoint distributionPoint) 
	{
		if(isConstraintCert){	
			//certificate being revoked is a CA certificate
			if(distributionPoint.getOnlyContainsUserCerts()){
				if (traceLog.isFinerTraceEnabled()){
					trace("CRL can only be used to determine the revocation status of user certificates; CRL cannot be used to determine revocation status of the certificate, which is a CA certificate");
				}
				return false;
			}

		}else{
			//just a user certificate being revoked
			if(distributionPoint.getOnlyContainsCaCerts()){
				if (traceLog.isFinerTraceEnabled()){
					trace("CRL can only be used to determine the revocation status of CA certificates; CRL cannot be used to determine revocation status of the certificate, which is a user certificate");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * An extension that cannot be decoded is treated like a missing SubjectKeyIdentifier, and the
	 * result is no match.
	 */
	private boolean matchesKeyIdentifier(X509Certificate iss, byte[] kid)
	{
		SubjectKeyIdentifier skid = null;

		try
		{
			skid = (SubjectKeyIdentifier) iss.getExtension(SubjectKeyIdentifier.oid);
		}
		catch (Exception ignore)
		{
			// Ignore exceptions, treated as a missing SubjectKeyIdentifier
		}

		if (skid == null)
		{
			return false;
		}

		return (Arrays.equals(kid, skid.get()));
	}

	/**
	 * An IssuingDistributionPoint with no name matches any distribution point. A relative name is
	 * resolved against the CRL issuer. Otherwise a single name shared by both sides is enough for
	 * a match.
	 */
	private boolean matchesDistributionPointName(Name issuer,
	                                             IssuingDistributionPoint idp,
	                                             GeneralNames dpgnames)
	{
		ASN1Type dpField = idp.getDistributionPointName();

		if (dpField == null)
		{
			return true;
		}

		GeneralNames idpgnames = null;

		if (dpField instanceof RDN)
		{
			Name dpname = (Name) issuer.clone();
		
			dpname.addRDN((RDN) dpField);
			idpgnames = new GeneralNames(new GeneralName(GeneralName.directoryName, dpname));
		}
		else
		{
			idpgnames = (GeneralNames) dpField;
		}

		// Search for at least one match
		for (Enumeration dpenum = dpgnames.getNames(); dpenum.hasMoreElements(); )
		{
			GeneralName dpgname = (GeneralName) dpenum.nextElement();

			for (Enumeration idpenum = idpgnames.getNames(); idpenum.hasMoreElements(); )
			{
				GeneralName idpgname = (GeneralName) idpenum.nextElement();

				if (dpgname.equals(idpgname))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * If the DistributionPoint names a cRLIssuer, the CRL must be an indirect CRL and its issuer
	 * must equal one of the directoryName entries; other GeneralName types are ignored. If it does
	 * not, the CRL issuer must equal the certificate issuer.
	 */
	private boolean checkCRLIssuer(Principal crlIssuer,
		                            IssuingDistributionPoint idp,
		                            GeneralNames dpgnames,
		                            Principal certIssuer)
	{
		if (dpgnames != null)
		{
			if ((idp != null) && idp.getIndirectCRL())
			{
				// CRL is from indirect issuer, match on cRLIssuer in DistributionPoint
				boolean found = false;

				// Iterate over each of the specified (if any) GeneralNames in the
				// DistributionPoint's cRLIssuer field
				for (Enumeration enm = dpgnames.getNames(); enm.hasMoreElements(); )
				{
					GeneralName name = (GeneralName) enm.nextElement();

					if (name.getType() == GeneralName.directoryName)
					{
						// does it match the provided cRLIssuer, if it exists?
						if (crlIssuer.equals(name.getName()))
						{
							found = true;
							
							break;
						}
					}					
				}
			
				// The cRLIssuers found in the CRL must match the one specified
				if (!found)
				{
					if (traceLog.isFinerTraceEnabled())
					{
						trace("CRL issuer must match the cRLIssuer in the DistributionPoint");
					}
				
					return false;
				}

				return true;
			}
			else
			{
				if (traceLog.isFinerTraceEnabled())
				{
					trace("CRL must be an indirect CRL; IssuingDistrubutionPoint is missing or does not indicate an indirect CRL");
				}

				return false;
			}
		}
		else
		{
			// CRL should be a direct CRL, make certain the CRL issuer matches
			// the certificate issuer
			if (!crlIssuer.equals(certIssuer))
			{
				if (traceLog.isFinerTraceEnabled())
				{
					trace("CRL issuer must match the certificate issuer");
				}

				return false;
			}

			return true;
		}
	}

	private boolean verifyCRLSignatureAndExtensions(X509CRL crl, X509Certificate issuer)
	{
		// Check crl signature
		try
		{
			crl.verify(issuer.getPublicKey());
		}
		catch (Exception e)
		{
			if (traceLog.isFinerTraceEnabled())
			{
				traceWithException("CRL signature verification failed (CRL has been tampered)",
					e);
			}

			return false;
		}

		try
		{
			validationInfo.getExtensionTester().validate(crl, issuer);
		}
		catch (Exception e)
		{
			if (traceLog.isFinerTraceEnabled())
			{
				traceWithException("CRL contains invalid extensions", e);
			}

			return false;
		}

		return true;
	}

	/**
	 * A CRL without an AuthorityKeyIdentifier is matched by actually verifying its signature with
	 * this certificate. A CRL with one is matched only by comparing key identifiers, and its
	 * signature is checked afterwards in validateCRLIssuer.
	 */
	private boolean verifyCRLIssuerKey(X509Certificate cert, X509CRL crl, byte[] kid)
	{
		if (kid == null)
		{
			try
			{
				// CRL AuthorityKeyIdentifier is not set, use an actual CRL signature
				// verification to determine if the CRL is correctly signed
				crl.verify(cert.getPublicKey());
		
				return true;
			}
			catch (Exception ignore)
			{
				// Ignore exceptions
			}
		}
		else
		{
			// Check whether the certificate's subject keyidentifier matches the
			// CRL's issuer authoritykeyidentifier extension
			if (matchesKeyIdentifier(cert, kid))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The issuer certificate is searched for in this order: the supplied chain, then the
	 * certificate store, then the client settings CA certificate, then the root CA certificate.
	 * The first match ends the search. Only a certificate found in the store is validated here, so
	 * chain and client settings certificates are accepted as they are.
	 */
	private boolean validateCRLIssuer(InternalX509CRL crl, X509Certificate[] certChain)
	{
		// Find the certificate that matches the CRL issuer (search the chain) and
		// determine if:
		// 1. The CRL signature is verifiable
		// 2. Whether the certificate is valid
		// 3. Whether the CRL can be trusted based on this certificate

		if (traceLog.isFinerTraceEnabled())
		{
			trace("Searching for the CRL issuer certificate in the provided certificate chain");
		}

		AuthorityKeyIdentifier akid = crl.getAuthorityKeyIdentifier();

		byte[] kid = null;

		if (akid != null)
		{
			kid = akid.getKeyIdentifier();
		}

		X509Certificate nextCert = null;
		Principal issuerdn = crl.getIssuerDN();

		for (int i = 0, len = certChain.length; i < len; ++i)
		{
			X509Certificate cert = certChain[i];

			if (issuerdn.equals(cert.getSubjectDN()))
			{
				if (verifyCRLIssuerKey(cert, crl, kid))
				{
					// Found the certificate
					nextCert = cert;

					break;
				}
			}
		}

		// Set when the issuer certificate is already being validated for this chain
		boolean isNested = false;

		X509Certificate[] extraCerts = null;

		if (nextCert == null)
		{
			// The certificate that should be used for validating the CRL is NOT in the
			// provided certificate array; using methods through the ValidationInfo, find
			// the certificate by first looking in the CertificateStore; then check for
			// CA certificates in the ClientSettings as a last resort.

			if (traceLog.isFinerTraceEnabled())
			{
				trace("The CRL issuer certificate was not found in the provided certificate chain; checking the certificate store");
			}

			int len;

			// Search for the certificate for the issuer that also validates the CRL
			CertificateSet certSet = validationInfo.getCertificateStore().find(issuerdn);

			if (certSet != null)
			{
				extraCerts = certSet.getCertificates();

				len = extraCerts.length;
			}
			else
			{
				extraCerts = null;

				len = 0;
			}

			for (int i = 0; i < len; ++i)
			{
				X509Certificate cert = extraCerts[i];

				if (verifyCRLIssuerKey(cert, crl, kid))
				{
					// This list holds the chains whose CRL issuer is being validated further up
					// the current thread's call stack. Validating the issuer certificate can call
					// back into revocation checking for the same chain, and this list is what
					// stops that recursion from looping forever.
					List chains = (List) nestedIssuerChains.get();

					if (chains != null)
					{
						for (Iterator it = chains.iterator(); it.hasNext(); )
						{
							X509Certificate[] nestedCerts = (X509Certificate[]) it.next();

							// Arrays.equals compares the arrays element by element with equals, so
							// a chain rebuilt as a new array with the same certificates still
							// counts as nested.
							if (Arrays.equals(certChain, nestedCerts))
							{
								isNested = true;

								break;
							}
						}
					}
					else
					{
						chains = new LinkedList();

						nestedIssuerChains.set(chains);
					}

					// Found the certificate, ensure that we haven't already validated this certificate
					if (!isNested)
					{
						if (traceLog.isFinerTraceEnabled())
						{
							trace("Found CRL issuer certificate, attempting to validate");
						}

						chains.add(certChain);
	
						try
						{
							if (traceLog.isFinerTraceEnabled())
							{
								trace("  ********** NESTED CRL ISSUER VALIDATION MESSAGES - START **********");
							}
							
							validationInfo.getCertificateStore().validate(cert);

							if (traceLog.isFinerTraceEnabled())
							{
								trace("  ********** NESTED CRL ISSUER VALIDATION MESSAGES - END   **********");
							}
						}
						catch (CertificationException e)
						{
							if (traceLog.isFinerTraceEnabled())
							{
								trace("  ********** NESTED CRL ISSUER VALIDATION MESSAGES - END   **********");
							}
							if (traceLog.isFinerTraceEnabled())
							{
								traceWithException("CRL issuer certificate is not valid", e);
							}
							return false;
						}
						finally
						{
							// The entry is removed in finally so it is cleared even when
							// validation throws. Otherwise a later, unrelated validation of this
							// chain on the same thread would be wrongly treated as nested.
							chains.remove(certChain);
						}
					}

					// The certificate is valid, or its validation is already in progress
					nextCert = cert;

					break;
				}
			}
		}

		if (nextCert == null)
		{
			// The certificate was not found, or it is not trusted, the last resort is
			// to check to see if it is a CA certificate specifed in the client settings;
			// check for trusted CA certificates first, then for trusted root 
			// certificates.

			if (traceLog.isFinerTraceEnabled())
			{
				trace("The CRL issuer certificate was not found in the provided certificate chain or the certificate store; checking the CA certificates in client settings");
			}

			X509Certificate cert = clientSettings.getCaCertificate(true);

			if (cert != null)
			{
				if (issuerdn.equals(cert.getSubjectDN()))
				{
					if (verifyCRLIssuerKey(cert, crl, kid))
					{
						// Found the certificate
						nextCert = cert;
					}
				}
			}

			if (nextCert == null)
			{
				cert = clientSettings.getRootCaCertificate(true);

				if (cert != null)
				{
					if (issuerdn.equals(cert.getSubjectDN()))
					{
						if (verifyCRLIssuerKey(cert, crl, kid))
						{
							// Found the certificate
							nextCert = cert;
						}
					}
				}
			}
		}

		if (nextCert == null)
		{
			if (traceLog.isFinerTraceEnabled())
			{
				if (kid != null)
				{
					trace("The CRL issuer certificate could not be found");
				}
				else
				{
					trace("The CRL issuer certificate could not be found or the CRL was tampered (CRL AuthorityKeyIdentifier missing)");
				}
			}

			return false;
		}
		else
		{
			if (traceLog.isFinerTraceEnabled())
			{
				StringBuffer sbuf = new StringBuffer();
				
				sbuf.append("Found CRL issuer certificate; serial number = '").
					append(nextCert.getSerialNumber());
				sbuf.append("', subject DN = '").append(nextCert.getSubjectDN());
				sbuf.append("', issuer DN = '").append(nextCert.getIssuerDN()).
					append("'");
				
				trace(sbuf.toString());
			}
		}

		if (kid != null)
		{
			// Without a KID the signature was already verified while searching for the
			// certificate; otherwise verify it now.

			try
			{
				crl.verify(nextCert.getPublicKey());
			}
			catch (Exception e)
			{
				if (traceLog.isFinerTraceEnabled())
				{
					traceWithException("CRL signature verification failed (CRL has been tampered)",
						e);
				}

				return false;
			}
		}

		// Check key usage (only if KeyUsage is found)

		KeyUsage keyUsage = nextCert.getKeyUsageExtension();

		if (keyUsage != null)
		{
			// CRL signing bit
			if (!keyUsage.isSet(KeyUsage.cRLSign))
			{
				if (traceLog.isFinerTraceEnabled())
				{
					trace("The CRL issuer certificate does not have CRL signing privileges");
				}

				return false;
			}
		}

		try
		{
			validationInfo.getExtensionTester().validate(crl, nextCert);
		}
		catch (Exception e)
		{
			if (traceLog.isFinerTraceEnabled())
			{
				traceWithException("CRL contains invalid extensions", e);
			}

			return false;
		}

		// A nested issuer certificate was never validated, so the only revocation check it gets is
		// against this CRL, which is the CRL it signed.
		if (isNested)
		{
			// The CRL issuer certificate was not validated above, see if it is actually
			// revoked
			if (crl.isRevoked(nextCert))
			{
				if (traceLog.isFinerTraceEnabled())
				{
					trace("The CRL issuer certificate has been revoked");
				}

				return false;
			}
		}

		// The delta CRL search later uses the complete CRL's issuer certificate to validate delta
		// CRLs. This call must therefore succeed before attachFreshestDeltaCRLs runs.
		crl.setIssuerCertificate(nextCert);

		return true;
	}

	/**
	 * Stores may return either wrapped or plain CRLs; plain ones are wrapped here. Any other type
	 * is a store implementation error and ends processing with a runtime exception.
	 */
	private InternalX509CRL toCRLInfo(Object obj, RevocationStore rs)
	{
		if (obj instanceof InternalX509CRL)
		{
			return (InternalX509CRL) obj;
		}
		else if (obj instanceof X509CRL)
		{
			return new InternalX509CRL((X509CRL) obj);
		}

		// Should never reach here!
		throw new RuntimeException("Invalid RevocationStore implementation; The '"
			+ rs.getClass().getName()
			+ "' getCrlsByType() API must retrieve CRLs as 'iaik.x509.X509CRL' objects");
	}

	/**
	 * The return value has the same meaning as in collectCRLs: false stops the search through the
	 * remaining stores. Every delta CRL that passes the checks replaces the current one if its
	 * thisUpdate is later, so the newest valid delta ends up linked.
	 */
	private boolean collectDeltaCRLs(RevocationStore rs, InternalX509CRL crl, GeneralNames gnames)
	throws CertificationException
	{
		if (traceLog.isBasicTraceEnabled())
		{
			trace("Searching for delta CRLs in the " + rs.getName() + " for the complete CRL (" + crl.describe() + ")");
		}

		// Get the list of possible delta CRLs for this complete CRL
		LinkedList possibleCRLs = new LinkedList();

		GeneralName authGName = rs.getCrlsByType(possibleCRLs, RevocationListKind.DELTA_CRL, gnames);

		if ((authGName == null) || possibleCRLs.isEmpty())
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("Delta CRL not found; no CRLs were found in the " + rs.getName());
			}

			// Continue the search with the next store
			return true;
		}

		boolean validCRLFound = false;
		boolean staleCRLFound = false;

		for (Iterator iter = possibleCRLs.iterator(); iter.hasNext(); )
		{
			InternalX509CRL deltaCRL = toCRLInfo(iter.next(), rs);

			if (traceLog.isFineTraceEnabled())
			{
				trace("Found CRL (" + deltaCRL.describe() + ")");
			}

			// If the nextUpdate date has passed, ensure that it does not fall outside
			// of the allowable grace period
			Date nextUpdate = deltaCRL.getNextUpdate();

			if (nextUpdate == null)
			{
				staleCRLFound = true;
			}
			else
			{
				long millis = nextUpdate.getTime();

				if (millis <= System.currentTimeMillis())
				{
					if ((millis + (clientSettings.getCRLGracePeriod() *
					(60 * 60 * 1000))) <= System.currentTimeMillis())
					{
						if (traceLog.isFineTraceEnabled())
						{
							trace("The CRL is not valid based on its 'nextUpdate' field; discarding and continuing search");
						}

						// Attempt to find another possibly valid CRL
						continue;
					}

					staleCRLFound = true;
				}
			}

			DeltaCRLIndicator dcInd = deltaCRL.getDeltaCRLIndicator();

			if (dcInd == null)
			{
				if (traceLog.isFineTraceEnabled())
				{
					trace("The CRL is not a delta CRL; discarding and continuing search");
				}

				if (rs != memoryCRLCache)
				{
					memoryCRLCache.addCRL(authGName, deltaCRL);
				}

				// Attempt to find another possibly valid CRL
				continue;
			}

			// Check if the complete and delta CRLs:
			// a) have the same issuer
			// b) have the same scope (using IssuingDistributionPoint extensions)
			// c) have the same AuthorityKeyIdentifier extensions

			if (!(crl.getIssuerDN().equals(deltaCRL.getIssuerDN())))
			{
				if (traceLog.isFineTraceEnabled())
				{
					trace("The delta CRL does not have the same issuer as the complete CRL; discarding and continuing search");
				}

				if (rs != memoryCRLCache)
				{
					memoryCRLCache.addCRL(authGName, deltaCRL);
				}

				// Attempt to find another possibly valid CRL
				continue;
			}
		
			IssuingDistributionPoint idp1 = crl.getIssuingDistributionPoint();
			IssuingDistributionPoint idp2 = deltaCRL.getIssuingDistributionPoint();

			// The scopes match only if both IssuingDistributionPoint extensions are absent, or if
			// both are present and equal.
			if (((idp1 == null) && (idp2 != null)) ||
			    ((idp1 != null) && !idp1.equals(idp2)))
			{
				if (traceLog.isFineTraceEnabled())
				{
					trace("The delta CRL does not have the same scope as the complete CRL; discarding and continuing search");
				}

				if (rs != memoryCRLCache)
				{
					memoryCRLCache.addCRL(authGName, deltaCRL);
				}

				// Attempt to find another possibly valid CRL
				continue;
			}

			// Check if the AuthorityKeyIdentifiers match (complete CRL will be used for
			// the comparison)
			byte[] kid1 = null;

			AuthorityKeyIdentifier akid1 = crl.getAuthorityKeyIdentifier();

			if (akid1 != null)
			{
				kid1 = akid1.getKeyIdentifier();
			}

			byte[] kid2 = null;

			AuthorityKeyIdentifier akid2 = deltaCRL.getAuthorityKeyIdentifier();

			if (akid2 != null)
			{
				kid2 = akid2.getKeyIdentifier();
			}

			// Arrays.equals treats two missing key identifiers as equal, so CRLs that both lack
			// the extension pass this check.
			if (!Arrays.equals(kid1, kid2))
			{
				if (traceLog.isFineTraceEnabled())
				{
					trace("The delta CRL and the complete CRL do not have matching AuthorityKeyIdentifier extensions; discarding and continuing search");
				}

				if (rs != memoryCRLCache)
				{
					memoryCRLCache.addCRL(authGName, deltaCRL);
				}

				// Attempt to find another possibly valid CRL
				continue;
			}

			CRLNumber crlNum = crl.resolveCRLNumber();

			// When the complete CRL has no CRL number, both number checks are skipped and the
			// delta CRL is accepted without them.
			if (crlNum != null)
			{
				// The delta CRL's BaseCRLNumber must not exceed the complete CRL's number. For
				// example, complete number 10 accepts base 10 or 9 but rejects base 11.
				if (crlNum.getCRLNumber().compareTo(dcInd.getBaseCRLNumber()) < 0)
				{
					if (traceLog.isFineTraceEnabled())
					{
						trace("The delta CRL must have a BaseCRLNumber that is equal to or less than the CRLNumber from the complete CRL; discarding and continuing search");
					}
				
					if (rs != memoryCRLCache)
					{
						memoryCRLCache.addCRL(authGName, deltaCRL);
					}

					// Attempt to find another possibly valid CRL
					continue;
				}

				// Check if the delta CRLNumber is greater than the complete CRLNumber
				CRLNumber deltaCrlNum = deltaCRL.getCRLNumber();

				// A delta CRL without its own CRL number is not rejected by this check.
				if ((deltaCrlNum != null) && (deltaCrlNum.getCRLNumber().compareTo(crlNum.getCRLNumber()) <= 0))
				{
					if (traceLog.isFineTraceEnabled())
					{
						trace("The delta CRL must have a CRLNumber that is greater than the CRLNumber from the complete CRL; discarding and continuing search");
					}

					if (rs != memoryCRLCache)
					{
						memoryCRLCache.addCRL(authGName, deltaCRL);
					}

					// Attempt to find another possibly valid CRL
					continue;
				}
			}

			// Now verify the CRL
			if (!validateCRLIssuer(deltaCRL, new X509Certificate[] {crl.getIssuerCertificate()}))
			{
				if (traceLog.isFineTraceEnabled())
				{
					trace("The delta CRL has been tampered or contains invalid extensions; discarding and continuing search");
				}

				continue;
			}

			// Cache the CRL in the memory store
			if (rs != memoryCRLCache)
			{
				memoryCRLCache.addCRL(authGName, deltaCRL);
			}

			// Keep the newest delta CRLs (based on ThisUpdate)
			X509CRL oldDeltaCRL = crl.getBaseCRL();

			// When thisUpdate is equal, the delta CRL already linked is kept.
			if ((oldDeltaCRL != null) && !deltaCRL.getThisUpdate().after(oldDeltaCRL.getThisUpdate()))
			{
				if (traceLog.isFineTraceEnabled())
				{
					trace("The delta CRL is not newer than the delta CRL that is already " +
						"associated with the base CRL; discarding and continuing search");
				}

				continue;		
			}

			// Link the delta CRL to the complete CRL
			crl.setBaseCRL(deltaCRL);

			validCRLFound = true;
		}

		if (validCRLFound)
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("Delta CRL found; a valid and appropriate delta CRL was found in the " + rs.getName());
			}

			return staleCRLFound;
		}
		else
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("Delta CRL not found; a valid and appropriate delta CRL was not found in the " + rs.getName());
			}
		}
		
		return true;
	}

	/**
	 * The CRL's own FreshestCRL extension takes precedence over the certificate's. With neither
	 * present, no delta search is done.
	 */
	private void searchDeltaCRLs(InternalX509CRL crl, FreshestCRL freshestCRL)
	throws CertificationException
	{
		CRLDistPointsSyntax fcrlSyntax = crl.getFreshestCRL();

		if (fcrlSyntax == null)
		{
			if (freshestCRL == null)
			{
				return;
			}

			fcrlSyntax = freshestCRL;

			if (traceLog.isFineTraceEnabled())
			{
				trace("The FreshestCRL extension was found in the certificate; searching for delta CRLs");
			}
		}
		else
		{
			if (traceLog.isFineTraceEnabled())
			{
				trace("The FreshestCRL extension was found in the CRL; searching for delta CRLs");
			}
		}

		// Check if a delta CRL is already found
		X509CRL deltaCRL = crl.getBaseCRL();

		if (deltaCRL != null)
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("Delta CRL (" + ((InternalX509CRL) deltaCRL).describe() + ") was found already attached to base CRL");
			}

			// If the nextUpdate date has passed, ensure that it does not fall outside
			// of the allowable grace period
			Date nextUpdate = deltaCRL.getNextUpdate();

			if (nextUpdate != null)
			{
				long millis = nextUpdate.getTime();

				// A linked delta CRL that is still current ends the search. One that is inside the
				// grace period stays linked while fresher deltas are sought. One that is beyond
				// the grace period is unlinked first, so an older delta cannot be kept in
				// preference to it.
				if (millis > System.currentTimeMillis())
				{
					return;
				}

				if ((millis + (clientSettings.getCRLGracePeriod() * (60 * 60 * 1000)))
				> System.currentTimeMillis())
				{
					if (traceLog.isBasicTraceEnabled())
					{
						trace("The delta CRL 'nextUpdate' date has passed but the subsequent CRL grace period has not; continuing search for fresher delta CRLs");
					}
				}
				else
				{
					crl.setBaseCRL((InternalX509CRL) null);

					if (traceLog.isBasicTraceEnabled())
					{
						trace("The delta CRL 'nextUpdate' date and the subsequent CRL grace period have passed; continuing search for fresher delta CRLs");
					}
				}
			}
			else
			{
				if (traceLog.isBasicTraceEnabled())
				{
					trace("The delta CRL 'nextUpdate' date has not been set; continuing search for fresher delta CRLs");
				}
			}
		}

		// Search under each DistributionPoint field in the CRLDistPoints extension
		for (Enumeration enm = fcrlSyntax.getDistributionPoints(); enm.hasMoreElements(); )
		{
			DistributionPoint distPoint = (DistributionPoint) enm.nextElement();

			ASN1Type dpField = distPoint.getDistributionPointName();

			if (dpField == null)
			{
				if (traceLog.isBasicTraceEnabled())
				{
					trace("The DistributionPoint does not contain a distrubutionPoint field, unable search for delta CRLs at this location");
				}
				
				continue;
			}

			Name issuer = (Name) crl.getIssuerDN();

			GeneralNames gnames = null;

			// If it is a RDN, append it to the full name of the issuer
			if (dpField instanceof RDN)
			{
				Name dpname = (Name) issuer.clone();
			
				dpname.addRDN((RDN) dpField);
				gnames = new GeneralNames(new GeneralName(GeneralName.directoryName, dpname));
			}
			else
			{
				gnames = (GeneralNames) dpField;
			}

			if (traceLog.isBasicTraceEnabled())
			{
				trace("Searching for delta CRLs under the following distribution point: " + gnames.toMessageString());
			}

			searchDeltaCRLsInStores(crl, gnames);
		}
	}

	/**
	 * This runs only after the complete CRLs have passed validateCRLIssuer, because delta
	 * validation depends on their issuer certificate. A FreshestCRL extension that cannot be
	 * decoded is treated as absent.
	 */
	private void attachFreshestDeltaCRLs(Collection crls, X509Certificate cert)
	throws CertificationException
	{
		FreshestCRL freshestCRL = null;

		try
		{
			freshestCRL = (FreshestCRL) cert.getExtension(FreshestCRL.oid);
		}
		catch (Exception e)
		{
			// Ignore this extension if it cannot be decoded
			if (traceLog.isFinerTraceEnabled())
			{
				traceWithException("The certificate contains an improperly formatted " +
					"FreshestCRL extension; continuing without this information", e);
			}
		}

		for (Iterator iter = crls.iterator(); iter.hasNext(); )
		{
			InternalX509CRL crl = (InternalX509CRL) iter.next();

			// Search for any newer delta CRLs for each of the complete CRLs found
			// initially from the certificate.  This is done after validation of the
			// complete CRL.
			searchDeltaCRLs(crl, freshestCRL);
		}
	}

	/**
	 * A true return tells the caller to go on to the next store. False is returned only when at
	 * least one CRL was accepted and none of the accepted CRLs was stale, where stale means it has
	 * no nextUpdate, or its nextUpdate has passed but is still inside the grace period.
	 */
	private boolean collectCRLs(RevocationStore rs,
		                         List crls,			                         
		                         GeneralNames gnames,
		                         GeneralNames dpgnames,
		                         X509Certificate cert,
		                         boolean isConstraintCert,
		                         X509Certificate[] certChain)
	throws CertificationException
	{
		if (traceLog.isBasicTraceEnabled())
		{
			trace("Searching for CRLs in the " + rs.getName());
		}

		// Get the CRLs kind
		RevocationListKind crlKind = RevocationListKind.CRL;

		// CA certificates are checked against CRLs of the ARL kind, and all others against the CRL
		// kind.
		if (isConstraintCert)
		{
			crlKind = RevocationListKind.ARL;
		}

		// Get the list of CRLs
		LinkedList possibleCRLs = new LinkedList();

		GeneralName authGName = rs.getCrlsByType(possibleCRLs, crlKind, gnames);

		if ((authGName == null) || possibleCRLs.isEmpty())
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("CRLs not found; no CRLs were found in the " + rs.getName());
			}

			// Continue the search with the next store
			return true;
		}

		boolean validCRLFound = false;
		boolean staleCRLFound = false;

		// Verify each CRL to ensure that it matches the certificate
		for (Iterator iter = possibleCRLs.iterator(); iter.hasNext(); )
		{
			InternalX509CRL crl = toCRLInfo(iter.next(), rs);

			if (traceLog.isFineTraceEnabled())
			{
				trace("Found CRL (" + crl.describe() + ")");
			}

			// If the nextUpdate date has passed, ensure that it does not fall outside
			// of the allowable grace period
			Date nextUpdate = crl.getNextUpdate();

			if (nextUpdate == null)
			{
				staleCRLFound = true;
			}
			else
			{
				long millis = nextUpdate.getTime();

				if (millis <= System.currentTimeMillis())
				{
					// The grace period is given in hours. For example, with 2 hours, a CRL whose
					// nextUpdate was 1 hour ago is kept but marked stale, while one whose
					// nextUpdate was 3 hours ago is discarded.
					if ((millis + (clientSettings.getCRLGracePeriod() *
					(60 * 60 * 1000))) <= System.currentTimeMillis())
					{
						if (traceLog.isFineTraceEnabled())
						{
							trace("The CRL is not valid based on its 'nextUpdate' field; discarding and continuing search");
						}

						// Attempt to find another possibly valid CRL
						continue;
					}

					staleCRLFound = true;
				}
			}

			// If this is actually a delta CRL, continue to the next CRL
			if (crl.getDeltaCRLIndicator() != null)
			{
				if (traceLog.isFineTraceEnabled())
				{
					trace("The CRL is actually a delta CRL; discarding and continuing search");
				}

				// CRLs rejected for this certificate are still cached, because they may suit
				// another certificate. CRLs that came from the memory cache itself are not added
				// again.
				if (rs != memoryCRLCache)
				{
					memoryCRLCache.addCRL(authGName, crl);
				}

				// Attempt to find another possibly valid CRL
				continue;
			}

			// Ensure the CRL issuer matches the certificate issuer (or cRLIssuer field in
			// the DistributionPoint)
			IssuingDistributionPoint idp = crl.getIssuingDistributionPoint();

			Name crlIssuer = (Name) crl.getIssuerDN();
			Principal certIssuer = cert.getIssuerDN();

			if (!checkCRLIssuer(crlIssuer, idp, dpgnames, certIssuer))
			{
				if (traceLog.isFineTraceEnabled())
				{
					trace("The CRL contains an issuer that is not as expected; discarding and continuing search");
				}

				if (rs != memoryCRLCache)
				{
					memoryCRLCache.addCRL(authGName, crl);
				}

				// Attempt to find another possibly valid CRL
				continue;
			}

			// If the IssuingDistributionPoint extension is present, it must be found in the
			// DistributionPoint
			if (idp != null)
			{
				if (!matchesDistributionPointName(crlIssuer, idp, gnames))
				{
					if (traceLog.isFineTraceEnabled())
					{
						trace("The CRL contains an IssuingDistributionPoint that does not match the DistributionPoint; discarding and continuing search");
					}

					if (rs != memoryCRLCache)
					{
						memoryCRLCache.addCRL(authGName, crl);
					}

					// Attempt to find another possibly valid CRL
					continue;
				}

				// Ensure that the certificate being validated  is not being checked against
				// an inappropriate CRL 
				if (idp.getOnlyContainsAttributeCerts())
				{
					if (traceLog.isFineTraceEnabled())
					{
						trace("The CRL can only be uesd to determine the revocation status of attribute certificates; discarding and continuing search");
					}

					// Attempt to find another possibly valid CRL
					continue;
				}

				if (!isScopeCompatible(isConstraintCert, idp))
				{
					if (traceLog.isFineTraceEnabled())
					{
						trace("The CRL does not contain revocation information appropriate for the certificate being validated; discarding and continuing search");
					}

					if (rs != memoryCRLCache)
					{
						memoryCRLCache.addCRL(authGName, crl);
					}

					// Attempt to find another possibly valid CRL
					continue;
				}
			}

			// Now verify the CRL
			if (!validateCRLIssuer(crl, certChain))
			{
				if (traceLog.isFineTraceEnabled())
				{
					trace("The CRL has been tampered, the signer is not trusted, or it contains invalid extensions; discarding and continuing search");
				}

				continue;
			}

			validCRLFound = true;

			// Cache the CRL in the memory store
			if (rs != memoryCRLCache)
			{
				memoryCRLCache.addCRL(authGName, crl);
			}

			// The same CRL can be found under several distribution points or in several stores, so
			// duplicates are skipped.
			if (!crls.contains(crl))
			{
				crls.add(crl);
			}
		}

		if (validCRLFound)
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("CRLs found; valid and appropriate CRLs were found in the " + rs.getName());
			}

			return staleCRLFound;
		}
		else
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("CRLs not found; valid and appropriate CRLs were not found in the " + rs.getName());
			}
		}
		
		return true;
	}

	private void searchDeltaCRLsInStores(InternalX509CRL crl,
	                                     GeneralNames gnames)
	throws CertificationException
	{
		for (Iterator iter = revocationStores.iterator(); iter.hasNext(); )
		{
			RevocationStore rs = (RevocationStore) iter.next();

			// Stop once a store supplied a delta CRL that is not stale
			if (collectDeltaCRLs(rs, crl, gnames) == false)
			{
				break;
			}
		}
	}

	private void collectCRLsFromStores(List crls,
	                                   GeneralNames gnames,
	                                   GeneralNames dpgnames,
	                                   X509Certificate cert,
	                                   boolean isConstraintCert,
	                                   X509Certificate[] certChain)
	throws CertificationException
	{
		for (Iterator iter = revocationStores.iterator(); iter.hasNext(); )
		{
			RevocationStore rs = (RevocationStore) iter.next();
	
			if (collectCRLs(rs, crls, gnames, dpgnames, cert, isConstraintCert, certChain) == false)
			{
				break;
			}
		}
	}

	/**
	 * The result is null when the extension is absent or cannot be decoded, and callers then fall
	 * through to the next source.
	 */
	private CRLDistributionPoints getCRLDistributionPoints(X509Certificate cert, ObjectID oid)
	{
		CRLDistributionPoints crlDstPts = null;

		try
		{
			crlDstPts = (CRLDistributionPoints) cert.getExtension(oid);
		}
		catch (X509ExtensionInitException ext)
		{
			if (traceLog.isFinerTraceEnabled())
			{
				traceWithException("The certificate contains an improperly formatted " +
					"CRLDistributionPoints extension; continuing without this information", ext);
			}
		}

		return crlDstPts;
	}

	/**
	 * Finds the valid CRLs that apply to this certificate
	 */
	private Collection findCRLs(X509Certificate cert,
											       boolean isConstraintCert,
											       X509Certificate[] certChain)
	throws CertificationException
	{
		List crlList = new LinkedList();
		
		// Locate the certificate's CRL Distribution Points, if they exist 
		CRLDistPointsSyntax crldpexts = getCRLDistributionPoints(cert,  CRLDistributionPoints.oid);

		if (crldpexts != null)
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("CRLDistributionPoints were found in the certificate");
			}

			// Search under each DistributionPoint field in the CRLDistPoints extension
			for (Enumeration enm = crldpexts.getDistributionPoints(); enm.hasMoreElements(); )
			{
				DistributionPoint distPoint = (DistributionPoint) enm.nextElement();

				ASN1Type dpField = distPoint.getDistributionPointName();

				if (dpField == null)
				{
					if (traceLog.isBasicTraceEnabled())
					{
						trace("The DistributionPoint does not contain a distrubutionPoint field, using cRLIssuer field instead");
					}

					// With no distributionPoint name, the cRLIssuer names themselves are used as
					// the place to search.
					dpField = distPoint.getCrlIssuer();

					if (dpField == null)
					{
						if (traceLog.isBasicTraceEnabled())
						{
							trace("The DistributionPoint also does not contain a cRLIssuer field, unable search for CRLs at this location");
						}
							
						continue;
					}
				}

				Name issuer = null;

				GeneralNames gnames = null;

				// If it is a RDN, append it to the full name of the issuer
				if (dpField instanceof RDN)
				{
					// Get issuer from cRLIssuer field, else from certificate issuer
					// The RDN shall always be appended to the complete issuer
					issuer = null;

					GeneralNames crlIssuer = distPoint.getCrlIssuer();

					if (crlIssuer != null)
					{
						GeneralName gName = crlIssuer.getName(GeneralName.directoryName);

						if (gName != null)
						{
							issuer = (Name) gName.getName();

							if (traceLog.isBasicTraceEnabled())
							{
								trace("CRL issuer extracted from DistributionPoint: " + issuer.getName());
							}
						}
					}

					if (issuer == null)
					{
						issuer = (Name) cert.getIssuerDN();

						if (traceLog.isBasicTraceEnabled())
						{
							trace("CRL issuer extracted from certificate: " + issuer.getName());
						}
					}
					
					Name dpname = (Name) issuer.clone();
				
					dpname.addRDN((RDN) dpField);

					gnames = new GeneralNames(new GeneralName(GeneralName.directoryName, dpname));
				}
				else
				{
					gnames = (GeneralNames) dpField;
				}

				if (traceLog.isBasicTraceEnabled())
				{
					trace("Checking under the following distribution point: " + gnames.toMessageString());
				}

				// Search all the stores for any InternalX509CRL objects that match the criteria
				// for this certificate
				collectCRLsFromStores(crlList, gnames, distPoint.getCrlIssuer(), cert, isConstraintCert, certChain);
			}

			if (crlList.size() != 0)
			{
				// Search for any newer delta CRLs for each the InternalX509CRLs found
				// initially from the certificate
				attachFreshestDeltaCRLs(crlList, cert);

				return crlList;
			}
		}

		// Fall back to the OldCRLDistributionPoints extension
		crldpexts = getCRLDistributionPoints(cert,  OldCRLDistributionPoints.oid);

		if (crldpexts != null)
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("OldCRLDistributionPoints were found in the certificate");
			}

			// Search under each DistributionPoint field in the extension
			for (Enumeration enm = crldpexts.getDistributionPoints(); enm.hasMoreElements(); )
			{
				OldDistributionPoint distPoint = (OldDistributionPoint) enm.nextElement();

				OldDistributionPointName distPointName = distPoint.getDistributionPoint();

				Name name = distPointName.getDistributionPointName();

				if (distPointName.getRelativeFlag())
				{
					// The DN should be interpreted as a relative DN
					Name issuer = (Name) cert.getIssuerDN();
					
					Name dpname = (Name) issuer.clone();

					for (Enumeration lenum = name.elements(); lenum.hasMoreElements();)
					{
						dpname.addRDN((RDN) lenum.nextElement());
					}

					name = dpname;
				}

				GeneralNames gnames = new GeneralNames(new GeneralName(GeneralName.directoryName, name));

				if (traceLog.isBasicTraceEnabled())
				{
					trace("Checking under the following distribution point: " + gnames.toMessageString());
				}
				
				// Search all the stores for any InternalX509CRL objects that match the criteria
				// for this certificate
				collectCRLsFromStores(crlList, gnames, null, cert, isConstraintCert, certChain);
			}

			if (crlList.size() != 0)
			{
				// Search for any newer delta CRLs for each the InternalX509CRLs found
				// initially from the certificate
				attachFreshestDeltaCRLs(crlList, cert);

				return crlList;
			}
		}

		// If no CRLs were discovered at the DistributionPoints, then use the
		// certificate issuer
		Name issuer = (Name) cert.getIssuerDN();

		if (traceLog.isBasicTraceEnabled())
		{
			trace("CRLs were not found at the CRLDistributionPoints or CRLDistributionPoints were not found in the certificate; defaulting to the certificate issuer");
		}

		GeneralNames gnames = new GeneralNames(new GeneralName(GeneralName.directoryName, issuer));

		if (traceLog.isBasicTraceEnabled())
		{
			trace("Checking under the following distribution point: " + gnames.toMessageString());
		}

		// Search all the stores for any InternalX509CRL objects that match the criteria for
		// this certificate
		collectCRLsFromStores(crlList, gnames, null, cert, isConstraintCert, certChain);

		if (crlList.size() != 0)
		{
			// Search for any newer delta CRLs for each the InternalX509CRLs found
			// initially from the certificate
			attachFreshestDeltaCRLs(crlList, cert);
		}

		return crlList;
	}

	private void checkCertificateRevocation(X509Certificate cert, X509Certificate[] certChain)
	throws CertificationException
	{
		boolean isConstraintCert = false;

		// Determine if the certificate is an intermediate or endpoint certificate
		try
		{
			BasicConstraints bConstr = 
				(BasicConstraints) cert.getExtension(BasicConstraints.oid);
		
			if (bConstr != null)
			{
				isConstraintCert = bConstr.ca();
			}
		}
		catch (Exception e)
		{
			if (traceLog.isFinerTraceEnabled())
			{
				traceWithException("The certificate contains an improperly formatted " +
					"BasicConstraints extension; continuing without this information", e);
			}
		}

		// CA certificates are skipped entirely when the client settings say to skip the revocation
		// check.
		if (isConstraintCert && clientSettings.getSkipRLcheck())
		{
			return;
		}

		if (traceLog.isBasicTraceEnabled())
		{
			trace("--");
			trace("Checking revocation status of certificate with serial number '" +
				cert.getSerialNumber() + "' and issuer DN '" + cert.getIssuerDN() + "'");
		}

		// If no CRL can be found, the certificate passes unless requireCRL(true) was set.
		Collection crls = findCRLs(cert, isConstraintCert, certChain);

		// Check the certificate against each CRL found
		if (!crls.isEmpty())
		{
			for (Iterator iter = crls.iterator(); iter.hasNext(); )
			{
				InternalX509CRL crl = (InternalX509CRL) iter.next();

				// Reaching the trace below means that no checkCertificate call threw for any of
				// the CRLs found.
				crl.checkCertificate(cert);
			}

			if (traceLog.isBasicTraceEnabled())
			{
				trace("The certificate HAS NOT been revoked");
			}

			return;
		}
		else if (crlRequired)
		{
			if (traceLog.isBasicTraceEnabled())
			{
				trace("CRLs could not be found but are required before the certificate can be considered valid");
			}

			throw new CertificationException("No CRLs were available");
		}
	}

	public void check(X509Certificate[] certChain)
	throws CertificationException
	{
		if (certChain == null)
		{
			return;
		}

		// The array is walked from the last index down to 0. Certificates that the store reports
		// as trusted are not checked for revocation.
		for (int i = (certChain.length - 1); i >= 0; --i)
		{
			X509Certificate cert = certChain[i];

			if (!validationInfo.getCertificateStore().isTrustedCertificate(cert))
			{
				checkCertificateRevocation(cert, certChain);
			}
		}
	}

	public void check(X509Certificate cert, X509Certificate[] certChain, int index)
	throws CertificationException
	{
		checkCertificateRevocation(cert, certChain);
	}

	public void check(X509Certificate cert, X509Certificate[] certChain)
	throws CertificationException
	{
		checkCertificateRevocation(cert, certChain);
	}

	public void check(X509Certificate cert)
	throws CertificationException
	{
		checkCertificateRevocation(cert, new X509Certificate[] {cert});
	}

	public void attach(RevocationStore rs)
	{
		revocationStores.add(rs);
	}

	public CachedCRLRS getMemoryCRLCache()
	{
		return memoryCRLCache;
	}

	/**
	 * Specify whether CRLs are required and absence of CRLs should be 
	 * treated as a failure.  Default is false.
	 *
	 * @param crlRequired			whether CRLs are required
	 *
	 */

	public void requireCRL(boolean crlRequired)
	{
		this.crlRequired = crlRequired;
	}

	public void setMaximumCRLLifetime(int days)
	{
		// Has no effect
	}

	/**
	 * CollectionRS constructor
	 *
	 * @param vi		the validation information
	 */

	public CollectionRS(ValidationInfo vi)
	{
		// The validation information cannot be null. Missing client settings are replaced with
		// defaults, so clientSettings is never null after this constructor.
		if (vi == null)
		{
			throw new IllegalArgumentException("'validationInfo' cannot be null");
		}

		this.validationInfo = vi;
		this.clientSettings = vi.getClientSettings();

		// Use default client settings if none are set
		if (clientSettings == null)
		{
			clientSettings = new ClientSettings();
		}

		this.revocationStores = new LinkedList();

		crlRequired = false;
		
		// The memory store is the first store in the search list
		memoryCRLCache = new CachedCRLRS(vi);
		attach(memoryCRLCache);
		
		// Support LDAP, ldap
		attach(new DirectoryCRLRS(vi));

		// Support http, HTTP
		attach(new HttpCRLRS(vi));
	}
	
	final void traceWithException(String msg, Throwable exception)
	{
		traceLog.trace(new StringBuffer("CollectionRS: ").append(msg).toString(), exception);
	}

	final void trace(String msg)
	{
		traceLog.trace(new StringBuffer("CollectionRS: ").append(msg).toString());
	}

}
