/*
 * Groups the certificate objects in a PKCS#11 slot into identities. discoverIdentities walks every
 * object handle and tries to parse each one as an X.509 certificate. A TokenIdentityFilter, by
 * default this class's subject-and-issuer match, attaches each certificate to the first matching
 * GenericIdentity, or a new identity is started. findAcceptableIdentities keeps the identities a
 * caller's GenericIdentityFilter accepts. getCertificateAndKeyInfos filters one identity's
 * certificates with a GenericCertificateFilter.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GenericIdentities extends AbstractCollection<GenericIdentity> implements TokenIdentityFilter {

    private static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(GenericIdentities.class.getName(),
            "GenericIdentities");

    /**
     * Keeps insertion order, which is the order of discovery. findFirstMatchingIdentity relies on
     * this to choose the earliest match.
     */
    private List<GenericIdentity> identities = new LinkedList<GenericIdentity>();

    protected GenericIdentities() {
    }


    /**
     * Appends without a duplicate check. Only discovery calls it, after a failed match.
     */
    void addIdentity(GenericIdentity identity) {
        identities.add(identity);
    }

    /**
     * Default matcher: subject and issuer comparable strings must both be equal, ignoring case.
     * Null certificate info gives false. Example: an identity with subject "CN=A" and issuer
     * "CN=CA" matches a certificate with subject "cn=a" issued by "CN=CA", but not one issued by
     * "CN=Other".
     */
    @Override
    public boolean matchIdentity(Identity identity, CertificateAndKeyInfo certificateAndKeyInfo) {

        boolean matchFound = false;

        if (certificateAndKeyInfo == null)
            return matchFound;

        String certificateDN = certificateAndKeyInfo.getCertificate().getSubjectDN_2().getComparableString();
        if (identity.getDistinguishedName().getComparableString().equalsIgnoreCase(certificateDN)) {
            String certificateIssuerDN = certificateAndKeyInfo.getCertificate().getIssuerDN_2().getComparableString();

            if (identity.getDistinguishedIssuerName().getComparableString().equalsIgnoreCase(certificateIssuerDN)) {
                matchFound = true;
            }
        }
        return matchFound;
    }

    /**
     * Wraps the list iterator so remove throws UnsupportedOperationException. AbstractCollection's
     * add also throws by default, which leaves callers a read-only view.
     */
    @Override
    public Iterator<GenericIdentity> iterator() {
        return new GenericIdentityIterator(identities);
    }

    @Override
    public int size() {
        return identities.size();
    }

    /**
     * A null filter falls back to this instance's matchIdentity. The result is null when nothing
     * matches, and the caller takes that as a request to create a new identity.
     */
    protected GenericIdentity findFirstMatchingIdentity(GenericCertificateAndKeyInfo certInfo, TokenIdentityFilter filter) {
        if (filter == null) {
            filter = this;
        }

        GenericIdentity identity = null;
        for (GenericIdentity candidate : identities) {
            if (filter.matchIdentity(candidate, certInfo)) {
                identity = candidate;
                break;
            }
        }

        return identity;
    }

    /**
     * The token value is used as the slot ID for discovery. genericIdentityFilter is called for
     * every discovered identity, so it must not be null unless the slot yields none. The result
     * keeps discovery order.
     */
    public static List<Identity> findAcceptableIdentities(
            final JNIPKCS11 jnipkcs11,
            final long p11Token,
            final GenericIdentityFilter genericIdentityFilter,
            final TokenIdentityFilter tokenIdentityFilter) throws UserFatalException {

        final List<Identity> identities = new ArrayList<Identity>();
        for (final GenericIdentity candidate : discoverIdentities(jnipkcs11, p11Token, tokenIdentityFilter)) {
            if (genericIdentityFilter.acceptIdentity(candidate)) {
                identities.add(candidate);
            }
        }

        return identities;
    }

    /**
     * Creates a list of the identities on the token and associates each certificate found with a matching Identity object,
     * or with a new one if none matches.
     *
     * @param pkcs11
     * @param slotID
     * @param filter
     * @return the identities found
     * @throws UserFatalException
     */
    private static GenericIdentities discoverIdentities(
            final JNIPKCS11 pkcs11,
            final long slotID,
            final TokenIdentityFilter filter) throws UserFatalException {
        final GenericIdentities identities = new GenericIdentities();

        try {
            // Only a failure to list the handles reaches the caller, after tracing. Failures on a
            // single handle are absorbed inside the loop.
            final long[] objectHandles = pkcs11.getAllObjectHandles(slotID);
            for (int i = 0; i < objectHandles.length; i++) {
                final long objectHandle = objectHandles[i];
                try {
                    // Every handle is tried as a certificate. Objects that are not certificates
                    // make the read or the parse throw and are skipped.
                    final byte[] certificateBytes = pkcs11.getCertificate(slotID, objectHandle);
                    final X509Certificate certificate = new X509Certificate(certificateBytes);
                    final GenericCertificateAndKeyInfo certInfo = new GenericCertificateAndKeyInfo(objectHandle, certificate);
                    final GenericIdentity identity = identities.findFirstMatchingIdentity(certInfo, filter);

                    // Any UserFatalException from this block is rethrown to the per-handle catch
                    // below, which ignores it. A new identity is added before the trace call reads
                    // the label and ID, so a failure there still leaves the identity in place.
                    try {
                        if (identity == null) {
                            identities.addIdentity(new GenericIdentity(certInfo));
                            log.trace(String.format("Found new Identity: %s handle: %s label: %s ID: %s",
                                    certInfo.getCertificate().getSubjectDN(), objectHandle, pkcs11.getLabel(slotID, objectHandle),
                                    pkcs11.getKeyID(slotID, objectHandle)));
                        } else {
                            identity.addCertificateAndKeyInfo(certInfo);
                            log.trace(String.format("Add to existing Identity: %s handle: %s label: %s ID: %s",
                                    certInfo.getCertificate().getSubjectDN(), objectHandle, pkcs11.getLabel(slotID, objectHandle),
                                    pkcs11.getKeyID(slotID, objectHandle)));
                        }
                    } catch (UserFatalException e) {
                        throw e;
                    }
                } catch (@SuppressWarnings("unused") UserFatalException | CertificateException e) {
                    // Ignore it and keep going, this objectHandle may not point to a certificate.
                }
            }
        } catch (UserFatalException e) {
            log.trace(String.format("UserFatalException thrown in findIdentities trying to get all object handles: %s",
                    e.getMessage()), e);
            throw e;
        }
        return identities;
    }

    /**
     * Calls the user's callback to decide which CertificateAndKeyInfo on this Identity can be returned
     *
     * @param identity The identity that is being evaluated to see which CertificateAndKeyInfo it has
     * @param callback Implemented by user to allow the CertificateAndKeyInfo to be filtered
     * @return List of CertificateAndKeyInfo that were accepted by the user's callback
     */
    public static List<GenericCertificateAndKeyInfo> getCertificateAndKeyInfos(GenericIdentity identity,
                                                                               GenericCertificateFilter callback) {

        // The loop runs over a copy of the identity's list, so it is not disturbed if that list
        // changes while callbacks run. Accepted entries keep their order, and rejected ones are
        // only traced.
        List<GenericCertificateAndKeyInfo> certAndKeyInfosList = new ArrayList<GenericCertificateAndKeyInfo>();
        Collection<GenericCertificateAndKeyInfo> certAndKeyInfos = identity.getCertificateAndKeyInfo();

        for (GenericCertificateAndKeyInfo certificateAndKeyInfo : new ArrayList<GenericCertificateAndKeyInfo>(certAndKeyInfos)) {

            if (callback.acceptCertificate(certificateAndKeyInfo.getCertificate())) {
                certAndKeyInfosList.add(certificateAndKeyInfo);
            } else {
                X509Certificate certificate = certificateAndKeyInfo.getCertificate();
                log.trace(String.format("Certificate not accepted issuer: %s subjectName: %s serialNumber: %s",
                        certificate.getIssuerDN().getName(), certificate.getSubjectDN().getName(), certificate.getSerialNumber()
                                .toString()));
            }
        }
        return certAndKeyInfosList;
    }
}
