package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilities;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilityList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustRoleId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.x509.X509Certificate;

/**
 * What the CA answered to a PKIX-CMP General Message: the client's policy settings, the
 * certificate type settings, the user's role, event identifier, event information and state, the
 * CA's capabilities and the CA certificates to encrypt data for the CA with.
 */
public class GeneralMessageInfo {

    private final ClientSettings clientSettings;
    private final EntrustCertTypeSettings certTypeSettings;
    private final EntrustRoleId roleId;
    private final EntrustEventIdentifier eventIdentifier;
    private final EntrustEventInfo eventInfo;
    private final EntrustState state;
    private final EntrustCapabilities capabilities;
    private final EntrustCapabilityList capabilityList;
    private final X509Certificate[] encryptionCertificates;

    GeneralMessageInfo(CmpTransactionEngine session) {
        clientSettings = session.getClientSettings();
        certTypeSettings = session.getCertTypeSettings();
        roleId = session.getRoleId();
        eventIdentifier = session.getEventIdentifier();
        eventInfo = session.getEventInfo();
        state = session.getState();
        capabilities = session.getCapabilities();
        capabilityList = session.getCapabilityList();
        encryptionCertificates = session.getEncryptionCertificates();
    }

    public ClientSettings getClientSettings() {
        return clientSettings;
    }

    public EntrustCertTypeSettings getCertTypeSettings() {
        return certTypeSettings;
    }

    public EntrustRoleId getRoleId() {
        return roleId;
    }

    public EntrustEventIdentifier getEventIdentifier() {
        return eventIdentifier;
    }

    public EntrustEventInfo getEventInfo() {
        return eventInfo;
    }

    /** The user's state (added, key recovery, ...), or null when the CA did not say. */
    public EntrustState getState() {
        return state;
    }

    public EntrustCapabilities getCapabilities() {
        return capabilities;
    }

    public EntrustCapabilityList getCapabilityList() {
        return capabilityList;
    }

    /** The CA protocol encryption certificates; empty when none were returned. */
    public X509Certificate[] getEncryptionCertificates() {
        return encryptionCertificates;
    }
}
