package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;
import com.solrator.toolkit.util.IniFile;

import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
    private boolean valid = false;
    private boolean permitRoaming = true;
    private boolean permitNonRoaming = true;
    private boolean permitP12Export = true;
    private int pkcs12ExportMinimumHashCount = 0;
    private boolean enforceTokenUse = false;
    private boolean allowServerLogin = true;
    private String profileProtectionPolicy = "AES-CBC";
    private PasswordRuleTester passwordRuleTester = new PasswordRuleTester();
    private PolicyCertificate policyCertificate;
    private boolean protectKeyTransfer = false;
    private boolean publicTokenCerts = false;

    /**
     * The policy the CA sent in its client information (an INI text with the section "Policy"),
     * or null: the key types, key backup and protocol algorithms of the client.
     */
    private IniFile policy;

    /** Section of the client information that holds the client's policy settings. */
    private static final String POLICY = "Policy";

    public ClientSettings() {
        acceptablePolicyOids.add(ObjectID.anyPolicy);
    }

    /**
     * The settings of the client information a CA returns in a PKIX-CMP General Message.
     */
    public ClientSettings(EntrustClientInfo clientInfo) {
        this();
        policy = new IniFile(new ByteArrayInputStream(clientInfo.getEntrustClientInfo()));
        valid = true;
    }

    /** Takes on the settings the user's CA sent (the user and the CA certificates stay). */
    public void init(ClientSettings settings) {
        policy = settings.policy;
        valid = settings.valid;
    }

    private String getPolicyString(String name, String dflt) {
        String value = (policy == null) ? null : policy.getString(POLICY, name, null);
        return (value == null || value.trim().length() == 0) ? dflt : value.trim();
    }

    /** The key type of the user's signing keys ('entrustSignKeyType'), "RSA-2048" if not set. */
    public String getSigningKeyType() {
        return getPolicyString("entrustSignKeyType", "RSA-2048");
    }

    /** The key type of the user's encryption keys ('entrustEncKeyType'), "RSA-2048" if not set. */
    public String getEncryptionKeyType() {
        return getPolicyString("entrustEncKeyType", "RSA-2048");
    }

    /** The key type the user prefers for encryption keys ('entrustUserEncAlgm'), or null. */
    public String getUserEncKeyAlgm() {
        return getPolicyString("entrustUserEncAlgm", null);
    }

    /** Whether the CA keeps (generates and backs up) the user's decryption keys. */
    public boolean getKeyBackupAllowed() {
        return "true".equalsIgnoreCase(getPolicyString("KeyBackup", "false"));
    }

    /**
     * The signature algorithm configurations for PKIX-CMP message protection the CA allows
     * ('ProtocolSigningAlgs', names as EntrustSigConfig knows them), or the default list.
     */
    public List getProtocolSigningAlgs(List preferred) {
        List algs = EntrustSigConfig.getListInstance(getPolicyString("ProtocolSigningAlgs", null), null, "client information");
        return algs.isEmpty() ? getDefaultProtocolSigningAlgs(preferred) : algs;
    }

    /**
     * The signature algorithm configurations for PKIX-CMP message protection when the CA names
     * none: the preferred ones if given, else the recommended ones of each key algorithm.
     */
    public static List getDefaultProtocolSigningAlgs(List preferred) {
        if (preferred != null && !preferred.isEmpty()) {
            return preferred;
        }
        return new ArrayList(Arrays.asList(new EntrustSigConfig[] {EntrustSigConfig.RSA_RECOMMENDED, EntrustSigConfig.ECDSA_RECOMMENDED, EntrustSigConfig.DSA_RECOMMENDED}));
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

    /**
     * Whether these settings are the client policy of the user's CA; the defaults of a new
     * instance are not.
     */
    public boolean isValid() {
        return valid;
    }

    /** Whether the user may keep a roaming digital identity. */
    public boolean getPermitRoaming() {
        return permitRoaming;
    }

    /** Whether the user may keep a desktop (non-roaming) digital identity. */
    public boolean getPermitNonRoaming() {
        return permitNonRoaming;
    }

    /** Whether the user's keys may be exported to PKCS#12. */
    public boolean getPermitP12Export() {
        return permitP12Export;
    }

    /** The smallest iteration count a PKCS#12 export may use. */
    public int getPKCS12ExportMinimumHashCount() {
        return pkcs12ExportMinimumHashCount;
    }

    /** Whether the user's digital identity must be kept on a Cryptoki device. */
    public boolean getEnforceTokenUse() {
        return enforceTokenUse;
    }

    /** Whether the user may log in unattended to a server (UAL). */
    public boolean getAllowServerLogin() {
        return allowServerLogin;
    }

    /** The profile protection algorithm: CAST, DES-CBC, TRIPLE-DES, IDEA-CBC, AES-CBC or AES-GCM. */
    public String getProfileProtectionPolicy() {
        return profileProtectionPolicy;
    }

    /** Whether keys moved onto a Cryptoki device go wrapped rather than in plain values. */
    public boolean getProtectKeyTransfer() {
        return protectKeyTransfer;
    }

    /** Whether the user's certificates on a Cryptoki device are public objects. */
    public boolean getPublicTokenCerts() {
        return publicTokenCerts;
    }

    /** The password rules of the user's policy. */
    public PasswordRuleTester getPasswordRuleTester() {
        return passwordRuleTester;
    }

    /** An attribute of the user's main policy certificate, or null. */
    public Attribute getAttribute(String oid) {
        return policyCertificate == null ? null : policyCertificate.getAttribute(new ObjectID(oid));
    }

    /**
     * Whether a policy certificate was issued by the user's CA, is within its validity period and
     * carries a good signature of the CA.
     */
    public boolean isPolicyCertificateValid(PolicyCertificate certificate) {
        X509Certificate ca = getCaCertificate(true);
        if (ca == null || !(certificate instanceof EntrustPolicyCertificate)) {
            return false;
        }
        EntrustPolicyCertificate pc = (EntrustPolicyCertificate) certificate;
        Date now = new Date();
        if (now.before(pc.getNotBefore()) || now.after(pc.getNotAfter())
            || !pc.getIssuerDN().equals(ca.getSubjectDN())) {
            return false;
        }
        try {
            Signature signature = pc.getSignatureAlgorithm().getSignatureInstance();
            signature.initVerify(ca.getPublicKey());
            signature.update(pc.getSigned());
            return signature.verify(pc.getSignature());
        } catch (Exception e) {
            return false;
        }
    }
}
