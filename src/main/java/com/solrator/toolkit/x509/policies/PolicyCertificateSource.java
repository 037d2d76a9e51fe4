package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.asn1.structures.Name;
import iaik.utils.Util;

import java.security.cert.CertificateException;

/**
 * Where certificate-definition policy certificates come from: the copies kept with the user
 * (an IniFile section per certificate-definition name) or, failing that, the user's directory.
 */
final class PolicyCertificateSource {

    /** The directory attribute that holds policy certificates. */
    private static final String ATTRIBUTE = PolicyCertificate.entrustCertTypeName + ";binary";

    private static final String ENTRY = "Certificate";

    private final User user;

    /** 0 takes a kept copy first; 2 (alternate certificate) always asks the directory. */
    private int checkType;

    /** 1 when the last certificate was a kept copy (not fresh), 0 when it came from the directory. */
    private int sourceType;

    PolicyCertificateSource(User user) {
        this.user = user;
    }

    void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    int getSourceType() {
        return sourceType;
    }

    PolicyCertificate getPolicyCertificate(Name dn, String name) throws Exception {
        IniFile kept = user.getPolicyCertificate();
        if (checkType != 2 && kept != null) {
            String encoded = kept.getString(name, ENTRY, null);
            if (encoded != null) {
                sourceType = 1;
                return new EntrustPolicyCertificate(Util.Base64Decode(encoded.getBytes("US-ASCII")));
            }
        }
        LdapDirectory directory = user.getDirectory();
        if (directory == null) {
            throw new CertificateException("The policy certificate '" + name
                + "' is not kept with the user and no directory is available");
        }
        byte[][] values = directory.getAttr(dn.getRFC2253String(), ATTRIBUTE);
        if (values == null || values.length == 0) {
            throw new CertificateException("The directory holds no policy certificate for '" + dn + "'");
        }
        sourceType = 0;
        return new EntrustPolicyCertificate(values[0]);
    }

    /** Keeps the certificate under its certificate-definition name. */
    static void storePolicyCertificate(PolicyCertificate certificate, String name, IniFile section) {
        section.putString(name, ENTRY, Util.toASCIIString(Util.Base64Encode(certificate.getEncoded(), false)));
    }
}
