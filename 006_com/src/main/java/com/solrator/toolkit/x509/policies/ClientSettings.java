package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;

import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings a client validates certificates with: which certificates it may keep in its own
 * address book, which certificate policies it accepts, the business control flags of policy
 * processing, how long a CRL past its next update stays in use, and the user they belong to.
 * A new instance holds the defaults: every policy accepted, no policy flags, a two hour CRL grace
 * period, address books permitted.
 */
public class ClientSettings {

    private User user;
    private X509Certificate caCertificate;
    private X509Certificate rootCaCertificate;
    private boolean permitPAB = true;
    private boolean permitCApab = true;
    private boolean requirePolicyOIDs = false;
    private boolean skipRLcheck = false;
    private long crlGracePeriod = 2L;
    private List acceptablePolicyOids = new ArrayList();
    private BIT_STRING businessControlFlags = new BIT_STRING(new byte[0]);

    public ClientSettings() {
        acceptablePolicyOids.add(ObjectID.anyPolicy);
    }

    /** The user these settings belong to, or null. */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The certificate of the user's CA, or null.
     * @param trusted whether the certificate is asked for as a trusted one
     */
    public X509Certificate getCaCertificate(boolean trusted) {
        return caCertificate;
    }

    /**
     * The root CA certificate of the user's CA, or null.
     * @param trusted whether the certificate is asked for as a trusted one
     */
    public X509Certificate getRootCaCertificate(boolean trusted) {
        return rootCaCertificate;
    }

    /** Sets the user's CA certificate and its root CA certificate (either may be null). */
    public void setCaCertificates(X509Certificate caCertificate, X509Certificate rootCaCertificate) {
        this.caCertificate = caCertificate;
        this.rootCaCertificate = rootCaCertificate;
    }

    /** Whether end-user certificates may be added to the trusted certificates. */
    public boolean getPermitPAB() {
        return permitPAB;
    }

    /** Whether CA certificates may be added to the trusted certificates. */
    public boolean getPermitCApab() {
        return permitCApab;
    }

    /** Whether every certificate but a self-signed one must carry certificate policies. */
    public boolean getRequirePolicyOIDs() {
        return requirePolicyOIDs;
    }

    /** The initial acceptable policies (ObjectIDs); anyPolicy accepts every policy. */
    public List getAcceptablePolicyOids() {
        return acceptablePolicyOids;
    }

    /**
     * Policy flags: in the first byte 0x80 requires an explicit policy, 0x40 inhibits policy
     * mapping, 0x08 inhibits anyPolicy.
     */
    public BIT_STRING getBusinessControlFlags() {
        return businessControlFlags;
    }

    /** Hours a CRL past its next update may still be used. */
    public long getCRLGracePeriod() {
        return crlGracePeriod;
    }

    /** Whether the revocation of CA certificates goes unchecked. */
    public boolean getSkipRLcheck() {
        return skipRLcheck;
    }
}
